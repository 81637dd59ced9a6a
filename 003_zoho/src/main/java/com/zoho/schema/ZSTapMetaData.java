/*
 * Pairs a breadcrumb path with property metadata and serializes both as one JSON object. toJSON
 * rewrites a non-empty path so that it starts with "properties" and delegates the metadata object
 * to its own toJSON.
 */
package com.zoho.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.Singular;
import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Getter
@Setter
@Builder
public class ZSTapMetaData {
	public JSONObject toJSON() throws JSONException, JsonProcessingException
    {
		JSONObject toReturn=new JSONObject();

		// A non-empty breadcrumb is written with a leading "properties" segment
		List<String> breadCrumbList = null;
		if(this.getBreadcrumb()!=null && this.getBreadcrumb().size()>0)
		{
			breadCrumbList = new ArrayList<>();
			breadCrumbList.add("properties");
			// For example, a breadcrumb of ["id"] is written as ["properties","id"]; a copy is
			// built, so the stored list stays unchanged.
			breadCrumbList.addAll(this.getBreadcrumb());
		}
		// An empty breadcrumb is not prefixed and is written as [].
		toReturn.put("breadcrumb",new JSONArray((breadCrumbList != null ? breadCrumbList : this.getBreadcrumb()))) ;
		toReturn.put("metadata",this.getMetadata().toJSON());
		return toReturn;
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
    /**
     * The builder's breadcrumb method adds a single path segment per call.
     */
    @Singular("breadcrumb")
    private List<String> breadcrumb;
    /**
     * The builder rejects a null metadata value, which toJSON relies on when it calls
     * metadata.toJSON().
     */
    @NonNull
    private ZSTapPropMetaData metadata;
}
