package de.tordeza.main.fragment_object;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.interfaces.FragmentCallbackInterface;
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

        layout = layoutToView(R.layout.fragment_event_cell_forward, true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle;
                FragmentEventValueSelection temp;

                bundle = new Bundle();
                // The stored value is 1-based, the list row 0-based; "plusOne" undoes this.
                bundle.putInt("selection", eventData.optInt("cyclicDateValue") - 1);
                bundle.putStringArrayList("values", makeValuesNumbers(1, 100));
                temp = new FragmentEventValueSelection();
                FragmentHelper.replaceFragment(contextFragment, temp, bundle, ((TextView)v.findViewById(R.id.event_caption)).getText().toString());
                temp.setCallback(new FragmentCallbackInterface() {
                    @Override
                    public void onFragmentCallback(Bundle fragmentBundle) {
                        fragmentBundle.putString("storeType", "plusOne");
                        fragmentBundle.putString("storeTo", "cyclicDateValue");
                        bundleCallback = fragmentBundle;
                    }
                });
            }
        });
        tvDateValue = (TextView)layout.findViewById(R.id.event_value);

        layout = layoutToView(R.layout.fragment_event_cell_forward, false);
        ((TextView)layout.findViewById(R.id.event_caption)).setText(contextActivity.getString(R.string.at));
        layout.findViewById(R.id.event_forward).setVisibility(View.GONE);
        tvTimeFrom = (TextView)layout.findViewById(R.id.event_value);

        layout = layoutToView(R.layout.fragment_event_cell_timepicker, false);
        tpTimePicker = (TimePicker)layout.findViewById(R.id.event_timepicker);
        tpTimePicker.setIs24HourView(true);

        Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(contextActivity, R.attr.picker_text));
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        tvDateValue.setText(contextActivity.getString(R.string.event_dot, eventData.optString("cyclicDateValue")));
    }
}
