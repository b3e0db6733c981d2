/*
 * Builds the rows of a weekly event on top of ActivityEventBase: an active switch, an interval
 * row, a weekday row, an "at" time row and a time picker. The interval and weekday rows each start
 * a selection screen for a result, naming the eventData key to store into under "storeTo".
 * updateControls then renders both values from eventData as text.
 */
package de.tordeza.main.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.util.ArrayList;

public class ActivityEventWeekly extends ActivityEventBase
{
	TextView 		tvDateValue;
	TextView 		tvDateDay;
		
	@Override protected void createControls() {
		
		cbActiveSwitch = (CheckBox) layoutToView(R.layout.activity_event_cell_switchactive, false).findViewById(R.id.event_active);
		
		View each = layoutToView(R.layout.activity_event_cell_forward, true);
		each.setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View view) {
				Intent intent = new Intent(context, ActivityEventValueSelection.class);
				intent.putExtra("title", ((TextView)view.findViewById(R.id.event_caption)).getText());
				intent.putExtra("storeType", "plusOne");
				intent.putExtra("storeTo", "cyclicDateValue");
				// cyclicDateValue counts from 1 while list positions count from 0, so a stored 3
				// preselects position 2. storeType "plusOne" is sent with it.
				intent.putExtra("selection", eventData.optInt("cyclicDateValue")-1);
				intent.putStringArrayListExtra("values", makeValuesNumbers(1, 100));
				context.startActivityForResult(intent, 0);
			}
		});
		tvDateValue = (TextView) each.findViewById(R.id.event_value);
		
		View days = layoutToView(R.layout.activity_event_cell_forward, true);
		days.setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View view) {
				Intent intent = new Intent(context, ActivityEventWeekdaySelection.class);
				intent.putExtra("title", ((TextView)view.findViewById(R.id.event_caption)).getText());
				intent.putExtra("storeType", "normal");
				intent.putExtra("storeTo", "cyclicDateDay");
				// The whole weekday bitmask from "cyclicDateDay" is passed so the selection screen
				// starts with the same rows checked.
				intent.putExtra("selectedWeekdays", eventData.optInt("cyclicDateDay"));
				intent.putStringArrayListExtra("values", makeValuesWeekdays());
				context.startActivityForResult(intent, 0);
			}
		});
		// The weekday row's caption is hidden, so only its value text shows.
		days.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
		tvDateDay = (TextView) days.findViewById(R.id.event_value);
		
		View at = layoutToView(R.layout.activity_event_cell_forward, false);
		((TextView) at.findViewById(R.id.event_caption)).setText(context.getString(R.string.at));
		// The "at" row has no forward arrow and no click listener; its value view becomes
		// tvTimeFrom, the field the base class also uses.
		at.findViewById(R.id.event_forward).setVisibility(View.GONE);
		tvTimeFrom = (TextView) at.findViewById(R.id.event_value);

		tpTimePicker = (TimePicker) layoutToView(R.layout.activity_event_cell_timepicker, false).findViewById(R.id.event_timepicker);
		tpTimePicker.setIs24HourView(true);
		Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(context, R.attr.picker_text));
	}
	
	@Override protected void updateControls() {
		
		super.updateControls();

		tvDateValue.setText(this.context.getString(R.string.event_dot, eventData.optString("cyclicDateValue")));
		
		// Bit 0 is Monday; the short weekday names start with Sunday at index 1
		ArrayList<String>	weekDays = new ArrayList<String>();
		// Bit i maps to weekday index i + 2, and bit 6 maps to 8, which wraps to 1. A mask of 65
		// has bits 0 and 6 set, giving indices 2 and 1. Periods are stripped from each short name.
		for(int i = 0; i <= 6; i++)
			if(((1 << i) & eventData.optInt("cyclicDateDay")) > 0)
				weekDays.add(symbols.getShortWeekdays()[ ((i+2) == 8) ? 1 : i+2 ].replace(".", ""));
	
		// An empty mask shows "-" instead of an empty string.
		tvDateDay.setText((weekDays.size() == 0) ? "-" : TextUtils.join(", ", weekDays));
	}
}
