/*
 * Builds the editing form for a yearly recurring event: a switch for the active state, two forward
 * cells that open a value selection screen for the day of the month and for the month, a read-only
 * "at" cell for the time, and a 24-hour time picker. Each forward cell converts the stored
 * one-based value in eventData into a zero-based selection index. The chosen value comes back
 * through a callback that tags the bundle with storeType "plusOne" and the eventData key to store
 * into, then leaves it in the inherited bundleCallback field. updateControls renders the stored
 * day and month back into the two value cells.
 */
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

public class FragmentEventYearly extends FragmentEventBase {
    TextView tvDateDayValue;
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
                FragmentEventValueSelection nextFragment;

                bundle = new Bundle();
                // The stored day is one-based and the selection is an index, so a stored 15 is
                // passed as 14; optInt yields 0 for a missing key, which gives -1.
                bundle.putInt("selection", eventData.optInt("cyclicDateDayValue") - 1);
                bundle.putStringArrayList("values", makeValuesNumbers(1, 31));
                nextFragment = new FragmentEventValueSelection();
                FragmentHelper.replaceFragment(contextFragment, nextFragment, bundle, ((TextView)v.findViewById(R.id.event_caption)).getText().toString());
                nextFragment.setCallback(new FragmentCallbackInterface() {
                    @Override
                    public void onFragmentCallback(Bundle fragmentBundle) {
                        fragmentBundle.putString("storeType", "plusOne");
                        fragmentBundle.putString("storeTo", "cyclicDateDayValue");
                        // Nothing is written to eventData here; the tagged bundle is only kept in
                        // bundleCallback.
                        bundleCallback = fragmentBundle;
                    }
                });
            }
        });
        tvDateDayValue = (TextView)layout.findViewById(R.id.event_value);

        layout = layoutToView(R.layout.fragment_event_cell_forward, true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle;
                FragmentEventValueSelection nextFragment;

                bundle = new Bundle();
                // Same offset as for the day, over the twelve month names, so a stored 12 is
                // passed as 11.
                bundle.putInt("selection", eventData.optInt("cyclicDateValue") - 1);
                bundle.putStringArrayList("values", makeValuesMonths());
                nextFragment = new FragmentEventValueSelection();
                FragmentHelper.replaceFragment(contextFragment, nextFragment, bundle, ((TextView)v.findViewById(R.id.event_caption)).getText().toString());
                nextFragment.setCallback(new FragmentCallbackInterface() {
                    @Override
                    public void onFragmentCallback(Bundle fragmentBundle) {
                        fragmentBundle.putString("storeType", "plusOne");
                        fragmentBundle.putString("storeTo", "cyclicDateValue");
                        bundleCallback = fragmentBundle;
                    }
                });
            }
        });
        // INVISIBLE rather than GONE keeps the caption's space, so the month value stays aligned
        // under the day cell.
        layout.findViewById(R.id.event_caption).setVisibility(View.INVISIBLE);
        tvDateValue = (TextView)layout.findViewById(R.id.event_value);

        layout = layoutToView(R.layout.fragment_event_cell_forward, false);
        ((TextView)layout.findViewById(R.id.event_caption)).setText(contextActivity.getString(R.string.at));
        // This cell has no click listener, so its forward marker is removed entirely and it only
        // shows the time.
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

        // The day number is inserted into the event_dot format string as stored, without the
        // minus-one offset used for the selection.
        tvDateDayValue.setText(contextActivity.getString(R.string.event_dot, eventData.optString("cyclicDateDayValue")));
        // The months array is zero-based, so a stored 1 reads index 0; the stored value must lie
        // between 1 and 12 here.
        tvDateValue.setText(symbols.getMonths()[eventData.optInt("cyclicDateValue") - 1]);
    }
}
