/*
 * Shows the configurators of one ServerConnectionItem, which must be assigned to the public
 * connection field before this fragment resumes. Each row shows title, icon and a visibility
 * label. Available rows open a show/hide chooser that writes straight into the item; unavailable
 * rows only show a notice. The action-bar button refuses to finish while no configurator is
 * visible; otherwise it hands the connection to the fragment tagged "SettingsConnections" and pops
 * the parent back stack. The connection is kept in the instance-state Bundle under "connection"
 * and read back in onViewStateRestored, which is also the path FragmentSettings uses when
 * switching tabs.
 */
package de.tordeza.main.fragment_settings;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.fragment.ListFragmentExt;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentSettingsConfigurators extends ListFragmentExt {
	
	private Activity contextActivity;
	private FragmentSettingsConfigurators contextFragment;
	
	public ServerConnectionItem connection;
	
	public FragmentSettingsConfigurators() {
		//required empty public constructor
	}
	
	@Override
	public void ActionBarClickListener(@SuppressWarnings("unused") View view) {
		// At least one visible configurator is required before the connection is passed on.
		boolean hasVisibleConfiguratorActive = connection.hasVisibleConfigurator();
		if(!hasVisibleConfiguratorActive) {
			AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
			builder.setMessage(contextActivity.getString(R.string.configurators_min_visible))
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//ok
						}
					}).show();
		}
		else {
			// A fragment tagged "SettingsConnections" must already exist in the parent manager and
			// be a FragmentSettingsConnections.
			FragmentSettingsConnections fragmentSettingsConnectionList = (FragmentSettingsConnections)getParentFragmentManager().findFragmentByTag("SettingsConnections");
			fragmentSettingsConnectionList.setConnectionToAddOrUpdate(connection);
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry of the parent back stack
			// in one step.
			getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_settings_configurators, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.contextActivity = getActivity();
		this.contextFragment = this;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//action bar
		actionBarHelper.setNavIcon(0);
		actionBarHelper.setTitle(getString(R.string.configurators_select_webfront));
		actionBarHelper.setText(getString(R.string.configurators_done));
		
		//sort configurators
		Collections.sort(connection.getConfigurators());
		
		//create adapter
		this.setListAdapter(new ConfiguratorEntryAdapter(contextActivity, connection.getConfigurators()));
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		//connection
		outState.putParcelable("connection", connection);
		
		// The connection is written before super so that it is in the same bundle that gets saved.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// A null bundle leaves connection as it is, e.g. when it was set directly by
		// FragmentSettingsConnection before this fragment was shown.
		if(savedInstanceState != null) {
			//connection
			connection = savedInstanceState.getParcelable("connection");
		}
		
		super.onViewStateRestored(savedInstanceState);
	}
	
	/**
	 * Adapter for the configurators
	 */
	public class ConfiguratorEntryAdapter extends ArrayAdapter<ServerConfiguratorItem> {
		private Context context;
		private LayoutInflater vi;
		/**
		 * This is the connection's configurator list itself, so setVisible on these items changes
		 * the connection directly.
		 */
		private ArrayList<ServerConfiguratorItem> items;
		
		public ConfiguratorEntryAdapter(Context context, ArrayList<ServerConfiguratorItem> items) {
			super(context, 0, items);
			this.context = context;
			this.items = items;
			this.vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@NonNull
		@Override
		public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
			// A new cell is inflated on every call; convertView is never reused.
			@SuppressLint("InflateParams") View cellView = vi.inflate(R.layout.fragment_settings_configurators_cell_configurator, null);
			
			//disable long click
			cellView.setOnLongClickListener(null);
			cellView.setLongClickable(false);
			
			//configurator title
			TextView configurator_title = cellView.findViewById(R.id.configurator_title);
			configurator_title.setText(items.get(position).getTitle());
			
			//configurator icon
			ImageView configurator_icon = cellView.findViewById(R.id.configurator_icon);
			configurator_icon.setImageResource(Helper.findDrawable(context, items.get(position).getIcon()));
			
			//configurator visibility
			final TextView configurator_visibility = cellView.findViewById(R.id.configurator_visibility);
			// Only available configurators can be toggled; unavailable ones get the "not
			// configured" label and a notice dialog on tap.
			if (items.get(position).isAvailable()) {
				//configurator visibility label
				if (items.get(position).isVisible()) {
					//visibility is on
					configurator_visibility.setText(getResources().getString(R.string.configurators_show));
				} else {
					//visibility is off
					configurator_visibility.setText(getResources().getString(R.string.configurators_hide));
				}
				
				//configurator visibility onclick
				cellView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//popup
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(getResources().getString(R.string.configurators_visibility));
						
						//adapter
						int checked = items.get(position).isVisible() ? 0 : 1;
						
						ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
						arrayAdapter.add(getResources().getString(R.string.configurators_show));
						arrayAdapter.add(getResources().getString(R.string.configurators_hide));
						
						//show popup
						builder.setSingleChoiceItems(arrayAdapter, checked, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The choice is applied to the item, and the label is updated
								// directly without notifying the adapter, so no list refresh is
								// needed.
								dialog.dismiss();
								if (which == 0) {
									items.get(position).setVisible(true);
									configurator_visibility.setText(getResources().getString(R.string.configurators_show));
								} else {
									items.get(position).setVisible(false);
									configurator_visibility.setText(getResources().getString(R.string.configurators_hide));
								}
							}
						});
						
						builder.create().show();
					}
				});
			} else {
				//configurator is not available
				configurator_visibility.setText(getResources().getString(R.string.configurators_not_configured));
				
				//configurator selected onclick
				cellView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//popup
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// No change is made here; the tap only explains why the item cannot be
						// toggled.
						builder.setMessage(context.getString(R.string.configurators_not_active))
								.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										//ok
									}
								}).show();
					}
				});
			}
			
			return cellView;
		}
	}
	
}
