/*
 * Launches the main activity with no URI and checks its first screen. The tab bar shows four tabs.
 * The dialog held in dialogInstance hosts FragmentSettings as its first child fragment and shows
 * the server list heading.
 */
package de.tordeza.main.activity;

import com.google.android.material.tabs.TabLayout;

import de.tordeza.Host;
import de.tordeza.main.fragment_settings.FragmentSettings;
import de.tordeza.main.helper.DialogFragmentController;
import de.tordeza.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J1: the app starts with four tabs and, with no WebFront chosen, opens the settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithFourTabsAndOpensSettings() {
        ActivityFragmentController activity = Host.launch(null);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        // The fourth tab's label comes from the string resource, so the check follows whatever
        // text the resources give it.
        assertEquals(activity.getString(R.string.notifications), tabs.getTabAt(3).getText());

        DialogFragmentController dialog = activity.dialogInstance;
        assertNotNull("settings dialog", dialog);
        // The dialog controller wraps the settings screen, so its first child fragment is checked
        // rather than the dialog class itself.
        assertTrue(dialog.getChildFragmentManager().getFragments().get(0) instanceof FragmentSettings);
        // Host.texts gathers the texts under the dialog's window. Finding the server list heading
        // there proves the settings content is on screen.
        assertTrue(Host.texts(dialog.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.configurations_serverlist)));
    }
}
