// The stand-in home-automation server: JSON-RPC over HTTP and HTTPS, the MJPEG camera proxy, the
// push-notification history, and SSDP; plus its Java API for in-process use by tests and the standalone main.
//
// Standalone:
//   java -cp <classes>:<android-all.jar> standin.StandInServer [http=PORT] [https=PORT] [ssdp=PORT] [data=FILE]
// or with system properties -Dstandin.http=PORT -Dstandin.https=PORT -Dstandin.ssdp=PORT -Dstandin.data=FILE
// (arguments win over properties). A port of 0 (the default) takes a free port. data defaults to
// stubs/objects.json, relative to the working directory. Everything binds to 127.0.0.1.
// Prints "http=<port> https=<port> ssdp=<port>" once started, then runs until killed.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Loads the data file into the object tree while another thread makes the TLS context, clears the
 * recorded calls, registrations, tokens and SSDP requests, then starts HTTP, HTTPS and an SSDP
 * responder that advertises the HTTP port. Each /api/ call is recorded before it is authorized,
 * then answered under the tree's lock, so whileBusy, setVariable and queueMessage hold back
 * concurrent RPCs. WFC_RegisterPNS gives each device token a fixed SHA-256 server token.
 * sendNotification fills that token's message list, and /pns/messages returns it newest first. The
 * record getters return copies taken under their locks.
 */
public final class StandInServer {

    /** A JSON-RPC call as received on /api/: method, params, the Basic-auth password (null without header), over TLS or not. */
    public record RpcCall(String method, JSONArray params, String password, boolean tls) { }

    /** A WFC_RegisterPNS call and the server device token it returned. */
    public record PnsRegistration(int configuratorID, String previousToken, String provider, String deviceToken,
                                  String deviceModel, String serverToken) { }

    /** An SSDP M-SEARCH datagram as received, and its sender ("address:port"). */
    public record SsdpRequest(String text, String sender) { }

    private static final String BOUNDARY = "standinframe";

    private final Path dataFile;
    private final int httpSetting, httpsSetting, ssdpSetting;
    private final InetAddress bind;

    private ObjectTree tree;
    private Tls tls;
    private ExecutorService executor;
    private HttpServer http;
    private HttpsServer https;
    private SsdpResponder ssdp;
    private volatile boolean running;

    private final List<RpcCall> calls = new ArrayList<>();
    private final List<PnsRegistration> registrations = new ArrayList<>();
    private final List<SsdpRequest> ssdpRequests = new ArrayList<>();
    private final Map<String, String> serverTokens = new LinkedHashMap<>();          // device token -> server token
    private final Map<String, List<JSONObject>> notifications = new LinkedHashMap<>(); // server token -> messages

