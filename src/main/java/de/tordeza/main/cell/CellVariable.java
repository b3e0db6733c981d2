/*
 * Builds the list-row view for one variable in a snapshot list and picks its layout and tap
 * behaviour from the variable's profile name, variable type, profile data and whether it has an
 * action. Special profile names are tested first, then strings without associations, then
 * actionable variables, which split into a switch, a percent seek bar, an enum row, a
 * circle-slider row or a free text input. Any case that creates no view falls back to a read-only
 * value row. Rows whose layout holds a swipe button container then get info, optional log or
 * graph, and favorite buttons, and every row goes through CellHelper and is tagged with its object
 * ID.
 */
package de.tordeza.main.cell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.object.IPSVariable.IPSVariableType;
import de.tordeza.library.object.IPSVariableProfile;
import de.tordeza.main.fragment.FragmentSnapshot;
import de.tordeza.main.fragment_object.FragmentChart;
import de.tordeza.main.fragment_object.FragmentCircleSlider;
import de.tordeza.main.fragment_object.FragmentColorWheel;
import de.tordeza.main.fragment_object.FragmentEnum;
import de.tordeza.main.fragment_object.FragmentHtml;
import de.tordeza.main.fragment_object.FragmentText;
import de.tordeza.main.fragment_object.FragmentTunableWhite;
import de.tordeza.main.fragment_object.FragmentUnixTimestamp;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.list.ListViewSwipe;
import de.tordeza.mobile.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds no fields; every method is static and works only on its arguments.
 */
public class CellVariable {

