/*
 * Shows the named values of a variable's profile as a single-choice list, sends the tapped value
 * as an action request and then closes. The variable is read through DBIntentHelper under the key
 * in the "transferVariable" extra, and that stored entry is removed once the activity is
 * finishing. Labels, the preselected row and the value sent on a tap all come from the same
 * association list, so row index and association index match.
 */
package de.tordeza.main.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.object.IPSVariableProfile;
import de.tordeza.library.object.IPSVariableProfileAssociation;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ActivityEnum extends BroadcastListActivity {
	ActivityEnum context;
	IPSVariable variableObject;
	EnumListAdapter enumListAdapter;
	LayoutInflater layoutInflater;
	/**
	 * Index of the row drawn with the check icon; it stays 0 when the current value matches no
	 * association.
	 */
	int preSelectedItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CustomTrustManager.checkForInit(this);
		
		getActionBar().setDisplayShowHomeEnabled(false);
		
		setContentView(R.layout.activity_listviewswipe);
		context=this;
		layoutInflater=context.getLayoutInflater();
		// The intent carries only a lookup key for DBIntentHelper, not the variable object itself.
		variableObject=(IPSVariable)DBIntentHelper.readObject(context,getIntent().getExtras().getString("transferVariable"));

		String title=getIntent().getExtras().getString("title");
		if(title!=null){
			setTitle(title);
		}
		loadENUMContent();
	}
	@Override protected void onDestroy () {
		super.onDestroy();
		// Only when finishing, so an activity recreated after a configuration change still finds
		// the stored variable under the same key.
		if(isFinishing()){
			DBIntentHelper.remove(this,getIntent().getExtras().getString("transferVariable"));
		}
	}

	private void loadENUMContent(){
		final IPSVariableProfile profile=variableObject.getProxy().getProfile(variableObject.getProfileName());
		List<String> values = new ArrayList<String>();
		final List<IPSVariableProfileAssociation> associations= profile.getAssociations();
		// Null when the current value has no association, in which case row 0 stays preselected.
		IPSVariableProfileAssociation preSelectedAssociation=profile.getAssociation(variableObject.getValue());
		preSelectedItem=0;
		for (IPSVariableProfileAssociation association : associations) {
			if(preSelectedAssociation!=null){
				if(association.getAssociationValue()==preSelectedAssociation.getAssociationValue()){
					preSelectedItem=values.size();
				}
			}
			// Each label is prefix, name and suffix with doubled percent signs collapsed, e.g.
			// prefix "Level ", name "50" and suffix " %%" give "Level 50 %".
			values.add((profile.getProfilePrefix() + association.getAssociationName(association.getAssociationValue()) + profile.getProfileSuffix()).replace("%%","%"));
		}	
		enumListAdapter=new EnumListAdapter(context,values);
		setListAdapter(enumListAdapter);
		ListView lv=getListView();
		// Scrolls so the row of the current value is in view.
		lv.setSelection(preSelectedItem);

		lv.setDivider(null);
		lv.setDividerHeight(0);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
				// Moves the check mark to the tapped row and sends its association's value;
				// finish() follows the request immediately.
				preSelectedItem=position;
				enumListAdapter.notifyDataSetChanged();
				variableObject.requestAction(associations.get(position).getAssociationValue(), context,variableObject.getObjectID());
				finish();
			}});
	}

	class EnumListAdapter extends ArrayAdapter<String> {
		EnumListAdapter(ActivityEnum context,List<String> values) {
			super(context,0,values);
		}
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {

			String entry=getItem(position);

			// Rows are inflated fresh, so only the preselected row sets the check image and the
			// others keep the layout's default.
			View row=layoutInflater.inflate(R.layout.activity_enum_cell_base, null);
			TextView tv=(TextView)row.findViewById(R.id.enum_caption);
			tv.setText(entry);
		
			if(preSelectedItem==position){
				ImageView iView=(ImageView)row.findViewById(R.id.enum_checked);
				iView.setImageResource(R.drawable._ok);
			}
			return(row);
		}
	}
}
