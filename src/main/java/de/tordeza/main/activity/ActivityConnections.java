/*
 * Lets the user edit an ordered list of server connections that arrives in the "connections"
 * extra, and hands the edited list back as the activity result. New entries come from
 * ActivityConnectionsSearch. Its result replaces an entry, appends one or removes one. Dragging a
 * row's handle reorders the list in place. After a drag or a search result, each item's stored
 * position is renumbered to match its list index. Back after an add, edit or delete asks whether
 * to save or discard, while the save button returns the list directly.
 */
package de.tordeza.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.helper.ConnectionsListAdapter;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Covers the cast of the Serializable "connections" extra to ArrayList<ServerConnectionItem>.
 */
@SuppressWarnings("unchecked")

public class ActivityConnections extends BroadcastActivity implements ConnectionsListAdapter.OnStartDragListener {

	private ItemTouchHelper itemTouchHelper;
	private ActivityConnections context;
	/**
	 * Replaced in onCreate by the list from the intent, which is handed to the adapter and mutated
	 * in place by the drag callback and onActivityResult.
	 */
	private ArrayList<ServerConnectionItem> connections = new ArrayList<ServerConnectionItem>();
	private RecyclerView recyclerView;
	/**
	 * Set only by onActivityResult when the search screen's result changes the list; onKeyDown
	 * reads it to decide whether Back needs confirmation.
	 */
	private boolean hasChanges=false;
	private RecyclerView.Adapter listAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomTrustManager.checkForInit(this);
		
		context=this;
		
		View actionbarView = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
		// The lock button opens ActivityCertStore with request code 0, which onActivityResult
		// ignores because it only handles 1.
		Helper.setActionBar(actionbarView, getString(R.string.connections_manage), 0, R.drawable._lock, 0, null, new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(context, ActivityCertStore.class), 0);
			}}, null);
		
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setCustomView(actionbarView);
		
		setContentView(R.layout.activity_connections);
		
		// Requires the starting intent to carry a "connections" extra; an empty list makes the add
		// flow start at the end of onCreate.
		connections=(ArrayList<ServerConnectionItem>)getIntent().getExtras().get("connections");
		listAdapter=new ConnectionsListAdapter(context,connections, this);


		recyclerView = (RecyclerView) findViewById(android.R.id.list);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		recyclerView.setAdapter(listAdapter);

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		recyclerView.addItemDecoration(dividerItemDecoration);
		ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(
				ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean isLongPressDragEnabled() {
				// Disables normal helper dragging functionality, as we manually pick up the handle through click events
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
				// Adapter positions of the dragged row and the row it is moved over; the two list
				// entries trade places before the adapter animates the move.
				int from = source.getAdapterPosition();
				int to = target.getAdapterPosition();
				// Move item in the original data collection before notifying the adapter
				Collections.swap(connections, from, to);

				listAdapter.notifyItemMoved(from, to);
				return true;
			}

			@Override
			public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				super.clearView(recyclerView, viewHolder);
				// Runs when a drag ends: positions are renumbered 0..n-1 in the new order, e.g.
				// dragging the third of three items to the top gives it position 0 and the former
				// first item position 1.
				int position=0;
				for (ServerConnectionItem serverConnectionItem : connections) {
					serverConnectionItem.setPosition(position);
					position++;
				}
				listAdapter.notifyDataSetChanged();
			}
		};
		// With long-press dragging off, drags start only through onStartDrag, the listener handed
		// to ConnectionsListAdapter.
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		
		findViewById(R.id.connections_button_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addNewServer();
			}
		});

		findViewById(R.id.connections_button_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cleared before finishing; the list goes back to the caller in the same intent
				// that brought it.
				hasChanges=false;
				getIntent().putExtra("connections", connections);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

		// Only on first creation, so the search screen is not opened again for an empty list when
		// the activity is recreated from saved state.
		if (savedInstanceState==null) {
			if (connections.size()==0) {
				addNewServer();
			}
		}
	}
	
	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		// Hands the row to the touch helper, which then drives onMove and clearView on the
		// callback above.
		itemTouchHelper.startDrag(viewHolder);
	}
	
	private void addNewServer() {
		// Caps the list at 100 entries; at 100 or more only an informational dialog appears and
		// the search screen is not opened.
		if (connections.size()>=100) {
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.connections_manage).setMessage(R.string.connections_limit)
			.setNeutralButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {}});
			alertDialog.create().show();
		} else {
			// Request code 1 routes the search screen's result into onActivityResult.
			startActivityForResult(new Intent(this, ActivityConnectionsSearch.class), 1);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK with a "delete" index replaces the entry at that index with the returned
		// connection, without it the connection is appended, and result code 1 removes the entry
		// at the "delete" index; any other result leaves the list and hasChanges untouched.
		if (requestCode==1) {
			if (resultCode==RESULT_OK) {
				if (data.hasExtra("delete")) {
					connections.set(data.getExtras().getInt("delete"), (ServerConnectionItem)data.getExtras().get("connection"));
				} else {
					connections.add((ServerConnectionItem)data.getExtras().get("connection"));		
				}	
			} else if (resultCode==1) {
				connections.remove(data.getExtras().getInt("delete"));
			} else
				return;
			hasChanges=true;
			// Renumbers positions in list order, so a connection appended after three existing
			// ones gets position 3.
			int position=0;
			for (ServerConnectionItem serverConnectionItem : connections) {
				serverConnectionItem.setPosition(position);
				position++;
			}
			Collections.sort(connections, new Comparator<ServerConnectionItem>(){
				@Override
				public int compare(ServerConnectionItem lhs, ServerConnectionItem rhs) {
					return lhs.getPosition()-rhs.getPosition();
				}});
			getIntent().putExtra("connections", connections);
			listAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back with unsaved add, edit or delete results is intercepted; returning true
		// consumes the key so the activity stays open until a dialog button is pressed.
		if (hasChanges && keyCode==KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.connections_unsaved_changes);
			alertDialog.setMessage(R.string.connections_unsaved_continue);
			alertDialog.setPositiveButton(R.string.connections_save_changes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					getIntent().putExtra("connections", connections);
					setResult(RESULT_OK, getIntent());
					finish();
				}});
			alertDialog.setNegativeButton(R.string.connections_discard_changes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Discarding finishes without calling setResult here, so the edited list is
					// not handed back as a result.
					finish();
				}});
			alertDialog.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
