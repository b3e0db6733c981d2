package de.tordeza.main.view;

import android.app.Activity;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import de.tordeza.http.HttpURLConnectionExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** How the MJPEG stream is cut into frames: by the parts' Content-Length, or without it by the JPEG end marker. */
@RunWith(RobolectricTestRunner.class)
public class ViewMjpegInputStreamTest {

    /** A JPEG of the given size; noisy ones are large. */
    private static byte[] jpeg(int width, int height, boolean noise) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(width);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, noise ? random.nextInt() : 0x336699);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    @Test
    public void framesWithAndWithoutContentLength() throws IOException {
        // a small frame, one far larger (beyond the 1.5 times of the last that the search without a length tries first), a like one
        byte[][] frames = {jpeg(16, 12, false), jpeg(120, 90, true), jpeg(128, 96, true)};
        for (boolean length : new boolean[]{true, false}) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (byte[] frame : frames) {
                stream.write(("--frame\r\nContent-Type: image/jpeg\r\n" + (length ? "Content-Length: " + frame.length + "\r\n" : "")
                        + "\r\n").getBytes(StandardCharsets.US_ASCII));
                stream.write(frame);
                stream.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            ViewMjpegInputStream in = new ViewMjpegInputStream(new ByteArrayInputStream(stream.toByteArray()), false);
            int[] widths = {16, 120, 128};
            for (int i = 0; i < frames.length; i++) {
                Bitmap bitmap = in.readMjpegFrame();
                assertEquals("length " + length + ", frame " + i, widths[i] + "x" + widths[i] * 3 / 4, bitmap.getWidth() + "x" + bitmap.getHeight());
                assertArrayEquals("length " + length + ", frame " + i, frames[i], Arrays.copyOf(in.frameData, frames[i].length));
            }
            assertNull(in.readMjpegFrame());
        }
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))));
    }

    /** A camera that asks for Digest with qop="auth,auth-int": the retry answers for the request-URI with its query. */
    @Test
    public void answersADigestChallengeWithQop() throws Exception {
        HttpServer camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        camera.createContext("/", ex -> {
            Map<String, String> fields = new HashMap<>();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            for (Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(auth == null ? "" : auth); m.find(); )
                fields.put(m.group(1), m.group(2));
            String uri = ex.getRequestURI().toString();
            boolean ok;
            try {
                ok = uri.equals(fields.get("uri")) && md5(md5("cam:Camera:pw") + ":n0nce:" + fields.get("nc") + ":" + fields.get("cnonce")
                        + ":auth:" + md5("GET:" + uri)).equals(fields.get("response"));
            } catch (Exception e) {
                throw new IOException(e);
            }
            if (!ok)
                ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"Camera\", nonce=\"n0nce\", qop=\"auth,auth-int\", algorithm=MD5");
            ex.sendResponseHeaders(ok ? 200 : 401, -1);
            ex.close();
        });
        camera.start();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://cam:pw@127.0.0.1:" + camera.getAddress().getPort()
                    + "/video.cgi?resolution=640").openConnection();
            assertEquals(401, conn.getResponseCode());
            assertEquals(200, HttpURLConnectionExt.applyDigestAuthentication(conn).getResponseCode());
        } finally {
            camera.stop(0);
        }
    }

    @Test
    public void opensAStreamWhoseAddressCarriesCredentials() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ViewMjpegInputStream in = ViewMjpegInputStream.read("http://webfront:secret@127.0.0.1:" + server.httpPort() + "/wfc/22222/proxy/10305", activity);
            assertEquals(320, in.readMjpegFrame().getWidth());
        } finally {
            server.stop();
        }
    }
}
