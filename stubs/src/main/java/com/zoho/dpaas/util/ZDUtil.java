// Stand-in for the data-platform utility class: JSON options to a string map.
package com.zoho.dpaas.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ZDUtil {

	public static Map<String, String> getMapFromJsonObject(JSONObject json) {
		Map<String, String> map = new HashMap<>();
		for (String key : json.keySet()) {
			map.put(key, String.valueOf(json.get(key)));
		}
		return map;
	}
}
