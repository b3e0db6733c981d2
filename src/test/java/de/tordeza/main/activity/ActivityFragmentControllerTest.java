/*
 * Launches the main activity twice and looks at the activity each launch starts. Without an
 * exemption, the first launch must start the system request to ignore battery optimizations for
 * the app's package. Once the PowerManager shadow marks that package as exempt, a second launch
 * starts nothing.
 */
package de.tordeza.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import de.tordeza.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J36: the app asks to be exempt from battery optimisation until it is. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFragmentControllerTest {

    @Test
    public void asksForBatteryExemptionUntilExempt() {
        ActivityFragmentController activity = Host.launch(null);
        // getNextStartedActivity takes the intent off the queue, so a later launch is judged only
        // on what it starts itself.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:de.tordeza.mobile", request.getDataString());

        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations("de.tordeza.mobile", true);
        activity = Host.launch(null);
        // Null means this launch started no activity, so no request is made once the package is
        // exempt.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
