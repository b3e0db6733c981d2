package de.tordeza;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;

import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.activity.ActivitySplashScreen;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out when it runs the app, shared by the start driver
 * and the tests: it creates the manifest's Firebase provider as a phone does at start-up, launches
 * the app from its launcher activity and lets the main looper run while the app's background
 * requests come back.
 */
public final class Host {

    private Host() { }

    /** Starts the app as the launcher does, optionally with a launch URI; returns the screen it opens. */
    public static ActivityFragmentController launch(String uri) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "de.tordeza.mobile.firebaseinitprovider");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ActivitySplashScreen.class);
        if (uri != null)
            launch.setData(Uri.parse(uri));
        Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityFragmentController activity = Robolectric.buildActivity(ActivityFragmentController.class, next).setup().get();
        run(300);
        return activity;
    }

    /** Runs the main looper for about the given time, so that background requests can come back. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root views of every window on screen, the activity's first, dialogs after it. */
    public static List<View> windows() {
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** The texts of every shown TextView (buttons included) below the given view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
