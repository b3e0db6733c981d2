/*
 * Builds the daily editor for FragmentEventBase: a switch cell, a cell that opens the list 1 to
 * 100 for the day interval, a read-only time cell and a 24-hour time picker. onCreateView calls
 * createControls each time the view is rebuilt, so the fields are reassigned to the new views, and
 * updateControls then fills them from eventData.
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
 * Cyclic event on every n-th day (cyclicDateValue) at one time of day.
 */
public class FragmentEventDaily extends FragmentEventBase {
    TextView tvDateValue;

    @Override
    protected void createControls() {
        View layout;

        cbActiveSwitch = (CheckBox)layoutToView(R.layout.fragment_event_cell_switchactive, false).findViewById(R.id.event_active);

        // A stored 3 preselects row 2, and a picked row 4 is stored as 5 once this fragment
        // resumes.
        layout = numberCell("cyclicDateValue", 100);
        tvDateValue = (TextView)layout.findViewById(R.id.event_value);

        // Not clickable and without the forward arrow; the time is changed only through the picker
        // below.
        layout = layoutToView(R.layout.fragment_event_cell_forward, false);
        ((TextView)layout.findViewById(R.id.event_caption)).setText(contextActivity.getString(R.string.at));
        layout.findViewById(R.id.event_forward).setVisibility(View.GONE);
        tvTimeFrom = (TextView)layout.findViewById(R.id.event_value);

        layout = layoutToView(R.layout.fragment_event_cell_timepicker, false);
        tpTimePicker = (TimePicker)layout.findViewById(R.id.event_timepicker);
        // Matches the %02d:%02d text above, which shows hours 0 to 23.
        tpTimePicker.setIs24HourView(true);

        Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(contextActivity, R.attr.picker_text));
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        // Also runs in fragmentCallback after a pick, so the interval text follows the stored
        // value.
        tvDateValue.setText(contextActivity.getString(R.string.event_dot, eventData.optString("cyclicDateValue")));
    }
}
