/*
 * Holds one catalog stream entry, built through the Lombok builder, and renders it as a JSON
 * object; toString reuses toJSON, so both give the same text. The builder rejects a null
 * tap_stream_id, stream or schema, while table_name, stream_id and metadata are optional.
 */
package com.zoho.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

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
public class ZSTapStream {

    @NonNull
    private String tap_stream_id;

    @NonNull
    private String stream;

    @NonNull
    private ZSTapSchema schema;

    private String stream_id;

    private String table_name;

    @Singular("metadata")
    private List<ZSTapMetaData> metadata;

    @Override
    @SneakyThrows
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            // @SneakyThrows lets this TapException leave toString without a throws clause.
            throw new TapException(TapError.INTERNAL_ERROR, e);
        } catch (JsonProcessingException e) {
            throw new TapException(TapError.INTERNAL_ERROR, e);
        }
    }

    public JSONObject toJSON() throws JSONException,JsonProcessingException{
        JSONObject toReturn = new JSONObject();

        toReturn.put("tap_stream_id", getTap_stream_id());
        // org.json drops a key whose value is null, so a stream built without table_name or
        // stream_id has no such key in the output.
        toReturn.put("table_name", getTable_name());
        toReturn.put("stream", getStream());
        toReturn.put("schema", getSchema().toJSON());

        toReturn.put("stream_id",getStream_id());

        JSONArray metadataArray = new JSONArray();
        for(ZSTapMetaData metaData : getMetadata()){
            // Null entries are skipped, so the array can be shorter than the list.
            if(metaData != null){
                metadataArray.put(metaData.toJSON());
            }
        }

        toReturn.put("metadata", metadataArray);

        return toReturn;
    }

}
