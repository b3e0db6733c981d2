/*
 * Edits one schedule point: an action picked from a spinner plus a start and an end time, with
 * each time stored in the intent as minutes since midnight. The list of actions is not passed in
 * the intent directly; it is read through DBIntentHelper under the key in the
 * "transferScheduleActions" extra, and that entry is removed once the activity finishes. After the
 * layout is set, createControls must run before updateControlsOnce and createHandlers, because
 * both use the pickers it looks up. Time changes are written back into the activity's own intent.
 * The save button adds the chosen action id and returns that same intent with RESULT_OK.
 */
package de.tordeza.main.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityEventSchedulePoint extends BroadcastActivity
{
	LayoutInflater		layoutInflater;
	ActivityEventSchedulePoint	context;

	Spinner spAction;
	TimePicker tpTimePickerStart;
	TimePicker tpTimePickerEnd;
	
	JSONArray scheduleActions;
	
	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		layoutInflater = this.context.getLayoutInflater();
		
		try
		{
			// The extra holds only a key; the JSON text of the actions is read through
			// DBIntentHelper and parsed here.
			scheduleActions = new JSONArray(DBIntentHelper.readString(context, getIntent().getExtras().getString("transferScheduleActions")));
		}
		catch (Exception e) {}

		View customActionBar = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
		Helper.setActionBar(customActionBar, getIntent().getExtras().getString("title"), 0, 	R.drawable._save, 0, null,
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view) {
						
						// The pickers' inner text fields are looked up through the platform ids
						// "hour", "minute" and "numberpicker_input". A value typed there but not
						// yet committed can differ from what getCurrentHour and getCurrentMinute
						// report.
						try {
							// Apply values typed directly into the pickers' input fields
							int hourStart = Integer.parseInt(((EditText) tpTimePickerStart.findViewById(getResources().getIdentifier("hour", "id","android")).findViewById(getResources().getIdentifier("numberpicker_input", "id","android"))).getText().toString());
							int minuteStart = Integer.parseInt(((EditText) tpTimePickerStart.findViewById(getResources().getIdentifier("minute", "id","android")).findViewById(getResources().getIdentifier("numberpicker_input", "id","android"))).getText().toString());
							int hourEnd = Integer.parseInt(((EditText) tpTimePickerEnd.findViewById(getResources().getIdentifier("hour", "id","android")).findViewById(getResources().getIdentifier("numberpicker_input", "id","android"))).getText().toString());
							int minuteEnd = Integer.parseInt(((EditText) tpTimePickerEnd.findViewById(getResources().getIdentifier("minute", "id","android")).findViewById(getResources().getIdentifier("numberpicker_input", "id","android"))).getText().toString());
						
							// Each setter only runs when the typed value differs. A change fires
							// the time-changed listeners from createHandlers, which rewrite
							// timeStart or timeEnd in the intent before it is returned below.
							if(hourStart != tpTimePickerStart.getCurrentHour())
								tpTimePickerStart.setCurrentHour(hourStart);
							if(minuteStart != tpTimePickerStart.getCurrentMinute())
								tpTimePickerStart.setCurrentMinute(minuteStart);
							if(hourEnd != tpTimePickerEnd.getCurrentHour())
								tpTimePickerEnd.setCurrentHour(hourEnd);
							if(minuteEnd != tpTimePickerEnd.getCurrentMinute())
								tpTimePickerEnd.setCurrentMinute(minuteEnd);
						} catch (NumberFormatException e) {
							// An emptied field keeps the time the pickers already hold.
						}
						
						// The spinner position indexes scheduleActions directly, because
						// createControls filled the adapter in the same order.
						getIntent().putExtra("actionID", scheduleActions.optJSONObject(spAction.getSelectedItemPosition()).optInt("id"));
						
						// The activity's own intent is returned, so the timeStart and timeEnd
						// extras updated by the listeners go back with actionID.
						setResult(RESULT_OK, getIntent());
						finish();
					}
				},
				null);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);

		getActionBar().setCustomView(customActionBar);

		// The layout must be set before createControls, since it finds its views with
		// findViewById.
		setContentView(R.layout.activity_eventschedulepoint);
		
		createControls();
		updateControlsOnce();
		createHandlers();
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		// A destroy without finishing, such as for a configuration change, keeps the stored
		// actions so the recreated activity can read them again in onCreate.
		if(isFinishing())
			DBIntentHelper.remove(this, getIntent().getExtras().getString("transferScheduleActions"));
	}
	
	/**
	 * Builds the spinner labels from each action's "name" and selects the last action whose "id"
	 * matches the actionID extra. With actions {id 4, id 7} and actionID 7, position 1 is
	 * selected. With no match, or with the extra missing (default 0), position 0 is selected
	 * unless an action has id 0.
	 */
	private void createControls()
	{
		List<String>		values = new ArrayList<String>();
		int selected = 0;

		for(int i = 0; i < scheduleActions.length(); i++)
		{
			values.add(((JSONObject)scheduleActions.opt(i)).optString("name"));
			if(((JSONObject)scheduleActions.opt(i)).optInt("id") == getIntent().getIntExtra("actionID", 0))
				selected = i;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, values);		
		spAction = (Spinner) findViewById(R.id.schedule_point_spinner);
		spAction.setAdapter(adapter);
		spAction.setSelection(selected);
		
		tpTimePickerStart = (TimePicker)findViewById(R.id.schedule_point_timepicker_start);
		tpTimePickerStart.setIs24HourView(true);
		tpTimePickerEnd = (TimePicker)findViewById(R.id.schedule_point_timepicker_end);
		tpTimePickerEnd.setIs24HourView(true);
		
		Helper.setTimePickerTextColor(tpTimePickerStart, Theme.getColor(context, R.attr.picker_text));
		Helper.setTimePickerTextColor(tpTimePickerEnd, Theme.getColor(context, R.attr.picker_text));
	}
	
	/**
	 * timeStart and timeEnd are minutes since midnight, split by integer division and remainder.
	 * For example, 545 gives hour 9 and minute 5. Missing extras default to 0, which shows 00:00.
	 * These calls run before createHandlers, so no listener fires for the initial values.
	 */
	private void updateControlsOnce()
	{
		tpTimePickerStart.setCurrentHour((int)Math.floor(getIntent().getIntExtra("timeStart", 0) / 60));
		tpTimePickerStart.setCurrentMinute(getIntent().getIntExtra("timeStart", 0) % 60);

		tpTimePickerEnd.setCurrentHour((int)Math.floor(getIntent().getIntExtra("timeEnd", 0) / 60));
		tpTimePickerEnd.setCurrentMinute(getIntent().getIntExtra("timeEnd", 0) % 60);
	}

	private void createHandlers()
	{
		EditText minuteStartInput = (EditText) tpTimePickerStart.findViewById(getResources().getIdentifier("minute", "id","android")).findViewById(getResources().getIdentifier("numberpicker_input", "id","android"));
		// The exact class is compared, so a field that is a subclass of EditText gets no listener.
		if(minuteStartInput.getClass().equals(EditText.class))
		{
			minuteStartInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					v.clearFocus();
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
					// Returning false leaves the default handling of the editor action in place
					// after focus is cleared and the keyboard hidden.
					return false;
				}
			});
		}
		
		tpTimePickerStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// The stored value is hour times 60 plus minute; 14:30 becomes 870, the same
				// encoding updateControlsOnce decodes.
				getIntent().putExtra("timeStart", tpTimePickerStart.getCurrentHour()*60 + tpTimePickerStart.getCurrentMinute());
			}
		});
		
		tpTimePickerEnd.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				getIntent().putExtra("timeEnd", tpTimePickerEnd.getCurrentHour()*60 + tpTimePickerEnd.getCurrentMinute());
			}
		});		
	}
}
