/*
 * Exercises quick actions end to end against a server started once for the class. Starring a Home
 * row stores a favourite under "Favorites" in the default SharedPreferences and publishes a
 * dynamic shortcut. Opening a quick action from its tab or its shortcut loads its category into a
 * dialog. ActivityFavorites reorders, removes and saves favourites, and CellHelper serializes them
 * and builds the shortcut icons. The static helpers find views by exact text across open windows,
 * tap the nearest clickable ancestor and swipe list rows with raw touch events; most steps are
 * followed by Host.run before the next check.
 */
package de.tordeza.main.cell;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import de.tordeza.Host;
import de.tordeza.main.activity.ActivityFavorites;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.activity.ActivityNotificationProcessor;
import de.tordeza.mobile.R;
import standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J30-J32: quick actions from a cell, the quick actions tab, their shortcuts and the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class QuickActionsTest {
    /**
     * Shared by every test and by the static helpers that read calls and registrations; it is set
     * in start before any test runs.
     */
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer();
        server.start();
        // The app is given both of this server's ports, so its requests and discovery reach this
        // server.
        Host.pointAt(server.httpsPort(), server.ssdpPort());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The launched app with WebFront 11111 open on Home and the device registered. */
    static ActivityFragmentController openHome() {
        // The number of registrations seen before the launch lets the loop below notice the new
        // one.
        int registrations = server.registrations().size();
        // The URI carries the server's address and port, and the fragment picks WebFront 11111.
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        // The loop stops once a new registration appears, or after 100 rounds. It does not fail
        // when time runs out, so a missing registration only shows up in later checks.
        for (int i = 0; i < 100 && server.registrations().size() == registrations; i++)
            Host.run(50);
        Host.run(200);
        return activity;
    }

    /** The shown view holding exactly this text, in the last window that has one. */
    static TextView text(String text) {
        // The search is retried up to 100 times, with Host.run in between, before the text counts
        // as not shown.
        for (int i = 0; i < 100; i++) {
            List<View> windows = Host.windows();
            // Windows are searched from the last to the first, so a dialog opened over the
            // activity is found before the activity's own views.
            for (int w = windows.size() - 1; w >= 0; w--) {
                TextView found = find(windows.get(w), text);
                if (found != null)
                    return found;
            }
            Host.run(50);
        }
        throw new AssertionError("not on screen: " + text);
    }

    private static TextView find(View view, String text) {
        // A view that is not visible hides its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // plain text; the first match depth first is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the row that shows the text (its nearest clickable ancestor). */
    static void tap(String text) {
        View view = text(text);
        // The text view itself usually has no listener, so the walk goes up to the row or button
        // that handles the click.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        Host.run(300);
    }

    /** Swipes the Home row of the given name to the left and taps its star (the last swipe button). */
    static void star(ActivityFragmentController activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        View row = find(list, name);
        // A row outside the visible part of the list has no view, so the list is scrolled a third
        // of its height at a time, up to 20 times.
        for (int i = 0; i < 20 && row == null; i++) { // scrolls down to it
            list.scrollListBy(list.getHeight() / 3);
            Host.run(100);
            row = find(list, name);
        }
        // Climbing to the list's direct child gives the row whose getTop is in list coordinates.
        while (row.getParent() != list)
            row = (View) row.getParent();
        long t = SystemClock.uptimeMillis();
        // The touch starts at 40 % of the list's width, at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.4f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A short move, then one 700 pixels to the left, and a release; afterwards the row's cell
        // must sit translated to the left, showing its buttons.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 30, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 700, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x - 700, y, 0));
        Host.run(400);
        ViewGroup buttons = row.findViewById(R.id.swipe_button_container);
        assertTrue("swiped open", row.findViewById(R.id.swipe_cell_container).getTranslationX() < 0);
        // The last child of the button container is taken as the star.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        Host.run(200);
    }

    /** Adds the Home row as a quick action under the given name. */
    static void addQuickAction(ActivityFragmentController activity, String row, String name) {
        star(activity, row);
        // Starring a row that is not yet a quick action opens a dialog asking for a name.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.quickaction_enter_name)));
        editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(200);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    /**
     * Depth first, and unlike find it also returns an EditText that is not visible.
     */
    static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static List<ShortcutInfo> shortcuts(ActivityFragmentController activity) {
        return activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
    }

    /**
     * The labels are sorted, so tests compare which shortcuts exist and not the order
     * ShortcutManager returns them in.
     */
    static List<String> labels(ActivityFragmentController activity) {
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts(activity))
            labels.add(shortcut.getShortLabel().toString());
        Collections.sort(labels);
        return labels;
    }

    @SuppressWarnings("unchecked")
    static List<HashMap<String, String>> favorites(ActivityFragmentController activity) {
        // A missing preference reads as "", which deserializes to an empty list, as
        // favouritesSerializationKeysAndShortcuts shows.
        return (List<HashMap<String, String>>) CellHelper.deserializeFavorites(
                PreferenceManager.getDefaultSharedPreferences(activity).getString("Favorites", ""));
    }

    @Test
    public void addAndRemoveAQuickActionAndItsShortcut() {
        ActivityFragmentController activity = openHome();
        // The server token from the device's registration is the first part of every favourite
        // key.
        String serverToken = server.registrations().get(0).serverToken();
        addQuickAction(activity, "Light", "Lamp");

        List<ShortcutInfo> shortcuts = shortcuts(activity);
        assertEquals(1, shortcuts.size());
        ShortcutInfo shortcut = shortcuts.get(0);
        // The key is token, WebFront and target joined by underscores: token_11111_10101 for
        // Light.
        assertEquals(serverToken + "_11111_10101", shortcut.getId());
        assertEquals("Lamp", shortcut.getShortLabel().toString());
        Intent intent = shortcut.getIntent();
        assertEquals(ActivityNotificationProcessor.class.getName(), intent.getComponent().getClassName());
        assertEquals(serverToken, intent.getStringExtra("token"));
        assertEquals("11111", intent.getStringExtra("configuratorID"));
        assertEquals("10000", intent.getStringExtra("categoryID")); // the instance Living Room skipped
        assertEquals("10101", intent.getStringExtra("targetID"));
        assertNotNull(shortcut.getIcon());
        List<HashMap<String, String>> stored = favorites(activity);
        assertEquals(1, stored.size());
        assertEquals(serverToken + "_11111_10101", stored.get(0).get("favoriteKey"));
        assertEquals("Lamp", stored.get(0).get("objectName"));

        star(activity, "Light"); // a second tap removes it, without asking
        assertTrue(shortcuts(activity).isEmpty());
        assertTrue(favorites(activity).isEmpty());
    }

    @Test
    public void openAQuickActionFromTheTabAndFromItsShortcut() {
        ActivityFragmentController activity = openHome();
        addQuickAction(activity, "Light", "Lamp");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Host.run(300);
        // The call count is taken before the tap, so assertOpened looks only at requests made by
        // opening the quick action.
        int before = server.calls().size();
        tap("Lamp");
        assertOpened(activity, before);

        // The navigation icon closes the dialog, so dialogInstance must be null before the
        // shortcut is tried.
        activity.dialogInstance.getView().findViewById(R.id.toolbar_navicon).performClick();
        Host.run(300);
        assertNull(activity.dialogInstance);
        before = server.calls().size();
        // Starting the shortcut's intent must load and show the same category as the tap on the
        // tab did.
        Host.startActivity(shortcuts(activity).get(0).getIntent());
        assertOpened(activity, before);
    }

    /** A schedule opened from its quick action: switched off or given a span in the dialog, the dialog's bar offers to save it. */
    @Test
    public void switchAScheduleOffInTheQuickActionDialog() {
        ActivityFragmentController activity = openHome();
        // The schedule row sits in the Events category, so that category is opened before
        // starring.
        tap("Events");
        addQuickAction(activity, "Heating schedule", "Heating");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Host.run(300);
        tap("Heating");
        for (int i = 0; i < 100 && activity.dialogInstance == null; i++)
            Host.run(50);
        Host.run(300);
        ListView list = activity.dialogInstance.getView().findViewById(android.R.id.list);
        // Selecting the last position lays out the bottom rows, so the schedule row has a view
        // that can be clicked.
        list.setSelection(list.getCount() - 1);
        Host.run(50);
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.texts(list.getChildAt(i)).contains("Heating schedule"))
                list.getChildAt(i).performClick();
        Host.run(300);
        View toolbarIcon = activity.dialogInstance.getView().findViewById(R.id.toolbar_icon);
        // Before any change the dialog's save icon is not visible.
        assertNotEquals(View.VISIBLE, toolbarIcon.getVisibility());
        ((CheckBox) activity.dialogInstance.getView().findViewById(R.id.event_active)).performClick();
        assertEquals(View.VISIBLE, toolbarIcon.getVisibility());
        // a span tapped and saved in the dialog: the icon stays in the dialog's bar, none on the tabs' bar below
        View bar = activity.dialogInstance.getView().findViewById(R.id.schedule_selector);
        long t = SystemClock.uptimeMillis();
        // A touch down and up 100 ms apart, a third of the way along the bar, picks a span there.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 3f, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() / 3f, 10, 0));
        Host.run(300);
        activity.dialogInstance.getView().findViewById(R.id.toolbar_icon).performClick();
        Host.run(300);
        // After the save icon is pressed the dialog still shows its legend, so it stays open on
        // the schedule.
        assertTrue(Host.texts(activity.dialogInstance.getView()).contains("Legend"));
        assertEquals(View.VISIBLE, activity.dialogInstance.getView().findViewById(R.id.toolbar_icon).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_icon).getVisibility());
    }

    /** The category of Light was loaded and is shown in a dialog over the tabs. */
    static void assertOpened(ActivityFragmentController activity, int callsBefore) {
        // The dialog appears only after the category is loaded, so the wait lasts up to 100
        // rounds.
        for (int i = 0; i < 100 && activity.dialogInstance == null; i++)
            Host.run(50);
        Host.run(300);
        List<String> methods = new ArrayList<>();
        // Each call from callsBefore onwards is turned into method name plus parameters, such as
        // WFC_GetSnapshotEx[11111,10000] for category 10000.
        for (StandInServer.RpcCall call : server.calls().subList(callsBefore, server.calls().size()))
            methods.add(call.method() + call.params());
        assertTrue(methods.toString(), methods.contains("WFC_GetSnapshotEx[11111,10000]"));
        assertTrue(Host.texts(activity.dialogInstance.getView()).contains("Light"));
    }

    @Test
    public void reorderRemoveAndSaveQuickActionsInTheSettings() {
        ActivityFragmentController activity = openHome();
        addQuickAction(activity, "Light", "Lamp");
        addQuickAction(activity, "Dimmer", "Dim");
        addQuickAction(activity, "Mode", "Heating");

        activity.findViewById(R.id.toolbar_icon).performClick(); // the gear: settings
        Host.run(500);
        View settings = activity.dialogInstance.getView();
        ((TabLayout) settings.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Host.run(500);
        assertTrue(Host.texts(settings).containsAll(Arrays.asList("Lamp", "Dim", "Heating")));
        settings.findViewById(R.id.toolbar_icon).performClick(); // edit
        // Host.started gives the controller of the ActivityFavorites that the edit icon started.
        ActivityController<ActivityFavorites> favorites = Host.started(ActivityFavorites.class);
        RecyclerView list = favorites.get().findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Lamp", "Dim", "Heating"), Host.texts(list));
        // The private ItemTouchHelper and its callback are read by reflection, so moves and swipes
        // can be called directly instead of simulated with gestures.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) ReflectionHelpers.getField(
                ReflectionHelpers.getField(favorites.get(), "mItemTouchHelper"), "mCallback");
        // Moving position 0 onto 1 turns Lamp, Dim, Heating into Dim, Lamp, Heating; swiping
        // position 2 then removes Heating, leaving Dim, Lamp.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        Host.run(300);
        callback.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        Host.run(300);
        assertEquals(Arrays.asList("Dim", "Lamp"), Host.texts(list));
        favorites.get().findViewById(R.id.connections_button_save).performClick();
        // Saving finishes the editor, and Host.returnFrom hands control back to the activity that
        // started it.
        assertTrue(favorites.get().isFinishing());
        Host.returnFrom(favorites);

        // The settings tab must show the saved order without reopening.
        assertDimBeforeLamp(Host.texts(settings));
        settings.findViewById(R.id.toolbar_navicon).performClick();
        Host.run(300);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Host.run(300);
        assertDimBeforeLamp(Host.texts(activity.getWindow().getDecorView()));
        // Labels are sorted, so this shows that Heating's shortcut is gone and the other two
        // remain.
        assertEquals(Arrays.asList("Dim", "Lamp"), labels(activity));
    }

    /** A fast drag drops the first row two places down: the rows between move up, and that order is saved. */
    @Test
    public void aLongDragSavesTheOrderShown() {
        // Three favourites are built with the same keys the app stores, and saved before the
        // editor starts, so it opens with Lamp, Dim, Heating.
        ArrayList<HashMap<String, String>> stored = new ArrayList<>();
        for (String name : new String[] {"Lamp", "Dim", "Heating"}) {
            HashMap<String, String> favorite = new HashMap<>();
            favorite.put("favoriteKey", "T_11111_" + name);
            favorite.put("token", "T");
            favorite.put("configuratorID", "11111");
            favorite.put("categoryID", "10000");
            favorite.put("targetID", "10101");
            favorite.put("objectName", name);
            favorite.put("objectIcon", "");
            stored.add(favorite);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Favorites", CellHelper.serializeFavorites(stored)).commit();
        ActivityFavorites favorites = Robolectric.buildActivity(ActivityFavorites.class).setup().get();
        RecyclerView list = favorites.findViewById(R.id.recycler_view);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) ReflectionHelpers.getField(
                ReflectionHelpers.getField(favorites, "mItemTouchHelper"), "mCallback");
        // One move from 0 to 2 shifts Dim and Heating up: Lamp, Dim, Heating becomes Dim, Heating,
        // Lamp.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        Host.run(300);
        assertEquals(Arrays.asList("Dim", "Heating", "Lamp"), Host.texts(list));
        favorites.findViewById(R.id.connections_button_save).performClick();
        List<Object> saved = new ArrayList<>();
        // The saved preference is read back, and only objectName is compared, in stored order.
        for (Object favorite : (List<?>) CellHelper.deserializeFavorites(PreferenceManager.getDefaultSharedPreferences(favorites).getString("Favorites", "")))
            saved.add(((HashMap<?, ?>) favorite).get("objectName"));
        assertEquals(Arrays.asList("Dim", "Heating", "Lamp"), saved);
    }

    static void assertDimBeforeLamp(List<String> shown) {
        // indexOf gives -1 for a missing name. So Dim must be present, Lamp must come after it,
        // and Heating must be absent.
        assertTrue(shown.toString(), shown.indexOf("Dim") >= 0 && shown.indexOf("Dim") < shown.indexOf("Lamp") && !shown.contains("Heating"));
    }

    @Test
    public void withoutPushRegistrationNoQuickActionIsAdded() {
        // Launched with a second argument of null and without waiting for a registration. Starring
        // then shows the incomplete-configuration message and stores neither a favourite nor a
        // shortcut.
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111", null);
        star(activity, "Light");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.quickaction_configuration_incomplete)));
        assertTrue(favorites(activity).isEmpty());
        assertTrue(shortcuts(activity).isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favouritesSerializationKeysAndShortcuts() {
        // A plain activity with no server URI is enough, since CellHelper is called directly.
        ActivityFragmentController activity = Robolectric.buildActivity(ActivityFragmentController.class).setup().get();
        ArrayList<HashMap<String, String>> favorites = new ArrayList<>();
        // Each entry is a target ID and an icon name, including an empty icon name.
        for (String[] f : new String[][] {{"10101", ""}, {"10103", "Gear"}, {"10116", "Bulb"}}) {
            HashMap<String, String> favorite = new HashMap<>();
            favorite.put("favoriteKey", "T_11111_" + f[0]);
            favorite.put("token", "T");
            favorite.put("configuratorID", "11111");
            favorite.put("categoryID", "10000");
            favorite.put("targetID", f[0]);
            favorite.put("objectName", "N" + f[0]);
            favorite.put("objectIcon", f[1]);
            favorites.add(favorite);
        }
        // stored as Base64 Java serialization; nothing stored or unreadable gives an empty list
        assertEquals(favorites, CellHelper.deserializeFavorites(CellHelper.serializeFavorites(favorites)));
        assertEquals(new ArrayList<>(), CellHelper.deserializeFavorites(""));
        // An unreadable value also gives an empty list rather than an exception.
        assertEquals(new ArrayList<>(), CellHelper.deserializeFavorites("bm90IGEgbGlzdA=="));

        // only as many shortcuts as the launcher allows, keyed by favoriteKey; any icon name works
        shadowOf(activity.getSystemService(ShortcutManager.class)).setMaxShortcutCountPerActivity(2);
        // With a limit of two, only the first two favourites in list order become shortcuts, as
        // the expected IDs show.
        CellHelper.favoritesToShortcutItems(new ArrayList<>(favorites), activity);
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts(activity))
            ids.add(shortcut.getId());
        Collections.sort(ids);
        assertEquals(Arrays.asList("T_11111_10101", "T_11111_10103"), ids);

        // the icon: the theme's gradient (#FFFFFF at the top, #E3F2FD at the bottom) in a circle
        Bitmap icon = ((BitmapDrawable) shortcuts(activity).get(0).getIcon().loadDrawable(activity)).getBitmap();
        // Pixel (0, 0) is the corner, outside the circle, so it is fully transparent.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0))); // outside the circle
        // Rows 1 and height - 2 are sampled at the middle column, just inside the circle's top and
        // bottom edges.
        assertNear(0xFFFFFF, icon.getPixel(icon.getWidth() / 2, 1));
        assertNear(0xE3F2FD, icon.getPixel(icon.getWidth() / 2, icon.getHeight() - 2));
    }

    static void assertNear(int rgb, int pixel) {
        // Only the three 8-bit colour channels are compared, and alpha is ignored. Each may differ
        // by at most 3, so 0xE1 passes where 0xE3 is expected.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Integer.toHexString(pixel), Math.abs((rgb >> shift & 0xFF) - (pixel >> shift & 0xFF)) <= 3);
    }
}
