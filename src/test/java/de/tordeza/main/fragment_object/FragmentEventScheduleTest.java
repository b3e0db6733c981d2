package de.tordeza.main.fragment_object;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import de.tordeza.Host;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.main.view.ViewScheduleSelector;
import de.tordeza.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * J27: the weekly schedule opened from its row in the category Events; spans of the groups'
 * day bars are dragged or tapped, given an action and times in the point editor, the event is
 * switched off and saved; the stand-in gets the whole schedule and the row and the editor show
 * what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentEventScheduleTest extends EventScreens {

    /** Each case starts from the stand-in's own tree, not from what an earlier case saved. */
    @Before
    public void freshStandIn() throws Exception {
        // Every case restarts the server, because a save changes the tree it serves to later
        // cases.
        server.stop();
        server = new StandInServer();
        server.start();
    }

    /** The stand-in starts again on a copy of its tree whose schedule 10408 has these actions and groups. */
    static void schedule(String actions, String groups) throws Exception {
        // Read relative to the working directory, so the tests must run from the module root.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "objects.json")), StandardCharsets.UTF_8));
        data.getJSONObject("objects").getJSONObject("ID10408").getJSONObject("data")
                .put("scheduleActions", new JSONArray(actions)).put("scheduleGroups", new JSONArray(groups));
        // Written to a temporary copy so the stub file itself is left alone. The copy is deleted
        // when the JVM exits.
        Path file = Files.createTempFile("objects", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        // Restarted on the copy, so openEvent sees the replaced schedule.
        server = new StandInServer(file, 0, 0, 0);
        server.start();
    }

    /** The day bar of the n-th group in the schedule editor on top. */
    ViewScheduleSelector bar(int group) {
        // Only rows that hold a schedule selector count. "Active" and "Legend" are skipped, so
        // group 0 is the first day bar.
        ListView list = shown(FragmentEventSchedule.class).getListView();
        for (int c = 0; c < list.getChildCount(); c++)
            if (list.getChildAt(c).findViewById(R.id.schedule_selector) != null && group-- == 0)
                return list.getChildAt(c).findViewById(R.id.schedule_selector);
        // The list has fewer group rows than asked for.
        return null;
    }

    /** Drags a finger along a day bar from one minute of the day to another (a tap when equal). */
    FragmentEventSchedulePoint drag(ViewScheduleSelector bar, int fromMinute, int toMinute) {
        // The day runs between 14 dp of padding on each side. Minute 720 lands at pad + day / 2.
        float pad = 14 * bar.getResources().getDisplayMetrics().density, day = bar.getWidth() - 2 * pad;
        // All three events share one down time, with the move and the up 50 ms and 100 ms later.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad + day * fromMinute / 1440, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, pad + day * toMinute / 1440, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pad + day * toMinute / 1440, 10, 0));
        // Both a drag and a tap leave the point editor on top, and that editor is returned.
        return shown(FragmentEventSchedulePoint.class);
    }

    static String span(FragmentEventSchedulePoint point) {
        // Minutes are not zero-padded, so 10:00 reads "10:0".
        return point.npAction.getDisplayedValues()[point.npAction.getValue()] + " " + point.tpTimePickerStart.getHour() + ":" + point.tpTimePickerStart.getMinute()
                + "-" + point.tpTimePickerEnd.getHour() + ":" + point.tpTimePickerEnd.getMinute();
    }

    void savePoint() {
        // The toolbar icon saves the span. The wait makes bar() read the refreshed rows, not those
        // under the point editor.
        activity.findViewById(R.id.toolbar_icon).performClick();
        until(() -> top() instanceof FragmentEventSchedule && top().isResumed());
    }

    @Test
    public void editsTheWeeklySchedule() {
        FragmentEventSchedule editor = openEvent(10408, FragmentEventSchedule.class);
        assertEquals(Arrays.asList("Active", "Monday - Friday", "Saturday - Sunday", "Legend"), Host.texts(editor.getView()));

        // Monday - Friday: a new span dragged from 12:00 back to 10:00, made Night
        FragmentEventSchedulePoint point = drag(bar(0), 720, 600);
        // A drag made backwards still opens as start 10:00, end 12:00. A new span is first offered
        // with Comfort.
        assertEquals("Comfort 10:0-12:0", span(point));
        // Index 1 of the action picker is Night.
        point.npAction.setValue(1);
        savePoint();
        // a tap at 08:00 picks the span 06:00-10:00, whose start moves to 07:00
        point = drag(bar(0), 480, 480);
        assertEquals("Comfort 6:0-10:0", span(point));
        point.tpTimePickerStart.setHour(7);
        savePoint();
        // Saturday - Sunday: from the point at 08:00 to 09:00, offered with the action before it (Night)
        point = drag(bar(1), 480, 540);
        assertEquals("Night 8:0-9:0", span(point));
        savePoint();
        ((CheckBox) shown(FragmentEventSchedule.class).getListView().getChildAt(0).findViewById(R.id.event_active)).performClick();

        // days is a weekday mask with Monday as 1: 31 is Monday to Friday and 96 is Saturday and
        // Sunday. New points take ids 3 and 4, after the existing 0 to 2, and points are listed by
        // start time, not by id.
        assertEquals("{'scheduleGroups':[{'id':0,'days':31,'points':["
                + "{'id':0,'start':{'hour':0,'minute':0,'second':0},'actionID':1},{'id':1,'start':{'hour':7,'minute':0,'second':0},'actionID':0},"
                + "{'id':3,'start':{'hour':10,'minute':0,'second':0},'actionID':1},{'id':4,'start':{'hour':12,'minute':0,'second':0},'actionID':0},"
                + "{'id':2,'start':{'hour':22,'minute':0,'second':0},'actionID':1}]},{'id':1,'days':96,'points':["
                + "{'id':0,'start':{'hour':0,'minute':0,'second':0},'actionID':1},{'id':1,'start':{'hour':9,'minute':0,'second':0},'actionID':0},"
                + "{'id':2,'start':{'hour':23,'minute':0,'second':0},'actionID':1}]}],"
                + "'scheduleActions':[{'id':0,'name':'Comfort','color':16737792},{'id':1,'name':'Night','color':3381759}],'eventActive':false}", save(10408));

        // switched off, the schedule has no next run; opened again, it shows what came back
        assertRowEnds(10408, "-");
        until(() -> row(10408)).performClick();
        assertFalse(((CheckBox) shown(FragmentEventSchedule.class).getListView().getChildAt(0).findViewById(R.id.event_active)).isChecked());
        // minutesStart is hour * 60: 420 is 07:00, 600 is 10:00, 720 is 12:00 and 1320 is 22:00.
        // The colours are those of Night (3381759) and Comfort (16737792).
        assertEquals("[{'color':3381759,'minutesStart':0},{'color':16737792,'minutesStart':420},{'color':3381759,'minutesStart':600},"
                + "{'color':16737792,'minutesStart':720},{'color':3381759,'minutesStart':1320}]", bar(0).points.toString().replace('"', '\''));
        assertEquals("[{'color':3381759,'minutesStart':0},{'color':16737792,'minutesStart':540},{'color':3381759,'minutesStart':1380}]",
                bar(1).points.toString().replace('"', '\''));
    }

    /** The event switched off, then a span opened and left by back: the save icon is still there for the switch. */
    @Test
    public void switchedOffStaysSavableAfterThePointEditor() {
        FragmentEventSchedule editor = openEvent(10408, FragmentEventSchedule.class);
        ((CheckBox) editor.getListView().getChildAt(0).findViewById(R.id.event_active)).performClick();
        drag(bar(0), 480, 480);
        // Leaves the point editor without saving the span.
        activity.onBackPressed();
        until(() -> top() instanceof FragmentEventSchedule && top().isResumed());
        // The icon must stay visible, or the switch change could no longer be saved.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_icon).getVisibility());
    }

    /** The start hour's field emptied while typing, then saved: the span keeps the hour its picker holds. */
    @Test
    public void savesASpanWhoseHourFieldIsEmpty() {
        openEvent(10408, FragmentEventSchedule.class);
        FragmentEventSchedulePoint point = drag(bar(0), 720, 600);
        point.npAction.setValue(1);
        TimePicker start = point.tpTimePickerStart;
        // Finds the framework's hour NumberPicker and its text field by their resource names in
        // the android package.
        EditText hour = start.findViewById(start.getResources().getIdentifier("hour", "id", "android")).findViewById(start.getResources().getIdentifier("numberpicker_input", "id", "android"));
        hour.setText("");
        savePoint();
        // The saved span is still 10:00 Night (600), even though the hour's text field was empty.
        assertEquals("[{'color':3381759,'minutesStart':0},{'color':16737792,'minutesStart':360},{'color':3381759,'minutesStart':600},"
                + "{'color':16737792,'minutesStart':720},{'color':3381759,'minutesStart':1320}]", bar(0).points.toString().replace('"', '\''));
    }

    /** A schedule of one action: its only span tapped and moved to 06:00 keeps the action for the whole day. */
    @Test
    public void movesTheSpanOfAScheduleWithOneAction() throws Exception {
        // One action and one point at 00:00 on all seven days (mask 127).
        schedule("[{'id':0,'name':'Comfort','color':16737792}]", "[{'id':0,'days':127,'points':[{'id':0,'start':{'hour':0,'minute':0,'second':0},'actionID':0}]}]");
        openEvent(10408, FragmentEventSchedule.class);
        FragmentEventSchedulePoint point = drag(bar(0), 480, 480);
        // With one point, the span covers the whole day, from 0:00 to 0:00.
        assertEquals("Comfort 0:0-0:0", span(point));
        point.tpTimePickerStart.setHour(6);
        savePoint();
        // A single action fills the day, so moving the start changes nothing and the point stays
        // at minute 0.
        assertEquals("[{'color':16737792,'minutesStart':0}]", bar(0).points.toString().replace('"', '\''));
    }

    /** A day whose first point is at 06:00: a span dragged from midnight to 02:00, made Night, ends in the first action. */
    @Test
    public void newSpanFromMidnightBeforeTheFirstPoint() throws Exception {
        schedule("[{'id':0,'name':'Comfort','color':16737792},{'id':1,'name':'Night','color':3381759}]",
                "[{'id':0,'days':127,'points':[{'id':1,'start':{'hour':6,'minute':0,'second':0},'actionID':0},"
                + "{'id':2,'start':{'hour':22,'minute':0,'second':0},'actionID':1}]}]");
        openEvent(10408, FragmentEventSchedule.class);
        FragmentEventSchedulePoint point = drag(bar(0), 0, 120);
        // Before the first point, the new span is offered with the action of the first point
        // (Comfort).
        assertEquals("Comfort 0:0-2:0", span(point));
        point.npAction.setValue(1);
        savePoint();
        // From 02:00, Comfort runs on into the old 06:00 Comfort point, so only one point at 120
        // is left.
        assertEquals("[{'color':3381759,'minutesStart':0},{'color':16737792,'minutesStart':120},{'color':3381759,'minutesStart':1320}]",
                bar(0).points.toString().replace('"', '\''));
    }

    /** A point the server added with an id past the boxed-integer cache (200): tapped and moved, it is found and edited. */
    @Test
    public void editsAPointTheServerAddedWithAHighId() {
        // A fresh activity is launched against the server restarted in freshStandIn.
        Host.pointAt(server.httpsPort(), server.ssdpPort());
        activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        until(() -> row(10400)).performClick();
        until(() -> row(10408));
        // the server adds point 200 at 12:00 (Night) to Monday - Friday
        server.queueMessage(10821, 10408, 0, 200, 12, 0, 0, 1);
        // The editor is opened only after the model holds the added point, so its bar has four
        // points.
        until(() -> ((IPSEvent) object(10408)).getScheduleGroups().get(0).points.size() == 4);
        row(10408).performClick();
        shown(FragmentEventSchedule.class);
        // a tap at 13:00 picks the span 12:00-22:00, whose start moves to 14:00
        FragmentEventSchedulePoint point = drag(bar(0), 780, 780);
        // The added point gives the span its start and its action. The next point (22:00) ends it.
        assertEquals("Night 12:0-22:0", span(point));
        point.tpTimePickerStart.setHour(14);
        savePoint();
        // Moved to 14:00, the Night span joins the 22:00 Night point, which then disappears. Id
        // 200 is outside Integer's cache of -128 to 127, so two boxed 200s can be different
        // objects, and the point is only found if ids are compared by value.
        assertEquals("[{'color':3381759,'minutesStart':0},{'color':16737792,'minutesStart':360},{'color':3381759,'minutesStart':840}]",
                bar(0).points.toString().replace('"', '\''));
    }
}
