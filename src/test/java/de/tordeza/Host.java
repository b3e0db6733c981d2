package de.tordeza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONException;
import org.json.JSONObject;

import de.tordeza.fcm.FcmMessagingService;
import de.tordeza.library.server.SSDPAsync;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.activity.ActivitySplashScreen;
import de.tordeza.main.fragment.FragmentNotifications;
import de.tordeza.mobile.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out when it runs the app, shared by the start driver
 * and the tests: it creates the manifest's Firebase provider as a phone does at start-up, leaves
 * the FCM token that Play services would have fetched, launches the app from its launcher activity
 * and lets the main looper run while the app's background requests come back; it also delivers
 * push messages, routes and trusts the push server, and starts activities as the system does.
 */
public final class Host {

    /** The stand-in's HTTPS and SSDP ports, which the app's fixed addresses are pointed at. */
    private static int httpsPort = Integer.getInteger("standin.https", 3778);
    /**
     * Both ports are read from system properties once, when the class loads; pointAt replaces
     * them.
     */
    private static int ssdpPort = Integer.getInteger("standin.ssdp", 3779);

    /** The push server's host name as the app gets it (see trustPushServer for its port). */
    private static final String PUSH_HOST = "127.0.0.1";

    private Host() { }

    /** Points the app's fixed addresses (push server, SSDP group) at a stand-in on this machine. */
    public static void pointAt(int https, int ssdp) {
        // The SSDP port is used at the next launch, which writes the SSDP target; the HTTPS port
        // is read at each connect.
        httpsPort = https;
        ssdpPort = ssdp;
    }

    /** Starts the app as the launcher does, optionally with a launch URI; returns the screen it opens. */
    public static ActivityFragmentController launch(String uri) {
        return launch(uri, TOKEN);
    }

