package de.tordeza.main.fragment_object;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.tordeza.Host;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment.FragmentSnapshot;
import de.tordeza.main.view.ViewGif;
import de.tordeza.main.view.ViewMjpeg;
import de.tordeza.mobile.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25 and J26: the media of category 10300: image and sharing it, GIF, sound, document, camera stream. */
@RunWith(RobolectricTestRunner.class)
public class FragmentMediaTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts the app and opens the Media category; returns its list. */
    private static ListView media(ActivityFragmentController activity) {
        // Only calls after this count are matched, so earlier snapshot requests are ignored.
        int calls = server.calls().size();
        Screens.row(Screens.list(Screens.top(activity)), "Media").performClick();
        assertEquals("[11111,10300]", Screens.call(server, calls, "WFC_GetSnapshotEx").toString());
        // The tap only requests the snapshot; rows are looked up once Picture appears in the list.
        Screens.waitFor("media list", () -> Screens.list(Screens.top(activity)) != null
                && Host.texts(Screens.list(Screens.top(activity))).contains("Picture"));
        return Screens.list(Screens.top(activity));
    }

    /** Taps the row; returns the media screen once the stand-in's WFC_Execute for the media came back. */
    private static FragmentMedia open(ActivityFragmentController activity, String row, int id) {
        int calls = server.calls().size();
        FragmentMedia media = Screens.open(activity, Screens.row(Screens.list(Screens.top(activity)), row), FragmentMedia.class);
        assertEquals("[11111,0," + id + ",0]", Screens.call(server, calls, "WFC_Execute").toString());
        return media;
    }

    private static void back(ActivityFragmentController activity) {
        activity.onBackPressed();
        // Waiting for the snapshot fragment to resume makes later row lookups use the Media list,
        // not the closing media screen.
        Screens.waitFor("media list", () -> Screens.top(activity) instanceof FragmentSnapshot && Screens.top(activity).isResumed());
    }

    private static View content(FragmentMedia media) {
        // The media view is content_view's first child; callers cast it to the view class of the
        // media kind.
        return ((ViewGroup) media.getView().findViewById(R.id.content_view)).getChildAt(0);
    }

    private static Bitmap frame(View view) {
        // Null while the MJPEG view has no drawable, so waits can poll it before the first frame.
        return ((ViewMjpeg) view).getDrawable() == null ? null : ((BitmapDrawable) ((ViewMjpeg) view).getDrawable()).getBitmap();
    }

    @Test
    public void imageGifSoundAndDocument() throws Exception {
        ActivityFragmentController activity = Screens.launch(server);
        media(activity);
        // Drains every intent started so far, so the chooser read below is the next one.
        while (shadowOf(activity).getNextStartedActivity() != null)
            ; // the battery exemption asked at start

        // the picture, and sharing it by a long press
        FragmentMedia media = open(activity, "Picture", 10301);
        Bitmap picture = frame(content(media));
        assertEquals("320x240", picture.getWidth() + "x" + picture.getHeight());
        // (the phone's media store, which Robolectric lacks, takes the picture as its first entry)
        Uri stored = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream store = new ByteArrayOutputStream();
        // Bytes written to that URI land in this stream, so the test can see what sharing stored.
        shadowOf(activity.getContentResolver()).registerOutputStream(stored, store);
        content(media).performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/* " + stored, send.getAction() + " " + send.getType() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals((byte) 0xFF, store.toByteArray()[0]);
        back(activity);

        // the GIF: Robolectric's Movie decodes no frames, so only the view is seen
        media = open(activity, "Animation", 10302);
        assertTrue(content(media) instanceof ViewGif);
        back(activity);

        // the sound plays at once; the toolbar button pauses and plays it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The provider set just above gives every source 5000 ms and no preparation delay, so the
        // shadow player plays as the screen opens.
        media = open(activity, "Doorbell", 10303);
        View button = activity.findViewById(R.id.toolbar_icon);
        assertTrue(media.mediaPlayer.isPlaying());
        button.performClick();
        assertFalse(media.mediaPlayer.isPlaying());
        button.performClick();
        assertTrue(media.mediaPlayer.isPlaying());
        back(activity);

        // the document is saved in the cache and handed to a viewer
        int calls = server.calls().size();
        // Tapped directly rather than through open(), because this row starts a viewer instead of
        // showing a FragmentMedia screen.
        Screens.row(Screens.list(Screens.top(activity)), "Manual").performClick();
        assertEquals("[11111,0,10304,0]", Screens.call(server, calls, "WFC_Execute").toString());
        Screens.waitFor("viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        File file = new File(activity.getCacheDir(), "mediafiles/10304.pdf");
        assertEquals(Intent.ACTION_VIEW + " application/pdf content://de.tordeza.mobile.contentprovider/mediafiles/10304.pdf",
                view.getAction() + " " + view.getType() + " " + view.getData());
        // Only the read grant is set, letting the viewer read the file through the content
        // provider.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        // ISO-8859-1 maps each byte to one char, so binary content cannot break matching the %PDF
        // header.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // the chart media opens its chart (J23)
        calls = server.calls().size();
        Screens.open(activity, Screens.row(Screens.list(Screens.top(activity)), "Climate"), FragmentChart.class);
        assertEquals("[11111,0,10306,0]", Screens.call(server, calls, "WFC_Execute").toString());
        // The render call is checked after turning to landscape, and only its first two arguments
        // are compared.
        Screens.turn(activity, "land");
        assertTrue(Screens.call(server, calls, "WFC_RenderChart").toString().startsWith("[11111,10306,"));
    }

    @Test
    public void cameraStreamPausedAndResumed() {
        ActivityFragmentController activity = Screens.launch(server);
        media(activity);
        FragmentMedia media = Screens.open(activity, Screens.row(Screens.list(Screens.top(activity)), "Camera"), FragmentMedia.class);
        assertEquals("http://127.0.0.1:" + server.httpPort() + "/wfc/11111/proxy/10305?authorization=d2ViZnJvbnQ6", media.videoURL);
        ViewMjpeg camera = (ViewMjpeg) content(media);
        Screens.waitFor("a frame", () -> frame(camera) != null);
        assertEquals("320x240", frame(camera).getWidth() + "x" + frame(camera).getHeight());
        Bitmap first = frame(camera);
        // Frames are compared by identity: a new Bitmap object means a new frame arrived.
        Screens.waitFor("the next frame", () -> frame(camera) != first);

        // paused, the picture stays; resumed, frames come again
        View button = activity.findViewById(R.id.toolbar_icon);
        button.performClick();
        assertTrue(camera.isPaused());
        Host.run(400);
        // The bitmap is kept only after 400 ms of pause, and after 800 ms more it must still be
        // the same object.
        Bitmap kept = frame(camera);
        Host.run(800);
        assertSame(kept, frame(camera));
        button.performClick();
        assertFalse(camera.isPaused());
        Screens.waitFor("frames again", () -> frame(camera) != kept);
        assertNotSame(kept, frame(camera));

        // leaving the screen ends the stream
        back(activity);
        // Going back must end the view's stream thread; the test waits until it is no longer
        // alive.
        Screens.waitFor("stream ended", () -> !camera.isThreadAlive());
    }
}
