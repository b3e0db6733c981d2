package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.JSONHelper;
import de.tordeza.main.interfaces.FragmentCallbackInterface;
import de.tordeza.mobile.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the cyclic event editors. eventData is the working copy of the event, eventChanges
 * collects only what the save icon sends back through IPSEvent.setEvent. The static helpers are
 * shared with the older ActivityEventBase.
 */
@SuppressWarnings("deprecation")
public abstract class FragmentEventBase extends FragmentExt {

    Activity contextActivity;
    /**
     * Kept so the anonymous listeners can pass this fragment to FragmentHelper.
     */
    Fragment contextFragment;
    IPSEvent eventObject;
    LayoutInflater layoutInflater;
    LinearLayout controlContainer;
    final DateFormatSymbols symbols = new DateFormatSymbols();

    JSONObject eventData;
    final JSONObject eventChanges = new JSONObject();

    /**
     * Set by the callback of a selection fragment and applied in onResume, once this fragment is
     * shown again.
     */
    Bundle bundleCallback;
    /**
     * Once true it stays true for the fragment's life, so the icon survives view rebuilds.
     */
    boolean enableSaveButton;

    CheckBox cbActiveSwitch;
    TextView tvTimeFrom;
    TimePicker tpTimePicker;

    /**
     * Adds the cells of the editor through layoutToView. cbActiveSwitch must be set; tvTimeFrom
     * and tpTimePicker only if the editor has a time of day.
     */
    protected abstract void createControls();

    @Override
    public void ActionBarClickListener(View view) {
        saveEventData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contextActivity = getActivity();
        contextFragment = this;

        // The object handed to this fragment must be an IPSEvent.
        eventObject = (IPSEvent) object;
        // Built in onCreate, not in onCreateView, so unsaved edits survive each rebuild of the
        // view.
        eventData = makeEventData(eventObject);
    }

    /**
     * The view is rebuilt from eventData whenever the fragment comes back from a selection
     * fragment, so edits not yet saved stay visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unixtimestamp, container, false);
        controlContainer = (LinearLayout) view.findViewById(R.id.control_container);
        layoutInflater = inflater;

        // Must run first, because updateControls and createHandlers use the fields that
        // createControls sets.
        createControls();
        updateControls();
        // Pickers and the switch are set before the handlers are attached, so this does not
        // count as a change.
        updateControlsOnce();
        createHandlers();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        actionBarHelper.setTitle(title);

        // A pending selection result is stored and also refreshes the icon; otherwise only the
        // icon is redrawn.
        if (bundleCallback != null) {
            fragmentCallback();
        } else {
            refreshActionBar();
        }
    }

    protected void fragmentCallback() {
        // The bundle must hold selection, and the storeType and storeTo added in numberCell.
        storeSelection(eventData, eventChanges, bundleCallback.getString("storeType"), bundleCallback.getString("storeTo"), bundleCallback.getInt("selection"));
        updateControls();

        enableSaveButton = true;
        refreshActionBar();

        // Cleared so a later resume does not store the same selection twice.
        bundleCallback = null;
    }

    public void refreshActionBar() {
        // Icon 0 shows no save icon.
        actionBarHelper.setIcon(enableSaveButton ? R.drawable._save : 0);
    }

    /**
     * Sends the changes, if any, and returns. The response is not waited for.
     */
    public void saveEventData() {
        // Clearing focus makes the picker commit a value still being typed
        if (tpTimePicker != null && tpTimePicker.hasFocus())
            tpTimePicker.clearFocus();

        if (eventChanges.length() > 0) {
            eventObject.setEvent(contextActivity, eventChanges, new JsonRpcResponse() {
                @Override
                public void requestReady(JsonRpcRequest request) {
                }

                @Override
                public void requestDidSucceed(JsonRpcRequest request, Object response) {
                }
            });
        }

        // The caller is told before this fragment leaves the back stack.
        if (callback != null)
            callback.onFragmentCallback(null);

        // Leaves immediately; the response to setEvent is not waited for.
        getParentFragmentManager().popBackStack();
    }

    protected void updateControls() {
        if (tvTimeFrom != null)
            tvTimeFrom.setText(String.format("%02d:%02d",
                    eventData.optJSONObject("cyclicTimeFrom").optInt("hour"),
                    eventData.optJSONObject("cyclicTimeFrom").optInt("minute")));
    }

    protected void updateControlsOnce() {
        cbActiveSwitch.setChecked(eventData.optBoolean("eventActive"));

        if (tpTimePicker != null) {
            tpTimePicker.setCurrentHour(eventData.optJSONObject("cyclicTimeFrom").optInt("hour"));
            tpTimePicker.setCurrentMinute(eventData.optJSONObject("cyclicTimeFrom").optInt("minute"));
        }
    }

    protected void createHandlers() {
        cbActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    eventData.put("eventActive", isChecked);
                    eventChanges.put("eventActive", isChecked);
                } catch (JSONException e) {
                }

