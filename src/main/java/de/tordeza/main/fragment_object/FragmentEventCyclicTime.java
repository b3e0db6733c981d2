package de.tordeza.main.fragment_object;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.tordeza.library.object.IPSEvent;
import de.tordeza.mobile.R;

/**
 * Cyclic event that repeats every n seconds, minutes or hours (cyclicTimeValue). The unit comes
 * from the cyclic time type and is not edited; there is no time of day.
 */
public class FragmentEventCyclicTime extends FragmentEventBase {
    TextView tvTimeValue;

    @Override
    protected void createControls() {
        View layout;

        cbActiveSwitch = (CheckBox)layoutToView(R.layout.fragment_event_cell_switchactive, false).findViewById(R.id.event_active);

        // Hours allow 1 to 23, and seconds and minutes allow 1 to 59, so the value stays below one
        // unit of the next size.
        layout = numberCell("cyclicTimeValue", eventObject.getCyclicTimeType() == IPSEvent.IPSCyclicTimeType.cttHour ? 23 : 59);
        // The value text already reads "Every n ...", so the caption is hidden; it stays the title
        // of the selection.
        layout.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
        tvTimeValue = (TextView)layout.findViewById(R.id.event_value);
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        // The unit always comes from the event's type and only the number is edited.
        tvTimeValue.setText(timeValueText(contextActivity, eventObject.getCyclicTimeType(), eventData.optInt("cyclicTimeValue")));
    }
}
