/*
 * Base class for every object the proxy holds. It parses the common fields from JSON, takes its ID
 * from the reference string, keeps a list of child objects and applies change messages to its
 * fields. Subclasses call this constructor first, then parse their own "data" part. They handle
 * their own message codes before delegating to processMessage here. Objects are ordered by
 * position, type, case-insensitive name and ID, but are equal when their IDs alone match. Parent
 * and child lookups go through the shared proxy.
 */
package de.tordeza.library.object;

import de.tordeza.library.http.IPSMessage;
import de.tordeza.library.http.IPSProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IPSObject implements Comparable<IPSObject>, Cloneable, Serializable {

    public enum IPSObjectType { otCategory, otInstance, otVariable, otScript, otEvent, otMedia, otLink }

    protected IPSProxy proxy;

    // attributes of iinstance IPS-Interface
    protected int parentID;
    protected int objectID;
    protected IPSObjectType objectType;

    protected String objectIdent;
    protected String objectName;
    protected String objectInfo;
    protected String objectIcon;
    protected String objectSummary;

    protected int objectPosition;
    protected boolean objectIsReadOnly;
    protected boolean objectIsHidden;
    protected boolean objectIsDisabled;

    /**
     * Filled through addChild and messages 10412 and 10413. It stays in insertion order until
     * sortChildren is called.
     */
    protected List<IPSObject> children;

    // constructor

    public IPSObject(IPSProxy proxy, JSONObject json, String reference) {

        this.proxy = proxy;
        this.children = new ArrayList<>();

        // Keys are read in the order listed, and the first missing one aborts the rest, leaving
        // later fields at their defaults (null strings, 0, false). Only "disabled" is optional,
        // which is why it is checked with has() first.
        try {
            this.parentID = json.getInt("parentID");
            // The first two characters of the reference are dropped and the rest is parsed, so
            // "xx42" gives ID 42. A non-numeric remainder throws NumberFormatException out of the
            // constructor, because only JSONException is caught.
            this.objectID = Integer.parseInt(reference.substring(2));
            // The type is mapped by ordinal into IPSObjectType, for example 2 gives otVariable.
            this.objectType = IPSObjectType.values()[json.getInt("type")];
            this.objectIdent = json.getString("ident");
            this.objectName = json.getString("name");
            this.objectInfo = json.getString("info");
            this.objectIcon = json.getString("icon");
            this.objectSummary = json.getString("summary");

            this.objectPosition = json.getInt("position");
            this.objectIsReadOnly = json.getBoolean("readOnly");
            this.objectIsHidden = json.getBoolean("hidden");
            if(json.has("disabled")) {
                this.objectIsDisabled = json.getBoolean("disabled");
            }
        } catch (JSONException e) {
        }
    }

    //------------------------------------------- HELPER ---------------------------------------------------
    public int compareTo(IPSObject o) {

        // Position first
        if (this.objectPosition != o.objectPosition) {
            // Lower positions sort first. Double.compare gives the same order for int values as an
            // integer comparison would.
            return Double.compare(this.objectPosition, o.objectPosition);
        }

        // Type 2nd
        if (this.objectType != o.objectType) {
            // Enum comparison follows declaration order, so a category sorts before an instance,
            // and an instance before a variable.
            return this.objectType.compareTo(o.objectType);
        }

        // Name 3rd
        if (!this.objectName.toLowerCase().equals(o.objectName.toLowerCase())) {
            return this.objectName.toLowerCase().compareTo(o.objectName.toLowerCase());
        }

        // finally ID
        if (this.objectID != o.objectID) {
            return Double.compare(this.objectID, o.objectID);
        }

        return 0;
    }

    @Override
    public String toString() {

        return this.objectName + " parentID: " + this.parentID;
    }

    protected int dateTimeToUnixtime(Number dateTime) {

        // Converts a day count with fraction into seconds since 1970: 25569 is subtracted, then
        // the result is scaled by 86400 seconds per day. For example, 25570.5 gives 129600.
        return (int) Math.round((dateTime.doubleValue() - 25569) * 86400);

    }

    //------------------------------------------ IPS OBJECT -----------------------------------------------------
    public String getObjectIcon() {
        return objectIcon;
    }

    /**
     * Reports true if this object's flag or its direct parent's flag is set. Grandparents are not
     * checked.
     */
    public Boolean isDisabled() {
        if(!objectIsDisabled) {
            //check if parents are disabled
            IPSObject parentObject = proxy.getObject(parentID);
            if(parentObject != null) {
                if(parentObject.objectIsDisabled) return true;
            }
        }
        return objectIsDisabled;
    }

    public int getParentID() {
        return this.parentID;
    }

    public int getObjectID() {
        return this.objectID;
    }

    public IPSObjectType getObjectType() {
        return this.objectType;
    }

    public void addChild(IPSObject object) {
        this.children.add(object);
    }

    public Boolean isHidden() {
        return this.objectIsHidden;
    }

    public String getObjectName() {
        return this.objectName;
    }

    /**
     * Each case reads argument 0 of the message data. A read failure leaves that field unchanged
     * and the other cases unaffected.
     */
    public void processMessage(IPSMessage message) {

        switch (message.message)
        {
            case 10412: // child added
                try {
                    // There is no duplicate check, so a repeated 10412 for the same ID adds the
                    // object twice.
                    this.children.add(proxy.getObject(message.data.getInt(0)));
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10413: // child removed
                try {
                    // List removal matches by equals, which compares object IDs, so any instance
                    // with the same ID removes the entry.
                    this.children.remove(proxy.getObject(message.data.getInt(0)));
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10403: // parent changed
                try {
                    this.parentID = message.data.getInt(0);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10404: // name changed
                try {
                    this.objectName = message.data.getString(0);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10405: // info changed
                try {
                    this.objectInfo = message.data.getString(0);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10408: // position changed
                try {
                    this.objectPosition = message.data.getInt(0);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10409: // read-only changed
                try {
                    this.objectIsReadOnly = message.data.getBoolean(0);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10410: // hidden changed
                try {
                    this.objectIsHidden = message.data.getBoolean(0);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10411: // icon changed
                try {
                    this.objectIcon = message.data.getString(0);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10414: // ident changed
                try {
                    this.objectIdent = message.data.getString(0);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            case 10415: // disabled changed
                try {
                    this.objectIsDisabled = message.data.getBoolean(0);
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            default:
                break;
        }
    }

    public IPSProxy getProxy()
    {
        return this.proxy;
    }

    public String getObjectIdent()
    {
        return this.objectIdent;
    }

    public String getObjectInfo() {
        return this.objectInfo;
    }

    public String getObjectSummary() {
        return this.objectSummary;
    }

    public int getObjectPosition() {
        return this.objectPosition;
    }

    public boolean getObjectIsReadonly() {
        return this.objectIsReadOnly;
    }

    public boolean getObjectIsHidden() {
        return this.objectIsHidden;
    }

    public boolean getObjectIsDisabled() {
        return this.objectIsDisabled;
    }

    public List<IPSObject> getChildren() {
        // Returns the live list, not a copy. Callers that change it also change this object's
        // children.
        return this.children;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the children list and the
            // proxy with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two objects are equal when their IDs match, whatever their names, types or positions.
        if( obj instanceof IPSObject ) {
            return this.getObjectID() == ((IPSObject) obj).getObjectID();
        } else {
            return super.equals(obj);
        }
    }

    public void sortChildren() {
        // Sorts the live list in place, using the order defined by compareTo.
        Collections.sort(this.getChildren());
    }
}
