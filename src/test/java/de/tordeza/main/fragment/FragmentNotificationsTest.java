package de.tordeza.main.fragment;

import android.app.Dialog;
import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import de.tordeza.Host;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.mobile.R;
import standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J34: the notifications tab reads the push server's history for the registered servers. */
@RunWith(RobolectricTestRunner.class)
public class FragmentNotificationsTest {
    /**
     * Shared by all tests, so registrations and calls pile up; tests index from the end or from a
     * size taken beforehand.
     */
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer();
        server.start();
        Host.pointAt(server.httpsPort(), server.ssdpPort());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Opens WebFront 11111 (with the given FCM token on the device) and waits until it is shown. */
    static ActivityFragmentController open(String fcmToken) {
        Host.trustPushServer(server.certificate());
        // The count before launch lets the loop below notice the one new registration.
        int registrations = server.registrations().size();
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111", fcmToken);
        // Waits up to 100 × 50 ms for a new registration, but only when a token is given; with
        // null the loop ends at once, since no registration is awaited.
        for (int i = 0; i < 100 && server.registrations().size() == registrations && fcmToken != null; i++)
            Host.run(50);
        Host.run(300);
        return activity;
    }

    /** Selects the notifications tab and returns what the tab shows once the history came back. */
    static List<String> notificationsTab(ActivityFragmentController activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        Host.run(100);
        // Taken right after selecting the tab; the assert requires the loading text to be up
        // before the reply.
        Dialog loading = ShadowDialog.getLatestDialog(); // "Loading notifications…" until the reply
        assertTrue(Host.texts(loading.getWindow().getDecorView()).contains(activity.getString(R.string.notifications_loading)));
        // Waits up to about 5 s for the dialog to close.
        for (int i = 0; i < 100 && loading.isShowing(); i++)
            Host.run(50);
        Host.run(200);
        List<String> shown = Host.texts(activity.getWindow().getDecorView());
        // The tab's texts are everything before the tab bar's "Home" label.
        return shown.subList(0, shown.indexOf("Home")); // the tab bar follows
    }

    @Test
    public void readTheHistory() {
        ActivityFragmentController activity = open(Host.TOKEN);
        String serverToken = server.registrations().get(server.registrations().size() - 1).serverToken();
        server.sendNotification(serverToken, "Door opened");
        server.sendNotification(serverToken, "Window open", 2);

        List<String> shown = notificationsTab(activity);
        assertEquals(activity.getString(R.string.notifications), shown.get(0));
        assertEquals("My Home", shown.get(1));
        // Index 0 is the tab title and 1 the server; the two messages sit at 4 and 7, newest
        // first.
        assertEquals("Window open", shown.get(4)); // newest first
        assertEquals("Door opened", shown.get(7));
        // Row 2 must contain the error text even though both messages arrive.
        assertTrue(shown.get(2), shown.get(2).contains(activity.getString(R.string.notifications_error)));
        assertEquals(8, shown.size());
    }

    @Test
    public void withNoTokenStoredTheTabSaysSo() {
        // Counted from here to prove that a launch without a token never sends WFC_RegisterPNS.
        int before = server.calls().size();
        ActivityFragmentController activity = open(null);
        for (StandInServer.RpcCall call : server.calls().subList(before, server.calls().size()))
            assertFalse(call.method().equals("WFC_RegisterPNS"));
        assertEquals(Arrays.asList(activity.getString(R.string.notifications), "My Home",
                activity.getString(R.string.notifications_no_server_device_token)), notificationsTab(activity));
    }

