/*
 * Shows the saved server connections as a list, each followed by its visible configurators, and
 * opens a configurator's snapshot screen when one of its rows is tapped. onCreate caches the
 * activity, and onViewCreated loads the connections, flattens them into the adapter's rows through
 * updateItems, then passes the launching intent to onNewIntent, which can add a connection or
 * configurator from a URI and mark it for automatic opening. A tap, or the automatic click made
 * while a marked row is drawn, calls requestWebfront: on success it registers the device for push,
 * saves the connections and replaces this fragment with a snapshot fragment, and on failure it
 * asks for a password or shows an error. The connections list is written as JSON under the "data"
 * preference key after it changes, and runningThrobberView and pendingRequest track the single row
 * and request in progress.
 */
package de.tordeza.main.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.library.server.ServerItem;
import de.tordeza.main.activity.ActivityConnections;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment_settings.FragmentSettings;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.DialogFragmentController;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;

@SuppressWarnings("WeakerAccess")
public class FragmentRoot extends ListFragmentExt {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request codes used with startActivityForResult; onActivityResult handles only the
     * connections and skins codes.
     */
    private static final int REQUEST_CONNECTIONS = 0;
    private static final int REQUEST_NOTIFICATIONS = 1;
    private static final int REQUEST_ACTIVITY = 2;
    private static final int REQUEST_SKINS = 3;
    /**
     * Flat rows for the adapter: each connection followed by its visible configurators. The
     * adapter holds this same list object, so updateItems clears and refills it in place rather
     * than replacing it.
     */
    private ArrayList<ServerItem> items = new ArrayList<>();
    /**
     * Loaded from the context in onViewCreated, replaced by the connections screen's result and
     * appended to by onNewIntent; saved as JSON under the "data" preference key.
     */
    protected ArrayList<ServerConnectionItem> connections = new ArrayList<>();
    private RootEntryAdapter listAdapter;
    private Activity contextActivity;
    /**
     * Set to this in onCreate so the anonymous listeners below can reach the fragment, where a
     * bare this would mean the listener.
     */
    private FragmentRoot contextFragment;
    /**
     * Built once and reused, so the repeated calls from onResume show at most one welcome dialog
     * at a time.
     */
    private AlertDialog dialogWelcome;
    /**
     * The configurator row currently showing a progress circle; onResume, a failed request or a
     * tap on another row turns it back to its icon.
     */
    private View runningThrobberView;

    /**
     * Only the latest request is kept; requestWebfront cancels the previous one before starting
     * another, and registerDeviceForPush also overwrites it.
     */
    protected JsonRpcRequest pendingRequest;

    public FragmentRoot() {
    }

