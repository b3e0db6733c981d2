/*
 * Shows a color wheel for an RGB integer variable plus four preset color slots. The variable's
 * value is split into red, green and blue to set the wheel, and releasing the wheel packs the
 * chosen color back into one integer for requestAction. The edit icon in the action bar toggles
 * save mode on every slot. A slot tap in save mode stores the wheel color; otherwise it applies
 * the slot's color through the same release handler. Slots persist per configurator and object in
 * SharedPreferences, opened in onViewCreated after onCreateView has built the buttons.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.Layout;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.view.ViewColorWheel;
import de.tordeza.main.view.ViewSlot;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;

public class FragmentColorWheel extends FragmentExt {

    private Activity contextActivity;

    /**
     * Slot colors as ARGB ints, indexed like buttons.
     */
    int[] slots;
    SharedPreferences preferences;

    IPSVariable variableObject;
    ArrayList<ViewSlot> buttons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        variableObject = (IPSVariable) object;
        return loadColorWheel(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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

    private View loadColorWheel(LayoutInflater inflater, ViewGroup container) {

        int value = (int) variableObject.getValue();
        View result = inflater.inflate(R.layout.fragment_colorwheel, container, false);
        final ViewColorWheel ipsColorWheel = result.findViewById(R.id.colorwheel);

        // Takes bits 16-23 as red, 8-15 as green and 0-7 as blue: 0xFF8000 gives rgb(255, 128, 0).
        ipsColorWheel.setCurrentColor(Color.rgb(value >> 16 & 0xFF, value >> 8 & 0xFF, value >> 0 & 0xFF));
        ipsColorWheel.setColorChangeListener(new ViewColorWheel.OnColorChangeListener() {
            @Override
            public void onTouchRelease(ViewColorWheel view, int newColor) {
                // Packs the channels back as (red << 16) + (green << 8) + blue without alpha, so
                // rgb(255, 128, 0) is sent as 0xFF8000.
                variableObject.requestAction((Color.red(newColor) << 16) + (Color.green(newColor) << 8) + Color.blue(newColor), contextActivity, variableObject.getObjectID());
            }
        });

        final View.OnClickListener slotsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewSlot slot = (ViewSlot) v;

                // In save mode the tap paints this slot with the wheel color, stores it, writes
                // all four as Arrays.toString text and leaves save mode on every slot.
                if (slot.saveModeEnabled) {
                    for (int i = 0; i < 4; i++) buttons.get(i).toggleSaveMode();
                    v.setBackgroundColor(ipsColorWheel.getCurrentColor());
                    slots[buttons.indexOf(v)] = ipsColorWheel.getCurrentColor();
                    preferences.edit().putString("SlotColors", Arrays.toString(slots)).apply();
                } else {
                    // Otherwise the wheel jumps to the slot color and the release handler sends
                    // it; that handler does not use the null view.
                    ipsColorWheel.setCurrentColor(slots[buttons.indexOf(v)]);
                    ipsColorWheel.getColorChangeListener().onTouchRelease(null, slots[buttons.indexOf(v)]);
                }
            }
        };

        buttons = new ArrayList<>();
        buttons.add((ViewSlot) result.findViewById(R.id.colorwheel_button_one));
        buttons.add((ViewSlot) result.findViewById(R.id.colorwheel_button_two));
        buttons.add((ViewSlot) result.findViewById(R.id.colorwheel_button_three));
        buttons.add((ViewSlot) result.findViewById(R.id.colorwheel_button_four));

        for (int i = 0; i < 4; i++) buttons.get(i).setOnClickListener(slotsListener);

        result.findViewById(R.id.colorwheel_inset).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Layout.ViewColorWheel(v);
            }
        });

        return result;
    }

    private void loadSlots() {
        // Brackets are removed and the text is split on commas; an empty or missing entry gives a
        // single field.
        String[] sPref = preferences.getString("SlotColors", "").replaceAll("\\[|\\]", "").split(",");
        slots = new int[4];
        if (sPref != null && sPref.length == 6) {
            slots[0] = (int) Float.parseFloat(sPref[1]);
            slots[1] = (int) Float.parseFloat(sPref[2]);
            slots[2] = (int) Float.parseFloat(sPref[3]);
            slots[3] = (int) Float.parseFloat(sPref[4]);
        }
        // Unless exactly four fields were stored, the four built-in colors are used.
        if (sPref == null || sPref.length != 4) {
            slots[0] = Color.argb(255, 31, 135, 181);
            slots[1] = Color.argb(255, 0, 95, 150);
            slots[2] = Color.argb(255, 193, 20, 30);
            slots[3] = Color.argb(255, 217, 201, 23);
        } else {
            slots[0] = (int) Float.parseFloat(sPref[0]);
            slots[1] = (int) Float.parseFloat(sPref[1]);
            slots[2] = (int) Float.parseFloat(sPref[2]);
            slots[3] = (int) Float.parseFloat(sPref[3]);
        }
        for (int i = 0; i < 4; i++) {
            // Each slot shows its stored color as the background; only the border comes from the
            // theme.
            buttons.get(i).setBackgroundColor(slots[i]);
            buttons.get(i).borderColor = Theme.getColor(contextActivity, R.attr.color_wheel_button_border);
        }
    }

    @Override
    public void ActionBarClickListener(View view) {
        // Tapping the edit icon flips all four slots into or out of save mode.
        for (int i = 0; i < 4; i++) buttons.get(i).toggleSaveMode();
    }
}
