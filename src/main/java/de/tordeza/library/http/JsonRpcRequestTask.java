/*
 * Sends one JSON request over an already opened HTTP connection and turns the reply into a JSON
 * object, reporting failures through the callback's error method rather than throwing. A 200 reply
 * is parsed from the input stream, and 401 reports an authorization message. A 404 or an
 * unreadable error body becomes an exception, while any other status whose error body parses is
 * returned like a success. Every path that reports an error returns null.
 */
package de.tordeza.library.http;

import de.tordeza.library.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Ein asynchroner Task für Anfragen an den JSON-RPC-Server.
 */
public class JsonRpcRequestTask implements Callable<JSONObject> {
	HttpURLConnection connection;
	JSONObject request;
	JsonRpcRequest callback;

	public JsonRpcRequestTask(HttpURLConnection connection, JSONObject request, JsonRpcRequest callback) {
		super();

		this.connection = connection;
		this.request = request;
		this.callback = callback;
	}

	@Override
	public JSONObject call() throws Exception {
		JSONObject result = null;

		try {
			// The body must be fully written before getResponseCode, which completes the exchange.
			Writer writer = new BufferedWriter(new OutputStreamWriter((connection.getOutputStream()), "UTF-8"));
			writer.write(request.toString());
			writer.flush();
			writer.close();

			int responseCode = connection.getResponseCode();
			String response = "";

			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String responseLine;
				while ((responseLine = streamReader.readLine()) != null)
					response += responseLine;

				// A reply that is valid JSON but not an object fails the cast and is reported with
				// code 0.
				result = (JSONObject) new JSONTokener(response).nextValue();
			} else {
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					callback.error(R.string.errormessage_authorization_required, "");
					return null;
				}

				// Caught by the outer handler, so the callback receives code 0 and this message.
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
					throw new SocketException("Host not found error");

				try {
					BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

					String responseLine;
					while ((responseLine = streamReader.readLine()) != null)
						response += responseLine;

					result = (JSONObject) new JSONTokener(response).nextValue();
				} catch (Exception e) {
					throw new IOException("Response Code: "  + connection.getResponseCode());
				}
			}

		} catch (Exception e) {
			callback.error(0, e.getLocalizedMessage());
			return null;
		}

		return result;
	}
}
