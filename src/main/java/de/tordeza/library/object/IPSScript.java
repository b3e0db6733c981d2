/*
 * Models a script object with its type, file, last execution time and broken flag, read from the
 * JSON "data" part. Messages 10703, 11202 and 10704 update these fields before the base handler
 * runs. runScript sends an execute request for this object's ID through the proxy and passes the
 * answer to the caller's callback. When no icon is set, "Script" is used.
 */
package de.tordeza.library.object;

import de.tordeza.library.http.IPSMessage;
import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class IPSScript extends IPSObject  {

    //attributes of iscript IPS-Interface
    int scriptType;
    String scriptFile;
    int scriptExecuted;
    boolean scriptIsBroken;

    //----------------------------------------- CONSTRUCTOR ----------------------------------------
    public IPSScript(IPSProxy proxy, JSONObject json, String reference) {

        super(proxy, json, reference);

        // The first missing key aborts the remaining reads. For example, a missing "file" leaves
        // scriptExecuted at 0 and scriptIsBroken false.
        try {
            scriptType = json.getJSONObject("data").getInt("type");
            scriptFile = json.getJSONObject("data").getString("file");
            // Stored as the integer given here. Later updates from message 11202 are converted
            // from a day count to seconds instead.
            scriptExecuted = json.getJSONObject("data").getInt("lastExecute");
            scriptIsBroken = json.getJSONObject("data").getBoolean("isBroken");

        } catch (JSONException e) {
        }
    }

    @Override
    public void processMessage(IPSMessage message) {

        try
        {
            // One try covers all cases. A bad argument leaves that field unchanged, and the base
            // handler still runs afterwards.
            switch (message.message)
            {
                case 10703: // file changed
                    this.scriptFile = message.data.getString(0);
                    break;
                case 11202: // script executed
                    this.scriptExecuted = dateTimeToUnixtime((Number) message.data.get(0));
                    break;
                case 10704: // broken state changed
                    this.scriptIsBroken = message.data.getBoolean(0);
                    break;
                default:
                    break;
            }
        }
        catch (JSONException e)
        {
        }

        super.processMessage(message);
    }

    @Override
    public String getObjectIcon() {
        String iconName = super.getObjectIcon();

        // An empty icon name is replaced by "Script". A set icon is returned unchanged.
        return iconName.equals("") ? "Script" : iconName;
    }

    public void runScript(JsonRpcResponse callback, int custom )
    {
        // Uses action ID 0 and this object's ID. The custom value goes in the slot where
        // requestAction passes its progress bar reference, and 0 is sent as the value.
        proxy.executeCommand(0, this.objectID, custom,0, callback);
    }
	
	public void setScriptType(int sType) {
		    this.scriptType = sType;
    }
	
	public void setScriptFile (String sFile) {
		    this.scriptFile = sFile;
    }
}
