/*
 * Points SSDPAsync at a local UDP socket and answers its search with four fixed replies,
 * collecting each server the task reports through onProgressUpdate. A responder thread waits for
 * one request and sends every reply back to the address it came from. The test runs Host in 50 ms
 * steps until onPostExecute sets the flag or 8 s have passed, and then compares the servers found,
 * in the order of the replies.
 */
package de.tordeza.library.server;

import de.tordeza.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** How SSDPAsync reads the replies to its search. */
@RunWith(RobolectricTestRunner.class)
public class SSDPAsyncTest {

    /**
     * Three of the replies name a server, while the printer reply has no name header and is
     * skipped. LOCATION supplies both host and port. A CONNECT URL supplies the host, with port
     * 443 and TLS for https and port 80 for http.
     */
    private static final String[] REPLIES = {
            "HTTP/1.1 200 OK\r\nSERVER: Linux UPnP/1.0 IP-Symcon/6.3\r\nX-SYMCON-NAME: Cellar\r\nLOCATION: http://cellar.example:3777/\r\n\r\n",
            "HTTP/1.1 200 OK\r\nSERVER: Linux UPnP/1.0 IP-Symcon/6.3\r\nX-SYMCON-NAME: Office\r\nX-SYMCON-CONNECT: https://office.example\r\n\r\n",
            "HTTP/1.1 200 OK\r\nSERVER: Linux UPnP/1.0 Printer/1.0\r\nLOCATION: http://printer.example:80/\r\n\r\n",
            "HTTP/1.1 200 OK\r\nSERVER: Linux UPnP/1.0 IP-Symcon/6.3\r\nX-SYMCON-NAME: Garage\r\nX-SYMCON-CONNECT: http://garage.example\r\n\r\n",
    };

    @Test
    public void readsServersFromRepliesAndSkipsOthers() throws Exception {
        List<String> found = new ArrayList<>();
        // An array, so the anonymous task can set the flag from its callback.
        boolean[] done = {false};
        try (DatagramSocket responder = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            Thread thread = new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[2048], 2048);
                    // Blocks until the search arrives. Leaving the try closes the socket, which
                    // ends the wait if no search ever came.
                    responder.receive(request);
                    for (String reply : REPLIES) {
                        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                        responder.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                    // closed
                }
            });
            thread.start();
            // The target is a static field, so the search goes to the responder's port, and the
            // field stays set after this test.
            SSDPAsync.SSDP_TARGET = new InetSocketAddress("127.0.0.1", responder.getLocalPort());
            new SSDPAsync() {
                @Override
                protected void onProgressUpdate(ServerConnectionItem... items) {
                    ServerConnectionItem item = items[0];
                    found.add(item.getTitle() + " " + item.getHost() + ":" + item.getPort() + (item.isUseSSL() ? " TLS" : ""));
                }

                @Override
                protected void onPostExecute(Void result) {
                    done[0] = true;
                }
            }.execute();
            long end = System.currentTimeMillis() + 8000;
            // Waits at most 8 s in total.
            while (!done[0] && System.currentTimeMillis() < end)
                Host.run(50);
        }
        assertEquals(List.of("Cellar cellar.example:3777", "Office office.example:443 TLS", "Garage garage.example:80"), found);
    }
}
