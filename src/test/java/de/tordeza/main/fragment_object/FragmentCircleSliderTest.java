package de.tordeza.main.fragment_object;

import android.view.MotionEvent;

import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.view.ViewCircularSeekBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static de.tordeza.ListScreen.*;
import static org.junit.Assert.assertEquals;

/** J14: setting a stepped value (15-30 by 0.5) on the circular slider with a finger. */
@RunWith(RobolectricTestRunner.class)
public class FragmentCircleSliderTest {

    @BeforeClass
    public static void up() throws Exception { startServer(); }

    @AfterClass
    public static void down() { stopServer(); }

    @Test
    public void dragsTheRing() {
        ActivityFragmentController activity = open();
        tap(activity, 10110);
        ViewCircularSeekBar slider = find(activity.getWindow().getDecorView(), ViewCircularSeekBar.class);
        // along the middle of the ring from 2 to 3 o'clock: a quarter of 31 positions is 7 steps above 15
        float ring = Math.min(slider.getWidth(), slider.getHeight()) / 2f - 21 * activity.getResources().getDisplayMetrics().density;
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        // Counting earlier calls first lets executed(before) report only what this gesture sent.
        int before = calls("WFC_Execute").size();
        // Touches down 60 degrees clockwise from 12 o'clock, which is 2 o'clock, on the ring's
        // middle radius.
        touch(slider, MotionEvent.ACTION_DOWN, x + ring * (float) Math.sin(Math.PI / 3), y - ring * (float) Math.cos(Math.PI / 3));
        touch(slider, MotionEvent.ACTION_MOVE, x + ring, y - 10);
        // Lifting exactly at 3 o'clock commits 15 + 7 × 0.5 = 18.5.
        touch(slider, MotionEvent.ACTION_UP, x + ring, y);
        assertEquals("[11111,10100,10110,18.5]", executed(before));
        activity.onBackPressed();
        until(() -> list(activity) != null && texts(activity, 10110).equals(List.of("Setpoint", "18.5 °C")));
    }
}
