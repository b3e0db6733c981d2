/*
 * Instance object that reads connection ID, status, module ID, name and type from the nested
 * "data" object on construction; module name, ID and type can later be replaced through setters.
 */
package de.tordeza.library.object;

import de.tordeza.library.http.IPSProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class IPSInstance extends IPSObject {
	int connectionID;
	int instanceStatus;
	String moduleID;
	String moduleName;
	int moduleType;

	public IPSInstance(IPSProxy proxy, JSONObject data, String name) {
		super(proxy, data, name);

		try {
			// Values are cast directly, so they must arrive as Integer and String; a missing key
			// aborts the remaining reads and leaves defaults.
			connectionID = (int) data.getJSONObject("data").get("connectionID");
			instanceStatus = (int) data.getJSONObject("data").get("status");
			moduleID = (String) data.getJSONObject("data").get("moduleID");
			moduleName = (String) data.getJSONObject("data").get("moduleName");
			moduleType = (int) data.getJSONObject("data").get("moduleType");
		} catch (JSONException e) {
		}
	}

	public void setModuleName(String newName) {
		moduleName = newName;
	}

	public void setModuleID(String newID) {
		moduleID = newID;
	}

	public void setModuleType(int newType) {
		moduleType = newType;
	}

	public int getModuleType() {
		return moduleType;
	}
}
