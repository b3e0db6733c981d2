/*
 * Lets the user toggle several weekday rows and returns the choice as a bitmask, where bit i set
 * means row i is selected. The mask starts from the "selectedWeekdays" extra. Each tap flips one
 * bit, redraws the list so the check marks follow the mask, and reveals the save button. Saving
 * returns the mask under "selection" with storeType and storeTo passed through.
 */
package de.tordeza.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.ArrayList;

public class ActivityEventWeekdaySelection extends BroadcastListActivity
{
	LayoutInflater 							layoutInflater;
	ActivityEventWeekdaySelection		context;
	MenuItem										menuItemSave;
	CheckListAdapter						checkListAdapter;
	
	/**
	 * A bitmask of checked rows; for example, 5 means rows 0 and 2.
	 */
	int								selectedWeekdays;
	ArrayList<Integer>	values;

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		layoutInflater = context.getLayoutInflater();
		
		selectedWeekdays = getIntent().getExtras().getInt("selectedWeekdays");
		values = getIntent().getExtras().getIntegerArrayList("values");
		
		View customActionBar = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
		Helper.setActionBar(customActionBar, getIntent().getExtras().getString("title"), 0, 	R.drawable._save, 0, null,
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view) {
						
						Intent intent = new Intent();
						intent.putExtra("storeType", getIntent().getExtras().getString("storeType"));
						intent.putExtra("storeTo", getIntent().getExtras().getString("storeTo"));
						intent.putExtra("selection", selectedWeekdays);
						setResult(RESULT_OK, intent);
						finish();
					}
				},
				null);
		// The save button stays hidden until the first toggle, so an unchanged selection cannot be
		// saved from here.
		customActionBar.findViewById(R.id.menuitem_right).setVisibility(View.INVISIBLE);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);

		getActionBar().setCustomView(customActionBar);

		
		setContentView(R.layout.activity_listviewswipe);
		
		checkListAdapter = new CheckListAdapter(this, values);
		setListAdapter(checkListAdapter);
		
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		listView.setDivider(null);
  	listView.setDividerHeight(0);
  	
  	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  		
  		@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
  			
  			// Toggle the weekday's bit and show the save button
  			selectedWeekdays ^= (1 << position);
  			// Redrawing runs getView again for every row, which reads the updated mask.
  			checkListAdapter.notifyDataSetChanged();
  			getActionBar().getCustomView().findViewById(R.id.menuitem_right).setVisibility(View.VISIBLE);
  		}
  	});
	}
	
	/**
	 * Passes resource 0 to the superclass because getView inflates its own row layout. A new row
	 * is inflated on every call, and convertView is not reused.
	 */
	class CheckListAdapter extends ArrayAdapter
	{
		CheckListAdapter(final Context context, final ArrayList<Integer> values) {
			super(context, 0, values);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String value = (String) getItem(position);

			View row = layoutInflater.inflate(R.layout.activity_event_cell_selection, null);

			((TextView) row.findViewById(R.id.event_caption)).setText(value);

			// The check image is set only when the row's bit is set; otherwise the row keeps the
			// layout's default image. With mask 5 and position 2, 4 & 5 = 4, so the row is
			// checked.
			if(((1 << position) & selectedWeekdays) > 0)
				((ImageView)row.findViewById(R.id.event_checked)).setImageResource(R.drawable._ok);
			
			return row;
		}
	}
}
