/*
 * Tests the certificate prompts through the settings UI, and CustomTrustManager's host and trust
 * checks on their own. SettingsSteps stores connections, clears the trust-manager singleton before
 * each test and answers alerts by title. In the certificate dialogs, the negative button rejects,
 * neutral accepts once and positive stores. A once-accepted certificate appears as a key-store
 * alias starting with ONCE_ and leaves a ONCE_-prefixed host entry. The last two tests build
 * managers directly and run checkServerTrusted on another thread, answering the dialog through the
 * invalid-certificate listener.
 */
package de.tordeza.library.http;

import android.app.AlertDialog;

import de.tordeza.Host;
import de.tordeza.SettingsSteps;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment_settings.FragmentSettingsCertStore;
import de.tordeza.main.fragment_settings.FragmentSettingsConnections;
import de.tordeza.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J7, J8: the certificate dialogs and the certificate store; CustomTrustManager's checks. */
@RunWith(RobolectricTestRunner.class)
public class CustomTrustManagerTest extends SettingsSteps {

    @Test
    public void acceptsUnknownCertificateOnceAndMismatchedHost() throws Exception {
        storeActive(11111, connection("Secure", "127.0.0.1", server.httpsPort(), true, null),
                connection("Local", "localhost", server.httpsPort(), true, null));
        // With no URI, the app opens the stored active configurator.
        ActivityFragmentController activity = Host.launch(null);

        // Rejecting the certificate leads to a connection-error alert, whose neutral button opens
        // the settings; no snapshot was requested.
        alertTitled(R.string.connection_ssl_dialog_title_cert).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        alertTitled(R.string.connection_error).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(calls("WFC_GetSnapshotEx").isEmpty());
        settingsShows(activity, FragmentSettingsConnections.class);
        tapToolbar(activity, NAV); // closing the settings loads the WebFront again
        alertTitled(R.string.connection_ssl_dialog_title_cert).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // once
        until(5000, () -> screenTexts().contains("Living Room"));
        // The first snapshot request arrived over TLS.
        assertTrue(calls("WFC_GetSnapshotEx").get(0).tls());
        assertTrue(aliases().get(0).startsWith("ONCE_"));

        activity.findViewById(R.id.toolbar_icon).performClick(); // the gear
        FragmentSettingsConnections list = settingsShows(activity, FragmentSettingsConnections.class);
        tapRow(list.getListView(), "WebFront"); // the one of "Local", on localhost
        tapToolbar(activity, NAV);
        // the once-accepted certificate was revoked when the other WebFront was loaded
        alertTitled(R.string.connection_ssl_dialog_title_cert).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // store
        AlertDialog mismatch = alertTitled(R.string.connection_ssl_dialog_title_host);
        assertTrue(Host.texts(mismatch.getWindow().getDecorView()).toString().contains("does not match the host localhost"));
        mismatch.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // once
        until(5000, () -> calls("WFC_GetSnapshotEx").size() == 2);
        // Storing it replaced the temporary alias with a permanent one.
        assertFalse(aliases().get(0).startsWith("ONCE_"));
        // The host mismatch was accepted only once, so the host map holds just the ONCE_ entry.
        assertEquals(Collections.singleton("ONCE_localhost"), CustomTrustManager.Instance().getHostMap().keySet());
    }

