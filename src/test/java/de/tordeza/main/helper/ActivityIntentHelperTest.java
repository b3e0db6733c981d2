package de.tordeza.main.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.google.android.material.tabs.TabLayout;

import de.tordeza.Host;
import de.tordeza.SettingsSteps;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.activity.ActivitySplashScreen;
import de.tordeza.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J35: opening a WebFront from a link in the app's two schemes; how links become connections. */
@RunWith(RobolectricTestRunner.class)
public class ActivityIntentHelperTest extends SettingsSteps {

    @Test
    public void opensWebFrontsFromPlainAndTlsLinks() throws Exception {
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        until(5000, () -> screenTexts().contains("Living Room"));
        assertNull("no settings", activity.dialogInstance);
        // A symcon link loads over plain HTTP.
        assertFalse(calls("WFC_GetSnapshotEx").get(0).tls());

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(3).select();
        // Another tab is selected before the link, to see where a followed link leaves the tab
        // selection.
        Host.run(300);
        follow(activity, "symcons://127.0.0.1:" + server.httpsPort() + "#11111");
        // The TLS link does not change the selected tab while its certificate dialog is pending.
        assertEquals(3, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        // The certificate dialog is answered only after going back to tab 0; its neutral button
        // lets the load go on.
        alertTitled(R.string.connection_ssl_dialog_title_cert).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The second snapshot comes only after the certificate dialog is answered.
        until(5000, () -> calls("WFC_GetSnapshotEx").size() == 2);
        assertTrue(calls("WFC_GetSnapshotEx").get(1).tls());
        ArrayList<ServerConnectionItem> connections = Helper.getConnectionsFromContext(activity);
        // The TLS link adds a second connection instead of changing the first.
        assertEquals(2, connections.size());
        assertEquals(server.httpsPort(), Helper.getActiveConfiguratorFromContext(activity).getConnection().getPort());
    }

    @Test
    public void followsALinkWhileHomePollsAndTheLoadWaits() throws Exception {
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        until(5000, () -> screenTexts().contains("Living Room"));
        follow(activity, "symcons://127.0.0.1:" + server.httpsPort() + "#11111");
        // Following the TLS link brings up the certificate dialog, and the load waits on it.
        AlertDialog certificate = alertTitled(R.string.connection_ssl_dialog_title_cert);
        int polls = calls("WFC_GetSnapshotChangesEx").size();
        Host.run(2000); // a poll of the old WebFront would fall due
        // No poll of the old WebFront was sent while the dialog was open.
        assertEquals(polls, calls("WFC_GetSnapshotChangesEx").size());
        certificate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(5000, () -> calls("WFC_GetSnapshotEx").size() == 2 && screenTexts().contains("Living Room"));
        // After the answer, the new WebFront loads over TLS and its content shows.
        assertTrue(calls("WFC_GetSnapshotEx").get(1).tls());
    }

    /**
     * Traces which links make a new connection: a different scheme or port does, while a new
     * configurator on the same host, port and scheme is added to the existing connection.
     */
    @Test
    public void makesConnectionsFromLinks() {
        // Built directly with Robolectric, so only what processIntent stores is checked; no server
        // is contacted.
        ActivityFragmentController activity = Robolectric.buildActivity(ActivityFragmentController.class).create().get();
        link(activity, "symcons://home.example#5");
        link(activity, "symcon://home.example#5");
        link(activity, "symcon://home.example#6");
        link(activity, "symcon://home.example:3777#6");
        link(activity, "symcon://#7");

        ArrayList<ServerConnectionItem> connections = Helper.getConnectionsFromContext(activity);
        assertEquals(4, connections.size());
        assertConnection(connections.get(0), "home.example", 443, true, 5);
        // Both plain links to home.example without a port share one connection on port 80, with
        // configurators 5 and 6 in link order.
        assertConnection(connections.get(1), "home.example", 80, false, 5, 6);
        assertConnection(connections.get(2), "home.example", 3777, false, 6);
        assertConnection(connections.get(3), "www.webfront.info", 80, false, 7);
        ServerConfiguratorItem active = Helper.getActiveConfiguratorFromContext(activity);
        assertEquals(7, active.getID());
        // The configurator from the last link is active.
        assertTrue(active.equalTo(connections.get(3).getConfigurators().get(0)));

        link(activity, "symcon://home.example#5"); // known: only made active again
        assertEquals(4, Helper.getConnectionsFromContext(activity).size());
        // Following a known link changes the active configurator only: 5 on the plain connection,
        // not the TLS one.
        assertTrue(Helper.getActiveConfiguratorFromContext(activity).equalTo(connections.get(1).getConfigurators().get(0)));
    }

    /**
     * A link without a fragment stores no connection, and the app opens the settings as it would
     * with no link.
     */
    @Test
    public void aLinkWithoutAWebFrontOpensTheAppAsUsual() {
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort());
        until(5000, () -> activity.dialogInstance != null); // no WebFront chosen: the settings open
        assertTrue(Helper.getConnectionsFromContext(activity).isEmpty());
    }

    private static void link(ActivityFragmentController activity, String uri) {
        // Calls processIntent directly with a VIEW intent, without starting any activity.
        ActivityIntentHelper.processIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static void assertConnection(ServerConnectionItem connection, String host, int port, boolean ssl, int... ids) {
        assertEquals(host, connection.getHost());
        assertEquals(port, connection.getPort());
        assertEquals(ssl, connection.isUseSSL());
        // Checks the count first, so a connection with extra configurators fails even when the
        // listed ids match.
        assertEquals(ids.length, connection.getConfigurators().size());
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i], connection.getConfigurators().get(i).getID());
    }

    /** A link followed while the app runs: the splash screen hands it to the running (singleTask) controller. */
    private static void follow(ActivityFragmentController activity, String uri) throws Exception {
        // setup() runs the splash screen through its lifecycle so it handles the link intent.
        Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        // The intent the splash screen would start the controller with.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // onNewIntent is protected on Activity, so reflection is needed to deliver the intent to
        // the running controller as a singleTask activity would receive it.
        Method onNewIntent = ActivityFragmentController.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(activity, next);
        // Gives the controller time to act on the new intent before the caller checks.
        Host.run(300);
    }
}
