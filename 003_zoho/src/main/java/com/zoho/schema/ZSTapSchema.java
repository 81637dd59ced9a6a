/*
 * Groups a schema type with its properties and renders them as one org.json object shaped as
 * {"type": ..., "properties": {name: propertyJSON}}. Instances come from the nested builder, which
 * freezes the property list in build(); toJSON then calls each property's toJSON and keys the
 * result by that property's name.
 */
package com.zoho.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class ZSTapSchema {
    private @NonNull String type;
    private List<ZSTapProperty> properties;

    /**
     * Wraps either exception from toJSON in TapException with INTERNAL_ERROR.
     */
    @Override
    @SneakyThrows
    public String toString() {

        try {

            return toJSON().toString();
        } catch (JSONException e1) {

            throw new TapException(TapError.INTERNAL_ERROR, e1);
        } catch (JsonProcessingException e2) {

            throw new TapException(TapError.INTERNAL_ERROR, e2);
        }
    }

    /**
     * Fetches the nested object put below on every iteration, so all properties land in that
     * single map; properties must be non-null, which the builder guarantees.
     */
    public JSONObject toJSON() throws JSONException, JsonProcessingException {

        JSONObject toReturn = new JSONObject();

        toReturn.put("type", this.type);
        toReturn.put("properties", new JSONObject());

        for (ZSTapProperty property : this.properties) {

            JSONObject propertyObj = property.toJSON();
            // The name becomes the key, so it is dropped from the value. Two properties with the
            // same name leave only the later one, e.g. two properties named id yield a single id
            // entry taken from the second.
            propertyObj.remove("name");
            toReturn.getJSONObject("properties").put(property.getName(), propertyObj);
        }

        return toReturn;

    }

    ZSTapSchema(@NonNull String type, List<ZSTapProperty> properties) {
        this.type = type;
        this.properties = properties;
    }

    public static ZSTapSchemaBuilder builder() {
        return new ZSTapSchemaBuilder();
    }

    public @NonNull String getType() {
        return this.type;
    }

    public List<ZSTapProperty> getProperties() {
        return this.properties;
    }

    public void setType(@NonNull String type) {
        this.type = type;
    }

    public void setProperties(List<ZSTapProperty> properties) {
        this.properties = properties;
    }

    public static class ZSTapSchemaBuilder {
        private String type;
        private ArrayList<ZSTapProperty> properties;

        ZSTapSchemaBuilder() {
        }

        public ZSTapSchemaBuilder type(@NonNull String type) {
            this.type = type;
            return this;
        }

        public ZSTapSchemaBuilder property(ZSTapProperty property) {
            if (this.properties == null)
                this.properties = new ArrayList<ZSTapProperty>();
            this.properties.add(property);
            return this;
        }

        public ZSTapSchemaBuilder properties(Collection<? extends ZSTapProperty> properties) {
            if (properties == null) {
                throw new NullPointerException("properties cannot be null");
            }
            if (this.properties == null)
                this.properties = new ArrayList<ZSTapProperty>();
            this.properties.addAll(properties);
            return this;
        }

        public ZSTapSchemaBuilder clearProperties() {
            if (this.properties != null)
                this.properties.clear();

            return this;
        }

        /**
         * Never-created or empty gives an empty list, for which toJSON outputs "properties":{};
         * one property gives a singleton, more an unmodifiable copy.
         */
        public ZSTapSchema build() {
            List<ZSTapProperty> properties;
            switch (this.properties == null ? 0 : this.properties.size()) {
                case 0:
                    properties = Collections.emptyList();
                    break;
                case 1:
                    properties = Collections.singletonList(this.properties.get(0));
                    break;
                default:
                    properties = Collections.unmodifiableList(new ArrayList<ZSTapProperty>(this.properties));
            }
            return new ZSTapSchema(type, properties);
        }

        @Override
        public String toString() {
            return "ZSTapSchema.ZSTapSchemaBuilder(type=" + this.type + ", properties=" + this.properties + ")";
        }

    }
}
