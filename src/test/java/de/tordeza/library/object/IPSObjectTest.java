/*
 * Reads the StubTree snapshot into an IPSProxy and checks the fields each object kind takes from
 * it: category, instance, variable, script, event, media and link. It then applies position,
 * hidden and disabled messages and checks the order and state of the rows that StubTree.rows
 * lists. Finally, it checks that times given in messages as day counts keep their fraction as the
 * time of day when converted to epoch seconds.
 */
package de.tordeza.library.object;

import de.tordeza.StubTree;
import de.tordeza.library.http.IPSProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each kind of object read from a snapshot, and the order and state the list takes from them. */
@RunWith(RobolectricTestRunner.class)
public class IPSObjectTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own proxy and
     * does not see messages applied by another.
     */
    private final IPSProxy proxy = StubTree.proxy(0);

    @Test
    public void readsEveryKind() {
        IPSObject rooms = proxy.getObject(10500);
        assertEquals(IPSObject.IPSObjectType.otCategory, rooms.getObjectType());
        assertEquals("Rooms", rooms.getObjectName());
        assertEquals(10000, rooms.getParentID());
        assertEquals(60, rooms.getObjectPosition());
        // Rooms lists exactly one child, 10510.
        assertEquals(List.of(proxy.getObject(10510)), rooms.getChildren());

        IPSInstance instance = (IPSInstance) proxy.getObject(10100);
        assertEquals(3, instance.getModuleType());
        assertEquals(3, instance.getChildren().size());

        IPSVariable variable = (IPSVariable) proxy.getObject(10102);
        assertEquals(IPSVariable.IPSVariableType.vtInteger, variable.getVariableType());
        assertEquals(40, variable.getValue());
        assertEquals("~Intensity.100", variable.getProfileName());
        assertEquals("Intensity", variable.getObjectIcon());

        assertEquals("Script", proxy.getObject(10200).getObjectIcon());

        assertEquals(IPSEvent.IPSEventType.etCyclic, ((IPSEvent) proxy.getObject(10407)).getEventType());
        assertEquals(IPSEvent.IPSEventType.etSchedule, ((IPSEvent) proxy.getObject(10408)).getEventType());

        IPSMedia media = (IPSMedia) proxy.getObject(10301);
        assertEquals(IPSMedia.IPSMediaType.mtImage, media.getMediaType());
        assertEquals("png", media.getExtension());
        assertEquals("Image", media.getObjectIcon());
        assertEquals(IPSMedia.IPSMediaType.mtStream, ((IPSMedia) proxy.getObject(10305)).getMediaType());

        IPSLink link = (IPSLink) proxy.getObject(10511);
        assertEquals(10121, link.getTargetID());
        assertEquals("Temperature", link.getObjectIcon());
        // A link hands out its target's children, so both lists are equal.
        assertEquals(proxy.getObject(10121).getChildren(), link.getChildren());
    }

    @Test
    public void listsByPositionAndSkipsHiddenAndDisablesChildren() throws Exception {
        // Rows come in order of position, and the first eight are compared.
        assertEquals(List.of("Media@0", "Events@0", "Rooms@0", "Living Room@0", "Light@1", "Dimmer@1", "Mode@1", "Setpoint@0"),
                StubTree.rows(proxy).subList(0, 8));
        // Moving 10101 to position 5 puts Light after Dimmer, hiding 10103 drops Mode from the
        // rows, and disabling 10100 carries over to its child 10101.
        proxy.processSnapshotChange(StubTree.message(IPSProxy.OM_CHANGEPOSITION, 10101, 5));
        proxy.processSnapshotChange(StubTree.message(IPSProxy.OM_CHANGEHIDDEN, 10103, true));
        proxy.processSnapshotChange(StubTree.message(IPSProxy.OM_CHANGEDISABLED, 10100, true));
        assertEquals(List.of("Living Room@0", "Dimmer@1", "Light@1", "Setpoint@0"), StubTree.rows(proxy).subList(3, 7));
        assertTrue(proxy.getObject(10101).isDisabled());
        // 10110 is not among the three children of 10100, so it stays enabled.
        assertFalse(proxy.getObject(10110).isDisabled());
    }

    /** Messages give times as day counts: the fraction is the time of day, as in the snapshot. */
    @Test
    public void takesMessageTimesWithTheTimeOfDay() {
        IPSMedia media = (IPSMedia) proxy.getObject(10301);
        // The fraction .75 is three quarters of a day, 64800 s, and it must show up in the
        // converted epoch second. Dropping the fraction would give a value 18 hours earlier.
        media.processMessage(StubTree.message(10905, 10301, "crc", 10, 45658.75));
        assertEquals(1735754400, media.mediaUpdated);
        IPSScript script = (IPSScript) proxy.getObject(10200);
        script.processMessage(StubTree.message(11202, 10200, 45658.75));
        assertEquals(1735754400, script.scriptExecuted);
    }
}
