package de.tordeza.main.fragment;

import de.tordeza.Host;
import de.tordeza.main.activity.ActivityFragmentController;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static de.tordeza.ListScreen.*;
import static org.junit.Assert.assertEquals;

/** J10: browsing the tree of a WebFront and seeing the server's changes while the list is open. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSnapshotTest {

    @BeforeClass
    public static void up() throws Exception { startServer(); }

    @AfterClass
    public static void down() { stopServer(); }

    @Test
    public void browsesCategoriesLinksAndInstancesLive() {
        ActivityFragmentController activity = open();
        assertEquals(List.of("Living Room"), texts(activity, 10100));
        assertEquals(List.of("Mode", "Eco"), texts(activity, 10103));
        server.setVariable(10102, 65);
        until(() -> texts(activity, 10102).contains("65%"));

        tap(activity, 10500);
        until(() -> Host.texts(list(activity)).equals(List.of("Kitchen")));
        tap(activity, 10510);
        until(() -> Host.texts(list(activity)).equals(List.of("Kitchen temperature", "21.3 °C")));
        server.setVariable(10121, 19.8);
        until(() -> texts(activity, 10511).contains("19.8 °C"));
        // One full snapshot at start, then one per opened object, 10500 and 10510.
        assertEquals("[[11111,65535], [11111,10500], [11111,10510]]", calls("WFC_GetSnapshotEx").toString());

        activity.onBackPressed();
        // Two backs return to the first list, whose row 10102 must still follow changes.
        activity.onBackPressed();
        until(() -> Host.texts(list(activity)).contains("Living Room"));
        server.setVariable(10102, 30);
        until(() -> texts(activity, 10102).contains("30%"));
    }
}
