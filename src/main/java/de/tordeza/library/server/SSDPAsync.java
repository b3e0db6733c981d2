/*
 * Searches the local network for IP-Symcon servers via SSDP on a background thread and reports
 * each server found through AsyncTask progress updates. doInBackground sends one multicast search,
 * then reads replies until none arrives for four seconds. Each matching reply is parsed into a
 * ServerConnectionItem and passed to publishProgress, which AsyncTask delivers on the UI thread.
 */
package de.tordeza.library.server;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class SSDPAsync extends AsyncTask<Void, ServerConnectionItem, Void> {
    /**
     * Where the search is sent: the SSDP multicast group; a setting, like the notification server.
     */
    static InetSocketAddress SSDP_TARGET = new InetSocketAddress("239.255.255.250", 1900);

    /**
     * Each line ends in \r plus the text block's newline, which gives the CRLF line breaks SSDP
     * expects; the final empty line ends the header. MX 3 lets devices delay their replies by up
     * to three seconds, which the four-second receive timeout covers.
     */
    private static final String DISCOVER_MESSAGE_ROOTDEVICE = """
            M-SEARCH * HTTP/1.1\r
            ST: upnp:rootdevice\r
            MX: 3\r
            MAN: "ssdp:discover"\r
            HOST: 239.255.255.250:1900\r
            \r
            """;

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // An IOException ends the search silently; servers already published stay reported.
            sendRequest();
        } catch (IOException e) { }
        return null;
    }

    private void sendRequest() throws IOException {
        var requestData = DISCOVER_MESSAGE_ROOTDEVICE.getBytes();

        // The socket is created unbound so that address reuse can be set before binding, and port
        // 0 lets the system pick a free local port.
        var socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        // Each receive waits up to 4000 ms, and the first wait that times out ends the read loop.
        socket.setSoTimeout(4000);
        var address = new InetSocketAddress(0);
        socket.bind(address);

        var datagramPacket = new DatagramPacket(requestData, requestData.length, SSDP_TARGET);
        socket.send(datagramPacket);

        try {
            while (true) {
                // A fresh 1024-byte buffer is used for each reply; longer datagrams are cut to
                // 1024 bytes.
                var buffer = new byte[1024];
                var responsePacket = new DatagramPacket(buffer, buffer.length);
                socket.receive(responsePacket);
                processReceivedObject(new String(responsePacket.getData(), "UTF-8"));
            }
        } catch (SocketTimeoutException ignored) {}
        socket.disconnect();
        socket.close();
    }

    private void processReceivedObject(String content) {
        // Only replies that mention IP-Symcon are used; other UPnP devices answering the search
        // are skipped.
        if (!content.contains("IP-Symcon")) {
            return;
        }
        var contentSep = content.split("\r\n");
        var symconName = "";
        var symconHost = "";
        var symconPort = 0;
        var symconTLS = false;

        for (var line : contentSep) {
            if (line.contains("X-SYMCON-NAME")) {
                // The value starts two characters after the first colon, which fits the form
                // "NAME: value" with one space.
                symconName = line.substring(line.indexOf(":") + 2);
            }
            if (line.contains("X-SYMCON-CONNECT")) {
                var conURL = Uri.parse(line.substring(line.indexOf(":") + 2));
                symconHost = conURL.getHost();
                symconPort = conURL.getPort();
                // Without an explicit port, the default follows the scheme: https gives 443 and
                // anything else gives 80.
                if (conURL.getPort() == -1){
                    symconPort = (conURL.getScheme().toLowerCase().equals("https")) ? 443 : 80;
                }
                symconTLS = (conURL.getScheme().toLowerCase().equals("https"));
            }
            // Host, port and TLS come from whichever of LOCATION and X-SYMCON-CONNECT appears last
            // in the reply. A LOCATION URL without a port leaves the port at -1.
            if (line.contains("LOCATION")) {
                var locationURL = Uri.parse(line.substring(line.indexOf(":") + 2));
                symconHost = locationURL.getHost();
                symconPort = locationURL.getPort();
                symconTLS = (locationURL.getScheme().toLowerCase().equals("https"));
            }
        }

        // Publishe über den UI-Thread den Fund in der UI
        publishProgress(new ServerConnectionItem(symconName, "", symconHost, symconPort, 0, symconTLS, "", ""));
    }
}
