/*
 * Lets the user toggle any number of weekdays and returns them as one bitmask. The list texts come
 * from extraData "values", and the starting mask from "selectedWeekdays". Bit n of the mask
 * belongs to list row n. A tap flips that bit, redraws the checks and shows the save icon.
 * Pressing it hands the mask back as "selection" through the callback and closes the fragment.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.tordeza.main.fragment.ListFragmentExt;
import de.tordeza.mobile.R;

import java.util.ArrayList;

public class FragmentEventWeekdaySelection extends ListFragmentExt {
	Activity contextActivity;
	
	ArrayList<Integer> values;
    CheckListAdapter checkListAdapter;
    /**
     * Stays false until the first toggle, so the save icon is only shown once something has
     * changed.
     */
    boolean enableSaveButton;
    
    /**
     * Bit n set means row n is checked; 5 (binary 101) checks rows 0 and 2.
     */
    int selectedWeekdays;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_listview, container, false);
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		this.selectedWeekdays = extraData.getInt("selectedWeekdays");
		this.values = extraData.getIntegerArrayList("values");
        
	    // Adapter mit der Liste erstellen
	    checkListAdapter = new CheckListAdapter(contextActivity, values);
	    setListAdapter(checkListAdapter);
	    
	    ListView listView = getListView();
	    
	    // Auswahl und Verhalten
	    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    listView.setDivider(null);
	    listView.setDividerHeight(0);
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// XOR flips only the tapped row's bit: with mask 5, tapping row 1 gives 7 and
				// tapping row 0 gives 4.
				selectedWeekdays ^= (1 << position);
				// Makes the list call getView again so the checks follow the new mask.
				checkListAdapter.notifyDataSetChanged();
				
				enableSaveButton = true;
				refreshActionBar();
	        }
		});
    }
	
	/** Called when the fragment is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    contextActivity = getActivity();
    }
	
	@Override
    public void onResume() {
	    super.onResume();
	    
	    // Reapplies the icon for the current state when the fragment is shown again.
	    refreshActionBar();
	    actionBarHelper.setTitle(title);
    }
    
    public void refreshActionBar() {
	    // Icon 0 shows no button, so the mask can only be returned after a change.
	    actionBarHelper.setIcon(enableSaveButton ? R.drawable._save : 0);
    }
    
    class CheckListAdapter extends ArrayAdapter {
    	private LayoutInflater layoutInflater;
		
		CheckListAdapter(Activity context, ArrayList<Integer> values) {
			super(context, 0, values);
			layoutInflater = (LayoutInflater) contextActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
    	
		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
			String item = (String) getItem(position);
			// A fresh row is inflated for each call; convertView is not reused.
			View v = layoutInflater.inflate(R.layout.fragment_event_cell_selection, null);
			
			((TextView)v.findViewById(R.id.event_caption)).setText(item);
			// A row is checked when its bit is set in the mask.
			if((selectedWeekdays & (1 << position)) > 0) {
				((ImageView)v.findViewById(R.id.event_checked)).setImageResource(R.drawable._ok);
			}
			
			return v;
    	}
    }

	@Override
	public void ActionBarClickListener(View v) {
    	Bundle myBundle = new Bundle();
    	// The whole mask is returned under "selection", not a single row position.
    	myBundle.putInt("selection", selectedWeekdays);
    	
        callback.onFragmentCallback(myBundle);
        getParentFragmentManager().popBackStack();
	}
}
