/*
 * Edits one point of a schedule: a start time, an end time and an action picked from a list. The
 * list comes from the JSON array in result, parsed in onCreate. The times and the current action
 * id come in through extraData. createControls fills the pickers from onCreateView, then
 * onViewCreated loads the times and adds keyboard handlers. Pressing the action bar button reads
 * back the pickers. It passes the times as minutes since midnight, plus the chosen action's id, to
 * the callback and closes the fragment.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentEventSchedulePoint extends FragmentExt {
	
	Activity contextActivity;
    TimePicker tpTimePickerStart;
    TimePicker tpTimePickerEnd;
    NumberPicker npAction;
    
    /**
     * Parsed from result in onCreate; each entry is read for its "name" and "id".
     */
    JSONArray scheduleActions;
	
    @Override
	public void ActionBarClickListener(View v) {
    	// korrigiere die Eingabe
    	try {
	    	// The text typed into the pickers' hour and minute fields is read directly, because a
	    	// value still being edited may not yet be in the picker.
	    	int startH = Integer.parseInt(((EditText) tpTimePickerStart.findViewById(getResources().getIdentifier("hour", "id", "android")).findViewById(
				getResources().getIdentifier("numberpicker_input", "id", "android"))).getText().toString());
	    	int startM = Integer.parseInt(((EditText) tpTimePickerStart.findViewById(getResources().getIdentifier("minute", "id", "android")).findViewById(
	    		getResources().getIdentifier("numberpicker_input", "id", "android"))).getText().toString());
	    	int endeH = Integer.parseInt(((EditText) tpTimePickerEnd.findViewById(getResources().getIdentifier("hour", "id", "android")).findViewById(
	        	getResources().getIdentifier("numberpicker_input", "id", "android"))).getText().toString());
	        int endeM = Integer.parseInt(((EditText) tpTimePickerEnd.findViewById(getResources().getIdentifier("minute", "id", "android")).findViewById(
	        	getResources().getIdentifier("numberpicker_input", "id", "android"))).getText().toString());
    	
	        // A typed value is only pushed into the picker when it differs from what the picker
	        // already holds.
	        if(startH != tpTimePickerStart.getCurrentHour()) {
		        tpTimePickerStart.setCurrentHour(startH);
		    }
        
	        if(startM != tpTimePickerStart.getCurrentMinute()) {
		        tpTimePickerStart.setCurrentMinute(startM);
		    }
        
	        if(endeH != tpTimePickerEnd.getCurrentHour()) {
	        	tpTimePickerEnd.setCurrentHour(endeH);
	        }
	    
	        if(endeM != tpTimePickerEnd.getCurrentMinute()) {
	        	tpTimePickerEnd.setCurrentMinute(endeM);
	        }
    	} catch(NumberFormatException e) {
    		// An emptied field has no number; the pickers keep their values then.
    	}
	    
		// The keyboard is closed before the fragment is left.
		hideKeyboard();
		
		// extraData is reused as the return bundle, so any other keys it was given go back to the
		// caller too.
		Bundle bundle = extraData;
		// Times go back as minutes since midnight; 7:30 becomes 7*60+30 = 450.
		bundle.putInt("timeStart", tpTimePickerStart.getCurrentHour()*60 + tpTimePickerStart.getCurrentMinute());
		bundle.putInt("timeEnd", tpTimePickerEnd.getCurrentHour()*60 + tpTimePickerEnd.getCurrentMinute());
		// The picker's value is a row index into scheduleActions, so it is turned back into that
		// entry's "id".
		bundle.putInt("actionID", scheduleActions.optJSONObject(npAction.getValue()).optInt("id"));
		
		callback.onFragmentCallback(bundle);
		// The result is handed over first and the fragment is then removed from the back stack.
		getParentFragmentManager().popBackStack();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eventschedulepoint, container, false);
        
        // Runs here so the pickers exist before onViewCreated loads the times and adds handlers.
        createControls(view);
        return view;
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		updateControlsOnce();
		createHandlers();
    }
	
	/** Called when the fragment is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    try {
        	// Parsed before the base onCreate; a parse failure is ignored.
        	scheduleActions = new JSONArray(result);
        } catch(Exception e) { }
	    
	    super.onCreate(savedInstanceState);
	    
	    contextActivity = getActivity();
    }
	
	@Override
    public void onResume() {
	    super.onResume();
	    
	    actionBarHelper.setTitle(title);
	    // Shows the save icon; pressing it runs ActionBarClickListener.
	    actionBarHelper.setIcon(R.drawable._save);
    }
	
	private void createControls(View myView) {
        String[] names = new String[scheduleActions.length()];
        // Stays 0 when no action has the id from extraData; with repeated ids the last matching
        // row wins.
        int lastshown = 0;
        for (int i = 0; i < scheduleActions.length(); i++) {
        	names[i] = ((JSONObject)scheduleActions.opt(i)).optString("name");
        	if(((JSONObject)scheduleActions.opt(i)).optInt("id") == extraData.getInt("actionID", 0)) {
        		lastshown = i;
            }
        }
        
        npAction = (NumberPicker)myView.findViewById(R.id.schedule_point_spinner);
		npAction.setMinValue(0);
		// The picker runs from 0 to length-1 and shows the names in place of the indexes, so its
		// value is always a row of scheduleActions.
		npAction.setMaxValue(names.length - 1);
		npAction.setDisplayedValues(names);
		npAction.setValue(lastshown);
		
        tpTimePickerStart = (TimePicker) myView.findViewById(R.id.schedule_point_timepicker_start);
		tpTimePickerStart.setIs24HourView(true);
		
        tpTimePickerEnd = (TimePicker) myView.findViewById(R.id.schedule_point_timepicker_end);
		tpTimePickerEnd.setIs24HourView(true);
		
		Helper.setNumberPickerTextColor(npAction, Theme.getColor(contextActivity, R.attr.picker_text));
		Helper.setTimePickerTextColor(tpTimePickerStart, Theme.getColor(contextActivity, R.attr.picker_text));
		Helper.setTimePickerTextColor(tpTimePickerEnd, Theme.getColor(contextActivity, R.attr.picker_text));
    }
	
	private void updateControlsOnce() {
		// korrigiere bei 1440 minuten
		int ende = extraData.getInt("timeEnd", 0);
		// 1440 minutes means 24:00, which a 24-hour picker cannot show, so it is shown as 00:00.
		if(ende == 1440)
			ende = 0;
		
		// aktualisiere
		tpTimePickerStart.setCurrentHour((int)Math.floor(extraData.getInt("timeStart", 0)/60));
		tpTimePickerStart.setCurrentMinute(extraData.getInt("timeStart", 0)%60);
		
		tpTimePickerEnd.setCurrentHour((int)Math.floor(ende/60));
		tpTimePickerEnd.setCurrentMinute(ende%60);
	}
	
	private void createHandlers() {
		// Only the minute fields of the two pickers get the keyboard handler below.
		EditText startEditText = (EditText)tpTimePickerStart.findViewById(getResources().getIdentifier("minute", "id", "android")).findViewById(
				getResources().getIdentifier("numberpicker_input", "id", "android"));
		
		EditText endEditText = (EditText)tpTimePickerEnd.findViewById(getResources().getIdentifier("minute", "id", "android")).findViewById(
				getResources().getIdentifier("numberpicker_input", "id", "android"));
		
		// Tastatur geht zu wenn die Eingabe mit der Eingabetaste bestaetigt wird.
		if(startEditText.getClass().equals(EditText.class)) {
			startEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					v.clearFocus();
					((InputMethodManager)contextActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Returning false lets the default editor action still run.
					return false;
				}
			});
		}
		
		if(endEditText.getClass().equals(EditText.class)) {
			endEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					v.clearFocus();
					((InputMethodManager)contextActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
					return false;
				}
			});
		}
	}
	
	/**
	 * Closes the soft keyboard for whichever view has focus in the activity; with no focused view
	 * nothing happens.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)contextActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    	View view = contextActivity.getCurrentFocus();
    	if (view != null)
    		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
