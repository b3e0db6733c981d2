// Answers SSDP M-SEARCH datagrams on a UDP port of 127.0.0.1 with the reply SSDPAsync accepts: it
// contains "IP-Symcon", an "X-SYMCON-NAME: " line and a "LOCATION: " URL with the HTTP port.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

final class SsdpResponder {

    private final DatagramSocket socket;
    private final Thread thread;

    /** onRequest gets each M-SEARCH text and its sender ("address:port"). */
    SsdpResponder(InetAddress bind, int port, String serverName, int httpPort, BiConsumer<String, String> onRequest) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(bind, port));
        byte[] reply = ("HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "ST: upnp:rootdevice\r\n"
                + "USN: uuid:00000000-0000-0000-0000-standin00001::upnp:rootdevice\r\n"
                + "SERVER: Linux UPnP/1.0 IP-Symcon/6.3\r\n"
                + "X-SYMCON-NAME: " + serverName + "\r\n"
                + "LOCATION: http://" + bind.getHostAddress() + ":" + httpPort + "/\r\n"
                + "\r\n").getBytes(StandardCharsets.UTF_8);
        thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (!text.startsWith("M-SEARCH"))
                        continue;
                    onRequest.accept(text, packet.getAddress().getHostAddress() + ":" + packet.getPort());
                    // Answers every M-SEARCH at once, whatever its ST or MX; UPnP devices answer
                    // only a matching ST, after a random delay within MX.
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    // closed by stop(), or a reply that could not be sent
                }
            }
        }, "standin-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
