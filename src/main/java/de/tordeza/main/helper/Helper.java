/*
 * Static helpers for an Android client, grouped around four jobs: sizing text and icons for the
 * screen, turning colour and weekday values into display form, styling action bars, pickers and
 * menu icons, and keeping server connections as JSON in the default SharedPreferences under "data"
 * and "ActiveConfigurator". Connection writers read through getConnectionsFromContext, which first
 * moves data from an older preferences file, then change the items and write the whole array back.
 * objectName builds readable names for IPS objects, and getObjectLocation joins those names into a
 * parent path. daysToString relies on bitToName and bitvalueFromMinMax, and getDays guards it
 * against an empty mask.
 */
package de.tordeza.main.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.library.object.IPSLink;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.library.server.ServerConnectionItem;
import de.tordeza.mobile.BuildConfig;
import de.tordeza.mobile.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state, so every method can be called from any screen in any order, apart from the
 * preference data the connection methods share.
 */
public final class Helper {
    /**
     * Maps the device's densityDpi to a resource bucket suffix. The in-between densities 560 and
     * 400 round down into the xxxhdpi and xxhdpi buckets, and TV density counts as hdpi. Any value
     * without a case, such as 420 or 280, falls back to "xhdpi".
     */
    public static String getDensityQualifier(Activity activity)
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        switch(dm.densityDpi)
        {
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_TV:
                return "hdpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            default:
                return "xhdpi";
        }
    }

    /**
     * Finds the smallest font size, stepping one dp at a time from 6 to 383, at which the "|"
     * glyph is as tall as the given fraction of height. It returns that size in pixels. For
     * example, height 100 and percentage 0.5 give a 50 px target. If no size reaches the target,
     * the loop runs out with foundmax at 384, and 384 × density is returned.
     */
    public static float maxFontSizeForHeight(Context context, float height, float percentage)
    {
        height = percentage * height;
        float density = context.getResources().getDisplayMetrics().density;
        float foundmax;
        Rect textBounds = new Rect();
        Paint paint = new Paint();
        // Stops at the first size whose glyph height reaches the target height
        for (foundmax = 6; foundmax < 384; foundmax++)
        {
            paint.setTextSize((foundmax) * density);
            paint.getTextBounds("|", 0, 1, textBounds);
            textBounds.right = (int) (textBounds.left + paint.measureText("|"));
            // Only the glyph height decides the break, so the width set on the line above has no
            // effect on which size is chosen.
            if (textBounds.height() >= height)
            {
                break;
            }
        }

        // foundmax counts in dp, so multiplying by density gives the pixel size that the last
        // setTextSize used.
        return foundmax * density;
    }

    /**
     * Measures text at the given pixel size and centres that box inside rect. The left and top of
     * the result are the centred origin, while right and bottom hold the measured width and line
     * height (descent minus ascent), not absolute edges. For example, a rect 200 wide with text 80
     * wide gives left = rect.left + 60 and right = 80.
     */
    public static RectF getRectForTextWithFontSize(RectF rect, String text, float fontsize)
    {
        Paint p = new Paint();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(fontsize);

        RectF bounds = new RectF(rect);
        bounds.right = p.measureText(text, 0, text.length());
        bounds.bottom = p.descent() - p.ascent();
        bounds.left += (rect.width() - bounds.right) / 2.0f;
        bounds.top += (rect.height() - bounds.bottom) / 2.0f;

        return bounds;
    }

    /**
     * Approximates the RGB colour of a colour temperature in Kelvin using piecewise curve fits per
     * channel, each clamped to 0–255. The split points 66 and 19 are in hundreds of Kelvin, so
     * 6600 K is where red and blue reach full strength.
     */
    public static int cctToColor(int colorTemp)
    {
        // The division is done on ints before widening, so the hundreds are truncated: 6599
        // becomes 65.0, not 65.99.
        double temperature = colorTemp / 100;

        //Calculate red
        double red;
        if (temperature <= 66)
        {
            red = 255;
        }
        else
        {
            // Above 6600 K red falls off as a power curve of the distance from 6000 K.
            red = temperature - 60;
            red = 329.698727446 * (Math.pow(red, -0.1332047592));
            red = Math.max(Math.min(red, 255), 0);
        }


        //Calculate green
        double green;
        if (temperature <= 66)
        {
            // Green follows a log curve below the split. At temperature 10 (1000 K) this gives
            // 99.47 × ln 10 − 161.12 ≈ 67.9, which becomes 67 after the cast. A temperature of 0
            // gives log(0) = −Infinity, which the clamp turns into 0.
            green = temperature;
            green = 99.4708025861 * Math.log(green) - 161.1195681661;
            green = Math.max(Math.min(green, 255), 0);
        }
        else
        {
            green = temperature - 60;
            green = 288.1221695283 * (Math.pow(green, -0.0755148492));
            green = (Math.max(Math.min(green, 255), 0));
        }


        //calculate blue
        double blue;
        if (temperature >= 66)
        {
            blue = 255;
        }
        else if (temperature <= 19)
        {
            blue = 0;
        }
        else
        {
            blue = temperature - 10;
            blue = 138.5177312231 * Math.log(blue) - 305.0447927307;
            blue = Math.max(Math.min(blue, 255), 0);
        }

        // The int casts truncate each clamped channel, and alpha is always fully opaque.
        return Color.argb(255, (int) red, (int) green, (int) blue);
    }

    /**
     * Does a linear search for the first element whose key, read as a string, equals value, and
     * returns that element. An empty JSONObject stands for "not found". If any element is not an
     * object, getJSONObject throws, the catch ends the whole search, and the empty object is
     * returned even when a later element would have matched.
     */
    public static JSONObject findObjectValueInArray(JSONArray array, String key, String value)
    {
        try
        {
            for(int i = 0; i < array.length(); i++)
            {
                if(array.getJSONObject(i).optString(key).equals(value))
                {
                    return array.getJSONObject(i);
                }
            }
        }
        catch (JSONException e) { }

        return new JSONObject();
    }

    /**
     * Days are single bits in a weekly mask, from Monday = 1 to Sunday = 64. Only a single-bit
     * value gets a localized name. Combined masks, zero and other values come back as their
     * decimal number.
     */
    public static String bitToName(int bit, boolean isAbbreviation, Context context) {
        switch (bit) {

            case 1:
                return context.getString(isAbbreviation ? R.string.event_monday_short : R.string.event_monday);

            case 2:
                return context.getString(isAbbreviation ? R.string.event_tuesday_short : R.string.event_tuesday);

            case 4:
                return context.getString(isAbbreviation ? R.string.event_wednesday_short : R.string.event_wednesday);

            case 8:
                return context.getString(isAbbreviation ? R.string.event_thursday_short : R.string.event_thursday);

            case 16:
                return context.getString(isAbbreviation ? R.string.event_friday_short : R.string.event_friday);

            case 32:
                return context.getString(isAbbreviation ? R.string.event_saturday_short : R.string.event_saturday);

            case 64:
                return context.getString(isAbbreviation ? R.string.event_sunday_short : R.string.event_sunday);
        }

        return String.valueOf(bit);
    }

    /**
     * Adds every power of two from min up to max by doubling, which builds the mask of a
     * continuous day range. For example, min 2 and max 16 give 2 + 4 + 8 + 16 = 30 (Tuesday to
     * Friday). min must be positive, because with 0 the counter never grows and the loop never
     * ends.
     */
    public static int bitvalueFromMinMax(int min, int max)
    {
        int value = 0;
        for (int i = min; i <= max; i *= 2)
        {
            value += i;
        }
        return value;
    }

    /**
     * The first pass records the lowest set day bit (from), the highest (to) and how many bits are
     * set. Only bits 1 to 64 count, so higher bits affect just the range test below.
     */
    public static String daysToString(int days, Context ctx) {
        int length = 0;
        int from = 0;
        int to = 0;

        for (int i = 1; i <= 64; i *= 2) {
            if ((days & i) != 0) {

                if (from == 0) {
                    from = i;
                }

                if (from > 0) {
                    to = i;
                }

                length++;
            }
        }

        String dateDays = "";

        // A lone day is shown by its full name. days must not be 0, because from would stay 0 and
        // bitvalueFromMinMax(0, 0) would never return. getDays screens out that case.
        if (length == 1) {
            dateDays = bitToName(from, false, ctx);
        } else {
            //Check if days are from from to
            int testdays = bitvalueFromMinMax(from, to);
            if (testdays == days) {
                dateDays = String.format("%s - %s", bitToName(from, false, ctx), bitToName(to, false, ctx));

            } else {

                for (int i = 1; i <= 64; i *= 2) {
                    if ((days & i) != 0) {
                        // The list joins names with ", " in week order and switches to short names
                        // once more than three days are set. Three days stay full, four or more
                        // are abbreviated.
                        dateDays = String.format("%s%s%s", dateDays, (dateDays.length() > 0 ? ", " : ""), bitToName(i, length > 3, ctx));

                    }
                }
            }
        }

        return dateDays;
    }

    /**
     * Keeps only the low 24 bits as RGB and forces full alpha. For example, 0xFF8000 becomes
     * opaque orange, and any bits above 0x00FFFFFF are discarded.
     */
    public static int intToColor(int color) {
        return android.graphics.Color.rgb((color >> 16) & 0xff, (color >> 8) & 0xff, (color >> 0) & 0xff);
    }

    /**
     * Fills an action bar inside view that has a title, a left button and two right buttons. The
     * left button shows only when both its icon and listener are given, and the title is then
     * centred in the parent. Otherwise the button is hidden, and the title is centred vertically
     * with its left, top and bottom padding cleared. The right button is always given an icon and
     * listener. The secondary one is made visible only when both are supplied, and otherwise keeps
     * the visibility from the layout.
     */
    public static void setActionBar(View view, final String title, int leftButtonIcon, int rightButtonIcon, int secondaryRightButtonIcon, View.OnClickListener leftButtonListener, View.OnClickListener rightButtonListener, View.OnClickListener secondaryRightButtonListener) {
        TextView actionbarTitle = view.findViewById(R.id.actionbar_title);
        actionbarTitle.setText(title);
        // The rules are added to the title's existing layout params and applied back afterwards.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionbarTitle.getLayoutParams();
        if (leftButtonIcon != 0 && leftButtonListener != null) {
            ((ImageButton) view.findViewById(R.id.menuitem_left)).setImageResource(leftButtonIcon);
            view.findViewById(R.id.menuitem_left).setOnClickListener(leftButtonListener);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

        } else {
            view.findViewById(R.id.menuitem_left).setVisibility(View.GONE);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            actionbarTitle.setPadding(0, 0, actionbarTitle.getPaddingRight(), 0);
        }
        actionbarTitle.setLayoutParams(params);

        ((ImageButton) view.findViewById(R.id.menuitem_right)).setImageResource(rightButtonIcon);
        view.findViewById(R.id.menuitem_right).setOnClickListener(rightButtonListener);

        // Add a secondary right button
        if (secondaryRightButtonIcon != 0 && secondaryRightButtonListener != null) {
            ((ImageButton) view.findViewById(R.id.menuitem_right_secondary)).setImageResource(secondaryRightButtonIcon);
            view.findViewById(R.id.menuitem_right_secondary).setOnClickListener(secondaryRightButtonListener);
            view.findViewById(R.id.menuitem_right_secondary).setVisibility(View.VISIBLE);
        }

        // One listener dims any of the three buttons to half opacity while pressed and restores it
        // on release, cancel or outside touches.
        View.OnTouchListener imageTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // PRESSED
                        view.setAlpha(0.5f);
                        break;
                    // ACTION_UP falls through into the reset cases, so the alpha is set back to 1
                    // either way.
                    case MotionEvent.ACTION_UP:
                        // RELEASED
                        view.setAlpha(1.0f);
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        // RESET ALL
                        view.setAlpha(1.0f);
                        break;
                }
                // Returning false leaves the event unconsumed, so the button still gets its normal
                // click handling and the OnClickListener set above fires.
                return false;
            }
        };

        // Dim the buttons while they are pressed
        view.findViewById(R.id.menuitem_left).setOnTouchListener(imageTouchListener);
        view.findViewById(R.id.menuitem_right).setOnTouchListener(imageTouchListener);
        view.findViewById(R.id.menuitem_right_secondary).setOnTouchListener(imageTouchListener);
    }

    /**
     * Inflates the certificate-store item into menu, applies the visibility flag, tints its icon
     * with the action bar title colour, and returns the item so the caller can change it later.
     * The tint only happens on Android 7.0 and newer, as tintIconWithTheme decides.
     */
    public static MenuItem addCertStoreMenuItem(Activity activity, Menu menu, boolean visible)
    {
        activity.getMenuInflater().inflate(R.menu.menuitem_certstore, menu);
        menu.findItem(R.id.certstoreitem).setVisible(visible);

        tintIconWithTheme(activity, menu.findItem(R.id.certstoreitem).getIcon());

        return menu.findItem(R.id.certstoreitem);
    }

    /**
     * Turns an icon name into a drawable resource id: dashes become underscores, letters are
     * lowercased and "_" is prepended. For example, "Light-Bulb" looks up "_light_bulb".
     * getIdentifier returns 0 when no such drawable exists.
     */
    public static int findDrawable(Context ctx, String name)
    {
        name = name.replace("-", "_").toLowerCase();
        return ctx.getResources().getIdentifier("_" + name, "drawable", ctx.getPackageName());
    }

    /**
     * Names not listed in BuildConfig.ADAPTIVE_ICON_LIST are returned unchanged. For listed names,
     * a density equal to a listed value gives "name-<density>". A density strictly between the
     * previous listed value and the next one gives the lower one, with 100 acting as the floor
     * before the first entry. For example, with the list {150, 300} and a density of 200, the
     * result is "name-150". A density of 400, or one of 100 or below, returns the plain name. The
     * interval test relies on the densities being listed in ascending order.
     */
    public static String checkForAdaptiveIcon(String name, double defaultDensity)
    {
        if(!BuildConfig.ADAPTIVE_ICON_LIST.containsKey(name))
        {
            return name;
        }

        int lastdensity = 100;
        String returnstring = "";
        for (double density:BuildConfig.ADAPTIVE_ICON_LIST.get(name))
        {
            if(defaultDensity == density)
            {
                returnstring = String.format("%s-%d", name, (int)density);
            }
            else if (defaultDensity < density && defaultDensity > lastdensity)
            {
                returnstring = String.format("%s-%d", name, lastdensity);
            }
            // lastdensity follows the previous list entry, so each step compares against the gap
            // between two neighbouring densities.
            lastdensity = (int)density;
        }

        return !returnstring.equals("") ? returnstring : name;
    }

    /**
     * Finds the day, month and year spinners through the platform's internal ids in the "android"
     * package. Any spinner that is not found, for example in a calendar-style picker, is skipped.
     * Each view that is found is cast to NumberPicker.
     */
    public static void setDatePickerTextColor(DatePicker picker,int color)
    {
        View dayPicker = picker.findViewById(Resources.getSystem().getIdentifier("day", "id","android"));
        View monthPicker = picker.findViewById(Resources.getSystem().getIdentifier("month", "id","android"));
        View yearPicker = picker.findViewById(Resources.getSystem().getIdentifier("year", "id","android"));
        if (dayPicker != null) {
            setNumberPickerTextColor((NumberPicker) dayPicker, color);
        }
        if (monthPicker != null) {
            setNumberPickerTextColor((NumberPicker) monthPicker, color);
        }
        if (yearPicker != null) {
            setNumberPickerTextColor((NumberPicker) yearPicker, color);
        }
    }

    /**
     * Does the same as the date version for the AM/PM, hour and minute spinners of a TimePicker.
     */
    public static void setTimePickerTextColor(TimePicker picker, int color)
    {
        View amPmPicker = picker.findViewById(Resources.getSystem().getIdentifier("amPm", "id","android"));
        View hourPicker = picker.findViewById(Resources.getSystem().getIdentifier("hour", "id","android"));
        View minutePicker = picker.findViewById(Resources.getSystem().getIdentifier("minute", "id","android"));
        if (amPmPicker != null) {
            setNumberPickerTextColor((NumberPicker) amPmPicker, color);
        }
        if (hourPicker != null) {
            setNumberPickerTextColor((NumberPicker) hourPicker, color);
        }
        if (minutePicker != null) {
            setNumberPickerTextColor((NumberPicker) minutePicker, color);
        }
    }

    /**
     * Recolours both the wheel drawn around the selected value and the edit field that shows it.
     * The wheel paint is a private field reached through reflection. getDeclaredField only
     * searches the runtime class itself, so on a subclass, or a platform without that field, the
     * exception is swallowed before setTextColor runs, and nothing changes.
     */
    public static void setNumberPickerTextColor(NumberPicker picker, int color)
    {
        final int count = picker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = picker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    Field selectorWheelPaintField = picker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(picker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    // The wheel is drawn with that Paint, so invalidate forces a redraw in the new
                    // colour.
                    picker.invalidate();
                }
                catch(NoSuchFieldException | IllegalAccessException | IllegalArgumentException e){
                }
            }
        }
    }

    /**
     * On Android 7.0 and newer, reads the text colour of the device's action bar title style,
     * defaulting to white, and applies it as a colour filter. This works for an ImageButton or a
     * Drawable, and any other object is left alone. On older versions nothing is tinted.
     */
    public static void tintIconWithTheme(Activity activity, final Object icon)
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int[] textColorAttr = new int[]{
                    android.R.attr.textColor
            };

            TypedArray a = activity.obtainStyledAttributes(android.R.style.TextAppearance_DeviceDefault_Widget_ActionBar_Title, textColorAttr);
            int indexOfAttrTextColor = 0;
            int textColor = a.getColor(indexOfAttrTextColor, Color.WHITE);
            // The TypedArray must be recycled after reading, which is why the colour is pulled out
            // before the instanceof checks.
            a.recycle();

            if(icon instanceof ImageButton)
            {
                ((ImageButton)icon).setColorFilter(textColor);
            }
            if(icon instanceof Drawable)
            {
                ((Drawable)icon).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Resolves a theme attribute and uses its raw data as the tint. This gives a colour only when
     * the attribute resolves to a plain colour value, not a reference such as a colour state list.
     * ImageButton and Drawable are handled as in tintIconWithTheme, but without the version check.
     */
    public static void tintIcon(Context context, Object icon, int attrRef)
    {
        TypedValue typedValue = new TypedValue();

        context.getTheme().resolveAttribute(attrRef, typedValue, true);
        int color = typedValue.data;

        if(icon instanceof ImageButton)
        {
            ((ImageButton)icon).setColorFilter(color);
        }
        if(icon instanceof Drawable)
        {
            ((Drawable)icon).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Loads the saved server connections from the default preferences, under "data". When that key
     * is missing, data from the older preferences file is copied over first, and each old
     * connection is given a newly generated serverID. The old file is cleared whether or not the
     * copy worked, so old data that is not valid JSON is dropped. Returns an empty list when
     * nothing is stored or parsing fails.
     */
    public static ArrayList<ServerConnectionItem> getConnectionsFromContext(Activity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ArrayList<ServerConnectionItem> connections = new ArrayList<>();

        // Check for old stored data and convert if needed

        if (!prefs.contains("data"))
        {
            SharedPreferences preferences = activity.getSharedPreferences("de.tordeza.main.RootActivity", Context.MODE_PRIVATE);

            if(preferences.contains("data"))
            {
                SharedPreferences.Editor editor = prefs.edit();

                try
                {
                    JSONArray oldConnections = new JSONArray(preferences.getString("data", ""));
                    for(int i = 0; i < oldConnections.length(); i++)
                    {
                        JSONObject connection = oldConnections.getJSONObject(i);
                        // Add new ServerID
                        connection.put("serverID", UUID.randomUUID().toString());
                        oldConnections.put(i, connection);
                    }
                    editor.putString("data", oldConnections.toString());
                    // commit writes before the contains check further down, so the migrated array
                    // is read back in the same call.
                    editor.commit();

                }
                catch (JSONException e) { }
            }

            // Clear old preferences
            preferences = activity.getSharedPreferences("de.tordeza.main.RootActivity", Context.MODE_PRIVATE);
            preferences.edit().clear().apply();
        }

        if(prefs.contains("data"))
        {
            try
            {
                JSONArray connectionData = new JSONArray(prefs.getString("data", ""));
                connections = ServerConnectionItem.deserializeConnections(connectionData);
            }
            catch (JSONException e) { }
        }

        return connections;
    }

    /**
     * Returns null when no active configurator is stored, and also when the stored JSON cannot be
     * parsed, because returnItem keeps its null value.
     */
    public static ServerConfiguratorItem getActiveConfiguratorFromContext(Activity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if(!prefs.contains("ActiveConfigurator"))
        {
            return null;
        }
        ServerConfiguratorItem returnItem = null;

        try
        {
            JSONObject configuratorData = new JSONObject(prefs.getString("ActiveConfigurator", ""));
            returnItem = ServerConfiguratorItem.deserializeConfigurator(configuratorData, null);
        }
        catch (JSONException e) { }

        return returnItem;
    }

    /**
     * Replaces any stored active configurator with the serialized item. apply writes in the
     * background, while the in-memory preferences update at once.
     */
    public static void setActiveConfiguratorToContext(Activity activity, ServerConfiguratorItem item)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();

        JSONObject configuratorData = ServerConfiguratorItem.serializeConfigurator(item,true);

        editor.putString("ActiveConfigurator", configuratorData.toString());
        editor.apply();
    }

    /**
     * Rewrites the stored connection list after copying only the time zone and device token into
     * every stored entry that has the same serverID and host. Other fields of connection are
     * ignored. With no match, the list is written back unchanged. Reading through
     * getConnectionsFromContext may first run the migration.
     */
    public static void updateConnection(Activity activity, ServerConnectionItem connection)
    {
        ArrayList<ServerConnectionItem> connections = getConnectionsFromContext(activity);

        for (ServerConnectionItem serverConnection: connections)
        {
            if(serverConnection.getServerID().equals(connection.getServerID()) && serverConnection.getHost().equals(connection.getHost()))
            {
                serverConnection.setServerTimeZone(connection.getServerTimeZone());
                serverConnection.setServerDeviceToken(connection.getServerDeviceToken());
            }
        }

        // Save connections
        JSONArray data =  ServerConnectionItem.serializeConnections(connections);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("data", data.toString());
        editor.apply();
    }

    /**
     * Copies the password and its save flag from configurator into the matching configurator of
     * the matching connection. A match needs the same serverID and host on the connection and the
     * same configurator ID. The whole list is then written to "data" with commit. When the caller
     * passes its own list, that list replaces what was stored. With null, the stored list is
     * loaded and updated.
     */
    public static void savePasswordConnection(Activity activity, ArrayList<ServerConnectionItem> connections, ServerConfiguratorItem configurator)
    {
        if(connections == null)
        {
            // get old connections
            connections = Helper.getConnectionsFromContext(activity);
        }

        // replace password
        for (ServerConnectionItem connectionItem:connections)
        {
            for (ServerConfiguratorItem item:connectionItem.getConfigurators())
            {
                if(connectionItem.getServerID().equals(configurator.getConnection().getServerID()) && connectionItem.getHost().equals(configurator.getConnection().getHost()))
                {
                    if(item.getID() == configurator.getID())
                    {
                        try
                        {
                            item.setPassword(configurator.getPassword());
                            item.setSavePassword(configurator.canSavePassword());
                        }
                        catch (Exception e) { }
                    }
                }

            }
        }

        JSONArray data = ServerConnectionItem.serializeConnections(connections);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("data", data.toString());
        editor.commit();
    }

    /**
     * Returns the first configurator with configuratorID under any connection whose device token
     * equals token. If one connection with that token lacks the ID, later connections with the
     * same token are still searched. Returns null when nothing matches.
     */
    public static ServerConfiguratorItem findConfiguratorWithToken(ArrayList<ServerConnectionItem> connections, String token, int configuratorID)
    {
        for (ServerConnectionItem connection:connections)
        {
            if(connection.getServerDeviceToken().equals(token))
            {
                for (ServerConfiguratorItem configurator:connection.getConfigurators())
                {
                    if(configurator.getID() == configuratorID)
                    {
                        return configurator;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A zero mask maps to the generic day string, so daysToString never receives 0, which it could
     * not handle.
     */
    public static String getDays(int days, Context context)
    {
        return days == 0 ? context.getString(R.string.event_day): daysToString(days, context);
    }

    /**
     * Link and event names that contain the object's own ID are treated as generated names and
     * replaced with something readable. The test is a substring match, so any name containing the
     * ID's digits qualifies. Other object types, and names without the ID, are returned as stored.
     */
    public static String objectName(Context context, IPSObject object)
    {
        switch (object.getObjectType())
        {
            case otCategory:
            case otInstance:
            case otVariable:
            case otScript:
            case otMedia:
                return object.getObjectName();
            case otLink:
            {
                // Get name of target Object if no name is given
                if(object.getObjectName().contains(String.valueOf(object.getObjectID())))
                {
                    IPSProxy proxy = object.getProxy();

                    // Objects of type otLink are cast to IPSLink to reach their target. A link
                    // pointing to another link is resolved recursively, and a target missing from
                    // the proxy keeps the link's own name.
                    IPSLink linkObject = (IPSLink)object;
                    if(proxy.hasObject(linkObject.getTargetID()))
                    {
                        return objectName(context, object.getProxy().getObject(linkObject.getTargetID()));
                    }
                }
                return object.getObjectName();
            }
            case otEvent:
            {
                IPSEvent eventObject = (IPSEvent)object;
                String eventName = object.getObjectName();

                // For example, an event named "Event 12345" with ID 12345, a cyclic minute type
                // and a value of 5 returns event_every_minute formatted with 5.
                if(eventName.contains(String.valueOf(eventObject.getObjectID())))
                {
                    if(eventObject.getEventType() == IPSEvent.IPSEventType.etCyclic)
                    {
                        switch (eventObject.getCyclicTimeType())
                        {
                            case cttSecond:
                                return context.getString(R.string.event_every_second, eventObject.getCyclicTimeValue());
                            case cttMinute:
                                return context.getString(R.string.event_every_minute, eventObject.getCyclicTimeValue());
                            case cttHour:
                                return context.getString(R.string.event_every_hour, eventObject.getCyclicTimeValue());
                            case cttOnce:
                                switch (eventObject.getCyclicDateType())
                                {
                                    case cdtNone:
                                        return context.getString(R.string.event_daily);
                                    case cdtOnce:
                                        return context.getString(R.string.event_once);
                                    case cdtDay:
                                        return context.getString(R.string.event_daily_every_days, eventObject.getCyclicDateValue());
                                    case cdtWeek:
                                        if(eventObject.getCyclicDateDay() == 0)
                                        {
                                            return context.getString(R.string.event_weekly_every_weeks_no_day, eventObject.getCyclicDateValue());
                                        }
                                        return context.getString(R.string.event_weekly_every_weeks, eventObject.getCyclicDateValue(), getDays(eventObject.getCyclicDateDay(), context));

                                    case cdtMonth:
                                        // The month text takes the day value first, then the
                                        // weekday text from getDays, then the month interval, in
                                        // the order the format string expects.
                                        return context.getString(R.string.event_montly_every_months, eventObject.getCyclicDateDayValue(), getDays(eventObject.getCyclicDateDay(),context),  eventObject.getCyclicDateValue());
                                    case cdtYear:
                                        return context.getString(R.string.event_yearly);
                                    default:
                                        break;
                                }
                            // An unknown date type breaks out of the inner switch, falls into this
                            // default and leaves the outer one, so the event's stored name is
                            // returned.
                            default:
                                break;
                        }
                    }
                    else if(eventObject.getEventType() == IPSEvent.IPSEventType.etSchedule)
                    {
                        // Schedule events get one fixed text, and every type other than cyclic or
                        // schedule gets the unsupported text.
                        return context.getString(R.string.event_schedule);
                    }
                    else
                    {
                        return context.getString(R.string.event_unsupported_type);
                    }
                }

                return eventName;
            }
            default:
                return object.getObjectName();
        }
    }

    /**
     * Builds a backslash-separated path of the parents' display names, listed from the top down.
     * It leaves out both the object itself and the root. For example, an object under root > House
     * > Kitchen gives "House\Kitchen". An unknown objectID, or an object directly under the root,
     * gives an empty string.
     */
    public static String getObjectLocation(Context ctx, IPSProxy proxy, int objectID)
    {
        // Loop through parents to generate a location string
        ArrayList<String> locationList = new ArrayList<>();

        IPSObject currentObject = proxy.getObject(objectID);

        if(currentObject != null)
        {
            currentObject = proxy.getObject(currentObject.getParentID());
            // The climb stops at the root or at a parent the proxy does not know, so a partly
            // loaded tree still yields a shorter path.
            while(currentObject != null && currentObject.getObjectID() != proxy.getRootID())
            {
                locationList.add(objectName(ctx, currentObject));
                currentObject = proxy.getObject(currentObject.getParentID());
            }
        }

        Collections.reverse(locationList);
        return TextUtils.join("\\", locationList);
    }

    /**
     * Decodes a base64 document into the cache's "mediafiles" folder and asks another app to
     * display it. The folder is emptied first, so only the latest document stays cached.
     * documentName must have a "." after its last "/", since substring fails otherwise. For
     * example, "docs/report.pdf" gives the name "report", the extension ".pdf" and the type
     * application/pdf.
     */
    public static void saveAndOpenDocument(Context ctx, String documentAsBase64, String documentName)
    {
        // Handle cached files
        File mediaDirectory = new File(ctx.getCacheDir(), "mediafiles");
        if(mediaDirectory.exists())
        {
            for (File file:mediaDirectory.listFiles())
            {
                file.delete();
            }
        }
        else
        {
            mediaDirectory.mkdir();
        }

        String fileName = documentName.substring(documentName.lastIndexOf("/") + 1, documentName.lastIndexOf("."));
        String fileExtension = documentName.substring(documentName.lastIndexOf("."));
        String mimetype = "";

        // The MIME type comes only from this table of extensions, which is case-sensitive. ".PDF"
        // or any extension not listed leaves mimetype empty.
        switch (fileExtension) {
            case ".doc":
                mimetype = "application/msword";
                break;
            case ".docx":
                mimetype = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                break;
            case ".pdf":
                mimetype = "application/pdf";
                break;
            case ".xls":
                mimetype = "application/vnd.ms-excel";
                break;
            case ".xlsx":
                mimetype = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case ".txt":
                mimetype = "text/plain";
                break;
        }

        byte[] mediaByteArray = Base64.decode(documentAsBase64, Base64.DEFAULT);
        File outputFile = new File(String.format("%s/mediafiles/%s%s", ctx.getCacheDir(), fileName, fileExtension));
        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(outputFile);
        }
        catch (FileNotFoundException ignored) { }

        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        try {
            bufferedOutputStream.write(mediaByteArray);
        } catch (IOException ignored) {
        } finally {
            try {
                bufferedOutputStream.close();
            } catch (IOException ignored) {
            }
        }


        // The authority must match the FileProvider declared for the app, and the provider's paths
        // must cover the cache "mediafiles" folder, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(ctx, String.format("%s.%s", "de.tordeza.mobile", "contentprovider"), outputFile);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The viewing app gets temporary read access to the content URI through this flag, because
        // the cache file is private to this app.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mimetype);

        try
        {
            // The intent carries no new-task flag, and the fallback builds an AlertDialog, so ctx
            // is expected to be an Activity. When no installed app handles the type, an info
            // dialog is shown instead.
            ctx.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            new AlertDialog.Builder(ctx).setTitle(R.string.media_unsupported_media_title).setMessage(R.string.media_unsupported_by_device).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { }
            }).show();
        }
    }

    /**
     * Shows a spinner dialog at once and returns it, so the caller must dismiss it. Back presses
     * and outside taps do not close it, which leaves the neutral cancel button, whose clicks go to
     * onClickListener, as the only way out for the user.
     */
    public static AlertDialog createLoadingDialog(Context context, int title, DialogInterface.OnClickListener onClickListener)
    {
        ProgressBar progress = new ProgressBar(context);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setNeutralButton(R.string.cancel, onClickListener)
                .setCancelable(false).create();

        // The spinner is added with 35 px of top spacing and no other padding, before show, so the
        // dialog opens with it.
        dialog.setView(progress, 0, 35, 0, 0 );
        dialog.show();

        return dialog;
    }
}
