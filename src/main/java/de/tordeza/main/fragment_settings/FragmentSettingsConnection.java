/*
 * Form for creating or editing a server connection: title, host, port and SSL flag. The action-bar
 * button checks that the text fields are not blank, copies them into the connection item and sends
 * the JSON-RPC method "WFC_GetConfigurators". On success the returned list replaces the item's
 * configurators, keeping password, visibility and unique id from old entries with the same id. It
 * then shows FragmentSettingsConfigurators on the same connection object. A non-cancelable
 * progress dialog stays up from the button press until success, failure or a rejected port. When
 * connection is still null at view creation, a new item is built with the default port and SSL
 * flag from resources.
 */
package de.tordeza.main.fragment_settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSettingsConnection extends FragmentExt {
	
	private Activity contextActivity;
	private FragmentSettingsConnection contextFragment;

	private EditText editTitle;
	private EditText editHost;
	private EditText editPort;
	private CheckBox checkUseSSL;
	
	public ArrayList<ServerConnectionItem> connections;
	public ServerConnectionItem connection;
	
	@Override
	public void ActionBarClickListener(@SuppressWarnings("unused") View view) {
		//check input
		if (editTitle.getText().toString().trim().equals("") || editHost.getText().toString().trim().equals("") || editPort.getText().toString().trim().equals(""))
			return;
		
		//show userinfo
		final ProgressDialog progressDialog = new ProgressDialog(contextActivity);
		progressDialog.setMessage(getString(R.string.connection_connect_server));
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		//update server item
		connection.setTitle(editTitle.getText().toString());
		// Title and host are written before the port is parsed, so a rejected port still leaves
		// them changed on the item.
		connection.setHost(editHost.getText().toString());
		// A port that is not a number, or too long for one, sends nothing.
		try {
			connection.setPort(Integer.parseInt(editPort.getText().toString()));
		} catch (NumberFormatException e) {
			progressDialog.dismiss();
			return;
		}
		connection.setUseSSL(checkUseSSL.isChecked());
		
		//get configurators
		new JsonRpcRequest(connection, new JsonRpcResponse() {
			@Override
			public void requestReady(JsonRpcRequest request) {
				// The request method is sent only once the request reports it is ready.
				request.execute("WFC_GetConfigurators");
			}
			
			@Override
			public void requestDidSucceed(JsonRpcRequest request, Object result) {
				//make a temporary copy of actual configurators
				ArrayList<ServerConfiguratorItem> oldConfigurators = new ArrayList<>();
				// The copy must be taken before clear(), since clear() empties the very list the
				// old settings are read from.
				oldConfigurators.addAll(connection.getConfigurators());
				
				//parse new configurators
				connection.getConfigurators().clear();
				
				// The result is expected to be a JSONArray; any other type makes this cast throw
				// ClassCastException.
				final JSONArray wfcsList = (JSONArray)result;
				// A JSONException stops parsing at the faulty entry; entries read before it are
				// kept.
				try {
					for(int i = 0; i < wfcsList.length(); i++) {
						//configurator data
						JSONObject wfcData = wfcsList.getJSONObject(i);
						
						//parse new configurator
						new ServerConfiguratorItem(connection, wfcData.getInt("id"), wfcData.getString("title"), wfcData.getString("icon"), "", wfcData.getInt("position"), false, true, wfcData.getBoolean("mobile"), new ParcelUuid(UUID.randomUUID()));
					}
				} catch (JSONException ignored) {}
				
				//restore old settings
				for (ServerConfiguratorItem cNew : connection.getConfigurators()) {
					//set visible on existing item
					cNew.setVisible(cNew.isAvailable());
					
					//loop through array
					for (ServerConfiguratorItem cOld : oldConfigurators) {
						// Matching is by id: old id 5 visible with a password and new id 5
						// available gives the password, visible and the old unique id; a new id
						// with no match keeps its random UUID and is visible only if available.
						if (cOld.getID() == cNew.getID()) {
							//password
							cNew.setPassword(cOld.getPassword());
							
							//visibility
							cNew.setVisible(cOld.isVisible() && cNew.isAvailable()); //not visible if it is not available
							
							//unique id
							cNew.setUniqueID(cOld.getUniqueID());
						}
					}
				}
				
				//show configurator list
				FragmentSettingsConfigurators fragmentSettingsConfigurators = new FragmentSettingsConfigurators();
				// The same object is passed on, not a copy, so edits in the configurator list
				// apply to this fragment's connection too.
				fragmentSettingsConfigurators.connection = connection;
				
				FragmentHelper.replaceFragment(contextFragment, fragmentSettingsConfigurators);
				progressDialog.dismiss();
			}
			
			@Override
			public void requestDidFail(@NonNull JsonRpcRequest request, int resourceID, String message) {
				//show error message
				if (message.equals("")) message = getString(resourceID);
				
				// No dialog is built for a missing or finishing activity; the progress dialog is
				// dismissed in either case.
				if(contextActivity != null && !contextActivity.isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
					builder.setTitle(getString(R.string.errormessage_connection_exception))
							.setMessage(message)
							.setNeutralButton(contextActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								//ok
							}
					}).show();
				}
				
				progressDialog.dismiss();
			}
		}, 0);
	}
	
	public FragmentSettingsConnection() {
		//requiered empty public constructor
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_settings_connection, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//new connection item or modify existing
		if(connection == null) {
			// The default port is parsed from a string resource, so that resource must hold an
			// integer or this throws NumberFormatException.
			connection = new ServerConnectionItem("", "", "", Integer.parseInt(getString(R.string.connection_hint_port)), 0, getResources().getBoolean(R.bool.connection_hint_usessl), "", "");
		}
		
		editTitle = view.findViewById(R.id.connection_title);
		editHost = view.findViewById(R.id.connection_host);
		editPort = view.findViewById(R.id.connection_port);
		checkUseSSL = view.findViewById(R.id.connection_useSSL);
		
		editTitle.setText(connection.getTitle());
		editHost.setText(connection.getHost());
		editPort.setText(String.valueOf(connection.getPort()));
		// Set before the listener below is attached, so loading the saved SSL flag does not reset
		// the stored port.
		checkUseSSL.setChecked(connection.isUseSSL());
		
		//spinner
		List<String> sPositions = Arrays.asList(getResources().getStringArray(R.array.positions));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(contextActivity, android.R.layout.simple_spinner_dropdown_item, sPositions) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// Cast the populated item view as a TextView, and set the color
				TextView v = (TextView)super.getView(position, convertView, parent);
				// Each item's text color is taken from the theme attribute picker_text.
				v.setTextColor(Theme.getColor(contextActivity, R.attr.picker_text));
				return v;
			}
		};
		
		//ssl checkbox listener
		checkUseSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggling SSL overwrites any typed port: 443 when checked, 3777 when unchecked.
				editPort.setText(isChecked ? "443" : "3777");
			}
		});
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
		// The action bar button labelled "next" is what triggers ActionBarClickListener above.
		actionBarHelper.setTitle(getString(R.string.connection_connect_server));
		actionBarHelper.setText(getString(R.string.connection_next));
	}
	
}
