package de.tordeza.main.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.tordeza.library.object.IPSEvent;
import de.tordeza.main.fragment_object.FragmentEventBase;
import de.tordeza.mobile.R;

/**
 * Cyclic event that repeats every n seconds, minutes or hours (cyclicTimeValue); the unit is not
 * edited and there is no time of day.
 */
public class ActivityEventCyclicTime extends ActivityEventBase
{
	TextView		tvTimeValue;
	
	@Override protected void createControls() {
		
		cbActiveSwitch = (CheckBox) layoutToView(R.layout.activity_event_cell_switchactive, false).findViewById(R.id.event_active);
		
		// Hours allow 1 to 23, and seconds and minutes allow 1 to 59. This stays below one full
		// unit of the next size.
		View each = numberCell("cyclicTimeValue", eventObject.getCyclicTimeType() == IPSEvent.IPSCyclicTimeType.cttHour ? 23 : 59);
		// The value text already reads "Every n ...", so the caption is hidden; it stays the title
		// of the selection.
		each.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
		tvTimeValue = (TextView) each.findViewById(R.id.event_value);
	}
	
	@Override protected void updateControls() {
		
		super.updateControls();

		// The unit always comes from the event's type; only the number changes.
		tvTimeValue.setText(FragmentEventBase.timeValueText(context, eventObject.getCyclicTimeType(), eventData.optInt("cyclicTimeValue")));
	}
}
