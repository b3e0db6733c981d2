/*
 * Feeds snapshot change messages built by StubTree.message into an IPSProxy and checks the effect
 * on objects, on profiles and on the rows that StubTree.rows lists. Before each test, up starts
 * the ListScreen server and builds a proxy on that server's HTTP port. The server's call log, read
 * through calls, shows whether a message was applied in place or made the proxy fetch
 * WFC_GetSnapshotEx again. A reload happens asynchronously, so the reload tests wait for it with
 * until, and they pause the proxy at the end so it stops polling.
 */
package de.tordeza.library.http;

import de.tordeza.Host;
import de.tordeza.ListScreen;
import de.tordeza.StubTree;
import de.tordeza.library.object.IPSLink;
import de.tordeza.library.object.IPSVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static de.tordeza.ListScreen.calls;
import static de.tordeza.ListScreen.server;
import static de.tordeza.ListScreen.until;
import static de.tordeza.StubTree.message;
import static de.tordeza.StubTree.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The change messages the proxy applies to its snapshot, and the ones that make it load the snapshot again. */
@RunWith(RobolectricTestRunner.class)
public class IPSProxyTest {

    /**
     * A new proxy is built in up before every test.
     */
    private IPSProxy proxy;

    /** A stand-in per test, so polls of an earlier test's proxy (resumed by its late reload reply) are not counted. */
    @Before
    public void up() throws Exception {
        // The server has to run first, because the proxy is built with the port it has opened.
        ListScreen.startServer();
        proxy = StubTree.proxy(server.httpPort());
    }

    @After
    public void down() { ListScreen.stopServer(); }

    @Test
    public void appliesValueAndActionChanges() throws Exception {
        IPSVariable dimmer = (IPSVariable) proxy.getObject(10102);
        // The first update reports a change from 40 to 70. The second, 3600 s later, reports 70
        // again with the changed flag false. So only the update time moves to 01:00, while the
        // change time stays at the first message's 00:00.
        proxy.processSnapshotChange(message(IPSProxy.VM_UPDATE, 10102, 70, true, 40, 1767222000));
        proxy.processSnapshotChange(message(IPSProxy.VM_UPDATE, 10102, 70, false, 70, 1767225600));
        assertEquals("70 %", dimmer.getValueFormatted());
        assertEquals("01.01.2026, 01:00", dimmer.getVariableUpdated(RuntimeEnvironment.getApplication()));
        assertEquals("01.01.2026, 00:00", dimmer.getVariableChanged(RuntimeEnvironment.getApplication()));
        // The message names the new action 10200 and the old 10100, and getProfileAction then
        // returns the new one.
        proxy.processSnapshotChange(message(IPSProxy.VM_CHANGEPROFILEACTION, 10102, 10200, 10100));
        assertEquals(10200, dimmer.getProfileAction());
    }

    @Test
    public void appliesTreeChanges() throws Exception {
        // Counted first, so the last assertion can show that none of these messages caused a
        // reload.
        int reloads = calls("WFC_GetSnapshotEx").size();
        // a new variable, registered, typed, named and added under the root
        proxy.processSnapshotChange(message(IPSProxy.OM_REGISTER, 10600, 2));
        proxy.processSnapshotChange(message(IPSProxy.VM_CREATE, 10600, 3));
        proxy.processSnapshotChange(message(IPSProxy.OM_CHANGEPARENT, 10600, 10000));
        proxy.processSnapshotChange(message(IPSProxy.OM_CHANGENAME, 10600, "Added"));
        proxy.processSnapshotChange(message(IPSProxy.OM_CHANGEPOSITION, 10600, 12));
        // Only after the parent reports the child does the variable show as row 9. Its value text
        // is empty because no value was ever sent.
        proxy.processSnapshotChange(message(IPSProxy.OM_CHILDADDED, 10000, 10600));
        assertEquals("Added@0", rows(proxy).get(9));
        assertEquals("", ((IPSVariable) proxy.getObject(10600)).getValueFormatted());
        // Removing the child from its parent also drops the object from the proxy, not only its
        // row.
        proxy.processSnapshotChange(message(IPSProxy.OM_CHILDREMOVED, 10000, 10600));
        assertFalse(proxy.hasObject(10600));
        assertFalse(rows(proxy).contains("Added@0"));
        // children moving between parents
        proxy.processSnapshotChange(message(IPSProxy.OM_CHILDREMOVED, 10100, 10103));
        assertFalse(rows(proxy).contains("Mode@1"));
        // 10110 was already known under another parent, and adding it under 10100 lists it there.
        proxy.processSnapshotChange(message(IPSProxy.OM_CHILDADDED, 10100, 10110));
        assertTrue(rows(proxy).contains("Setpoint@1"));
        // a link to another known object
        proxy.processSnapshotChange(message(IPSProxy.LM_CHANGETARGET, 10511, 10118));
        assertEquals(10118, ((IPSLink) proxy.getObject(10511)).getTargetID());
        // No reload happened, because every object and link target named above was already known.
        assertEquals(reloads, calls("WFC_GetSnapshotEx").size());
    }

