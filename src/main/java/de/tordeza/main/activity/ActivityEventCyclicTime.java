package de.tordeza.main.activity;

import android.content.Intent;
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
		
		View each = layoutToView(R.layout.activity_event_cell_forward, true);
		each.setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View view) {
				Intent intent = new Intent(context, ActivityEventValueSelection.class);
				intent.putExtra("title", ((TextView)view.findViewById(R.id.event_caption)).getText());
				intent.putExtra("storeType", "plusOne");
				intent.putExtra("storeTo", "cyclicTimeValue");
				intent.putExtra("selection", eventData.optInt("cyclicTimeValue")-1);
				// Up to 23 hours, or up to 59 seconds or minutes
				intent.putStringArrayListExtra("values", makeValuesNumbers(1, eventObject.getCyclicTimeType() == IPSEvent.IPSCyclicTimeType.cttHour ? 23 : 59));
				context.startActivityForResult(intent, 0);
			}
		});
		// The value text already reads "Every n ...", so the caption is hidden; it stays the title
		// of the selection.
		each.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
		tvTimeValue = (TextView) each.findViewById(R.id.event_value);
	}
	
	@Override protected void updateControls() {
		
		super.updateControls();

		tvTimeValue.setText(FragmentEventBase.timeValueText(context, eventObject.getCyclicTimeType(), eventData.optInt("cyclicTimeValue")));
	}
}
