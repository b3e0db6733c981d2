/*
 * Holds one value-to-name mapping of a variable profile, with icon and color, built either from a
 * JSON object or from the fields of a change message.
 */
package de.tordeza.library.object;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IPSVariableProfileAssociation implements Serializable {
    Object value;
    String name;
    String icon;
    int color;

    /**
     * A JSONException stops reading, and fields after the failing key keep Java defaults (null or
     * 0).
     */
    IPSVariableProfileAssociation(JSONObject associationObject) {
        //Lese die JSON-Daten der Assoziation ein
        try {
            value = associationObject.get("value");
            name = associationObject.getString("name");
            icon = associationObject.getString("icon");
            color = associationObject.getInt("color");
        } catch (JSONException e) {}
    }

    IPSVariableProfileAssociation(Object associationValue, String associationName, String associationIcon, int associationColor) {
        value = associationValue;
        name = associationName;
        icon = associationIcon;
        color = associationColor;
    }

    /**
     * Uses name as a format pattern for value: "%d" receives an int and anything else a float. If
     * formatting fails or value is not a Number, the plain name is returned.
     */
    public String getAssociationName(Object value) {
        try{
            if (name.contains("%d")){
                return String.format(name, ((Number)value).intValue());
            }
            return String.format(name, ((Number)value).floatValue());
        }catch (Exception ex){
            return name;
        }
    }

    public Object getAssociationValue() {
        return value;
    }
}