    /** Ports: 0 takes a free port. */
    public StandInServer(Path dataFile, int httpPort, int httpsPort, int ssdpPort) {
        this.dataFile = dataFile;
        this.httpSetting = httpPort;
        this.httpsSetting = httpsPort;
        this.ssdpSetting = ssdpPort;
        try {
            this.bind = InetAddress.getByName("127.0.0.1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** stubs/objects.json (relative to the working directory) on free ports. */
    public StandInServer() {
        this(Paths.get("stubs", "objects.json"), 0, 0, 0);
    }

    /** Loads the data file (fresh state and records) and starts HTTP, HTTPS and SSDP. */
    public synchronized void start() throws IOException {
        if (running)
            return;
        // the certificate (keytool, slow at the first start) is made while the data file loads
        FutureTask<Tls> certificate = new FutureTask<>(Tls::get);
        new Thread(certificate, "standin-keytool").start();
        try {
            tree = new ObjectTree(dataFile);
            tls = certificate.get();
        } catch (JSONException | InterruptedException e) {
            throw new IOException("cannot start the stand-in: " + e.getMessage(), e);
        } catch (ExecutionException e) {
            throw new IOException("cannot make the certificate: " + e.getCause().getMessage(), e.getCause());
        }
        synchronized (calls) { calls.clear(); }
        synchronized (notifications) {
            registrations.clear();
            serverTokens.clear();
            notifications.clear();
        }
        synchronized (ssdpRequests) { ssdpRequests.clear(); }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        running = true;
        http = HttpServer.create(new InetSocketAddress(bind, httpSetting), 0);
        http.createContext("/api/", guarded(ex -> api(ex, false)));
        http.createContext("/wfc/", guarded(this::stream));
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress(bind, httpsSetting), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls.context));
        https.createContext("/api/", guarded(ex -> api(ex, true)));
        https.createContext("/wfc/", guarded(this::stream));
        https.createContext("/pns/", guarded(this::pns));
        https.setExecutor(executor);
        http.start();
        https.start();
        ssdp = new SsdpResponder(bind, ssdpSetting, tree.serverName, http.getAddress().getPort(), (text, sender) -> {
            synchronized (ssdpRequests) { ssdpRequests.add(new SsdpRequest(text, sender)); }
        });
    }

    /** Stops everything it started; open streams end. */
    public synchronized void stop() {
        if (!running)
            return;
        running = false;
        ssdp.stop();
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    public int httpPort() { return http == null ? -1 : http.getAddress().getPort(); }

    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }

    public int ssdpPort() { return ssdp == null ? -1 : ssdp.port(); }

    /** The HTTPS server's self-signed certificate (CN=127.0.0.1, SAN IP:127.0.0.1). */
    public X509Certificate certificate() { return tls == null ? null : tls.certificate; }

    /** The JSON-RPC calls received so far, in order (401-rejected ones included). */
    public List<RpcCall> calls() {
        synchronized (calls) { return new ArrayList<>(calls); }
    }

    public List<PnsRegistration> registrations() {
        synchronized (notifications) { return new ArrayList<>(registrations); }
    }

    public List<SsdpRequest> ssdpRequests() {
        synchronized (ssdpRequests) { return new ArrayList<>(ssdpRequests); }
    }

    /** Sends a notification (status 1, "sent") to a server device token that WFC_RegisterPNS issued. */
    public void sendNotification(String serverToken, String message) {
        sendNotification(serverToken, message, 1);
    }

    /** As above with the status the history shows: 0 unsent, 1 sent, 2 error. */
    public void sendNotification(String serverToken, String message, int status) {
        synchronized (notifications) {
            List<JSONObject> list = notifications.get(serverToken);
            if (list == null)
                throw new IllegalArgumentException("token not issued by this server: " + serverToken);
            try {
                list.add(new JSONObject().put("dateline", (int) ObjectTree.now()).put("message", message).put("status", status));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Sets a variable from the server side (a live change the app sees through polling); returns the stored value. */
    public Object setVariable(int id, Object value) {
        synchronized (tree) {
            try {
                return tree.setVariable(id, value);
            } catch (JSONException | ObjectTree.RpcError e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /** Runs the steps while the stand-in is busy: the JSON-RPC calls made meanwhile are answered after them. */
    public void whileBusy(Runnable steps) {
        synchronized (tree) {
            steps.run();
        }
    }

    /** Queues a change message for the app's polling as the server's kernel sends it (e.g. a tree change). */
    public void queueMessage(int message, int sender, Object... data) {
        synchronized (tree) {
            try {
                tree.queue(message, sender, data);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    // ---------------------------------------------------------------- /api/

    private void api(HttpExchange ex, boolean secure) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !"/api/".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] auth = basic(ex.getRequestHeaders().getFirst("Authorization"));
        String method;
        JSONArray params;
        Object id;
        try {
            JSONObject request = new JSONObject(body);
            method = request.getString("method");
            params = request.optJSONArray("params") == null ? new JSONArray() : request.optJSONArray("params");
            id = request.opt("id");
        } catch (JSONException e) {
            send(ex, 200, "application/json; charset=utf-8", "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}");
            return;
        }
        synchronized (calls) { calls.add(new RpcCall(method, params, auth[1], secure)); }
        String response;
        synchronized (tree) {
            boolean allowed;
            try {
                allowed = method.equals("WFC_GetConfigurators") || tree.authorized(params.optInt(0), auth[0], auth[1]);
            } catch (JSONException e) {
                allowed = false;
            }
            response = allowed ? call(method, params, id) : null;
        }
        if (response == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"WebFront\"");
            send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", response);
    }

    /** Runs one method under the tree's lock; returns the JSON-RPC response text. */
    private String call(String method, JSONArray p, Object id) {
        JSONObject response = new JSONObject();
        try {
            response.put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id);
            try {
                Object result = switch (method) {
                    case "WFC_GetConfigurators" -> tree.configuratorList();
                    case "WFC_GetSnapshotEx" -> tree.snapshot(p.getInt(0), p.getInt(1));
                    case "WFC_GetSnapshot" -> tree.fullSnapshot(p.getInt(0));
                    case "WFC_GetSnapshotChangesEx" -> tree.changes(p.getInt(0), p.getInt(1), p.getInt(2));
                    case "WFC_Execute" -> tree.execute(p.getInt(0), p.getInt(1), p.getInt(2), p.opt(3));
                    case "WFC_RenderChart" -> tree.renderChart(p.getInt(0), p.getInt(1), p.getLong(2), p.getInt(3),
                            p.get(4) instanceof Boolean ? ((Boolean) p.get(4) ? 1 : 0) : p.getInt(4),
                            p.optBoolean(5), p.optBoolean(6), p.optInt(7), p.optInt(8));
                    case "WFC_GetLoggedValues" -> tree.loggedValues(p.getInt(0), p.getInt(1), p.optLong(2), p.optLong(3), p.optInt(4));
                    case "WFC_RegisterPNS" -> registerPns(p.getInt(0), p.optString(1), p.optString(2), p.optString(3), p.optString(4));
                    default -> throw new ObjectTree.RpcError("Method " + method + " does not exist");
                };
                response.put("result", result);
            } catch (ObjectTree.RpcError | JSONException e) {
                response.put("error", new JSONObject().put("code", -32603).put("message", String.valueOf(e.getMessage())));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response.toString();
    }

    /** The server device token for that device (the same on every call for it); records the registration. */
    private String registerPns(int configuratorID, String previousToken, String provider, String deviceToken, String model) throws JSONException {
        tree.configurator(configuratorID);
        synchronized (notifications) {
            String token = serverTokens.computeIfAbsent(deviceToken, d -> sha256(tree.serverName + ":" + d));
            notifications.computeIfAbsent(token, t -> new ArrayList<>());
            registrations.add(new PnsRegistration(configuratorID, previousToken, provider, deviceToken, model, token));
            return token;
        }
    }

    // ---------------------------------------------------------------- /wfc/<cfg>/proxy/<id>

    /** The MJPEG stream of a stream media: a JPEG part (with Content-Length) every 250 ms until the client leaves. */
    private void stream(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        int configuratorID, id;
        try {
            if (parts.length != 5 || !parts[3].equals("proxy"))
                throw new NumberFormatException();
            configuratorID = Integer.parseInt(parts[2]);
            id = Integer.parseInt(parts[4]);
        } catch (NumberFormatException e) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String[] auth = basic(ex.getRequestHeaders().getFirst("Authorization"));
        String query = query(ex, "authorization");
        if (query != null)
            auth = basic("Basic " + query);
        String name;
        synchronized (tree) {
            try {
                tree.configurator(configuratorID);
                if (!tree.isStream(id))
                    throw new ObjectTree.RpcError("no stream");
                if (!tree.authorized(configuratorID, auth[0], auth[1])) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"WebFront\"");
                    send(ex, 401, "text/plain", "Unauthorized");
                    return;
                }
            } catch (ObjectTree.RpcError | JSONException e) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            name = tree.name(id);
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(tree.zone);
        try {
            for (int frame = 0; running; frame++) {
                byte[] jpeg = MediaMaker.cameraFrame(name, frame, clock.format(Instant.now()));
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the stream, or the server stops
        }
    }

    // ---------------------------------------------------------------- /pns/messages (HTTPS)

    /** GET /pns/messages?tokens=[...]: [{"server": token, "messages": [{dateline, message, status}, newest first]}] for issued tokens. */
    private void pns(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod()) || !"/pns/messages".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        JSONArray result = new JSONArray();
        try {
            JSONArray tokens = new JSONArray(String.valueOf(query(ex, "tokens")));
            synchronized (notifications) {
                for (int i = 0; i < tokens.length(); i++) {
                    List<JSONObject> list = notifications.get(tokens.getString(i));
                    if (list == null)
                        continue;
                    JSONArray messages = new JSONArray();
                    for (int j = list.size() - 1; j >= 0; j--)
                        messages.put(list.get(j));
                    result.put(new JSONObject().put("server", tokens.getString(i)).put("messages", messages));
                }
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", "tokens must be a JSON array");
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", result.toString());
    }

    // ---------------------------------------------------------------- helpers

    private static HttpHandler guarded(HttpHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (Exception | Error e) {
                e.printStackTrace();
                try {
                    send(ex, 500, "text/plain", String.valueOf(e));
                } catch (IOException ignored) {
                    // headers already sent
                }
            } finally {
                ex.close();
            }
        };
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {user, password} from a Basic Authorization header, {null, null} without one. */
    private static String[] basic(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
            return new String[]{null, null};
        try {
            String pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? new String[]{pair, ""} : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return new String[]{null, null};
        }
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null)
            return null;
        for (String pair : raw.split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String key : new String[]{"http", "https", "ssdp", "data"})
            if (System.getProperty("standin." + key) != null)
                settings.put(key, System.getProperty("standin." + key));
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0)
                throw new IllegalArgumentException("expected key=value (http, https, ssdp, data): " + arg);
            settings.put(arg.substring(0, eq).replaceFirst("^--", ""), arg.substring(eq + 1));
        }
        StandInServer server = new StandInServer(Paths.get(settings.getOrDefault("data", "stubs/objects.json")),
                Integer.parseInt(settings.getOrDefault("http", "0")), Integer.parseInt(settings.getOrDefault("https", "0")),
                Integer.parseInt(settings.getOrDefault("ssdp", "0")));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("http=" + server.httpPort() + " https=" + server.httpsPort() + " ssdp=" + server.ssdpPort());
        System.out.flush();
        Thread.currentThread().join();
    }
}
