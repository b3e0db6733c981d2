/*
 * Lists server connections to choose from, found by an SSDPAsync search task plus an optional demo
 * entry, and returns the one the user confirms. A Wi-Fi state receiver drives the search. Enabling
 * Wi-Fi hides the no-Wi-Fi notice, adds the search-again footer and starts a search; disabling
 * shows the notice, removes the footer and stops the search. Found items arrive one at a time and
 * are appended unless an equal item is already listed. Tapping an entry or the skip button opens
 * ActivityConnection with request code 1, and a RESULT_OK connection from it is passed back to
 * this activity's caller.
 */
package de.tordeza.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.server.SSDPAsync;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.helper.WifiStateChangeReceiver;
import de.tordeza.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("unchecked")

public class ActivityConnectionsSearch extends BroadcastListActivity {

	private ArrayList<ServerConnectionItem> connections =new ArrayList<ServerConnectionItem>();
	private ConnectionsEntryAdapter listAdapter;
	private WifiStateChangeReceiver stateChangeReceiver;
	private SSDPAsync ssdpAsync;
	/**
	 * True from startSearch until the task's onPostExecute or stopSearch; it blocks a second
	 * concurrent search and picks which part of the footer is visible.
	 */
	private boolean isSearching;
	/**
	 * Inflated once and reused as the list footer; it is added and removed with Wi-Fi state, so it
	 * is absent while Wi-Fi is off.
	 */
	private View searchAgainButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomTrustManager.checkForInit(this);

		getActionBar().setDisplayShowHomeEnabled(false);
		
		setContentView(R.layout.activity_connectionssearch);
		setTitle(getString(R.string.connectionssearch_title));

		searchAgainButton = getLayoutInflater().inflate(R.layout.activity_connectionssearch_searchagain, null);
		searchAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSearching)
					startSearch();
			}
		});

		// When the resource flag is set, the demo entry goes in first, ahead of any discovered
		// server.
		if (getResources().getBoolean(R.bool.connections_search_show_demoserver))
			connections.add(new ServerConnectionItem("WebFront Demo", "", "demo.example", 80, 0, false,"",""));
		listAdapter=new ConnectionsEntryAdapter(this, connections);
		setListAdapter(listAdapter);

		findViewById(R.id.connectionssearch_button_skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops discovery before leaving for manual entry, which opens ActivityConnection
				// with no connection extra.
				stopSearch();
				startActivityForResult(new Intent(ActivityConnectionsSearch.this, ActivityConnection.class), 1);
			}
		});

		stateChangeReceiver=new WifiStateChangeReceiver();
		stateChangeReceiver.setWifiStateChangeListener(new WifiStateChangeReceiver.OnWifiStateChangeListener() {
			public void onWifiStateChange(boolean isEnabled) {
				if (isEnabled) {
					findViewById(R.id.connectionssearch_no_wifi).setVisibility(View.GONE);
					// Checking the footer count stops a repeated enabled report from adding the
					// button twice.
					if (getListView().getFooterViewsCount() == 0)
						getListView().addFooterView(searchAgainButton);
					// As with the search-again footer, a search still running is not started twice.
					if (!isSearching)
						startSearch();
				}	
				else {
					findViewById(R.id.connectionssearch_no_wifi).setVisibility(View.VISIBLE);
					getListView().removeFooterView(searchAgainButton);
					stopSearch();
				}
			}
		});
		// Registered in onCreate and unregistered in onDestroy.
		stateChangeReceiver.register(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stateChangeReceiver.unregister(this);
	}
	
	public void startSearch() {
		
		ssdpAsync=new SSDPAsync() {
			@Override
			protected void onProgressUpdate(ServerConnectionItem... values) {
				// Only values[0] is examined; it is dropped when isEqualTo matches any listed
				// entry, the demo entry included, and otherwise appended with a list refresh.
				for (ServerConnectionItem connection : connections)
					if (connection.isEqualTo( values[0]))
						return;
				
				connections.add(values[0]);
				listAdapter.notifyDataSetChanged();
			}
			@Override
			protected void onPostExecute(Void result) {
				// Clears the flag when the task completes by itself, so the footer shows its title
				// again instead of the progress indicator.
				isSearching=false;
				updateSearchAgainButton();
			}
		};
		
		// Set before the footer update so the footer switches to the progress indicator.
		isSearching=true;
		ssdpAsync.execute();
		updateSearchAgainButton();
	}
	
	public void stopSearch() {
		// Works with no task started: the null check skips cancel, and only the flag and footer
		// are reset.
		if(ssdpAsync!=null){
			ssdpAsync.cancel(true);
			ssdpAsync=null;
		}

		isSearching=false;
		updateSearchAgainButton();
	}
	
	/*
		Shows either the search-again title or the progress indicator, depending on whether a search is running.
	*/
	private void updateSearchAgainButton() {
		if (isSearching) {
			searchAgainButton.findViewById(R.id.connection_title).setVisibility(View.GONE);
			searchAgainButton.findViewById(R.id.connection_progressframe).setVisibility(View.VISIBLE);
		} else {
			searchAgainButton.findViewById(R.id.connection_title).setVisibility(View.VISIBLE);
			searchAgainButton.findViewById(R.id.connection_progressframe).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==1) {
			if (resultCode==RESULT_OK) {
				// Only request 1 with RESULT_OK is forwarded: the chosen connection is copied into
				// this activity's own intent and returned with RESULT_OK to the caller; other
				// results leave the user on this screen.
				getIntent().putExtra("connection", (Serializable)data.getExtras().get("connection"));
				setResult(RESULT_OK, getIntent());
				finish();
			}
		}
	}

	public class ConnectionsEntryAdapter extends ArrayAdapter<ServerConnectionItem> {

			private ArrayList<ServerConnectionItem>items;
			private ActivityConnectionsSearch context;
			private LayoutInflater inflater;

			public ConnectionsEntryAdapter(ActivityConnectionsSearch context, ArrayList<ServerConnectionItem> items) {
				super(context, 0, items);
				this.context=context;
				this.items=items;

				inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			@Override public View getView(final int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call, and each gets its own click listener bound
				// to its position.
				View v=inflater.inflate(R.layout.activity_connections_cell_connection, null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);
				
				((TextView)v.findViewById(R.id.connection_title)).setText(items.get(position).getTitle());
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i=new Intent(ActivityConnectionsSearch.this,ActivityConnection.class);
						i.putExtra("connection", (Serializable)items.get(position));
						startActivityForResult(i, 1);
					}
				});
				// The drag handle is hidden and long-click is disabled, since this list offers no
				// reordering.
				v.findViewById(R.id.connection_hamburger_container).setVisibility(View.GONE);

			return v;
			}
		}
}
