/*
 * Checks the next-run text that IPSEvent.toString builds for a cyclic event whose connection is
 * set to Europe/Berlin, while the device's default zone is moved far ahead of it. The event helper
 * builds a proxy and an event from JSON. The text helper passes the event a message carrying the
 * next run in epoch seconds and reads the row text back. The device zone is put back in finally so
 * that later tests keep it.
 */
package de.tordeza.library.object;

import android.os.ParcelUuid;

import de.tordeza.library.http.IPSMessage;
import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The next-run text of an event row (IPSEvent.toString), for a server in Europe/Berlin. */
@RunWith(RobolectricTestRunner.class)
public class IPSEventTest {

    /**
     * Only cyclicTimeType varies. With 1 the date of a later day includes seconds, and with 0 it
     * does not.
     */
    static IPSEvent event(int cyclicTimeType) throws Exception {
        ServerConnectionItem connection = new ServerConnectionItem("Home", "", "127.0.0.1", 80, 0, false, "", "Europe/Berlin");
        IPSProxy proxy = new IPSProxy(new ServerConfiguratorItem(connection, 11111, "WebFront", "", "", 0, false, true, true, new ParcelUuid(UUID.randomUUID())));
        // The third argument is the ID key whose number, 10407, the messages sent by the text
        // helper name as sender.
        return new IPSEvent(proxy, new JSONObject("{parentID:10400,type:4,ident:'',name:'Event',info:'',icon:'',summary:'',position:1,readOnly:false,hidden:false,"
                + "data:{type:1,active:true,limit:0,lastRun:0,nextRun:0,cyclicDateType:2,cyclicDateValue:1,cyclicDateDay:0,cyclicDateDayValue:0,"
                + "cyclicDateFrom:{day:1,month:1,year:2025},cyclicDateTo:{day:0,month:0,year:0},cyclicTimeType:" + cyclicTimeType + ",cyclicTimeValue:5,"
                + "cyclicTimeFrom:{hour:8,minute:0,second:0},cyclicTimeTo:{hour:18,minute:0,second:0}}}"), "ID10407");
    }

    /** The row text once the server reported the next run (EM_UPDATE). */
    static String text(IPSEvent event, long nextRun) throws Exception {
        // Data holds 0 followed by the next run in epoch seconds.
        event.processMessage(new IPSMessage(new JSONObject().put("Message", 10803).put("SenderID", 10407).put("Data", new org.json.JSONArray().put(0).put(nextRun))));
        return event.toString(RuntimeEnvironment.getApplication());
    }

    @Test
    public void nextRunText() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // The phone is 12-13 hours ahead of the server, so its midnight falls elsewhere in the next 22 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            IPSEvent event = event(0);
            // A next run of 0 means none and shows as a dash.
            assertEquals("-", text(event, 0));
            ZoneId server = ZoneId.of("Europe/Berlin");
            // Each run 1 to 22 hours ahead is judged by the server's calendar: "Today" if it falls
            // on the server's current date, otherwise "Tomorrow". Because the device is 12 to 13
            // hours ahead, working out the day in the device zone would pick the wrong word for
            // some of these hours.
            for (int hours = 1; hours <= 22; hours++) {
                long next = Instant.now().getEpochSecond() + hours * 3600L;
                String day = Instant.ofEpochSecond(next).atZone(server).toLocalDate().equals(LocalDate.now(server)) ? "Today, " : "Tomorrow, ";
                String text = text(event, next);
                assertTrue("in " + hours + " h: " + text, text.startsWith(day));
            }
            // later days show the date; events repeating every n seconds show the seconds too
            long later = ZonedDateTime.of(2031, 7, 20, 8, 45, 5, 0, server).toEpochSecond();
            // A run on a later day shows the date and time in the default short format, without
            // seconds for type 0.
            assertEquals("7/20/31 8:45 AM", text(event, later));
            assertEquals("7/20/31 8:45:05 AM", text(event(1), later));
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
