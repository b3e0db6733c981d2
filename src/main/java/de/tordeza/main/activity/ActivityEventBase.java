package de.tordeza.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.main.fragment_object.FragmentEventBase;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.JSONHelper;
import de.tordeza.mobile.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Older screen base of the cyclic event editors, replaced by FragmentEventBase, whose static
 * helpers it uses. eventData is the working copy, eventChanges only what the save button sends.
 */
@SuppressWarnings("deprecation")
public abstract class ActivityEventBase extends BroadcastActivity
{
	/**
	 * Kept so the anonymous listeners below can reach the activity as a Context and call its
	 * methods.
	 */
	ActivityEventBase		context;
	LayoutInflater			layoutInflater;
	LinearLayout			controlContainer;
	IPSEvent				eventObject;
	final DateFormatSymbols	symbols = new DateFormatSymbols();

	JSONObject				eventData;
	/**
	 * Holds only keys the user changed since the screen opened; while it is empty, saving sends
	 * nothing and just closes.
	 */
	final JSONObject		eventChanges = new JSONObject();

	CheckBox				cbActiveSwitch;
	TextView				tvTimeFrom;
	TimePicker				tpTimePicker;

	/**
	 * Adds the cells through layoutToView. cbActiveSwitch must be set; tvTimeFrom and
	 * tpTimePicker only if the screen has a time of day.
	 */
	protected abstract void createControls();

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomTrustManager.checkForInit(this);

		context = this;
		layoutInflater = getLayoutInflater();
		// The intent must carry the "transferEvent" key and a "title"; the event object stored
		// under that key is read here and removed in onDestroy.
		eventObject = (IPSEvent) DBIntentHelper.readObject(this, getIntent().getExtras().getString("transferEvent"));
		eventData = FragmentEventBase.makeEventData(eventObject);

		View actionBarView = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
		Helper.setActionBar(actionBarView, getIntent().getExtras().getString("title"), 0, R.drawable._save, 0, null,
				new View.OnClickListener() {
					@Override public void onClick(View view) {
						saveEventData();
					}
				}, null);
		// Hidden until the first change
		actionBarView.findViewById(R.id.menuitem_right).setVisibility(View.INVISIBLE);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setCustomView(actionBarView);

		setContentView(R.layout.activity_unixtimestamp);
		controlContainer = (LinearLayout) findViewById(R.id.control_container);

