/*
 * Builds the editor for a one-time event: an active switch, a date row with a date picker, and a
 * time row with a 24-hour time picker. The date is kept in eventData under "cyclicDateFrom" as
 * day, month and year fields. updateControlsOnce loads it into the picker, whose listener writes
 * every change back through updateEventData, and updateControls shows it as text. The time
 * controls and the saving are shared with FragmentEventBase, which this class only extends.
 */
package de.tordeza.main.fragment_object;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressWarnings("deprecation")
public class FragmentEventOnce extends FragmentEventBase {
	TextView tvDateFrom;
	DatePicker dpDatePicker;
	
	@Override
	protected void createControls() {
		// Each cell is built by layoutToView from its own layout; only the views the class needs
		// later are kept in fields.
		cbActiveSwitch = (CheckBox)layoutToView(R.layout.fragment_event_cell_switchactive, false).findViewById(R.id.event_active);
		
		// Date From
		View dateCell = layoutToView(R.layout.fragment_event_cell_forward, false);
		TextView dateCaption = (TextView) dateCell.findViewById(R.id.event_caption);
		dateCaption.setText(contextActivity.getString(R.string.on));
		// No screen opens from the date row, so its forward arrow is removed and the row only
		// shows the chosen date.
		dateCell.findViewById(R.id.event_forward).setVisibility(View.GONE);
		
		// Value
		tvDateFrom = (TextView) dateCell.findViewById(R.id.event_value);
		
		// Date Picker
		View pickerCell = layoutToView(R.layout.fragment_event_cell_datepicker, false);
		dpDatePicker = (DatePicker) pickerCell.findViewById(R.id.event_datepicker);
		// Only the spinner fields of the picker are shown, not the calendar view.
		dpDatePicker.setCalendarViewShown(false);
		Helper.setDatePickerTextColor(dpDatePicker, Theme.getColor(contextActivity, R.attr.picker_text));
		
		// Time From
		View timeCell = layoutToView(R.layout.fragment_event_cell_forward, false);
		TextView timeCaption = (TextView) timeCell.findViewById(R.id.event_caption);
		timeCaption.setText(contextActivity.getString(R.string.at));
		// As with the date row, the time row opens nothing and only shows the value.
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
	public void saveEventData() {
		// Clearing focus makes the picker take over a number still being typed into its field, so
		// the listener can record it before the base class saves.
		if(dpDatePicker.hasFocus())
			dpDatePicker.clearFocus();
		
		super.saveEventData();
	}
	
	@Override
	protected void updateControls() {
		super.updateControls();
		
		// The stored month is already 1-based, so day 5 and month 3 print as "05.03." followed by
		// the year with as many digits as it has.
		tvDateFrom.setText(String.format("%02d.%02d.%d",
				eventData.optJSONObject("cyclicDateFrom").optInt("day"),
				eventData.optJSONObject("cyclicDateFrom").optInt("month"),
				eventData.optJSONObject("cyclicDateFrom").optInt("year")));
	}
	
	@Override
	protected void updateControlsOnce() {
		super.updateControlsOnce();
		
		// The picker counts months from 0 while the stored month counts from 1, hence the -1 here
		// and the +1 in the listener.
		dpDatePicker.init(eventData.optJSONObject("cyclicDateFrom").optInt("year"), eventData.optJSONObject("cyclicDateFrom").optInt("month")-1, eventData.optJSONObject("cyclicDateFrom").optInt("day"), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// A year below 1900 is not kept; the current year is used in its place.
				if(year < 1900) {
					Calendar calendar = new GregorianCalendar();
					year = calendar.get(Calendar.YEAR);
				}
				
				// Day 1 always exists, so this calendar can report the month's length. A day 31
				// picked in a 30-day month is stored as 30.
				Calendar firstOfMonth = new GregorianCalendar(year, monthOfYear, 1);
				int daysInMonth = firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
				
				if(dayOfMonth > daysInMonth)
					dayOfMonth = daysInMonth;
				
				updateEventData("cyclicDateFrom", true, "day",dayOfMonth, "month",monthOfYear+1, "year",year);
			}
		});
	}
	
	@Override
	protected void createHandlers() {
		super.createHandlers();
		
		// Tastatur schliessen, wenn die Jahreseingabe bestaetigt wird
		EditText dateYear = (EditText)dpDatePicker.findViewById(getResources().getIdentifier("year","id","android")).findViewById(getResources().getIdentifier("numberpicker_input","id","android"));
		// The listener is only set when the found view is exactly an EditText and not a subclass.
		if(dateYear.getClass().equals(EditText.class)) {
			dateYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					v.clearFocus();
					((InputMethodManager)contextActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Returning false leaves the editor action to the default handling after focus
					// and keyboard are gone.
					return false;
				}
			});
		}
	}

}
