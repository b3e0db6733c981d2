/*
 * Taps one point of the colour wheel for object 10111. It checks the colour sent with WFC_Execute
 * and the swatch the list row paints after going back.
 */
package de.tordeza.main.fragment_object;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;

import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.view.ViewColorWheel;
import de.tordeza.mobile.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.tordeza.ListScreen.*;
import static org.junit.Assert.assertEquals;

/** J15: setting a ~HexColor on the colour wheel with a finger. */
@RunWith(RobolectricTestRunner.class)
public class FragmentColorWheelTest {

    @BeforeClass
    public static void up() throws Exception { startServer(); }

    @AfterClass
    public static void down() { stopServer(); }

    @Test
    public void touchesTheHueRing() {
        ActivityFragmentController activity = open();
        tap(activity, 10111);
        ViewColorWheel wheel = find(activity.getWindow().getDecorView(), ViewColorWheel.class);
        // 3 o'clock, halfway across the hue ring: hue 270, saturation 0.5, brightness 0.75
        float x = wheel.getWidth() / 2f + Math.min(wheel.getWidth(), wheel.getHeight()) * 0.375f, y = wheel.getHeight() / 2f;
        // Calls made while opening the screen are left out of the comparison.
        int before = calls("WFC_Execute").size();
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        // The concatenation writes 0x8F60BF as a decimal int. In RGB, blue is 0.75 × 255 ≈ 191
        // (0xBF), with red and green lower for hue 270 and half saturation.
        assertEquals("[11111,10100,10111," + 0x8F60BF + "]", executed(before));
        activity.onBackPressed();
        // The swatch holds the same colour with full alpha.
        until(() -> list(activity) != null
                && ((ColorDrawable) row(activity, 10111).findViewById(R.id.object_hexcolor).getBackground()).getColor() == 0xFF8F60BF);
    }
}
