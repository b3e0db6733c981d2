// Makes the HTTPS server's self-signed certificate (CN=127.0.0.1, SAN IP:127.0.0.1, EC P-256) by running
// the JDK's keytool into a temporary PKCS12 keystore, and the server-side SSLContext from it. Made at the
// first start in a JVM and reused by later starts in the same JVM (keytool takes seconds).
package standin;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

final class Tls {

    private static final String ALIAS = "standin";
    private static final char[] PASSWORD = "standin".toCharArray();

    private static Tls shared;

    final SSLContext context;
    final X509Certificate certificate;

    static synchronized Tls get() throws IOException, GeneralSecurityException {
        if (shared == null)
            shared = new Tls();
        return shared;
    }

    /**
     * The JDK's TLS reads its EC groups once per JVM through the first security provider that has
     * "EC" parameters; Robolectric puts Conscrypt first, which fails on the binary curves, so the
     * first engine is made here with Conscrypt set aside.
     */
    private void readGroupsWithoutConscrypt() {
        Provider[] providers = Security.getProviders();
        int at = 0;
        while (at < providers.length && !providers[at].getClass().getName().startsWith("org.conscrypt."))
            at++;
        if (at == providers.length) {
            context.createSSLEngine();
            return;
        }
        Security.removeProvider(providers[at].getName());
        try {
            context.createSSLEngine();
        } finally {
            Security.insertProviderAt(providers[at], at + 1);
        }
    }

    private Tls() throws IOException, GeneralSecurityException {
        Path dir = Files.createTempDirectory("standin-tls");
        Path file = dir.resolve("standin.p12");
        try {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-J-XX:TieredStopAtLevel=1", "-J-XX:+UseSerialGC", "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                    "-validity", "3650", "-dname", "CN=127.0.0.1, O=Stand-in", "-ext", "SAN=ip:127.0.0.1",
                    "-keystore", file.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0)
                throw new IOException("keytool failed: " + output);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, PASSWORD);
            }
            // The JDK's own provider, so that a test JVM with other providers (Conscrypt) still gets a usable server side.
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(store, PASSWORD);
            context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keys.getKeyManagers(), null, null);
            certificate = (X509Certificate) store.getCertificate(ALIAS);
            readGroupsWithoutConscrypt();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }
}
