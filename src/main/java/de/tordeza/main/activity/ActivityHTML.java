/*
 * Shows HTML content in a WebView added to this activity's content view, with the page's object
 * taken from a DBIntentHelper cache entry. onCreate reads the object, an optional title and
 * optional cached HTML, then calls loadHTMLContent, which prepends theme-coloured CSS and loads
 * the result against the server's connection URL. HTTP authentication challenges are answered
 * first with credentials the WebView has stored, once per host and realm, and after that through a
 * login dialog. SSL errors are checked on a background thread against CustomTrustManager. When the
 * activity finishes, its cache entries are removed.
 */
package de.tordeza.main.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.lang.reflect.Field;
import java.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHTML extends BroadcastActivity {
    /**
     * Holds this activity so that the anonymous listeners and the WebView client can reach it.
     */
    ActivityHTML context;
    IPSObject ipsObject;
    String htmlContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomTrustManager.checkForInit(this);

        getActionBar().setDisplayShowHomeEnabled(false);

        context = this;
        // The "transferObject" extra is a key into DBIntentHelper's cache, not the object itself;
        // onDestroy removes the entry under the same key.
        ipsObject = (IPSObject) DBIntentHelper.readObject(context, getIntent().getExtras().getString("transferObject"));

        String customTitle = getIntent().getExtras().getString("title");
        if (customTitle!=null)
            setTitle(customTitle);

        // HTML is read from the cache only when the extra is present, so htmlContent can stay null
        // here.
        if (getIntent().getExtras().containsKey("transferHTMLContent"))
            htmlContent = DBIntentHelper.readString(context, getIntent().getExtras().getString("transferHTMLContent"));

        // This runs after the cache read, so a variable's value replaces any transferred HTML.
        if (ipsObject.getObjectType() == IPSObject.IPSObjectType.otVariable)
            htmlContent = ((IPSVariable) ipsObject).getValue().toString();

        // The layout must be set before loadHTMLContent, which looks up R.id.content_view to
        // attach the WebView.
        setContentView(R.layout.activity_background);
        loadHTMLContent(htmlContent);

        CustomTrustManager.setInvalidListenerDialog(context);
        CustomTrustManager.setMismatchListenerDialog(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Entries are kept when the system recreates the activity, so the new instance can read
        // the same keys again.
        if (this.isFinishing()) {//Test if onDestroy() was called by system or by user interaction
            // Remove cached data if present
            DBIntentHelper.remove(this, getIntent().getExtras().getString("transferObject"));
            DBIntentHelper.remove(this, getIntent().getExtras().getString("transferHTMLContent"));
        }
    }

    //--------------------------------------------------------------------------------------------
    //------------------------- HTML CONTENT -----------------------------------------------------
    //--------------------------------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void loadHTMLContent(String content) {
        // Records each host and realm pair that has already been answered, as JSON objects with
        // "host" and "realm"; it lives as long as this WebView's client, so stored credentials are
        // offered only once per pair.
        final JSONArray triedAuthRequest = new JSONArray();
        final LayoutInflater inflater = LayoutInflater.from(context);

        final WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new SSLTolerantWebViewClient() {


            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.errormessage_authorization_required));
                boolean authTried = false;
                try {
                    // This is a linear scan, and a pair may appear more than once because the
                    // dialog branch appends it as well.
                    for (int i = 0; i < triedAuthRequest.length(); i++) {
                        JSONObject triedRequest = triedAuthRequest.getJSONObject(i);

                        if (triedRequest.getString("host").equals(host) && triedRequest.getString("realm").equals(realm)) {
                            authTried = true;
                        }
                    }
                    // Stored credentials are tried once, otherwise the user is asked
                    String[] storedCredentials = webView.getHttpAuthUsernamePassword(host, realm);
                    // For example, on the first challenge for host h and realm r with stored
                    // credentials, the pair is recorded and the credentials are sent. If the
                    // server challenges again, the pair is found, and the dialog is shown.
                    if (authTried == false && storedCredentials != null) {
                        JSONObject triedRequest = new JSONObject();
                        triedRequest.put("host", host);
                        triedRequest.put("realm", realm);
                        triedAuthRequest.put(triedRequest);
                        handler.proceed(storedCredentials[0], storedCredentials[1]);
                    } else {
                        final View passwordPrompt = inflater.inflate(R.layout.activity_html_loginprompt, null);
                        TextView tvHost = (TextView) passwordPrompt.findViewById(R.id.html_login_host);
                        // The label in the prompt shows the realm, not the host.
                        tvHost.setText(realm);
                        builder.setView(passwordPrompt)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        EditText etUser = (EditText) passwordPrompt.findViewById(R.id.html_login_user);
                                        EditText etPassword = (EditText) passwordPrompt.findViewById(R.id.html_login_password);

                                        try {
                                            JSONObject triedRequest = new JSONObject();
                                            triedRequest.put("host", host);
                                            triedRequest.put("realm", realm);
                                            triedAuthRequest.put(triedRequest);

                                        } catch (JSONException e) {
                                        }
                                        // Credentials are saved in the WebView's store before
                                        // proceeding, so a later instance of this screen, which
                                        // starts with an empty list, tries them once
                                        // automatically.
                                        webView.setHttpAuthUsernamePassword(host, realm, etUser.getText().toString(), etPassword.getText().toString());
                                        handler.proceed(etUser.getText().toString(), etPassword.getText().toString());
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                } catch (JSONException e) {
                }
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The connection string is the base URL, so relative links and resources in the content
        // resolve against the server; no history URL is set.
        webView.loadDataWithBaseURL(
                JsonRpcRequest.makeConnectionString(ipsObject.getProxy().getConfigurator().getConnection()),
                PatchHTMLResult(content), "text/html", "UTF-8", null);
        ((ViewGroup) findViewById(R.id.content_view)).addView(webView);
    }

    /**
     * Prepends a style block to the HTML and fills its two %s placeholders with theme colours.
     * Because the block comes first, rules of equal specificity in the page itself come later and
     * take precedence.
     */
    public String PatchHTMLResult(String html) {
        String css = "<style type=\"text/css\">" +
                "html, body{" +
                "    font: normal 14px verdana;" +
                "    color: %s;" +
                "}" +
                "a:link, a:visited, a:active, a:hover{" +
                "    color: %s;" +
                "    text-decoration: none;" +
                "}" +
                "</style>";

        // The first placeholder takes the body text colour and the second the link colour.
        css = String.format(css, Theme.getString(context, R.attr.web_body_text), Theme.getString(context, R.attr.web_body_link));

        return css + html;
    }


    /**
     * Decides each SSL error through CustomTrustManager instead of always cancelling.
     */
    class SSLTolerantWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            // The check runs on a new thread, and the handler is answered from that thread.
            new Thread(new Runnable() {
                public void run() {
                    boolean isValid = false;

                    // Only untrusted and host-mismatch errors are checked; for any other primary
                    // error isValid stays false and the load is cancelled.
                    if (error.getPrimaryError() == SslError.SSL_UNTRUSTED || error.getPrimaryError() == SslError.SSL_IDMISMATCH) {
                        try {
                            SslCertificate sslCertificate = error.getCertificate();
                            // Reads the X509Certificate from SslCertificate's private field by
                            // reflection. If the field is missing or any step throws, isValid
                            // stays false.
                            Field field = sslCertificate.getClass().getDeclaredField("mX509Certificate");
                            field.setAccessible(true);
                            X509Certificate x509Certificate = (X509Certificate) field.get(sslCertificate);

                            // If checkServerTrusted throws, verifyCertificate is skipped and the
                            // request is cancelled.
                            CustomTrustManager.Instance().checkServerTrusted(new X509Certificate[]{
                                    x509Certificate
                            }, "generic");

                            // The outcome depends on both the failing URL and the certificate.
                            isValid = CustomTrustManager.Instance().verifyCertificate(error.getUrl(), x509Certificate);
                        } catch (final Exception e) {
                        }
                    }

                    if (isValid)
                        handler.proceed();
                    else
                        handler.cancel();
                }
            }).start();
        }

    }

}
