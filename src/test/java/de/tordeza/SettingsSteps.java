package de.tordeza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment_settings.FragmentSettings;
import de.tordeza.main.fragment_settings.FragmentSettingsConnections;
import de.tordeza.mobile.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's steps through the settings dialog, against one stand-in per test class. */
public abstract class SettingsSteps {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start();
        Host.pointAt(server.httpsPort(), server.ssdpPort());
    }

    private int mark;

    /** Each test is a fresh start of the app's process: no trust manager made yet. */
    @Before
    public void freshStart() throws ReflectiveOperationException {
        // Calls before mark belong to earlier tests of the class.
        mark = server.calls().size();
        // Sets CustomTrustManager's static instance field to null by reflection, so nothing
        // accepted in one test is still held in the next.
        Field instance = CustomTrustManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The JSON-RPC calls of that method the stand-in received in this test. */
    protected List<StandInServer.RpcCall> calls(String method) {
        List<StandInServer.RpcCall> calls = server.calls();
        calls = calls.subList(mark, calls.size());
        calls.removeIf(c -> !c.method().equals(method));
        return calls;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The phone's part: Wi-Fi is on and connected, and the system's sticky Wi-Fi state says so. */
    protected static void wifiOn() {
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // A connected, available Wi-Fi network, as the connectivity checks read it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sticky, so receivers registered later still get the enabled state when they register.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
    }

    /** Runs the looper until the condition holds, at most ms milliseconds. */
    protected static void until(long ms, BooleanSupplier condition) {
        // A wall-clock deadline. The condition is checked once more for the assertion, so one met
        // on the last round passes.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Host.run(50);
        assertTrue("condition not met within " + ms + " ms", condition.getAsBoolean());
    }

    /** The top fragment of the settings dialog's server-list page. */
    protected static Fragment settingsTop(ActivityFragmentController activity) {
        // The settings dialog's first child fragment is FragmentSettings. Its first child holds
        // the page's stack, whose last fragment is on top. This throws while the dialog has no
        // fragments.
        FragmentSettings settings = (FragmentSettings) activity.dialogInstance.getChildFragmentManager().getFragments().get(0);
        List<Fragment> stack = settings.getChildFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments();
        return stack.get(stack.size() - 1);
    }

    /**
     * Waits until the settings page shows a fragment of that class, and returns it. Requests wait
     * behind a running server search (its 4 s), as the app's tasks run one after another.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T settingsShows(ActivityFragmentController activity, Class<T> type) {
        // 8 s covers a 4 s server search plus the request queued behind it. isResumed keeps a
        // fragment that is still being added from counting. dialogInstance is tested first so
        // settingsTop is not called before the dialog exists.
        until(8000, () -> activity.dialogInstance != null && type.isInstance(settingsTop(activity)) && settingsTop(activity).isResumed());
        return (T) settingsTop(activity);
    }

    /** Taps a view of the settings dialog's toolbar (R.id.toolbar_text, toolbar_icon, toolbar_navicon). */
    protected static void tapToolbar(ActivityFragmentController activity, int id) {
        activity.dialogInstance.getView().findViewById(id).performClick();
        Host.run(100);
    }

    /** Taps the (last) row of a list whose texts contain the text. */
    protected static void tapRow(ListView list, String text) {
        // From the last child down, so the last matching row wins when several show the same text.
        // Only rows laid out on screen are searched.
        for (int i = list.getChildCount() - 1; i >= 0; i--)
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                Host.run(100);
                return;
            }
        throw new AssertionError("no row " + text + " in " + Host.texts(list));
    }

    protected static RecyclerView recycler(FragmentSettingsConnections list) {
        // The connections' edit list carries the id android.R.id.edit.
        return list.getView().findViewById(android.R.id.edit);
    }

    /** Taps an edit-mode row, or its delete button. */
    protected static void tapEditRow(FragmentSettingsConnections list, String title, boolean delete) {
        RecyclerView recycler = recycler(list);
        // Only rows the RecyclerView has laid out can be found.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (Host.texts(row).contains(title)) {
                (delete ? row.findViewById(R.id.connection_delete) : row).performClick();
                Host.run(200);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The texts of the settings dialog's window. */
    protected static List<String> dialogTexts(ActivityFragmentController activity) {
        return Host.texts(activity.dialogInstance.getDialog().getWindow().getDecorView());
    }

    /** The texts of every window on screen. */
    protected static List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        for (View window : Host.windows())
            texts.addAll(Host.texts(window));
        return texts;
    }

    /** The alert dialog shown last (not the settings dialog). */
    protected static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while the latest dialog is another kind or already closed, so alertTitled keeps
        // waiting.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** A connection with WebFront 11111 and Rooms 22222 (its password saved when given). */
    protected static ServerConnectionItem connection(String title, String host, int port, boolean ssl, String roomsPassword) {
        ServerConnectionItem connection = new ServerConnectionItem(title, "", host, port, 0, ssl, "", "");
        // The configurators are not kept here. storeActive reaches them through the connection's
        // getConfigurators().
        new ServerConfiguratorItem(connection, 11111, "WebFront", "IPS", "", 0, false, true, true, new ParcelUuid(UUID.randomUUID()));
        // A null password gives an empty one with its flag false; any other value sets the flag.
        new ServerConfiguratorItem(connection, 22222, "Rooms", "Lock", roomsPassword == null ? "" : roomsPassword, 1, roomsPassword != null, true, true, new ParcelUuid(UUID.randomUUID()));
        return connection;
    }

    /** Stores the connections as the app keeps them. */
    protected static void store(ServerConnectionItem... connections) {
        // Positions follow argument order: 0, 1, 2 and so on.
        for (int i = 0; i < connections.length; i++)
            connections[i].setPosition(i);
        // commit writes synchronously, so the app reads the connections from its first launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("data", ServerConnectionItem.serializeConnections(new ArrayList<>(Arrays.asList(connections))).toString()).commit();
    }

    /** Stores the connections, the configurator with that id of the first one active. */
    protected static void storeActive(int configuratorID, ServerConnectionItem... connections) {
        store(connections);
        // Only the first connection is searched. With no matching id, no ActiveConfigurator is
        // written.
        for (ServerConfiguratorItem configurator : connections[0].getConfigurators())
            if (configurator.getID() == configuratorID)
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putString("ActiveConfigurator", ServerConfiguratorItem.serializeConfigurator(configurator, true).toString()).commit();
    }

    /** Waits for an alert dialog with that title, and returns it. */
    protected static AlertDialog alertTitled(int title) {
        // The title is compared as text with the string resource, since the shadow returns a
        // CharSequence.
        until(5000, () -> alert() != null && text(title).equals(String.valueOf(shadowOf(alert()).getTitle())));
        return alert();
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The toolbar ids tapToolbar takes.
     */
    protected static final int NEXT = R.id.toolbar_text, ICON = R.id.toolbar_icon, NAV = R.id.toolbar_navicon;
}
