/*
 * Holds one variable display profile read from a JSON description and turns raw variable values
 * into display text. The constructor reads the profile's settings and its associations
 * (value-to-name mappings). processMessage later applies change messages to the same fields and
 * list in place. getValueFormatted is the main consumer: with no associations it formats the
 * number or text directly, otherwise it asks getAssociation for the matching entry and uses that
 * entry's name as a format pattern. For numeric profiles getAssociation expects the associations
 * in ascending value order, and each association added by processMessage re-sorts the list to keep
 * that order.
 */
package de.tordeza.library.object;

import de.tordeza.library.http.IPSMessage;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ein Variablenprofil für {@link IPSVariable}
 * <p>
 * Änderungen am Profil erfolgen über {@link IPSMessage}.
 */
public class IPSVariableProfile implements Serializable {

    private IPSVariable.IPSVariableType profileType;
    private String profileName;
    private String icon;
    private String prefix;
    private String suffix;
    private double minValue;
    private double maxValue;
    private double stepSize;
    private int digits;
    private boolean isReadOnly;
    /**
     * Value-to-name mappings. For integer and float profiles the lookup in getAssociation relies
     * on ascending value order, and for boolean profiles on the false entry first and the true
     * entry second.
     */
    private List<IPSVariableProfileAssociation> associations;

