package de.tordeza.main.fragment_object;

import android.view.View;

import androidx.fragment.app.ListFragment;

import de.tordeza.library.object.IPSEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * J28: each cyclic event kind opened from its row in the category Events, changed as a user does
 * (switch, time picker, value and weekday selection), saved with the action-bar icon; the stand-in
 * gets WFC_Execute(cfg, 0, event, changes) and the row shows the next run it reports back.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentEventTest extends EventScreens {

    /** Taps a forward cell of the editor and, in the value list it opens, the row at position. */
    void pick(android.widget.TextView cellValue, int position) {
        ((View) cellValue.getParent()).performClick();
        // The forward cell opens a value list. Positions in it are zero-based.
        ListFragment selection = shown(FragmentEventValueSelection.class);
        // A null view is enough for the list's item click to reach its listener.
        selection.getListView().performItemClick(null, position, position);
        // Waits until the value list is closed and the editor is resumed again, so the next cell
        // can be tapped.
        until(() -> !(top() instanceof FragmentEventValueSelection) && top().isResumed());
    }

    @Test
    public void once() {
        FragmentEventOnce editor = openEvent(10401, FragmentEventOnce.class);
        // updateDate takes a zero-based month, so 6 is July, shown as 20.07 and sent as month 7.
        editor.dpDatePicker.updateDate(2031, 6, 20);
        editor.tpTimePicker.setMinute(45);
        assertEquals("20.07.2031", editor.tvDateFrom.getText().toString());
        assertEquals("{'cyclicDateFrom':{'day':20,'month':7,'year':2031},'cyclicTimeFrom':{'hour':8,'minute':45,'second':0}}", save(10401));
        // The row shows the next run the server reports, in US short form.
        assertRowEnds(10401, "7/20/31 8:45 AM");
    }

    @Test
    public void daily() {
        FragmentEventDaily editor = openEvent(10402, FragmentEventDaily.class);
        // Position 2 shows as "3." and is sent as 3, one more than the position.
        pick(editor.tvDateValue, 2);
        assertEquals("3.", editor.tvDateValue.getText().toString());
        editor.tpTimePicker.setMinute(30);
        assertEquals("{'cyclicDateValue':3,'cyclicTimeFrom':{'hour':7,'minute':30,'second':0}}", save(10402));
        assertRowEnds(10402, "7:30 AM");
    }

    @Test
    public void weekly() {
        FragmentEventWeekly editor = openEvent(10403, FragmentEventWeekly.class);
        assertEquals("Mon, Tue, Wed, Thu, Fri", editor.tvDateDay.getText().toString());
        // Position 1 is sent as cyclicDateValue 2.
        pick(editor.tvDateValue, 1);
        ((View) editor.tvDateDay.getParent()).performClick();
        ListFragment days = shown(FragmentEventWeekdaySelection.class);
        // Toggles days with Monday at position 0. Mon to Fri (31) becomes Tue to Sat, 2+4+8+16+32
        // = 62.
        days.getListView().performItemClick(null, 5, 5);    // Saturday on
        days.getListView().performItemClick(null, 0, 0);    // Monday off
        // The toolbar icon closes the weekday list and keeps the selection.
        activity.findViewById(de.tordeza.mobile.R.id.toolbar_icon).performClick();
        shown(FragmentEventWeekly.class);
        assertEquals("Tue, Wed, Thu, Fri, Sat", editor.tvDateDay.getText().toString());
        editor.tpTimePicker.setHour(7);
        assertEquals("{'cyclicDateValue':2,'cyclicDateDay':62,'cyclicTimeFrom':{'hour':7,'minute':30,'second':0}}", save(10403));
        assertRowEnds(10403, "7:30 AM");
    }

    @Test
    public void monthly() {
        FragmentEventMonthly editor = openEvent(10404, FragmentEventMonthly.class);
        // Position 14 is day 15 and position 2 is value 3, each one more than the position.
        pick(editor.tvDateDayValue, 14);
        pick(editor.tvDateValue, 2);
        editor.tpTimePicker.setMinute(15);
        assertEquals("{'cyclicDateDayValue':15,'cyclicDateValue':3,'cyclicTimeFrom':{'hour':9,'minute':15,'second':0}}", save(10404));
        assertRowEnds(10404, "9:15 AM");
    }

    @Test
    public void yearly() {
        FragmentEventYearly editor = openEvent(10405, FragmentEventYearly.class);
        assertEquals("December", editor.tvDateValue.getText().toString());
        // Day position 30 is the 31st. Month position 9 is October, sent as 10.
        pick(editor.tvDateDayValue, 30);
        pick(editor.tvDateValue, 9);
        assertEquals("October", editor.tvDateValue.getText().toString());
        editor.tpTimePicker.setMinute(15);
        assertEquals("{'cyclicDateDayValue':31,'cyclicDateValue':10,'cyclicTimeFrom':{'hour':18,'minute':15,'second':0}}", save(10405));
        assertRowEnds(10405, "6:15 PM");
    }

    @Test
    public void none() {
        FragmentEventNone editor = openEvent(10406, FragmentEventNone.class);
        // One click turns the switch on, so eventActive is sent as true.
        editor.cbActiveSwitch.performClick();
        editor.tpTimePicker.setMinute(45);
        assertEquals("{'eventActive':true,'cyclicTimeFrom':{'hour':12,'minute':45,'second':0}}", save(10406));
        assertRowEnds(10406, "12:45 PM");
    }

    @Test
    public void cyclicTime() {
        FragmentEventCyclicTime editor = openEvent(10407, FragmentEventCyclicTime.class);
        assertEquals("Every 15 minutes", editor.tvTimeValue.getText().toString());
        // Position 29 is 30 minutes.
        pick(editor.tvTimeValue, 29);
        assertEquals("{'cyclicTimeValue':30}", save(10407));
        // The next run may stay the same (outside 08:00-18:00), so once the change is back the row is opened again;
        // the row is not listed (null) while the editor is still on top.
        until(() -> object(10407) != null && ((IPSEvent) object(10407)).getCyclicTimeValue() == 30);
        // Opening the row again shows the value read back from the server.
        until(() -> row(10407)).performClick();
        assertEquals("Every 30 minutes", shown(FragmentEventCyclicTime.class).tvTimeValue.getText().toString());
    }
}