    @Test
    public void showsAndDeletesStoredCertificates() throws Exception {
        // Only the localhost connection is stored, so both the certificate dialog and the host
        // dialog appear; storing in both keeps the certificate and the host.
        storeActive(11111, connection("Local", "localhost", server.httpsPort(), true, null));
        ActivityFragmentController activity = Host.launch(null);
        alertTitled(R.string.connection_ssl_dialog_title_cert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alertTitled(R.string.connection_ssl_dialog_title_host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(5000, () -> screenTexts().contains("Living Room"));

        activity.findViewById(R.id.toolbar_icon).performClick();
        FragmentSettingsConnections list = settingsShows(activity, FragmentSettingsConnections.class);
        tapToolbar(activity, ICON); // edit mode
        // In edit mode, the certificate-store row opens the store page.
        tapEditRow(list, text(R.string.certstore_title), false);
        FragmentSettingsCertStore store = settingsShows(activity, FragmentSettingsCertStore.class);
        // The store lists the accepted host and the certificate's subject.
        assertTrue(Host.texts(store.getListView()).containsAll(List.of("localhost", "O=Stand-in, CN=127.0.0.1")));

        tapRow(store.getListView(), "localhost");
        // In the details dialog, the negative button deletes the entry; the run lets the list
        // refresh.
        alertTitled(R.string.certstore_details_host).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // delete
        Host.run(200);
        assertEquals(List.of("O=Stand-in, CN=127.0.0.1"), Host.texts(store.getListView()));
        tapRow(store.getListView(), "O=Stand-in, CN=127.0.0.1");
        alertTitled(R.string.certstore_details_cert).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(200);
        assertTrue(Host.texts(store.getListView()).isEmpty());

        // A new manager on the same directory shows the deletions reached its files.
        CustomTrustManager reread = new CustomTrustManager(activity.getFilesDir().getPath());
        assertTrue(reread.getHostMap().isEmpty());
        assertFalse(reread.getLocalKeyStore().aliases().hasMoreElements());
    }

    @Test
    public void checksHostNamesAgainstCertificateAndAcceptedHosts() throws Exception {
        CustomTrustManager manager = new CustomTrustManager(""); // no stores: nobody to ask
        X509Certificate certificate = server.certificate();
        // The certificate's own name matches 127.0.0.1.
        assertTrue(manager.verifyCertificate("127.0.0.1", certificate));
        assertFalse(manager.verifyCertificate("localhost", certificate));
        // A once-entry accepts only the very certificate it holds; another certificate under it
        // fails, while a plain host entry accepts again.
        manager.getHostMap().put("ONCE_localhost", certificate);
        assertTrue(manager.verifyCertificate("localhost", certificate));
        manager.getHostMap().put("ONCE_localhost", otherCertificate());
        assertFalse(manager.verifyCertificate("localhost", certificate));
        manager.getHostMap().put("localhost", certificate);
        assertTrue(manager.verifyCertificate("localhost", certificate));
    }

    @Test
    public void trustsUnknownCertificateOnlyAsAnswered() throws Exception {
        // Shared by managers made in this test, so a stored certificate outlives a new manager.
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        CustomTrustManager manager = new CustomTrustManager(dir);
        // With no listener, no dialog can be answered, so the unknown certificate fails.
        assertTrue(check(manager, null).get() instanceof CertificateException); // nobody to ask
        assertTrue(check(manager, CustomTrustManager.DialogResult.ClosedNoStore).get() instanceof CertificateException);
        assertNull(check(manager, CustomTrustManager.DialogResult.ClosedStoreOnce).get());
        // Removes the once-acceptance, so the next unanswered check fails again.
        manager.revokeTemporaryPermissions();
        assertTrue(check(manager, null).get() instanceof CertificateException);
        assertNull(check(manager, CustomTrustManager.DialogResult.ClosedStore).get());
        manager.revokeTemporaryPermissions();
        // A new manager on the same directory trusts the stored certificate without asking.
        assertNull(check(new CustomTrustManager(dir), null).get());
    }

    // ---------------------------------------------------------------- steps

    /** Checks the stand-in's certificate on a background thread, the dialog answered as given (null: no dialog). */
    private static AtomicReference<Exception> check(CustomTrustManager manager, CustomTrustManager.DialogResult answer) throws InterruptedException {
        // The listener answers at once with the given result.
        manager.setInvalidListener(answer == null ? null : chain -> manager.setDialogResult(answer));
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The check runs on its own thread while this thread runs the looper; a null failure means
        // the certificate was trusted.
        Thread thread = new Thread(() -> {
            try {
                manager.checkServerTrusted(new X509Certificate[]{server.certificate()}, "ECDHE_ECDSA");
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        // Waits at most 5 s for the check to end.
        until(5000, () -> !thread.isAlive());
        return failure;
    }

    private static List<String> aliases() throws Exception {
        // Reads the aliases of the singleton manager's key store in enumeration order.
        return Collections.list(CustomTrustManager.Instance().getLocalKeyStore().aliases());
    }

    /**
     * Gives a certificate other than the server's: the first issuer accepted by the JVM's default
     * trust manager.
     */
    private static X509Certificate otherCertificate() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0];
    }
}
