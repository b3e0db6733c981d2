/*
 * Shows the stored server connections, each followed by its visible configurators, in a read-only
 * list where tapping a configurator makes it the active one. It also offers an edit list where
 * connections can be reordered by drag, removed, or added through
 * FragmentSettingsConnectionSearch. Connections are loaded in onCreate through Helper, merged with
 * any pending connectionToAddOrUpdate in onViewCreated, and flattened into items by updateItems.
 * saveConnections writes them back as a JSON array under the preference key "data". editMode
 * decides which list and which action bar icons are shown, and it survives recreation through the
 * saved instance state. checkForActiveConfigurator keeps activeConfigurator on a visible
 * configurator and stores it through Helper.
 */
package de.tordeza.main.fragment_settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.library.server.ServerItem;
import de.tordeza.main.fragment.ListFragmentExt;
import de.tordeza.main.helper.ConnectionsListAdapter;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;

public class FragmentSettingsConnections extends ListFragmentExt implements ConnectionsListAdapter.OnStartDragListener
{
    private Activity contextActivity;
    private FragmentSettingsConnections contextFragment;

    private ListView listView;
    private LinearLayout listEdit;
    private ServerItemAdapter listAdapterView;
    private RecyclerView.Adapter listAdapterEdit;
    private RecyclerView recyclerView;

    /**
     * Flat rows for the view list: each connection followed by its visible configurators. For
     * example, A with a1 visible and a2 hidden, plus B with b1, gives [A, a1, B, b1].
     * ServerItemAdapter holds this same list object, so updateItems clears and refills it and
     * never replaces it.
     */
    private ArrayList<ServerItem> items = new ArrayList<>();
    /**
     * refreshConnections replaces this object. The edit adapter keeps the list it was built with,
     * so after a reload the new list must be passed to it through updateConnections.
     */
    private ArrayList<ServerConnectionItem> connections = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;

    /**
     * Set through setConnectionToAddOrUpdate before the view is created, and applied once by
     * checkForConnectionToAddOrUpdate.
     */
    private ServerConnectionItem connectionToAddOrUpdate;
    private ServerConfiguratorItem activeConfigurator;

    private boolean editMode;

    public FragmentSettingsConnections()
    {
    }

    @Override
    public void ActionBarClickListener(View view)
    {
        // In edit mode the action icon is the cross. Leaving edit mode this way drops unsaved
        // edits: connections are reloaded from storage and the reloaded list is given to both
        // adapters.
        editMode = !editMode;

        if (!editMode) // Actively leave the edit mode
        {
            refreshConnections();
            updateItems(connections);
            ((ConnectionsListAdapter)listAdapterEdit).updateConnections(connections);
            listAdapterEdit.notifyDataSetChanged();
        }

        refreshActionBar(); // Update the ActionBar icons
        refreshLists(); // Refresh list accordingly
    }

