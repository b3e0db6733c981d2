package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.tordeza.Host;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment.FragmentStack;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** What the chart and media tests do on screen: open WebFront 11111, find rows, wait, turn the phone, pick list entries. */
public final class Screens {

    /**
     * Holds static helpers only.
     */
    private Screens() { }

    /** Starts the app through a link to WebFront 11111 of the stand-in and waits for its home list. */
    public static ActivityFragmentController launch(StandInServer server) {
        Host.pointAt(server.httpsPort(), server.ssdpPort());
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        // Waits for rows, not just for the list, because an empty list exists before the snapshot
        // arrives.
        waitFor("home list", () -> list(top(activity)) != null && list(top(activity)).getChildCount() > 0);
        return activity;
    }

    /** The top fragment of the visible tab. */
    public static Fragment top(ActivityFragmentController activity) {
        for (Fragment stack : activity.getSupportFragmentManager().getFragments())
            if (stack instanceof FragmentStack && stack.isVisible()) {
                List<Fragment> fragments = stack.getChildFragmentManager().getFragments();
                // The last child fragment counts as the top. A visible stack with no children
                // throws here.
                return fragments.get(fragments.size() - 1);
            }
        // null when no FragmentStack is visible, so wait conditions can poll before the tabs
        // exist.
        return null;
    }

    public static ListView list(Fragment fragment) {
        // null while the fragment or its view does not exist yet, so callers can poll.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(android.R.id.list);
    }

    /** The row showing the text, scrolling the list down to it as the user does. */
    public static View row(ListView list, String text) {
        // Only rows on screen are children, so each round checks those, then scrolls three
        // positions further. It fails once the position passes the adapter count.
        for (int position = 0; position < list.getCount(); position += 3) {
            for (int i = 0; i < list.getChildCount(); i++)
                if (Host.texts(list.getChildAt(i)).contains(text))
                    return list.getChildAt(i);
            list.setSelection(position);
            // Lets layout run, so the scrolled rows become children before the next check.
            Host.run(60);
        }
        throw new AssertionError(text + " not in the list");
    }

    /** Taps the row and waits until a fragment of the given class is on top. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(ActivityFragmentController activity, View view, Class<T> screen) {
        view.performClick();
        // Being on top is not enough: the fragment must also be resumed before the test drives it.
        waitFor(screen.getSimpleName(), () -> screen.isInstance(top(activity)) && top(activity).isResumed());
        return (T) top(activity);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // At most 250 rounds of Host.run(20). The last check asserts, so a timeout fails with the
        // description.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Host.run(20);
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Waits for the next call of the method after the given number of calls; returns its params. */
    public static JSONArray call(StandInServer server, int after, String method) {
        // skip(after) ignores calls made before the step. The first matching call after that is
        // returned, not the latest.
        waitFor(method, () -> server.calls().stream().skip(after).anyMatch(c -> c.method().equals(method)));
        // waitFor has already asserted that a match exists, so get() finds one.
        return server.calls().stream().skip(after).filter(c -> c.method().equals(method)).findFirst().get().params();
    }

    /** The phone turns as the app asked: new configuration, handled by the activity (configChanges). */
    public static void turn(Activity activity, String orientation) {
        // "+" adds the orientation to the current qualifiers instead of replacing them all.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        Configuration configuration = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        // Resources are updated first, so the activity reads the turned configuration inside
        // onConfigurationChanged.
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        activity.onConfigurationChanged(configuration);
        Host.run(100);
    }

    /** Taps the entry with the text in the list of the last shown dialog. */
    public static void pick(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (Host.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                // getView with a null convertView builds a fresh entry view; the click still
                // carries the matching position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Host.run(50);
                return;
            }
        fail(text + " not in the dialog");
    }

    /** Texts of the entries of the last shown dialog's list. */
    public static String entries() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.append(Host.texts(list.getAdapter().getView(i, null, list)));
        return texts.toString();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Depth first; the first match in child order wins, null if none.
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
}
