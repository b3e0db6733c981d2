/*
 * Lets the user edit a variable that holds a Unix timestamp in seconds, using date and time
 * pickers, and saves the result back. The variable is read from DBIntentHelper storage, and its
 * value is held in timestamp in milliseconds. Each picker change goes through updateVariableData,
 * which rebuilds timestamp from the picker fields, shows the save button and refreshes the caption
 * labels. The profile name decides which pickers exist: "~UnixTimestampTime" omits the date,
 * "~UnixTimestampDate" omits the time, and any other profile gets both. Saving sends timestamp /
 * 1000 through requestAction only when the value has changed.
 */
package de.tordeza.main.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Covers the deprecated TimePicker getCurrentHour, setCurrentHour and related calls used below.
 */
@SuppressWarnings("deprecation")
public class ActivityUnixTimestamp extends BroadcastActivity {

    ActivityUnixTimestamp context;
    LinearLayout controlContainer;
    LayoutInflater layoutInflater;

    TextView tvDateFrom, tvTimeFrom;
    DatePicker dpDatePicker;
    TimePicker tpTimePicker;

    /**
     * Shared scratch calendar; each method first resets it from timestamp, so no state carries
     * over between calls.
     */
    Calendar calendar;
    DateFormat dateFormat, timeFormat;
    IPSVariable variableObject;
    /**
     * Edited value in milliseconds, compared against the variable's stored value on save.
     */
    long timestamp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomTrustManager.checkForInit(this);
        getActionBar().setDisplayShowHomeEnabled(false);
        context = this;
        layoutInflater = context.getLayoutInflater();
        variableObject = (IPSVariable) DBIntentHelper.readObject(this, getIntent().getExtras().getString("transferVariable"));
        // The value must be an Integer for this cast; the 1000L factor widens to long, so
        // 1000000000 s becomes 1000000000000 ms.
        timestamp = (int) variableObject.getValue() * 1000L;

