/*
 * Shows the table items of a snapshot as a list, reconnects when the connection drops, and
 * rebuilds the list when the proxy reports a change. The snapshot JSON is not carried in the
 * intent itself: the "data" extra is a key into DBIntentHelper storage, and the JSON stored under
 * that key is loaded into an IPSProxy. The proxy's refresh callback ties everything together. Each
 * request the proxy announces through requestReady is held in pendingRequests until it succeeds or
 * fails, and any still held are cancelled when the activity pauses, stops or is destroyed. The
 * lifecycle methods resume the proxy in onResume and pause it in onPause, onStop and onDestroy.
 */
package de.tordeza.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActivitySnapshot extends BroadcastListActivity {

    /**
     * Built over proxy.getTableItemList(); refreshView later swaps its whole content for a fresh
     * copy of that list.
     */
    private SnapshotEntryAdapter listAdapter;
    private ServerConfiguratorItem configurator;
    private IPSProxy proxy;
    private Activity context;

    /**
     * Requests announced by the proxy and not yet finished; registerRequest adds them and
     * unregisterRequest removes them.
     */
    private List<JsonRpcRequest> pendingRequests;
    /**
     * While true, refreshView leaves the list untouched; it is only changed from outside through
     * setPauseUpdate.
     */
    private boolean mPauseUpdate;

    public void setPauseUpdate(boolean enabled) {
        mPauseUpdate = enabled;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.activity_listviewswipe);
        pendingRequests = new ArrayList<>();
        context = this;
        configurator = (ServerConfiguratorItem) getIntent().getExtras().getSerializable("configurator");
        proxy = new IPSProxy(configurator);
        // set Title
        String newTitle = (String) getIntent().getExtras().get("title");
        // Title precedence: an explicit "title" extra, then the name of the proxy's root object,
        // else "ID" plus the root ID, e.g. root 12345 gives "ID12345".
        if (newTitle != null)
            setTitle(newTitle);
        else if (proxy.hasObject(proxy.getRootID()))
            setTitle(Helper.objectName(context, proxy.getObject(proxy.getRootID())));
        else
            setTitle("ID" + proxy.getRootID());

        // If nothing is stored under the "data" key, for example because an earlier instance
        // removed it in onDestroy, there is no snapshot to show. CLEAR_TOP with NEW_TASK returns
        // to ActivityRoot and drops the activities above it, and the return skips all list setup.
        if (!DBIntentHelper.hasString(context, getIntent().getExtras().getString("data"))) {
            Intent roomsIntent = new Intent(this, ActivityRoot.class);
            roomsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(roomsIntent);
            finish();
            return;
        }
        try {
            // The stored string must parse to a top-level JSON object for this cast to succeed; a
            // parse error skips the callback and adapter setup below.
            JSONObject jsonData = (JSONObject) new JSONTokener(DBIntentHelper.readString(context, getIntent().getExtras().getString("data"))).nextValue();
            proxy.setContent(jsonData);
            proxy.setRefreshCallback(new JsonRpcResponse() {
                @Override
                public void requestDidSucceed(JsonRpcRequest request, Object result) {
                    // Any success hides the reconnect banner, but the list is rebuilt only when
                    // the result is Boolean true.
                    findViewById(R.id.reconnectView).setVisibility(View.INVISIBLE);
                    if ((Boolean) result) refreshView();
                    unregisterRequest(request);
                }

                @Override
                public void requestDidFail(JsonRpcRequest request, int code, String error) {
                    unregisterRequest(request);
                    // Only the reconnect code gets handling, and only while the proxy reports
                    // itself paused; the finishing check keeps the banner and retry off an
                    // activity that is closing.
                    if (code == R.string.reconnect) {
                        if (proxy.isPaused()) {
                            proxy.pause();
                            if (context != null && !context.isFinishing()) {
                                findViewById(R.id.reconnectView).setVisibility(View.VISIBLE);
                                // new Handler() binds to the Looper of the calling thread, so
                                // renewSnapshotEx runs on that thread after 1000 ms.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        proxy.renewSnapshotEx();
                                    }
                                }, 1000);
                            }
                        }
                    }
                }

                @Override
                public void requestReady(final JsonRpcRequest request) {
                    // The proxy hands each request over before it runs, so the activity can cancel
                    // it later in the lifecycle methods.
                    registerRequest(request);
                }
            });
            listAdapter = new SnapshotEntryAdapter(this, proxy, configurator);
            setListAdapter(listAdapter);
        } catch (JSONException e) {
            // do nothing
        }
        ListView listView = getListView();
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // Bundle.getInt returns 0 for a missing key, so 0 means no jump.
        int jumpTo = getIntent().getExtras().getInt("scrollTo");
        if (jumpTo != 0) listView.setSelection(getObjectIndex(jumpTo));
    }

    @Override
    protected void onResume() {
        super.onResume();
        proxy.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelled requests stay in pendingRequests until their callback unregisters them.
        proxy.pause();
        if (!(pendingRequests.isEmpty())) {
            for (JsonRpcRequest request : pendingRequests)
                request.cancel(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        proxy.pause();
        cancelRunningRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        proxy.pause();
        cancelRunningRequest();
        // Stored data is dropped only on a real finish; on a recreation such as rotation, the new
        // instance still finds it at the check in onCreate.
        if (isFinishing())
            DBIntentHelper.remove(this, getIntent().getExtras().getString("data"));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets a 32-bit RGBA window format for this activity's window.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    public void cancelRunningRequest() {
        if (!(pendingRequests.isEmpty()))
            for (JsonRpcRequest request : pendingRequests)
                request.cancel(true);
    }

    /**
     * Only requests whose sender differs from the root object trigger an immediate list rebuild;
     * root requests just get tracked.
     */
    public void registerRequest(JsonRpcRequest request) {
        pendingRequests.add(request);
        if (request.getSender() != proxy.getRootID()) {
            refreshView();
        }
    }

    /**
     * Mirrors registerRequest, so a non-root request causes one rebuild when it starts and another
     * when it ends.
     */
    public void unregisterRequest(JsonRpcRequest request) {
        pendingRequests.remove(request);
        if (request.getSender() != proxy.getRootID()) {
            refreshView();
        }
    }

    // internal use only
    private void refreshView() {
        // Replaces the adapter content with the proxy's current item list in full, rather than
        // diffing it, then notifies the ListView.
        if (!(mPauseUpdate)) {
            listAdapter.clear();
            listAdapter.addAll(proxy.getTableItemList());
            listAdapter.notifyDataSetChanged();
            listAdapter.setNotifyOnChange(true);
        }
    }

    /**
     * Redraws visible rows from the adapter's current items without reloading data from the proxy.
     */
    public void refreshListView() {
        getListView().invalidateViews();
    }

    private int getObjectIndex(int objectID) {
        return 0;
    }

    private class SnapshotEntryAdapter extends ArrayAdapter<IPSTableItem> {
        private Activity context;
        private LayoutInflater inflater;
        private ServerConfiguratorItem configurator;

        public SnapshotEntryAdapter(Activity context, IPSProxy proxy, ServerConfiguratorItem configurator) {
            // Resource 0 is passed because rows are produced by getView, not inflated by
            // ArrayAdapter.
            super(context, 0, proxy.getTableItemList());
            this.context = context;
            this.configurator = configurator;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * True for an instance itself, or for a link whose target, looked up through the object's
         * own proxy, is an instance; a link with a missing target returns false.
         */
        public boolean isInstanceLinked(de.tordeza.library.object.IPSObject object) {
            if (object instanceof de.tordeza.library.object.IPSInstance)
                return true;
            if (object instanceof de.tordeza.library.object.IPSLink) {
                de.tordeza.library.object.IPSObject target = object.getProxy().getObject(((de.tordeza.library.object.IPSLink) object).getTargetID());
                if (target != null)
                    if (target instanceof de.tordeza.library.object.IPSInstance)
                        return true;
            }
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }
}
