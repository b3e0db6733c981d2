package de.tordeza.main.fragment;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import de.tordeza.Host;
import de.tordeza.SettingsSteps;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment_settings.FragmentSettingsConnections;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

/** J9: logging in to a protected WebFront from Home, with and without saving the password. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSnapshotLoginTest extends SettingsSteps {

    @Test
    public void logsInWithWrongPasswordOnceThenWithoutAndWithSaving() {
        // WebFront 22222 is made active before launch, so the app starts on it and asks for the
        // password.
        storeActive(22222, connection("Home", "127.0.0.1", server.httpPort(), false, null));
        ActivityFragmentController activity = Host.launch(null);

        logIn("wrong", false);
        logIn("secret", false);
        until(5000, () -> screenTexts().contains("Kitchen"));
        List<StandInServer.RpcCall> loads = calls("WFC_GetSnapshotEx");
        // The first load goes out with an empty password, then one per answer; String.valueOf
        // would show a missing password as "null".
        assertEquals(List.of("", "wrong", "secret"), loads.stream().map(c -> String.valueOf(c.password())).toList());
        // With saving off, the stored configurator at index 1 keeps an empty password.
        assertEquals("", Helper.getConnectionsFromContext(activity).get(0).getConfigurators().get(1).getPassword());

        // another WebFront and back: the unsaved password is asked for again
        activity.findViewById(R.id.toolbar_icon).performClick();
        FragmentSettingsConnections list = settingsShows(activity, FragmentSettingsConnections.class);
        tapRow(list.getListView(), "WebFront");
        tapToolbar(activity, NAV);
        // Switching to the WebFront showing "Living Room" drops the unsaved password.
        until(5000, () -> screenTexts().contains("Living Room"));
        activity.findViewById(R.id.toolbar_icon).performClick();
        list = settingsShows(activity, FragmentSettingsConnections.class);
        tapRow(list.getListView(), "Rooms");
        tapToolbar(activity, NAV);
        // Back on Rooms the prompt appears again; this time the password is saved.
        logIn("secret", true);
        until(5000, () -> screenTexts().contains("Kitchen"));
        assertEquals("secret", Helper.getConnectionsFromContext(activity).get(0).getConfigurators().get(1).getPassword());
        assertEquals("secret", Helper.getActiveConfiguratorFromContext(activity).getPassword());
    }

    /** Answers the login prompt. */
    private static void logIn(String password, boolean save) {
        AlertDialog prompt = alertTitled(R.string.errormessage_authorization_required);
        ((EditText) prompt.findViewById(R.id.configurator_login_password)).setText(password);
        ((CheckBox) prompt.findViewById(R.id.configurator_login_save_password)).setChecked(save);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the app time to send the load and show either the next prompt or the tree.
        Host.run(300);
    }
}
