/*
 * Builds the monthly editor for FragmentEventBase: a switch cell, a day cell with the list 1 to
 * 31, an interval cell with the list 1 to 12, a read-only time cell and a 24-hour time picker. A
 * pick in either list is kept in bundleCallback and stored in onResume, which then calls
 * updateControls. Since onCreateView rebuilds the cells on every return, all fields point at the
 * newest views.
 */
package de.tordeza.main.fragment_object;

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
public class FragmentEventMonthly extends FragmentEventBase {
    TextView tvDateDayValue;
    TextView tvDateValue;

    @Override
    protected void createControls() {
        View layout;

        cbActiveSwitch = (CheckBox)layoutToView(R.layout.fragment_event_cell_switchactive, false).findViewById(R.id.event_active);

        // The list stops at 31 for every month; a stored 31 preselects row 30.
        layout = numberCell("cyclicDateDayValue", 31);
        tvDateDayValue = (TextView)layout.findViewById(R.id.event_value);

        layout = numberCell("cyclicDateValue", 12);
        // Hidden but kept: numberCell reads this caption as the title of the selection fragment.
        layout.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
        tvDateValue = (TextView)layout.findViewById(R.id.event_value);

        // Not clickable and without the forward arrow, since the time is changed only through the
        // picker.
        layout = layoutToView(R.layout.fragment_event_cell_forward, false);
        ((TextView)layout.findViewById(R.id.event_caption)).setText(contextActivity.getString(R.string.at));
        layout.findViewById(R.id.event_forward).setVisibility(View.GONE);
        tvTimeFrom = (TextView)layout.findViewById(R.id.event_value);

        // The base's createHandlers attaches the time listener after updateControlsOnce has set
        // the stored time.
        layout = layoutToView(R.layout.fragment_event_cell_timepicker, false);
        tpTimePicker = (TimePicker)layout.findViewById(R.id.event_timepicker);
        tpTimePicker.setIs24HourView(true);

        Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(contextActivity, R.attr.picker_text));
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        // Both texts are refreshed together, so a pick on either cell updates both.
        tvDateDayValue.setText(contextActivity.getString(R.string.event_dot, eventData.optString("cyclicDateDayValue")));
        tvDateValue.setText(contextActivity.getString(R.string.event_dot, eventData.optString("cyclicDateValue")));
    }
}
