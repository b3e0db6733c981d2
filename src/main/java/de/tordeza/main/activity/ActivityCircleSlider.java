/*
 * Shows a circular slider for one numeric variable and sends the chosen value back through
 * requestAction when the user lets go. The variable arrives as an intent key that DBIntentHelper
 * resolves. The slider works in step units: progress 0 maps to the profile's minimum, and each
 * unit adds one step size. Three slot buttons hold values saved in SharedPreferences. The action
 * bar edit button puts all three into save mode; a tap then stores the current value, while
 * outside save mode a tap jumps to the stored value and sends it. loadCircleSlider must run before
 * loadSlots, because it creates the buttons that loadSlots labels.
 */
package de.tordeza.main.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.object.IPSVariableProfile;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Layout;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.view.ViewCircularSeekBar;
import de.tordeza.main.view.ViewSlot;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityCircleSlider extends BroadcastActivity
{
    ActivityCircleSlider context;
    SharedPreferences preferences;

    IPSVariable variableObject;
    IPSVariableProfile variableProfile;

    ViewCircularSeekBar circleSlider;
    ArrayList<ViewSlot> buttons;
    double[] slots;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //--Initialize CustomTrustManager--//
        CustomTrustManager.checkForInit(this);

        //--Activity vars--//
        context = this;
        // The extra holds a key into DBIntentHelper's store; onDestroy removes that entry once the
        // activity is finishing.
        variableObject = (IPSVariable) DBIntentHelper.readObject(context, getIntent().getExtras().getString("transferVariable"));

        //--Initialize ActionBar--//
        View actionBarView = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
        Helper.setActionBar(actionBarView, getIntent().getExtras().getString("title"),
                0, R.drawable._edit,
                0, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Toggles all three buttons together so they stay in the same mode.
                        for(int i = 0; i < 3; i++)
                            buttons.get(i).toggleSaveMode();
                    }
                }, null);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(actionBarView);

        // Slot values are kept per configurator and object, so configurator 7 with object 12345
        // uses the preferences file "7:12345".
        preferences = context.getSharedPreferences(String.valueOf(variableObject.getProxy().getConfigurator().getID()) + ":" + String.valueOf(variableObject.getObjectID()), Context.MODE_PRIVATE);

        loadCircleSlider();
        loadSlots();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Checking isFinishing means a destroy followed by recreation leaves the stored variable
        // in place for the new instance.
        if (isFinishing())
        {
            DBIntentHelper.remove(this, getIntent().getExtras().getString("transferVariable"));
        }
    }

    //region ---Helper---
    private double currentValue()
    {
        // Turns progress into a value on the step grid, adding a tenth of a step before truncating
        // to absorb float error. With min 0 and step 0.5, progress 3.99 gives (1.995 + 0.05) / 0.5
        // = 4.09, truncated to 4, so the value is 2.0. The cap is needed because the scale has one
        // more unit than the range.
        double value = ((int)((circleSlider.getProgress() * variableProfile.getStepSize() + variableProfile.getStepSize() / 10) / variableProfile.getStepSize())) * variableProfile.getStepSize() + variableProfile.getMinValue();
        return value > variableProfile.getMaxValue() ? variableProfile.getMaxValue() : value;
    }
    //endregion

    //region ---CircleSlider---
    private void loadCircleSlider()
    {
        variableProfile = variableObject.getProxy().getProfile(variableObject.getProfileName());

        double currentValue = 0;

        // Only integer and float variables set a starting value; any other type starts from 0.
        switch (variableObject.getVariableType())
        {
            case vtInteger:
                currentValue = ((Number)variableObject.getValue()).intValue();
                break;
            case vtFloat:
                currentValue = ((Number)variableObject.getValue()).floatValue();
                break;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.activity_circleslider, null);

        circleSlider = (ViewCircularSeekBar)view.findViewById(R.id.circleslider);
        // The scale has one more unit than the number of steps: min 0, max 10 and step 1 give 11.
        circleSlider.setMaxProgress((float) ((variableProfile.getMaxValue() - variableProfile.getMinValue() + variableProfile.getStepSize())/ variableProfile.getStepSize()));
        circleSlider.setPieAmount(circleSlider.getMaxProgress());
        // Converts the current value to progress units: value 4 with min 0 and step 0.5 gives 8.
        circleSlider.setProgress((float) ((currentValue - variableProfile.getMinValue()) / variableProfile.getStepSize()));
        circleSlider.setLabel(variableObject.getValueFormatted());

        circleSlider.setSeekBarChangeListener(new ViewCircularSeekBar.OnSeekChangeListener() {
            @Override
            public void onProgressChange(ViewCircularSeekBar viewCircularSeekBar, double progress) {
                // While dragging, only the label changes; nothing is sent until release.
                circleSlider.setLabel(variableObject.getValueFormatted(currentValue()));
            }

            @Override
            public void onTouchRelease(ViewCircularSeekBar viewCircularSeekBar, double progress)
            {
                variableObject.requestAction(currentValue(), context, variableObject.getObjectID());
            }
        });

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewSlot button = (ViewSlot)v;
                if(button.saveModeEnabled)
                {
                    for(int i = 0; i < 3; i++)
                        buttons.get(i).toggleSaveMode();
                    // Leaves save mode on all buttons, then stores the rounded current value in
                    // the tapped slot. Arrays.toString writes a form like "[0.0, 5.0, 10.0]",
                    // which loadSlots parses.
                    button.value = variableObject.getValueFormatted(currentValue());
                    slots[buttons.indexOf(v)] = currentValue();
                    preferences.edit().putString("SlotValues", Arrays.toString(slots)).apply();
                }
                else
                {
                    circleSlider.setProgress((float) ((slots[buttons.indexOf(v)] - variableProfile.getMinValue()) / variableProfile.getStepSize()));
                    // Calls the release handler directly so a slot tap sends its value like a user
                    // release. That handler reads currentValue() rather than its arguments, so the
                    // value sent is the slider's new position on the step grid.
                    circleSlider.getSeekBarChangeListener().onTouchRelease(null, (float) ((slots[buttons.indexOf(v)] - variableProfile.getMinValue()) / variableProfile.getStepSize()));
                }
            }
        };

        buttons = new ArrayList<>();

        // The order added here is the slot index that indexOf maps into the slots array.
        buttons.add((ViewSlot)view.findViewById(R.id.circleslider_button_one));
        buttons.add((ViewSlot)view.findViewById(R.id.circleslider_button_two));
        buttons.add((ViewSlot)view.findViewById(R.id.circleslider_button_three));

        for(int i = 0; i < 3; i++)
            buttons.get(i).setOnClickListener(listener);

        //-callback for positioning-//
        view.findViewById(R.id.circleslider_inset).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Repositions the slider views on every layout change of the inset view.
                Layout.ViewCircleSlider(v);
            }
        });

        setContentView(view);
        circleSlider.invalidate();
    }

    private void loadSlots()
    {
        IPSVariableProfile profile = variableObject.getProxy().getProfile(variableObject.getProfileName());

        // Strips the brackets and splits on commas; Float.parseFloat ignores the spaces
        // Arrays.toString leaves. An empty preference splits into a single element, so the length
        // check falls back to the defaults.
        String[] loadedSlotsString = preferences.getString("SlotValues","").replaceAll("\\[|\\]","").split(",");
        slots = new double[3];
        if (loadedSlotsString == null || loadedSlotsString.length != 3) {
            slots[0] = (float)profile.getMinValue();
            // The default middle slot is halfway between min and max, rounded down to the step
            // grid that currentValue uses, so the slot sends the value it shows.
            slots[1] = (float)(Math.floor((profile.getMaxValue() - profile.getMinValue()) / 2 / profile.getStepSize()) * profile.getStepSize() + profile.getMinValue());
            slots[2] = (float)profile.getMaxValue();
        } else {
            slots[0] = Float.parseFloat(loadedSlotsString[0]);
            slots[1] = Float.parseFloat(loadedSlotsString[1]);
            slots[2] = Float.parseFloat(loadedSlotsString[2]);
        }
        for (int i = 0; i < 3; i++) {
            // Buttons 0 and 2 use the base colors and button 1 the alternate ones.
            int parity = i % 2;
            buttons.get(i).setBackgroundColor(parity == 0? Theme.getColor(context, R.attr.circular_seekbar_button_background) : Theme.getColor(context, R.attr.circular_seekbar_button_background_alternate));
            buttons.get(i).borderColor =  Theme.getColor(context, R.attr.circular_seekbar_button_border);
            buttons.get(i).textColor =  parity == 0? Theme.getColor(context, R.attr.circular_seekbar_button_text) : Theme.getColor(context, R.attr.circular_seekbar_button_text_alternate);
            // Each button shows its slot value through the variable's own formatting.
            buttons.get(i).value = variableObject.getValueFormatted(slots[i]);
        }
    }
    //endregion
}
