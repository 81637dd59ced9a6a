/*
 * Holds one stream of a tap catalog, meaning its id, stream name, schema, table name and metadata
 * entries, and renders it as a JSON object. Lombok generates the builder, getters and setters.
 * toJSON reads each field through those getters and hands the schema and every metadata entry to
 * their own toJSON.
 */
package com.zoho.agent.tap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.schema.ZSTapSchema;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.Singular;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Builder
@Getter
@Setter
public class ZSTapStream {

	/**
	 * Lombok's NonNull makes the generated constructor and setter throw NullPointerException on
	 * null, so build() fails if any of these four fields is left unset.
	 */
	@NonNull
	private String tap_stream_id;
	@NonNull
	private String stream;
	@NonNull
	private ZSTapSchema schema;
	@NonNull
	private String table_name;
	@Singular("metadata")
	private List<ZSTapMetaData> metadata;
	
	@Override
	public String toString(){
		try {
			return toJSON().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		// Reached only when serialization throws; the stack trace is printed and callers receive
		// null instead of text.
		return null;
	}
	
	public JSONObject toJSON() throws JSONException, JsonProcessingException {
		JSONObject toReturn = new JSONObject();
		toReturn.put("tap_stream_id", getTap_stream_id());
		toReturn.put("table_name", getTable_name());
		toReturn.put("stream", getStream());
		toReturn.put("schema", getSchema().toJSON());
		JSONArray metadataArray = new JSONArray();
		for(ZSTapMetaData metaData: getMetadata()) {
			metadataArray.put(metaData.toJSON());
		}
		toReturn.put("metadata", metadataArray);
		return toReturn;
	}
}
