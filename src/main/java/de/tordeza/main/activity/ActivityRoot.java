/*
 * Shows the start list of server connections with their visible configurators, and opens a
 * configurator's webfront when its row is tapped or a deep link names it. The connections field is
 * the shared state. It is loaded in onCreate, replaced by the connections editor's result or
 * extended by a deep link, saved as JSON under "data" in the default shared preferences, and
 * flattened by updateItems into the rows RootEntryAdapter draws. A row tap runs requestWebfront:
 * success registers the device for push and starts ActivitySnapshot, and failure shows a login
 * prompt or an error dialog. The adapter must be set before updateItems runs, since updateItems
 * calls notifyDataSetChanged on it.
 */
package de.tordeza.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.library.server.ServerItem;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Die Startt view, in der alle Webfronts aufgelistet werden
 * und die Webfront, die aufgerufen werden soll selektiert werden kann.
 */
public class ActivityRoot extends BroadcastListActivity {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Handed to child activities through the "connections" extra and written back to preferences
     * after each change; updateItems sorts this list in place.
     */
    protected ArrayList<ServerConnectionItem> connections = new ArrayList<ServerConnectionItem>();
    /**
     * The request in flight; requestWebfront cancels it before starting a load, and
     * registerDeviceForPush replaces it with the registration request.
     */
    protected JsonRpcRequest pendingRequest;
    /**
     * Flattened rows, each connection followed by its visible configurators. The adapter holds
     * this same list, so it is cleared and refilled, never replaced.
     */
    private ArrayList<ServerItem> items = new ArrayList<ServerItem>();
    private RootEntryAdapter listAdapter;
    /**
     * Row whose progress bar is showing while a webfront loads, kept so its icon can be restored
     * on failure, on the next tap or when this activity resumes.
     */
    private View runningThrobberView;
    /**
     * Built once and reused, so repeated resumes with no connections show a single welcome dialog.
     */
    private AlertDialog dialogWelcome;
    private ActivityRoot context;
    /**
     * Request codes for startActivityForResult; onActivityResult acts on the connections and skins
     * results.
     */
    private static final int REQUEST_CONNECTIONS = 0;
    private static final int REQUEST_NOTIFICATIONS = 1;
    private static final int REQUEST_ACTIVITY = 2;


    private final static int REQUEST_SKINS = 3;








    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The editor returns the whole edited list, which replaces the current one, is saved as
        // JSON under "data" and is redrawn.
        if (requestCode == REQUEST_CONNECTIONS)
        {
            if (resultCode == RESULT_OK)
            {
                this.connections = (ArrayList<ServerConnectionItem>) data.getExtras().get("connections");

                JSONArray jservers = ServerConnectionItem.serializeConnections(this.connections);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                editor.putString("data", jservers.toString());
                editor.commit();

                this.updateItems(this.connections);
            }
        }
        else if (requestCode == REQUEST_SKINS)
        {
            // A skin change takes effect only when the activity is rebuilt, and ActivitySkins
            // answers RESULT_OK only when the selection differs from the one passed in.
            if (resultCode == RESULT_OK)
                context.recreate();
        }


        //Certificate Dialog Änderungen rückgängig machen
        CustomTrustManager.setInvalidListenerDialog(this.context);
        CustomTrustManager.setMismatchListenerDialog(this.context);


        // These trust manager calls run for every returned result, whatever the request code or
        // result code.
        CustomTrustManager.Instance().revokeTemporaryPermissions();

        // Reread local trust store and host map after changes
        CustomTrustManager.Instance().rereadLocalTrustManager();
        CustomTrustManager.Instance().rereadHostMap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // checkForInit runs before any list, listener or request is set up.
        CustomTrustManager.checkForInit(this);

        this.context = this;

        LayoutInflater inflater = getLayoutInflater();
        View customActionBarView = inflater.inflate(R.layout.activity_custom_actionbar, null);

