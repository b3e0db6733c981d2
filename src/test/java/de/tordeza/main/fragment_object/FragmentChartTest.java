package de.tordeza.main.fragment_object;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.Toolbar;
import android.webkit.WebView;

import de.tordeza.Host;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment.FragmentSnapshot;
import de.tordeza.mobile.R;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.GregorianCalendar;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23, J24: a logged variable's chart, its timespan, density and options, and stepping through time. */
@RunWith(RobolectricTestRunner.class)
public class FragmentChartTest {

    /**
     * Expected starts and dates are all built in this zone.
     */
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens the Temperature chart by the row's graph button and turns the phone as the chart asks. */
    private static FragmentChart openTemperatureChart(ActivityFragmentController activity) {
        // The row's graph button is the second child of its swipe-button container.
        ViewGroup buttons = Screens.row(Screens.list(Screens.top(activity)), "Temperature").findViewById(R.id.swipe_button_container);
        FragmentChart chart = Screens.open(activity, buttons.getChildAt(1), FragmentChart.class);
        // The chart requests landscape; the test then turns the phone itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Screens.turn(activity, "land");
        return chart;
    }

    /** Taps the chart's button and returns the WFC_RenderChart params the stand-in then received. */
    private static JSONArray tap(FragmentChart chart, int button) {
        // The count taken first keeps an earlier render request from being returned.
        int calls = server.calls().size();
        chart.getView().findViewById(button).performClick();
        return Screens.call(server, calls, "WFC_RenderChart");
    }

    /** Picks the entry in the open dialog; returns the WFC_RenderChart params that follow. */
    private static JSONArray pick(String entry) {
        int calls = server.calls().size();
        Screens.pick(entry);
        return Screens.call(server, calls, "WFC_RenderChart");
    }

    private static JSONArray option(FragmentChart chart, String option) {
        chart.getView().findViewById(R.id.chart_button_options).performClick();
        return pick(option);
    }

    private static JSONArray timespan(FragmentChart chart, String span) {
        chart.getView().findViewById(R.id.chart_button_timespan).performClick();
        return pick(span);
    }

    /** The chart's date (the end of a continuous span), on the server's clock. */
    private static LocalDateTime date(FragmentChart chart) {
        // chartDate is a Calendar; it is read as local time in Berlin.
        return chart.chartDate.toInstant().atZone(BERLIN).toLocalDateTime();
    }

    private static ZonedDateTime start(JSONArray params) throws Exception {
        // Index 2 holds the start in epoch seconds.
        return Instant.ofEpochSecond(params.getLong(2)).atZone(BERLIN);
    }

