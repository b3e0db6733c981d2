package de.tordeza.main.fragment_object;

import android.widget.DatePicker;
import android.widget.TimePicker;

import de.tordeza.main.activity.ActivityFragmentController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

import static de.tordeza.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J17: setting a date (~UnixTimestampDate) and a time (~UnixTimestampTime), on a phone in the server's zone and in another. */
@RunWith(RobolectricTestRunner.class)
public class FragmentUnixTimestampTest {

    /**
     * The phone's own zone before the test; backToZone puts it back so later tests are not left in
     * Berlin or New York.
     */
    private TimeZone zone;

    @Before
    public void up() throws Exception { startServer(); }

    @After
    public void down() { stopServer(); }

    @Before
    public void inServersZone() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void backToZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void setsADateAndATime() {
        ActivityFragmentController activity = open();
        int before = calls("WFC_Execute").size();
        tap(activity, 10114);
        assertNull(find(activity.getWindow().getDecorView(), TimePicker.class));
        DatePicker date = find(activity.getWindow().getDecorView(), DatePicker.class);
        // DatePicker months count from 0, so this is 1 January 2026.
        assertEquals(List.of(2026, 0, 1), List.of(date.getYear(), date.getMonth(), date.getDayOfMonth()));
        // Month 2 is March, so the row then reads 3/14/27.
        date.updateDate(2027, 2, 14);
        tapToolbarIcon(activity);
        // the time of day (midnight) stays
        assertEquals("[11111,10100,10114,1804978800]", executed(before));
        until(() -> texts(activity, 10114).equals(List.of("Holiday", "3/14/27")));

        tap(activity, 10115);
        // For 10115 only the time picker opens, just as only the date picker opened for 10114.
        assertNull(find(activity.getWindow().getDecorView(), DatePicker.class));
        TimePicker time = find(activity.getWindow().getDecorView(), TimePicker.class);
        assertEquals(List.of(6, 30), List.of(time.getHour(), time.getMinute()));
        time.setHour(21);
        time.setMinute(15);
        tapToolbarIcon(activity);
        // the day (1 January 2025) stays
        assertEquals("[11111,10100,10115,1735762500]", executed(before + 1));
        until(() -> texts(activity, 10115).equals(List.of("Wake-up", "9:15 PM")));
    }

    @Test
    public void pickersShowAndSetTheServersWallClockOnAPhoneInAnotherZone() {
        // This runs after inServersZone has saved the original zone, so backToZone still restores
        // that zone and not Berlin.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ActivityFragmentController activity = open();
        int before = calls("WFC_Execute").size();
        tap(activity, 10115);
        TimePicker time = find(activity.getWindow().getDecorView(), TimePicker.class);
        // Still 6:30, the server's wall clock, not shifted by New York's offset.
        assertEquals(List.of(6, 30), List.of(time.getHour(), time.getMinute()));
        time.setHour(22);
        time.setMinute(30);
        // Worked check: 22:30 in Berlin in winter is 21:30 UTC, which is 77400 s after 1735689600
        // (midnight UTC on 1 January 2025), giving the expected 1735767000.
        tapToolbarIcon(activity);
        // 1 January 2025, 22:30 in the server's zone
        assertEquals("[11111,10100,10115,1735767000]", executed(before));
        until(() -> texts(activity, 10115).equals(List.of("Wake-up", "10:30 PM")));
    }
}
