package de.tordeza.main.fragment;

import de.tordeza.Host;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.helper.Helper;
import standin.StandInServer;
import standin.StandInServer.PnsRegistration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J29: opening a WebFront registers the device for push and keeps the server's device token. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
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

    static ActivityFragmentController openAndWaitForRegistrations(int count) {
        ActivityFragmentController activity = Host.launch("symcon://127.0.0.1:" + server.httpPort() + "#11111");
        // Polls up to 100 × 50 ms; the assert then requires exactly the count, so an extra
        // registration fails too.
        for (int i = 0; i < 100 && server.registrations().size() < count; i++)
            Host.run(50);
        assertEquals(count, server.registrations().size());
        Host.run(200);
        return activity;
    }

    @Test
    public void openingAWebFrontRegistersTheDeviceAndKeepsTheServersToken() {
        ActivityFragmentController activity = openAndWaitForRegistrations(1);
        PnsRegistration registration = server.registrations().get(0);
        assertEquals(11111, registration.configuratorID());
        // A first registration has no previous token to hand back.
        assertEquals("", registration.previousToken());
        assertEquals("gcm", registration.provider());
        assertEquals(Host.TOKEN, registration.deviceToken());
        assertEquals(registration.serverToken(), Helper.getConnectionsFromContext(activity).get(0).getServerDeviceToken());
        assertEquals(registration.serverToken(), Helper.getActiveConfiguratorFromContext(activity).getConnection().getServerDeviceToken());
        assertTrue(Host.texts(activity.getWindow().getDecorView()).contains("Light"));

        // the next start registers again, handing the kept token back
        openAndWaitForRegistrations(2);
        // The second launch sends the token from the first reply as its previous token.
        assertEquals(registration.serverToken(), server.registrations().get(1).previousToken());
    }
}
