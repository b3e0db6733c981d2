/*
 * Sends JsonRpcRequest calls to the SettingsSteps server and to a small local HttpServer, and
 * checks how each kind of reply reaches a JsonRpcResponse. The Reply helper stores a call and
 * sends it as soon as the request reports it is ready. It records either the result or a failure
 * text made of the error code, a space and the message. Success and cancel set done, which await
 * polls for at most 5000 ms; requestDidFail only stores the text.
 */
package de.tordeza.library.http;

import com.sun.net.httpserver.HttpServer;

import de.tordeza.SettingsSteps;
import de.tordeza.library.R;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** How JsonRpcRequest and JsonRpcRequestTask report a reply: result, 401, 404, an error object, no result. */
@RunWith(RobolectricTestRunner.class)
public class JsonRpcRequestTest extends SettingsSteps {

    @Test
    public void reportsEachKindOfReply() throws Exception {
        ServerConnectionItem connection = connection("Home", "127.0.0.1", server.httpPort(), false, null);
        // WFC_GetConfigurators succeeds with an array of three entries from this server.
        assertEquals(3, ((JSONArray) send(new Reply(), connection, "WFC_GetConfigurators").result).length());
        // An unknown method comes back as an error object and is reported with code 0 and the
        // server's message.
        assertEquals("0 Method WFC_Nothing does not exist", send(new Reply(), connection, "WFC_Nothing").failure);

        ServerConfiguratorItem rooms = connection.getConfigurators().get(1);
        // With a wrong password on the second configurator, the reply is 401. It is reported as
        // the string resource ID of the authorization message with empty text, so only the
        // trailing space follows the number.
        rooms.setPassword("wrong");
        Reply unauthorized = new Reply();
        new JsonRpcRequest(rooms, unauthorized.with("WFC_GetSnapshotEx", 22222, 65535), 0);
        assertEquals(R.string.errormessage_authorization_required + " ", unauthorized.await().failure);

        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every reply on /api/ is valid JSON-RPC but holds neither a result nor an error.
        local.createContext("/api/", ex -> {
            byte[] body = "{\"jsonrpc\":\"2.0\",\"id\":1}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        local.start();
        try {
            String base = "http://127.0.0.1:" + local.getAddress().getPort();
            // A body with no result or error fails with the unknown-reply resource ID and empty
            // text. A path without a context gets a 404, which is reported as code 0 with a
            // host-not-found text.
            assertEquals(R.string.errormessage_jsonrpc_unknown + " ", send(new Reply(), base + "/api/").failure);
            assertEquals("0 Host not found error", send(new Reply(), base + "/none/").failure);
        } finally {
            // Stopped at once inside finally, so a failed assertion does not leave the port bound.
            local.stop(0);
        }
    }

    private static Reply send(Reply reply, ServerConnectionItem connection, String method) {
        new JsonRpcRequest(connection, reply.with(method), 0);
        return reply.await();
    }

    private static Reply send(Reply reply, String uri) {
        new JsonRpcRequest(uri, reply.with("WFC_GetConfigurators"), 0);
        return reply.await();
    }

    /** Sends the call when the request is ready and keeps what came back. */
    private static class Reply extends JsonRpcResponse {
        Object[] call;
        Object result;
        String failure;
        boolean done;

        /**
         * Keeps the method and its parameters, and returns itself so it can be handed straight to
         * the JsonRpcRequest constructor.
         */
        Reply with(Object... call) {
            this.call = call;
            return this;
        }

        Reply await() {
            until(5000, () -> done);
            return this;
        }

        @Override
        public void requestReady(JsonRpcRequest request) {
            request.execute(call);
        }

        @Override
        public void requestDidSucceed(JsonRpcRequest request, Object result) {
            this.result = result;
            done = true;
        }

        @Override
        public void requestDidFail(JsonRpcRequest request, int errorCode, String error) {
            // Leaves done unset.
            failure = errorCode + " " + error;
        }

        @Override
        public void requestCancelled(JsonRpcRequest request) {
            done = true;
        }
    }
}