    @Test
    public void aServerMissingFromTheReplyGetsTheWarning() throws Exception {
        // A token other than Host.TOKEN, so the first server is listed with notifications_none.
        ActivityFragmentController activity = open("another-device");
        // a second stored server whose token the push server does not know, and which has no messages
        JSONArray connections = new JSONArray(PreferenceManager.getDefaultSharedPreferences(activity).getString("data", ""));
        // Copied through toString so the edits below leave the first connection unchanged.
        JSONObject other = new JSONObject(connections.getJSONObject(0).toString());
        other.put("serverTitle", "Cabin").put("serverDeviceToken", "unknown-token").put("serverID", "cabin");
        connections.put(other);
        // commit writes synchronously, so the tab reads the two connections when it is selected.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("data", connections.toString()).commit();

        // The push server's reply lacks Cabin's token, so Cabin is shown with the no-token
        // warning.
        assertEquals(Arrays.asList(activity.getString(R.string.notifications), "My Home", activity.getString(R.string.notifications_none),
                "Cabin", activity.getString(R.string.notifications_no_server_device_token)), notificationsTab(activity));
    }

    @Test
    public void aFailedRefreshDoesNotRepeatTheRows() {
        ActivityFragmentController activity = open(Host.TOKEN);
        notificationsTab(activity);
        // Pointing at port 1 on localhost makes the refresh fail.
        FragmentNotifications.GET_NOTIFICATIONS_SERVER = "127.0.0.1:1"; // the push server is not reached
        List<String> shown = refresh(activity);
        // After the failed refresh the server still appears once, not appended a second time.
        assertEquals(1, shown.stream().filter("My Home"::equals).count());
    }

    @Test
    public void aDeletedServerLeavesTheListOnRefresh() throws Exception {
        ActivityFragmentController activity = open(Host.TOKEN);
        // Kept so the single-server list can be restored below.
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("data", "");
        JSONArray connections = new JSONArray(stored);
        // A second server with an empty device token, copied from the first.
        connections.put(new JSONObject(connections.getJSONObject(0).toString()).put("serverTitle", "Cabin").put("serverDeviceToken", "").put("serverID", "cabin"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("data", connections.toString()).commit();
        assertTrue(notificationsTab(activity).contains("Cabin"));

        // Writing the saved JSON back removes Cabin from the stored connections.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("data", stored).commit(); // Cabin deleted
        assertFalse(refresh(activity).contains("Cabin"));
    }

    /** Taps the tab's refresh icon and returns what the tab shows once the reply (or the failure) came. */
    static List<String> refresh(ActivityFragmentController activity) {
        activity.findViewById(R.id.toolbar_icon).performClick();
        // Taken right after the tap; if the dialog is already gone, the loop passes at once.
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && loading.isShowing(); i++)
            Host.run(50);
        Host.run(200);
        List<String> shown = Host.texts(activity.getWindow().getDecorView());
        // Cut at the tab bar's "Home" label, as in notificationsTab.
        return shown.subList(0, shown.indexOf("Home"));
    }

    @Test
    public void theSameServerStoredTwiceIsListedOnceByNameAndOnceAsUnnamed() throws Exception {
        // A token other than Host.TOKEN, so this launch makes its own registration.
        ActivityFragmentController activity = open("second-device");
        // the same server under a second connection (e.g. reached over TLS): the same server device token
        JSONArray connections = new JSONArray(PreferenceManager.getDefaultSharedPreferences(activity).getString("data", ""));
        // serverDeviceToken is copied unchanged, so both connections share the same server token.
        connections.put(new JSONObject(connections.getJSONObject(0).toString()).put("serverTitle", "Home over TLS").put("serverID", "tls"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("data", connections.toString()).commit();
        server.sendNotification(server.registrations().get(server.registrations().size() - 1).serverToken(), "Door opened");

        List<String> shown = notificationsTab(activity);
        // The added title appears once and a "-" after it, for the other connection with the same
        // token.
        assertEquals(Arrays.asList("Home over TLS", "-"), shown.stream().filter(t -> t.equals("Home over TLS") || t.equals("-")).collect(Collectors.toList()));
        // The message is listed under both connections, so it shows twice.
        assertEquals(2, shown.stream().filter("Door opened"::equals).count());
    }
}