        // create custom action bar
        View menuView = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
        Helper.setActionBar(menuView, getIntent().getExtras().getString("title"), 0, R.drawable._save, 0, null,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        {
                            // Compares the stored value, converted to milliseconds, with the
                            // edited one. Integer division truncates back to whole seconds, and
                            // the activity finishes whether or not anything was sent.
                            if ((int) variableObject.getValue() * 1000L != timestamp)
                                variableObject.requestAction(timestamp / 1000, context, variableObject.getObjectID());
                            finish();
                        }
                    }
                }, null);
        // Hidden until updateVariableData runs after a picker change.
        menuView.findViewById(R.id.menuitem_right).setVisibility(View.INVISIBLE);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(menuView);

        setContentView(R.layout.activity_unixtimestamp);

        controlContainer = (LinearLayout) findViewById(R.id.control_container);
        calendar = Calendar.getInstance();
        dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
        // Only the caption formats get the server zone; calendar keeps the device default zone.
        if (!variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
            dateFormat.setTimeZone(TimeZone.getTimeZone(variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone()));
        if (!variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
            timeFormat.setTimeZone(TimeZone.getTimeZone(variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone()));

        // createControls must run first, since the later steps null-check the pickers it creates.
        // createHandlers comes last so the seeding setCurrentHour and setCurrentMinute calls run
        // before the time listener exists and do not count as edits.
        createControls();
        updateControls();
        updateControlsOnce();
        createHandlers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) DBIntentHelper.remove(this, getIntent().getExtras().getString("transferVariable"));
    }

    protected void updateVariableData() {
        // Starting from the current timestamp keeps seconds and milliseconds, which set(y, m, d,
        // h, min) leaves untouched.
        calendar.setTimeInMillis(timestamp);
        // A missing picker keeps the calendar's own field, so a date-only profile preserves the
        // stored hour and minute.
        calendar.set((dpDatePicker != null) ? dpDatePicker.getYear() : calendar.get(Calendar.YEAR), (dpDatePicker != null) ? dpDatePicker.getMonth() : calendar.get(Calendar.MONTH), (dpDatePicker != null) ? dpDatePicker.getDayOfMonth() : calendar.get(Calendar.DAY_OF_MONTH), (tpTimePicker != null) ? tpTimePicker.getCurrentHour() : calendar.get(Calendar.HOUR_OF_DAY), (tpTimePicker != null) ? tpTimePicker.getCurrentMinute() : calendar.get(Calendar.MINUTE));
        // The new date and time also change the caption text, so updateControls must run
        // afterwards.
        timestamp = calendar.getTimeInMillis();
        // enable disk button
        getActionBar().getCustomView().findViewById(R.id.menuitem_right).setVisibility(View.VISIBLE);
        // lang unpraktisch ... aber durch Abhaengigkeit mit Datum und Zeit, muss aktualisiert werden
        updateControls();
    }

    protected void createControls() {
        // Date caption and picker are skipped for time-only profiles, leaving tvDateFrom and
        // dpDatePicker null.
        if (!variableObject.getProfileName().equals("~UnixTimestampTime")) {
            View dateFromCaptionView = layoutToView(R.layout.activity_unixtimestamp_cell_caption, false);
            ((TextView) dateFromCaptionView.findViewById(R.id.variable_caption)).setText(context.getString(R.string.on));
            tvDateFrom = (TextView) dateFromCaptionView.findViewById(R.id.variable_value);
            dpDatePicker = (DatePicker) layoutToView(R.layout.activity_unixtimestamp_cell_datepicker, false).findViewById(R.id.variable_datepicker);
            // Shows only the spinners, without the calendar view.
            dpDatePicker.setCalendarViewShown(false);
            Helper.setDatePickerTextColor(dpDatePicker, Theme.getColor(context, R.attr.picker_text));
        }

        // Time caption and picker are skipped for date-only profiles, leaving tvTimeFrom and
        // tpTimePicker null.
        if (!variableObject.getProfileName().equals("~UnixTimestampDate")) {
            View timeCaptionView = layoutToView(R.layout.activity_unixtimestamp_cell_caption, false);
            ((TextView) timeCaptionView.findViewById(R.id.variable_caption)).setText(context.getString(R.string.at));
            tvTimeFrom = (TextView) timeCaptionView.findViewById(R.id.variable_value);
            tpTimePicker = (TimePicker) layoutToView(R.layout.activity_unixtimestamp_cell_timepicker, false).findViewById(R.id.variable_timepicker);
            // Uses a 24-hour clock, matching the HOUR_OF_DAY values the picker is seeded with.
            tpTimePicker.setIs24HourView(true);
            Helper.setTimePickerTextColor(tpTimePicker, Theme.getColor(context, R.attr.picker_text));
        }
    }

    protected void updateControls() {
        // Captions show the formatted date and time for whichever of the two controls exist.
        calendar.setTimeInMillis(timestamp);
        if (tvDateFrom != null)
            tvDateFrom.setText(dateFormat.format(calendar.getTime()));
        if (tvTimeFrom != null)
            tvTimeFrom.setText(timeFormat.format(calendar.getTime()));
    }

    protected void updateControlsOnce() {
        calendar.setTimeInMillis(timestamp);
        // init seeds the date and attaches the date listener in one call; the time listener is
        // attached separately in createHandlers.
        if (dpDatePicker != null)
            dpDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    updateVariableData();
                }
            });
        if (tpTimePicker != null) {
            tpTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            tpTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
    }

    protected void createHandlers() {
        if (dpDatePicker != null) {
            // Finds the framework's internal year input through the system ids "year" and
            // "numberpicker_input".
            EditText nEdit = (EditText) dpDatePicker.findViewById(getResources().getIdentifier("year", "id", "android")).findViewById(getResources().getIdentifier("numberpicker_input", "id", "android"));
            // Exact class match only, not subclasses. The IME action then clears focus and hides
            // the keyboard, and returning false leaves the default handling in place.
            if (nEdit.getClass().equals(EditText.class)) {
                nEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        v.clearFocus();
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return false;
                    }
                });
            }
        }

        if (tpTimePicker != null) {
            // Same keyboard handling for the minute input of the time picker.
            EditText nEdit = (EditText) tpTimePicker.findViewById(getResources().getIdentifier("minute", "id", "android")).findViewById(getResources().getIdentifier("numberpicker_input", "id", "android"));
            if (nEdit.getClass().equals(EditText.class)) {
                nEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        v.clearFocus();
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return false;
                    }
                });
            }
            // Every hour or minute change flows into timestamp through updateVariableData.
            tpTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    updateVariableData();
                }
            });
        }
    }

    /**
     * Views are appended in call order, so the order of calls in createControls sets the visual
     * order of caption, then picker.
     */
    protected View layoutToView(int id, boolean isSelect) {
        // With a null parent the inflated root's XML layout params are ignored, and the container
        // applies its defaults.
        View result = layoutInflater.inflate(id, null);
        result.setClickable(isSelect);
        controlContainer.addView(result);
        return result;
    }

}
