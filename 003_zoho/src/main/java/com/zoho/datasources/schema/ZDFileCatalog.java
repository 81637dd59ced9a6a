/*
 * Turns a catalog's file entries into a JSON object whose only key, "file", holds an array built
 * from each entry's own toJSON result, in list order.
 */
package com.zoho.datasources.schema;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;
import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the file_catalog in Catalog specification
 */
@Getter
@Setter
@Builder
public class ZDFileCatalog {

    @Singular
    private List<ZDFileProperty> fileProperties;

    /**
     * SneakyThrows lets the checked JSON exceptions from toJSON escape toString, which cannot
     * declare them.
     */
    @SneakyThrows
    public String toString() {
        return toJSON().toString();
    }

    public JSONObject toJSON() throws JSONException, JsonProcessingException {
        JSONArray arr = new JSONArray();
        for (ZDFileProperty fileProperty:fileProperties) {
            arr.put(fileProperty.toJSON());
        }
        // Example: two entries give {"file":[{...},{...}]}, and an empty list gives {"file":[]}.
        return new JSONObject().put("file", arr);
    }

}
