package de.tordeza.main.fragment_object;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.tordeza.library.object.IPSEvent;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.interfaces.FragmentCallbackInterface;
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

        layout = layoutToView(R.layout.fragment_event_cell_forward, true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle;
                FragmentEventValueSelection temp;

                bundle = new Bundle();
                bundle.putInt("selection", eventData.optInt("cyclicTimeValue") - 1);
                // Up to 23 hours, or up to 59 seconds or minutes
                bundle.putStringArrayList("values", makeValuesNumbers(1, eventObject.getCyclicTimeType() == IPSEvent.IPSCyclicTimeType.cttHour ? 23 : 59));
                temp = new FragmentEventValueSelection();
                FragmentHelper.replaceFragment(contextFragment, temp, bundle, ((TextView)v.findViewById(R.id.event_caption)).getText().toString());
                temp.setCallback(new FragmentCallbackInterface() {
                    @Override
                    public void onFragmentCallback(Bundle fragmentBundle) {
                        fragmentBundle.putString("storeType", "plusOne");
                        fragmentBundle.putString("storeTo", "cyclicTimeValue");
                        bundleCallback = fragmentBundle;
                    }
                });
            }
        });
        // The value text already reads "Every n ...", so the caption is hidden; it stays the title
        // of the selection.
        layout.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
        tvTimeValue = (TextView)layout.findViewById(R.id.event_value);
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        tvTimeValue.setText(timeValueText(contextActivity, eventObject.getCyclicTimeType(), eventData.optInt("cyclicTimeValue")));
    }
}
