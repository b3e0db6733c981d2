/*
 * Sends one JSON-RPC 2.0 call by HTTP(S) POST as an Android AsyncTask and reports through a
 * JsonRpcResponse. The constructor picks the endpoint and registers with the response through
 * requestReady. execute(method, params...) builds the body in doInBackground and runs the exchange
 * in a JsonRpcRequestTask on an executor. Errors go through error(), which records an id and
 * message and cancels the task; onCancelled then forwards them before requestCancelled, while a
 * normal finish calls requestDidSucceed. HTTPS connections use the CustomTrustManager singleton
 * for both certificate and hostname checks.
 */
package de.tordeza.library.http;

import android.os.AsyncTask;
import android.util.Base64;

import de.tordeza.library.R;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class JsonRpcRequest extends AsyncTask<Object, String, Object> {

    String URI;
    String password;
    int senderID;
    JsonRpcResponse response;
    int errorId;
    String errorMessage;

    /**
     * The URI is used exactly as given, and no password is set here.
     */
    public JsonRpcRequest(String _URI, JsonRpcResponse _response, int _senderID) {
        response = _response;
        URI = _URI;
        senderID = _senderID;
        errorMessage = "";
        response.requestReady(this);
    }

    /**
     * Appends "/api/" to the scheme, host and port of the connection.
     */
    public JsonRpcRequest(ServerConnectionItem _connection, JsonRpcResponse _response, int _senderID) {
        response = _response;
        URI = makeConnectionString(_connection) + "/api/";
        senderID = _senderID;
        errorMessage = "";
        response.requestReady(this);
    }

    /**
     * Also takes the configurator's password, which goes into the Basic Authorization header.
     */
    public JsonRpcRequest(ServerConfiguratorItem _configurator, JsonRpcResponse _response, int _senderID) {
        response = _response;
        URI = makeConfiguratorString(_configurator);
        senderID = _senderID;
        password = _configurator.getPassword();
        errorMessage = "";
        response.requestReady(this);
    }

    public static String makeConnectionString(ServerConnectionItem _connection) {
        return((_connection.isUseSSL() ? "https://" : "http://") + _connection.getHost() + ":" + _connection.getPort());
    }

    public static String makeConfiguratorString(ServerConfiguratorItem _configurator) {
        return(makeConnectionString(_configurator.getConnection()) + "/api/");
    }

    @Override
    protected Object doInBackground(Object... params) {
        errorId = 0;
        errorMessage = "";
        String method = (String)params[0];
        JSONArray array = new JSONArray();
        JSONObject responseObject;
        long id = System.currentTimeMillis();
        for(int i = 1; i < params.length; i++)
            array.put(params[i]);
        JSONObject json = new JSONObject();
        try{
            json.put("jsonrpc", "2.0");
            json.put("method", method);
            json.put("params", array);
            json.put("id", id);
        } catch (JSONException ignored){
        }
        responseObject = null;
        try{
            URL url = new URL(URI);
            HttpURLConnection conn;
            conn = (url.getProtocol().toLowerCase().equals("https")) ? (HttpsURLConnection)url.openConnection() : (HttpURLConnection)url.openConnection();
            if(url.getProtocol().toLowerCase().equals("https"))
                CustomTrustManager.Instance().assignTrustManager((HttpsURLConnection)conn);

            // Allows 5 s to connect and 30 s to read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/json;  charset=utf-8");
            // Sends Basic auth with user "webfront"; NO_WRAP keeps the encoded value on one header
            // line.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(("webfront:" + password).getBytes(), Base64.NO_WRAP));

            ExecutorService executor = Executors.newCachedThreadPool();
            // The exchange runs on the executor so that cancelling this task can interrupt it
            // through the Future.
            Future<?> future = executor.submit(new JsonRpcRequestTask(conn, json, this));

            // Every 10 ms the future is cancelled if this task was cancelled; otherwise
            // future.get() blocks until it finishes, so the loop usually runs once.
            do {
                Thread.sleep(10);
                if(isCancelled())
                    future.cancel(true);
                else
                    responseObject = (JSONObject) future.get();
            } while(!future.isDone());
        } catch (Exception e) {
            // An exception caused by cancellation returns null quietly; any other is recorded
            // through error, which cancels the task.
            if(isCancelled())
                return(null);
            error(0, e.getLocalizedMessage());
        }
        if(isCancelled())
            return(null);
        // A JSON-RPC error object is turned into a failure using its message text.
        if(responseObject.has("error"))
            try{
                error(0, responseObject.getJSONObject("error").getString("message"));
            } catch(Exception e){
                error(0, e.getLocalizedMessage());
            }
        if(isCancelled())
            return(null);
        // The placeholder is only returned if no error cancelled the task; a missing result
        // reports the unknown-error string resource.
        Object result = new Object();
        if(!responseObject.has("result"))
            error(R.string.errormessage_jsonrpc_unknown, "");
        else
            try{
                result = responseObject.get("result");
            } catch(Exception e){
                error(0, e.getLocalizedMessage());
            }
        if(isCancelled())
            return(null);
        return (result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        response.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Object result) {
        if(isCancelled())
            return;
        response.requestDidSucceed(this, result);
    }

    @Override
    protected void onCancelled() {
        if(errorId == 0){
            if((errorMessage != null) && (!errorMessage.equals(""))){
                response.requestDidFail(this, errorId, errorMessage);
                errorId = 0;
                errorMessage = "";
            }
        } else {
            response.requestDidFail(this, errorId, errorMessage);
            errorId = 0;
            errorMessage = "";
        }
        response.requestCancelled(this);
        super.onCancelled();
    }

    /**
     * Cancels only once; later calls just overwrite the stored id and message before onCancelled
     * reads them.
     */
    public void error(int _error, String _errorMessage) {
        errorId = _error;
        errorMessage = _errorMessage;
        if(!this.isCancelled())
            this.cancel(true);
    }

    /**
     * Returns the id given at construction so a shared response can tell its requests apart.
     */
    public int getSender() {
        return(senderID);
    }
}
