/*
 * Shows a list of choices and returns the one the user taps. The list and the row to mark as
 * current come in through extraData under "values" and "selection". Each row is drawn by
 * CheckListAdapter, which marks the current row with a check icon. A tap hands the row's position
 * back as "selection" through the callback and leaves the fragment; the action bar button does
 * nothing here.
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

public class FragmentEventValueSelection extends ListFragmentExt {
	Activity contextActivity;
	
	ArrayList<Integer> values;
    CheckListAdapter checkListAdapter;
    
    /**
     * Row position shown with a check; it is read from extraData and is not changed while the list
     * is open.
     */
    int selection;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_listview, container, false);
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		this.selection = extraData.getInt("selection");
		this.values = extraData.getIntegerArrayList("values");
        
	    // Adapter mit der Liste erstellen
	    checkListAdapter = new CheckListAdapter(contextActivity, values);
	    // contextActivity is set in onCreate, which runs before this method, so the adapter can
	    // use it.
	    setListAdapter(checkListAdapter);
	    
	    ListView listView = getListView();
	    
	    // Auswahl und Verhalten
	    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    listView.setDivider(null);
	    listView.setDividerHeight(0);
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	            Bundle myBundle = new Bundle();
	            // The position is returned, not the item, so the caller maps it back to its own
	            // value.
	            myBundle.putInt("selection", position);
	            
	            callback.onFragmentCallback(myBundle);
	            // Choosing closes the list at once; there is no separate save step.
	            getParentFragmentManager().popBackStack();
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
	    
	    actionBarHelper.setTitle(title);
	    // Icon 0 leaves no action bar button, as a tap on a row already returns the choice.
	    actionBarHelper.setIcon(0);
    }
    
    class CheckListAdapter extends ArrayAdapter {
    	private LayoutInflater layoutInflater;
		
		/**
		 * The resource id 0 is not used to build rows, because getView inflates each row itself.
		 */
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
			// Only the current row gets the check icon; other rows keep the layout's default
			// image.
			if(position == selection) {
				((ImageView)v.findViewById(R.id.event_checked)).setImageResource(R.drawable._ok);
			}
			
			return v;
    	}
    }

	@Override
	public void ActionBarClickListener(View v) {
	}
}
