/*
 * Edits an existing server connection passed as the "connection" extra, or builds a new one from
 * resource defaults, then checks it against the server before handing it back. Pressing Next
 * copies the input fields into the connection and sends a WFC_GetConfigurators JSON-RPC request.
 * On success the returned configurators are merged with the previous ones, and
 * ActivityConfigurators is opened with request code 2. When that activity returns RESULT_OK, its
 * connection is put into this activity's intent and returned with RESULT_OK as well. A delete
 * button, shown only when the caller also passes "delete", returns result code 1 instead.
 */
package de.tordeza.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity class for editing and creating new server connections.
 *
 */
public class ActivityConnection extends BroadcastActivity {

	/**
	 * Context.
	 */
	private Activity context;
	
	/**
	 * Edit text for title input.
	 */
	private EditText editTitle;
	
	/**
	 * Edit text for host input.
	 */
	private EditText editHost;
	
	/**
	 * Edit text for port input.
	 */
	private EditText editPort;

	/**
	 * Check box for SSL usage.
	 */
	private CheckBox checkUseSSL;

	/**
	 * Button to proceed to configurator choice.
	 */
	private Button buttonNext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Init custom trust manager
		CustomTrustManager.checkForInit(this);

		getActionBar().setDisplayShowHomeEnabled(false);

		setContentView(R.layout.activity_connection);
		
		setTitle(getString(R.string.connection_connect_server));

		this.context = this;
		
		final ServerConnectionItem connection;

