/*
 * Builds the editor for a weekly repeating event: an active switch, a value row, a weekday row,
 * and a time row with a 24-hour picker. The value and weekday rows each open a selection fragment.
 * Its callback tags the returned bundle with "storeType" and "storeTo" and leaves it in
 * bundleCallback for FragmentEventBase to apply. updateControls shows the stored value and
 * weekdays from eventData.
 */
package de.tordeza.main.fragment_object;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.interfaces.FragmentCallbackInterface;
import de.tordeza.mobile.R;

import java.util.ArrayList;

public class FragmentEventWeekly extends FragmentEventBase {
	TextView tvDateValue;
	TextView tvDateDay;
	
	@Override
	protected void createControls() {
		cbActiveSwitch = (CheckBox)layoutToView(R.layout.fragment_event_cell_switchactive, false).findViewById(R.id.event_active);
		
		// Value Selection
		View valueCell = layoutToView(R.layout.fragment_event_cell_forward, true);
		valueCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
		    	// The list position is one below the stored value, so value 3 opens with row 2
		    	// marked.
		    	bundle.putInt("selection", eventData.optInt("cyclicDateValue") - 1);
				// The choices are built by makeValuesNumbers from the bounds 1 and 100.
				bundle.putStringArrayList("values", makeValuesNumbers(1, 100));
		    	
				// weiterschalten
				FragmentEventValueSelection nextFragment = new FragmentEventValueSelection();
		    	FragmentHelper.replaceFragment(contextFragment, nextFragment, bundle, ((TextView)v.findViewById(R.id.event_caption)).getText().toString());
		    	nextFragment.setCallback(new FragmentCallbackInterface(){
					@Override
					public void onFragmentCallback(Bundle returnBundle) {
						// The returned "selection" is a row position, one below the value, and is
						// tagged "plusOne" for the base class to handle.
						returnBundle.putString("storeType", "plusOne");
						returnBundle.putString("storeTo", "cyclicDateValue");
						bundleCallback = returnBundle;
					}
			    });
			}
		});
		
		// Value
		tvDateValue = (TextView) valueCell.findViewById(R.id.event_value);
		
		// Day Selection
		View daysCell = layoutToView(R.layout.fragment_event_cell_forward, true);
		daysCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
		    	// The stored "cyclicDateDay" bitmask is passed on unchanged as the selection to
		    	// edit.
		    	bundle.putInt("selectedWeekdays", eventData.optInt("cyclicDateDay"));
		    	bundle.putStringArrayList("values", makeValuesWeekdays());
		    	
		    	// weiterschalten
		    	FragmentEventWeekdaySelection nextFragment = new FragmentEventWeekdaySelection();
		    	FragmentHelper.replaceFragment(contextFragment, nextFragment, bundle, ((TextView)v.findViewById(R.id.event_caption)).getText().toString());
		    	nextFragment.setCallback(new FragmentCallbackInterface(){
					@Override
					public void onFragmentCallback(Bundle returnBundle) {
						// The returned mask is stored as it is, so it is tagged "normal" rather
						// than "plusOne".
						returnBundle.putString("storeType", "normal");
						returnBundle.putString("storeTo", "cyclicDateDay");
						bundleCallback = returnBundle;
					}
			    });
			}
		});
		
		// Value
		daysCell.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
		tvDateDay = (TextView) daysCell.findViewById(R.id.event_value);
		
		// Time From
		View timeCell = layoutToView(R.layout.fragment_event_cell_forward, false);
		TextView timeCaption = (TextView) timeCell.findViewById(R.id.event_caption);
		timeCaption.setText(contextActivity.getString(R.string.at));
		// The time row opens nothing, so its forward arrow is removed.
		timeCell.findViewById(R.id.event_forward).setVisibility(View.GONE);
		
		// Value
		tvTimeFrom = (TextView) timeCell.findViewById(R.id.event_value);
		
		// Time Picker
		View timeCellPicker = layoutToView(R.layout.fragment_event_cell_timepicker, false);
		tpTimePicker = (TimePicker) timeCellPicker.findViewById(R.id.event_timepicker);
		tpTimePicker.setIs24HourView(true);
		
		Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(contextActivity, R.attr.picker_text));
	}
	
	@Override
	protected void updateControls() {
		super.updateControls();
		
		// Wert
		tvDateValue.setText(contextActivity.getString(R.string.event_dot, eventData.optString("cyclicDateValue")));
		
		// Wochentage
		ArrayList<String> listDays = new ArrayList<String>();
		// Bits 0 to 6 of "cyclicDateDay" are checked, one per weekday.
		for(int i = 0; i <= 6; i++) {
    		if((eventData.optInt("cyclicDateDay") & (1 << i)) > 0) {
    			String[] shortWeekdays = symbols.getShortWeekdays();
    			// Bit i takes index i+2 and bit 6 wraps to index 1. In Calendar's numbering, where
    			// Sunday is 1 and Monday is 2, bit 0 is Monday and bit 6 is Sunday. Dots are
    			// removed from the short names.
    			listDays.add(shortWeekdays[(((i+2) == 8) ? 1 : (i+2))].replace(".", ""));
    		}
		}
		
		// A mask with no bits set shows "-"; mask 5 lists the names for bits 0 and 2 joined by ",
		// ".
		tvDateDay.setText(listDays.size() == 0 ? "-" : TextUtils.join(", ", listDays));
	}
}
