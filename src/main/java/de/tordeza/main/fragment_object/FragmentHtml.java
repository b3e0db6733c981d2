/*
 * Shows HTML content in a WebView that is created at runtime and added to the content_view
 * container. The HTML is taken from the fragment's result string, or from the object's value when
 * the object is a variable, which then overrides the result. Before loading, a style block with
 * the theme's text and link colours is prefixed, and the connection address is used as the base
 * URL. HTTP auth challenges first proceed with any credentials the WebView has saved and prompt
 * the user on later challenges for the same host and realm. Non-network links are handed to other
 * apps, and certain SSL errors are decided by a custom trust manager on a worker thread.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.lang.reflect.Field;
import java.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHtml extends FragmentExt {
    String htmlContent;
    private Activity contextActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_html, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run after the view exists, since loadHTMLContent adds the WebView to getView().
        loadHTMLContent(htmlContent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contextActivity = getActivity();
        if (this.result != null && !this.result.equals("")) {
            htmlContent = this.result;
        }
        // A variable's value wins over any result string set just above.
        if (object.getObjectType() == IPSObject.IPSObjectType.otVariable) {
            htmlContent = ((IPSVariable)object).getValue().toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.actionBarHelper.setTitle(title);
        this.actionBarHelper.setIcon(0);
    }

    private void loadHTMLContent(String htmlContent) {
        final WebView web;
        final JSONArray triedAuthRequest;
        final LayoutInflater inflater;

        // Records each host and realm pair already answered; it lives as long as this one WebView,
        // so a fresh load starts with stored credentials again.
        triedAuthRequest = new JSONArray();
        inflater = LayoutInflater.from(contextActivity);
        web = new WebView(contextActivity);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.setWebViewClient(new SSLTolerantWebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                JSONObject jsonObject;
                AlertDialog.Builder alert;
                Boolean alreadyTried;

                alert = new AlertDialog.Builder(contextActivity);
                alert.setTitle(contextActivity.getString(R.string.errormessage_authorization_required));

                alreadyTried = false;
                try {
                    // Scans every entry without stopping early; a single match is enough to mark
                    // the pair as tried.
                    for (int i = 0; i < triedAuthRequest.length(); i++) {
                        jsonObject = triedAuthRequest.getJSONObject(i);
                        if (jsonObject.getString("host").equals(host) && jsonObject.getString("realm").equals(realm)) {
                            alreadyTried = true;
                        }
                    }
                    if (!alreadyTried) {
                        // First attempt for this host/realm: use stored credentials without prompting
                        jsonObject = new JSONObject();
                        jsonObject.put("host", host);
                        jsonObject.put("realm", realm);
                        triedAuthRequest.put(jsonObject);

                        // Returns null when the WebView has nothing saved for this pair, in which
                        // case it proceeds with empty user and password strings.
                        String[] credentials = web.getHttpAuthUsernamePassword(host, realm);
                        String user = "", password = "";
                        if (credentials != null && credentials.length >= 2) {
                            user = credentials[0];
                            password = credentials[1];
                        }
                        handler.proceed(user, password);
                    } else {
                        // Second and later challenges for the same pair reach this branch; the
                        // realm, not the host, is shown in the prompt's host field.
                        final View passwordPrompt = inflater.inflate(R.layout.activity_html_loginprompt, null);
                        ((TextView)passwordPrompt.findViewById(R.id.html_login_host)).setText(realm);

                        alert.setView(passwordPrompt)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        EditText userField = (EditText) passwordPrompt.findViewById(R.id.html_login_user);
                                        EditText passwordField = (EditText) passwordPrompt.findViewById(R.id.html_login_password);

                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("host", host);
                                            jsonObject.put("realm", realm);
                                            // The pair may already be listed, but the scan only
                                            // checks for membership, so a duplicate entry changes
                                            // nothing.
                                            triedAuthRequest.put(jsonObject);
                                        } catch (JSONException e) {

                                        }

                                        // Saving the entered credentials lets the first automatic
                                        // attempt of a later load pick them up through
                                        // getHttpAuthUsernamePassword.
                                        web.setHttpAuthUsernamePassword(host, realm, userField.getText().toString(), passwordField.getText().toString());

                                        handler.proceed(userField.getText().toString(), passwordField.getText().toString());
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https links itself; other
                // schemes, such as mail or phone links, go to ACTION_VIEW.
                if (URLUtil.isNetworkUrl(url)) {
                    return false;
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // When no app handles the link, the exception is logged and true is still
                        // returned, so the WebView does not try to load it.
                        Log.e("de.tordeza.mobile", "App not found for URL", e.fillInStackTrace());
                    }
                    return true;
                }
            }
        });

        web.getSettings().setJavaScriptEnabled(true);

        // The connection string serves as the base URL so that relative links and resources in the
        // content resolve against the server.
        web.loadDataWithBaseURL(JsonRpcRequest.makeConnectionString(object.getProxy().getConfigurator().getConnection()), PatchHTMLResult(htmlContent), "text/html", "UTF-8", null);

        ((ViewGroup)getView().findViewById(R.id.content_view)).addView(web);
    }

    public String PatchHTMLResult(String htmlContent) {
        String htmlString;

        // The two %s placeholders take the theme's body text colour and link colour, and the style
        // block comes before the content.
        htmlString = String.format("<style type=\"text/css\">html, body{    font: normal 14px verdana;    color: %s;}a:link, a:visited, a:active, a:hover{    color: %s;    text-decoration: none;}</style>",
                Theme.getString(contextActivity, R.attr.web_body_text),
                Theme.getString(contextActivity, R.attr.web_body_link));

        return htmlString + htmlContent;
    }

    @Override
    public void ActionBarClickListener(View view) {

    }

    class SSLTolerantWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            // Certificate checking runs on a new thread, and the handler is answered from that
            // thread once the check ends.
            new Thread(new Runnable() {
                public void run() {
                    X509Certificate cert;
                    boolean validCert;

                    validCert = false;

                    // Only host-mismatch and untrusted errors are checked; any other primary error
                    // leaves validCert false and the load is cancelled.
                    if (error.getPrimaryError() == SslError.SSL_IDMISMATCH || error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
                        try {
                            SslCertificate sslCert = error.getCertificate();

                            // SslCertificate does not expose the X509 certificate publicly, so read the hidden field
                            Field f = sslCert.getClass().getDeclaredField("mX509Certificate");
                            f.setAccessible(true);
                            cert = (X509Certificate)f.get(sslCert);

                            // checkServerTrusted throws when the certificate is not accepted,
                            // which the catch turns into false; if it passes, verifyCertificate
                            // for the error's URL must also return true.
                            CustomTrustManager.Instance().checkServerTrusted(new X509Certificate[] {cert}, "generic");
                            validCert = CustomTrustManager.Instance().verifyCertificate(error.getUrl(), cert);
                        } catch (Exception e) {
                            validCert = false;
                        }
                    }
                    if (validCert) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }
            }).start();
        }
    }
}
