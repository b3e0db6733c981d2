package de.tordeza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start driver (not part of the test run): starts the app from its launcher activity under
 * Robolectric, optionally with a launch URI (-Dstart.uri=...), lets it run for -Dstart.seconds,
 * prints the texts on screen and writes a picture of each window to target/start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.launch(System.getProperty("start.uri"));
        // Defaults to 3 s. 1000L keeps the product a long.
        Host.run(1000L * Integer.getInteger("start.seconds", 3));
        List<View> windows = Host.windows();
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            System.out.println("window " + i + ": " + Host.texts(root));
            // createBitmap rejects a width or height of 0, which a window not laid out still has.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and target/ must already exist.
            try (FileOutputStream out = new FileOutputStream("target/start-" + i + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
