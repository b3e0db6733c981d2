/*
 * Models a link object that stores the ID of another object held by the proxy and borrows that
 * object's icon and children. The target ID is read from the JSON "data" part at construction.
 * Message 11003 replaces it, but only when the proxy already holds the new target; otherwise it
 * makes the proxy renew its snapshot. Every message then also goes through the base class handler.
 */
package de.tordeza.library.object;

import de.tordeza.library.http.IPSMessage;
import de.tordeza.library.http.IPSProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IPSLink extends IPSObject {

    int targetID;

    public IPSLink(IPSProxy proxy, JSONObject json, String reference)
    {
        super(proxy, json, reference);
        try {
            // If "data" or "targetID" is missing, the JSONException is swallowed and targetID
            // keeps its default of 0.
            targetID = (Integer)json.getJSONObject("data").get("targetID");
        }
        catch (JSONException e)
        {
        }

    }

    @Override
    public String getObjectIcon() {
        // An empty own icon falls back to the target's icon. If the proxy does not hold the
        // target, the result is "".
        if(objectIcon.equals("")) {
            if (proxy.hasObject(targetID)) {
                return proxy.getObject(targetID).getObjectIcon();
            } else {
                return "";
            }
        }
        return this.objectIcon;
    }

    public int getTargetID()
    {
        return this.targetID;
    }

    public void processMessage(IPSMessage message) {

        // The new target ID is read from argument 0 of the message data. A read failure leaves the
        // current target unchanged.
        switch (message.message)
        {
            case 11003: // link target changed
                try {
                    // A target the proxy does not hold forces a full snapshot renewal. Only a
                    // known target ID is stored directly.
                    if(!proxy.hasObject(message.data.getInt(0))) {
                        proxy.renewSnapshotEx();
                    } else {
                        this.targetID = message.data.getInt(0);
                    }
                } catch (JSONException e) {
                    //do nothing
                }
                break;
            default:
                break;
        }

        // Base handling runs after the link-specific case, so 11003 and all other codes also reach
        // the generic field updates.
        super.processMessage(message);
    }

    public List<IPSObject> getChildren(){
        // The target's own list is returned, not a copy, so changes made through it affect the
        // target's children.
        if(proxy.hasObject(this.targetID)) {
            return proxy.getObject(this.targetID).children;
        } else {
            return new ArrayList<>();
        }
    }
}
