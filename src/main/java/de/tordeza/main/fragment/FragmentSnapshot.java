/*
 * Shows the object tree of the active server configurator as a list and keeps it current.
 * loadActiveConfigurator runs on resume and after the settings dialog closes, and picks one of
 * three paths: reuse the current proxy, reload the snapshot through requestWebfront, or open the
 * settings dialog. A successful load stores the JSON text in result, and updateProxy then parses
 * it into the proxy, installs a refresh callback and builds the SnapshotEntryAdapter. Outgoing
 * JsonRpcRequests are tracked in pendingRequests so lifecycle callbacks can cancel them, and the
 * proxy is paused when the fragment pauses, stops or is destroyed. A progress dialog covers the
 * load and closes on the list's next draw or when an error or login dialog appears.
 */
package de.tordeza.main.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.iid.FirebaseInstanceId;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSInstance;
import de.tordeza.library.object.IPSLink;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.cell.CellInflater;
import de.tordeza.main.fragment_settings.FragmentSettings;
import de.tordeza.main.helper.DialogFragmentController;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.list.ListViewSwipe;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FragmentSnapshot extends ListFragmentExt {

    /**
     * Closes the loading dialog on the first list draw after a snapshot loads, then unregisters
     * itself. While the dialog is not showing, the listener stays registered and does nothing.
     * Returning true lets each draw proceed.
     */
    private final ViewTreeObserver.OnPreDrawListener progressDialogCloser = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                getListView().getViewTreeObserver().removeOnPreDrawListener(this);
            }
            return true;
        }
    };

    /**
     * This declaration hides the base class's proxy field, so ListFragmentExt.setProxy writes a
     * field this class never reads. The proxy used here is only the one created in
     * loadActiveConfigurator or requestWebfront.
     */
    private IPSProxy proxy;

    /**
     * Set to this instance in onCreate so anonymous callbacks can reach the fragment.
     * ActionBarClickListener falls back to the activity's lookup when this instance no longer has
     * a fragment manager.
     */
    private FragmentSnapshot contextFragment;
    private ActivityFragmentController contextActivity;

    private DialogFragmentController dialogFragmentController;

    private ProgressDialog progressDialog;

    /**
     * Holds the requests that are in flight: added when sent and removed by the refresh callback.
     * They are cancelled in onPause, onStop and onDestroy. The list is created in onViewCreated,
     * so it is null until a view exists.
     */
    private List<JsonRpcRequest> pendingRequests;

    private View reconnectView;
    private SnapshotEntryAdapter listAdapter;

    /**
     * While true, refreshView leaves the adapter untouched; it is changed only through
     * setPauseUpdate.
     */
    private boolean mPauseUpdate;

    /**
     * Pauses live updates and opens a non-cancelable dialog that loads FragmentSettings. When the
     * dialog closes, loadActiveConfigurator runs again to restart or resume the proxy. It runs on
     * this fragment or, if this instance has no fragment manager any more, on the activity's most
     * recent FragmentSnapshot. The method also serves as the fallback whenever no configurator is
     * active or a load fails.
     */
    @Override
    public void ActionBarClickListener(View v) {
        pauseUpdate();
        dialogFragmentController = new DialogFragmentController();
        dialogFragmentController.setCancelable(false);
        dialogFragmentController.setDialogListener(new DialogFragmentController.DialogListener() {
            @Override
            public void onFragmentLoad(Fragment fragment) {
                FragmentHelper.replaceFragment(fragment, new FragmentSettings());
            }

            @Override
            public void onDialogClose(ActivityFragmentController activity) {
                Fragment fragment = contextFragment;
                // getParentFragmentManager throws IllegalStateException when this fragment is not
                // attached to a fragment manager, and that exception is what triggers the lookup
                // of the current instance.
                try {
                    fragment.getParentFragmentManager();
                } catch (IllegalStateException e) {
                    fragment = activity.getLastFragmentOfClass(FragmentSnapshot.class);
                }
                // The reload is skipped while the activity is being recreated, matching the same
                // check in onResume.
                if (!activity.recreateInProgress) {
                    ((FragmentSnapshot) fragment).loadActiveConfigurator();
                }
            }
        });
        dialogFragmentController.show(contextFragment.getParentFragmentManager(), null);
    }

    public void setPauseUpdate(boolean pauseUpdate) {
        this.mPauseUpdate = pauseUpdate;
    }

    public void pauseUpdate() {
        if (proxy != null) {
            proxy.pause();
        }
    }

    /**
     * Unlike pauseUpdate, this has no null check, so a proxy must already exist.
     */
    public void resumeUpdate() {
        proxy.resume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snapshot, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pendingRequests = new ArrayList<>();
        reconnectView = view.findViewById(R.id.reconnectView);

        ListView listView = getListView();
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Built once per view; loadActiveConfigurator and the login retry show it, and
        // progressDialogCloser or the error dialogs cancel it.
        progressDialog = new ProgressDialog(contextActivity);
        progressDialog.setMessage(getString(R.string.configurators_loading));
        progressDialog.setCancelable(false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host activity is an ActivityFragmentController; its
        // recreateInProgress flag and theme are read later.
        contextActivity = (ActivityFragmentController) getActivity();
        contextFragment = this;

    }

    /**
     * Returns the 1-based position of objectID among the non-hidden table items, or 0 when the
     * object is absent or hidden. Example: for items with IDs 5, 7 (hidden) and 9, the result is 1
     * for 5 and 2 for 9, because hidden items are not counted.
     */
    private int getObjectIndex(int objectID) {
        int position = 0;
        for (IPSTableItem tableItem : proxy.getTableItemList()) {
            if (!tableItem.ipsObject.isHidden()) {
                position++;
                if (tableItem.ipsObject.getObjectID() == objectID)
                    return position;
            }
        }
        return 0;
    }

    @Override
    public void onResume() {
        // super.onResume must run first because it creates the actionBarHelper used below and by
        // loadActiveConfigurator.
        super.onResume();
        if (!contextActivity.recreateInProgress) {
            loadActiveConfigurator();
        }
        // scrollTo holds an object ID, not a list position. The matching row is placed one
        // action-bar height below the top, or flush with the top if the theme has no
        // actionBarSize.
        if (scrollTo != 0) {
            int index = getObjectIndex(scrollTo);
            TypedValue typedValue = new TypedValue();
            int actionBarHeight = 0;
            if (contextActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            getListView().setSelectionFromTop(index, actionBarHeight);
        }

        actionBarHelper.setIcon(R.drawable._gear);
    }

    /**
     * Pauses polling and cancels each request still listed in pendingRequests.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (proxy != null && !proxy.isPaused()) {
            proxy.pause();
        }

        if (!pendingRequests.isEmpty()) {
            for (JsonRpcRequest request : pendingRequests) {
                request.cancel(true);
            }
        }
    }

    @Override
    public void onStop() {
        // Repeats the pause and cancel from onPause. cancelRunningRequest checks for a null list,
        // so this also works when no view was ever created.
        super.onStop();
        if (proxy != null && !proxy.isPaused()) {
            proxy.pause();
        }

        cancelRunningRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (proxy != null && !proxy.isPaused()) {
            proxy.pause();
        }

        cancelRunningRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list's scroll state only while a view exists; the base class then adds
        // configurator, result, title and scrollTo.
        if (getView() != null)
            outState.putParcelable("ListView", getListView().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The list position is restored before the base class reads back its saved fields.
        if (savedInstanceState != null && savedInstanceState.getParcelable("ListView") != null) {
            getListView().onRestoreInstanceState(savedInstanceState.getParcelable("ListView"));
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * There are three cases. With no active configurator stored, the settings dialog opens. With a
     * configurator different from the current one, a full reload starts. With the same one, only
     * the title is refreshed and the proxy resumed; a missing proxy is first rebuilt from the
     * cached result text, as after recreation when result came from saved state.
     */
    public void loadActiveConfigurator() {
        ServerConfiguratorItem configuratorItem = Helper.getActiveConfiguratorFromContext(contextActivity);
        if (configuratorItem == null) {
            ActionBarClickListener(null);
        } else if (configurator == null || !configurator.equalTo(configuratorItem)) {
            // If fragments are on the back stack, they are popped all the way back first and
            // nothing is loaded in this call. The reload starts only when the back stack is empty.
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                // Revokes the trust manager's temporary permissions and clears configurator, so
                // the new configurator is not treated as current until its snapshot arrives.
                CustomTrustManager.Instance().revokeTemporaryPermissions();
                configurator = null;

                progressDialog.show();
                // Cancels requests from the previous configurator and empties the list before the
                // new load.
                cancelRunningRequest();
                if (listAdapter != null) listAdapter.clear();
                actionBarHelper.setTitle(configuratorItem.getTitle());
                requestWebfront(configuratorItem);
            }
        } else {
            refreshTitle();
            if (proxy == null) {
                proxy = new IPSProxy(configurator);
                updateProxy();
            }
            proxy.resume();
        }
    }

    /**
     * Creates a fresh proxy for configuratorItem and requests its snapshot. configuratorItem
     * becomes the current configurator only on success. On failure, the user either retries with a
     * password, which calls this method again, or is sent to the settings dialog.
     */
    protected void requestWebfront(ServerConfiguratorItem configuratorItem) {
        proxy = new IPSProxy(configuratorItem);

        // Read before the request so that a server time zone changed by the load can be detected
        // and persisted afterwards.
        String oldTimeZone = configuratorItem.getConnection().getServerTimeZone();
        pendingRequests.add(proxy.loadSnapshotEx(65535,0,
                new JsonRpcResponse() {
                    @Override
                    public void requestDidSucceed(JsonRpcRequest request,Object data) {
                        // Order matters here. configurator must be set before
                        // registerDeviceForPush, whose success callback reads the field, and
                        // result must hold the snapshot text before updateProxy parses it.
                        configurator = configuratorItem;
                        registerDeviceForPush(configurator);

                        if (!oldTimeZone.equals(configurator.getConnection().getServerTimeZone())) {
                            Helper.updateConnection(contextActivity, configurator.getConnection());
                        }
                        // Only a configurator that may keep its password is stored as active
                        // together with that password.
                        if (configurator.canSavePassword()) {
                            Helper.setActiveConfiguratorToContext(contextActivity, configurator);
                            Helper.savePasswordConnection(contextActivity, null, configurator);
                        }

                        contextFragment.result = data.toString();
                        updateProxy();
                        proxy.resume();
                        // The progress dialog closes on the next list draw, after the new adapter
                        // is in place.
                        getListView().getViewTreeObserver().addOnPreDrawListener(progressDialogCloser);
                    }

                    @Override
                    public void requestDidFail(JsonRpcRequest request, int error, String errorMessage) {
                        // An authorization error shows a login prompt. OK copies the password and
                        // the save-password choice into configuratorItem and retries; Cancel opens
                        // the settings dialog.
                        if (error == R.string.errormessage_authorization_required) {
                            final View view = contextActivity.getLayoutInflater().inflate(R.layout.activity_root_loginprompt, null);
                            AlertDialog dialog = new AlertDialog.Builder(contextActivity)
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.errormessage_authorization_required))
                                    .setView(view)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            EditText password = view.findViewById(R.id.configurator_login_password);
                                            configuratorItem.setPassword(password.getText().toString());

                                            CheckBox checkBox = view.findViewById(R.id.configurator_login_save_password);
                                            configuratorItem.setSavePassword(checkBox.isChecked());

                                            progressDialog.show();
                                            requestWebfront(configuratorItem);
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActionBarClickListener(null);
                                        }
                                    }).create();
                            // Both failure dialogs cancel the progress dialog only once they are
                            // shown, so the screen passes straight from one dialog to the next.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    progressDialog.cancel();
                                }
                            });
                            dialog.show();
                        } else {
                            // error is a string resource ID, and an empty server message is
                            // replaced by that resource's text.
                            if (errorMessage.equals("")) errorMessage = getString(error);
                            AlertDialog alertDialog = new AlertDialog.Builder(contextActivity)
                                    .setCancelable(false)
                                    .setTitle(R.string.connection_error)
                                    .setMessage(errorMessage)
                                    .setNeutralButton(contextActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActionBarClickListener(null);
                                        }
                                    }).create();
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    progressDialog.cancel();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                }));
    }

    /**
     * Parses result into the proxy's content, installs the refresh callback and replaces the
     * adapter. If result is not valid JSON, the exception is swallowed and none of these steps
     * run, so the previous adapter and callback stay in place.
     */
    private void updateProxy() {
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
            proxy.setContent(jsonObject);
            proxy.setRefreshCallback(new JsonRpcResponse() {

                @Override
                public void requestReady(JsonRpcRequest request) {
                    // Each refresh request the proxy creates is tracked so it can be cancelled
                    // with the others.
                    registerRequest(request);
                }

                @Override
                public void requestDidSucceed(JsonRpcRequest request, Object data) {
                    reconnectView.findViewById(R.id.reconnectView).setVisibility(View.GONE);
                    // A true result rebuilds the list; false leaves it as it is.
                    if ((Boolean) data) {
                        refreshView();
                    }
                    unregisterRequest(request);
                }

                @Override
                public void requestDidFail(JsonRpcRequest request, int error, String errorMessage) {
                    unregisterRequest(request);
                    // The reconnect banner appears only for the reconnect error, only while the
                    // proxy reports itself paused, and only if this fragment is not being removed.
                    // In that case renewSnapshotEx is also scheduled one second later.
                    if (error == R.string.reconnect && proxy.isPaused()) {
                        proxy.pause();
                        if (contextFragment != null && !contextFragment.isRemoving()) {
                            reconnectView.findViewById(R.id.reconnectView).setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    proxy.renewSnapshotEx();
                                }
                            }, 1000);
                        }
                    }
                }
            });
            listAdapter = new SnapshotEntryAdapter(getContext(), configurator);
            setListAdapter(listAdapter);
        } catch (JSONException e) {
        }
    }

    /**
     * Backed by the proxy's table item list. Each row is built by CellInflater, which also
     * receives the activity, this fragment, the configurator and pendingRequests.
     */
    private class SnapshotEntryAdapter extends ArrayAdapter<IPSTableItem> {

        private Context context;
        private LayoutInflater vi;
        private ServerConfiguratorItem configurator;

        public SnapshotEntryAdapter(Context context, ServerConfiguratorItem configurator) {
            super(context, 0, proxy.getTableItemList());
            this.context = context;
            this.configurator = configurator;
            vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IPSTableItem tableItem = getItem(position);
            View v;
            v = CellInflater.inflate(tableItem, vi, contextActivity, contextFragment, configurator, pendingRequests, null, position);
            if (tableItem.ipsObject.isDisabled()) {
                CellInflater.disableCell(v);
            }
            // Instance rows contain child cells, so swipe animations are set on each child rather
            // than on the row itself.
            boolean instanceLinked = isInstanceLinked(tableItem.ipsObject);
            if (instanceLinked) {
                ViewGroup viewGroup = v.findViewById(R.id.object_instance_children);
                if (viewGroup != null) {
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        ((ListViewSwipe) getListView()).updateAnimations((ViewGroup) viewGroup.getChildAt(i));
                    }
                }
            } else {
                ((ListViewSwipe) getListView()).updateAnimations((ViewGroup) v);
                // The divider runs full width before an instance and at the end of the list
                int nextPosition = position + 1;
                // Example: with rows 0 to 3 where only row 2 is an instance, rows 1 and 3 get a
                // full-width divider and row 0 keeps its layout margins.
                if (nextPosition >= getCount() ||
                        (nextPosition < getCount() && isInstanceLinked(getItem(nextPosition).ipsObject))) {
                    View divider = v.findViewById(R.id.cell_divider);
                    if (divider != null) {
                        ((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).setMargins(0, 0, 0, 0);
                    }
                }
            }
            return v;
        }

        /**
         * True for an instance, or for a link whose target the proxy resolves to an instance. A
         * link whose target cannot be found counts as not linked.
         */
        public boolean isInstanceLinked(IPSObject object) {
            if (object instanceof IPSInstance) {
                return true;
            }
            if (object instanceof IPSLink) {
                IPSObject targetObject = object.getProxy().getObject(((IPSLink) object).getTargetID());
                if (targetObject != null) {
                    if (targetObject instanceof IPSInstance) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Cancels each pending request; the list itself is not emptied here.
     */
    public void cancelRunningRequest() {
        if (pendingRequests != null && !pendingRequests.isEmpty()) {
            for (JsonRpcRequest request : pendingRequests) {
                request.cancel(true);
            }
        }
    }

    /**
     * Adds the request to pendingRequests. Requests from any sender other than the root ID also
     * rebuild the list, and unregisterRequest does the same when they finish.
     */
    public void registerRequest(JsonRpcRequest request) {
        pendingRequests.add(request);
        if (request.getSender() != proxy.getRootID()) {
            refreshView();
        }
    }

    public void unregisterRequest(JsonRpcRequest request) {
        pendingRequests.remove(request);
        if (request.getSender() != proxy.getRootID()) {
            refreshView();
        }
    }

    /**
     * Rebuilds the adapter from the proxy's current table items, unless setPauseUpdate has paused
     * updates or no adapter exists yet.
     */
    private void refreshView() {
        if (!mPauseUpdate) {
            if (listAdapter != null) {
                listAdapter.clear();
                listAdapter.addAll(proxy.getTableItemList());
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Redraws the existing rows without reloading data.
     */
    public void refreshListView() {
        getListView().invalidateViews();
    }

    /**
     * The title comes from the explicit title first, then the configurator's title, then the app
     * label.
     */
    private void refreshTitle() {
        if (title != null) {
            actionBarHelper.setTitle(title);
        } else if (configurator != null) {
            actionBarHelper.setTitle(configurator.getTitle());
        } else {
            actionBarHelper.setTitle(getString(R.string.manifest_label));
        }
    }

    /**
     * Registers this device for push messages on the server, and returns without a request while
     * Firebase has no token. The call sends the configurator ID, the server device token stored on
     * the connection, the fixed string "gcm", the Firebase token and the device model.
     */
    private void registerDeviceForPush(final ServerConfiguratorItem configuratorItem) {
        final String deviceToken = FirebaseInstanceId.getInstance().getToken();
        if (deviceToken == null)
            return;
        final String deviceName = Build.MODEL;

        pendingRequests.add(new JsonRpcRequest(configuratorItem, new JsonRpcResponse(){
            @Override
            public void requestReady(JsonRpcRequest request) {
                request.execute("WFC_RegisterPNS",configuratorItem.getID(),
                        configuratorItem.getConnection().getServerDeviceToken(),
                        "gcm", deviceToken, deviceName);
            }

            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object data) {
                // A String reply becomes the new server device token, and the active configurator
                // and connection are saved again. This callback reads the configurator field, not
                // configuratorItem; requestWebfront sets that field before calling this method.
                if (data instanceof String) {
                    ServerConnectionItem serverConnectionItem =
                                        configurator.getConnection();
                    serverConnectionItem.setServerDeviceToken((String) data);
                    Helper.setActiveConfiguratorToContext(contextActivity,
                                                          configurator);
                    Helper.updateConnection(contextActivity,
                                            serverConnectionItem);
                }
            }

            @Override
            public void requestDidFail(JsonRpcRequest request,int error,String errorMessage) {
                if (errorMessage.equals(""))
                    errorMessage = getString(error);
            }
        }, 0));
    }
}
