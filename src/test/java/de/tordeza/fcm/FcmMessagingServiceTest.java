/*
 * Checks that push data handed to the app becomes notification 1 and that the notification's tap
 * intent opens its target. Both tests share one server that the app registers with. The first test
 * reads the token from the server's newest registration and sends it back in the push. It then
 * follows the saved tap intent and checks the snapshot request that results. The second test sends
 * one push per sound case, checks the channel each one gets, and then inspects the channels the
 * app created.
 */
package de.tordeza.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import de.tordeza.Host;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.activity.ActivityNotificationProcessor;
import de.tordeza.mobile.R;
import standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J33: a push message becomes a notification whose tap opens its target; the channel and sound rules. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    /**
     * Started once for the class, so registrations and calls pile up across tests; each test reads
     * them only past a count it takes first.
     */
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer();
        server.start();
        // Must run before any launch, so the app's HTTPS and SSDP traffic reaches this server's
        // ports.
        Host.pointAt(server.httpsPort(), server.ssdpPort());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Pairs up alternating arguments, so message("token", "T", "sound", "bell") gives {token=T,
     * sound=bell}; it expects an even count.
     */
    static Map<String, String> message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    /**
     * Gives access to the notifications and channels the app posted.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void receiveAPushAndOpenItsTarget() {
        // Taken before the launch, so this launch's registration is the one found at index
        // registrations.
        int registrations = server.registrations().size();
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        // Waits at most 100 × 50 ms = 5 s for the app to register with the server.
        for (int i = 0; i < 100 && server.registrations().size() == registrations; i++)
            Host.run(50);
        Host.run(200);
        String serverToken = server.registrations().get(registrations).serverToken();
        Host.deliverPush(message("token", serverToken, "configuratorID", "11111", "categoryID", "10000",
                "targetID", "10101", "title", "Alarm", "body", "The light is on", "sound", "bell"));

        // Every push in these tests is posted under id 1.
        Notification notification = notifications().getNotification(1);
        assertEquals("Alarm", shadowOf(notification).getContentTitle());
        assertEquals("The light is on", shadowOf(notification).getContentText());
        // The PendingIntent's saved intent is what a tap would start.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityNotificationProcessor.class.getName(), target.getComponent().getClassName());

        // Marks the call log so only the calls caused by the tap are checked.
        int before = server.calls().size();
        Host.startActivity(target);
        // Waits at most 5 s for the dialog to open.
        for (int i = 0; i < 100 && activity.dialogInstance == null; i++)
            Host.run(50);
        Host.run(300);
        List<String> methods = new ArrayList<>();
        for (StandInServer.RpcCall call : server.calls().subList(before, server.calls().size()))
            methods.add(call.method() + call.params());
        // The params are the message's configuratorID and categoryID, 11111 and 10000.
        assertTrue(methods.toString(), methods.contains("WFC_GetSnapshotEx[11111,10000]"));
        assertTrue(Host.texts(activity.dialogInstance.getView()).contains("Light"));
    }

    @Test
    public void channelAndSoundChoice() {
        // The activity supplies the default title string and the NotificationManager used below.
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        // a bundled sound's name picks its channel, any other name the fallback one, none the default
        String[][] cases = {{"bell", "IPSBell"}, {"trickling", "IPSTrickling"}, {"gong", "IPSFallback"}, {"", "IPS"}, {null, "IPS"}};
        // null sends no sound key, while "" sends an empty one; the sound doubles as the assertion
        // message.
        for (String[] c : cases) {
            Host.deliverPush(c[0] == null ? message("token", "T") : message("token", "T", "sound", c[0]));
            assertEquals(c[0], c[1], notifications().getNotification(1).getChannelId());
        }
        // Five deliveries under the same id leave a single notification.
        assertEquals("one notification, replaced by each message", 1, notifications().size());
        // The messages carry no title, so the app's default title is shown.
        assertEquals(activity.getString(R.string.gcm_intent_service_title), shadowOf(notifications().getNotification(1)).getContentTitle());

        // a channel for each bundled sound, and the default one
        List<NotificationChannel> channels = new ArrayList<>();
        for (Object channel : notifications().getNotificationChannels())
            channels.add((NotificationChannel) channel);
        assertEquals(21, channels.size());
        NotificationChannel fallback = ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("IPSFallback");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, fallback.getImportance());
        // Android reads the pattern as off/on times: no delay, 100 ms on, 300 ms off, 400 ms on.
        assertArrayEquals(new long[] {0, 100, 300, 400}, fallback.getVibrationPattern());
        assertNotNull(fallback.getSound());

        // a message with a token and no target opens the notifications tab
        Host.startActivity(shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent());
        // Tab positions count from zero.
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }
}