    @Test
    public void appliesProfileChanges() throws Exception {
        int reloads = calls("WFC_GetSnapshotEx").size();
        proxy.processSnapshotChange(message(IPSProxy.PM_CREATE, 0, "Level", 1));
        proxy.processSnapshotChange(message(IPSProxy.PM_CHANGETEXT, 0, "Level", "", " steps"));
        proxy.processSnapshotChange(message(IPSProxy.VM_CHANGEPROFILENAME, 10102, "Level", "~Intensity.100"));
        assertEquals("Level", ((IPSVariable) proxy.getObject(10102)).getProfileName());
        assertEquals("40 steps", ((IPSVariable) proxy.getObject(10102)).getValueFormatted());
        proxy.processSnapshotChange(message(IPSProxy.PM_DELETE, 0, "Level"));
        assertEquals("[Invalid profile]", ((IPSVariable) proxy.getObject(10102)).getValueFormatted());
        assertEquals(reloads, calls("WFC_GetSnapshotEx").size());
    }

    @Test
    public void loadsTheSnapshotAgainForWhatItDoesNotKnow() throws Exception {
        // 10101 is first renamed locally. A child the proxy does not know (10999) then forces a
        // reload. The wait ends only when the name is back to the server's "Light", which shows
        // that the reloaded snapshot replaced the local change.
        int before = calls("WFC_GetSnapshotEx").size();
        proxy.processSnapshotChange(message(IPSProxy.OM_CHANGENAME, 10101, "Lamp"));
        proxy.processSnapshotChange(message(IPSProxy.OM_CHILDADDED, 10000, 10999));
        until(() -> calls("WFC_GetSnapshotEx").size() == before + 1 && proxy.getObject(10101).getObjectName().equals("Light"));
        assertEquals("[11111,10000]", calls("WFC_GetSnapshotEx").get(before).toString());
        // An unknown profile name causes one more reload, and a link target missing from the
        // snapshot causes another.
        proxy.processSnapshotChange(message(IPSProxy.VM_CHANGEPROFILENAME, 10102, "", "Unknown"));
        until(() -> calls("WFC_GetSnapshotEx").size() == before + 2);
        proxy.processSnapshotChange(message(IPSProxy.LM_CHANGETARGET, 10511, 10999));
        until(() -> calls("WFC_GetSnapshotEx").size() == before + 3);
        // Paused so that this proxy stops polling once the test ends.
        proxy.pause();
    }

    @Test
    public void pollsOnceEvery800msAfterAReloadForAChange() {
        // Resumed so that the proxy polls the server. The server then delivers the queued message,
        // and because that message names an unknown child, it triggers a reload.
        proxy.resume();
        int before = calls("WFC_GetSnapshotEx").size();
        server.queueMessage(IPSProxy.OM_CHILDADDED, 10000, 10999);
        until(() -> calls("WFC_GetSnapshotEx").size() == before + 1);
        // Counting starts 800 ms after the reload. Over the next 3200 ms, one poll every 800 ms
        // makes four polls, and the bound of five leaves room for one poll at an edge.
        Host.run(800);
        int polls = calls("WFC_GetSnapshotChangesEx").size();
        Host.run(3200);
        proxy.pause();
        assertTrue(calls("WFC_GetSnapshotChangesEx").size() - polls <= 5);
    }
}
