package com.calvodex.eum.agent.commframework;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversion of server message JSON to the Hashtable form the monitor tasks keep.
 */
public class WMSMessageProcessor {

	/**
	 * Objects become Hashtables and arrays ArrayLists, nested; JSON null entries are left out.
	 */
	public static Hashtable<String, Object> getUtilMap(JSONObject json) {
		Hashtable<String, Object> map = new Hashtable<>();
		for (String key : json.keySet()) {
			Object value = toUtil(json.get(key));
			if (value != null) {
				map.put(key, value);
			}
		}
		return map;
	}

	private static Object toUtil(Object value) {
		if (value instanceof JSONObject) {
			return getUtilMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (Object item : (JSONArray) value) {
				list.add(toUtil(item));
			}
			return list;
		}
		return JSONObject.NULL.equals(value) ? null : value;
	}
}
