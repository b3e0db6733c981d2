package de.tordeza;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.list.ListViewSwipe;
import de.tordeza.mobile.R;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The user's side of the snapshot list for the tests: the app started on WebFront 11111 of one
 * stand-in, rows found by scrolling to them, touches given as a finger gives them.
 */
public final class ListScreen {

    /**
     * Shared by every method here. startServer must run before open, calls or executed.
     */
    public static StandInServer server;

    private ListScreen() { }

    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start();
    }

    public static void stopServer() {
        server.stop();
    }

    /** Starts the app on WebFront 11111 of the stand-in and waits for its list. */
    public static ActivityFragmentController open() {
        // The app is pointed at this server's HTTPS and SSDP ports before launch, so its first
        // requests already reach it.
        Host.pointAt(server.httpsPort(), server.ssdpPort());
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        // The list is null until its fragment is shown and empty until the snapshot arrives. Both
        // must hold before tests read rows.
        until(() -> list(activity) != null && list(activity).getCount() > 0);
        return activity;
    }

    /** Runs the looper until the condition holds, at most 5 s. */
    public static void until(BooleanSupplier condition) {
        // 100 rounds of 50 ms make the 5 s. The check after the loop still passes a condition met
        // on the last round.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Host.run(50);
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not met in 5 s");
    }

    /** The snapshot list on screen. */
    public static ListViewSwipe list(ActivityFragmentController activity) {
        return find(activity.getWindow().getDecorView(), ListViewSwipe.class);
    }

    /** The first shown view of a type below the given one. */
    public static <T extends View> T find(View view, Class<T> type) {
        // A hidden view hides its whole subtree, so the search stops there. Matches are
        // depth-first, in child order.
        if (!view.isShown())
            return null;
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The position of an object in the list. */
    private static int position(ListView list, int objectID) {
        // Walks the adapter's items rather than the on-screen children, so rows out of view are
        // found too. Fails rather than returning -1.
        for (int position = 0; position < list.getCount(); position++)
            if (object(list, position).getObjectID() == objectID)
                return position;
        throw new AssertionError("no row for " + objectID);
    }

    private static IPSObject object(ListView list, int position) {
        // Every item is taken to be an IPSTableItem. Any other item type throws
        // ClassCastException.
        return ((IPSTableItem) list.getItemAtPosition(position)).ipsObject;
    }

    /** The object behind a row of the list. */
    public static IPSObject object(ActivityFragmentController activity, int objectID) {
        ListView list = list(activity);
        return object(list, position(list, objectID));
    }

    /** The row of an object, scrolled into view as a user scrolls to it. */
    public static View row(ActivityFragmentController activity, int objectID) {
        ListView list = list(activity);
        int position = position(list, objectID);
        // setSelection scrolls, and the looper run lays the list out. Only then is the child index
        // valid: for position 12 with first visible 10, it is child 2.
        list.setSelection(position);
        Host.run(20);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The texts the list shows in an object's row. */
    public static List<String> texts(ActivityFragmentController activity, int objectID) {
        return Host.texts(row(activity, objectID));
    }

    /** Taps an object's row. */
    public static void tap(ActivityFragmentController activity, int objectID) {
        row(activity, objectID).performClick();
        Host.run(300);
    }

    /** Taps the icon at the right of the toolbar (save, edit, gear). */
    public static void tapToolbarIcon(ActivityFragmentController activity) {
        activity.findViewById(R.id.toolbar_icon).performClick();
        Host.run(300);
    }

    /** Swipes an object's row to the left and returns its revealed buttons. */
    public static ViewGroup swipe(ActivityFragmentController activity, int objectID) {
        View row = row(activity, objectID);
        ListViewSwipe list = list(activity);
        // getTop is relative to the list, so y is the row's middle in the list's coordinates, as
        // touch expects.
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts 20 px inside the right edge. Ten moves of 40 px end at x - 400, where the finger
        // lifts.
        float x = list.getWidth() - 20;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++)
            touch(list, MotionEvent.ACTION_MOVE, x - step * 40, y);
        touch(list, MotionEvent.ACTION_UP, x - 400, y);
        Host.run(400);
        return row(activity, objectID).findViewById(R.id.swipe_button_container);
    }

    /** Gives a view one touch event at a point in its own coordinates. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and meta state is 0. After recycle the event goes
        // back to the pool and must not be touched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The JSON-RPC calls of one method that the stand-in received, by their params. */
    public static List<JSONArray> calls(String method) {
        List<JSONArray> params = new ArrayList<>();
        for (StandInServer.RpcCall call : server.calls())
            if (call.method().equals(method))
                params.add(call.params());
        return params;
    }

    /** Waits for one more WFC_Execute than the count given and returns its params as text. */
    public static String executed(int before) {
        until(() -> calls("WFC_Execute").size() > before);
        // Index before is the first call after the count. For before = 2 that is the third
        // WFC_Execute.
        return calls("WFC_Execute").get(before).toString();
    }

    /** The dialog on top, once shown. */
    public static Dialog dialog() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