    /**
     * Returns a freshly inflated, non-null row. rowIndex is handed to each requestAction call and
     * to the pending-request display, linkingObject (when non-null) replaces the variable for
     * favorite handling, and objectLevel from the table item is passed on to CellHelper.
     */
    public static View inflate(IPSTableItem tableItem, LayoutInflater inflater, Activity context, Fragment contextFragment, List<JsonRpcRequest> callbackRequests, IPSObject linkingObject, int rowIndex) {

        View view = null;
        final IPSVariable variableObject = (IPSVariable) tableItem.ipsObject;
        final int objectLevel = tableItem.objectLevel;
        // The profile is resolved through the proxy by name and may be null, so every branch below
        // that reads it checks for null first or is reached only after such a check.
        final IPSVariableProfile variableProfile = variableObject.getProxy().getProfile(variableObject.getProfileName());

        // The exact profile-name checks come before the type-based branches, so a string variable
        // with the ~TextBox or ~HTMLBox profile never reaches the generic string row further down.
        if (variableObject.getProfileName().equals("~TextBox")) {

            view = inflater.inflate(R.layout.activity_snapshot_cell_variable_caption, null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No value text is set in this branch; a tap replaces the current fragment
                    // with FragmentText for this variable.
                    FragmentHelper.replaceFragment(contextFragment, new FragmentText(), variableObject, Helper.objectName(context, variableObject));
                }
            });

        } else if (variableObject.getProfileName().equals("~HTMLBox")) {

            view = inflater.inflate(R.layout.activity_snapshot_cell_variable_caption, null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentHelper.replaceFragment(contextFragment, new FragmentHtml(), variableObject, Helper.objectName(context, variableObject));
                }
            });

        } else if (variableObject.getProfileName().equals("~URL")) {

            // This branch attaches no click listener and sets no value text; it only inflates the
            // category layout.
            view = inflater.inflate(R.layout.activity_snapshot_cell_category, null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

        } else if (variableObject.getProfileName().equals("~HexColor")) {

            // The value is treated as 24-bit RGB, and adding 0xFF000000 sets the alpha byte to
            // fully opaque, e.g. 0x00FF00 + 0xFF000000 = 0xFF00FF00. This equals a bitwise OR only
            // while the value stays below 0x01000000.
            view = inflater.inflate(R.layout.activity_snapshot_cell_variable_hexcolor, null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

            ((ImageView) view.findViewById(R.id.object_hexcolor)).setBackgroundColor((int) variableObject.getValue() + 0xFF000000);

            // With an action, the swatch container's margins are zeroed and a tap opens the color
            // wheel. Without one, the "more" indicator is hidden and the row gets no click
            // listener.
            if (variableObject.hasAction()) {
                ((LinearLayout.LayoutParams) view.findViewById(R.id.object_hexcolor_container).getLayoutParams()).setMargins(0, 0, 0, 0);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentHelper.replaceFragment(contextFragment, new FragmentColorWheel(), variableObject, Helper.objectName(context, variableObject));
                    }
                });
            } else {
                view.findViewById(R.id.object_more).setVisibility(View.GONE);
            }

        } else if (variableObject.getProfileName().equals("~TWColor")) {

            // Same layout as the hex color row, but the value is read as a color temperature and
            // converted to a displayable color by Helper.cctToColor.
            view = inflater.inflate(R.layout.activity_snapshot_cell_variable_hexcolor, null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

            ((ImageView) view.findViewById(R.id.object_hexcolor)).setBackgroundColor(Helper.cctToColor((int) variableObject.getValue()));

            if (variableObject.hasAction()) {
                ((LinearLayout.LayoutParams) view.findViewById(R.id.object_hexcolor_container).getLayoutParams()).setMargins(0, 0, 0, 0);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentHelper.replaceFragment(contextFragment, new FragmentTunableWhite(), variableObject, Helper.objectName(context, variableObject));
                    }
                });
            } else {
                view.findViewById(R.id.object_more).setVisibility(View.GONE);
            }

        } else if (variableObject.getProfileName().equals("~UnixTimestamp") || variableObject.getProfileName().equals("~UnixTimestampDate") || variableObject.getProfileName().equals("~UnixTimestampTime")) {

            view = inflater.inflate(R.layout.activity_snapshot_cell_variable_value, null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

            // Both formats follow the device's locale and 12/24-hour settings through
            // android.text.format.DateFormat.
            DateFormat formatDate = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
            DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

            // When the connection reports a non-empty server time zone, both formatters use it
            // instead of the device zone. An empty string leaves the device default in place.
            if (!variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
                formatDate.setTimeZone((TimeZone.getTimeZone(variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone())));
            if (!variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
                formatTime.setTimeZone((TimeZone.getTimeZone(variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone())));

            TextView value = (TextView) view.findViewById(R.id.object_caption);

            Calendar calendar = Calendar.getInstance();
            // The value is in seconds and is widened to long before multiplying, so the
            // milliseconds cannot overflow int; 3000000 s becomes 3000000000 ms, which is above
            // Integer.MAX_VALUE (2147483647).
            long longValue = Long.valueOf((int) variableObject.getValue()) * 1000L;
            // A zero timestamp is treated as "not set" and shown as " - " instead of the epoch.
            if (longValue != 0) {
                calendar.setTimeInMillis(longValue);

                String dateString = formatDate.format(calendar.getTime());
                String timeString = formatTime.format(calendar.getTime());

                // ~UnixTimestampDate shows only the date and ~UnixTimestampTime only the time.
                // Plain ~UnixTimestamp joins both with a space.
                if (variableObject.getProfileName().equals("~UnixTimestampDate")) {
                    value.setText(dateString);
                } else if (variableObject.getProfileName().equals("~UnixTimestampTime")) {
                    value.setText(timeString);
                } else {
                    value.setText(dateString + " " + timeString);
                }

            } else {
                value.setText(" - ");
            }


            // Only variables with an action open the timestamp editor; the others lose the "more"
            // indicator.
            if (variableObject.hasAction()) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentHelper.replaceFragment(contextFragment, new FragmentUnixTimestamp(), variableObject, Helper.objectName(context, variableObject));
                    }
                });
            } else {
                view.findViewById(R.id.object_more).setVisibility(View.GONE);
            }

        } else if (variableObject.getVariableType() == IPSVariableType.vtString && (variableProfile == null || variableProfile.getAssociations().isEmpty())) {

            // Reached by any string variable with no profile or a profile without associations,
            // with or without an action, as long as none of the special profile names above
            // matched.
            view = inflater.inflate(R.layout.activity_snapshot_cell_variable_caption, null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

            TextView value = (TextView) view.findViewById(R.id.object_caption);
            String valueString = variableObject.getValueFormatted();
            // Long values are cut to 37 characters plus "...", so the shown text never exceeds 40
            // characters; a 50-character value becomes 37 + 3 = 40.
            if (valueString.length() > 40) {
                valueString = valueString.substring(0, 37) + "...";
            }
            value.setText(valueString);

            // A tap opens the free text dialog, which sends whatever text is entered.
            if (variableObject.hasAction()) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTextInput(context, variableObject, rowIndex);
                    }
                });
            } else {
                view.findViewById(R.id.object_more).setVisibility(View.GONE);
            }

        } else if (variableObject.hasAction()) {

            // Booleans become a switch row when the profile is ~Switch or when the proxy's
            // boolean-checkbox setting is on. Other actionable booleans go through the profile
            // checks below.
            if (variableObject.getVariableType() == IPSVariableType.vtBoolean && (variableObject.getProfileName().equals("~Switch") || variableObject.getProxy().getBooleanCheckBox())) {

                view = inflater.inflate(R.layout.activity_snapshot_cell_variable_switch, null);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);

                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.object_switch);
                checkBox.setChecked((boolean) variableObject.getValue());
                // The checkbox itself ignores touches, so the whole row handles the tap. The box
                // is flipped first and its new state is sent, so the row shows the new state
                // before any response arrives.
                checkBox.setClickable(false);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.setChecked(!checkBox.isChecked());
                        variableObject.requestAction(checkBox.isChecked(), context, rowIndex);
                    }
                });

            } else {

                // Profile-driven controls are used only when the profile's type equals the
                // variable's type. If the types match but none of the three inner conditions
                // holds, view stays null and the read-only fallback row below is used, even though
                // the variable has an action.
                if (variableProfile != null && variableProfile.getProfileType() == variableObject.getVariableType()) {

                    // A percent row needs the suffix "%" after trimming and a strictly positive
                    // range. A zero or inverted range skips this branch.
                    if (variableProfile.getProfileSuffix().trim().equals("%") && (variableProfile.getMaxValue() - variableProfile.getMinValue()) > 0) {

                        view = inflater.inflate(R.layout.activity_snapshot_cell_variable_percent, null);
                        view.setOnLongClickListener(null);
                        view.setLongClickable(false);

                        // smallest allowed step, 0.01 if the profile defines none
                        double stepSize = variableProfile.getStepSize() == 0 ? 0.01 : variableProfile.getStepSize();

                        // convert steps below 1 to higher numbers to have integer values for the seekbar
                        int stepSizeMultiplicator = 1;
                        // Steps below 1 are scaled to whole seek-bar units. Step 0.01 gives 100,
                        // step 0.25 gives 4, and step 0.3 gives round(3.33) = 3. Steps of 1 or
                        // more keep a multiplier of 1, so the bar counts in value units.
                        if (stepSize < 1) {
                            stepSizeMultiplicator = (int) Math.round(1 / stepSize);
                        }

                        final double minValue = variableProfile.getMinValue();

                        final double maxValue = variableProfile.getMaxValue();

                        final TextView value = (TextView) view.findViewById(R.id.object_caption);
                        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.object_seekbar);
                        // The range is multiplied before it is rounded. For example, min 0, max
                        // 100 and step 0.5 give a maximum of 200.
                        seekBar.setMax((int) Math.round((maxValue - minValue) * stepSizeMultiplicator));
                        // Progress is the offset from the minimum in scaled units; with min 0, max
                        // 100, step 0.5 and value 25, progress is round(25 * 2) = 50 of 200.
                        seekBar.setProgress((int) Math.round((((Number) variableObject.getValue()).floatValue() - minValue) * stepSizeMultiplicator));
                        // The label is progress as a share of the bar maximum, so the same example
                        // shows round(50 * 100 / 200) = 25%, whatever the profile's own min and
                        // max are.
                        value.setText((int) Math.round((((Number) variableObject.getValue()).floatValue() - minValue) * stepSizeMultiplicator * (double) 100 / seekBar.getMax()) + "%");

                        // Copied into a final local because the anonymous listener below can only
                        // capture effectively final variables.
                        final int multiplicator = stepSizeMultiplicator;

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Converts progress back to value units measured from the minimum
                                // and snaps it to the step. The top of the range is left unsnapped
                                // so the maximum stays reachable. With min 0, max 10 and step 3,
                                // progress 8 snaps to round(8 / 3) * 3 = 9, while progress 10
                                // stays 10.
                                double progressDouble = (float) progress / multiplicator;
                                if (stepSize > 0 && progressDouble < (maxValue - minValue)) {
                                    // seekbar moves in step size shifts, but only if stepsize > 0
                                    progressDouble = Math.round(progressDouble / stepSize) * stepSize;
                                    if (variableProfile.getProfileType() == IPSVariableType.vtInteger) {
                                        // if the profile is integer we convert to integer
                                        progressDouble = Math.round(progressDouble);
                                    }
                                }

                                // Only the label changes while dragging; nothing is sent until the
                                // touch ends. With step 0.5, progress 101 gives 50.5, then 50.5 *
                                // 2 * 100 / 200 = 50.5, and Math.round shows 51%.
                                value.setText((int) Math.round((progressDouble * multiplicator * (double) 100) / seekBar.getMax()) + "%");
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Pauses the snapshot fragment's updates for the length of the
                                // drag. They are resumed in the success callback set in
                                // onStopTrackingTouch.
                                if (contextFragment instanceof FragmentSnapshot)
                                    ((FragmentSnapshot) contextFragment).pauseUpdate();
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Repeats the snapping from onProgressChanged on the final
                                // position, then adds the minimum back to get the value to send.
                                double progressDouble = (float) seekBar.getProgress() / multiplicator;
                                if (stepSize > 0 && progressDouble < (maxValue - minValue)) {
                                    // seekbar moves in step size shifts, but only if stepsize > 0
                                    progressDouble = Math.round(progressDouble / stepSize) * stepSize;
                                    if (variableProfile.getProfileType() == IPSVariableType.vtInteger) {
                                        // if the profile is integer we convert to integer
                                        progressDouble = Math.round(progressDouble);
                                    }
                                }

                                // The value is stored locally and the list is refreshed before any
                                // response, so the row keeps the dragged value. Paused updates are
                                // resumed in requestDidSucceed.
                                variableObject.setVariableValue(progressDouble + minValue);
                                variableObject.requestAction(progressDouble + minValue, context, rowIndex);
                                if (contextFragment instanceof FragmentSnapshot)
                                    ((FragmentSnapshot) contextFragment).refreshListView();
                                variableObject.setRequestCallback(new JsonRpcResponse() {
                                    @Override
                                    public void requestDidSucceed(JsonRpcRequest request, Object data) {
                                        if (contextFragment instanceof FragmentSnapshot) {
                                            ((FragmentSnapshot) contextFragment).refreshListView();
                                            ((FragmentSnapshot) contextFragment).resumeUpdate();
                                        }
                                    }
                                });

                            }
                        });

                    } else if (variableProfile.getStepSize() == 0 && variableProfile.getAssociations().size() > 0) {

                        // A zero step with associations is shown as an enum row with the formatted
                        // value, and a tap opens FragmentEnum for choosing an entry.
                        view = inflater.inflate(R.layout.activity_snapshot_cell_variable_enum, null);
                        view.setOnLongClickListener(null);
                        view.setLongClickable(false);

                        addValueToView(view, variableObject);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentHelper.replaceFragment(contextFragment, new FragmentEnum(), variableObject, Helper.objectName(context, variableObject));
                            }
                        });

                    } else if (variableProfile.getStepSize() > 0 && (variableProfile.getMaxValue() - variableProfile.getMinValue()) > 0) {

                        // A positive step over a positive range uses the same enum layout, but a
                        // tap opens FragmentCircleSlider.
                        view = inflater.inflate(R.layout.activity_snapshot_cell_variable_enum, null);
                        view.setOnLongClickListener(null);
                        view.setLongClickable(false);

                        addValueToView(view, variableObject);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentHelper.replaceFragment(contextFragment, new FragmentCircleSlider(), variableObject, Helper.objectName(context, variableObject));
                            }
                        });

                    }

                } else {

                    // Reached when the profile is missing or its type differs from the variable's.
                    // Unlike the other branches, this one leaves long-click handling and the
                    // "more" indicator as the layout defines them.
                    view = inflater.inflate(R.layout.activity_snapshot_cell_variable_value, null);

                    addValueToView(view, variableObject);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTextInput(context, variableObject, rowIndex);
                        }
                    });

                }

            }

        }

        // Fallback for every path that created no view, including variables without an action. The
        // row is read-only and shows only the value.
        if (view == null) {

            view = inflater.inflate(R.layout.activity_snapshot_cell_variable_value, null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setClickable(false);

            view.findViewById(R.id.object_more).setVisibility(View.GONE);

            addValueToView(view, variableObject);

        }

        // Only layouts that contain swipe_button_container get swipe buttons. swipeContainer is
        // used only to mark rows that have logging.
        final ViewGroup swipeContainer = view.findViewById(R.id.swipe_cell_container);
        final ViewGroup swipeButtonContainer = view.findViewById(R.id.swipe_button_container);

        if (swipeButtonContainer != null) {

            // Density converts the dp sizes below to pixels.
            float scale = context.getResources().getDisplayMetrics().density;

            // Every button is 9000 dp wide and shares this params object. The right padding of
            // (9000 - menuButtonWidth + 25) dp plus the 25 dp left padding leaves an icon area of
            // menuButtonWidth - 50 dp at the button's left edge.
            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams((int) (9000 * scale), ViewGroup.LayoutParams.MATCH_PARENT);

            // The pressed state is added before the enabled state because a StateListDrawable uses
            // the first matching entry, so a pressed button shows the pressed color.
            StateListDrawable buttonLightBackground = new StateListDrawable();
            buttonLightBackground.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_light_pressed)));
            buttonLightBackground.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_light)));

            StateListDrawable buttonDarkBackground = new StateListDrawable();
            buttonDarkBackground.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_dark_pressed)));
            buttonDarkBackground.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(Theme.getColor(context, R.attr.swipe_button_dark)));

            // Starts from an empty container, so only the buttons added below appear, in the order
            // info, graph (optional), favorite.
            swipeButtonContainer.removeAllViews();

            // The info button opens a dialog listing the variable's last update and last change
            // times.
            ImageButton infoImageButton = new ImageButton(context);
            infoImageButton.setImageResource(R.drawable._information);
            infoImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            infoImageButton.setPadding((int) (25 * scale), 0, (int) ((9000 - ListViewSwipe.menuButtonWidth + 25) * scale), 0);
            infoImageButton.setBackground(buttonDarkBackground);
            infoImageButton.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint));
            infoImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The title and message views are found only after show(), since the dialog
                    // creates its views when shown. The title is looked up by the platform id name
                    // "alertTitle".
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                             .setTitle(context.getString(R.string.information))
                             .setMessage(String.format("%s:\n%s\n\n%s:\n%s", context.getString(R.string.variable_last_update), variableObject.getVariableUpdated(context), context.getString(R.string.variable_last_change), variableObject.getVariableChanged(context)))
                             .setNeutralButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) { }
                             })
                             .show();

                    ((TextView) alertDialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"))).setGravity(Gravity.CENTER);
                    ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

                }
            });
            swipeButtonContainer.addView(infoImageButton, buttonLayoutParams);

            boolean noLogging = true;
            // A graph button is added only when the proxy reports logging for this object ID.
            // String variables open FragmentText with "showLog" set, and all other types open
            // FragmentChart.
            if (view != null && variableObject.getProxy().hasLogging(variableObject.getObjectID())) {
                noLogging = false;

                ImageButton graphImageButton = new ImageButton(context);
                graphImageButton.setImageResource(R.drawable._graph);
                graphImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                graphImageButton.setPadding((int) (25 * scale), 0, (int) ((9000 - ListViewSwipe.menuButtonWidth + 25) * scale), 0);
                graphImageButton.setBackground(buttonLightBackground);
                graphImageButton.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint));

                if (variableObject.getVariableType() == IPSVariableType.vtString) {
                    graphImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putBoolean("showLog", true);
                            FragmentHelper.replaceFragment(contextFragment, new FragmentText(), variableObject, args, Helper.objectName(context, variableObject));
                        }
                    });
                } else {
                    graphImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentHelper.replaceFragment(contextFragment, new FragmentChart(), variableObject, Helper.objectName(context, variableObject));
                        }
                    });
                }

                swipeButtonContainer.addView(graphImageButton, buttonLayoutParams);

                // Rows with logging also get the swipe_marker background on the swipe container.
                swipeContainer.setBackgroundResource(R.drawable.swipe_marker);

            }

            final boolean hasLogging = !noLogging;

            final ImageButton favoriteImageButton = new ImageButton(context);
            favoriteImageButton.setImageResource(R.drawable._favorite);
            favoriteImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            favoriteImageButton.setPadding((int) (25 * scale), 0, (int) ((9000 - ListViewSwipe.menuButtonWidth + 25) * scale), 0);
            // Backgrounds alternate so neighbouring buttons always differ. Info is dark and graph
            // is light, so favorite is dark after a graph button and light directly after info.
            favoriteImageButton.setBackground(hasLogging ? buttonDarkBackground : buttonLightBackground);
            // When the row shows a link, favorites are keyed by the link's ID instead of the
            // variable's. The highlight tint marks a current favorite.
            if (CellHelper.isFavorite(linkingObject != null ? linkingObject.getObjectID() : variableObject.getObjectID(), variableObject.getProxy(), context))
                 favoriteImageButton.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint_highlight));
            else
                 favoriteImageButton.setColorFilter(Theme.getColor(context, R.attr.swipe_image_tint));
            favoriteImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same link-or-variable choice as the tint check above and passes the
                    // button along to CellHelper.
                    CellHelper.addRemoveFavorite(linkingObject != null ? linkingObject : variableObject, variableObject.getProxy(), context, favoriteImageButton);
                }
            });
            swipeButtonContainer.addView(favoriteImageButton, buttonLayoutParams);

        }

        // Runs for every branch: shows pending requests for this row and fills the shared caption,
        // icon and indent. The icon choice can depend on the variable's percentage value.
        CellHelper.managePendingVisualization(view, callbackRequests, rowIndex);
        CellHelper.addGeneralCellInfo(view, variableObject, Helper.objectName(context, variableObject), Helper.checkForAdaptiveIcon(variableObject.getObjectIcon(), variableObject.getPercentageValue()), objectLevel, inflater, context);
        // The tag carries the variable's own object ID, even for rows reached through a link.
        view.setTag(variableObject.getObjectID());

        return view;
    }

    /**
     * Shows a dialog with a single text field prefilled with the value's string form and the
     * cursor placed at the end. OK sends the raw text to requestAction without parsing it here,
     * and Cancel does nothing.
     */
    public static void showTextInput(final Activity context, final IPSVariable variableObject, final int rowIndex) {

        final EditText inputText = new EditText(context);
        inputText.setText(variableObject.getValue().toString());
        inputText.setSelection(variableObject.getValue().toString().length());

        new AlertDialog.Builder(context)
                .setTitle(Helper.objectName(context, variableObject))
                .setView(inputText)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        variableObject.requestAction(inputText.getText().toString(), context, rowIndex);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .show();

    }

    /**
     * Needs a layout with an object_caption view. It shows the profile-formatted value when the
     * variable itself reports a profile, otherwise the raw value's toString().
     */
    public static void addValueToView(View view, IPSVariable variableObject) {

        TextView value = (TextView) view.findViewById(R.id.object_caption);
        if (variableObject.getVariableProfile() != null) {
            value.setText(variableObject.getValueFormatted());
        } else {
            value.setText(variableObject.getValue().toString());
        }

    }

}