		if (getIntent().hasExtra("connection")) {
			connection = (ServerConnectionItem) getIntent().getExtras()
					.get("connection");

			Button deleteButton = (Button) findViewById(R.id.connection_delete);

			deleteButton.setVisibility(View.VISIBLE);

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Result code 1 equals RESULT_FIRST_USER, distinct from RESULT_OK (-1) and
					// RESULT_CANCELED (0). The intent sent back is the unchanged incoming one, so
					// the caller receives the connection as it was passed in.
					ActivityConnection.this.setResult(1, ActivityConnection.this.getIntent());
					ActivityConnection.this.finish();
				}
			});

			if (!getIntent().hasExtra("delete"))
				deleteButton.setVisibility(View.GONE);
		} else {
			// A new connection takes its port from the connection_hint_port string resource, which
			// must parse as an integer, and its SSL flag from a boolean resource.
			connection = new ServerConnectionItem("", "", "",
					Integer.parseInt(getString(R.string.connection_hint_port)),
					0, getResources().getBoolean(
							R.bool.connection_hint_usessl), "", "");
		}

		editTitle = (EditText) findViewById(R.id.connection_title);
		editHost = (EditText) findViewById(R.id.connection_host);
		editPort = (EditText) findViewById(R.id.connection_port);
		checkUseSSL = (CheckBox) findViewById(R.id.connection_useSSL);
		buttonNext = (Button) findViewById(R.id.connection_next);
		
		editTitle.setText(connection.getTitle());

		editHost.setText(connection.getHost());
		editPort.setText(String.valueOf(connection.getPort()));

		// The SSL box is set before its listener is attached further down. Loading a saved
		// connection therefore keeps its stored port instead of resetting it to 443 or 3777.
		checkUseSSL.setChecked(connection.isUseSSL());

		TextWatcher textWatcher = new TextWatcher() {
			
			public void afterTextChanged(Editable s) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			// Every edit of title, host or port re-evaluates the Next button. The SSL box needs no
			// watcher of its own, because its port change fires this watcher through editPort.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkNextButton();
			}
		};

		editTitle.addTextChangedListener(textWatcher);
		editHost.addTextChangedListener(textWatcher);
		editPort.addTextChangedListener(textWatcher);

		new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(getResources().getStringArray(R.array.positions))) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view).setTextColor(Theme.getColor(context, R.attr.picker_text));
				return view;
			}
		};

		checkUseSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				//Change preset port according to ssl usage.
				editPort.setText(isChecked ? "443" : "3777");
			}
		});

		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The progress dialog cannot be cancelled and is closed only in requestDidSucceed
				// or requestDidFail, so the user waits for one of them.
				final ProgressDialog dialog =  new ProgressDialog(context);
				dialog.setMessage(getString(R.string.connection_connect_server));
				dialog.setCancelable(false);
				dialog.show();
				
				//Add data to ServerConnectionItem object
				connection.setTitle(editTitle.getText().toString());

				connection.setHost(editHost.getText().toString());
				// checkNextButton only lets a port of one to five digits through, so it parses.
				connection.setPort(Integer.parseInt(editPort.getText()
						.toString()));

				connection.setUseSSL(checkUseSSL.isChecked());

				//Send WFC_GetConfigurators request to retrieve installed webfronts
				new JsonRpcRequest(connection, new JsonRpcResponse() {
					@Override
					public void requestReady(JsonRpcRequest request) {
						request.execute("WFC_GetConfigurators");
					}

					/**
					 * Success method which creates ServerConfiguratorItem objects from
					 * the JSONArray data.
					 */
					@Override
					public void requestDidSucceed(JsonRpcRequest request, Object response) {
						// The old list is copied before clearing for two reasons: passwords and
						// visibility chosen earlier can be carried over to the refreshed entries,
						// and the old list can be restored if parsing fails.
						ArrayList<ServerConfiguratorItem> backup = new ArrayList<ServerConfiguratorItem>();
						backup.addAll(connection.getConfigurators()); //NOPMD
						connection.getConfigurators().clear();
						JSONArray data = (JSONArray) response;
						try {
							for (int i=0; i<data.length(); i++) {
								JSONObject object = data.getJSONObject(i);
								new ServerConfiguratorItem(connection,
										object.getInt("id"), object
												.getString("title"),
										object.getString("icon"),
										"", object.getInt("position"),
										false,
										true, // visible
										object.getBoolean("mobile"), null);
							}
						} catch (JSONException e) {
							// An entry that does not read is reported, and the old list is kept.
							connection.getConfigurators().clear();
							connection.getConfigurators().addAll(backup);
							requestDidFail(request, R.string.errormessage_jsonrpc_unknown, "");
							return;
						}
						
						// Entries are matched by ID. An item defaults to visible exactly when it
						// is available. If the old list had the same ID, its password is kept, and
						// it stays visible only if it was visible before and is still available.
						// Example: old ID 5 hidden and new ID 5 available gives hidden; new ID 7
						// with no old match and available gives visible.
						for (ServerConfiguratorItem item : connection.getConfigurators()) {
							item.setVisible(item.isAvailable());
							for (ServerConfiguratorItem backupItem : backup) {
								if (backupItem.getID() == item.getID()) {
									item.setPassword(backupItem.getPassword());
									item.setVisible(backupItem.isVisible() && item.isAvailable());
								}
							}
						}
						
						Intent result = new Intent(context,
								ActivityConfigurators.class);
						result.putExtra("connection", (Serializable)connection);

						startActivityForResult(result, 2);
						dialog.dismiss();
					}

					@Override
					public void requestDidFail(JsonRpcRequest request, int errorMessageID, String errorMessageFromServer) {
						// An empty server text falls back to the localized message for
						// errorMessageID, as with the parse-error call above.
						if(errorMessageFromServer.equals("")){
							errorMessageFromServer = getString(errorMessageID);
						}
						// The alert is skipped once the activity is finishing, so no dialog is
						// built on a closing window. The progress dialog is dismissed either way.
						if (context != null && !context.isFinishing())
							new AlertDialog.Builder(context)
									.setTitle(getString(R.string.errormessage_connection_exception))
									.setMessage(errorMessageFromServer)
				                    .setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int which) {
				                            // Do nothing
				                        }
				                     }).show();
						dialog.dismiss();
					}
				}, 0);
			}
		});

		// Sets the initial enabled state, since the watchers were added after the fields were
		// filled and fire only on later edits.
		checkNextButton();

		CustomTrustManager.setInvalidListenerDialog(context);
		CustomTrustManager.setMismatchListenerDialog(context);
	}

	/**
	 * Activates the next button when values are set for hostname,
	 * port (one to five digits) and connection title.
	 */
	public void checkNextButton() {
		// Title and host only need a value that is not blank after trimming. The port must be one
		// to five digits: "3777" enables the button, while "" or "123456" disables it.
		buttonNext.setEnabled(!editTitle.getText().toString().trim().equals("")
				&& !editHost.getText().toString().trim().equals("")
				&& editPort.getText().toString().matches("[0-9]{1,5}"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a saved return from ActivityConfigurators ends this screen; on any other result the
		// user stays here and can edit the fields again.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			this.getIntent().putExtra("connection", (Serializable)data.getExtras().get("connection"));
			setResult(RESULT_OK, getIntent());
			this.finish();
		}
	}
}
