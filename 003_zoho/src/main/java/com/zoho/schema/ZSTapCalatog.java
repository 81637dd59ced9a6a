/*
 * Groups the streams of a catalog and serializes them as a JSON object with one "streams" array.
 * Each entry is produced by its stream's own toJSON.
 */
package com.zoho.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;
import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Getter
@Setter
@Builder
public class ZSTapCalatog {
	/**
	 * Output keeps the order in which streams were added; with no streams added, the result is
	 * {"streams":[]}.
	 */
	public JSONObject toJSON() throws JSONException, JsonProcessingException
    {
		JSONArray streams = new JSONArray();
		for(ZSTapStream stream : this.getStreams()) {
			streams.put(stream.toJSON());
		}
		return new JSONObject().put("streams", streams);
    	
    }
    @SneakyThrows
    public String toString(){
        try {
            return this.toJSON().toString();
        } catch (JsonProcessingException e) {
            throw new TapException(TapError.INTERNAL_ERROR, e);
        } catch (JSONException e) {
            throw new TapException(TapError.INTERNAL_ERROR, e);
        }
    }
    @Singular
    private List<ZSTapStream> streams;

}
