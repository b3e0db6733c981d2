/*
 * Shows the values from the "values" extra as a single-choice list with the item at "selection"
 * checked and scrolled to. A tap closes the screen at once. It returns the tapped zero-based
 * position under "selection", along with the caller's storeType and storeTo extras copied
 * unchanged.
 */
package de.tordeza.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.tordeza.mobile.R;

import java.util.ArrayList;

public class ActivityEventValueSelection extends BroadcastListActivity
{
	int								selection;
	ArrayList<Integer>	values;

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayShowHomeEnabled(false);

		// selection is a zero-based list position; the callers shown pass their stored value minus
		// one.
		selection = getIntent().getExtras().getInt("selection");
		values = getIntent().getExtras().getIntegerArrayList("values");
		
    String title = getIntent().getExtras().getString("title");
    // Without a "title" extra the activity keeps its default title.
    if(title != null)
    	setTitle(title);

		setContentView(R.layout.activity_listviewswipe);
		
		setListAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_checked, values));
		
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(selection, true);
		listView.setSelection(selection);
		
		listView.setDivider(null);
  	listView.setDividerHeight(0);
  	
  	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  		
  		@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
  			
  			Intent intent = new Intent();
  			// storeType and storeTo are only passed through, so the caller can tell where the
  			// returned position belongs.
  			intent.putExtra("storeType", getIntent().getExtras().getString("storeType"));
  			intent.putExtra("storeTo", getIntent().getExtras().getString("storeTo"));
  			intent.putExtra("selection", position);
  			setResult(RESULT_OK, intent);
  			finish();
  		}
  	});
	}
}
