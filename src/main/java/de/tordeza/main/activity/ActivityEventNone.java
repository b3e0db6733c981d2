/*
 * Builds the simplest editor for ActivityEventBase: only the active switch, a read-only time row
 * and a 24-hour time picker. With no own updateControls, the base fills the time text and wires
 * the switch and the picker.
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
 * Cyclic event without a date rule: it runs every day, so only the time of day is edited.
 */
public class ActivityEventNone extends ActivityEventBase
{
	@Override protected void createControls() {
		
		cbActiveSwitch = (CheckBox) layoutToView(R.layout.activity_event_cell_switchactive, false).findViewById(R.id.event_active);
		
		// Not clickable and without the forward arrow, since the time is changed only through the
		// picker below.
		View at = layoutToView(R.layout.activity_event_cell_forward, false);
		((TextView) at.findViewById(R.id.event_caption)).setText(context.getString(R.string.at));
		at.findViewById(R.id.event_forward).setVisibility(View.GONE);
		tvTimeFrom = (TextView) at.findViewById(R.id.event_value);

		tpTimePicker = (TimePicker) layoutToView(R.layout.activity_event_cell_timepicker, false).findViewById(R.id.event_timepicker);
		// Matches the %02d:%02d text above, which shows hours 0 to 23.
		tpTimePicker.setIs24HourView(true);
		Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(context, R.attr.picker_text));
	}
}
