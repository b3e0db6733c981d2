/*
 * Covers two ways HTML reaches a WebView. Tapping script 10200 runs it through WFC_Execute and
 * shows its output, and tapping 10119 shows the box's content. Both tests read the HTML most
 * recently passed to loadDataWithBaseURL through Robolectric's WebView shadow.
 */
package de.tordeza.main.fragment_object;

import android.webkit.WebView;

import de.tordeza.main.activity.ActivityFragmentController;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.tordeza.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21 and J22: a script's output and an ~HTMLBox shown as HTML. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHtmlTest {

    @BeforeClass
    public static void up() throws Exception { startServer(); }

    @AfterClass
    public static void down() { stopServer(); }

    /**
     * Waits until a WebView exists anywhere under the decor view, then returns the data of its
     * most recent loadDataWithBaseURL.
     */
    private static String shown(ActivityFragmentController activity) {
        until(() -> find(activity.getWindow().getDecorView(), WebView.class) != null);
        return shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void runsAScriptAndShowsItsOutput() {
        ActivityFragmentController activity = open();
        // Counted before the tap, since the tap itself sends the script's execution.
        int before = calls("WFC_Execute").size();
        tap(activity, 10200);
        assertEquals("[11111,0,10200,0]", executed(before));
        String html = shown(activity);
        // The run time differs on each run, so only its date-time shape after the style block is
        // matched.
        assertTrue(html, html.matches("<style .*</style>Script Hello \\(#10200\\) ran at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void showsAnHtmlBox() {
        ActivityFragmentController activity = open();
        tap(activity, 10119);
        String html = shown(activity);
        assertTrue(html, html.endsWith("</style><h3>Weather</h3><p>Sunny, <b>21 &deg;C</b></p>"));
        assertEquals("http://127.0.0.1:" + server.httpPort(),
                shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().baseUrl);
    }
}
