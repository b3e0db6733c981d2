/*
 * Builds the one-time editor for ActivityEventBase: a switch row, a read-only date row with a date
 * picker, and a read-only time row with a 24-hour time picker. The date picker is set and wired in
 * updateControlsOnce, which the base calls before createHandlers, and every date change goes
 * through updateEventData into eventData and eventChanges. On save the date picker loses focus
 * first, then the base clears the time picker and sends.
 */
package de.tordeza.main.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

/**
 * Cyclic event that runs once, on cyclicDateFrom at one time of day.
 */
@SuppressWarnings("deprecation")
public class ActivityEventOnce extends ActivityEventBase
{
	TextView		tvDateFrom;
	DatePicker		dpDatePicker;
	
	@Override protected void createControls() {
		
		cbActiveSwitch = (CheckBox) layoutToView(R.layout.activity_event_cell_switchactive, false).findViewById(R.id.event_active);
		
		// Shows the stored date only; changes come from the picker below, so the row is not
		// clickable and the forward arrow is hidden.
		View on = layoutToView(R.layout.activity_event_cell_forward, false);
		((TextView) on.findViewById(R.id.event_caption)).setText(context.getString(R.string.on));
		on.findViewById(R.id.event_forward).setVisibility(View.GONE);
		tvDateFrom = (TextView) on.findViewById(R.id.event_value);

		// There is no activity_event_cell_datepicker; the date cell of the timestamp screen is used
		dpDatePicker = (DatePicker) layoutToView(R.layout.activity_unixtimestamp_cell_datepicker, false).findViewById(R.id.variable_datepicker);
		// Hides the calendar view next to the date fields.
		dpDatePicker.setCalendarViewShown(false);
		Helper.setDatePickerTextColor(dpDatePicker, Theme.getColor(context, R.attr.picker_text));
		
		View at = layoutToView(R.layout.activity_event_cell_forward, false);
		((TextView) at.findViewById(R.id.event_caption)).setText(context.getString(R.string.at));
		at.findViewById(R.id.event_forward).setVisibility(View.GONE);
		tvTimeFrom = (TextView) at.findViewById(R.id.event_value);

		tpTimePicker = (TimePicker) layoutToView(R.layout.activity_event_cell_timepicker, false).findViewById(R.id.event_timepicker);
		tpTimePicker.setIs24HourView(true);
		Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(context, R.attr.picker_text));
	}
	
	/**
	 * Extends the base save, which clears focus only on the time picker.
	 */
	@Override public void saveEventData() {
		// Commits a date still being typed before the changes are sent
		if (dpDatePicker.hasFocus())
			dpDatePicker.clearFocus();
		
		super.saveEventData();
	}
	
	@Override protected void updateControls() {
		
		super.updateControls();

		// Day and month are padded to two digits and the year is not: day 5 and month 3 give 05.03
		// followed by the year.
		tvDateFrom.setText(String.format("%02d.%02d.%d", eventData.optJSONObject("cyclicDateFrom").optInt("day"), eventData.optJSONObject("cyclicDateFrom").optInt("month"), eventData.optJSONObject("cyclicDateFrom").optInt("year")));
	}
	
	/**
	 * The listener is passed to init here, not in createHandlers, so the picker is filled with the
	 * stored date before any change is recorded.
	 */
	@Override protected void updateControlsOnce() {
		
		super.updateControlsOnce();

		// The stored month is one-based, the picker's zero-based
		dpDatePicker.init(eventData.optJSONObject("cyclicDateFrom").optInt("year"), eventData.optJSONObject("cyclicDateFrom").optInt("month")-1, eventData.optJSONObject("cyclicDateFrom").optInt("day"), new DatePicker.OnDateChangedListener() {
			@Override public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Changes are marked as changed, which shows the save button; picker month 0 is
				// stored as 1.
				updateEventData("cyclicDateFrom", true, "day", dayOfMonth, "month", monthOfYear+1, "year", year);
			}
		});
	}
}
