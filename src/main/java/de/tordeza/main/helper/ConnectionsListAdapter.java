/*
 * Drives a RecyclerView of server connections in edit mode. It shows one row per connection, then
 * a row for adding a new connection, then a certificate store row, so the item count is the list
 * size plus two. onBindViewHolder picks the row kind from the position. On connection rows, a
 * touch on the drag handle goes to the OnStartDragListener, and delete or row taps go to the
 * FragmentSettingsConnections fragment. The fragment that handles delete, add and navigation is
 * set only by the four-argument constructor.
 */
package de.tordeza.main.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.fragment_settings.FragmentSettingsCertStore;
import de.tordeza.main.fragment_settings.FragmentSettingsConnection;
import de.tordeza.main.fragment_settings.FragmentSettingsConnections;
import de.tordeza.mobile.R;

import java.util.ArrayList;

public class ConnectionsListAdapter extends RecyclerView.Adapter<ConnectionsListAdapter.ConnectionViewHolder>{

    private final Context context;
    /**
     * Not final: updateConnections replaces it, and every row reads from it by position.
     */
    private ArrayList<ServerConnectionItem> connections;
    private final OnStartDragListener startDragListener;
    /**
     * Receives removeConnection and addNewServer calls and is the starting point that
     * FragmentHelper.replaceFragment navigates from.
     */
    private FragmentSettingsConnections fragment;

    public ConnectionsListAdapter(Context context, ArrayList<ServerConnectionItem> connections, OnStartDragListener startDragListener){
        this.context = context;
        this.connections = connections;
        this.startDragListener = startDragListener;
    }
    public ConnectionsListAdapter(Context context, ArrayList<ServerConnectionItem> connections, OnStartDragListener startDragListener, FragmentSettingsConnections fragment){
        this.context = context;
        this.connections = connections;
        this.startDragListener = startDragListener;
        this.fragment = fragment;
    }

    /**
     * Caches the title, the trailing button and the drag handle container of one cell so binding
     * does not look them up again.
     */
    public static class ConnectionViewHolder extends RecyclerView.ViewHolder{

        public View cell;
        public TextView title;
        public ImageButton button;
        private View hamburgerContainer;

        private ConnectionViewHolder(@NonNull View v) {
            super(v);
            cell = v;
            title = cell.findViewById(R.id.connection_title);
            button = cell.findViewById(R.id.connection_delete);
            hamburgerContainer = cell.findViewById(R.id.connection_hamburger_container);
            // Long clicks are cleared and disabled on the whole cell, so a drag can only start
            // from the handle's touch listener set during binding.
            cell.setOnLongClickListener(null);
            cell.setLongClickable(false);
        }
    }

    /**
     * All three row kinds share this one layout and differ only in what onBindViewHolder sets.
     * Passing false lets the RecyclerView attach the view itself.
     */
    @NonNull
    @Override
    public ConnectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_settings_connections_cell_connection_edit, parent, false);
        return new ConnectionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ConnectionViewHolder connectionViewHolder, final int position) {
        // With 3 connections, positions 0 to 2 are connection rows, 3 is the add row and 4 is the
        // certificate store row.
        if(position < connections.size()){
            connectionViewHolder.hamburgerContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The drag starts on the first finger-down. Returning true consumes every
                    // touch on the handle, so those touches never reach the cell's click listener.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        startDragListener.onStartDrag(connectionViewHolder);
                    }
                    return true;
                }
            });
            connectionViewHolder.title.setText(connections.get(position).getTitle());
            // Holders are recycled across the row kinds, so each branch sets the icon, enabled
            // state, handle visibility and click listener itself. This branch turns back on the
            // button and handle that the other branches disable or hide.
            connectionViewHolder.button.setImageResource(R.drawable._recycling);
            connectionViewHolder.button.setEnabled(true);
            connectionViewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is read from the list at the bound position when the tap happens,
                    // not when the row was bound.
                    fragment.removeConnection(connections.get(position));
                }
            });
            connectionViewHolder.hamburgerContainer.setVisibility(View.VISIBLE);
            connectionViewHolder.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The editor receives both the chosen item and the same list instance this
                    // adapter holds.
                    FragmentSettingsConnection f = new FragmentSettingsConnection();
                    f.connection = connections.get(position);
                    f.connections = connections;
                    FragmentHelper.replaceFragment(fragment, f);
                }
            });
        }else if(position == connections.size()){
            connectionViewHolder.title.setText(context.getText(R.string.connections_new));
            connectionViewHolder.button.setImageResource(R.drawable._plus);
            connectionViewHolder.button.setEnabled(false);
            connectionViewHolder.hamburgerContainer.setVisibility(View.GONE);
            connectionViewHolder.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.addNewServer();
                }
            });
        }else{
            connectionViewHolder.title.setText(context.getText(R.string.certstore_title));
            connectionViewHolder.button.setImageResource(R.drawable._lock);
            connectionViewHolder.button.setEnabled(false);
            connectionViewHolder.hamburgerContainer.setVisibility(View.GONE);
            connectionViewHolder.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentSettingsCertStore f = new FragmentSettingsCertStore();
                    FragmentHelper.replaceFragment(fragment, f);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Two rows follow the connections, so an empty list still shows the add row and the
        // certificate store row.
        return connections.size()+2;
    }

    /**
     * Only swaps the list reference. It does not notify the adapter, so rows already shown keep
     * their old content until they are rebound.
     */
    public void updateConnections(ArrayList<ServerConnectionItem> connections){
        this.connections = connections;
    }

    /**
     * Called with the holder whose drag handle received ACTION_DOWN.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }
}