    /** As launch(uri), with the given FCM token (null: none) left on the device by Play services. */
    public static ActivityFragmentController launch(String uri, String fcmToken) {
        setting(FragmentNotifications.class, "GET_NOTIFICATIONS_SERVER", PUSH_HOST);
        setting(SSDPAsync.class, "SSDP_TARGET", new InetSocketAddress("127.0.0.1", ssdpPort));
        // This comes before the provider because pushToken clears the Firebase instances, which
        // would drop the app the provider creates.
        pushToken(fcmToken);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "de.tordeza.mobile.firebaseinitprovider");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ActivitySplashScreen.class);
        if (uri != null)
            launch.setData(Uri.parse(uri));
        Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class, launch).setup().get();
        // Robolectric does not start the activity itself, so the intent is taken from the splash
        // screen and removed from its queue.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Kept for startActivity, started and returnFrom, which all need a launch first.
        running = Robolectric.buildActivity(ActivityFragmentController.class, next).setup();
        ActivityFragmentController activity = running.get();
        run(300);
        return activity;
    }

    private static void setting(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // Only static fields work here, since the value is set with no instance.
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
        // The loop runs at least once, so run(0) still moves the clock 20 ms.
        do {
            // Moves the looper clock 20 ms and runs what is due, while the sleep lets background
            // threads work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // An interrupt ends the run at once, without the final idle.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        // Runs what became ready during the last sleep, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root views of every window on screen, the activity's first, dialogs after it. */
    public static List<View> windows() {
        // A copy, so later window changes do not alter the returned list.
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** The texts of every shown TextView (buttons included) below the given view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree; only the given view and those below
        // it are checked, not its parents.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The FCM token the host's Play services left on the device (-Dhost.fcmToken), as firebase-iid stores it. */
    public static final String TOKEN = System.getProperty("host.fcmToken", "host-fcm-token-0001");

    /**
     * Leaves an FCM token (or none, null) in firebase-iid's own store, where Play services' answer is
     * kept, so that FirebaseInstanceId.getToken() returns it; a fresh process as a phone starts one.
     */
    public static void pushToken(String token) {
        // Drops the Firebase instances of an earlier launch, so the next ones start as in a fresh
        // process and read the store.
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        Context app = RuntimeEnvironment.getApplication();
        String key = "|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*";
        SharedPreferences store = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        try {
            // the mark firebase-iid leaves on its first run; without it, it takes the token for a restored backup
            new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
            // clear() drops entries from earlier launches, and a null token leaves no entry, since
            // putString with null removes the key. commit() writes at once, before the provider
            // reads the store.
            store.edit().clear().putString(key, token == null ? null : new JSONObject().put("token", token)
                    .put("appVersion", String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)).put("timestamp", System.currentTimeMillis()).toString()).commit();
        } catch (JSONException | IOException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's network to the push server, whose address the app has as a bare host name (HTTPS,
     * port 443, as on a phone): the push server's port on this machine takes the stand-in's HTTPS
     * port, and its certificate is trusted for the default HTTPS connections, as a phone trusts
     * the real push server's CA. Call it inside a test (the sandbox's TLS provider is set up then).
     */
    public static void trustPushServer(X509Certificate certificate) {
        try {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty key store holding only this certificate, so default HTTPS connections then
            // trust no other server.
            keys.load(null, null);
            keys.setCertificateEntry("push", certificate);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            // Applies to HTTPS connections created after this call that use the default factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(new PushServerRoute(context.getSocketFactory()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Connects port 443 of 127.0.0.1 to the stand-in's HTTPS port; TLS is layered on by the given factory. */
    private static final class PushServerRoute extends SSLSocketFactory {
        private final SSLSocketFactory tls;

        PushServerRoute(SSLSocketFactory tls) { this.tls = tls; }

        @Override public Socket createSocket() {
            // Only this unconnected socket is rerouted; the overloads taking a host connect where
            // they are told.
            return new Socket() {
                @Override public void connect(SocketAddress address, int timeout) throws IOException {
                    InetSocketAddress to = (InetSocketAddress) address;
                    // getHostString gives the name or literal as passed, without a lookup; other
                    // addresses connect unchanged.
                    super.connect(to.getPort() == 443 && PUSH_HOST.equals(to.getHostString())
                            ? new InetSocketAddress(PUSH_HOST, httpsPort) : address, timeout);
                }
            };
        }
        /**
         * TLS is layered over the rerouted socket under the original host name.
         */
        @Override public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException { return tls.createSocket(s, host, port, close); }
        @Override public Socket createSocket(String host, int port) throws IOException { return tls.createSocket(host, port); }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return tls.createSocket(host, port, local, localPort); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return tls.createSocket(host, port); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return tls.createSocket(host, port, local, localPort); }
        @Override public String[] getDefaultCipherSuites() { return tls.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return tls.getSupportedCipherSuites(); }
    }

    /** Delivers an FCM data message to the app's messaging service, as the FCM SDK does. */
    public static void deliverPush(Map<String, String> data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com");
        message.setData(data);
        // A new service on each call, created but not started; onMessageReceived runs on the
        // calling thread.
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(message.build());
    }

    /** The ActivityFragmentController the last launch started. */
    private static ActivityController<ActivityFragmentController> running;

    /**
     * Starts an activity intent (a shortcut's, a notification's) as the system does: its activity
     * runs, and the intent it starts reaches the running ActivityFragmentController (singleTask)
     * through onNewIntent.
     */
    public static void startActivity(Intent intent) {
        try {
            // The intent must name its component, and that class must be an Activity, or this
            // throws.
            Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Intent next = shadowOf(Robolectric.buildActivity(target, intent).create().get()).getNextStartedActivity();
            // Delivered to the running controller's onNewIntent rather than starting a second
            // controller.
            running.newIntent(next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        run(300);
    }

    /**
     * The activity the running ActivityFragmentController started last, started as the system
     * does: the controller is paused and stopped under it.
     */
    public static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(running.get()).getNextStartedActivity();
        // The order follows the system: the controller pauses before the new activity resumes and
        // stops after it.
        running.pause();
        ActivityController<T> top = Robolectric.buildActivity(type, intent).setup();
        running.stop();
        run(300);
        return top;
    }

    /** After the started activity has finished: it goes away and the controller comes back. */
    public static void returnFrom(ActivityController<?> top) {
        top.pause();
        // The top pauses, the controller restarts and resumes, and then the top is stopped and
        // destroyed.
        running.restart().resume();
        top.stop().destroy();
        run(300);
    }
}
