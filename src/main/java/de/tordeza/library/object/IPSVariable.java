/*
 * Models a variable: its type, current value, update and change times, lock flag, and both
 * standard and custom profile and action settings. A non-empty custom profile or a non-zero custom
 * action overrides the standard one. The profile, looked up through the proxy, drives the icon,
 * the formatted text and a 0 to 100 percentage, with type-based fallbacks when no usable profile
 * exists. requestAction sends a new value through the proxy, broadcasts any non-empty result text
 * as a local alert, then forwards the result to the callback set by setRequestCallback. Messages
 * 10603 to 10605 update the value and settings before the base handler runs.
 */
package de.tordeza.library.object;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordeza.library.R;
import de.tordeza.library.http.IPSMessage;
import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class IPSVariable extends IPSObject {

    public enum IPSVariableType {vtBoolean, vtInteger, vtFloat, vtString}

    // atributes of ivariable IPS-Interfaces
    private IPSVariableType variableType;
    private Object variableValue;
    private long variableUpdated;
    private long variableChanged;
    private boolean variableIsLocked;

    private String variableProfile;
    private int variableAction;
    private String variableCustomProfile;
    private int variableCustomAction;

    /**
     * Being transient, it is left out of serialization and is null after deserialization.
     * requestAction then simply skips forwarding.
     */
    private transient JsonRpcResponse callback;

    public IPSVariable(IPSProxy proxy, JSONObject json, String reference) {

        super(proxy, json, reference);

        // Every exception is swallowed here, and keys are read in order, so the first failure
        // leaves all later fields unset. For example, a missing "type" also leaves the value null
        // and the lock flag false.
        try {
            variableProfile = json.getJSONObject("data").getString("profile");
            variableAction = json.getJSONObject("data").getInt("action");
            variableCustomProfile = json.getJSONObject("data").getString("customProfile");
            variableCustomAction = json.getJSONObject("data").getInt("customAction");
            // Kept as a plain number and later treated as seconds since 1970 by dateFromEpoch.
            variableUpdated = ((Number) json.getJSONObject("data").get("lastUpdate")).longValue();
            variableChanged = ((Number) json.getJSONObject("data").get("lastChange")).longValue();
            variableType = IPSVariable.IPSVariableType.values()[json.getJSONObject("data").getInt("type")];
            variableValue = json.getJSONObject("data").get("value");
            variableIsLocked = json.getJSONObject("data").getBoolean("isLocked");

        } catch (Exception e) {
        }
    }

    public void setRequestCallback(JsonRpcResponse callback) {
        this.callback = callback;
    }

    @Override
    public String getObjectIcon() {
        String iconName = super.getObjectIcon();

        // The object's own icon wins. Otherwise the profile's icon is used, and "" if there is
        // none.
        if (!iconName.equals("")) return iconName;

        return getProfileIcon();
    }

    public void requestAction(final Object newValue, final Activity context, int progressBarRef) {
        // The callback field is read when the answer arrives, not when the request is sent. A
        // callback set in between therefore still receives the result.
        proxy.executeCommand(getProfileAction(), this.objectID, progressBarRef, newValue, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object result) {
                String message = (String) result;

                // The result is cast to String. Only text that is non-empty after trimming is
                // broadcast, as an alert titled with this variable's name.
                if (!message.trim().equals("")) {
                    Intent localIntent = new Intent("ipsLocalBroadcastReceiver");
                    localIntent.putExtra("BroadcastingAlert", true);
                    localIntent.putExtra("title", IPSVariable.this.objectName);
                    localIntent.putExtra("message", message);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                }

                if (IPSVariable.this.callback != null) {
                    IPSVariable.this.callback.requestDidSucceed(request, result);
                }
            }

            @Override
            public void requestDidFail(JsonRpcRequest request, int status, String error) {
                if (IPSVariable.this.callback != null) {
                    IPSVariable.this.callback.requestDidFail(request, status, error);
                }
            }
        });

    }

    public String getProfileName() {
        // The custom profile wins when non-empty. If custom is "" and the standard profile is "P",
        // the result is "P". If both are empty, the result is "".
        if (!variableCustomProfile.equals("")) {
            return variableCustomProfile;
        } else if (!variableProfile.equals("")) {
            return variableProfile;
        }

        return "";
    }

    public boolean hasProfile() {
        return !getProfileName().equals("");
    }

    String getProfileIcon() {

        // Each failed check returns "": no profile name, a lookup error, an unknown profile, or a
        // profile type that differs from the variable type. After that, the current value's
        // association icon comes first, then the profile's own icon.
        if (!hasProfile()) return "";

        IPSVariableProfile profile;

        try {

            profile = proxy.getProfile(getProfileName());
            if (profile == null) return "";
        } catch (Exception e) {
            return "";
        }

        if (profile.getProfileType() != variableType) return "";

        IPSVariableProfileAssociation association = profile.getAssociation(variableValue);

        if (association != null && !association.icon.equals("")) return association.icon;

        if (!profile.getObjectIcon().equals("")) return profile.getObjectIcon();

        return "";
    }

    public int getProfileAction() {
        // A non-zero custom action wins. If both actions are 0, the result is 0.
        if (variableCustomAction != 0) return variableCustomAction;

        if (variableAction != 0) return variableAction;

        return 0;
    }

    public boolean hasAction() {
        int action = this.getProfileAction();

        // Only IDs of 10000 or more count. An action ID of 9999 gives false even though
        // getProfileAction returns it.
        return action >= 10000;
    }

    public String getValueFormatted(Object value) {

        // Without a profile, floats are formatted by a default-locale DecimalFormat and all other
        // types by toString.
        if (!hasProfile()) {
            switch (variableType) {
                case vtFloat:
                    return (new DecimalFormat()).format(value);
                case vtInteger:
                case vtBoolean:
                case vtString:
                default:
                    return value.toString();
            }
        } else {
            if (getProfileName() == null) {
                return "[Invalid profile]";
            }
            IPSVariableProfile profile;
            try {
                profile = proxy.getProfile(getProfileName());
            } catch (Exception e) {
                // A lookup exception returns null rather than a bracketed message, so callers must
                // handle null.
                return null;
            }

            if (profile == null) {
                return "[Invalid profile]";
            }

            if (profile.getProfileType() != variableType) {
                return "[Invalid profile type]";
            }

            return profile.getValueFormatted(value);
        }
    }

    @Override
    public String toString() {

        return getValueFormatted(variableValue);
    }

    public Object getValue() {
        return variableValue;
    }

    public String getValueFormatted() {

        return getValueFormatted(variableValue);
    }

    public double getPercentageValue() {
        // The profile is used only if the proxy holds it. Otherwise booleans give 0 or 100,
        // strings give -1, and numbers are clamped directly, so 150 becomes 100 and -3 becomes 0.
        if (hasProfile() && proxy.hasProfile(getProfileName())) {
            return getProfilePercentageValue();
        }

        if (variableType == IPSVariableType.vtBoolean) {
            return (boolean) variableValue ? 100.0 : 0.0;
        }

        if (variableType == IPSVariableType.vtString) {
            return -1;
        }

        float percentage = ((Number) variableValue).floatValue();
        if (percentage < 0) {
            percentage = 0;
        }
        if (percentage > 100) {
            percentage = 100;
        }

        return percentage;
    }

    public double getProfilePercentageValue() {
        // Expects the proxy to hold the profile, as getPercentageValue checks before calling this.
        IPSVariableProfile profile = proxy.getProfile(getProfileName());

        if (profile.getProfileName().equals("~UnixTimestamp")) {
            Calendar cal = Calendar.getInstance();
            // The value is cast to int seconds and scaled to milliseconds. The server time zone is
            // applied when one is configured.
            cal.setTimeInMillis(Long.valueOf((int) variableValue) * 1000);
            if (!proxy.getConfigurator().getConnection().getServerTimeZone().equals(""))
                cal.setTimeZone(TimeZone.getTimeZone(proxy.getConfigurator().getConnection().getServerTimeZone()));
            // Maps the time of day onto 0 to 100, because 1440 minutes divided by 14.4 gives 100.
            // For example, 18:00 is 1080 minutes, which gives 75.
            double val = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            return val / 14.4;
        }

        if (variableType == IPSVariableType.vtString) {
            return -1;
        }

        double val;

        if (variableType == IPSVariableType.vtBoolean) {
            val = (boolean) variableValue ? 100.0 : 0.0;
        } else {
            // Scales the value into the profile range. With min 0 and max 50, a value of 20 gives
            // 40. A zero span returns -1 to avoid dividing by zero.
            val = ((Number) variableValue).floatValue() - profile.getMinValue();
            double span = profile.getMaxValue() - profile.getMinValue();
            if (span == 0) {
                return -1;
            } else {
                val = 100.0 * val / span;
                if (val < 0) {
                    val = 0;
                }
                if (val > 100) {
                    val = 100;
                }
            }
        }

        // Names starting with these prefixes are inverted, and a ".Reversed" suffix inverts again.
        // So "~Battery.Reversed" turns 40 into 60 and back into 40.
        if (profile.getProfileName().startsWith("~Alert") || profile.getProfileName().startsWith("~Battery") || profile.getProfileName().startsWith("~Window")) {
            val = 100.0 - val;
        }

        if (profile.getProfileName().endsWith(".Reversed")) {
            val = 100.0 - val;
        }

        return val;
    }

    public IPSVariableType getVariableType() {
        return this.variableType;
    }

    /**
     * Builds an association from the given fields by way of a JSON object. Put errors are ignored,
     * leaving those keys absent.
     */
    private IPSVariableProfileAssociation getProfileAssociation(double value, String name, String icon, int color) {
        JSONObject json = new JSONObject();
        try {
            json.put("value", value);
            json.put("name", name);
            json.put("icon", icon);
            json.put("color", color);
        } catch (JSONException e) {
            //do nothing
        }

        return new IPSVariableProfileAssociation(json);
    }

    public void setVariableType(int type) {
        this.variableType = IPSVariableType.values()[type];
    }

    public void setVariableValue(Object value) {
        this.variableValue = value;
    }

    public void processMessage(IPSMessage message) {

        try {
            switch (message.message) {
                case 10603: // value updated
                    this.variableValue = message.data.get(0);
                    // Argument 0 is the new value, argument 1 a changed flag and argument 3 the
                    // time; argument 2 is not read. A failed read after the value is set leaves
                    // both times unchanged.
                    if (message.data.getBoolean(1)) {
                        variableChanged = message.data.getInt(3);
                    }
                    this.variableUpdated = message.data.getInt(3);
                    break;
                case 10604: // profile changed
                    // The profile fields are set directly only if both names are known profiles.
                    // Otherwise the snapshot is renewed.
                    if (proxy.hasProfile(message.data.getString(0)) && proxy.hasProfile(message.data.getString(1))) {
                        this.variableCustomProfile = message.data.getString(0);
                        this.variableProfile = message.data.getString(1);
                    } else {
                        proxy.renewSnapshotEx();
                    }
                    break;
                case 10605: // action changed
                    // The custom action is taken from argument 0 and the standard action from
                    // argument 1.
                    this.variableCustomAction = message.data.getInt(0);
                    this.variableAction = message.data.getInt(1);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
        }

        super.processMessage(message);
    }

    public String getVariableProfile() {
        return variableProfile;
    }

    public String getVariableUpdated(Context context) {
        // A time of 0 or less means the value was never set, and returns the localized "never"
        // string.
        return (this.variableUpdated > 0) ? dateFromEpoch(this.variableUpdated) : context.getResources().getString(R.string.variable_never);
    }

    public String getVariableChanged(Context context) {
        return (this.variableChanged > 0) ? dateFromEpoch(this.variableChanged) : context.getResources().getString(R.string.variable_never);
    }

    // Formats a unix timestamp, in the server's time zone if one is set
    private String dateFromEpoch(long timestamp) {
        // The timestamp is in seconds, so it is multiplied by 1000 for Date.
        Date date = new Date(timestamp * 1000);
        // The pattern yields day, month and year, then hours and minutes on a 24-hour clock, using
        // the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.y, HH:mm", Locale.getDefault());
        if (!proxy.getConfigurator().getConnection().getServerTimeZone().equals("")) {
            sdf.setTimeZone(TimeZone.getTimeZone(proxy.getConfigurator().getConnection().getServerTimeZone()));
        }
        return sdf.format(date);
    }

}
