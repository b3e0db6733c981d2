/*
 * Lists servers reported by a background discovery task and lets the user open one in
 * FragmentSettingsConnection, or skip to that screen with no connection through the action bar.
 * onViewCreated builds the adapter over the connections field and creates a footer row that starts
 * a new search. It also registers a Wi-Fi receiver whose callback shows or hides the no-Wi-Fi
 * notice, adds or removes the footer, and starts the first search once Wi-Fi is on. startSearch
 * and stopSearch keep isSearching and the footer's title or progress display in step. The receiver
 * is unregistered in onDestroyView.
 */
package de.tordeza.main.fragment_settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.tordeza.library.server.SSDPAsync;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.fragment.ListFragmentExt;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.WifiStateChangeReceiver;
import de.tordeza.mobile.R;

import java.util.ArrayList;

public class FragmentSettingsConnectionSearch extends ListFragmentExt
{
    /**
     * Set in onCreate, which runs before onViewCreated, so it is available when the adapter is
     * built and the receiver is registered.
     */
    private Activity contextActivity;
    private FragmentSettingsConnectionSearch contextFragment;

    private ConnectionsEntryAdapter listAdapter;
    private View searchAgainButton;

    private ArrayList<ServerConnectionItem> connections = new ArrayList<ServerConnectionItem>();

    private SSDPAsync ssdpAsync = null;
    private boolean isSearching;
    /**
     * True once a search has started since Wi-Fi last came on. It stops each later "on" report
     * from starting another search, and it is reset when Wi-Fi goes off so that reconnecting
     * searches again.
     */
    private boolean searched;

    private WifiStateChangeReceiver wifiStateChangeReceiver;

    public FragmentSettingsConnectionSearch()
    {
    }

    @Override
    public void ActionBarClickListener(View view)
    {
        // Cancels any running search before leaving. The skip target is a
        // FragmentSettingsConnection whose connection field is never set here.
        stopSearch();

        FragmentSettingsConnection fragment = new FragmentSettingsConnection();
        FragmentHelper.replaceFragment(contextFragment, fragment);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_settings_connectionssearch, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A single footer instance, inflated without a parent, is added to and removed from the
        // list by the Wi-Fi callback. updateSearchAgainButton reads its children, so the footer
        // must exist before startSearch or stopSearch runs.
        searchAgainButton = getLayoutInflater().inflate(R.layout.fragment_settings_connectionssearch_searchagain, null);
        searchAgainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks during a search are ignored, so the button never starts a second task
                // while one is running.
                if (!isSearching)
                    startSearch();
            }
        });

        // connections is a field and outlives the view, so the size check stops a second demo
        // entry from being added when the view is recreated on the same fragment instance.
        if (getResources().getBoolean(R.bool.connections_search_show_demoserver) && connections.size() == 0)
            connections.add(new ServerConnectionItem("WebFront Demo", "", "demo.example", 80, 0, false, "", ""));

        // Create Adapter
        listAdapter = new ConnectionsEntryAdapter(contextActivity, connections);
        setListAdapter(listAdapter);

        wifiStateChangeReceiver = new WifiStateChangeReceiver();
        wifiStateChangeReceiver.setWifiStateChangeListener(new WifiStateChangeReceiver.OnWifiStateChangeListener() {
            @Override
            public void onWifiStateChange(boolean on)
            {
                if (on)
                {
                    view.findViewById(R.id.connectionssearch_no_wifi).setVisibility(View.GONE);
                    // The count check keeps repeated "on" reports from stacking duplicate footers.
                    if (getListView().getFooterViewsCount() == 0)
                        getListView().addFooterView(searchAgainButton);

                    if (!searched)
                        startSearch();
                }
                else
                {
                    view.findViewById(R.id.connectionssearch_no_wifi).setVisibility(View.VISIBLE);
                    getListView().removeFooterView(searchAgainButton);
                    stopSearch();
                    searched = false;
                }
            }
        });
        // Registered here and unregistered in onDestroyView, so the listener only fires while the
        // view exists.
        wifiStateChangeReceiver.register(contextActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set Context Activity and Fragment
        contextActivity = getActivity();
        contextFragment = this;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        actionBarHelper.setNavIcon(0);
        actionBarHelper.setTitle(getString(R.string.connectionssearch_title));
        actionBarHelper.setText(getString(R.string.connectionssearch_skip));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (wifiStateChangeReceiver != null)
            wifiStateChangeReceiver.unregister(contextActivity);
    }

    public void startSearch()
    {
        // Creates a new task on every call. Only items[0] of each progress report is used, and it
        // is dropped if isEqualTo matches any entry already listed, including the demo entry.
        ssdpAsync = new SSDPAsync() {
            @Override
            protected void onProgressUpdate(ServerConnectionItem... items) {
                for (ServerConnectionItem con : connections)
                    if (con.isEqualTo(items[0]))
                        return;

                connections.add(items[0]);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Void result) {
                // On completion the flag is cleared and the footer switches from its progress
                // frame back to its title.
                isSearching = false;
                updateSearchAgainButton();
            }
        };

        // The flags are set before the task starts, and the footer is refreshed after it, so the
        // footer shows the progress frame while the task runs.
        isSearching = true;
        searched = true;
        ssdpAsync.execute();

        updateSearchAgainButton();
    }

    public void stopSearch()
    {
        if (ssdpAsync != null)
        {
            // Cancelling and nulling the task makes a second stopSearch call leave the task alone.
            // The flag and the footer are still reset.
            ssdpAsync.cancel(true);
            ssdpAsync = null;
        }

        isSearching = false;

        updateSearchAgainButton();
    }

    private void updateSearchAgainButton()
    {
        if (isSearching)
        {
            searchAgainButton.findViewById(R.id.connection_title).setVisibility(View.GONE);
            searchAgainButton.findViewById(R.id.connection_progressframe).setVisibility(View.VISIBLE);
        }
        else
        {
            searchAgainButton.findViewById(R.id.connection_title).setVisibility(View.VISIBLE);
            searchAgainButton.findViewById(R.id.connection_progressframe).setVisibility(View.GONE);
        }
    }

    public class ConnectionsEntryAdapter extends ArrayAdapter<ServerConnectionItem>
    {
        private LayoutInflater vi;

        private ArrayList<ServerConnectionItem> items;
        private Context context;

        public ConnectionsEntryAdapter(Context context, ArrayList<ServerConnectionItem> items)
        {
            // Resource 0 is passed because getView inflates its own layout for each row.
            super(context, 0, items);
            this.context = context;
            this.items = items;
            vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Re-Inflation of View
            convertView = vi.inflate(R.layout.activity_connections_cell_connection, null);
            convertView.setOnLongClickListener(null);
            convertView.setLongClickable(false);

            final TextView title = convertView.findViewById(R.id.connection_title);
            title.setText(items.get(position).getTitle());

            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FragmentSettingsConnection connFrag = new FragmentSettingsConnection();
                    // The tapped server is handed to the new fragment before the switch, so it
                    // opens with that connection.
                    connFrag.connection = items.get(position);

                    FragmentHelper.replaceFragment(contextFragment, connFrag);
                }
            });

            // The reorder handle is hidden because this list cannot be reordered.
            convertView.findViewById(R.id.connection_hamburger_container).setVisibility(View.GONE);

            return convertView;
        }
    }

}// End of Class