    @Override
    public void ActionBarClickListener(View v) {

        // Opens a dialog host that can't be dismissed by back or outside touch; when it loads its
        // fragment, settings are placed into it, and closing it does nothing here.
        DialogFragmentController dialogFragmentController = new DialogFragmentController();
        dialogFragmentController.setCancelable(false);
        dialogFragmentController.setDialogListener(new DialogFragmentController.DialogListener() {
            @Override
            public void onFragmentLoad(Fragment fragment) {
                FragmentSettings fragmentSettings = new FragmentSettings();
                FragmentHelper.replaceFragment(fragment, fragmentSettings);
            }

            @Override
            public void onDialogClose(ActivityFragmentController activityFragmentController) {

            }
        });
        dialogFragmentController.show(contextFragment.getParentFragmentManager(),null);

        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CONNECTIONS: {
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK reply must carry the "connections" extra; the whole list
                    // replaces the current one, is saved synchronously with commit and then
                    // redrawn.
                    connections = (ArrayList<ServerConnectionItem>) data.getExtras().get("connections");
                    JSONArray jsonConnections = ServerConnectionItem.serializeConnections(connections);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(contextActivity);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("data", jsonConnections.toString());
                    editor.commit();
                    updateItems(connections);
                }
                break;

            }
            case REQUEST_SKINS: {
                if (resultCode == Activity.RESULT_OK) {
                    // Detaching and reattaching rebuilds this fragment's view, so onCreateView and
                    // onViewCreated run again and the list picks up the new look.
                    getParentFragmentManager().beginTransaction().detach(this).attach(this).commit();
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        // Built-in dividers are removed because each configurator row draws its own divider,
        // adjusted in getView.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        View footerView = getLayoutInflater().inflate(R.layout.activity_root_footer, null);
        TextView versionView = footerView.findViewById(R.id.application_version);

        // If the package can't be found, the footer keeps the text from its layout.
        try {
            PackageInfo pInfo = contextActivity.getPackageManager().getPackageInfo(contextActivity.getPackageName(), 0);
            String version = pInfo.versionName;
            versionView.setText("©2022 " + getString(R.string.activity_root_company) + ", " + getString(R.string.webfronts_version) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {

        }
        // The footer is added before the adapter is set, which ListView on older platform versions
        // requires.
        listView.addFooterView(footerView);

        listAdapter = new RootEntryAdapter(getContext(), items);

        setListAdapter(listAdapter);
        // This order matters: updateItems and onNewIntent both reach the adapter and list, so they
        // run only after setListAdapter. The launching intent is handled here so a URI that
        // started the activity is applied to the loaded list.
        connections = Helper.getConnectionsFromContext(contextActivity);
        updateItems(connections);
        onNewIntent(contextActivity.getIntent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here for the later callbacks, which build dialogs and read preferences through
        // it.
        contextActivity = getActivity();
        contextFragment = this;
    }

    /**
     * Runs only when no connection exists. The OK button opens the connections screen with the
     * current empty list, and its reply comes back to onActivityResult as REQUEST_CONNECTIONS.
     */
    private void addServerIfEmpty() {
        if (connections.size() == 0) {
            if (this.dialogWelcome == null) {
                final Intent connectionsIntent = new Intent(contextActivity, ActivityConnections.class);
                this.dialogWelcome = new AlertDialog.Builder(contextActivity).create();
                this.dialogWelcome.setTitle(R.string.webfronts_welcome);
                this.dialogWelcome.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        connectionsIntent.putExtra("connections", connections);
                        startActivityForResult(connectionsIntent, REQUEST_CONNECTIONS);
                    }
                });
                this.dialogWelcome.setMessage(getString(R.string.webfronts_welcome_message));
            }
            // onResume calls this each time, so the welcome dialog returns after every resume
            // until a connection exists.
            if (!this.dialogWelcome.isShowing()) {
                this.dialogWelcome.show();
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void onNewIntent(Intent intent) {
        if (intent.getData() != null) {
            ServerConnectionItem connection = null;
            ServerConfiguratorItem configurator;
            // Only the exact, case-sensitive scheme "symcons" selects SSL; any other scheme means
            // a plain connection.
            boolean ssl = intent.getData().getScheme().equals("symcons");
            String hostStr = intent.getData().getHost();
            if (hostStr == null || hostStr.equals("")) {
                // A missing or empty host falls back to a fixed default host.
                hostStr = "www.webfront.info";
            }
            String host = hostStr;
            int port = intent.getData().getPort();
            // Uri.getPort returns -1 when the URI has none, so the port comes from the scheme: for
            // example, an SSL URI without a port with fragment 12 gives port 443 and configurator
            // ID 12.
            if (port <= 0) {
                if (ssl) {
                    port = 443;
                } else {
                    port = 80;
                }
            }
            int wfID;
            try {
                wfID = Integer.parseInt(intent.getData().getFragment());
            } catch (NumberFormatException e) {
                return;
            }
            if (this.connections.size() == 0) {
                this.connections = new ArrayList<>();
            }
            // A connection matches only if port, host (ignoring case) and SSL flag all agree; the
            // first match is used.
            for (ServerConnectionItem connectionIt : this.connections) {
                if (connectionIt.getPort() != port ||
                        !connectionIt.getHost().equalsIgnoreCase(host) ||
                        connectionIt.isUseSSL() != ssl) {
                    continue;
                }
                connection = connectionIt;
                break;
            }
            if (connection == null) {
                // A new connection takes the current count as its position, putting it after the
                // existing ones, with default title and empty remaining fields.
                connection = new ServerConnectionItem("My Home", "", host, port, this.connections.size(), ssl, "", "");
                this.connections.add(connection);
            }
            configurator = null;
            for (ServerConfiguratorItem configuratorIt : connection.getConfigurators()) {
                if (configuratorIt.getID() == wfID) {
                    configurator = configuratorIt;
                    break;
                }
            }
            // When the connection has no configurator with this ID, one is built for it with a
            // default title and icon.
            if (configurator == null) {
                configurator = new ServerConfiguratorItem(connection, wfID, "WebFront", "ArrowRight", "", 0, true, true, true, null);
            }
            JSONArray jsonConnections = ServerConnectionItem.serializeConnections(this.connections);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(contextActivity);
            // Saved with apply, which writes in the background, unlike the commit calls elsewhere
            // in this fragment.
            preferences.edit().putString("data", jsonConnections.toString()).apply();
            updateItems(this.connections);
            // The flag is read by getView when this configurator's row is drawn, which then clicks
            // the row and starts loading; setSelection scrolls the list to that row.
            configurator.setOpenFromURLScheme(true);
            getListView().setSelection(this.items.indexOf(configurator));
        }
    }

    @SuppressWarnings("unchecked")
    protected void updateItems(ArrayList<ServerConnectionItem> connections) {
        // Sorts the caller's list in place, and each connection's configurator list too, so the
        // saved order follows the display order. Example: connection A with configurators x
        // (visible) and y (hidden) becomes rows [A, x].
        Collections.sort(connections);
        this.items.clear();
        for (ServerConnectionItem connection : connections) {
            this.items.add(connection);
            ArrayList<ServerConfiguratorItem> configurators = connection.getConfigurators();
            Collections.sort(configurators);
            for (ServerConfiguratorItem configurator : configurators) {
                if (!configurator.isVisible()) {
                    continue;
                }
                this.items.add(configurator);
            }
        }
        ((RootEntryAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the title, icon and welcome prompt each time the fragment returns, and restores
        // the icon on a row left in progress, such as after coming back from the snapshot screen.
        actionBarHelper.setTitle(getString(R.string.manifest_label));
        actionBarHelper.setIcon(R.drawable._gear);
        addServerIfEmpty();

        if (runningThrobberView != null) {
            runningThrobberView.findViewById(R.id.configurator_icon).setVisibility(View.VISIBLE);
            runningThrobberView.findViewById(R.id.configurator_progress).setVisibility(View.GONE);
        }

        DBIntentHelper.clear(contextActivity);
    }

    protected void registerDeviceForPush(final ServerConfiguratorItem ci) {
        // Without a push token there is nothing to register, and no request is made.
        final String deviceId = FirebaseInstanceId.getInstance().getToken();
        if (deviceId == null) {
            return;
        }
        final String deviceName = Build.MODEL;
        // When the request is ready it sends the configurator ID, the connection's stored server
        // token, "gcm", the device token and the device model; a String result is stored as the
        // connection's new server token and the connections are saved.
        pendingRequest = new JsonRpcRequest(ci, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest rpc, Object result) {
                if (result instanceof String) {
                    ci.getConnection().setServerDeviceToken((String) result);
                    JSONArray jsonConnections = ServerConnectionItem.serializeConnections(connections);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(contextActivity);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("data", jsonConnections.toString());
                    editor.commit();
                }
            }

            @Override
            public void requestReady(JsonRpcRequest rpc) {
                rpc.execute("WFC_RegisterPNS", ci.getID(), ci.getConnection().getServerDeviceToken(), "gcm", deviceId, deviceName);
            }

            @Override
            public void requestDidFail(JsonRpcRequest rpc, int error, String message) {
                if (message.equals("")) {
                    message = getString(error);
                }
            }
        }, 0);
    }

    protected void requestWebfront(final FragmentRoot fragment, final ServerConfiguratorItem ci) {
        // Only one load runs at a time: a new tap cancels the earlier request.
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
        }
        final IPSProxy proxy = new IPSProxy(ci);
        // The time zone is read before loading so that, if the load changes the connection's
        // server time zone, the connections are saved again afterwards.
        final String oldTimeZone = ci.getConnection().getServerTimeZone();
        this.pendingRequest = proxy.loadSnapshotEx(65535, 0, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest rpc, Object result) {
                registerDeviceForPush(ci);
                if (!oldTimeZone.equals(ci.getConnection().getServerTimeZone())) {
                    JSONArray jsonConnections = ServerConnectionItem.serializeConnections(connections);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(contextActivity);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("data", jsonConnections.toString());
                    editor.commit();
                }
                // The password is saved only when the configurator allows it.
                if (ci.canSavePassword()) {
                    Helper.savePasswordConnection(contextActivity, connections, ci);
                }
                proxy.pause();
                FragmentSnapshot fragmentSnapshot = new FragmentSnapshot();
                // The snapshot fragment replaces this one and receives the configurator, the
                // result as text and its title.
                FragmentHelper.replaceFragment(contextFragment, fragmentSnapshot,  ci, result.toString(), ci.getTitle());
            }

            @Override
            public void requestDidFail(JsonRpcRequest rpc, int error, String message) {
                // Dialogs are shown only while the fragment passed in is present and not being
                // removed; the row reset below runs in every case.
                if ((fragment != null) && (fragment.isRemoving() == false)){
                    // An authorization error opens a login prompt; OK stores the entered password
                    // and save choice on the configurator and calls requestWebfront again, while
                    // Cancel leaves the configurator as it is.
                    if (error == R.string.errormessage_authorization_required) {
                        LayoutInflater inflater = contextActivity.getLayoutInflater();
                        final View view = inflater.inflate(R.layout.activity_root_loginprompt, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
                        builder.setTitle(getString(R.string.errormessage_authorization_required));
                        builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                EditText passwordInput = view.findViewById(R.id.configurator_login_password);
                                ci.setPassword(passwordInput.getText().toString());
                                CheckBox savePassword = view.findViewById(R.id.configurator_login_save_password);
                                ci.setSavePassword(savePassword.isChecked());
                                requestWebfront(fragment, ci);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.show();
                    } else {
                        // An empty server message falls back to the string resource named by the
                        // error code.
                        if (message.equals("")) {
                            message = getString(error);
                        }
                        new AlertDialog.Builder(contextActivity).setTitle(R.string.connection_error).setMessage(message).setNeutralButton(contextActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    }
                }
                if (runningThrobberView != null) {
                    runningThrobberView.findViewById(R.id.configurator_icon).setVisibility(View.VISIBLE);
                    runningThrobberView.findViewById(R.id.configurator_progress).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Hook for subclasses: returning true takes the tap and skips the password reset, progress
     * display and load below.
     */
    public boolean interceptOnClick(ServerConfiguratorItem configurator) {
        return false;
    }

    /**
     * Draws connections as section headers and configurators as tappable rows, inflating a new
     * view for each call.
     */
    protected class RootEntryAdapter extends ArrayAdapter<ServerItem> {
        private ArrayList<ServerItem> items;
        private LayoutInflater vi;

        public RootEntryAdapter(Context context, ArrayList<ServerItem> list) {
            super(context, 0, list);
            items = list;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            ServerItem item = items.get(position);
            if (item != null) {

                if (item.isSection()) {
                    // Header rows get no click handlers, and isEnabled reports them as disabled,
                    // so only configurator rows react.
                    ServerConnectionItem si = (ServerConnectionItem) item;
                    ret = vi.inflate(R.layout.activity_root_cell_connection, null);
                    ret.setOnClickListener(null);
                    ret.setOnLongClickListener(null);
                    ret.setLongClickable(false);
                    TextView title = ret.findViewById(R.id.connection_title);
                    title.setText(si.getTitle());

                } else {
                    final ServerConfiguratorItem ci = (ServerConfiguratorItem) item;
                    final View v = vi.inflate(R.layout.activity_root_cell_configurator, null);
                    ret = v;
                    TextView title = v.findViewById(R.id.configurator_title);
                    title.setText(ci.getTitle());
                    final ProgressBar progressCircle = v.findViewById(R.id.configurator_progress);
                    if (progressCircle != null) {
                        progressCircle.setVisibility(View.GONE);
                    }
                    final ImageView image = v.findViewById(R.id.configurator_icon);
                    int imageResource = Helper.findDrawable(contextActivity, ci.getIcon());
                    image.setImageResource(imageResource);

                    v.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            if (!interceptOnClick(ci)) {
                                // A password that is not to be saved is dropped, so each such tap
                                // connects without the earlier one.
                                if (ci.canSavePassword() == false) {
                                    ci.setPassword("");
                                }
                                // The row showing progress before is turned back to its icon
                                // first, so at most one row shows a progress circle.
                                if (progressCircle != null) {
                                    if (runningThrobberView != null) {
                                        runningThrobberView.findViewById(R.id.configurator_icon).setVisibility(View.VISIBLE);
                                        runningThrobberView.findViewById(R.id.configurator_progress).setVisibility(View.GONE);
                                    }
                                    progressCircle.setVisibility(View.VISIBLE);
                                    runningThrobberView = v;
                                }
                                if (image != null) {
                                    image.setVisibility(View.GONE);
                                }
                                // Clearing the flag before loading means later redraws of this row
                                // won't click it again.
                                ci.setOpenFromURLScheme(false);
                                requestWebfront(contextFragment, ci);
                            }
                        }
                    });
                    if (ci.getOpenFromURLScheme()) {
                        // Clicking while drawing lets a configurator marked by onNewIntent start
                        // loading as soon as its row appears, without user input.
                        v.performClick();
                    }
                    // the last cell of a section gets a full-width divider
                    int nextPosition = position + 1;
                    // For example, with rows [A, x, y, B, z], x at position 1 keeps its inset,
                    // while y at 2 (next is B) and z at 4 (the last row) get zero margins.
                    if (nextPosition >= getCount() || getItem(nextPosition).isSection()) {
                        View divider = v.findViewById(R.id.cell_divider);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                    }
                }
            }
            return ret;
        }

        @Override
        public boolean isEnabled(int position) {
            // A null row and a header row both return false, so only configurator rows can be
            // selected.
            boolean ret = false;
            ServerItem item = items.get(position);
            if (item != null) {
                ret = !item.isSection();
            }
            return ret;
        }
    }
}
