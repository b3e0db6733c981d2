/*
 * Lets the user reorder and delete saved favorites, then store them. onCreate reads the list from
 * the default shared preferences under "Favorites" and hands that same list object to
 * RecyclerListAdapter. An ItemTouchHelper driven by FavoriteItemTouchHelperCallback routes drags
 * and swipes to the adapter, which edits the list in place and sets hasChanges. The save button,
 * or the save choice in the back-key dialog, serializes the list back under the same key and
 * rebuilds shortcut items through CellHelper before finishing. Back with unsaved changes asks
 * first; without changes it behaves as usual.
 */
package de.tordeza.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.main.cell.CellHelper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityFavorites extends BroadcastAppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Shared with the adapter: onCreate replaces this empty list with the deserialized one before
     * building the adapter, so row edits and the save paths all act on one object.
     */
    private ArrayList<HashMap<String, String>> favorites = new ArrayList<>();
    /**
     * Set by every move or dismiss and cleared by the save button; while true, the back key opens
     * the unsaved-changes dialog instead of leaving.
     */
    private boolean hasChanges = false;
    private ActivityFavorites context;
    /**
     * Kept so a row's drag handle can start a drag at once through dragFavorite, in addition to
     * the long-press drag the callback enables.
     */
    private ItemTouchHelper mItemTouchHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTrustManager.checkForInit(this);

        context = this;

        setTitle(R.string.configurations_quickactions);
        setContentView(R.layout.activity_favorites);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The unchecked cast expects CellHelper to return an ArrayList of string maps; each map's
        // "objectName" entry is the text a row shows.
        favorites = (ArrayList<HashMap<String, String>>) CellHelper.deserializeFavorites(prefs.getString("Favorites", ""));

        final RecyclerListAdapter recyclerListAdapter = new RecyclerListAdapter(favorites);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(recyclerListAdapter);
        // With a linear layout manager, the callback's getMovementFlags takes its vertical-drag,
        // sideways-swipe branch.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(context.getResources().getDrawable(R.drawable.favorite_separator));
        recyclerView.addItemDecoration(divider);

        ItemTouchHelper.Callback callback = new FavoriteItemTouchHelperCallback(recyclerListAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        findViewById(R.id.connections_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before writing so the flag again matches the stored list.
                hasChanges = false;
                // apply() writes the preferences in the background, so finish does not wait for
                // the disk.
                prefs.edit().putString("Favorites", CellHelper.serializeFavorites(favorites)).apply();
                CellHelper.favoritesToShortcutItems(favorites, context);
                finish();
            }
        });
    }

    /**
     * Called from a row handle's touch-down, so the drag starts immediately instead of after a
     * long press.
     */
    public void dragFavorite(final RecyclerView.ViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
    }

    /**
     * Runs after each list edit the adapter makes; it only marks the activity dirty and stores
     * nothing.
     */
    public void onFavoriteChanged() {
        hasChanges = true;
    }

    /**
     * Lets the touch callback report moves and swipes without depending on the concrete adapter
     * class.
     */
    public interface InterfaceFavoritesAdapter {
        void onItemDismiss(int position);

        boolean onItemMove(int fromPosition, int toPosition);
    }

    /**
     * Row-side hooks the callback uses to highlight a row while it is dragged or swiped and to
     * reset it afterwards.
     */
    public interface InterfaceFavoritesViewHolder {
        void onItemSelected();

        void onItemClear();
    }

    /**
     * Displays the shared favorites list, one row per map, and applies the edits the touch
     * callback reports to that list.
     */
    public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder>
            implements InterfaceFavoritesAdapter {

        private ArrayList<HashMap<String, String>> favorites = new ArrayList<>();

        public RecyclerListAdapter(ArrayList<HashMap<String, String>> favorites) {
            this.favorites = favorites;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_favorites_cell_favorite, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {

            holder.textView.setText(favorites.get(position).get("objectName"));
            // A new listener is set on every bind so that a recycled holder's handle starts a drag
            // for the holder it now shows.
            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        dragFavorite(holder);
                    }
                    // Returning false leaves the touch unconsumed, so the handle view and
                    // ItemTouchHelper still receive the rest of the gesture.
                    return false;
                }
            });
        }

        @Override
        public void onItemDismiss(int position) {
            // The element is removed before notifying, so getItemCount already matches the shorter
            // list when the RecyclerView asks.
            favorites.remove(position);
            notifyItemRemoved(position);
            onFavoriteChanged();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Moves the row as notifyItemMoved shows it: the rows between shift by one, also when
            // a fast drag reports a target several places away.
            favorites.add(toPosition, favorites.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            onFavoriteChanged();
            return true;
        }

        @Override
        public int getItemCount() {
            // Reads the shared list directly, so it always reflects the latest move or dismiss.
            return favorites.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder
                implements InterfaceFavoritesViewHolder {

            public final TextView textView;
            public final ImageView handleView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.text);
                handleView = (ImageView) itemView.findViewById(R.id.handle);
            }

            @Override
            public void onItemSelected() {
                // The pressed-cell colour is read from the current theme attribute, so it follows
                // whichever theme is active.
                itemView.setBackgroundColor(Theme.getColor(context, R.attr.cell_background_pressed));
            }

            @Override
            public void onItemClear() {
                // Transparent lets the list's own background show through again once the drag or
                // swipe ends.
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back with unsaved edits is intercepted; every other key, and back with no edits,
        // goes to the default handling.
        if (hasChanges && keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(R.string.connections_unsaved_changes);
            alertDialog.setMessage(R.string.connections_unsaved_continue);

            alertDialog.setPositiveButton(
                    R.string.connections_save_changes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putString("Favorites", CellHelper.serializeFavorites(favorites)).apply();
                            CellHelper.favoritesToShortcutItems(favorites, context);
                            // Only this save path hands RESULT_OK and the starting intent back to
                            // the caller.
                            ActivityFavorites.this.setResult(
                                    RESULT_OK,
                                    ActivityFavorites.this.getIntent()
                            );
                            finish();
                        }
                    }
            );

            alertDialog.setNegativeButton(
                    R.string.connections_discard_changes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaves without writing, so the preferences keep the list as it was
                            // when the screen opened.
                            finish();
                        }
                    }
            );

            alertDialog.create().show();
            // Consuming the key keeps the screen open until a dialog button is pressed; dismissing
            // the dialog leaves both the screen and the edits in place.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Connects ItemTouchHelper gestures to the adapter interface and animates rows: swipes fade
     * out and slide, and selected rows are highlighted.
     */
    public class FavoriteItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private final InterfaceFavoritesAdapter favoritesAdapter;
        public static final float ALPHA_FULL = 1.0f;

        public FavoriteItemTouchHelperCallback(InterfaceFavoritesAdapter favoritesAdapter) {
            this.favoritesAdapter = favoritesAdapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

            // A grid allows drags in all four directions and no swipe; the linear list used here
            // gets vertical drag and swipe-to-delete.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {

                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                final int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);

            } else {

                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, swipeFlags);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Rows of different view types never trade places; here every row comes from one
            // layout.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            // Positions are read at the moment of the move, so each step uses the row order the
            // previous step left behind.
            favoritesAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The swipe direction is ignored: a swipe either way deletes the row.
            favoritesAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Fades the row as it slides: for a 400 px wide row swiped 100 px, alpha is 1 −
                // 100/400 = 0.75, and it reaches 0 at a full-width swipe.
                final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationX(dX);
            } else {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any active gesture, drag or swipe, highlights the row; the idle state is left to
            // clearView.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof InterfaceFavoritesViewHolder) {
                    InterfaceFavoritesViewHolder itemViewHolder = (InterfaceFavoritesViewHolder) viewHolder;
                    itemViewHolder.onItemSelected();
                }
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // Restores the full opacity the swipe fade removed, so a recycled row view does not
            // stay partly transparent.
            viewHolder.itemView.setAlpha(ALPHA_FULL);

            if (viewHolder instanceof InterfaceFavoritesViewHolder) {
                InterfaceFavoritesViewHolder itemViewHolder = (InterfaceFavoritesViewHolder) viewHolder;
                itemViewHolder.onItemClear();
            }
        }

    }

}
