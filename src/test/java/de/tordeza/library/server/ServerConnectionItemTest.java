/*
 * Checks that server connections and their WebFronts survive two round trips. One is through JSON,
 * using serializeConnections or serializeConnection and the matching deserialize methods. The
 * other is through an Android Parcel, using each class's CREATOR. Building a
 * ServerConfiguratorItem with a connection puts it into that connection's configurators list, so
 * no test adds it by hand. The JSON trip rebuilds each WebFront's link back to its connection; the
 * Parcel trip, as asserted here, gives a connection back with no WebFronts. parcelled writes one
 * Parcel, rewinds it and reads it back.
 */
package de.tordeza.library.server;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The stored form of connections and their WebFronts. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionItemTest {

    @Test
    public void keepsConnectionsAndWebFrontsThroughStoring() throws Exception {
        ServerConnectionItem home = new ServerConnectionItem("Home", "type", "home.example", 3777, 1, true, "token", "Europe/Berlin");
        ServerConfiguratorItem webFront = new ServerConfiguratorItem(home, 11111, "WebFront", "IPS", "secret", 2, true, false, true, new ParcelUuid(UUID.randomUUID()));
        // The array is printed to text and parsed again, so the read side sees only what a stored
        // string holds and not the live objects that were put into the array.
        JSONArray stored = new JSONArray(ServerConnectionItem.serializeConnections(new ArrayList<>(List.of(home))).toString());

        ServerConnectionItem read = ServerConnectionItem.deserializeConnections(stored).get(0);
        assertTrue(read.isEqual(home));
        assertTrue(read.isEqualTo(home));
        assertEquals("type", read.getType());
        assertEquals("Europe/Berlin", read.getServerTimeZone());
        // Index 0 is the WebFront whose constructor was given home. assertSame shows that the read
        // entry points at the read connection, not at the original.
        ServerConfiguratorItem readWebFront = read.getConfigurators().get(0);
        assertSame(read, readWebFront.getConnection());
        assertTrue(readWebFront.equalTo(webFront));
        // All eight fields are compared as one list, so a mismatch prints every value in a single
        // message.
        assertEquals(List.of(11111, "WebFront", "IPS", "secret", 2, true, false, true),
                List.of(readWebFront.getID(), readWebFront.getTitle(), readWebFront.getIcon(), readWebFront.getPassword(),
                        readWebFront.getPosition(), readWebFront.canSavePassword(), readWebFront.isVisible(), readWebFront.isAvailable()));
    }

    @Test
    public void readsEntriesWithoutTimeZoneAndSkipsBrokenWebFronts() throws Exception {
        ServerConnectionItem home = new ServerConnectionItem("Home", "", "home.example", 80, 0, false, "", "");
        new ServerConfiguratorItem(home, 1, "One", "IPS", "", 0, false, true, true, null);
        new ServerConfiguratorItem(home, 2, "Two", "IPS", "", 1, false, true, true, null);
        JSONObject stored = ServerConnectionItem.serializeConnection(home);
        // Removing keys models entries that lack them: a missing time zone reads back as an empty
        // string. A WebFront without a title is left out while its neighbour is kept, so one entry
        // remains.
        stored.remove("serverTimeZone");
        stored.getJSONArray("configurators").getJSONObject(0).remove("configuratorTitle");

        ServerConnectionItem read = ServerConnectionItem.deserializeConnection(stored);
        assertEquals("", read.getServerTimeZone());
        assertEquals(1, read.getConfigurators().size());
        assertEquals("Two", read.getConfigurators().get(0).getTitle());
    }

    private static <T> T parcelled(Parcelable item, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound after writing; otherwise the creator would start reading at the
        // end of the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /** Saved state: a connection comes back with an empty list of WebFronts, a WebFront without connection with its fields. */
    @Test
    public void keepsConnectionsAndWebFrontsThroughAParcel() throws Exception {
        ServerConnectionItem home = new ServerConnectionItem("Home", "type", "home.example", 3777, 1, true, "token", "Europe/Berlin");
        ServerConfiguratorItem webFront = new ServerConfiguratorItem(home, 11111, "WebFront", "IPS", "secret", 2, true, false, true, null);

        ServerConnectionItem readHome = parcelled(home, ServerConnectionItem.CREATOR);
        assertFalse(readHome.hasVisibleConfigurator());
        // Serializing the read connection proves its WebFront list is empty, not just that none of
        // its WebFronts is visible.
        assertEquals(0, ServerConnectionItem.serializeConnection(readHome).getJSONArray("configurators").length());

        // Detaching the connection first means the parcel holds only the WebFront's own fields.
        webFront.setConfiguratorConnection(null);
        ServerConfiguratorItem read = parcelled(webFront, ServerConfiguratorItem.CREATOR);
        assertEquals(List.of(11111, "WebFront", "IPS", "secret", 2, true, false, true),
                List.of(read.getID(), read.getTitle(), read.getIcon(), read.getPassword(),
                        read.getPosition(), read.canSavePassword(), read.isVisible(), read.isAvailable()));
        // stored without a connection and read without one: nothing to hang it on
        assertNull(ServerConfiguratorItem.deserializeConfigurator(ServerConfiguratorItem.serializeConfigurator(read, false), null));
    }
}
