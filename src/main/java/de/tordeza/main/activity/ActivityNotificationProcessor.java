/*
 * Handles a tapped notification by routing it to a screen; onCreate passes the incoming extras on
 * to ActivityFragmentController and finishes at once. The other methods open a server snapshot for
 * a category and pick a viewer or editor for a target object in it. requestWebfront loads the
 * category snapshot through IPSProxy, follows a link to its target, and chooses an activity from
 * the object type and variable profile. When nothing specific fits, it falls back to
 * ActivitySnapshot with the raw snapshot JSON. Each dialog finishes this activity when dismissed,
 * except the login prompt's OK button, which retries the request.
 */
package de.tordeza.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.library.object.IPSLink;
import de.tordeza.library.object.IPSMedia;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSScript;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.object.IPSVariableProfile;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityNotificationProcessor extends Activity {
	
	/**
	 * Saved connections that processCategoryTargetNotification searches for the configurator, and
	 * that are updated when a password is saved after a successful load.
	 */
	ArrayList<ServerConnectionItem> connections = new ArrayList<ServerConnectionItem>();
	/**
	 * Together with configuratorId, identifies which configurator in connections the notification
	 * refers to; passed to Helper.findConfiguratorWithToken.
	 */
	String serverToken = "";
	int configuratorId = 0;
	/**
	 * Category whose snapshot is loaded; when it equals targetId, the category itself is shown
	 * rather than a single object.
	 */
	int categoryId = 0;
	int targetId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Forward the notification extras to ActivityFragmentController
		Intent intent = new Intent(this, ActivityFragmentController.class);
		// All extras are copied unchanged, so the receiving activity reads the same keys the
		// notification put into this intent.
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		// finish() runs right after the forward, so this activity never shows a screen of its own
		// on this path.
		finish();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Opens the notification list and hands it the connections list so it can resolve servers
	 * itself.
	 */
	private void processNormalNotification() {
		Intent showTask = new Intent(this, ActivityNotifications.class);
		showTask.putExtra("connections", this.connections);
		startActivity(showTask);		
	}
	
	private void processCategoryTargetNotification() {
		ServerConfiguratorItem serverConfiguratorItem = Helper.findConfiguratorWithToken(connections, serverToken, configuratorId);
		if (serverConfiguratorItem != null) {
			// Without the save-password flag the stored password is cleared, so the request goes
			// out without one; an authorization failure then leads to the login prompt in
			// requestDidFail.
			if (!serverConfiguratorItem.canSavePassword())
				serverConfiguratorItem.setPassword("");
			// The connection was found, so the snapshot load starts; otherwise the user sees an
			// error and the activity finishes.
			requestWebfront(this, serverConfiguratorItem, categoryId, targetId);
		} else {
			AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
			messageBox.setTitle(R.string.quickaction_configurator_missing_title)
				.setMessage(R.string.quickaction_configurator_missing_details)
				.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
			messageBox.show();
		}
	}
	
	/**
	 * The final parameters are captured by the callbacks below; the login prompt calls this method
	 * again with the same category and target, so retries repeat the whole load.
	 */
	protected void requestWebfront(final Activity context, final ServerConfiguratorItem serverConfiguratorItem, final int categoryId, final int targetId) {
		final IPSProxy proxy = new IPSProxy(serverConfiguratorItem);
		proxy.loadSnapshotEx(categoryId, 0, new JsonRpcResponse() {
			public void requestDidSucceed(JsonRpcRequest request, final Object input) {
				// The password is stored only after the server accepted it, so a wrong password
				// typed into the login prompt is never saved.
				if (serverConfiguratorItem.canSavePassword()) {
					Helper.savePasswordConnection(context, connections, serverConfiguratorItem);
				}
				// The snapshot JSON is loaded into the proxy so hasObject and getObject below can
				// look up the target by ID.
				proxy.setContent((JSONObject) input);
				proxy.pause();
				// Stays null unless a branch below picks a specific activity; null then means the
				// snapshot fallback at the end.
				Intent intent = null;
				// When category and target match, no object lookup happens and the snapshot opens
				// directly; a target missing from the snapshot also falls through to the snapshot.
				if (categoryId != targetId) {
					if (proxy.hasObject(targetId)) {
						final IPSObject object = proxy.getObject(targetId);
						final int targetObjectId = targetId;
						final String realObjectName = Helper.objectName(context, object);
						Class cls = null;
						IPSObject realObject = null;
						// A link is replaced by the object it points to, but only if that object
						// is also in the snapshot; otherwise realObject stays null and the
						// missing-target dialog appears.
						if (object.getObjectType() == IPSObject.IPSObjectType.otLink) {
							// Are we allowed to open this object?
							if (proxy.hasObject(((IPSLink)object).getTargetID())) {
								realObject = proxy.getObject(((IPSLink)object).getTargetID());
							}
						} else
							realObject = object;
						// The context checks avoid showing a dialog on an activity that is already
						// closing.
						if (realObject == null) {
							if (context != null && !context.isFinishing()) {
								AlertDialog.Builder messageBox = new AlertDialog.Builder(context);
								messageBox.setTitle(R.string.notifications_target_missing)
									.setMessage(R.string.notifications_target_not_found)
									.setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									});
									messageBox.show();
							}
							return;
						}
						switch (realObject.getObjectType()) {
						case otEvent:
							IPSEvent event = (IPSEvent)realObject;
							// Cyclic events with a repeating time use the cyclic-time editor;
							// single-time cyclic events are split by date type, and non-cyclic
							// events use the schedule editor.
							if (event.getEventType() == IPSEvent.IPSEventType.etCyclic) {
								if (event.getCyclicTimeType() != IPSEvent.IPSCyclicTimeType.cttOnce)
									cls = ActivityEventCyclicTime.class;
								else {
									switch (event.getCyclicDateType()) {
									case cdtNone:
										cls = ActivityEventNone.class;
										break;
									case cdtOnce:
										cls = ActivityEventOnce.class;
										break;
									case cdtDay:
										cls = ActivityEventDaily.class;
										break;
									case cdtWeek:
										cls = ActivityEventWeekly.class;
										break;
									case cdtMonth:
										cls = ActivityEventMonthly.class;
										break;
									case cdtYear:
										cls = ActivityEventYearly.class;
										break;
									// An unknown date type leaves cls null, so no event intent is
									// built and the snapshot fallback is used.
									default:
										break;
									}
								}
							} else
								cls = ActivityEventSchedule.class;
							if (cls != null) {
								intent = new Intent(context, cls);
								intent.putExtra("transferEvent", DBIntentHelper.writeObject(context, event));
								intent.putExtra("title", realObjectName);
							}
							break;
						// A link whose target is another link gets no special screen and ends in
						// the snapshot fallback.
						case otLink:
							break;
						case otMedia:
							IPSMedia media = (IPSMedia)realObject;
							if (media.getMediaType() == IPSMedia.IPSMediaType.mtStream) {
								intent = new Intent(context, ActivityMedia.class);
								intent.putExtra("transferMedia", DBIntentHelper.writeObject(context, media));
								intent.putExtra("title", realObjectName);
							} else if (media.getMediaType() == IPSMedia.IPSMediaType.mtChart) {
								// Charts open only when the server passes both the version check
								// and the date check; either way the method returns here, so the
								// snapshot fallback is not used for charts.
								if ((media.getProxy().isCompatibleVersion("4.3") && (media.getProxy().isCompatibleDate(1498725380)))) {
									ServerConfiguratorItem sci = media.getProxy().getConfigurator();
									final IPSMedia mediaObject = media;
									// Reached once the WFC_Execute call returns: a non-empty
									// result is passed as chart metadata, while an empty one opens
									// nothing.
									JsonRpcResponse jsonRequestFinished = new JsonRpcResponse() {
									     public void requestDidSucceed(JsonRpcRequest request, Object input) {
									          String result = (String)input;
									          if (!result.trim().equals("")) {
									        	  final Intent intent = new Intent(context, ActivityChart.class);
									        	  intent.putExtra("transferObject", DBIntentHelper.writeObject(context, mediaObject));
									        	  intent.putExtra("transferMetaData", DBIntentHelper.writeString(context, result.trim()));
									        	  intent.putExtra("title", realObjectName);
									        	  startNotificationActivity(intent);
									          }
									     }
									     // On failure the snapshot opens instead, using input, the
									     // JSON of the outer snapshot load, not a response from
									     // this request.
									     public void requestDidFail(JsonRpcRequest request, int errorKey, String errorMessage) {
									    	Intent errorIntent = new Intent(context, ActivitySnapshot.class);
								 			errorIntent.putExtra("configurator", (Serializable)serverConfiguratorItem);
								 			errorIntent.putExtra("data", DBIntentHelper.writeString(context, input.toString(), String.valueOf(serverConfiguratorItem.getID())));
								 			errorIntent.putExtra("title", serverConfiguratorItem.getTitle());
								 			startNotificationActivity(errorIntent);
									     }
				
										// Sends WFC_Execute with the configurator ID and the media
										// object ID; the chart screen is started only from
										// requestDidSucceed.
										public void requestReady(JsonRpcRequest request) {
											request.execute(new Object[] { "WFC_Execute", mediaObject.getProxy().getConfigurator().getID(), 0, mediaObject.getObjectID(), 0 } );
										}
									};
									new JsonRpcRequest(sci, jsonRequestFinished, mediaObject.getObjectID());
								} 
								return;
							} else if (media.getMediaType() == IPSMedia.IPSMediaType.mtImage || media.getMediaType() == IPSMedia.IPSMediaType.mtSound) {
								ServerConfiguratorItem sci = media.getProxy().getConfigurator();
								final IPSMedia mediaObject = media;
								JsonRpcResponse jsonRequestFinished = new JsonRpcResponse() {
								     public void requestDidSucceed(JsonRpcRequest request, Object input) {
								          String result = (String)input;
								          if (!result.trim().equals("")) {
								        	  Intent intent = new Intent(context, ActivityMedia.class);
								        	  intent.putExtra("transferMedia", DBIntentHelper.writeObject(context, mediaObject));
								        	  // The trimmed content is stored through
								        	  // DBIntentHelper under the "IC" tag, and the intent
								        	  // carries only that reference.
								        	  intent.putExtra("transferMediaContent", DBIntentHelper.writeString(context, result.trim(), "IC"));
								        	  intent.putExtra("title", realObjectName);
								        	  startNotificationActivity(intent);
								          }
								     }
								     public void requestDidFail(JsonRpcRequest request, int errorKey, String errorMessage) {
								    	Intent errorIntent = new Intent(context, ActivitySnapshot.class);
							 			errorIntent.putExtra("configurator", (Serializable)serverConfiguratorItem);
							 			errorIntent.putExtra("data", DBIntentHelper.writeString(context, input.toString(), String.valueOf(serverConfiguratorItem.getID())));
							 			errorIntent.putExtra("title", serverConfiguratorItem.getTitle());
							 			startNotificationActivity(errorIntent);
								     }
			
									public void requestReady(JsonRpcRequest request) {
										request.execute(new Object[] { "WFC_Execute", mediaObject.getProxy().getConfigurator().getID(), 0, mediaObject.getObjectID(), 0 } );
									}
								};
								new JsonRpcRequest(sci, jsonRequestFinished, realObject.getObjectID());
								return;
							}
							break;
						case otScript:
							// Running a script is the action here; the method returns at once and
							// the callbacks decide what to show.
							final IPSScript scriptObject = (IPSScript)realObject;
							scriptObject.runScript(new JsonRpcResponse() {
								public void requestDidSucceed(JsonRpcRequest request, Object response) {
									String result = (String)response;
									// An empty script result only confirms success in a dialog;
									// any output is rendered as HTML.
									if (result.trim().equals("")) {
										if (context != null && !context.isFinishing()) {
											AlertDialog.Builder messageBox = new AlertDialog.Builder(context);
											messageBox.setTitle(realObjectName)
													  .setMessage(R.string.script_execution_successful)
													  .setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																finish();
															}
														});
											messageBox.show();
										}
									} else {
										Intent intent = new Intent(context, ActivityHTML.class);
										intent.putExtra("transferObject", DBIntentHelper.writeObject(context, scriptObject));
										intent.putExtra("transferHTMLContent", DBIntentHelper.writeString(context, response.toString(), "HC"));
										intent.putExtra("title", realObjectName);
										startNotificationActivity(intent);
									}
								}		
				
								public void requestDidFail(JsonRpcRequest request, int errorKey, String errorMessage) {
									Intent intent;
									// An empty error message is replaced by the string resource
									// named by errorKey, so the HTML screen never shows a blank
									// error.
									if(errorMessage.equals(""))
										errorMessage =  context.getString(errorKey);
									intent = new Intent(context, ActivityHTML.class);
									intent.putExtra("transferObject", DBIntentHelper.writeObject(context, scriptObject));
									intent.putExtra("transferHTMLContent", DBIntentHelper.writeString(context, errorMessage, "HC"));
									intent.putExtra("title", realObjectName);
									startNotificationActivity(intent);
								}				
							}, targetObjectId);
							return;
						case otVariable:
							IPSVariable variable = (IPSVariable)realObject;
							
							// Profile names are matched exactly, including the leading tilde; the
							// color and timestamp editors need hasAction(), while text and HTML
							// boxes open read-only without it.
							if (variable.getProfileName().equals("~TextBox")) {
								intent = new Intent(context, ActivityText.class);
								intent.putExtra("transferVariable", DBIntentHelper.writeObject(context, variable));
								intent.putExtra("title", realObjectName);
							} else if (variable.getProfileName().equals("~HTMLBox")) {
								intent = new Intent(context, ActivityHTML.class);
								intent.putExtra("transferObject", DBIntentHelper.writeObject(context, variable));
								intent.putExtra("title", realObjectName);
							} else if (variable.getProfileName().equals("~HexColor") && variable.hasAction()) {
								intent = new Intent(context, ActivityColorWheel.class);
								intent.putExtra("transferVariable", DBIntentHelper.writeObject(context, variable));
								intent.putExtra("title", realObjectName);
							} else if ((variable.getProfileName().equals("~UnixTimestamp")
										|| variable.getProfileName().equals("~UnixTimestampDate")
										|| variable.getProfileName().equals("~UnixTimestampTime"))
										&& variable.hasAction()) {
								intent = new Intent(context, ActivityUnixTimestamp.class);
								intent.putExtra("transferVariable", DBIntentHelper.writeObject(context, variable));
								intent.putExtra("title", realObjectName);
							} else {
								// The profile may be null when the name is unknown, and each
								// branch below checks that before reading it.
								IPSVariableProfile profile = variable.getProxy().getProfile(variable.getProfileName());
								// A writable string variable without associations gets a plain
								// text prompt instead of an activity.
								if (variable.getVariableType() == IPSVariable.IPSVariableType.vtString &&
										(profile == null || profile.getAssociations().isEmpty()) &&
										variable.hasAction()) {
									// Input box
									final IPSVariable finalVariable = variable;
									final String finalRealObjectName = realObjectName;
									final int finalTargetId = targetId;
									final EditText textField = new EditText(context);
									// The cursor is placed after the current value so typing
									// appends to it.
									textField.setText(variable.getValue().toString());
									textField.setSelection(variable.getValue().toString().length());
									new AlertDialog.Builder(context).setTitle(finalRealObjectName)
										.setView(textField)
										.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// OK sends the typed value as the new value of the
												// variable, then closes this activity; Cancel closes
												// without sending.
												finalVariable.requestAction(textField.getText().toString(), context, finalTargetId);
										   		finish();
											}
										})
										.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												finish();
										    }
										})
										.show();
									return;
								} else if (variable.hasProfile() && variable.hasAction() && profile != null && profile.getProfileType() == variable.getVariableType() && profile.getProfileType() != IPSVariable.IPSVariableType.vtBoolean) {
									// A step size of 0 with associations means a list of fixed
									// values, so the selector screen opens.
									if (profile.getStepSize() == 0.0 && profile.getAssociations().size() > 0) {
										intent = new Intent(context, ActivityEnum.class);
										intent.putExtra("transferVariable", DBIntentHelper.writeObject(context, variable));
										intent.putExtra("title", realObjectName);
									} else if (profile.getStepSize() > 0 && (profile.getMaxValue()-profile.getMinValue()) > 0 && !profile.getProfileSuffix().trim().equals("%")) {
										intent = new Intent(context, ActivityCircleSlider.class);
										intent.putExtra("transferVariable", DBIntentHelper.writeObject(context, variable));
										intent.putExtra("title", realObjectName);
									}
								}
							}
							break;
						}
							
					}
				}
					
				// The fallback stores the raw snapshot JSON through DBIntentHelper, tagged with
				// the configurator ID, and passes only the stored reference in the intent.
				if (intent == null) {
					intent = new Intent(context, ActivitySnapshot.class);
					intent.putExtra("configurator", (Serializable)serverConfiguratorItem);
					intent.putExtra("data", DBIntentHelper.writeString(context, input.toString(), String.valueOf(serverConfiguratorItem.getID())));
					intent.putExtra("title", serverConfiguratorItem.getTitle());
				}
				// scrollTo is added only for the snapshot screen; for example with category 10 and
				// target 25 that has no matching screen, the snapshot of 10 opens scrolled to
				// object 25.
				if (targetId != 0) {
					if (intent.getComponent().getClassName().endsWith("ActivitySnapshot")) {
						intent.putExtra("scrollTo", targetId);
					}				
				}
				startNotificationActivity(intent);
			}
			public void requestDidFail(JsonRpcRequest request, final int errorKey, String errorMessage) {
				if (context != null && !context.isFinishing()) {
					// Only a missing or rejected password gets the login prompt; every other error
					// is shown as text.
					if (errorKey == R.string.errormessage_authorization_required) {
						final LayoutInflater layoutInflater = context.getLayoutInflater();
						final View view = layoutInflater.inflate(R.layout.activity_root_loginprompt, null);
			       		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			       		builder.setTitle(getString(R.string.errormessage_authorization_required));
			   			// The password and save-password choice from the prompt are written to the
			   			// configurator before the retry, so a successful retry can then save the
			   			// password.
			   			builder.setView(view)
						   	   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										EditText passwordInput = (EditText)view.findViewById(R.id.configurator_login_password);
										serverConfiguratorItem.setPassword(passwordInput.getText().toString());
										Boolean savePassword = ((CheckBox)view.findViewById(R.id.configurator_login_save_password)).isChecked();
										serverConfiguratorItem.setSavePassword(savePassword);
										requestWebfront(context, serverConfiguratorItem, categoryId, targetId);
									}
			   			   	   })
			   			   	   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
			   			   	   });
			   			builder.show();
					} else {
						String displayedError;
						// An empty server message is replaced by the string resource named by
						// errorKey.
						if (errorMessage.equals(""))
							displayedError =  getString(errorKey);
						else 
							displayedError = errorMessage;
						AlertDialog.Builder messageBox = new AlertDialog.Builder(context);
						messageBox.setTitle(R.string.connection_error)
							.setMessage(displayedError)
							.setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});
						messageBox.show();
					}
				}
			}
		});
	}
	
	/**
	 * Launches only while this activity is not finishing, so callbacks that arrive after it closes
	 * start nothing.
	 */
	private void startNotificationActivity(Intent intent) {
		if(!isFinishing())
			startActivity(intent);
	}	
}