    @Test
    public void variableChartWithTimespanOptionsAndSteps() throws Exception {
        ActivityFragmentController activity = Screens.launch(server);
        int calls = server.calls().size();
        FragmentChart chart = openTemperatureChart(activity);

        // the server's defaults: the last day, continuous, normal density, no extrema, no dynamic scaling
        JSONArray params = Screens.call(server, calls, "WFC_RenderChart");
        // The other indexes are compared here; the clock-dependent start at index 2 is checked
        // next.
        assertEquals("[11111,10121,1,0,false,false]", "[" + params.get(0) + "," + params.get(1) + "," + params.get(3) + ","
                + params.get(4) + "," + params.get(5) + "," + params.get(6) + "]");
        LocalDateTime now = date(chart);
        // A continuous day starts at the next full hour one day back: from 14:37, a day back is
        // 14:37, plus an hour is 15:37, truncated to 15:00.
        assertEquals(now.minusDays(1).plusHours(1).truncatedTo(ChronoUnit.HOURS).atZone(BERLIN), start(params));
        WebView web = chart.getView().findViewById(R.id.web_view);
        Screens.waitFor("chart shown", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The SVG sits in a body without margin or padding and carries a line and its grid styles.
        assertTrue(page, page.contains("<body style=\"margin: 0; padding: 0;\"><svg symcon=\"1\"") && page.contains("class=\"line\""));
        assertTrue(page.contains("svg > g.grid > line.gridLine"));

        // a week, continuous: six days back at midnight; then the calendar week from Monday
        params = timespan(chart, "Week");
        // Week is span index 2.
        assertEquals(2, params.getInt(3));
        assertEquals(now.toLocalDate().minusDays(6).atStartOfDay(BERLIN), start(params));
        // Continuous is a toggle; picking it switches the week to the calendar week.
        params = option(chart, "Continuous");
        ZonedDateTime monday = start(params);
        assertEquals(DayOfWeek.MONDAY, monday.getDayOfWeek());
        assertEquals(monday.toLocalDate().atStartOfDay(BERLIN), monday);
        // That Monday is not after now and lies within the last seven days.
        assertTrue(!monday.toLocalDateTime().isAfter(now) && monday.toLocalDateTime().isAfter(now.minusDays(7)));

        // density and options
        assertEquals(1, option(chart, "High density").getInt(4));
        assertEquals(true, option(chart, "Extrema").getBoolean(5));
        assertEquals(true, option(chart, "Dynamic scaling").getBoolean(6));
        params = option(chart, "Raw density");
        // Raw density sets index 4 to 2 and clears extrema, while dynamic scaling stays on.
        assertEquals("2,false,true", params.get(4) + "," + params.get(5) + "," + params.get(6));
        chart.getView().findViewById(R.id.chart_button_options).performClick();
        // With raw density, Extrema and the other densities are no longer offered; picking Raw
        // density again brings density back to 0.
        assertEquals("[Raw density][Dynamic scaling][Continuous]", Screens.entries());
        assertEquals(0, pick("Raw density").getInt(4));

        // back and forth in time
        assertEquals(monday.minusWeeks(1), start(tap(chart, R.id.chart_button_prev)));
        assertEquals(monday.minusWeeks(2), start(tap(chart, R.id.chart_button_prev)));
        assertEquals(monday.minusWeeks(1), start(tap(chart, R.id.chart_button_next)));
        assertEquals(monday, start(tap(chart, R.id.chart_button_now)));
    }

    /** The chart media opened from its own category, where its datasets' variables are not: one N/A entry each, no kind's options. */
    @Test
    public void chartMediaFromItsCategory() throws Exception {
        ActivityFragmentController activity = Screens.launch(server);
        int calls = server.calls().size();
        Screens.row(Screens.list(Screens.top(activity)), "Media").performClick();
        // Media is category 10300, so a snapshot of it is requested.
        assertEquals("[11111,10300]", Screens.call(server, calls, "WFC_GetSnapshotEx").toString());
        Screens.waitFor("media list", () -> Screens.list(Screens.top(activity)) != null && Host.texts(Screens.list(Screens.top(activity))).contains("Picture"));
        FragmentChart chart = Screens.open(activity, Screens.row(Screens.list(Screens.top(activity)), "Climate"), FragmentChart.class);
        Screens.turn(activity, "land");
        assertTrue(Screens.call(server, calls, "WFC_RenderChart").toString().startsWith("[11111,10306,"));
        chart.getView().findViewById(R.id.chart_button_legend).performClick();
        // Opened from its own category, the datasets' variables are not in the loaded list, so
        // each legend entry reads N/A and the options offer only Continuous.
        assertEquals("[N/A][N/A]", Screens.entries());
        chart.getView().findViewById(R.id.chart_button_options).performClick();
        assertEquals("[Continuous]", Screens.entries());
    }

    /** The chart left while the server still renders its next period: the late reply finds the chart gone, Home stays. */
    @Test
    public void leftWhileRendering() throws Exception {
        ActivityFragmentController activity = Screens.launch(server);
        int calls = server.calls().size();
        FragmentChart chart = openTemperatureChart(activity);
        Screens.call(server, calls, "WFC_RenderChart");
        server.whileBusy(() -> {
            tap(chart, R.id.chart_button_prev);
            activity.onBackPressed();
            // getActivity() is null once the fragment is detached.
            Screens.waitFor("chart gone", () -> chart.getActivity() == null);
        });
        Host.run(500);
        // The late reply must leave Home's snapshot list on top and resumed.
        assertTrue(Screens.top(activity) instanceof FragmentSnapshot && Screens.top(activity).isResumed());
    }

    /** The start of each span's period, continuous and fixed, and the titles, from Sunday 17 March 2024, 14:37. */
    @Test
    public void periodStartsAndTitles() throws Exception {
        ActivityFragmentController activity = Screens.launch(server);
        int calls = server.calls().size();
        FragmentChart chart = openTemperatureChart(activity);
        Screens.call(server, calls, "WFC_RenderChart");
        // Fixes the chart's date so every expected start below is exact.
        chart.chartDate = GregorianCalendar.from(ZonedDateTime.of(2024, 3, 17, 14, 37, 0, 0, BERLIN));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        String[] spans = {"Hour", "Day", "Week", "Month", "Year", "Decade"};
        // Continuous starts go one span back, then up to the next unit: Day gives 16 Mar 14:37 →
        // 15:00, Month 17 Feb → 18 Feb, Year March 2023 → 1 April, Decade 2014 → 2015.
        String[] continuous = {"2024-03-17T13:40", "2024-03-16T15:00", "2024-03-11T00:00", "2024-02-18T00:00", "2023-04-01T00:00", "2015-01-01T00:00"};
        // Fixed starts are the start of the period containing the date: the hour, the day, Monday
        // 11 March, 1 March, 1 January and 2020.
        String[] fixed = {"2024-03-17T14:00", "2024-03-17T00:00", "2024-03-11T00:00", "2024-03-01T00:00", "2024-01-01T00:00", "2020-01-01T00:00"};
        for (int span = 0; span < spans.length; span++) {
            JSONArray params = timespan(chart, spans[span]);
            // A span's index in the request equals its position here, Hour 0 to Decade 5.
            assertEquals(spans[span], span, params.getInt(3));
            assertEquals(spans[span], continuous[span], start(params).toLocalDateTime().toString());
            if (span == 0)
                assertEquals("Temperature (Until 17. March 2024 14:35)", toolbar.getTitle().toString());
        }
        // Turning Continuous off while on Decade gives the decade start, 2020.
        assertEquals(fixed[5], start(option(chart, "Continuous")).toLocalDateTime().toString());
        assertEquals("Temperature (2020 - 2029)", toolbar.getTitle().toString());
        for (int span = 0; span < spans.length; span++)
            assertEquals(spans[span], fixed[span], start(timespan(chart, spans[span])).toLocalDateTime().toString());
        timespan(chart, "Week");
        // The fixed week runs from Monday 11 to Sunday 17 March.
        assertEquals("Temperature (11. March 2024 17. March 2024)", toolbar.getTitle().toString());

        // a step goes by a whole period of the span: a week back from Sunday is the week before
        assertEquals("2024-03-04T00:00", start(tap(chart, R.id.chart_button_prev)).toLocalDateTime().toString());
        timespan(chart, "Month");
        // A month back from March is 1 February; next returns to 1 March.
        assertEquals("2024-02-01T00:00", start(tap(chart, R.id.chart_button_prev)).toLocalDateTime().toString());
        assertEquals("2024-03-01T00:00", start(tap(chart, R.id.chart_button_next)).toLocalDateTime().toString());
    }
}
