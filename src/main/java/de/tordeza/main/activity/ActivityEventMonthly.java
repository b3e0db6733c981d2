/*
 * Builds the monthly editor for ActivityEventBase: a switch row, a day row with the list 1 to 31,
 * an interval row with the list 1 to 12, a read-only time row and a 24-hour time picker. Both
 * number rows store their pick through the base's onActivityResult, which then calls
 * updateControls.
 */
package de.tordeza.main.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

/**
 * Cyclic event on one day of the month (cyclicDateDayValue) in every n-th month
 * (cyclicDateValue) at one time of day.
 */
public class ActivityEventMonthly extends ActivityEventBase
{
	TextView		tvDateDayValue;
	TextView		tvDateValue;
	
	@Override protected void createControls() {
		
		cbActiveSwitch = (CheckBox) layoutToView(R.layout.activity_event_cell_switchactive, false).findViewById(R.id.event_active);
		
		// The day list stops at 31 whatever the month; the caption stays visible here.
		View day = numberCell("cyclicDateDayValue", 31);
		tvDateDayValue = (TextView) day.findViewById(R.id.event_value);
		
		View each = numberCell("cyclicDateValue", 12);
		// Hidden but not removed: numberCell still reads the caption text as the title of the
		// selection screen.
		each.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
		tvDateValue = (TextView) each.findViewById(R.id.event_value);
		
		View at = layoutToView(R.layout.activity_event_cell_forward, false);
		((TextView) at.findViewById(R.id.event_caption)).setText(context.getString(R.string.at));
		at.findViewById(R.id.event_forward).setVisibility(View.GONE);
		// The time text is written by the base's updateControls from cyclicTimeFrom.
		tvTimeFrom = (TextView) at.findViewById(R.id.event_value);

		tpTimePicker = (TimePicker) layoutToView(R.layout.activity_event_cell_timepicker, false).findViewById(R.id.event_timepicker);
		tpTimePicker.setIs24HourView(true);
		Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(context, R.attr.picker_text));
	}
	
	@Override protected void updateControls() {
		
		super.updateControls();

		// Both texts are refreshed together, so a pick on either row updates both.
		tvDateDayValue.setText(this.context.getString(R.string.event_dot, eventData.optString("cyclicDateDayValue")));
		tvDateValue.setText(this.context.getString(R.string.event_dot, eventData.optString("cyclicDateValue")));
	}
}