        // The left action bar button opens notifications with the current connections; the right
        // one opens the configuration popup menu.
        Helper.setActionBar(customActionBarView, getString(R.string.activity_root_actionbar_title),
                R.drawable._mail, R.drawable._gear, 0,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(context, ActivityNotifications.class);
                        intent.putExtra("connections", connections);
                        startActivityForResult(intent, REQUEST_NOTIFICATIONS);
                    }
                },

                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        PopupMenu popupMenu = new PopupMenu(context, view);

                        popupMenu.inflate(R.menu.menu_configurations);

                        // check if skins ist available

                        int count = getResources().getStringArray(R.array.skins_name).length;

                        // With only one skin name defined there is nothing to choose, so the skins
                        // entry is hidden.
                        if (count == 1)
                            popupMenu.getMenu().findItem(R.id.menu_skins).setVisible(false);


                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {
                                    case R.id.menu_serverlist:
                                        Intent intent = new Intent(context, ActivityConnections.class);
                                        intent.putExtra("connections", connections);
                                        startActivityForResult(intent, REQUEST_CONNECTIONS);
                                        break;

                                    case R.id.menu_skins:
                                        intent = new Intent(context, ActivitySkins.class);

                                        // Passes the stored skin style id, defaulting to
                                        // skins_default, so ActivitySkins can tell on back whether
                                        // it changed.
                                        intent.putExtra("CurrentThemeSkin", PreferenceManager.getDefaultSharedPreferences(ActivityRoot.this.activity.getApplicationContext()).getInt("CurrentThemeSkin", R.style.skins_default));

                                        startActivityForResult(intent, REQUEST_SKINS);
                                        break;


                                    case R.id.menu_favorites:
                                        // The favorites screen opens only on API level 25 (N_MR1)
                                        // or newer; older devices get an explanatory dialog
                                        // instead.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                            intent = new Intent(context, ActivityFavorites.class);
                                            startActivity(intent);
                                        } else {
                                            AlertDialog.Builder adb = new AlertDialog.Builder(context);
                                            adb.setTitle(R.string.quickaction_not_available_title);
                                            adb.setMessage(R.string.quickaction_not_available_details);
                                            adb.setNeutralButton(context.getString(R.string.ok), null);
                                            adb.show();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                return false;
                            }
                        });
                        popupMenu.show();

                    }
                },
                null);


        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(customActionBarView);



        this.setContentView(R.layout.activity_root);
        ListView listView = getListView();
        listView.setDivider(null);
        listView.setDividerHeight(0);

        LayoutInflater footerViewLayoutInflater = getLayoutInflater();
        View footerView = footerViewLayoutInflater.inflate(R.layout.activity_root_footer, null);
        TextView textView = (TextView) footerView.findViewById(R.id.application_version);
        // If the package info cannot be read, the footer keeps its layout text and no error is
        // shown.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            textView.setText("©2022 " + getString(R.string.activity_root_company) + ", " + getString(R.string.webfronts_version) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The footer is not part of items, so the adapter's getCount and its next-row checks never
        // reach it.
        listView.addFooterView(footerView);

        // Adapter and activity share the items list; it must be set here, before updateItems below
        // notifies it.
        this.listAdapter = new RootEntryAdapter(this, this.items);
        this.setListAdapter(listAdapter);


        this.connections = Helper.getConnectionsFromContext(this.context);
        this.updateItems(this.connections);
        // Passing the launch intent lets a deep link on a cold start open its configurator, as a
        // later link does through onNewIntent.
        this.onNewIntent(this.getIntent());
        //revoke all temporaily permissions
        CustomTrustManager.Instance().revokeTemporaryPermissions();
        //set invalid Listener
        CustomTrustManager.setInvalidListenerDialog(context);
        CustomTrustManager.setMismatchListenerDialog(context);
    }


    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the connections editor, like the server list menu entry.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Intent intent = new Intent(this.context, ActivityConnections.class);
            intent.putExtra("connections", this.connections);
            startActivityForResult(intent, REQUEST_CONNECTIONS);
            return true;
        }
        return super.onKeyUp(keyCode, event);

    }

    /**
     * Called from onResume: with no connections it greets the user and offers the connections
     * editor.
     */
    private void addServerIfEmpty() {
        if (connections.size() == 0) {
            if (this.dialogWelcome == null) {
                final Intent connectionsIntent = new Intent(this, ActivityConnections.class);
                this.dialogWelcome = new AlertDialog.Builder(this).create();
                this.dialogWelcome.setTitle(R.string.webfronts_welcome);
                dialogWelcome.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The extra is filled when the button is tapped, not when the dialog is
                        // built, because the connections field may have been replaced in between.
                        connectionsIntent.putExtra("connections", connections);
                        startActivityForResult(connectionsIntent, REQUEST_CONNECTIONS);

                    }
                });
                this.dialogWelcome.setMessage(getString(R.string.webfronts_welcome_message));
            }

            // Each onResume reaches here, so the dialog is only shown when not already visible.
            if (!this.dialogWelcome.isShowing()) {
                this.dialogWelcome.show();
            }
        }
    }


    /**
     * Helper, to handle custom-scheme deep-linking
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A plain launch carries no data and leaves the list unchanged.
        if (intent.getData() == null)
            return;
        else {
            // Only the secure scheme selects SSL; any other scheme means a plain connection.
            boolean isSSL = intent.getData().getScheme().equals("symcons");
            String host = intent.getData().getHost();

            // An empty host falls back to a fixed default host.
            if (host.equals(""))
                host = "www.webfront.example";

            int port = intent.getData().getPort();

            // A link without a port gives -1, so the default follows the scheme: a secure link
            // gets 443, any other gets 80.
            if (port <= 0)
                port = isSSL ? 443 : 80;

            String username = "";
            String password = "";

            if (connections.size() == 0)
                connections = new ArrayList<ServerConnectionItem>();
            ServerConnectionItem conn = null;

            // Reuses a saved connection only when port, host (ignoring case) and SSL flag all
            // match; otherwise a new one named "My Home" with empty credentials is appended, its
            // index set to the current list size.
            for (ServerConnectionItem item : connections) {
                if ((item.getPort() == port) && (item.getHost().equalsIgnoreCase(host)) && (item.isUseSSL() == isSSL)) {
                    conn = item;
                    break;
                }
            }

            if (conn == null) {
                conn = new ServerConnectionItem("My Home", "", host, port, connections.size(), isSSL, username, password);
                connections.add(conn);
            }


            int locationID;
            try {
                // The URI fragment holds the configurator id, so a link ending in #12 targets id
                // 12; a missing fragment is null, which parseInt also rejects with
                // NumberFormatException.
                locationID = Integer.parseInt(intent.getData().getFragment());
            } catch (NumberFormatException e) {
                // A link without a configurator number names nothing to open.
                return;
            }
            ServerConfiguratorItem targetItem = null;
            // Looks up the configurator with that id on the chosen connection; if none matches, a
            // visible placeholder titled "WebFront" with a fresh random UUID is built for the id.
            for (ServerConfiguratorItem item : conn.getConfigurators())
                if (item.getID() == locationID) {
                    targetItem = item;
                    break;
                }
            if (targetItem == null) {
                targetItem = new ServerConfiguratorItem(conn, locationID, "WebFront", "ArrowRight", "", 0, true, true, true, new ParcelUuid(UUID.randomUUID()));
            }

            // The list, possibly with a new connection, is saved before redrawing; apply writes in
            // the background, unlike the commit calls elsewhere.
            JSONArray jservers = ServerConnectionItem.serializeConnections(connections);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            editor.putString("data", jservers.toString()).apply();

            this.updateItems(connections);
            // A hidden configurator has no row to select and open.
            if (this.items.contains(targetItem)) {
                ((ServerConfiguratorItem) this.items.get(this.items.indexOf(targetItem))).setOpenFromURLScheme(true);
                // The flag set above makes RootEntryAdapter.getView click the row when it draws
                // it, which starts requestWebfront; scrolling here brings the row into view so it
                // is drawn.
                this.getListView().setSelection(this.items.indexOf(targetItem));
            }
        }
    }

    /**
     * Sorts the connections and each one's configurators in place, then lists each connection
     * followed by its visible configurators. Example: A with configurators 1 visible and 2 hidden,
     * and B with 3 visible, gives rows A, 1, B, 3. The list adapter must already be set.
     */
    protected void updateItems(ArrayList<ServerConnectionItem> connections) {
        Collections.sort(connections);
        this.items.clear();
        for (ServerConnectionItem conn_item : connections) {
            this.items.add(conn_item);
            ArrayList<ServerConfiguratorItem> conf_items = conn_item.getConfigurators();
            Collections.sort(conf_items);
            for (ServerConfiguratorItem conf_item : conf_items)
                if (conf_item.isVisible())
                    this.items.add(conf_item);
        }
        ((RootEntryAdapter) this.getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Checked before each row tap; returning true skips the default password handling and webfront
     * load. Here it never intercepts.
     */
    public boolean interceptOnClick(ServerConfiguratorItem ci) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the snapshot leaves the tapped row's progress bar running, so its icon is
        // restored here.
        this.addServerIfEmpty();

        if (this.runningThrobberView != null) {
            this.runningThrobberView.findViewById(R.id.configurator_icon).setVisibility(View.VISIBLE);
            this.runningThrobberView.findViewById(R.id.configurator_progress).setVisibility(View.GONE);
        }

        //Im DBIntentHelper zwischengespeicherte Daten löschen.
        DBIntentHelper.clear(this.context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA window surface for this activity.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    protected void registerDeviceForPush(final ServerConfiguratorItem ci)
    {
        // Without a Firebase token yet, nothing is sent.
        final String deviceID = FirebaseInstanceId.getInstance().getToken();
        if (deviceID == null) {
            return;
        }

        final String deviceName = Build.MODEL;

        // Replaces pendingRequest, so a later requestWebfront cancels this registration if it is
        // still running.
        this.pendingRequest = new JsonRpcRequest(ci, new JsonRpcResponse()
        {
            @Override
            public void requestReady(JsonRpcRequest request) {
                // Sends the configurator id, the server token stored on the connection, the push
                // type "gcm", the device token and the device model.
                request.execute("WFC_RegisterPNS", ci.getID(), ci.getConnection().getServerDeviceToken(), "gcm", deviceID, deviceName);
            }

            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object result) {
                // A String result is the server's token for this device; it is stored on the
                // connection and every connection is saved, so later registrations send it back.
                if (result instanceof String) {
                    ci.getConnection().setServerDeviceToken((String) result);

                    JSONArray jservers = ServerConnectionItem.serializeConnections(connections);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("data", jservers.toString());
                    editor.commit();
                }
            }

            @Override
            public void requestDidFail(JsonRpcRequest request, int error, String errorMessage)
            {
                if(errorMessage.equals(""))
                {
                    String displayedMessage = getString(error);
                }

            }
        }, 0);
    }


    /**
     * Loads the configurator's webfront snapshot and opens it in ActivitySnapshot; a pending
     * request is cancelled first, so only one runs at a time.
     */
    protected void requestWebfront(final ActivityRoot context, final ServerConfiguratorItem ci)
    {
        if (this.pendingRequest != null)
            this.pendingRequest.cancel(true);

        final IPSProxy proxy = new IPSProxy(ci);
        // Captured before the load so success can see whether the connection's time zone changed
        // and the list needs saving.
        final String oldTimeZone = ci.getConnection().getServerTimeZone();
        this.pendingRequest = proxy.loadSnapshotEx(65535, 0, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object result) {
                // Push registration starts on every successful load and takes over pendingRequest.
                registerDeviceForPush(ci);


                if (!oldTimeZone.equals(ci.getConnection().getServerTimeZone())) {
                    JSONArray jservers = ServerConnectionItem.serializeConnections(connections);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("data", jservers.toString());
                    editor.commit();
                }

                // The password is saved to the stored connections only when the configurator
                // allows saving it.
                if (ci.canSavePassword()) {
                    Helper.savePasswordConnection(context, connections, ci);
                }

                Intent intent = new Intent(context, ActivitySnapshot.class);
                intent.putExtra("configurator", (Serializable) ci);
                // The snapshot text is stored through DBIntentHelper under the configurator id,
                // and the intent carries what writeString returns; onResume clears these stored
                // entries when this activity is back in front.
                intent.putExtra("data", DBIntentHelper.writeString(context, result.toString(), String.valueOf(ci.getID())));
                intent.putExtra("title", ci.getTitle());
                proxy.pause();
                context.startActivityForResult(intent, REQUEST_ACTIVITY);

            }

            @Override
            public void requestDidFail(JsonRpcRequest request, int error, String errorMessage) {
                // Dialogs are only built while the activity is alive; the row's throbber is reset
                // below either way.
                if ((context != null) && !(context.isFinishing())) {
                    // OK stores the entered password and the save choice on the configurator and
                    // calls requestWebfront again, so another authorization failure prompts again;
                    // Cancel does nothing more.
                    if (error == R.string.errormessage_authorization_required) {
                        final View view = context.getLayoutInflater().inflate(R.layout.activity_root_loginprompt, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.errormessage_authorization_required));
                        builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                EditText password = (EditText) view.findViewById(R.id.configurator_login_password);
                                ci.setPassword(password.getText().toString());
                                CheckBox save = (CheckBox) view.findViewById(R.id.configurator_login_save_password);
                                ci.setSavePassword(save.isChecked());
                                requestWebfront(context, ci);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.show();
                    } else {
                        String displayedMessage = errorMessage;
                        // An empty server message falls back to the string resource named by the
                        // error code.
                        if (errorMessage.equals("")) {
                            displayedMessage = getString(error);
                        }

                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle(R.string.connection_error);
                        adb.setMessage(displayedMessage);
                        adb.setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        adb.show();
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
     * Draws connection rows as plain headers and configurator rows that load their webfront on
     * tap, over the same items list the activity fills.
     */
    protected class RootEntryAdapter extends ArrayAdapter<ServerItem> {
        private ArrayList<ServerItem> items;

        private LayoutInflater layoutInflater;
        private ActivityRoot context;

        public RootEntryAdapter(ActivityRoot context, ArrayList<ServerItem> items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView, so no listener or
         * visibility carries over between rows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ServerItem item = items.get(position);
            if (item != null) {
                if (item.isSection()) {
                    ServerConnectionItem connitem = ((ServerConnectionItem) item);

                    convertView = this.layoutInflater.inflate(R.layout.activity_root_cell_connection, null);
                    // Header rows get no listeners, and isEnabled reports them disabled.
                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setLongClickable(false);
                    ((TextView) convertView.findViewById(R.id.connection_title)).setText(connitem.getTitle());
                } else {
                    final ServerConfiguratorItem conf_item = ((ServerConfiguratorItem) item);

                    convertView = this.layoutInflater.inflate(R.layout.activity_root_cell_configurator, null);
                    ((TextView) convertView.findViewById(R.id.configurator_title)).setText(conf_item.getTitle());
                    final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.configurator_progress);
                    if (progress != null) {
                        // Progress starts hidden; a tap swaps it with the icon.
                        progress.setVisibility(View.GONE);
                    }
                    final ImageView configurator_icon = (ImageView) convertView.findViewById(R.id.configurator_icon);
                    configurator_icon.setImageResource(Helper.findDrawable(context, conf_item.getIcon()));
                    final View finalconvertView = convertView;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!interceptOnClick(conf_item)) {
                                // When saving is not allowed, the password is cleared before each
                                // load, so a protected server asks again through the login prompt.
                                if (!conf_item.canSavePassword())
                                    conf_item.setPassword("");

                                if (progress != null) {
                                    // Only one row shows progress: the row that was running gets
                                    // its icon back before this row becomes runningThrobberView.
                                    if (runningThrobberView != null) {
                                        runningThrobberView.findViewById(R.id.configurator_icon).setVisibility(View.VISIBLE);
                                        runningThrobberView.findViewById(R.id.configurator_progress).setVisibility(View.GONE);
                                    }
                                    progress.setVisibility(View.VISIBLE);
                                    runningThrobberView = finalconvertView;
                                }
                                if (configurator_icon != null) {
                                    configurator_icon.setVisibility(View.GONE);
                                }
                                // Cleared before requesting so a later redraw of this row does not
                                // click it again.
                                conf_item.setOpenFromURLScheme(false);
                                RootEntryAdapter.this.context.requestWebfront(RootEntryAdapter.this.context, conf_item);
                            }
                        }
                    });

                    // Set by a deep link in onNewIntent; drawing the row clicks it once.
                    if (conf_item.getOpenFromURLScheme()) {
                        finalconvertView.performClick();
                    }

                    // A row that is last, or followed by a header, ends its group: with rows A, 1,
                    // 2, B, 3, rows 2 and 3 lose their divider margins.
                    if ((position + 1 >= getCount()) || getItem(position + 1).isSection()) {
                        // hide the separation line
                        ((ViewGroup.MarginLayoutParams) convertView.findViewById(R.id.cell_divider).getLayoutParams()).setMargins(0, 0, 0, 0);
                    }
                }
            }
            return convertView;
        }

        /**
         * Header and null rows are disabled, so the list does not treat them as selectable.
         */
        public boolean isEnabled(int position) {
            ServerItem item = items.get(position);
            return (item != null) && !item.isSection();
        }
    }

}