    public IPSVariableProfile(String name, JSONObject containerObject) {
        profileName = name;

        // A JSONException ends construction at that point. Fields read before it keep their values
        // and the rest keep Java defaults; associations stays null if the failure comes before the
        // list is created.
        try {
            //Lese alle Daten des Profils ein
            profileType = IPSVariable.IPSVariableType.values()[containerObject.getInt("type")];
            icon = containerObject.getString("icon");
            prefix = containerObject.getString("prefix");
            suffix = containerObject.getString("suffix");
            // Casting to Number accepts integer and decimal JSON values alike.
            minValue = ((Number) containerObject.get("minValue")).doubleValue();
            maxValue = ((Number) containerObject.get("maxValue")).doubleValue();
            stepSize = ((Number) containerObject.get("stepSize")).doubleValue();
            digits = containerObject.getInt("digits");
            isReadOnly = containerObject.getBoolean("readOnly");

            /////////// Daten für die Assoziationen

            associations = new ArrayList<>();

            for (int a = 0; a < containerObject.getJSONArray("associations").length(); a++) {
                JSONObject associationObject = containerObject.getJSONArray("associations").getJSONObject(a);
                // Boolean profiles may deliver association values as numbers. Any value above 0
                // becomes true and 0 or below becomes false (1 gives true, 0 gives false), written
                // back into the passed JSON object before the association reads it.
                if (profileType == IPSVariable.IPSVariableType.vtBoolean && associationObject.get("value") instanceof Number) {
                    boolean value = associationObject.getDouble("value") > 0;
                    associationObject.put("value", value);
                }
                // Entries keep their JSON order here; unlike the add case in processMessage, no
                // sort happens.
                associations.add(new IPSVariableProfileAssociation(associationObject));
            }
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Hole den Datentyp des Objektes
     * @return die Datentypenenumeration
     */
    public IPSVariable.IPSVariableType getProfileType() {
        return profileType;
    }

    /**
     * Hole das Icon des Objektes
     * @return Icon als String
     */
    public String getObjectIcon() {
        return icon;
    }

    /**
     * Hole den Namen des Objektes
     * @return Name des Objektes
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * Finds the association that applies to currentValue, or null when there is none. currentValue
     * must fit the profile type: a Boolean for boolean profiles, a Number for integer and float
     * profiles, and any object compared with equals for string profiles.
     */
    public IPSVariableProfileAssociation getAssociation(Object currentValue) {
        if (associations.size() == 0) return null;

        switch (profileType) {
            case vtBoolean:
                if (associations.size() < 2) return null;
                // Takes index 1 for true and index 0 for false, so the false entry must come
                // first; entries beyond the first two are ignored.
                return ((boolean) currentValue) == true ? associations.get(1) : associations.get(0);
            case vtInteger:
                // Scans from the highest entry down and returns the first whose value is at most
                // currentValue, that is, the largest threshold reached. With values 0, 10, 50 and
                // currentValue 30, the entry 50 fails and 10 matches. A value below every entry
                // falls through to null.
                for (int a = associations.size() - 1; a >= 0; a--) {
                    // Thresholds are rounded to whole numbers first, so 9.6 acts as 10.
                    int targetValue = Math.round(((Number)associations.get(a).value).floatValue());
                    float currentValueFloat = ((Number)currentValue).floatValue();
                    if (currentValueFloat >= targetValue)
                        return associations.get(a);
                }
                break;
            case vtFloat:
                // Same downward threshold scan as the integer case but without rounding; the
                // comparison runs in float precision.
                for (int a = associations.size() - 1; a >= 0; a--) {
                    float targetValue = ((Number)associations.get(a).value).floatValue();
                    float currentValueFloat = ((Number)currentValue).floatValue();
                    if (currentValueFloat >= targetValue)
                        return associations.get(a);
                }
                break;
            case vtString:
                // String profiles need an exact equals match, and the first matching entry wins.
                for (int a = 0; a < associations.size(); a++) {
                    if (currentValue.equals(associations.get(a).value))
                        return associations.get(a);
                }
                break;
            default:
                return null;
        }
        return null;
    }

    /**
     * Wraps every formatted result. For example, an empty prefix and the suffix " °C" turn "21"
     * into "21 °C".
     */
    String addPrefixSuffix(String value){
        return prefix + value + suffix;
    }

    /**
     * Builds the display text for currentValue, which must have the Java type that fits the
     * profile type, as in getAssociation.
     */
    String getValueFormatted(Object currentValue) {
        if (associations.size() == 0) {
            switch (profileType) {
                case vtBoolean:
                    if ((boolean) currentValue)
                        return addPrefixSuffix("true");
                    return addPrefixSuffix("false");
                case vtInteger:
                    // A "%" suffix (surrounding spaces ignored) with a positive range shows the
                    // value as a percentage of minValue..maxValue. With min 0, max 255 and value
                    // 128, 128·100/255 ≈ 50.2 is rounded to 50. A zero or negative range skips
                    // this and shows the raw integer.
                    if (suffix.trim().equals("%") && maxValue - minValue > 0){
                        double value = ((Number)currentValue).floatValue();
                        return addPrefixSuffix(String.valueOf(Math.round((value - minValue) * 100 / (maxValue - minValue))));
                    }
                    return addPrefixSuffix(String.valueOf(((Number)currentValue).intValue()));
                case vtFloat:
                    // The formatter uses the default locale and shows exactly "digits" fraction
                    // digits, so digits 2 turns 3.5 into 3.50, with the locale's decimal
                    // separator.
                    DecimalFormat df = new DecimalFormat();
                    df.setMinimumFractionDigits(digits);
                    df.setMaximumFractionDigits(digits);
                    // Same percent scaling as the integer case but without rounding to a whole
                    // number. With min 0, max 1, value 0.25 and digits 1, the result is 25.0.
                    if (suffix.trim().equals("%") && maxValue - minValue > 0){
                        double value = ((Number)currentValue).floatValue();
                        return addPrefixSuffix(df.format((value - minValue) * 100 / (maxValue - minValue)));
                    }
                    return addPrefixSuffix(df.format(currentValue));
                case vtString:
                    return addPrefixSuffix((String)currentValue);
                default:
                    return "Invalid type";
            }
        } else {
            IPSVariableProfileAssociation objectAssociation = getAssociation(currentValue);
            // When associations exist but none matches, the text is a plain dash without prefix or
            // suffix.
            if (objectAssociation == null) return "-";
            try{
                switch (profileType) {
                    case vtBoolean:
                        return addPrefixSuffix(objectAssociation.name);
                    case vtInteger:case vtFloat:
                        try {
                            // The association name serves as a format pattern: "%d" receives the
                            // value as an int, and any other pattern receives it as a float. For
                            // example, "%.1f" with 21.46 gives "21.5". A name without a
                            // placeholder comes back unchanged from String.format.
                            if (objectAssociation.name.contains("%d")){
                                return addPrefixSuffix(String.format(objectAssociation.name, ((Number)currentValue).intValue()));
                            }
                            return addPrefixSuffix(String.format(objectAssociation.name, ((Number)currentValue).floatValue()));
                        }catch (Exception ex){
                            return addPrefixSuffix(objectAssociation.name);
                        }
                    case vtString:
                        return addPrefixSuffix(objectAssociation.name);
                    default:
                        return "Invalid type";
                }
            }catch (Exception ex){
                return "Invalid format";
            }
        }
    }

    public String getProfileSuffix() {
        return suffix;
    }
    public String getProfilePrefix() {
        return prefix;
    }
    /**
     * Returns the live list, so a caller's changes affect later lookups and formatting.
     */
    public List<IPSVariableProfileAssociation> getAssociations(){
        return associations;
    }

    public double getMinValue(){
        return minValue;
    }

    public double getMaxValue(){
        return maxValue;
    }

    public double getStepSize(){
        return stepSize;
    }

    public int getDigits(){
        return digits;
    }

    /**
     * Applies one change message to this profile in place; codes not listed here are ignored. data
     * is a JSON array whose payload is read from index 1 on. A JSONException keeps whatever was
     * already assigned: in the range message, a bad step size still leaves the new minimum and
     * maximum in place.
     */
    public void processMessage(IPSMessage updateMessage) {
        switch (updateMessage.message){
            case 11303: // Präfix und Suffix geändert
                try {
                    prefix = updateMessage.data.getString(1);
                    suffix = updateMessage.data.getString(2);
                } catch (JSONException e) {}
                break;
            case 11304: // Minimal-, Maximalwert und Schrittweite geändert
                try {
                    minValue = updateMessage.data.getDouble(1);
                    maxValue = updateMessage.data.getDouble(2);
                    stepSize = updateMessage.data.getDouble(3);
                } catch (JSONException e) {}
                break;
            case 11305: // Nachkommastellen geändert
                try {
                    digits = updateMessage.data.getInt(1);
                } catch (JSONException e) {}
                break;
            case 11306: // Icon geändert
                try {
                    icon = updateMessage.data.getString(1);
                } catch (JSONException e) {}
                break;
            case 11307: { // Assoziation hinzugefügt
                try {
                    // As in the constructor, a numeric value for a boolean profile becomes true
                    // when above 0, and the converted value is written back into the message
                    // array.
                    if (profileType == IPSVariable.IPSVariableType.vtBoolean && updateMessage.data.get(1) instanceof Number) {
                        boolean value = updateMessage.data.getDouble(1) > 0;
                        updateMessage.data.put(1, value);
                    }
                    associations.add(new IPSVariableProfileAssociation(updateMessage.data.get(1), updateMessage.data.getString(2), updateMessage.data.getString(3), updateMessage.data.getInt(4)));

                    // Re-sorting after each add keeps the order getAssociation depends on: false
                    // before true for boolean profiles, and ascending values for integer and float
                    // profiles. String profiles keep insertion order.
                    switch (profileType) {
                        case vtBoolean:
                            Collections.sort(associations, new Comparator<IPSVariableProfileAssociation>() {
                                @Override
                                public int compare(final IPSVariableProfileAssociation object1, final IPSVariableProfileAssociation object2) {
                                    return ((boolean)object1.value?1:0) - ((boolean)object2.value?1:0);
                                }
                            });
                            break;
                        case vtInteger:
                            Collections.sort(associations, new Comparator<IPSVariableProfileAssociation>() {
                                @Override
                                public int compare(final IPSVariableProfileAssociation object1, final IPSVariableProfileAssociation object2) {
                                    // Compares truncated int values, so 1.2 and 1.7 count as
                                    // equal, and the stable sort keeps their existing relative
                                    // order.
                                    return ((Number)object1.value).intValue() - ((Number)object2.value).intValue();
                                }
                            });
                            break;
                        case vtFloat:
                            Collections.sort(associations, new Comparator<IPSVariableProfileAssociation>() {
                                @Override
                                public int compare(final IPSVariableProfileAssociation object1, final IPSVariableProfileAssociation object2) {
                                    return Float.compare(((Number)object1.value).floatValue(), ((Number)object2.value).floatValue());
                                }
                            });
                            break;
                        default:
                            break;
                    }

                } catch (JSONException e) {}
            }
            break;
            case 11309: // Assoziation geändert
                try {
                    // Every entry whose value equals the message value is updated, not only the
                    // first. equals compares boxed objects, so the types must agree as well:
                    // Integer 1 does not equal Double 1.0.
                    for (int a = 0; a < associations.size(); a++) {
                        if (associations.get(a).value.equals(updateMessage.data.get(1))) {
                            associations.get(a).name = updateMessage.data.getString(2);
                            associations.get(a).icon = updateMessage.data.getString(3);
                            associations.get(a).color = updateMessage.data.getInt(4);
                        }
                    }
                } catch (JSONException e) { }
                break;
            case 11308: // Assoziation entfernt
                try {
                    // iterating ArrayList
                    int deleteIndex = -1;
                    // The loop keeps the last matching index, so each message removes at most one
                    // entry, even when several entries share the value.
                    for (int a = 0; a < associations.size(); a++) {
                        if (associations.get(a).value.equals(updateMessage.data.get(1)))
                            deleteIndex = a;
                    }
                    if (deleteIndex >= 0)
                        associations.remove(deleteIndex);
                } catch (JSONException e) { }
                break;
            default:
                break;
        }

    }
}
