package de.tordeza.main.fragment_object;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;

import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.view.ViewTunableWhite;
import de.tordeza.mobile.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static de.tordeza.ListScreen.*;
import static org.junit.Assert.assertEquals;

/** J16: setting a colour temperature (~TWColor, 2700-6500 K) on the arc with a finger. */
@RunWith(RobolectricTestRunner.class)
public class FragmentTunableWhiteTest {

    @BeforeClass
    public static void up() throws Exception { startServer(); }

    @AfterClass
    public static void down() { stopServer(); }

    @Test
    public void dragsAlongTheArc() throws Exception {
        ActivityFragmentController activity = open();
        tap(activity, 10112);
        ViewTunableWhite arc = find(activity.getWindow().getDecorView(), ViewTunableWhite.class);
        // The finger has to land on the arc itself, so its radius is half the smaller side less 21
        // dp. For example, a 400 px view at density 1 gives 200 − 21 = 179 px.
        float ring = Math.min(arc.getWidth(), arc.getHeight()) / 2f - 21 * activity.getResources().getDisplayMetrics().density;
        float x = arc.getWidth() / 2f, y = arc.getHeight() / 2f;
        // The view takes a touch where its drawn arc is opaque; Robolectric's graphics draw no
        // pixels, so the host paints the one under the finger as a phone would have drawn it.
        Field image = ViewTunableWhite.class.getDeclaredField("mBackgroundImage");
        // mBackgroundImage is private, so it is reached by reflection.
        image.setAccessible(true);
        ((Bitmap) image.get(arc)).setPixel((int) x, (int) (y - ring), 0xFF000000);
        int before = calls("WFC_Execute").size();
        // from 12 o'clock (the middle of the 260 degree arc) to 3 o'clock: 220 of 260 degrees
        touch(arc, MotionEvent.ACTION_DOWN, x, y - ring);
        // The move passes through the 45-degree point (0.7 ≈ cos 45°), so the drag follows the arc
        // instead of cutting across the middle.
        touch(arc, MotionEvent.ACTION_MOVE, x + ring * 0.7f, y - ring * 0.7f);
        touch(arc, MotionEvent.ACTION_UP, x + ring, y);
        // The arc spans 2700-6500 K: 2700 + 220/260 × 3800 ≈ 5915 K.
        assertEquals("[11111,10100,10112,5915]", executed(before));
        activity.onBackPressed();
        // After going back, the row's colour swatch must show the new temperature.
        until(() -> list(activity) != null
                && ((ColorDrawable) row(activity, 10112).findViewById(R.id.object_hexcolor).getBackground()).getColor() == Helper.cctToColor(5915));
    }
}