		createControls();
		updateControls();
		// Set before the handlers are attached, so this does not count as a change
		updateControlsOnce();
		createHandlers();
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		// Removed only when really finishing, so an activity recreated on a configuration change
		// can read the same object again in onCreate.
		if (isFinishing())
			DBIntentHelper.remove(this, getIntent().getExtras().getString("transferEvent"));
	}

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
		// A cancelled selection, or one without a result intent, leaves eventData and eventChanges
		// untouched.
		if (resultCode == Activity.RESULT_OK && result != null) {
			Bundle extras = result.getExtras();
			// The result must carry storeType, storeTo and selection. The request code is not
			// checked, so every selection screen reports through these extras.
			FragmentEventBase.storeSelection(eventData, eventChanges, extras.getString("storeType"), extras.getString("storeTo"), extras.getInt("selection"));

			updateControls();
			showSaveButton();
		}
	}

	/**
	 * Sends the changes, if any, and closes without waiting for the response.
	 */
	public void saveEventData() {
		// Clearing focus makes the picker commit a value still being typed
		if (tpTimePicker != null && tpTimePicker.hasFocus())
			tpTimePicker.clearFocus();

		if (eventChanges.length() > 0) {
			// Both callbacks are empty, so neither success nor the returned result affects this
			// screen.
			eventObject.setEvent(context, eventChanges, new JsonRpcResponse() {
				@Override public void requestReady(JsonRpcRequest request) {
				}

				@Override public void requestDidSucceed(JsonRpcRequest request, Object result) {
				}
			});
		}
		// Runs right after the request is started, not when it answers.
		finish();
	}

	protected void updateControls() {
		if (tvTimeFrom != null)
			tvTimeFrom.setText(String.format("%02d:%02d", eventData.optJSONObject("cyclicTimeFrom").optInt("hour"), eventData.optJSONObject("cyclicTimeFrom").optInt("minute")));
	}

	protected void updateControlsOnce() {
		// Runs before createHandlers, so setting the stored state does not fire the listener or
		// record a change.
		cbActiveSwitch.setChecked(eventData.optBoolean("eventActive"));

		if (tpTimePicker != null) {
			tpTimePicker.setCurrentHour(eventData.optJSONObject("cyclicTimeFrom").optInt("hour"));
			tpTimePicker.setCurrentMinute(eventData.optJSONObject("cyclicTimeFrom").optInt("minute"));
		}
	}

	protected void createHandlers() {
		cbActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					eventData.put("eventActive", isChecked);
					eventChanges.put("eventActive", isChecked);
				} catch (JSONException ex) {
				}
				showSaveButton();
			}
		});

		if (tpTimePicker != null) {
			tpTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					// Seconds are always stored as 0. Every picker change replaces the whole
					// cyclicTimeFrom object and shows the save icon.
					updateEventData("cyclicTimeFrom", true, "hour", hourOfDay, "minute", minute, "second", 0);
				}
			});
		}
	}

	/**
	 * Same as FragmentEventBase.updateEventData: stores the three pairs as one object under name;
	 * with changed it is also sent on save.
	 */
	protected void updateEventData(String name, boolean changed, String key1, int value1, String key2, int value2, String key3, int value3) {
		JSONObject value = JSONHelper.makeJSON(key1, value1, key2, value2, key3, value3);

		try {
			eventData.put(name, value);
			if (changed)
				eventChanges.put(name, value);
		} catch (JSONException ex) {
		}

		if (changed)
			showSaveButton();

		// Runs even when changed is false, so the display always follows eventData.
		updateControls();
	}

	void showSaveButton() {
		// Undoes the INVISIBLE set in onCreate; the icon is never hidden again while the screen is
		// open.
		getActionBar().getCustomView().findViewById(R.id.menuitem_right).setVisibility(View.VISIBLE);
	}

	/**
	 * Every inflated row is appended to the control container in the order it is created.
	 */
	protected View layoutToView(int id, boolean isSelect) {
		// With no parent, the root's layout attributes are not applied.
		View result = layoutInflater.inflate(id, null);
		result.setClickable(isSelect);
		controlContainer.addView(result);
		return result;
	}

	/**
	 * Appends a forward row that opens the list of the numbers 1 to max, the stored value
	 * preselected; the picked number comes back through onActivityResult and is stored under key.
	 */
	protected View numberCell(final String key, final int max) {
		View row = layoutToView(R.layout.activity_event_cell_forward, true);
		row.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				Intent intent = new Intent(context, ActivityEventValueSelection.class);
				intent.putExtra("title", ((TextView)view.findViewById(R.id.event_caption)).getText());
				intent.putExtra("storeType", "plusOne");
				intent.putExtra("storeTo", key);
				// Stored value 5 preselects row 4. The "plusOne" store type adds the one back.
				intent.putExtra("selection", eventData.optInt(key)-1);
				intent.putStringArrayListExtra("values", makeValuesNumbers(1, max));
				// The request code 0 is the same for every row.
				context.startActivityForResult(intent, 0);
			}
		});
		return row;
	}

	protected ArrayList<String> makeValuesNumbers(int from, int to) {
		return FragmentEventBase.makeValuesNumbers(from, to);
	}

	protected ArrayList<String> makeValuesMonths() {
		return FragmentEventBase.makeValuesMonths();
	}

	protected ArrayList<String> makeValuesWeekdays() {
		return FragmentEventBase.makeValuesWeekdays();
	}
}
