/*
 * Builds the rows of a yearly event on top of ActivityEventBase: an active switch, a day-of-month
 * row, a month row, an "at" time row and a time picker. The day and month rows both start
 * ActivityEventValueSelection for a result, with "plusOne" as storeType and the eventData key
 * under "storeTo". updateControls shows the day with the event_dot format and the month by name.
 */
package de.tordeza.main.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

public class ActivityEventYearly extends ActivityEventBase
{
	TextView		tvDateDayValue;
	TextView		tvDateValue;
	
	@Override protected void createControls() {
		
		cbActiveSwitch = (CheckBox) layoutToView(R.layout.activity_event_cell_switchactive, false).findViewById(R.id.event_active);
		
		View day = layoutToView(R.layout.activity_event_cell_forward, true);
		day.setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View view) {
				Intent intent = new Intent(context, ActivityEventValueSelection.class);
				intent.putExtra("title", ((TextView)view.findViewById(R.id.event_caption)).getText());
				intent.putExtra("storeType", "plusOne");
				intent.putExtra("storeTo", "cyclicDateDayValue");
				// The stored day counts from 1 and the list position from 0, so day 15 preselects
				// position 14.
				intent.putExtra("selection", eventData.optInt("cyclicDateDayValue")-1);
				intent.putStringArrayListExtra("values", makeValuesNumbers(1, 31));
				context.startActivityForResult(intent, 0);
			}
		});
		tvDateDayValue = (TextView) day.findViewById(R.id.event_value);
		
		View each = layoutToView(R.layout.activity_event_cell_forward, true);
		each.setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View view) {
				Intent intent = new Intent(context, ActivityEventValueSelection.class);
				intent.putExtra("title", ((TextView)view.findViewById(R.id.event_caption)).getText());
				intent.putExtra("storeType", "plusOne");
				intent.putExtra("storeTo", "cyclicDateValue");
				intent.putExtra("selection", eventData.optInt("cyclicDateValue")-1);
				intent.putStringArrayListExtra("values", makeValuesMonths());
				context.startActivityForResult(intent, 0);
			}
		});
		// The month row's caption is hidden, so it shows only the month name beneath the day row.
		each.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
		tvDateValue = (TextView) each.findViewById(R.id.event_value);
		
		View at = layoutToView(R.layout.activity_event_cell_forward, false);
		((TextView) at.findViewById(R.id.event_caption)).setText(context.getString(R.string.at));
		at.findViewById(R.id.event_forward).setVisibility(View.GONE);
		tvTimeFrom = (TextView) at.findViewById(R.id.event_value);

		tpTimePicker = (TimePicker) layoutToView(R.layout.activity_event_cell_timepicker, false).findViewById(R.id.event_timepicker);
		tpTimePicker.setIs24HourView(true);
		Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(context, R.attr.picker_text));
	}
	
	@Override protected void updateControls() {
		
		super.updateControls();

		tvDateDayValue.setText(this.context.getString(R.string.event_dot, eventData.optString("cyclicDateDayValue")));
		// cyclicDateValue is a 1-based month, so 1 reads index 0, the first month name.
		tvDateValue.setText(symbols.getMonths()[eventData.optInt("cyclicDateValue")-1]);
	}
}
