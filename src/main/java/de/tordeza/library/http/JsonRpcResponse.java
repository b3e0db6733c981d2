package de.tordeza.library.http;

/**
 * Abstrakte Klasse zum Empfangen von Antworten auf JSON-RPC-Anfragen. Kann als anonyme Klasse implementiert werden.
 *
 */
public abstract class JsonRpcResponse {
	/**
	 * All callbacks do nothing by default, so an anonymous subclass overrides only the ones it
	 * needs.
	 */
	public void onProgressUpdate(String[] progress) {;}
	public void requestDidFail(final JsonRpcRequest request, int errorCode, String error) {;}
	public void requestDidSucceed(final JsonRpcRequest request, final Object result) {;}
	public void requestReady(final JsonRpcRequest request) {;}
	public void requestCancelled(final JsonRpcRequest request) {;}
}
