/*
 * Decides whether a TLS server is trusted on Android and whether its certificate fits the
 * requested hostname. A server chain is checked first against the platform's default trust
 * manager, then against a local BKS key store of certificates the user accepted, and last by
 * asking the user through a listener. The listener runs on the main thread while the network
 * thread polls dialogResult. Hostnames are matched against SAN and CN entries (including a
 * one-label wildcard form), then against a persisted host-to-certificate map, then by a mismatch
 * prompt. The dialogs report back through setDialogResult on the singleton. The singleton
 * therefore needs a directory (checkForInit or initSingletonWithDir) and listeners before
 * connecting, or nothing is persisted and no prompt appears.
 */
package de.tordeza.library.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.tordeza.library.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager, HostnameVerifier {
    /**
     * Lazily created by Instance() with an empty directory if nothing initialised it first, in
     * which case both store files stay null.
     */
    private static CustomTrustManager instance = null;

    /**
     * Both listeners are invoked through a Handler on the main looper, never on the handshake
     * thread.
     */
    private OnInvalidListener mInvalidListener;
    private OnMismatchListener mMismatchListener;

    /**
     * Null when the directory is empty; checkServerTrusted and verifyCertificate then reject
     * instead of prompting, and the save methods write nothing.
     */
    File ipsCertStoreFile;
    File ipsHostStoreFile;
    String ipsCertStoreName = "IPSCertStore.BKS";
    /**
     * Used both to load and to store the local key store file, so changing it makes an existing
     * file unreadable with the new value.
     */
    String ipsCertStorePass = "IPSKeyStorePass";
    String ipsHostStoreName = "IPSHostStore.BKS";

    KeyStore localKeyStore;
    /**
     * Keys are hostnames, optionally prefixed with ONCE_, mapped to the exact certificate the user
     * accepted for that name; persisted by Java serialization.
     */
    Map<String,X509Certificate> hostMap;

    /**
     * Volatile because dialog buttons write it on the main thread while a network thread spins on
     * it; null means the prompt is still open.
     */
    private volatile DialogResult dialogResult;

    /**
     * Comes from an SSLContext whose only trust manager is this object, so every handshake on a
     * connection using it goes through checkServerTrusted.
     */
    SSLSocketFactory socketFactory;
    /**
     * Built from a factory initialised with a null key store, which gives the platform's system CA
     * set.
     */
    X509TrustManager defaultTrustManager;
    /**
     * Built over localKeyStore and rebuilt by updateLocalTrustManager after each change to the
     * store, so newly accepted certificates take effect.
     */
    X509TrustManager localTrustManager;

    /**
     * Outcome of a prompt: ClosedNoStore rejects, ClosedStore keeps the certificate permanently,
     * ClosedStoreOnce keeps it under a ONCE_ name that revokeTemporaryPermissions removes.
     */
    public enum DialogResult {
        ClosedNoStore,
        ClosedStore,
        ClosedStoreOnce
    }

    public static interface OnInvalidListener {
        public void showInvalidDialog(final X509Certificate[] chain);
    }

    public static interface OnMismatchListener {
        public void showMismatchDialog(final String hostname, final X509Certificate certificate);
    }

    public void setInvalidListener(OnInvalidListener listener) {
        mInvalidListener = listener;
    }

    public void setMismatchListener(OnMismatchListener listener) {
        this.mMismatchListener = listener;
    }

    /**
     * Not synchronized; the first caller decides the instance, and an instance created here cannot
     * persist or prompt.
     */
    public static CustomTrustManager Instance() {
        if (instance == null)
            instance = new CustomTrustManager("");
        return instance;
    }

    /**
     * Only creates the singleton when none exists, so an instance made earlier by Instance() with
     * no directory is kept as is.
     */
    public static void checkForInit(Context context) {
        if (instance == null) {
            initSingletonWithDir(context.getFilesDir().getAbsolutePath());
        }
    }

    /**
     * Replaces any existing instance unconditionally, dropping listeners that were set on the old
     * one.
     */
    public static void initSingletonWithDir(String directory) {
        instance = new CustomTrustManager(directory);
    }

    /**
     * Any failure during setup is ignored, which can leave the trust managers, key store or host
     * map null.
     */
    public CustomTrustManager(String directory) {
        super();

        if(!directory.equals("")){
            ipsCertStoreFile = new File(directory, ipsCertStoreName);
            ipsHostStoreFile = new File(directory, ipsHostStoreName);
        }

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Registering this object before the other fields are set is harmless, because the
            // context only calls it during a later handshake.
            sslContext.init(null, new TrustManager[]{this}, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            for(TrustManager tm : trustManagerFactory.getTrustManagers()){
                if(tm instanceof X509TrustManager){
                    defaultTrustManager = (X509TrustManager) tm;
                    break;
                }
            }

            // The key store is created empty, then filled from the file or initialised with no
            // data if no file exists.
            localKeyStore = KeyStore.getInstance("BKS");
            loadLocalKeyStore();
            // The same factory is re-initialised with the local store, replacing the system CA set
            // for the second lookup.
            trustManagerFactory.init(localKeyStore);
            for(TrustManager tm : trustManagerFactory.getTrustManagers()){
                if(tm instanceof X509TrustManager){
                    localTrustManager = (X509TrustManager) tm;
                    break;
                }
            }

            loadHostMap();

        } catch (Exception ignored) {
        }
    }

    /**
     * Each setter's failure is ignored on its own, so a failed socket-factory call still lets the
     * hostname verifier be installed.
     */
    public void assignTrustManager(HttpsURLConnection conn){
        try{
            conn.setSSLSocketFactory(socketFactory);
        } catch (Exception ignored) {}
        try {
            conn.setHostnameVerifier(this);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the live map, so edits through it are only saved when another method here calls
     * saveHostMap.
     */
    public Map<String, X509Certificate> getHostMap(){
        return hostMap;
    }

    public KeyStore getLocalKeyStore(){
        return localKeyStore;
    }

    /**
     * Finds the alias by certificate, deletes it, writes the file and rebuilds the local trust
     * manager; any error, such as an unknown certificate, is ignored.
     */
    public void removeCertificate(X509Certificate certificate){
        try {
            localKeyStore.deleteEntry(localKeyStore.getCertificateAlias(certificate));
            saveLocalKeyStore();
            updateLocalTrustManager();
        } catch (Exception ignored) {}
    }

    public void removeHost(String hostname){
        try {
            hostMap.remove(hostname);
            saveHostMap();
        } catch (Exception ignored) {}
    }

    /**
     * Reloading replaces the in-memory entries with the file's contents; the trust manager is
     * rebuilt so it matches.
     */
    public void rereadLocalTrustManager(){
        try {
            loadLocalKeyStore();
            updateLocalTrustManager();
        } catch (Exception ignored) {}
    }

    public void rereadHostMap(){
        loadHostMap();
    }

    /**
     * Clears every ONCE_ entry from both stores and saves both. Collections.list copies the
     * aliases first, so deleting entries does not disturb the loop; the map uses Iterator.remove
     * for the same reason.
     */
    public void revokeTemporaryPermissions(){
        try {
            for (String alias : Collections.list(localKeyStore.aliases()))
                if (alias.startsWith("ONCE_"))
                    localKeyStore.deleteEntry(alias);
            saveLocalKeyStore();
            updateLocalTrustManager();
            for (Iterator<String> hostnames = hostMap.keySet().iterator(); hostnames.hasNext(); )
                if (hostnames.next().startsWith("ONCE_"))
                    hostnames.remove();
            saveHostMap();
        } catch (Exception ignored) {}
    }

    /**
     * Called from the dialog buttons; any non-null value ends the wait loop in checkServerTrusted
     * or verifyCertificate.
     */
    public void setDialogResult(DialogResult result) {
        dialogResult = result;
    }

    /**
     * A failed load of an existing file is ignored, and the stream is closed either way.
     */
    private void loadLocalKeyStore(){
        try{
            if(ipsCertStoreFile != null && ipsCertStoreFile.exists()){
                FileInputStream kIn = new FileInputStream(ipsCertStoreFile);
                try {
                    localKeyStore.load(kIn, ipsCertStorePass.toCharArray());
                } catch (Exception ignored) {}
                finally {
                    kIn.close();
                }
            } else {
                localKeyStore.load(null);
            }
        } catch(Exception ignored) {}
    }

    /**
     * If the file exists but cannot be read, hostMap keeps its previous value, which is null on
     * the first load.
     */
    @SuppressWarnings("unchecked")
    private void loadHostMap(){
        try {
            if (ipsHostStoreFile != null && ipsHostStoreFile.exists()){
                FileInputStream hIn = new FileInputStream(ipsHostStoreFile);

                try {
                    ObjectInputStream hOIn = new ObjectInputStream(hIn);
                    hostMap = (Map<String,X509Certificate>)hOIn.readObject();
                    hOIn.close();
                } catch (Exception ignored) {}
                finally {
                    hIn.close();
                }
            } else {
                hostMap = new HashMap<>();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rewrites the whole file from the in-memory store; nothing is written when no directory was
     * given.
     */
    private void saveLocalKeyStore(){
        try {
            if (ipsCertStoreFile != null) {
                if (!ipsCertStoreFile.exists()) ipsCertStoreFile.createNewFile();
                FileOutputStream kOut = new FileOutputStream(ipsCertStoreFile);

                try {
                    localKeyStore.store(kOut, ipsCertStorePass.toCharArray());
                } catch (Exception ignored) {}
                finally {
                    kOut.close();
                }
            }
        } catch (Exception ignored) {}

    }

    /**
     * Serializes the whole map over the existing file, so the file always mirrors the in-memory
     * map at the time of the call.
     */
    private void saveHostMap(){
        try {
            if (ipsHostStoreFile != null) {
                if (!ipsHostStoreFile.exists()) ipsHostStoreFile.createNewFile();
                FileOutputStream hOut = new FileOutputStream(ipsHostStoreFile);
                try {
                    ObjectOutputStream hOOut = new ObjectOutputStream(hOut);
                    hOOut.writeObject(hostMap);
                    hOOut.close();
                } catch (Exception ignored) {}
                finally {
                    hOut.close();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Propagates factory errors so callers' own catch blocks decide what happens.
     */
    private void updateLocalTrustManager() throws Exception{
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(localKeyStore);
        for(TrustManager tm : trustManagerFactory.getTrustManagers()){
            if(tm instanceof X509TrustManager){
                localTrustManager = (X509TrustManager) tm;
                break;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    /**
     * Synchronized on the singleton, as verifyCertificate is, so only one prompt is open at a time
     * and the shared dialogResult has a single waiter.
     */
    @Override
    public synchronized void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException{
        try {
            // The system CAs are tried first; only their rejection leads to the local store.
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch(CertificateException e) {
            try {
                localTrustManager.checkServerTrusted(chain, authType);
            } catch(CertificateException e1) {
                // Without a listener or a directory there is no way to ask or remember, so the
                // chain is rejected.
                if(mInvalidListener == null || ipsCertStoreFile == null)
                    throw new CertificateException();
                // Cleared before posting so that a result left over from an earlier prompt does
                // not end this wait at once.
                dialogResult = null;

                Runnable showInvalidDialogRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mInvalidListener.showInvalidDialog(chain);
                    }
                };

                // The dialog has to be shown on the main thread; this method must therefore run
                // off it, since the loop below would keep the posted runnable from ever running.
                Handler showInvalidDialogHandler = new Handler(Looper.getMainLooper());
                showInvalidDialogHandler.post(showInvalidDialogRunnable);

                // Polls every 100 ms with no timeout; interrupts are swallowed, so only
                // setDialogResult ends the wait.
                while(dialogResult == null){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {}
                }
                if(dialogResult == DialogResult.ClosedNoStore) {
                    throw e1;
                } else {
                    try {
                        // Stores every certificate of the chain, not only the leaf, under an alias
                        // made from its signature and subject, prefixed ONCE_ for a one-time
                        // choice.
                        for (X509Certificate cert : chain)
                            localKeyStore.setCertificateEntry((dialogResult == DialogResult.ClosedStoreOnce ? "ONCE_" : "") + cert.getSignature().toString() + "_" + cert.getSubjectDN().getName(), cert);
                        saveLocalKeyStore();
                        updateLocalTrustManager();
                        // Re-checks the chain against the rebuilt store. A CertificateException
                        // here still rejects, while any other exception is ignored and the method
                        // returns normally, which accepts the chain.
                        localTrustManager.checkServerTrusted(chain, authType);
                    } catch (CertificateException e2) {
                        throw e2;
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    //Override HostnameVerifier methods:
    public boolean verify(String hostname, SSLSession session){
        try {
            return (verifyCertificate(hostname, (X509Certificate) session.getPeerCertificates()[0]));
        } catch (Exception ignored) {
            return (false);
        }
    }

    /**
     * The regex turns the hostname into a one-level wildcard when it has at least three labels:
     * "api.example.com" becomes "*.example.com", while "example.com" does not match and stays
     * unchanged. A SAN or CN equal to either form is accepted.
     */
    public synchronized boolean verifyCertificate(final String _hostname, final X509Certificate _certificate) {
        try {
            String ONCE_ = "ONCE_";
            String hostnameAlternation = _hostname.replaceFirst("^[^\\.]+(\\.[^\\.]+\\.+.*)","*" + "$" + "1");
            // Each SAN entry is a list of type and value; index 1 holds the name that is compared.
            if(_certificate.getSubjectAlternativeNames() != null)
                for(Collection<?> names : _certificate.getSubjectAlternativeNames())
                    if((names.toArray()[1].equals(_hostname)) || (names.toArray()[1].equals(hostnameAlternation)))
                        return(true);
            // Falls back to the subject CN from the parsed DN when no SAN matches.
            Map<String, String> certificateSubject = x509CertificateToMap(_certificate);
            if((certificateSubject.containsKey("SubjectCN")) && ((certificateSubject.get("SubjectCN").equals(_hostname)) || (certificateSubject.get("SubjectCN").equals(hostnameAlternation))))
                return(true);
            // Accepts when this exact certificate was stored earlier for the hostname, either
            // permanently or under the ONCE_ key.
            if(((hostMap.containsKey(_hostname)) && (hostMap.get(_hostname).equals(_certificate))) || ((hostMap.containsKey(ONCE_ + _hostname) && (hostMap.get(ONCE_ + _hostname).equals(_certificate)))))
                return(true);
            // Prompts only when a listener and a directory exist; otherwise control falls through
            // to false.
            if(mMismatchListener != null && ipsHostStoreFile != null){
                dialogResult = null;
                Runnable showMismatchDialogRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mMismatchListener.showMismatchDialog(_hostname, _certificate);
                    }
                };

                Handler showMismatchDialogHandler = new Handler(Looper.getMainLooper());
                showMismatchDialogHandler.post(showMismatchDialogRunnable);

                while(dialogResult == null){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {}
                }
                // Both ClosedStore and ClosedStoreOnce accept; the choice only decides whether the
                // key carries the ONCE_ prefix.
                if(dialogResult != DialogResult.ClosedNoStore){
                    hostMap.put((dialogResult == DialogResult.ClosedStoreOnce ? ONCE_ : "") + _hostname, _certificate);
                    saveHostMap();
                    return(true);
                }
            }
        } catch (Exception ignored) {}
        // Reached after a rejected prompt, when no prompt is possible, or after any exception
        // above.
        return(false);
    }

    /**
     * Builds HTML: an optional host-mismatch line from a string resource, then for each
     * certificate a bold, underlined heading (CN, else OU, else blank) followed by OU, O, L, S and
     * C lines. Certificates are separated by a blank line. Padding is 10 dp converted to pixels
     * and rounded, e.g. density 2.0 gives 20.5, cast to 20.
     */
    public static TextView certChainAndHostToTextView(X509Certificate[] chain, String hostname, final Context context) {
        String certificateSubjectList = "";
        if(!hostname.equals(""))
            certificateSubjectList += String.format(context.getText(R.string.connection_ssl_dialog_host_mismatch).toString(), hostname);
        for(X509Certificate certificate : chain) {

            Map<String, String> certificateSubject = x509CertificateToMap(certificate);
            if(!certificateSubjectList.equals(""))
                certificateSubjectList += "<br><br>";
            certificateSubjectList += String.format("<b><u>%s</u></b><br>",
                    certificateSubject.containsKey("SubjectCN") ? certificateSubject.get("SubjectCN") :
                            certificateSubject.containsKey("SubjectOU") ? certificateSubject.get("SubjectOU") : "");
            if(certificateSubject.containsKey("SubjectOU"))
                certificateSubjectList += String.format("OU: %s<br>", certificateSubject.get("SubjectOU"));
            if(certificateSubject.containsKey("SubjectO"))
                certificateSubjectList += String.format("U:&nbsp;&nbsp;%s<br>", certificateSubject.get("SubjectO"));
            if(certificateSubject.containsKey("SubjectL"))
                certificateSubjectList += String.format("L:&nbsp;&nbsp;%s<br>", certificateSubject.get("SubjectL"));
            if(certificateSubject.containsKey("SubjectS"))
                certificateSubjectList += String.format("S:&nbsp;&nbsp;%s<br>", certificateSubject.get("SubjectS"));
            if(certificateSubject.containsKey("SubjectC"))
                certificateSubjectList += String.format("C:&nbsp;&nbsp;%s", certificateSubject.get("SubjectC"));
        }
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(linearLayoutParams);
        int padding = (int)(10 * context.getResources().getDisplayMetrics().density + 0.5f);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setText(Html.fromHtml(certificateSubjectList));
        return(textView);
    }

    /**
     * Arrays.asList is backed by the array, so reversing the list reverses pieces in place:
     * "CN=a,O=b,C=c" becomes "C=c, O=b, CN=a".
     */
    public static String reverseDN(String DN) {
        String[] pieces = DN.split(",");

        Collections.reverse(Arrays.asList(pieces));
        return(TextUtils.join(", ", pieces));
    }

    /**
     * Installs a listener on the current singleton that shows the certificate chain in a
     * scrollable dialog. All three buttons and cancelling call setDialogResult, which is what
     * releases the waiting handshake thread. The context must be one that can show dialogs.
     */
    public static void setInvalidListenerDialog(final Context _context) {
        Instance().setInvalidListener(new CustomTrustManager.OnInvalidListener() {
            @Override
            public void showInvalidDialog(X509Certificate[] chain) {
                ScrollView alertView = new ScrollView(_context);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                alertView.setLayoutParams(linearLayoutParams);
                alertView.addView(certChainAndHostToTextView(chain, "", _context));
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
                alertDialog.setTitle(R.string.connection_ssl_dialog_title_cert)
                        .setView(alertView)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomTrustManager.Instance().setDialogResult(CustomTrustManager.DialogResult.ClosedNoStore);
                            }
                        })
                        .setNeutralButton(R.string.connection_ssl_dialog_once, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomTrustManager.Instance().setDialogResult(CustomTrustManager.DialogResult.ClosedStoreOnce);
                            }
                        })
                        .setPositiveButton(R.string.connection_ssl_dialog_store, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomTrustManager.Instance().setDialogResult(CustomTrustManager.DialogResult.ClosedStore);
                            }
                        });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CustomTrustManager.Instance().setDialogResult(CustomTrustManager.DialogResult.ClosedNoStore);
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Same as setInvalidListenerDialog, but shows a single certificate together with the
     * mismatched hostname, and its result releases verifyCertificate instead.
     */
    public static void setMismatchListenerDialog(final Context _context) {
        Instance().setMismatchListener(new CustomTrustManager.OnMismatchListener() {
            @Override
            public void showMismatchDialog(String hostname, X509Certificate certificate) {
                ScrollView alertView = new ScrollView(_context);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                alertView.setLayoutParams(linearLayoutParams);
                alertView.addView(certChainAndHostToTextView(new X509Certificate[]{certificate}, hostname, _context));
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
                alertDialog.setTitle(R.string.connection_ssl_dialog_title_host)
                        .setView(alertView)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomTrustManager.Instance().setDialogResult(CustomTrustManager.DialogResult.ClosedNoStore);
                            }
                        })
                        .setNeutralButton(R.string.connection_ssl_dialog_once, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomTrustManager.Instance().setDialogResult(CustomTrustManager.DialogResult.ClosedStoreOnce);
                            }
                        })
                        .setPositiveButton(R.string.connection_ssl_dialog_store, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomTrustManager.Instance().setDialogResult(CustomTrustManager.DialogResult.ClosedStore);
                            }
                        });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CustomTrustManager.Instance().setDialogResult(CustomTrustManager.DialogResult.ClosedNoStore);
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Splits each DN on commas not preceded by a backslash. The trimmed attribute name gets an
     * Issuer or Subject prefix, and the value is the text between the first and second '='. For
     * example, "CN=host, O=Org" yields SubjectCN "host" and SubjectO "Org". Later duplicates of an
     * attribute overwrite earlier ones.
     */
    private static Map<String, String> x509CertificateToMap(X509Certificate certificate) {
        Map<String, String> certificateFields = new HashMap<>();
        for(String field : certificate.getIssuerDN().getName().split("(?<!\\\\),"))
            certificateFields.put("Issuer" + field.split("=")[0].trim(), field.split("=")[1]);

        for(String field : certificate.getSubjectDN().getName().split("(?<!\\\\),"))
            certificateFields.put("Subject" + field.split("=")[0].trim(), field.split("=")[1]);

        return certificateFields;
    }
}
