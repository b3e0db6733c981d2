/*
 * Shows a colour-temperature slider for one variable, bounded by its profile's min and max, plus
 * four slot buttons holding preset kelvin values. Dragging only relabels the slider, while
 * releasing it or tapping a slot in normal mode sends the value through requestAction. The action
 * bar button puts all four slots into save mode; the next tapped slot takes the current kelvin, is
 * recoloured, and all four values are written to per-variable SharedPreferences. onCreate loads
 * the profile used by onCreateView, and onCreateView builds the buttons that onViewCreated's
 * loadSlots colours.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.object.IPSVariableProfile;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Layout;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.view.ViewSlot;
import de.tordeza.main.view.ViewTunableWhite;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;

public class FragmentTunableWhite extends FragmentExt {
    private Activity contextActivity;
    IPSVariable variableObject;
    IPSVariableProfile variableProfile;

    ArrayList<ViewSlot> buttons;
    int[] slots;
    SharedPreferences preferences;

    @Override
    public void ActionBarClickListener(View callingView) {
        // Assumes buttons already holds the four slots built in loadTunableWhite.
        for (int i = 0; i < 4; i++)
            buttons.get(i).toggleSaveMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        variableObject = (IPSVariable) object;
        return loadTunableWhite(inflater, container);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The preferences name joins the configurator ID and the object ID, so each variable on
        // each configurator keeps its own slot values.
        preferences = contextActivity.getSharedPreferences(variableObject.getProxy().getConfigurator().getID() + ":" + variableObject.getObjectID(), android.content.Context.MODE_PRIVATE);
        loadSlots();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // store activity context
        contextActivity = getActivity();

        // get variable object
        variableObject = (IPSVariable) object;
        // Loaded here because loadTunableWhite, run from onCreateView after onCreate, reads the
        // profile's min and max.
        variableProfile = variableObject.getProxy().getProfile(variableObject.getProfileName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // set action bar
        actionBarHelper.setTitle(title);
        actionBarHelper.setIcon(R.drawable._edit);
    }



    private View loadTunableWhite(LayoutInflater inflater, ViewGroup container) {
        // get current kelvin value
        int currentKelvin = (int) variableObject.getValue();
        // inflate a new tunable white fragment
        View view = inflater.inflate(R.layout.fragment_tunablewhite, container, false);

        // get the tunable white view
        final ViewTunableWhite viewTunableWhite = (ViewTunableWhite) view.findViewById(R.id.tunablewhite);
        viewTunableWhite.setMinKelvin((int) variableProfile.getMinValue());
        viewTunableWhite.setMaxKelvin((int) variableProfile.getMaxValue());
        viewTunableWhite.setCurrentKelvin((int) variableObject.getValue());
        viewTunableWhite.setLabel(variableObject.getValueFormatted(variableObject.getValue()));
        viewTunableWhite.setSeekBarChangeListener(new ViewTunableWhite.OnTWChangeListener() {

            @Override
            public void onProgressChange(ViewTunableWhite v, double value) {
                viewTunableWhite.setLabel(variableObject.getValueFormatted(value));
            }

            @Override
            public void onTouchRelease(ViewTunableWhite v, double value) {
                // Only the release sends a request; onProgressChange just relabels, so dragging
                // sends nothing until the finger lifts.
                variableObject.requestAction(value, contextActivity, variableObject.getObjectID());
            }
        });

        // define a slot button listener
        View.OnClickListener slotButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View senderButton) {
                // is save mode enabled?
                if (((ViewSlot) senderButton).saveModeEnabled) {
                    // All four buttons leave save mode after one save, so each action bar press
                    // overwrites at most one slot.
                    for (int i = 0; i < 4; i++)
                        buttons.get(i).toggleSaveMode();
                    // set button color
                    senderButton.setBackgroundColor(Helper.cctToColor(viewTunableWhite.getCurrentKelvin()));

                    // change slot value
                    slots[buttons.indexOf(senderButton)] = viewTunableWhite.getCurrentKelvin();

                    // Arrays.toString yields text such as "[2700, 4000, 5000, 6500]", which
                    // loadSlots strips of brackets and splits on commas.
                    preferences.edit().putString("SlotValues", Arrays.toString(slots)).apply();

                } else {
                    // apply the stored slot value
                    viewTunableWhite.setCurrentKelvinWithRedraw(slots[buttons.indexOf(senderButton)]);

                    // retrieve change listener
                    ViewTunableWhite.OnTWChangeListener changeListener = viewTunableWhite.getTWChangeListener();
                    // fire change listener
                    changeListener.onTouchRelease(null, slots[buttons.indexOf(senderButton)]);
                }
            }
        };

        // The order of these four adds fixes the slot index used for slots and for the saved
        // string.
        buttons = new ArrayList<>();
        // load slot buttons
        buttons.add((ViewSlot) view.findViewById(R.id.tunablewhite_button_one));
        buttons.add((ViewSlot) view.findViewById(R.id.tunablewhite_button_two));
        buttons.add((ViewSlot) view.findViewById(R.id.tunablewhite_button_three));
        buttons.add((ViewSlot) view.findViewById(R.id.tunablewhite_button_four));

        // register slot button click listeners
        for (int i = 0; i < 4; i++)
            buttons.get(i).setOnClickListener(slotButtonListener);

        view.findViewById(R.id.tunableWhite_inset).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reapplies the inset layout on every layout change of that view.
                Layout.ViewTunableWhite(v);
            }
        });
        return view;
    }

    private void loadSlots() {
        // get saved slot values
        String savedSlots = preferences.getString("SlotValues", "").replaceAll("\\[|\\]", "");

        // With nothing saved, the empty string splits into one element, so the length check fails
        // and the defaults below are used; Float.parseFloat tolerates the space that
        // Arrays.toString puts after each comma.
        String[] slotsStr = savedSlots.split(",");
        slots = new int[4];

        // if saved slots values exists
        if (slotsStr.length == 4) {
            // initialize slots
            slots[0] = (int) Float.parseFloat(slotsStr[0]);
            slots[1] = (int) Float.parseFloat(slotsStr[1]);
            slots[2] = (int) Float.parseFloat(slotsStr[2]);
            slots[3] = (int) Float.parseFloat(slotsStr[3]);
        } else {
            // initialize slots spread over the profile range
            slots[0] = (int) variableProfile.getMinValue();
            // For example, with min 2700 and max 6500 the range is 3800, so slot 1 is 2700 +
            // round(1254) = 3954 and slot 2 is 2700 + round(2508) = 5208.
            slots[1] = (int) Math.round(variableProfile.getMinValue() + ((variableProfile.getMaxValue() - variableProfile.getMinValue()) * 0.33));
            slots[2] = (int) Math.round(variableProfile.getMinValue() + ((variableProfile.getMaxValue() - variableProfile.getMinValue()) * 0.66));
            slots[3] = (int) variableProfile.getMaxValue();
        }

        // set slots colors
        for (int i = 0; i < 4; i++) {
            buttons.get(i).setBackgroundColor(Helper.cctToColor(slots[i]));
            // Border colour comes from the theme attribute, independent of the slot's kelvin.
            buttons.get(i).borderColor = Theme.getColor(contextActivity, R.attr.color_wheel_button_border);
        }
    }
}