    public void saveConnectionsAndLeaveEditMode()
    {
        editMode = false;
        // If every connection was removed, the fragment stays in edit mode and opens the search
        // screen. The remaining steps still run, so the empty list is still saved.
        if (connections.size() == 0)
        {
            editMode = true;
            addNewServer();
        }

        // The active configurator may have belonged to a removed connection, so it is checked
        // again before the rows are rebuilt.
        checkForActiveConfigurator();
        updateItems(connections);

        refreshActionBar();
        refreshLists();

        saveConnections();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_settings_connections, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The pending connection is merged before either list is built, so both lists show it.
        checkForConnectionToAddOrUpdate();

        createListView(view);
        createListEdit(view);

        // Only on first creation. After a restore, editMode comes from the saved state, and on the
        // way back from the search editMode is already set; navigating away again would loop.
        if (savedInstanceState == null && !editMode && connections.size() == 0)
        {
            editMode = true;
            addNewServer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set Context Activity and Fragment
        contextActivity = getActivity();
        contextFragment = this;

        // Read before refreshConnections, because checkForActiveConfigurator compares each
        // configurator against this value.
        activeConfigurator = Helper.getActiveConfiguratorFromContext(contextActivity);
        refreshConnections();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        actionBarHelper.setTitle(getString(R.string.connections_manage));

        // listAdapterEdit is created in onViewCreated, which runs before onResume. Together with
        // refreshActionBar and refreshLists, this step applies an editMode restored from saved
        // state.
        listAdapterEdit.notifyDataSetChanged();
        refreshActionBar();
        refreshLists();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("editMode", editMode);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        // Runs after onViewCreated. The restored value reaches the screen when onResume refreshes
        // the action bar and lists.
        if (savedInstanceState != null)
            editMode = savedInstanceState.getBoolean("editMode");

        super.onViewStateRestored(savedInstanceState);
    }

    private void createListView(View view)
    {
        // Get List View
        listView = getListView();
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Add footer
        View footer = getLayoutInflater().inflate(R.layout.activity_root_footer, null);

        TextView versionTextView = footer.findViewById(R.id.application_version);
        // If the package lookup fails, the version text keeps the value from its layout.
        try
        {
            PackageInfo pInfo = contextActivity.getPackageManager().getPackageInfo(contextActivity.getPackageName(), 0);
            String version = pInfo.versionName;

            versionTextView.setText("©2022 " + getString(R.string.activity_root_company) + ", " + getString(R.string.webfronts_version) + " " + version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        listView.addFooterView(footer);

        // Create Adapter
        listAdapterView = new ServerItemAdapter(getContext(), items);
        setListAdapter(listAdapterView);

        // Fill connection items list
        updateItems(connections);
    }

    private void createListEdit(View view)
    {
        // Get list edit
        listEdit = view.findViewById(R.id.list_edit);

        // Create Adapter
        listAdapterEdit = new ConnectionsListAdapter(contextActivity, connections, this, this);

        // Get recycler view
        recyclerView = view.findViewById(android.R.id.edit);
        recyclerView.setHasFixedSize(true);

        // Set layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(contextActivity));

        // Fill list view
        recyclerView.setAdapter(listAdapterEdit);

        // Set divider
        DividerItemDecoration divider = new DividerItemDecoration(contextActivity, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        // Support drag & drop to sort
        ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
        {
            @Override
            public boolean isLongPressDragEnabled()
            {
                // Long-press dragging is off. A drag starts only when ConnectionsListAdapter calls
                // onStartDrag, since this fragment was passed to it as the listener.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
            {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // A move to a target at or past connections.size() is refused, so only rows backed
                // by connections are swapped. With 3 connections, a target of 3 returns false.
                if (toPosition < connections.size())
                {
                    Collections.swap(connections, fromPosition, toPosition);
                    listAdapterEdit.notifyItemMoved(fromPosition, toPosition);
                }
                else
                {
                    return false;
                }

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
            {
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
            {
                super.clearView(recyclerView, viewHolder);
                // After the drop, the new list order is written into each connection's position.
                reorderConnectionPositions();
                listAdapterEdit.notifyDataSetChanged();
            }
        };
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void refreshActionBar()
    {
        // Set ActionBar accordingly
        actionBarHelper.setNavIcon(editMode ? R.drawable._save : 0);
        actionBarHelper.setIcon(editMode ? R.drawable._cross : R.drawable._edit);
    }

    private void refreshLists()
    {
        // Show & hide list accordingly
        listView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        listEdit.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    private void refreshConnections()
    {
        connections = Helper.getConnectionsFromContext(contextActivity);

        checkForActiveConfigurator();
    }

    public void removeConnection(ServerConnectionItem connection)
    {
        // Removing an entry leaves a gap in the positions, so they are numbered again and the edit
        // list is redrawn.
        connections.remove(connection);
        reorderConnectionPositions();
        listAdapterEdit.notifyDataSetChanged();
    }

    private void reorderConnectionPositions()
    {
        int position = 0;
        // Positions become 0 to n-1 in list order. For example, removing the middle of three
        // connections leaves positions 0 and 1.
        for (ServerConnectionItem conn : connections)
            conn.setPosition(position++);
    }

    private void saveConnections()
    {
        JSONArray jArray = ServerConnectionItem.serializeConnections(connections);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(contextActivity);
        SharedPreferences.Editor editor = pref.edit();
        // The whole list replaces the stored value in one string.
        editor.putString("data", jArray.toString());
        editor.apply();
    }

    private void checkForConnectionToAddOrUpdate()
    {
        if (connectionToAddOrUpdate != null)
        {
            boolean addConnection = true;

            // Replace or add connection
            for (int i = 0; i < connections.size(); i++)
            {
                ServerConnectionItem conn = connections.get(i);
                // A match by isEqual is replaced at the same index and keeps its place. Otherwise
                // the connection is appended and the positions are renumbered, so with 2 existing
                // connections the new one gets position 2.
                if (conn.isEqual(connectionToAddOrUpdate))
                {
                    addConnection = false;
                    connections.set(i, connectionToAddOrUpdate);
                    break;
                }
            }

            if (addConnection)
            {
                connections.add(connectionToAddOrUpdate);
                reorderConnectionPositions();
            }

            // Cleared so that a later recreation of the view does not apply it again.
            connectionToAddOrUpdate = null;
        }
    }

    public void setConnectionToAddOrUpdate(ServerConnectionItem connection)
    {
        connectionToAddOrUpdate = connection;
    }

    private void updateItems(ArrayList<ServerConnectionItem> connections)
    {
        // Sorts the caller's list in place, and each connection's configurators too, so the
        // connections list itself is reordered.
        Collections.sort(connections);

        // iterate over all connections and configurators and add them as single items
        items.clear();
        for (ServerConnectionItem conn : connections)
        {
            items.add(conn);

            ArrayList<ServerConfiguratorItem> configurators = conn.getConfigurators();
            Collections.sort(configurators);

            for (ServerConfiguratorItem conf : configurators)
                if (conf.isVisible())
                    items.add(conf);
        }

        // Update the list
        ((ServerItemAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Stores the active configurator again, as saved in the list, if it is still visible.
     * Otherwise the first visible configurator, in list order, becomes active. If none is
     * visible, nothing is changed.
     */
    private void checkForActiveConfigurator()
    {
        ServerConfiguratorItem firstFound = null;

        for (ServerConnectionItem conn : connections)
        {
            for (ServerConfiguratorItem conf : conn.getConfigurators())
            {
                if (conf.isVisible())
                {
                    if (firstFound == null)
                        firstFound = conf;

                    if ((activeConfigurator != null) && conf.equalTo(activeConfigurator))
                    {
                        // The configurator stored is the instance held in connections, not the
                        // previous activeConfigurator object.
                        saveActiveConfigurator(conf);
                        return;
                    }
                }
            }
        }

        // No current active configurator found -> set first one as active one
        if (firstFound != null)
            saveActiveConfigurator(firstFound);
    }

    private void saveActiveConfigurator(ServerConfiguratorItem activeConfigurator)
    {
        // Set unique ID if none exists
        if (activeConfigurator.getUniqueID() == null)
        {
            activeConfigurator.setUniqueID(new ParcelUuid(UUID.randomUUID()));
            saveConnections();
        }
        this.activeConfigurator = activeConfigurator;

        Helper.setActiveConfiguratorToContext(contextActivity, this.activeConfigurator);
    }

    public boolean isInEditMode()
    {
        return editMode;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder)
    {
        itemTouchHelper.startDrag(viewHolder);
    }

    public void addNewServer()
    {
        // At 100 or more connections, a dialog is shown and the user stays on this screen instead
        // of opening the search.
        if (connections.size() >= 100)
        {
            AlertDialog.Builder dlg = new AlertDialog.Builder(contextActivity);
            dlg.setTitle(R.string.connections_manage)
                    .setMessage(R.string.connections_limit)
                    .setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

            dlg.create().show();
            return;
        }

        FragmentSettingsConnectionSearch fragment = new FragmentSettingsConnectionSearch();
        FragmentHelper.replaceFragment(contextFragment, fragment);
    }

    protected class ServerItemAdapter extends ArrayAdapter<ServerItem>
    {
        private LayoutInflater vi;

        private ArrayList<ServerItem> items;

        public ServerItemAdapter(Context context, ArrayList<ServerItem> items)
        {
            super(context, 0, items);
            this.items = items;

            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Connection rows (sections) and null entries cannot be clicked. Only configurator
            // rows respond.
            ServerItem item = items.get(position);
            if (item != null)
                return !item.isSection();

            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ServerItem item = items.get(position);

            if (item != null)
            {
                // Rows whose isSection() is true are cast to ServerConnectionItem and all others
                // to ServerConfiguratorItem. This matches the two kinds of rows that updateItems
                // adds.
                if (item.isSection())
                {
                    final ServerConnectionItem conn = (ServerConnectionItem) item;

                    // Re-Inflate View
                    convertView = vi.inflate(R.layout.fragment_settings_connections_cell_connection_view, null);
                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setLongClickable(false);

                    // Set Text
                    TextView title = convertView.findViewById(R.id.connection_title);
                    title.setText(conn.getTitle().toUpperCase());

                    // Set divider
                    View dividerView = convertView.findViewById(R.id.cell_divider);
                    dividerView.setVisibility(vi.getContext().getResources().getBoolean(R.bool.show_separator_under_title_cell) ? View.VISIBLE : View.GONE);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dividerView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                }
                else
                {
                    final ServerConfiguratorItem conf = (ServerConfiguratorItem) item;

                    // Re-Inflate View
                    convertView = vi.inflate(R.layout.fragment_settings_connections_cell_configurator, null);

                    // Set Texts
                    TextView title = convertView.findViewById(R.id.configurator_title);
                    title.setText(conf.getTitle());

                    // Set Icon
                    ImageView icon = convertView.findViewById(R.id.configurator_icon);
                    icon.setImageResource(Helper.findDrawable(contextActivity, conf.getIcon()));

                    // Set visibility of active checkmark
                    ImageView active = convertView.findViewById(R.id.configurator_active);
                    // INVISIBLE rather than GONE keeps the row layout the same whether or not the
                    // checkmark shows.
                    active.setVisibility(conf.equalTo(activeConfigurator) ? View.VISIBLE : View.INVISIBLE);

                    convertView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Makes this configurator active, stores it through Helper, and
                            // redraws the list so the checkmark moves.
                            saveActiveConfigurator(conf);
                            listAdapterView.notifyDataSetChanged();
                        }
                    });

                    // If next item is a section or this is the last item, remove the divider margins
                    if (position + 1 >= getCount() || getItem(position + 1).isSection())
                    {
                        View dividerView = convertView.findViewById(R.id.cell_divider);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dividerView.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                    }
                }
            }

            return convertView;
        }
    }

}// End====of====Class
