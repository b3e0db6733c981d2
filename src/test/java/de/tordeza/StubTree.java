package de.tordeza;

import de.tordeza.library.http.IPSMessage;
import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The stand-in's tree (stubs/objects.json) as a WebFront snapshot of Home (10000), loaded into a proxy. */
public final class StubTree {

    private StubTree() { }

    /** A proxy of WebFront 11111 at 127.0.0.1:port holding the snapshot of Home, as the app gets it. */
    public static IPSProxy proxy(int port) {
        // The port is the plain HTTP one, as ssl is false.
        ServerConnectionItem connection = new ServerConnectionItem("My Home", "", "127.0.0.1", port, 0, false, "", "Europe/Berlin");
        IPSProxy proxy = new IPSProxy(new ServerConfiguratorItem(connection, 11111, "WebFront", "IPS", "", 0, false, true, true, null));
        try {
            // Read from the working directory. Missing profiles, objects or archive make
            // getJSONObject throw, which fails the caller.
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "objects.json")), StandardCharsets.UTF_8));
            // Id 10000 is Home, and timestamp 0 places the snapshot before any change message.
            proxy.setContent(new JSONObject().put("id", 10000).put("timestamp", 0).put("timezone", "Europe/Berlin")
                    .put("profiles", data.getJSONObject("profiles")).put("objects", data.getJSONObject("objects"))
                    .put("archive", data.getJSONObject("archive")));
        } catch (Exception e) {
            // Unchecked, so tests need no throws clause. Any read or JSON error fails the test.
            throw new IllegalStateException(e);
        }
        return proxy;
    }

    /** A change message as the server sends it in WFC_GetSnapshotChangesEx. */
    public static IPSMessage message(int message, int sender, Object... data) {
        try {
            // TimeStamp is fixed at 1, after the snapshot's 0. Data keeps the order of the
            // arguments.
            return new IPSMessage(new JSONObject().put("Message", message).put("SenderID", sender)
                    .put("TimeStamp", 1).put("Data", new JSONArray(data)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of the list, each as "name@level". */
    public static List<String> rows(IPSProxy proxy) {
        List<String> rows = new ArrayList<>();
        for (IPSTableItem item : proxy.getTableItemList())
            rows.add(item.ipsObject.getObjectName() + "@" + item.objectLevel);
        return rows;
    }
}
