/*
 * Shows a circular seek bar for a numeric variable whose profile gives a minimum, maximum and step
 * size, plus three preset slot buttons. Slider positions are whole step counts from the profile
 * minimum, and currentValue turns a position back into a value. Releasing the slider or tapping a
 * slot sends that value through requestAction. The edit icon in the action bar puts the slots into
 * save mode, so the next slot tap stores the current value instead of applying it. Slot values
 * persist per configurator and object in SharedPreferences, which onViewCreated opens only after
 * onCreateView has built the buttons that loadSlots fills.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.object.IPSVariableProfile;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.Layout;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.view.ViewCircularSeekBar;
import de.tordeza.main.view.ViewSlot;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;

public class FragmentCircleSlider extends FragmentExt {

    private Activity contextActivity;

    /**
     * Preset values, indexed like buttons; loadSlots fills them and a slot save overwrites one
     * entry.
     */
    double[] slots;
    SharedPreferences preferences;

    ViewCircularSeekBar circleSlider;
    IPSVariable variableObject;
    IPSVariableProfile variableProfile;
    ArrayList<ViewSlot> buttons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment's object is cast to an IPSVariable here because loadCircleSlider reads
        // it right away.
        variableObject = (IPSVariable) object;
        return loadCircleSlider(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The preferences file name joins configurator ID and object ID with a colon, so each
        // variable keeps its own slots; it must be opened before loadSlots reads it.
        preferences = contextActivity.getSharedPreferences(variableObject.getProxy().getConfigurator().getID() + ":" + variableObject.getObjectID(), Context.MODE_PRIVATE);
        loadSlots();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contextActivity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        actionBarHelper.setTitle(title);
        actionBarHelper.setIcon(R.drawable._edit);
    }

    private double currentValue() {
        // Adds a tenth of a step, truncates to a whole step count and adds the minimum, so float
        // noise just under a step still lands on it: progress 4.95, step 0.5, min 10 gives (2.475
        // + 0.05) / 0.5 = 5.05, truncated to 5, so 5 * 0.5 + 10 = 12.5.
        final double result = (int) (((circleSlider.getProgress() * variableProfile.getStepSize()) + (variableProfile.getStepSize() / 10.0)) / variableProfile.getStepSize()) * variableProfile.getStepSize() + variableProfile.getMinValue();
        // Caps the result at the profile maximum in case the position maps past it.
        return (result > variableProfile.getMaxValue()) ? variableProfile.getMaxValue() : result;
    }

    private View loadCircleSlider(LayoutInflater inflater, ViewGroup container) {

        variableProfile = variableObject.getProxy().getProfile(variableObject.getProfileName());

        double value = 0;
        // Only integer and float variables yield a value; any other type leaves value at 0.
        switch (variableObject.getVariableType()) {
            case vtInteger:
                value = ((Number) variableObject.getValue()).intValue();
                break;
            case vtFloat:
                value = ((Number) variableObject.getValue()).floatValue();
                break;
        }

        View result = inflater.inflate(R.layout.fragment_circleslider, container, false);

        circleSlider = result.findViewById(R.id.circleslider);
        // Gives one more position than there are full steps: min 0, max 100, step 5 gives (100 +
        // 5) / 5 = 21.
        circleSlider.setMaxProgress((float) ((variableProfile.getMaxValue() - variableProfile.getMinValue() + variableProfile.getStepSize()) / variableProfile.getStepSize()));
        circleSlider.setPieAmount(circleSlider.getMaxProgress());
        // Converts the value to a step count from the minimum: value 20, min 10, step 5 gives
        // progress 2.
        circleSlider.setProgress((float) ((value - variableProfile.getMinValue()) / variableProfile.getStepSize()));
        circleSlider.setLabel(variableObject.getValueFormatted());
        circleSlider.setSeekBarChangeListener(new ViewCircularSeekBar.OnSeekChangeListener() {
            @Override
            public void onProgressChange(ViewCircularSeekBar view, double newProgress) {
                // During a drag only the label follows; nothing is sent until release.
                circleSlider.setLabel(variableObject.getValueFormatted(currentValue()));
            }

            @Override
            public void onTouchRelease(ViewCircularSeekBar view, double newProgress) {
                // Sends the rounded value to the variable once the finger lifts.
                variableObject.requestAction(currentValue(), contextActivity, variableObject.getObjectID());
            }
        });

        final View.OnClickListener slotsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewSlot slot = (ViewSlot) v;

                // In save mode the tap stores the slider value in this slot, persists all three as
                // "[a, b, c]" text and switches every slot back out of save mode.
                if (slot.saveModeEnabled) {
                    for (int i = 0; i < 3; i++) buttons.get(i).toggleSaveMode();
                    slot.value = variableObject.getValueFormatted(currentValue());
                    slots[buttons.indexOf(v)] = currentValue();
                    preferences.edit().putString("SlotValues", Arrays.toString(slots)).apply();
                } else {
                    // Otherwise the stored value is turned back into a position and applied as if
                    // the user had released the slider there, which sends it through
                    // requestAction.
                    double progress = (float) ((slots[buttons.indexOf(v)] - variableProfile.getMinValue()) / variableProfile.getStepSize());
                    circleSlider.setProgress(progress);
                    circleSlider.getSeekBarChangeListener().onTouchRelease(null, progress);
                }
            }
        };

        buttons = new ArrayList<>();
        buttons.add((ViewSlot) result.findViewById(R.id.circleslider_button_one));
        buttons.add((ViewSlot) result.findViewById(R.id.circleslider_button_two));
        buttons.add((ViewSlot) result.findViewById(R.id.circleslider_button_three));

        for (int i = 0; i < 3; i++) buttons.get(i).setOnClickListener(slotsListener);

        result.findViewById(R.id.circleslider_inset).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Re-runs the layout helper on the inset whenever its layout changes.
                Layout.ViewCircleSlider(v);
            }
        });

        circleSlider.invalidate();

        return result;
    }

    private void loadSlots() {
        IPSVariableProfile variableProfile = variableObject.getProxy().getProfile(variableObject.getProfileName());
        // Strips the brackets written by Arrays.toString and splits on commas; parseFloat ignores
        // the space left after each comma. An empty or missing entry splits into a single field.
        String[] sPref = preferences.getString("SlotValues", "").replaceAll("\\[|\\]", "").split(",");
        slots = new double[3];
        // Anything but exactly three stored fields falls back to minimum, rounded midpoint and
        // maximum.
        if (sPref == null || sPref.length != 3) {
            slots[0] = (float) variableProfile.getMinValue();
            // The middle slot is the midpoint of the range, rounded to a whole step: min 0, max 100
            // gives 50, min 0, max 5, step 1 gives 3.
            slots[1] = (float) (Math.round((((variableProfile.getMaxValue() - variableProfile.getMinValue()) / 2.0) + variableProfile.getMinValue()) / variableProfile.getStepSize()) * variableProfile.getStepSize());
            slots[2] = (float) variableProfile.getMaxValue();
        } else {
            slots[0] = Float.parseFloat(sPref[0]);
            slots[1] = Float.parseFloat(sPref[1]);
            slots[2] = Float.parseFloat(sPref[2]);
        }
        for (int i = 0; i < 3; i++) {
            // The first and third slots use the normal theme colors, and the middle slot uses the
            // alternate ones.
            buttons.get(i).setBackgroundColor((i % 2 == 0) ? Theme.getColor(contextActivity, R.attr.circular_seekbar_button_background) : Theme.getColor(contextActivity, R.attr.circular_seekbar_button_background_alternate));
            buttons.get(i).borderColor = Theme.getColor(contextActivity, R.attr.circular_seekbar_button_border);
            buttons.get(i).textColor = (i % 2 == 0) ? Theme.getColor(contextActivity, R.attr.circular_seekbar_button_text) : Theme.getColor(contextActivity, R.attr.circular_seekbar_button_text_alternate);
            buttons.get(i).value = variableObject.getValueFormatted(slots[i]);
        }
    }

    @Override
    public void ActionBarClickListener(View view) {
        // Tapping the edit icon flips all three slots into or out of save mode.
        for (int i = 0; i < 3; i++) buttons.get(i).toggleSaveMode();
    }
}
