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

import de.tordeza.library.server.SSDPAsync;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.activity.ActivitySplashScreen;
import de.tordeza.main.fragment.FragmentNotifications;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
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

    /** The stand-in's HTTPS and SSDP ports, which the app's fixed addresses are pointed at. */
    private static int httpsPort = Integer.getInteger("standin.https", 3778);
    private static int ssdpPort = Integer.getInteger("standin.ssdp", 3779);

    private Host() { }

    /** Points the app's fixed addresses (push server, SSDP group) at a stand-in on this machine. */
    public static void pointAt(int https, int ssdp) {
        httpsPort = https;
        ssdpPort = ssdp;
    }

    /** Starts the app as the launcher does, optionally with a launch URI; returns the screen it opens. */
    public static ActivityFragmentController launch(String uri) {
        setting(FragmentNotifications.class, "GET_NOTIFICATIONS_SERVER", "127.0.0.1:" + httpsPort);
        setting(SSDPAsync.class, "SSDP_TARGET", new InetSocketAddress("127.0.0.1", ssdpPort));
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

    private static void setting(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper for about the given time, its clock going with the wall clock, so that
     * background requests can come back and delayed work (the polling) runs.
     */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
