/*
 * Splits a catalog's stream entries into two JSON arrays: entries that carry a query key, and all
 * the rest. The arrays are returned under the streamBased and queryBased keys of one object.
 */
package com.zoho.agent.tap.jdbc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZSJDBCTapUtil {

	public static final String STREAM_BASED = "streamBased";
	public static final String QUERY_BASED = "queryBased";
	public static final String QUERY = "query";

	public static JSONObject getSeperateCatalogForStreamAndQuery(JSONArray catalogStreams) throws JSONException {

		JSONObject combinedCatalog = new JSONObject();

		combinedCatalog.put(STREAM_BASED, new JSONArray());
		combinedCatalog.put(QUERY_BASED, new JSONArray());

		for (int i = 0; i < catalogStreams.length(); i++) {
			// Only the key's presence is tested, so an entry whose query value is JSON null still
			// counts as query based. Each array keeps the input order.
			if (catalogStreams.getJSONObject(i).has(QUERY)) {
				combinedCatalog.getJSONArray(QUERY_BASED).put(catalogStreams.getJSONObject(i));
				continue;
			}
			combinedCatalog.getJSONArray(STREAM_BASED).put(catalogStreams.getJSONObject(i));
		}
		return combinedCatalog;
	}
}
