package de.tordeza.main.fragment_object;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import de.tordeza.Host;
import de.tordeza.main.view.ViewScheduleSelector;
import de.tordeza.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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

    /** The day bar of the n-th group in the schedule editor on top. */
    ViewScheduleSelector bar(int group) {
        ListView list = shown(FragmentEventSchedule.class).getListView();
        for (int c = 0; c < list.getChildCount(); c++)
            if (list.getChildAt(c).findViewById(R.id.schedule_selector) != null && group-- == 0)
                return list.getChildAt(c).findViewById(R.id.schedule_selector);
        return null;
    }

    /** Drags a finger along a day bar from one minute of the day to another (a tap when equal). */
    FragmentEventSchedulePoint drag(ViewScheduleSelector bar, int fromMinute, int toMinute) {
        float pad = 14 * bar.getResources().getDisplayMetrics().density, day = bar.getWidth() - 2 * pad;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad + day * fromMinute / 1440, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, pad + day * toMinute / 1440, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pad + day * toMinute / 1440, 10, 0));
        return shown(FragmentEventSchedulePoint.class);
    }

    static String span(FragmentEventSchedulePoint point) {
        return point.npAction.getDisplayedValues()[point.npAction.getValue()] + " " + point.tpTimePickerStart.getHour() + ":" + point.tpTimePickerStart.getMinute()
                + "-" + point.tpTimePickerEnd.getHour() + ":" + point.tpTimePickerEnd.getMinute();
    }

    void savePoint() {
        activity.findViewById(R.id.toolbar_icon).performClick();
        until(() -> top() instanceof FragmentEventSchedule && top().isResumed());
    }

    @Test
    public void editsTheWeeklySchedule() {
        FragmentEventSchedule editor = openEvent(10408, FragmentEventSchedule.class);
        assertEquals(Arrays.asList("Active", "Monday - Friday", "Saturday - Sunday", "Legend"), Host.texts(editor.getView()));

        // Monday - Friday: a new span dragged from 12:00 back to 10:00, made Night
        FragmentEventSchedulePoint point = drag(bar(0), 720, 600);
        assertEquals("Comfort 10:0-12:0", span(point));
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
        assertEquals("[{'color':3381759,'minutesStart':0},{'color':16737792,'minutesStart':420},{'color':3381759,'minutesStart':600},"
                + "{'color':16737792,'minutesStart':720},{'color':3381759,'minutesStart':1320}]", bar(0).points.toString().replace('"', '\''));
        assertEquals("[{'color':3381759,'minutesStart':0},{'color':16737792,'minutesStart':540},{'color':3381759,'minutesStart':1380}]",
                bar(1).points.toString().replace('"', '\''));
    }
}
