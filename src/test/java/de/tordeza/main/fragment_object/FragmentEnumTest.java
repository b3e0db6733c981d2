/*
 * Opens the value list of object 10103 and checks its three entries in order. It then picks the
 * third and checks the WFC_Execute call and the row text once the list is back.
 */
package de.tordeza.main.fragment_object;

import android.widget.ListView;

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

/** J13: picking a value from the associations of a profile. */
@RunWith(RobolectricTestRunner.class)
public class FragmentEnumTest {

    @BeforeClass
    public static void up() throws Exception { startServer(); }

    @AfterClass
    public static void down() { stopServer(); }

    @Test
    public void picksAnAssociation() {
        ActivityFragmentController activity = open();
        tap(activity, 10103);
        ListView choices = find(activity.getWindow().getDecorView(), ListView.class);
        assertEquals(List.of("Off", "Eco", "Comfort"), Host.texts(choices));
        int before = calls("WFC_Execute").size();
        // The item click, not a touch, makes the pick, and the position itself goes out as the
        // value.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        assertEquals("[11111,10100,10103,2]", executed(before));
        // No back press comes first: picking an entry returns to the list by itself.
        until(() -> list(activity) != null && texts(activity, 10103).equals(List.of("Mode", "Comfort")));
    }
}
