/*
 * Edits a Unix-timestamp variable through a date picker, a time picker, or both, chosen by the
 * profile name, with a caption row above each picker showing the formatted value. The value is
 * kept in milliseconds in timestamp; every picker change runs updateVariableData, which rebuilds
 * it from the pickers through the shared Calendar, enables the save icon and refreshes the
 * captions. The formatters and the calendar switch to the server time zone when the connection
 * reports a non-empty one. The action bar button sends the value in seconds only if it differs
 * from the variable's current value, notifies callback, then pops the fragment.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class FragmentUnixTimestamp extends FragmentExt {

    private Activity contextActivity;
    IPSVariable variableObject;
    long timestamp;                     // unix timestamp of a variable
    Calendar calendar;                  // calendar for date handling
    LayoutInflater layoutInflater;
    DateFormat dateFormat;
    DateFormat timeFormat;
    /**
     * Stays false until the first picker change, so the action bar shows no save icon before then.
     */
    boolean enableSaveButton;

    /**
     * Receives every cell that layoutToView inflates, in creation order.
     */
    LinearLayout controlContainer;

    // date picker and time picker
    DatePicker dpDatePicker;
    TimePicker tpTimePicker;

    // date from
    TextView tvDateFrom;
    TextView tvTimeFrom;

    @Override
    public void ActionBarClickListener(View callingView) {
        hideKeyboard();

        // Focus is dropped from the pickers before updateVariableData reads their values.
        if (dpDatePicker != null && dpDatePicker.hasFocus()) dpDatePicker.clearFocus();
        if (tpTimePicker != null && tpTimePicker.hasFocus()) tpTimePicker.clearFocus();

        // Compared in milliseconds: a variable value of 1700000000 becomes 1700000000000, and only
        // a different timestamp is sent back, divided by 1000 into seconds.
        updateVariableData();

        // save new timestamp
        if (Long.valueOf((int)variableObject.getValue()) * 1000L != timestamp)
            variableObject.requestAction(timestamp / 1000L, contextActivity, variableObject.getObjectID());


        // callback is optional; without it the fragment is simply closed.
        if (callback != null)
            // inform parent fragment
            callback.onFragmentCallback(null);

        // close fragment
        getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate view
        View view_main = inflater.inflate(R.layout.fragment_unixtimestamp, container, false);
        controlContainer = (LinearLayout) view_main.findViewById(R.id.control_container);

        layoutInflater = inflater;

        // initialize date and time formatters
        calendar = Calendar.getInstance();
        // contextActivity was set in onCreate, which runs before onCreateView.
        dateFormat = android.text.format.DateFormat.getDateFormat(contextActivity.getApplicationContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(contextActivity.getApplicationContext());

        // set time zone
        if (!variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
            dateFormat.setTimeZone(TimeZone.getTimeZone(variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone()));
        // The same zone goes to both formatters and to the calendar, so captions and picker fields
        // show the same wall-clock time.
        if (!variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
            timeFormat.setTimeZone(TimeZone.getTimeZone(variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone()));
        if (!variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
            calendar.setTimeZone(TimeZone.getTimeZone(variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone()));


        // create variable controls
        createControls();
        // updateControls only fills the caption texts from timestamp.
        updateControls();                                           // force an update of the controls
        // Pushing values into the pickers happens only here, not in updateVariableData, so picker
        // changes do not write back into the pickers.
        updateControlsOnce();                                       // refresh visual elements once (date picker, time picker, etc.)

        // attach event handlers
        createHandlers();

        return view_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything set below is read by onCreateView; timestamp holds the variable's value cast
        // to int seconds and multiplied by 1000 into milliseconds.
        super.onCreate(savedInstanceState);
        // store activity context
        contextActivity = getActivity();

        // get variable object
        variableObject = (IPSVariable) object;

        // get timestamp
        timestamp = Long.valueOf((int)variableObject.getValue()) * 1000L;
    }

    @Override
    public void onResume() {
        super.onResume();
        // set action bar
        refreshActionBar();
        actionBarHelper.setTitle(title);            // title
    }

    public void refreshActionBar() {
        // Passes 0 instead of the save icon until a picker change sets enableSaveButton.
        actionBarHelper.setIcon(enableSaveButton ? R.drawable._save : 0);
    }


    /**
     * Update variable object with set date and set time
     */
    protected void updateVariableData() {
        // get current year, month, day, hour, minute
        calendar.setTimeInMillis(timestamp);
        // A missing picker falls back to the current timestamp, so a ~UnixTimestampTime profile
        // keeps its existing year, month and day.
        int year = dpDatePicker != null ? dpDatePicker.getYear() : calendar.get(Calendar.YEAR);
        int month = dpDatePicker != null ? dpDatePicker.getMonth() : calendar.get(Calendar.MONTH);
        int day = dpDatePicker != null ? dpDatePicker.getDayOfMonth() : calendar.get(Calendar.DAY_OF_MONTH);
        int hour = tpTimePicker != null ? tpTimePicker.getCurrentHour() : calendar.get(Calendar.HOUR_OF_DAY);
        int minute = tpTimePicker != null ? tpTimePicker.getCurrentMinute() : calendar.get(Calendar.MINUTE);

        // set new timestamp
        calendar.set(year, month, day, hour, minute);
        // calendar.set does not touch seconds or milliseconds, so those carry over from the
        // previous timestamp.
        timestamp = calendar.getTimeInMillis();

        // enable save button
        enableSaveButton = true;
        // The first change makes the save icon appear.
        refreshActionBar();

        // update controls
        updateControls();
    }

    /**
     * Create interactive variable controls with cells
     */
    protected void createControls() {
        // "on" caption (date)
        if (!variableObject.getProfileName().equals("~UnixTimestampTime")) {
            // on date caption
            View onCaption = layoutToView(R.layout.fragment_unixtimestamp_cell_caption, false);
            ((TextView)onCaption.findViewById(R.id.variable_caption)).setText(contextActivity.getString(R.string.on));
            // tvDateFrom and dpDatePicker stay null for a ~UnixTimestampTime profile; every later
            // use checks for null.
            tvDateFrom = onCaption.findViewById(R.id.variable_value);

            // date picker cell
            View dpDatePickerView = layoutToView(R.layout.fragment_unixtimestamp_cell_datepicker, false);
            dpDatePicker = dpDatePickerView.findViewById(R.id.variable_datepicker);
            // Shows only the spinner fields, without the calendar grid.
            dpDatePicker.setCalendarViewShown(false);

            // set style color
            Helper.setDatePickerTextColor(dpDatePicker, Theme.getColor(contextActivity, R.attr.picker_text));
        }

        // "at" caption (time)
        if (!variableObject.getProfileName().equals("~UnixTimestampDate")) {
            // Each caption cell is added before its picker cell, so a caption sits directly above
            // its picker.
            View atCaption = layoutToView(R.layout.fragment_unixtimestamp_cell_caption, false);
            ((TextView)atCaption.findViewById(R.id.variable_caption)).setText(contextActivity.getString(R.string.at));
            tvTimeFrom = atCaption.findViewById(R.id.variable_value);


            // time picker cell
            View tpTimePickerView = layoutToView(R.layout.fragment_unixtimestamp_cell_timepicker, false);
            tpTimePicker = tpTimePickerView.findViewById(R.id.variable_timepicker);
            // Hours run 0 to 23, matching Calendar.HOUR_OF_DAY used when reading and writing.
            tpTimePicker.setIs24HourView(true);

            // set style color
            Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(contextActivity, R.attr.picker_text));
        }
    }

    /**
     * Reads the timestamp value and assign the information to each control
     */
    protected void updateControls() {
        // set values for each control
        calendar.setTimeInMillis(timestamp);

        // A null caption means that part of the timestamp is not edited for this profile.
        if (tvDateFrom != null)
            tvDateFrom.setText(dateFormat.format(calendar.getTime()));

        if (tvTimeFrom != null)
            tvTimeFrom.setText(timeFormat.format(calendar.getTime()));
    }

    protected void updateControlsOnce() {
        // set values for each control
        calendar.setTimeInMillis(timestamp);

        // init sets the picker's date and registers the listener that feeds every later change
        // into updateVariableData.
        if (dpDatePicker != null)
            dpDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    updateVariableData();
                }
            });

        if (tpTimePicker != null) {
            // The time listener is attached later in createHandlers, so these setters run before
            // it exists and do not enable the save button.
            tpTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            tpTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

    }

    /**
     * Create event listener for variable controls
     */
    protected void createHandlers() {
        // date picker
        if (dpDatePicker != null) {
            // Looks up the text field inside the platform year spinner through the platform's
            // "year" and "numberpicker_input" ids.
            EditText dpDatePickerYear = (EditText) dpDatePicker.findViewById(getResources().getIdentifier("year", "id", "android")).findViewById(getResources().getIdentifier("numberpicker_input", "id", "android"));
            // handle changed event
            // number picker order:  year
            if (dpDatePickerYear.getClass().equals(EditText.class)) {
                // On the keyboard's editor action, the field loses focus and the keyboard is
                // hidden; returning false leaves the default action handling in place.
                dpDatePickerYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        v.clearFocus();
                        // hide the keyboard
                        InputMethodManager imm = (InputMethodManager) contextActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focused = contextActivity.getCurrentFocus();
                        if (focused != null)
                            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                        return false;
                    }
                });
            }
        }

        // time picker
        if (tpTimePicker != null) {
            // Same lookup as for the year, applied to the platform minute spinner.
            EditText tpTimePickerMinute = (EditText) tpTimePicker.findViewById(getResources().getIdentifier("minute", "id", "android")).findViewById(getResources().getIdentifier("numberpicker_input", "id", "android"));
            // handle changed event
            // number picker order:  minute
            if (tpTimePickerMinute.getClass().equals(EditText.class)) {
                tpTimePickerMinute.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        v.clearFocus();
                        // hide the keyboard
                        InputMethodManager imm = (InputMethodManager) contextActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focused = contextActivity.getCurrentFocus();
                        if (focused != null)
                            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                        return false;
                    }
                });
            }

            // Every hour or minute change rebuilds timestamp and refreshes the captions.
            tpTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    updateVariableData();
                }
            });
        }
    }

    /**
     * Load view and add them to the layout
     * @param resource resource reference to layout
     * @param clickable enable click listener
     * @return inflated view
     */
    protected View layoutToView(int resource, boolean clickable) {
        View view;
        // Inflated without a parent, then attached to controlContainer below; every cell is added
        // even when it is only used for lookups.
        view = layoutInflater.inflate(resource, null);
        view.setClickable(clickable);

        // add cell to the container
        controlContainer.addView(view);
        return view;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) contextActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = contextActivity.getCurrentFocus();
        if (view != null) {
            // HIDE_NOT_ALWAYS closes the soft keyboard unless the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
