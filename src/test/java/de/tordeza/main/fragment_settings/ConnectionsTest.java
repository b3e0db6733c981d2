package de.tordeza.main.fragment_settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import de.tordeza.Host;
import de.tordeza.SettingsSteps;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2-J6: the connections screens of the settings dialog; an edit of the active connection reaches Home. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest extends SettingsSteps {

    @Test
    public void findsServerBySsdpAndPicksIt() {
        wifiOn();
        ActivityFragmentController activity = Host.launch(null);
        FragmentSettingsConnectionSearch search = settingsShows(activity, FragmentSettingsConnectionSearch.class);
        // The list fills only once the SSDP answer has arrived, so this waits up to 6 s rather
        // than checking at once.
        until(6000, () -> search.getListView().getChildCount() > 0);
        // An SSDP discovery request starts with M-SEARCH; this shows that the search actually
        // asked the network.
        assertTrue(server.ssdpRequests().get(0).text().startsWith("M-SEARCH"));

        tapRow(search.getListView(), "Stand-in Server");
        settingsShows(activity, FragmentSettingsConnection.class);
        // The form is filled from the found server: its name, host and HTTP port.
        assertTrue(dialogTexts(activity).containsAll(Arrays.asList("Stand-in Server", "127.0.0.1", String.valueOf(server.httpPort()))));
        tapToolbar(activity, NEXT);
        settingsShows(activity, FragmentSettingsConfigurators.class);
        tapToolbar(activity, NEXT);
        settingsShows(activity, FragmentSettingsConnections.class);
        tapToolbar(activity, NAV);

        // The connections list shows a connection's title in capitals, while the form showed it as
        // written.
        assertTrue(dialogTexts(activity).containsAll(Arrays.asList("STAND-IN SERVER", "WebFront", "Rooms")));
        ServerConnectionItem stored = Helper.getConnectionsFromContext(activity).get(0);
        assertEquals(server.httpPort(), stored.getPort());
        // The user picked no configurator, yet 11111 ends up active.
        assertEquals(11111, Helper.getActiveConfiguratorFromContext(activity).getID());
    }

    /**
     * Entering a server by hand: NEXT is refused without a host and with a port too long to parse,
     * and is accepted once both are valid.
     */
    @Test
    public void addsServerByHand() {
        ActivityFragmentController activity = Host.launch(null);
        settingsShows(activity, FragmentSettingsConnectionSearch.class);
        tapToolbar(activity, NEXT); // "Skip"
        FragmentSettingsConnection form = settingsShows(activity, FragmentSettingsConnection.class);
        type(form, R.id.connection_title, "By hand");
        tapToolbar(activity, NEXT); // no host yet: nothing happens
        // Calls are recorded by the server, so an empty list means no request left the app.
        assertTrue(calls("WFC_GetConfigurators").isEmpty());
        // The form stays on top, so the refused NEXT did not move on.
        assertTrue(settingsTop(activity) == form);

        type(form, R.id.connection_host, "127.0.0.1");
        type(form, R.id.connection_port, "99999999999"); // too long for a port: nothing is sent, no loading dialog stays
        tapToolbar(activity, NEXT);
        assertTrue(calls("WFC_GetConfigurators").isEmpty());
        // No alert is left open after the rejected port.
        assertNull(alert());
        type(form, R.id.connection_port, String.valueOf(server.httpPort()));
        tapToolbar(activity, NEXT);
        settingsShows(activity, FragmentSettingsConfigurators.class);
        // Exactly one WFC_GetConfigurators, so neither refused attempt sent one.
        assertEquals(1, calls("WFC_GetConfigurators").size());
        // Desktop is listed but marked as not configured.
        assertTrue(dialogTexts(activity).containsAll(Arrays.asList("WebFront", "Rooms", "Desktop", text(R.string.configurators_not_configured))));
        tapToolbar(activity, NEXT);
        settingsShows(activity, FragmentSettingsConnections.class);
        assertTrue(dialogTexts(activity).contains("By hand"));
        tapToolbar(activity, NAV);
        assertEquals("By hand", Helper.getConnectionsFromContext(activity).get(0).getTitle());
    }

    @Test
    public void backFromTheSearchWithNoServerShowsTheList() {
        ActivityFragmentController activity = Host.launch(null);
        settingsShows(activity, FragmentSettingsConnectionSearch.class);
        tapToolbar(activity, NAV); // back
        Host.run(300);
        // Going back from the search with no server stored lands on the connections list, not on
        // an empty screen.
        assertTrue(settingsTop(activity) instanceof FragmentSettingsConnections);
    }

    @Test
    public void wifiChangeAfterLeavingTheSearch() {
        ActivityFragmentController activity = Host.launch(null);
        settingsShows(activity, FragmentSettingsConnectionSearch.class);
        // The search stays on the back stack without its view, so the Wi-Fi broadcast below
        // reaches it while it is off screen.
        tapToolbar(activity, NEXT); // the search's view goes, the search stays on the back stack
        settingsShows(activity, FragmentSettingsConnection.class);
        Intent wifiOff = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
        // A sticky broadcast is also delivered to receivers registered later, so the search sees
        // Wi-Fi off again when it returns.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(wifiOff);
        Host.run(100);
        tapToolbar(activity, NAV); // back to the search
        settingsShows(activity, FragmentSettingsConnectionSearch.class);
        // Exactly one receiver is registered for the Wi-Fi intent after returning, so the search
        // neither lost its receiver nor added a second one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(wifiOff).size());
    }

    /**
     * Hiding configurators: an unconfigured one can't be chosen, hiding all of them is refused,
     * and the active configurator follows the one left visible.
     */
    @Test
    public void choosesVisibleWebFronts() {
        store(connection("Home", "127.0.0.1", server.httpPort(), false, null));
        ActivityFragmentController activity = Host.launch(null);
        FragmentSettingsConnections list = settingsShows(activity, FragmentSettingsConnections.class);
        tapToolbar(activity, ICON); // edit mode
        // With false the row opens for editing; with true (as in
        // editsReordersDeletesSavesAndDiscards) it is deleted.
        tapEditRow(list, "Home", false);
        settingsShows(activity, FragmentSettingsConnection.class);
        tapToolbar(activity, NEXT);
        FragmentSettingsConfigurators configurators = settingsShows(activity, FragmentSettingsConfigurators.class);

        tapRow(configurators.getListView(), "Desktop");
        // Desktop is the configurator marked not configured, and tapping it only shows this
        // message.
        assertEquals(text(R.string.configurators_not_active), shadowText(alert()));
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        choose(configurators, "WebFront", 1);
        // Choice 1 is Hide, so both WebFront and Rooms are now hidden.
        choose(configurators, "Rooms", 1);
        tapToolbar(activity, NEXT);
        // NEXT with nothing visible is refused with the minimum-visible message, and the screen
        // stays.
        assertEquals(text(R.string.configurators_min_visible), shadowText(alert()));
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Choice 0 is Show, so Rooms becomes visible again and WebFront stays hidden.
        choose(configurators, "Rooms", 0);
        tapToolbar(activity, NEXT);
        settingsShows(activity, FragmentSettingsConnections.class);
        tapToolbar(activity, NAV);

        List<String> texts = dialogTexts(activity);
        assertTrue(texts.contains("Rooms"));
        assertFalse(texts.contains("WebFront"));
        ArrayList<ServerConfiguratorItem> stored = Helper.getConnectionsFromContext(activity).get(0).getConfigurators();
        assertFalse(stored.get(0).isVisible());
        assertTrue(stored.get(1).isVisible());
        // With WebFront hidden, the active configurator is Rooms' 22222, not 11111.
        assertEquals(22222, Helper.getActiveConfiguratorFromContext(activity).getID());
    }

    /**
     * Edit mode on the connections list: a deletion undone by the cross, a reorder by dragging, a
     * rename through the form, and a deletion kept by NAV.
     */
    @Test
    public void editsReordersDeletesSavesAndDiscards() {
        store(connection("First", "127.0.0.1", server.httpPort(), false, null), connection("Second", "127.0.0.1", server.httpPort(), false, null));
        ActivityFragmentController activity = Host.launch(null);
        FragmentSettingsConnections list = settingsShows(activity, FragmentSettingsConnections.class);

        tapToolbar(activity, ICON);
        tapEditRow(list, "First", true);
        // The deleted row is gone from the screen but not yet from storage, as the next checks
        // show.
        assertFalse(dialogTexts(activity).contains("First"));
        tapToolbar(activity, ICON); // cross: discard
        assertTrue(dialogTexts(activity).containsAll(Arrays.asList("FIRST", "SECOND")));
        // Both connections are still stored after the discard.
        assertEquals(2, Helper.getConnectionsFromContext(activity).size());

        tapToolbar(activity, ICON);
        dragFirstDown(list);
        // In edit mode the list ends with the rows for a new connection and for the certificate
        // store, after the reordered connections.
        assertEquals(Arrays.asList("Second", "First", text(R.string.connections_new), text(R.string.certstore_title)), Host.texts(recycler(list)));
        tapEditRow(list, "Second", false);
        type(settingsShows(activity, FragmentSettingsConnection.class), R.id.connection_title, "Upstairs");
        tapToolbar(activity, NEXT);
        settingsShows(activity, FragmentSettingsConfigurators.class);
        tapToolbar(activity, NEXT);
        list = settingsShows(activity, FragmentSettingsConnections.class);
        // list is fetched again because a settingsShows result is reassigned here after the form
        // and configurators have been on top.
        tapEditRow(list, "First", true);
        tapToolbar(activity, NAV); // save
        ArrayList<ServerConnectionItem> stored = Helper.getConnectionsFromContext(activity);
        assertEquals(1, stored.size());
        assertEquals("Upstairs", stored.get(0).getTitle());
        // Only the renamed connection is left, and the list shows its new title in capitals.
        assertTrue(dialogTexts(activity).contains("UPSTAIRS"));
    }

    /**
     * Tapping a configurator outside edit mode makes it active at once; closing the settings then
     * loads it on Home with the stored password.
     */
    @Test
    public void picksActiveWebFrontAndHomeLoadsIt() {
        store(connection("Home", "127.0.0.1", server.httpPort(), false, "secret"));
        ActivityFragmentController activity = Host.launch(null);
        FragmentSettingsConnections list = settingsShows(activity, FragmentSettingsConnections.class);
        tapRow(list.getListView(), "Rooms");
        assertEquals(22222, Helper.getActiveConfiguratorFromContext(activity).getID());
        tapToolbar(activity, NAV); // close the settings

        until(5000, () -> !calls("WFC_GetSnapshotEx").isEmpty());
        StandInServer.RpcCall call = calls("WFC_GetSnapshotEx").get(0);
        // The first snapshot asks for 22222, the configurator just tapped, not 11111.
        assertEquals(22222, call.params().optInt(0));
        assertEquals("secret", call.password());
        // dialogInstance is null once the settings dialog has closed.
        assertNull(activity.dialogInstance);
        until(3000, () -> screenTexts().containsAll(Arrays.asList("Rooms", "Kitchen")));
    }

    @Test
    public void editedActiveConnectionReachesHomeAfterRestart() throws Exception {
        // A port is taken and at once released, so the stored connection points at a port where
        // nothing should be listening.
        int oldPort;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            oldPort = free.getLocalPort();
        }
        store(connection("Home", "127.0.0.1", oldPort, false, null));
        ActivityFragmentController activity = Host.launch(null);
        FragmentSettingsConnections list = settingsShows(activity, FragmentSettingsConnections.class);
        // The active configurator starts with the unreachable port.
        assertEquals(oldPort, Helper.getActiveConfiguratorFromContext(activity).getConnection().getPort());
        tapToolbar(activity, ICON);
        tapEditRow(list, "Home", false);
        type(settingsShows(activity, FragmentSettingsConnection.class), R.id.connection_port, String.valueOf(server.httpPort()));
        tapToolbar(activity, NEXT);
        settingsShows(activity, FragmentSettingsConfigurators.class);
        tapToolbar(activity, NEXT);
        settingsShows(activity, FragmentSettingsConnections.class);
        tapToolbar(activity, NAV); // save
        tapToolbar(activity, NAV); // close the settings

        // Calls are counted before the relaunch, so only snapshots sent by the new launch count.
        int before = calls("WFC_GetSnapshotEx").size();
        Host.launch(null);
        until(5000, () -> calls("WFC_GetSnapshotEx").size() > before);
        // The server recorded a snapshot call for 11111, so the relaunched Home used the edited
        // port.
        assertEquals(11111, calls("WFC_GetSnapshotEx").get(before).params().optInt(0));
    }

    /**
     * While Wi-Fi is still connecting, the search screen must open without waiting, and it
     * searches only once the network is connected.
     */
    @Test
    public void searchWaitsForTheWifiNetworkWithoutHoldingTheScreen() {
        wifiOn();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Active network is Wi-Fi but still CONNECTING.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        long start = System.currentTimeMillis();
        ActivityFragmentController activity = Host.launch(null);
        FragmentSettingsConnectionSearch search = settingsShows(activity, FragmentSettingsConnectionSearch.class);
        // The launch must not block for as long as 20 s on the network.
        assertTrue("the screen waited for the network", System.currentTimeMillis() - start < 20000);
        assertEquals(0, search.getListView().getFooterViewsCount()); // no search while the network connects

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        until(6000, () -> Host.texts(search.getListView()).contains("Stand-in Server"));
    }

    // ---------------------------------------------------------------- steps

    private static void type(androidx.fragment.app.Fragment fragment, int id, String value) {
        ((EditText) fragment.getView().findViewById(id)).setText(value);
    }

    private static String shadowText(AlertDialog dialog) {
        // The message is read through Robolectric's shadow of the dialog.
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** Taps a configurator row and picks Show (0) or Hide (1) in the visibility dialog. */
    private static void choose(FragmentSettingsConfigurators configurators, String title, int which) {
        tapRow(configurators.getListView(), title);
        AlertDialog dialog = alert();
        // The item is clicked through the dialog's laid-out child at that index, so the index must
        // be one of the rows on screen.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(which), which, which);
        // Gives the dialog's click and the list update time to run.
        Host.run(100);
    }

    /** Drags the first row by its handle down past the second. */
    private static void dragFirstDown(FragmentSettingsConnections list) {
        RecyclerView recycler = recycler(list);
        // The handle of the first row, which starts the drag.
        View handle = recycler.getChildAt(0).findViewById(R.id.connection_hamburger_container);
        // The finger sits near the right edge at y = 5, inside the first row.
        float x = recycler.getWidth() - 10, y = 5;
        // Worked example: with rows 100 px tall the bottoms are 100 and 200, so target = 200 - 100
        // + 10 = 110, just past the second row's middle by the row height.
        float target = recycler.getChildAt(1).getBottom() - recycler.getChildAt(0).getBottom() + 10;
        long t = SystemClock.uptimeMillis();
        // Touch-down on the handle first, in its own coordinates, so the drag has begun before the
        // list sees the gesture.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The same touch-down, this time to the RecyclerView in its own coordinates.
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart take y from 5 to target in equal steps; with target 110 that
            // is 15.5, 26, and so on up to 110.
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + (target - y) * i / 10, 0));
            // Lets the list react after each move, so rows swap during the drag rather than only
            // at the end.
            Host.run(30);
        }
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, target, 0));
        // Lets the drop and the reorder settle before the test reads the rows.
        Host.run(500);
    }
}
