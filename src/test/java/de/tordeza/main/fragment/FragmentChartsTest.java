package de.tordeza.main.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import de.tordeza.Host;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment_object.FragmentChart;
import de.tordeza.main.fragment_object.Screens;
import de.tordeza.mobile.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: the Charts tab lists the logged variables and chart media of the active WebFront and opens them. */
@RunWith(RobolectricTestRunner.class)
public class FragmentChartsTest {

    /**
     * Shared by every test of the class, so its call log keeps growing; tests only compare the
     * calls made after a size they take themselves.
     */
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

    /**
     * Selects the tab at index 2 and waits until the fragment on top is a resumed FragmentCharts;
     * the cast on return depends on that wait having passed.
     */
    private static FragmentCharts chartsTab(ActivityFragmentController activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        Screens.waitFor("charts tab", () -> Screens.top(activity) instanceof FragmentCharts && Screens.top(activity).isResumed());
        return (FragmentCharts) Screens.top(activity);
    }

    /** Opens the chart of a row, turns the phone as asked, returns the chart once WFC_RenderChart came back. */
    private static FragmentChart open(ActivityFragmentController activity, String row, String params) throws Exception {
        // Taken first so that the lookup below finds this row's WFC_RenderChart and not one sent
        // for an earlier chart.
        int calls = server.calls().size();
        FragmentChart chart = Screens.open(activity, Screens.row(Screens.list(Screens.top(activity)), row), FragmentChart.class);
        Screens.turn(activity, "land");
        String sent = Screens.call(server, calls, "WFC_RenderChart").toString();
        // Only the prefix is fixed, for example "[11111,10306," for Climate: the WebFront and the
        // opened object. The rest of the params changes with the clock.
        assertTrue(sent, sent.startsWith(params));
        WebView web = chart.getView().findViewById(R.id.web_view);
        Screens.waitFor("chart shown", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<svg symcon=\"1\""));
        return chart;
    }

    @Test
    public void listsAndOpensCharts() throws Exception {
        ActivityFragmentController activity = Screens.launch(server);
        int calls = server.calls().size();
        FragmentCharts tab = chartsTab(activity);
        ListView list = Screens.list(tab);
        Screens.waitFor("charts listed", () -> list.getChildCount() > 0);
        // The background WFC_GetSnapshotChangesEx calls are filtered out. What remains are the
        // tab's own requests: the full snapshot, then WFC_GetSnapshot for the same WebFront.
        assertEquals("[WFC_GetSnapshotEx [11111,65535], WFC_GetSnapshot [11111]]", server.calls().stream().skip(calls)
                .filter(c -> !c.method().equals("WFC_GetSnapshotChangesEx")).map(c -> c.method() + " " + c.params()).toList().toString());
        // Both logged variables and the chart media are listed, each with its parent's name in
        // brackets, in alphabetical order of caption.
        assertEquals("[Climate (Media), Kitchen temperature (Kitchen), Setpoint (Home), Temperature (Home)]", Host.texts(list).toString());

        // chart media: its datasets from WFC_Execute, the legend names them
        calls = server.calls().size();
        FragmentChart chart = open(activity, "Climate (Media)", "[11111,10306,");
        // A chart media also fetches its datasets with WFC_Execute on its own object id.
        assertEquals("[11111,0,10306,0]", Screens.call(server, calls, "WFC_Execute").toString());
        chart.getView().findViewById(R.id.chart_button_legend).performClick();
        assertEquals("[Setpoint][Temperature]", Screens.entries());
        // Going back and turning to portrait returns to the list before the next row is opened.
        activity.onBackPressed();
        Screens.turn(activity, "port");

        open(activity, "Setpoint (Home)", "[11111,10110,");
        activity.onBackPressed();
        Screens.turn(activity, "port");
        open(activity, "Kitchen temperature (Kitchen)", "[11111,10121,");
    }

    /** Charts and Quick actions in turn, twice: the Charts tab keeps its list and loads nothing again. */
    @Test
    public void keepsItsListWhenTabsChange() {
        ActivityFragmentController activity = Screens.launch(server);
        ListView list = Screens.list(chartsTab(activity));
        Screens.waitFor("charts listed", () -> list.getChildCount() > 0);
        // Counted only after the list appeared, so any request caused by switching tabs shows up
        // in the comparison below.
        int calls = server.calls().size();
        // Two rounds, each switching to the tab at index 1 and back to Charts; the Host.run pauses
        // give the looper time to send any reload.
        for (int i = 0; i < 2; i++) {
            ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
            Host.run(300);
            chartsTab(activity);
            Host.run(500);
        }
        assertEquals("[]", server.calls().stream().skip(calls)
                .filter(c -> !c.method().equals("WFC_GetSnapshotChangesEx")).map(c -> c.method()).toList().toString());
        // All four rows are still present after the switches.
        assertEquals(4, Screens.list(Screens.top(activity)).getCount());
    }

    /** Without an active WebFront the tab shows its note and asks the server nothing. */
    @Test
    public void withoutWebFront() {
        Host.pointAt(server.httpsPort(), server.ssdpPort());
        ActivityFragmentController activity = Host.launch(null);
        int calls = server.calls().size();
        FragmentCharts tab = chartsTab(activity);
        Host.run(300);
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.note).getVisibility());
        assertEquals(0, Screens.list(tab).getCount());
        // The count must not change at all, not even by polling.
        assertEquals(calls, server.calls().size());
    }
}
