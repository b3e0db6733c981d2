package de.tordeza.main.fragment_object;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import de.tordeza.Host;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment.FragmentStack;
import de.tordeza.mobile.R;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandInServer;

import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The user's way to the event editors (Home → Events → the event's row) and back, against one stand-in per class. */
abstract class EventScreens {

    static StandInServer server;
    ActivityFragmentController activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the looper until the condition gives a value (not null, not false), at most about 5 s. */
    static <T> T until(Supplier<T> condition) {
        // 100 × 50 ms is about 5 s.
        for (int i = 0; i < 100; i++) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Host.run(50);
        }
        // The last value may still be null or false, so callers assert on it.
        return condition.get();
    }

    /** The fragment on top of the Home tab. */
    Fragment top() {
        // Home is tab page 0. Its top fragment sits in the child manager's fragment_stack
        // container.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentStack && ((FragmentStack) f).tabPageNumber == 0)
                return f.getChildFragmentManager().findFragmentById(R.id.fragment_stack);
        return null;
    }

    @SuppressWarnings("unchecked")
    <T> T shown(Class<T> type) {
        // The type alone is not enough; the fragment must also be resumed.
        return (T) until(() -> type.isInstance(top()) && top().isResumed() ? top() : null);
    }

    /** The position of an object on the top list, -1 while it is not listed. */
    int position(int id) {
        // A ListFragment without a view yet would throw from getListView, so it counts as not
        // listed.
        Adapter adapter = top() instanceof ListFragment && top().getView() != null ? ((ListFragment) top()).getListAdapter() : null;
        for (int p = 0; adapter != null && p < adapter.getCount(); p++)
            if (adapter.getItem(p) instanceof IPSTableItem && ((IPSTableItem) adapter.getItem(p)).ipsObject.getObjectID() == id)
                return p;
        return -1;
    }

    /** The object behind a row of the top list (the app's copy, kept up to date by the polling). */
    IPSObject object(int id) {
        int p = position(id);
        return p < 0 ? null : ((IPSTableItem) ((ListFragment) top()).getListAdapter().getItem(p)).ipsObject;
    }

    /** The list row of an object on the top list, scrolled into view; null while it is not listed. */
    View row(int id) {
        int p = position(id);
        if (p < 0)
            return null;
        ListView list = ((ListFragment) top()).getListView();
        // Scrolling gives the row a view. getChildAt counts from the first visible row, so p 12
        // with first visible 10 is child 2.
        list.setSelection(p);
        Host.run(50);
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    /** The next-run text of an event's row. */
    String rowText(int id) {
        View row = row(id);
        return row == null ? null : ((TextView) row.findViewById(R.id.object_caption)).getText().toString();
    }

    /** Launches the app on WebFront 11111, opens the category Events, taps the event's row and returns its editor. */
    <T> T openEvent(int id, Class<T> editor) {
        Host.pointAt(server.httpsPort(), server.ssdpPort());
        activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        // 10400 is the Events category on Home.
        until(() -> row(10400)).performClick();
        until(() -> row(id)).performClick();
        return shown(editor);
    }

    /** Taps the action-bar icon (save) and returns the changes the stand-in received for the event, quotes as '. */
    String save(int id) {
        int before = server.calls().size();
        activity.findViewById(R.id.toolbar_icon).performClick();
        StandInServer.RpcCall call = until(() -> {
            for (StandInServer.RpcCall c : server.calls().subList(before, server.calls().size()))
                if (c.method().equals("WFC_Execute"))
                    return c;
            return null;
        });
        assertNotNull("no WFC_Execute for " + id, call);
        JSONArray params = call.params();
        // The first three params are WebFront, 0 and the event. The fourth carries the changes.
        assertEquals("[11111,0," + id + "]", "[" + params.opt(0) + "," + params.opt(1) + "," + params.opt(2) + "]");
        // Swapping the quotes lets tests write the expected changes without escapes.
        return params.optString(3).replace('"', '\'');
    }

    /** Waits until the event's row text (its next run) ends as given, after the stand-in's messages came back. */
    void assertRowEnds(int id, String end) {
        String text = until(() -> rowText(id) != null && rowText(id).endsWith(end) ? rowText(id) : null);
        assertTrue("row of " + id + ": " + rowText(id), text != null);
    }
}
