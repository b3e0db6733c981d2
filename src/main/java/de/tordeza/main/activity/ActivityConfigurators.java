/*
 * Lists the configurators of a server connection passed in as the "connection" extra and lets the
 * user mark each available one as shown or hidden. The list is sorted in place with
 * Collections.sort before display. ConfiguratorEntryAdapter builds one row per configurator and
 * writes each choice straight onto that item with setVisible, so no separate selection state is
 * kept. The save button puts the connection back into the activity's intent and returns it with
 * RESULT_OK. Leaving any other way sets no result, so visibility choices reach the caller only
 * through that button.
 */
package de.tordeza.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityConfigurators extends BroadcastListActivity {
	
	/**
	 * The chosen connection.
	 */
	private ServerConnectionItem connection = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayShowHomeEnabled(false);

		setContentView(R.layout.activity_configurators);
		
		setTitle(getString(R.string.configurators_select_webfront));

		// Get connection from intent extras
		connection = (ServerConnectionItem) getIntent().getExtras().get(
				"connection");

		// Sorting changes the connection's list itself, so the adapter and the connection returned
		// on save share this order, which comes from ServerConfiguratorItem's natural ordering.
		Collections.sort(connection.getConfigurators());

		// Add list adapter to configurators list view
		setListAdapter(new ConfiguratorEntryAdapter(this, connection
				.getConfigurators()));
		
		//Add click event listener to save button
		findViewById(R.id.configurator_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Activity context = ActivityConfigurators.this;

        // The extra is replaced on the activity's own intent, which then serves as the result
        // intent; ActivityConnection reads it back under request code 2.
        context.getIntent().putExtra("connection", (Serializable) connection);
        context.setResult(Activity.RESULT_OK, context.getIntent());
				context.finish();
			}
		});

	}

	/**
	 * Adapter for IPS configurator entries.
	 *
	 */
	public class ConfiguratorEntryAdapter extends
			ArrayAdapter<ServerConfiguratorItem> {

		/**
		 * This adapters context.
		 */
		private ActivityConfigurators context;

		/**
		 * An array of objects that shall be shown.
		 */
		private ArrayList<ServerConfiguratorItem> items;
		
		/**
		 * Layout inflater for creating list cells.
		 */
		private LayoutInflater inflater;

		/**
		 * getView reads rows from the items field by position, so it must be the same list the
		 * ArrayAdapter superclass counts. The resource id 0 is never used, because getView
		 * inflates its own layout.
		 */
		public ConfiguratorEntryAdapter(ActivityConfigurators context,
				ArrayList<ServerConfiguratorItem> items) {
			super(context, 0, items);
    		this.context = context;
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A fresh cell is inflated on every call instead of reusing convertView, so listeners
			// and labels from an earlier row never carry over.
			View v = inflater.inflate(R.layout.activity_configurators_cell_configurator, null);
			v.setOnLongClickListener(null);
			v.setLongClickable(false);
			
			((TextView) v.findViewById(R.id.configurator_title)).setText(items.get(position).getTitle());
			((ImageView) v.findViewById(R.id.configurator_icon)).setImageResource(Helper.findDrawable(context, items.get(position).getIcon()));

			final TextView visibility = (TextView) v.findViewById(R.id.configurator_visibility);
			
			// Only available configurators can be toggled. Others show a not-configured label, and
			// a tap only opens an information dialog.
			if (items.get(position).isAvailable()) {
				if (items.get(position).isVisible()) {
					visibility.setText(getResources().getString(R.string.configurators_show));
				} else {
					visibility.setText(getResources().getString(R.string.configurators_hide));
				}
				
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
						alertbox.setTitle(getResources().getString(R.string.configurators_visibility));
						
						//Preselect the current setting: 0 = show, 1 = hide
						int chosenItem = 0;
						if (!items.get(position).isVisible())
							chosenItem = 1;
						
						ArrayAdapter<String> modes = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
						modes.add(getResources().getString(R.string.configurators_show));
						modes.add(getResources().getString(R.string.configurators_hide));
						
						// The order in which the modes are added must match the index test below.
						// Index 0 (show) sets the item visible, and any other index hides it. The
						// cell label is updated at once, without rebuilding the list.
						alertbox.setSingleChoiceItems(modes, chosenItem, new DialogInterface.OnClickListener() {									
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								if (which == 0) {
									items.get(position).setVisible(true);
									visibility.setText(getResources().getString(R.string.configurators_show));
								} else {
									items.get(position).setVisible(false);
									visibility.setText(getResources().getString(R.string.configurators_hide));
								}
							}
						});
						
						alertbox.create().show();
					}
				});
			} else {
				visibility.setText(getResources().getString(R.string.configurators_not_configured));
				
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						
						builder.setMessage(context.getString(R.string.configurators_not_active))
						       .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int id) {
							    	   
							       }
						       });
						builder.show();
					}
			    });
			}

			return v;
		}
	}
}
