/*
 * Category object that adds no state and passes proxy, data and name to the base constructor.
 */
package de.tordeza.library.object;

import de.tordeza.library.http.IPSProxy;

import org.json.JSONObject;

public class IPSCategory extends IPSObject {

	public IPSCategory(IPSProxy proxy, JSONObject data, String name) {
		super(proxy, data, name);
	}

}
