/*
 * Holds one message read from a JSON object's Message, SenderID and Data keys; parsing stops at
 * the first missing or mistyped key, leaving later fields at their defaults.
 */
package de.tordeza.library.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPSMessage {
    public int message;
    public int senderID;
    public JSONArray data;

    public IPSMessage(JSONObject jsonInput){
        try{
            message = jsonInput.getInt("Message");
            senderID = jsonInput.getInt("SenderID");
            data = jsonInput.getJSONArray("Data");
        } catch (JSONException ignored){
        }
    }
}