                enableSaveButton = true;
                refreshActionBar();
            }
        });

        if (tpTimePicker != null) {
            tpTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    updateEventData("cyclicTimeFrom", true, "hour", hourOfDay, "minute", minute, "second", 0);
                }
            });
        }
    }

    /**
     * Stores {key1: value1, key2: value2, key3: value3} under name and refreshes the controls.
     * With changed the object is also put into eventChanges and the save icon is shown.
     */
    protected void updateEventData(String name, boolean changed, String key1, int value1, String key2, int value2, String key3, int value3) {
        // The same object goes into both maps. Later edits replace the entry instead of changing
        // the object.
        JSONObject value = JSONHelper.makeJSON(key1, value1, key2, value2, key3, value3);

        try {
            eventData.put(name, value);

            if (changed)
                eventChanges.put(name, value);
        } catch (JSONException e) {
        }

        if (changed) {
            enableSaveButton = true;
            refreshActionBar();
        }

        updateControls();
    }

    /**
     * Inflates a cell and appends it to the container, in the order the cells are created.
     */
    protected View layoutToView(int resource, boolean clickable) {
        // With no parent, the cell's root layout attributes are not applied.
        View view = layoutInflater.inflate(resource, null);
        view.setClickable(clickable);

        controlContainer.addView(view);
        return view;
    }

    /**
     * Appends a forward cell that opens the list of the numbers 1 to max, the stored value
     * preselected; the picked number is stored under key once this fragment shows again.
     */
    protected View numberCell(final String key, final int max) {
        View layout = layoutToView(R.layout.fragment_event_cell_forward, true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The number is stored 1-based, the list row 0-based; "plusOne" undoes this.
                bundle.putInt("selection", eventData.optInt(key) - 1);
                bundle.putStringArrayList("values", makeValuesNumbers(1, max));
                FragmentEventValueSelection nextFragment = new FragmentEventValueSelection();
                FragmentHelper.replaceFragment(contextFragment, nextFragment, bundle, ((TextView)v.findViewById(R.id.event_caption)).getText().toString());
                // The callback only records the result. The view of this fragment is gone until it
                // is shown again, and onResume applies it then.
                nextFragment.setCallback(new FragmentCallbackInterface() {
                    @Override
                    public void onFragmentCallback(Bundle fragmentBundle) {
                        // The selection fragment must return a non-null bundle; the store keys are
                        // added to it here.
                        fragmentBundle.putString("storeType", "plusOne");
                        fragmentBundle.putString("storeTo", key);
                        bundleCallback = fragmentBundle;
                    }
                });
            }
        });
        return layout;
    }

    /**
     * Working copy of the cyclic event. The keys are the ones sent back on save.
     */
    public static JSONObject makeEventData(IPSEvent eventObject) {
        // The date and time parts are separate JSONObjects, so updateEventData can replace them as
        // a whole.
        return JSONHelper.makeJSON(
                "eventActive", eventObject.getEventActive(),
                "cyclicDateValue", eventObject.getCyclicDateValue(),
                "cyclicDateDay", eventObject.getCyclicDateDay(),
                "cyclicDateDayValue", eventObject.getCyclicDateDayValue(),
                "cyclicDateFrom", new JSONObject(eventObject.getCyclicDateFrom()),
                "cyclicTimeValue", eventObject.getCyclicTimeValue(),
                "cyclicTimeFrom", new JSONObject(eventObject.getCyclicTimeFrom()));
    }

    /**
     * "Every n seconds", "minutes" or "hours" for a cyclic time event; any type other than
     * seconds and minutes is shown as hours.
     */
    public static String timeValueText(Context context, IPSEvent.IPSCyclicTimeType timeType, int value) {
        switch (timeType) {
            case cttSecond:
                // The value fills the string's argument; for example, 5 and seconds give the
                // "every second" text with 5.
                return context.getString(R.string.event_every_second, value);
            case cttMinute:
                return context.getString(R.string.event_every_minute, value);
            default:
                return context.getString(R.string.event_every_hour, value);
        }
    }

    /**
     * Applies a result of a selection screen: "plusOne" turns the zero-based row into the
     * one-based value, "normal" stores it as it is (the weekday bitmask).
     */
    public static void storeSelection(JSONObject eventData, JSONObject eventChanges, String storeType, String storeTo, int selection) {
        // storeType must not be null. With "plusOne", row 4 is stored as 5; any other type stores
        // the row unchanged.
        int value = storeType.equals("plusOne") ? selection + 1 : selection;

        try {
            eventData.put(storeTo, value);
            // Written to eventChanges even if it equals the old value, so it is always sent on
            // save.
            eventChanges.put(storeTo, value);
        } catch (JSONException e) {
        }
    }

    /**
     * The numbers from to to, both included, as list rows.
     */
    public static ArrayList<String> makeValuesNumbers(int from, int to) {
        ArrayList<String> values = new ArrayList<String>();
        // For 1 to 12 this gives the twelve rows "1" to "12". If from is greater than to, the list
        // is empty.
        for (int i = from; i <= to; i++)
            values.add(String.valueOf(i));

        return values;
    }

    public static ArrayList<String> makeValuesMonths() {
        ArrayList<String> values = new ArrayList<String>();
        // getMonths has a 13th, empty entry
        String[] months = new DateFormatSymbols().getMonths();
        for (int i = 0; i < 12; i++)
            values.add(months[i]);

        return values;
    }

    /**
     * Monday to Sunday, so row n is bit n of cyclicDateDay.
     */
    public static ArrayList<String> makeValuesWeekdays() {
        ArrayList<String> values = new ArrayList<String>();
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        for (int i = 0; i <= 6; i++)
            values.add(weekdays[((i + 2) == 8) ? 1 : (i + 2)]);

        return values;
    }
}
