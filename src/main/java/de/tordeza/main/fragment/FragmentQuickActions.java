/*
 * Shows the favourites saved in the default shared preferences as a list of quick actions, and
 * each row opens its target when tapped. On every onResume the list is read again and a new
 * adapter is set. A note appears only when the list is empty. Each entry is a string map whose
 * keys give the icon, the name, a token and three IDs, which are passed to ActivityIntentHelper.
 */
package de.tordeza.main.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.tordeza.main.cell.CellHelper;
import de.tordeza.main.helper.ActivityIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentQuickActions extends ListFragmentExt {
    private AppCompatActivity contextActivity;
    private SharedPreferences preferences;
    private ArrayList<HashMap<String, String>> quickactions = new ArrayList<>();
    private TextView note;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quickactions,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //remove divider lines
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        // onResume sets this note's visibility, and onResume runs after view creation.
        note = (TextView) view.findViewById(R.id.note);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contextActivity = (AppCompatActivity) getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(contextActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        actionBarHelper.setTitle(getString(R.string.quickaction));
        // An icon value of 0 is passed here, unlike the notifications screen, which sets its own
        // icon.
        actionBarHelper.setIcon(0);

        refreshQuickActions();

        // Set after the refresh so it reflects the entries just loaded.
        note.setVisibility((quickactions.size() == 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void ActionBarClickListener(View v) {
        //empty
    }

    private void refreshQuickActions() {
        // "Favorites" holds the serialized list, with an empty string as the default when no
        // favourites are saved.
        String favoritesJson = preferences.getString("Favorites", "");
        // The deserialized result is cast without a type check; the list and adapter below assume
        // each element is a string-to-string map.
        quickactions = (ArrayList) CellHelper.deserializeFavorites(favoritesJson);

        //use the list item adapter to display the items
        getListView().setAdapter(new QuickActionsEntryAdapter(contextActivity, quickactions));
    }

    public class QuickActionsEntryAdapter extends ArrayAdapter<HashMap<String, String>> {

        private ArrayList<HashMap<String, String>> quickactions;
        private LayoutInflater vi;

        public QuickActionsEntryAdapter(Context context,ArrayList<HashMap<String, String>> objects) {
            super(context,0, objects);
            this.quickactions = objects;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call, and convertView is not reused.
            View v = vi.inflate(R.layout.fragment_quickactions_cell_quickaction, null);

            final HashMap<String, String> quickaction = quickactions.get(position);

            //get view objects
            ImageView icon = (ImageView) v.findViewById(R.id.quickaction_icon);
            TextView name = (TextView) v.findViewById(R.id.quickaction_name);

            //set Icon
            icon.setImageResource(Helper.findDrawable(contextActivity, quickaction.get("objectIcon")));

            //set Name
            name.setText(quickaction.get("objectName"));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //open the target of this quick action
                    ActivityIntentHelper.processCategoryTargetNotification(contextActivity, quickaction.get("token"), Integer.valueOf(quickaction.get("configuratorID")), Integer.valueOf(quickaction.get("categoryID")), Integer.valueOf(quickaction.get("targetID")));
                }
            });

            return v;
        }
    }

}
