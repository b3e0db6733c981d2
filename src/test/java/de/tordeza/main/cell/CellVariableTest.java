/*
 * Drives variable rows on the list screen against the server that startServer starts once for the
 * class, using the ListScreen helpers. Each action test first counts the WFC_Execute calls, acts,
 * and then checks the parameters of the next call through executed. Rows change only after the
 * server replies, so the tests wait on the result with until. The parameter lists start with
 * WebFront 11111 and carry the variable ID and the new value. The text variable 10116 goes through
 * 10200, which the reply text names as a script.
 */
package de.tordeza.main.cell;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import de.tordeza.Host;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.mobile.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static de.tordeza.ListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The variable rows: switch (J11), slider (J12), text (J18), log (J19), info (J20) and the server's reply (J37). */
@RunWith(RobolectricTestRunner.class)
public class CellVariableTest {

    @BeforeClass
    public static void up() throws Exception { startServer(); }

    @AfterClass
    public static void down() { stopServer(); }

    @Test
    public void switchesABoolean() {
        ActivityFragmentController activity = open();
        int before = calls("WFC_Execute").size();
        tap(activity, 10101);
        // Tapping the checked switch sends false, and the checkbox clears only once the server's
        // update arrives.
        assertEquals("[11111,10100,10101,false]", executed(before));
        until(() -> !((CheckBox) row(activity, 10101).findViewById(R.id.object_switch)).isChecked());
    }

    @Test
    public void movesAPercentSlider() {
        ActivityFragmentController activity = open();
        SeekBar bar = row(activity, 10102).findViewById(R.id.object_seekbar);
        // Both positions are taken in window coordinates, so the difference gives the bar's place
        // inside the list that receives the touch.
        int[] list = new int[2], at = new int[2];
        list(activity).getLocationInWindow(list);
        bar.getLocationInWindow(at);
        // x is the bar's left edge within the list, plus its left padding, plus 70 % of the track
        // between the paddings. A tap there sets the percentage to 70, as the expected call shows;
        // y is the bar's vertical middle.
        float x = at[0] - list[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.7f;
        float y = at[1] - list[1] + bar.getHeight() / 2f;
        int before = calls("WFC_Execute").size();
        // A touch down and a touch up at the same point, dispatched to the list, count as one tap
        // on the bar.
        touch(list(activity), MotionEvent.ACTION_DOWN, x, y);
        touch(list(activity), MotionEvent.ACTION_UP, x, y);
        assertEquals("[11111,10100,10102,70]", executed(before));
        until(() -> texts(activity, 10102).equals(List.of("Dimmer", "70%")));
        // the updates paused while the finger was down go on
        server.setVariable(10102, 55);
        until(() -> texts(activity, 10102).equals(List.of("Dimmer", "55%")));
    }

    @Test
    public void typesAStringOnceEmptyAndEditsATextBox() {
        ActivityFragmentController activity = open();
        int before = calls("WFC_Execute").size();
        tap(activity, 10116);
        AlertDialog input = (AlertDialog) dialog();
        // Clearing the field and confirming still sends a value: the expected parameters end with
        // an empty JSON string.
        find(input.getWindow().getDecorView(), EditText.class).setText("");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("[11111,10200,10116,\"\"]", executed(before));
        // With an empty value the row shows only its title and no value text.
        until(() -> texts(activity, 10116).equals(List.of("Note")));

        tap(activity, 10117);
        EditText memo = find(activity.getWindow().getDecorView(), EditText.class);
        assertEquals("Buy milk\nWater the plants", memo.getText().toString());
        memo.requestFocus();
        memo.setText("Buy bread");
        // The toolbar icon saves the text box. The first action already used one call, so this one
        // is at before + 1.
        tapToolbarIcon(activity);
        assertEquals("[11111,10100,10117,\"Buy bread\"]", executed(before + 1));
        // The wait is on the variable's stored value, so the reopening below reads what the server
        // confirmed.
        until(() -> "Buy bread".equals(((IPSVariable) object(activity, 10117)).getValue()));
        tap(activity, 10117);
        assertEquals("Buy bread", find(activity.getWindow().getDecorView(), EditText.class).getText().toString());
    }

    @Test
    public void showsTheServersReplyAsAnAlert() {
        ActivityFragmentController activity = open();
        tap(activity, 10116);
        AlertDialog input = (AlertDialog) dialog();
        find(input.getWindow().getDecorView(), EditText.class).setText("Hi there");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reply is a new dialog, so the wait is for the latest dialog to be something other
        // than the input dialog.
        until(() -> ShadowDialog.getLatestDialog() != input);
        AlertDialog reply = (AlertDialog) dialog();
        List<String> texts = Host.texts(reply.getWindow().getDecorView());
        assertEquals("Note", texts.get(0));
        // The message names the script and its ID, a time that is not checked, then the variable
        // with its ID and the value it was set to.
        assertTrue(texts.get(1), texts.get(1).matches("Script Hello \\(#10200\\) ran at .*: Note \\(#10116\\) set to Hi there"));
        // The neutral button closes the alert, and the row then shows the sent text.
        reply.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> !reply.isShowing());
        until(() -> texts(activity, 10116).equals(List.of("Note", "Hi there")));
    }

    @Test
    public void readsTheLogOfAString() {
        ActivityFragmentController activity = open();
        // The swipe uncovers the row's buttons. A string variable gets three, and the middle one
        // opens its log.
        ViewGroup buttons = swipe(activity, 10118);
        assertEquals(3, buttons.getChildCount());
        buttons.getChildAt(1).performClick();
        until(() -> find(activity.getWindow().getDecorView(), EditText.class) != null
                && find(activity.getWindow().getDecorView(), EditText.class).length() > 0);
        // Exactly one log request is made, with the WebFront, the variable and the three further
        // values as the server receives them.
        assertEquals(List.of("[11111,10118,0,0,50]"), calls("WFC_GetLoggedValues").stream().map(Object::toString).toList());
        String[] log = find(activity.getWindow().getDecorView(), EditText.class).getText().toString().split("\n");
        assertEquals(6, log.length);
        // Six log lines come back; the first ends with the door entry and the last with the first
        // status report, so the order is checked.
        assertTrue(log[0], log[0].endsWith(" - Door closed"));
        assertTrue(log[5], log[5].endsWith(" - Status report 1"));
    }

    @Test
    public void showsLastUpdateAndChange() {
        // The value is set before the screen opens, so the row is built with the updated variable.
        server.setVariable(10111, 16744448);
        ActivityFragmentController activity = open();
        ViewGroup buttons = swipe(activity, 10111);
        // This variable has two swipe buttons, and the first one opens the info alert.
        assertEquals(2, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        AlertDialog info = (AlertDialog) dialog();
        String message = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.endsWith("Last change:\n01.01.2025, 12:00"));
        // The last-change stamp ends the message. The message must not start with that same stamp
        // as its last update, so the two times shown differ.
        assertFalse(message, message.startsWith("Last update:\n01.01.2025, 12:00"));
    }
}
