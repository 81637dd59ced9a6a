// Stand-in for the server-push library's frame decoder. Frames are JSON here: arrays become
// ArrayLists and objects Hashtables (nested), so a batch reads as an ArrayList of Hashtables.
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDataWraper {

	public static Object getObject(String data) {
		return convert(new JSONTokener(data).nextValue());
	}

	private static Object convert(Object value) {
		if (value instanceof JSONArray) {
			ArrayList<Object> list = new ArrayList<>();
			for (Object item : (JSONArray) value) {
				list.add(convert(item));
			}
			return list;
		}
		if (value instanceof JSONObject) {
			Hashtable<String, Object> table = new Hashtable<>();
			JSONObject json = (JSONObject) value;
			for (String key : json.keySet()) {
				if (!json.isNull(key)) {
					table.put(key, convert(json.get(key)));
				}
			}
			return table;
		}
		return value;
	}
}
