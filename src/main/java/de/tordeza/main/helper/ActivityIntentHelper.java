/*
 * Routes an incoming Intent either to a deep-link handler that stores a server connection and
 * makes its configurator active, or to a notification handler that reads a token and IDs from the
 * extras and opens the matching object. The notification path finds a stored configurator by
 * token, loads its snapshot through an IPSProxy and then picks a fragment for the target object.
 * The choice depends on object type, media type, event type or variable profile. The chosen
 * fragment is shown inside a non-cancelable DialogFragmentController. Fetched content (chart,
 * media, script output) arrives through nested asynchronous JSON-RPC callbacks, and the shared
 * loading dialog is cancelled once content is in place.
 */
package de.tordeza.main.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.library.object.IPSLink;
import de.tordeza.library.object.IPSMedia;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSScript;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.object.IPSVariableProfile;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment.FragmentSnapshot;
import de.tordeza.main.fragment_object.FragmentChart;
import de.tordeza.main.fragment_object.FragmentCircleSlider;
import de.tordeza.main.fragment_object.FragmentColorWheel;
import de.tordeza.main.fragment_object.FragmentEnum;
import de.tordeza.main.fragment_object.FragmentEventCyclicTime;
import de.tordeza.main.fragment_object.FragmentEventDaily;
import de.tordeza.main.fragment_object.FragmentEventMonthly;
import de.tordeza.main.fragment_object.FragmentEventNone;
import de.tordeza.main.fragment_object.FragmentEventOnce;
import de.tordeza.main.fragment_object.FragmentEventSchedule;
import de.tordeza.main.fragment_object.FragmentEventWeekly;
import de.tordeza.main.fragment_object.FragmentEventYearly;
import de.tordeza.main.fragment_object.FragmentHtml;
import de.tordeza.main.fragment_object.FragmentMedia;
import de.tordeza.main.fragment_object.FragmentText;
import de.tordeza.main.fragment_object.FragmentTunableWhite;
import de.tordeza.main.fragment_object.FragmentUnixTimestamp;
import de.tordeza.main.interfaces.FragmentPropertyInterface;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityIntentHelper {
    /**
     * Entry point for both kinds of intent: data on the Intent means a deep link, otherwise the
     * extras are read as notification parameters. The context is cast to
     * ActivityFragmentController on both paths, so it must be an activity of that type or the cast
     * throws.
     */
    public static void processIntent(AppCompatActivity context, Intent intent) {
        // Deeplinking der URI
        if(intent.getData() != null) {
            // The configurator has to be stored and set active before the snapshot fragment below
            // reloads, because loadActiveConfigurator reads the active configurator.
            addOrUpdateConfigurator(context, intent);

            // Lade zuletzt geöffneten Fragment, wenn es FragmentSnapshot ist
            FragmentSnapshot fragment = (FragmentSnapshot)((ActivityFragmentController)context).getLastFragmentOfClass(FragmentSnapshot.class);

            // Null when no snapshot fragment is open; the configurator is then only saved and
            // becomes active for the next screen that loads it.
            if(fragment != null) {
                // Updates are paused before the reload so the running refresh does not keep
                // polling the previously active configurator.
                fragment.pauseUpdate();
                fragment.loadActiveConfigurator();
            }
        }

        // Parameter an die App übertragen
        else {
            // An empty token and zero IDs mean "not supplied"; the checks below test against
            // exactly these defaults.
            String token = "";
            int configuratorID = 0;
            int categoryID = 0;
            int targetID = 0;

            if(intent.hasExtra("token")) {
                // An empty token extra is treated like a missing one, so the token stays empty.
                if(!intent.getStringExtra("token").equals("")) {
                    token = intent.getStringExtra("token");
                }
            }

            // Without a token the intent is ignored: no tab is opened and nothing is loaded.
            if(!token.equals("")) {
                if(intent.hasExtra("configuratorID")) {
                    if(!intent.getStringExtra("configuratorID").equals("")) {
                        // The extra is a decimal string such as "12"; Integer.valueOf throws
                        // NumberFormatException for non-numeric text, and nothing in this method
                        // catches it.
                        configuratorID = Integer.valueOf(intent.getStringExtra("configuratorID"));
                    }
                }
                if(intent.hasExtra("categoryID")) {
                    if(!intent.getStringExtra("categoryID").equals("")) {
                        categoryID = Integer.valueOf(intent.getStringExtra("categoryID"));
                    }
                }
                if(intent.hasExtra("targetID")) {
                    if(!intent.getStringExtra("targetID").equals("")) {
                        targetID = Integer.valueOf(intent.getStringExtra("targetID"));
                    }
                }

                // A direct jump needs a token, a non-zero configurator and a positive target;
                // categoryID may stay 0. Example: token "abc", configuratorID 5, targetID 0 ends
                // in the notifications tab, while the same with targetID 42 opens object 42.
                if(!token.equals("") && configuratorID != 0 && targetID > 0) {
                    ActivityIntentHelper.processCategoryTargetNotification(context, token, configuratorID, categoryID, targetID);
                }
                else {
                    ActivityIntentHelper.processNormalNotification(context);
                }
            }
        }
    }

    /**
     * Fallback for notifications that do not name a target object: only switches to the
     * notifications tab.
     */
    private static void processNormalNotification(AppCompatActivity context) {
        ((ActivityFragmentController) context).openTabNotifications();
    }

    /**
     * Finds the stored configurator whose token and ID match and starts loading its snapshot; a
     * missing match only produces an alert and nothing is loaded.
     */
    public static void processCategoryTargetNotification(final AppCompatActivity context, String token, int configuratorID, int categoryID, int targetID) {
        ArrayList<ServerConnectionItem> connections = new ArrayList<>();
        connections = Helper.getConnectionsFromContext(context);

        // Null when no stored connection holds a configurator with this token and ID.
        final ServerConfiguratorItem configurator = Helper.findConfiguratorWithToken(connections, token, configuratorID);

        if(configurator != null) {
            // A stored password is dropped when saving is not allowed, so the request goes out
            // without it; an authorization failure then reaches the login prompt in
            // requestWebfront.
            if(!configurator.canSavePassword()) {
                configurator.setPassword("");
            }

            requestWebfront(context, connections, configurator, categoryID, targetID);
        }
        else {
            // The dialog reference is not used afterwards; show() alone displays the alert.
            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.quickaction_configurator_missing_title)
                .setMessage(R.string.quickaction_configurator_missing_details)
                .setNeutralButton(context.getString(R.string.ok), null)
                .show();
        }
    }

    /**
     * Loads the category snapshot and opens the target object in a fitting fragment. It calls
     * itself again after a password prompt, and each call builds its own proxy and loading dialog.
     * Every success branch ends by cancelling loadingDialog once the content fragment has replaced
     * the placeholder.
     */
    private static void requestWebfront(final AppCompatActivity context, final ArrayList<ServerConnectionItem> connections, final ServerConfiguratorItem configurator, final int categoryID, final int targetID) {
        // A new proxy per call keeps snapshot content from earlier calls out of this lookup.
        final IPSProxy proxy = new IPSProxy(configurator);
        // The neutral button of this dialog is wired at the end of the method to cancel the
        // request.
        final AlertDialog loadingDialog = Helper.createLoadingDialog(context, R.string.quickaction_opening, null);

        final JsonRpcRequest request = proxy.loadSnapshotEx(categoryID, 0, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object result) {
                // The password is persisted only after the server accepted it, so a wrong password
                // entered in the prompt is never stored.
                if(configurator.canSavePassword()) {
                    Helper.savePasswordConnection(context, connections, configurator);
                }

                // The snapshot JSON must be loaded into the proxy before hasObject and getObject
                // below can find the target.
                proxy.setContent((JSONObject)result);
                // Paused right after loading so the proxy serves the snapshot as loaded while the
                // fragment is built.
                proxy.pause();

                Fragment fragment = null;

                // When the target is the category itself or is not part of the snapshot, no
                // specific fragment is chosen and the code falls through to the scrolled snapshot
                // below.
                if(categoryID != targetID && proxy.hasObject(targetID)) {
                    IPSObject ipsObject = proxy.getObject(targetID);

                    // The title is taken before link resolution, so a link opens its target under
                    // the link's own name.
                    String title = Helper.objectName(context, ipsObject);

                    // Links are resolved one level only; if the target of a link is itself a link,
                    // no case in the switch matches and the snapshot is shown instead.
                    if(ipsObject.getObjectType() == IPSObject.IPSObjectType.otLink) {
                        IPSLink link = (IPSLink)ipsObject;

                        if(proxy.hasObject(link.getTargetID())) {
                            ipsObject = proxy.getObject(link.getTargetID());
                        }
                        else {
                            ipsObject = null;
                        }
                    }

                    // Reached only when a link points to an object missing from the snapshot.
                    if(ipsObject == null) {
                        if(context != null && !context.isFinishing()) {
                            new AlertDialog.Builder(context)
                                .setTitle(R.string.notifications_target_missing)
                                .setMessage(R.string.notifications_target_not_found)
                                .setNeutralButton(context.getString(R.string.ok), null)
                                .show();
                        }
                        // Returning here skips the fragment dialog entirely.
                        return;
                    }

                    // Cases that set fragment fall through to the shared display code at the end;
                    // cases that fetch data or open their own dialog return early and finish
                    // inside their callbacks.
                    switch(ipsObject.getObjectType()) {
                        case otMedia: {
                            final IPSMedia ipsMedia = (IPSMedia)ipsObject;

                            // Stream media needs no extra fetch, so its fragment is prepared
                            // directly and shown by the common code below.
                            if(ipsMedia.getMediaType() == IPSMedia.IPSMediaType.mtStream) {
                                fragment = new FragmentMedia();
                                FragmentPropertyInterface dlgPropertyInterface = (FragmentPropertyInterface) fragment;
                                dlgPropertyInterface.setObject(ipsMedia);
                                dlgPropertyInterface.setTitle(title);
                            }
                            else if(ipsMedia.getMediaType() == IPSMedia.IPSMediaType.mtChart) {
                                // Charts are fetched only from servers that pass both
                                // compatibility checks (version "4.3" and the date value passed);
                                // other servers get the unsupported-version alert.
                                if(ipsMedia.getProxy().isCompatibleVersion("4.3") && ipsMedia.getProxy().isCompatibleDate(1498725380)) {
                                    // The request sends itself from requestReady; its string
                                    // result is the chart content handed to FragmentChart.
                                    JsonRpcRequest mediaRequest = new JsonRpcRequest(ipsMedia.getProxy().getConfigurator(), new JsonRpcResponse() {
                                        @Override
                                        public void requestDidSucceed(JsonRpcRequest request, Object value) {
                                            // A blank chart result opens no dialog.
                                            if(!((String)value).trim().equals("")) {
                                                // The controller hands a placeholder fragment to
                                                // onFragmentLoad, which is swapped for the content
                                                // fragment; the loading dialog is cancelled only
                                                // after that swap.
                                                DialogFragmentController dialog = new DialogFragmentController();
                                                dialog.setCancelable(false);
                                                dialog.setDialogListener(new DialogFragmentController.DialogListener() {
                                                    @Override
                                                    public void onFragmentLoad(Fragment fragment) {
                                                        FragmentHelper.replaceFragment(fragment, new FragmentChart(), ipsMedia, ((String)value).trim(), Helper.objectName(context, ipsMedia));
                                                        loadingDialog.cancel();
                                                    }

                                                    @Override
                                                    public void onDialogClose(ActivityFragmentController context) {}
                                                });

                                                dialog.show(context.getSupportFragmentManager(), null);
                                            }
                                        }

                                        @Override
                                        public void requestDidFail(JsonRpcRequest request, int errorCode, String errorMessage) {
                                            // On failure the full snapshot result from the outer
                                            // request is shown instead, under the configurator
                                            // title.
                                            DialogFragmentController dialog = new DialogFragmentController();
                                            dialog.setCancelable(false);
                                            dialog.setDialogListener(new DialogFragmentController.DialogListener() {
                                                @Override
                                                public void onFragmentLoad(Fragment fragment) {
                                                    FragmentHelper.replaceFragment(fragment, new FragmentSnapshot(), configurator, result.toString(), configurator.getTitle());
                                                    loadingDialog.cancel();
                                                }

                                                @Override
                                                public void onDialogClose(ActivityFragmentController context) {}
                                            });

                                            dialog.show(context.getSupportFragmentManager(), null);
                                        }

                                        @Override
                                        public void requestReady(JsonRpcRequest request) {
                                            // Runs WFC_Execute with the configurator ID and the
                                            // media object ID, with 0 in the two other positions.
                                            request.execute("WFC_Execute", ipsMedia.getProxy().getConfigurator().getID(), 0, ipsMedia.getObjectID(), 0);
                                        }
                                    }, ipsMedia.getObjectID());
                                }
                                else {
                                    // The loading dialog must be closed here, because no callback
                                    // follows on this path.
                                    loadingDialog.cancel();
                                    new AlertDialog.Builder(context)
                                        .setTitle(R.string.media_unsupported_media_title)
                                        .setMessage(R.string.media_unsupported_version)
                                        .setNeutralButton(context.getString(R.string.ok), null)
                                        .show();
                                }
                                // Return because the chart is displayed from the asynchronous
                                // callback, not by the shared code below.
                                return;
                            }
                            else if(ipsMedia.getMediaType() == IPSMedia.IPSMediaType.mtImage || ipsMedia.getMediaType() == IPSMedia.IPSMediaType.mtSound) {
                                // Images and sounds are fetched the same way as charts, but
                                // without a version check, and are shown in FragmentMedia under
                                // the resolved title.
                                JsonRpcRequest mediaRequest = new JsonRpcRequest(ipsMedia.getProxy().getConfigurator(), new JsonRpcResponse() {
                                    @Override
                                    public void requestDidSucceed(JsonRpcRequest request, Object value) {
                                        if(!((String)value).trim().equals("")) {
                                            DialogFragmentController dialog = new DialogFragmentController();
                                            dialog.setCancelable(false);
                                            dialog.setDialogListener(new DialogFragmentController.DialogListener() {
                                                @Override
                                                public void onFragmentLoad(Fragment fragment) {
                                                    FragmentHelper.replaceFragment(fragment, new FragmentMedia(), ipsMedia, ((String)value).trim(), title);
                                                    loadingDialog.cancel();
                                                }

                                                @Override
                                                public void onDialogClose(ActivityFragmentController context) {}
                                            });

                                            dialog.show(context.getSupportFragmentManager(), null);
                                        }
                                    }

                                    @Override
                                    public void requestDidFail(JsonRpcRequest request, int errorCode, String errorMessage) {
                                        DialogFragmentController dialog = new DialogFragmentController();
                                        dialog.setCancelable(false);
                                        dialog.setDialogListener(new DialogFragmentController.DialogListener() {
                                            @Override
                                            public void onFragmentLoad(Fragment fragment) {
                                                FragmentHelper.replaceFragment(fragment, new FragmentSnapshot(), configurator, result.toString(), configurator.getTitle());
                                                loadingDialog.cancel();
                                            }

                                            @Override
                                            public void onDialogClose(ActivityFragmentController context) {}
                                        });

                                        dialog.show(context.getSupportFragmentManager(), null);
                                    }

                                    @Override
                                    public void requestReady(JsonRpcRequest request) {
                                        request.execute("WFC_Execute", ipsMedia.getProxy().getConfigurator().getID(), 0, ipsMedia.getObjectID(), 0);
                                    }
                                }, ipsObject.getObjectID());
                                // Return for the same reason as the chart branch: display happens
                                // in the callback.
                                return;
                            }
                        }
                        // Media types other than stream, chart, image and sound leave fragment
                        // null and end in the snapshot view.
                        break;
                        case otScript: {
                            // Scripts are run on the server rather than shown: non-blank output
                            // appears as HTML, blank output as a success alert.
                            final IPSScript scriptObject = (IPSScript)ipsObject;

                            // runScript is given targetID, which can be the link that pointed to
                            // the script.
                            scriptObject.runScript(new JsonRpcResponse() {
                                @Override
                                public void requestDidSucceed(JsonRpcRequest request, Object value) {
                                    if(!((String)value).trim().equals("")) {
                                        DialogFragmentController dialog = new DialogFragmentController();
                                        dialog.setCancelable(false);
                                        dialog.setDialogListener(new DialogFragmentController.DialogListener() {
                                            @Override
                                            public void onFragmentLoad(Fragment fragment) {
                                                FragmentHelper.replaceFragment(fragment, new FragmentHtml(), scriptObject, value.toString(), title);
                                                loadingDialog.cancel();
                                            }

                                            @Override
                                            public void onDialogClose(ActivityFragmentController context) {}
                                        });

                                        dialog.show(context.getSupportFragmentManager(), null);
                                    }
                                    else {
                                        // Blank output means the script ran without printing
                                        // anything, so only a confirmation is shown when the
                                        // activity is still alive.
                                        if(context != null && !context.isFinishing()) {
                                            AlertDialog dialog = new AlertDialog.Builder(context)
                                                .setTitle(title)
                                                .setMessage(R.string.script_execution_successful)
                                                .setNeutralButton(context.getString(R.string.ok), null)
                                                .create();

                                            // Cancelling the loading dialog in onShow keeps a
                                            // dialog on screen while the confirmation opens.
                                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                @Override
                                                public void onShow(DialogInterface dialog) {
                                                    loadingDialog.cancel();
                                                }
                                            });

                                            dialog.show();
                                        }
                                    }
                                }

                                @Override
                                public void requestDidFail(JsonRpcRequest request, int errorCode, String errorMessage) {
                                    // An empty message is replaced by the string resource whose ID
                                    // is errorCode, so errorCode must be a valid string resource
                                    // ID here.
                                    if(errorMessage.equals("")) {
                                        errorMessage = context.getString(errorCode);
                                    }

                                    final String dlgErrorMessage = errorMessage;
                                    DialogFragmentController dialog = new DialogFragmentController();
                                    dialog.setCancelable(false);
                                    dialog.setDialogListener(new DialogFragmentController.DialogListener() {
                                        @Override
                                        public void onFragmentLoad(Fragment fragment) {
                                            // Script errors are shown in the same HTML fragment a
                                            // successful script would use.
                                            FragmentHelper.replaceFragment(fragment, new FragmentHtml(), scriptObject, dlgErrorMessage, title);
                                            loadingDialog.cancel();
                                        }

                                        @Override
                                        public void onDialogClose(ActivityFragmentController context) {}
                                    });

                                    dialog.show(context.getSupportFragmentManager(), null);
                                }
                            }, targetID);
                            return;
                        }
                        case otEvent: {
                            IPSEvent event = (IPSEvent)ipsObject;

                            // Cyclic events whose time type is not cttOnce get the cyclic time
                            // fragment; the rest are picked by their date type. Every non-cyclic
                            // event type gets the schedule fragment.
                            if(event.getEventType() == IPSEvent.IPSEventType.etCyclic) {
                                if(event.getCyclicTimeType() != IPSEvent.IPSCyclicTimeType.cttOnce) {
                                    fragment = new FragmentEventCyclicTime();
                                }
                                else {

                                    // Example: a cyclic event with time type cttOnce and date type
                                    // cdtWeek opens FragmentEventWeekly.
                                    switch(event.getCyclicDateType()) {
                                        case cdtOnce: {
                                            fragment = new FragmentEventOnce();
                                        }
                                        break;
                                        case cdtDay: {
                                            fragment = new FragmentEventDaily();
                                        }
                                        break;
                                        case cdtWeek: {
                                            fragment = new FragmentEventWeekly();
                                        }
                                        break;
                                        case cdtMonth: {
                                            fragment = new FragmentEventMonthly();
                                        }
                                        break;
                                        case cdtNone: {
                                            fragment = new FragmentEventNone();
                                        }
                                        break;
                                        case cdtYear: {
                                            fragment = new FragmentEventYearly();
                                        }
                                        break;
                                    }
                                }
                            }
                            else {
                                fragment = new FragmentEventSchedule();
                            }

                            // Fragment stays null for a date type outside the listed cases, which
                            // leads to the snapshot view.
                            if(fragment != null) {
                                FragmentPropertyInterface dlgPropertyInterface = (FragmentPropertyInterface)fragment;
                                dlgPropertyInterface.setObject(event);
                                dlgPropertyInterface.setTitle(title);
                            }
                        }
                        break;
                        case otVariable: {
                            IPSVariable variable = (IPSVariable)ipsObject;

                            // Well-known profile names are matched before any generic profile
                            // logic. TextBox and HTMLBox open regardless of an action; the colour
                            // and timestamp profiles require one.
                            if(variable.getProfileName().equals("~TextBox")) {
                                fragment = new FragmentText();
                            }
                            else if(variable.getProfileName().equals("~HTMLBox")) {
                                fragment = new FragmentHtml();
                            }
                            else if(variable.getProfileName().equals("~HexColor") && variable.hasAction()) {
                                fragment = new FragmentColorWheel();
                            }
                            else if(variable.getProfileName().equals("~TWColor") && variable.hasAction()) {
                                fragment = new FragmentTunableWhite();
                            }
                            else if((variable.getProfileName().equals("~UnixTimestamp") || variable.getProfileName().equals("~UnixTimestampDate") || variable.getProfileName().equals("~UnixTimestampTime")) && variable.hasAction()) {
                                fragment = new FragmentUnixTimestamp();
                            }
                            else {
                                // Looked up by name through the proxy; may be null, which the
                                // checks below allow for.
                                IPSVariableProfile profile = variable.getProxy().getProfile(variable.getProfileName());

                                // String variables with an action and no value associations get an
                                // inline edit dialog instead of a fragment. A missing profile
                                // counts as having no associations.
                                if(variable.getVariableType() == IPSVariable.IPSVariableType.vtString && (profile == null || profile.getAssociations().isEmpty()) && variable.hasAction()) {
                                    final EditText et = new EditText(context);
                                    et.setText(variable.getValue().toString());
                                    // Puts the cursor after the last character of the current
                                    // value.
                                    et.setSelection(variable.getValue().toString().length());

                                    new AlertDialog.Builder(context)
                                        .setTitle(title)
                                        .setView(et)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Sends the edited text as the new value, together
                                                // with the target ID that was opened.
                                                variable.requestAction(et.getText().toString(), context, targetID);
                                                dialog.cancel();
                                            }
                                        }
                                        )
                                        .setNegativeButton(context.getString(R.string.cancel), null)
                                        .show();
                                    // Return because the edit dialog replaces the fragment path.
                                    return;
                                }
                                else if(variable.hasProfile() && variable.hasAction() && profile != null && profile.getProfileType() == variable.getVariableType()) {
                                    // Booleans shown as a switch, or while the proxy's boolean
                                    // checkbox setting is on, get no fragment here; all other
                                    // profile types continue.
                                    if(profile.getProfileType() != IPSVariable.IPSVariableType.vtBoolean || (!variable.getProfileName().equals("~Switch") && !variable.getProxy().getBooleanCheckBox())) {
                                        // Step size 0 with associations gives a selection list. A
                                        // positive step over a non-empty range gives a slider
                                        // unless the trimmed suffix is "%". Example: min 0, max
                                        // 100, step 1, suffix " %" trims to "%" and falls back to
                                        // the snapshot.
                                        if(profile.getStepSize() == 0 && profile.getAssociations().size() > 0) {
                                            fragment = new FragmentEnum();
                                        }
                                        else if(profile.getStepSize() > 0 && profile.getMaxValue() - profile.getMinValue() > 0 && !profile.getProfileSuffix().trim().equals("%")) {
                                            fragment = new FragmentCircleSlider();
                                        }
                                    }
                                }
                            }

                            if(fragment != null) {
                                FragmentPropertyInterface dlgPropertyInterface = (FragmentPropertyInterface) fragment;
                                dlgPropertyInterface.setObject(variable);
                                dlgPropertyInterface.setTitle(title);
                            }
                        }
                        break;
                    }
                }

                // Every path that chose no fragment shows the whole snapshot, built from the raw
                // result JSON.
                if(fragment == null) {
                    fragment = new FragmentSnapshot();

                    FragmentPropertyInterface dlgPropertyInterface = (FragmentPropertyInterface)fragment;
                    dlgPropertyInterface.setConfigurator(configurator);
                    dlgPropertyInterface.setResult(result.toString());
                    dlgPropertyInterface.setTitle(configurator.getTitle());
                }

                // Scrolling applies only to the snapshot view, e.g. when the target equals the
                // category or is missing, so the list opens at that object.
                if(targetID != 0) {
                    if(fragment instanceof FragmentSnapshot) {
                        FragmentPropertyInterface dlgPropertyInterface = (FragmentPropertyInterface) fragment;
                        dlgPropertyInterface.setScrollTo(targetID);
                    }
                }

                // Final copy so the anonymous listener below can reach the chosen fragment.
                final Fragment dlgFragment = fragment;
                // Not cancelable, so the loaded content can only be left through the controller's
                // own close path.
                DialogFragmentController dialog = new DialogFragmentController();
                dialog.setCancelable(false);
                dialog.setDialogListener(new DialogFragmentController.DialogListener() {
                    @Override
                    public void onFragmentLoad(Fragment fragment) {
                        FragmentHelper.replaceFragment(fragment, dlgFragment);
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onDialogClose(ActivityFragmentController context) {}
                });

                // Shown on the activity's support fragment manager; onFragmentLoad then swaps in
                // the chosen fragment.
                dialog.show(context.getSupportFragmentManager(), null);
            }

            @Override
            public void requestDidFail(final JsonRpcRequest request, final int errorCode, String errorMessage) {
                // The loading dialog is closed first so a prompt or error does not appear under
                // it.
                loadingDialog.cancel();

                // No dialog is built once the activity is gone or finishing.
                if(context != null && !context.isFinishing()) {
                    // An authorization failure opens a password prompt. OK stores the password and
                    // the save choice on the configurator and restarts requestWebfront, which
                    // brings up a new loading dialog; Cancel simply closes the prompt.
                    if(errorCode == R.string.errormessage_authorization_required) {
                        final View v = context.getLayoutInflater().inflate(R.layout.activity_root_loginprompt, null);
                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                        b.setTitle(context.getString(errorCode));
                        b.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                EditText text = (EditText)v.findViewById(R.id.configurator_login_password);
                                configurator.setPassword(text.getText().toString());
                                Boolean enabled = ((CheckBox)v.findViewById(R.id.configurator_login_save_password)).isChecked();
                                configurator.setSavePassword(enabled);
                                requestWebfront(context, connections, configurator, categoryID, targetID);
                            }
                        }).setNegativeButton(R.string.cancel, null);
                        b.show();
                    }
                    else {
                        // An empty server message is replaced by the string resource named by
                        // errorCode.
                        if(errorMessage.equals("")) {
                            errorMessage = context.getString(errorCode);
                        }

                        AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.connection_error)
                            .setMessage(errorMessage)
                            .setNeutralButton(context.getString(R.string.ok), null)
                            .show();
                    }
                }
            }

        });

        // Wired after loadSnapshotEx because the listener cancels that request object; pressing
        // the button closes the dialog and aborts the call.
        loadingDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingDialog.cancel();
                request.cancel(true);
            }
        });
    }

    /**
     * Saves the connection described by a deep-link URI, reusing a stored one with the same host,
     * port and SSL flag, and makes the configurator named by the URI fragment active.
     */
    private static void addOrUpdateConfigurator(AppCompatActivity context, Intent intent) {
        ArrayList<ServerConnectionItem> connections = Helper.getConnectionsFromContext(context);

        // SSL is chosen only by an exact match of the scheme with the literal checked here; any
        // other scheme means plain HTTP.
        boolean useSSL = intent.getData().getScheme().equals("symcons");
        String host = intent.getData().getHost();

        // A URI without a host uses the fixed default host.
        if(host == null || host.equals("")) {
            host = "www.webfront.info";
        }

        int port = intent.getData().getPort();

        // getPort returns -1 when the URI has no port, so the default becomes 443 with SSL and 80
        // without.
        if(port <= 0) {
            port = (useSSL == true ? 443 : 80);
        }

        if(connections.size() == 0) {
            connections = new ArrayList<>();
        }

        ServerConnectionItem connection = null;

        // First match wins; the host is compared case-insensitively, port and SSL flag exactly.
        for(ServerConnectionItem item : connections) {
            if(item.getPort() == port && item.getHost().equalsIgnoreCase(host) && item.isUseSSL() == useSSL) {
                connection = item;
                break;
            }
        }

        if(connection == null) {
            // The new connection gets the next index (the current list size) and is appended in
            // memory only; it is persisted further down.
            connection = new ServerConnectionItem("My Home", "", host, port, connections.size(), useSSL, "", "");
            connections.add(connection);
        }

        int configuratorID;
        try {
            // Example: a URI ending in "#12" yields configurator 12. The return below happens
            // before the preferences are written, so a connection added above is not saved.
            configuratorID = Integer.parseInt(intent.getData().getFragment());
        } catch (NumberFormatException e) {
            // A link without a WebFront number, or with one that is not a number, names nothing to open.
            return;
        }
        ServerConfiguratorItem currentConfigurator = null;

        // Only the configurators of the matched or newly created connection are searched.
        for(ServerConfiguratorItem item : connection.getConfigurators()) {
            if(item.getID() == configuratorID) {
                currentConfigurator = item;
                break;
            }
        }

        if(currentConfigurator == null) {
            // An unknown ID gets a new configurator with a fixed default title and icon and a
            // random UUID.
            currentConfigurator = new ServerConfiguratorItem(connection, configuratorID, "WebFront", "ArrowRight", "", 0, true, true, true, new ParcelUuid(UUID.randomUUID()));
        }

        // All connections are written back as one JSON array under the "data" preference key,
        // replacing the stored list.
        JSONArray serialized = ServerConnectionItem.serializeConnections(connections);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("data", serialized.toString()).apply();
        // Set active after the data is saved, so the active configurator belongs to a persisted
        // connection whenever that connection was newly added.
        Helper.setActiveConfiguratorToContext(context, currentConfigurator);
    }
}
