/*
 * Holds a set of metadata values (key lists, SQL datatype, inclusion, selection flags, schema and
 * database names, type, date format, row count, view flag, replication settings and extra custom
 * fields) and renders them as an org.json object whose keys are mostly hyphenated. Instances are
 * normally made through the nested builder, which gathers values, accumulates the two key lists
 * one element or one collection at a time, and on build() freezes those lists into unmodifiable
 * copies before calling the package-private constructor. toJSON reads every field through the
 * getters, leaves out empty key lists, leaves out selected unless it is true, and appends custom
 * fields last. toString prints that JSON, and setters and addCustomField can still change an
 * instance after it is built.
 */
package com.zoho.schema;

import lombok.SneakyThrows;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZSTapPropMetaData {

    /**
     * Key column names; the builder always supplies a non-null list, and toJSON calls isEmpty on
     * it without a null check, so a setter must not store null here.
     */
    private List<String> table_key_properties;
    private String sql_datatype;
    private ZSTapInclusion inclusion;
    private Boolean selected_by_default;
    /**
     * Written by toJSON only when true; false and null are both left out of the output.
     */
    private Boolean selected;
    private String schema_name;
    private String database_name;
    private String type;
    private String date_format;
    private Long row_count;
    private Boolean is_view;
    private String replication_method;
    private List<String> replication_keys;
    /**
     * Extra entries copied into toJSON's output as they are; may stay null until addCustomField is
     * first called, and the builder hands over the caller's map by reference.
     */
    private Map<String, Object> customFields;

    @Override
    @SneakyThrows
    public String toString() {

        // toString cannot throw checked exceptions, so a JSONException from toJSON is rethrown as
        // a TapException with INTERNAL_ERROR, thrown unchecked through @SneakyThrows.
        try {

            return toJSON().toString();

        } catch (JSONException e) {

            throw new TapException(TapError.INTERNAL_ERROR, e);
        }

    }

    /**
     * Creates the map on first use; adding a key that already exists replaces its earlier value.
     * When the map came from the builder or setCustomFields, the put goes into that same
     * caller-supplied map.
     */
    public void addCustomField(String key, Object value) {

        if (customFields == null) {

            customFields = new HashMap<>();
        }

        customFields.put(key, value);

    }

    /**
     * Builds a fresh JSONObject on every call from the current field values, so changes made
     * through setters show up in the next call.
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject toReturn = new JSONObject();

        // Throws NullPointerException if the list was set to null; an empty list leaves the key
        // out, e.g. a builder with no table_key_property calls yields no table-key-properties
        // entry.
        if (!getTable_key_properties().isEmpty()) {

            toReturn.put("table-key-properties", new JSONArray(getTable_key_properties()));
        }

        // These values go through JSONObject.put(String, Object), which removes the key when the
        // value is null, so unset fields do not appear in the output at all.
        toReturn.put("sql-datatype", getSql_datatype());
        toReturn.put("selected-by-default", getSelected_by_default());

        // The null check must come first because unboxing a null Boolean would throw
        // NullPointerException.
        if (getSelected() != null && getSelected()) {

            toReturn.put("selected", getSelected());
        }

        toReturn.put("inclusion", getInclusion());
        toReturn.put("type", getType());
        // Unlike the neighbouring keys this one is written with an underscore, so readers of the
        // output must look for date_format.
        toReturn.put("date_format", getDate_format());
        toReturn.put("schema-name", getSchema_name());
        toReturn.put("database-name", getDatabase_name());
        toReturn.put("row-count", getRow_count());
        toReturn.put("is-view", getIs_view());
        toReturn.put("replication-method", getReplication_method());

        // Same rule as the table keys: a null list throws, and an empty one leaves
        // replication-keys out of the output.
        if (!getReplication_keys().isEmpty()) {

            toReturn.put("replication-keys", new JSONArray(getReplication_keys()));
        }

        // Custom fields are written last, so a custom key that matches a standard one wins:
        // addCustomField("type", "x") replaces the type value put above, and a null custom value
        // removes that key.
        if (customFields != null && customFields.keySet().size() > 0) {

            for (String key : customFields.keySet()) {

                toReturn.put(key, customFields.get(key));
            }
        }

        return toReturn;
    }

    /**
     * Package-private and stores each argument as given, so the lists keep whatever mutability the
     * caller passed; code outside the package must go through builder().
     */
    ZSTapPropMetaData(List<String> table_key_properties, String sql_datatype, ZSTapInclusion inclusion,
            Boolean selected_by_default, Boolean selected, String schema_name, String database_name, String type,
            String date_format, Long row_count, Boolean is_view, String replication_method,
            List<String> replication_keys, Map<String, Object> customFields) {
        this.table_key_properties = table_key_properties;
        this.sql_datatype = sql_datatype;
        this.inclusion = inclusion;
        this.selected_by_default = selected_by_default;
        this.selected = selected;
        this.schema_name = schema_name;
        this.database_name = database_name;
        this.type = type;
        this.date_format = date_format;
        this.row_count = row_count;
        this.is_view = is_view;
        this.replication_method = replication_method;
        this.replication_keys = replication_keys;
        this.customFields = customFields;
    }

    public static ZSTapPropMetaDataBuilder builder() {
        return new ZSTapPropMetaDataBuilder();
    }

    public List<String> getTable_key_properties() {
        return this.table_key_properties;
    }

    public String getSql_datatype() {
        return this.sql_datatype;
    }

    public ZSTapInclusion getInclusion() {
        return this.inclusion;
    }

    public Boolean getSelected_by_default() {
        return this.selected_by_default;
    }

    public Boolean getSelected() {
        return this.selected;
    }

    public String getSchema_name() {
        return this.schema_name;
    }

    public String getDatabase_name() {
        return this.database_name;
    }

    public String getType() {
        return this.type;
    }

    public String getDate_format() {
        return this.date_format;
    }

    public Long getRow_count() {
        return this.row_count;
    }

    public Boolean getIs_view() {
        return this.is_view;
    }

    public String getReplication_method() {
        return this.replication_method;
    }

    public List<String> getReplication_keys() {
        return this.replication_keys;
    }

    public Map<String, Object> getCustomFields() {
        return this.customFields;
    }

    public void setTable_key_properties(List<String> table_key_properties) {
        this.table_key_properties = table_key_properties;
    }

    public void setSql_datatype(String sql_datatype) {
        this.sql_datatype = sql_datatype;
    }

    public void setInclusion(ZSTapInclusion inclusion) {
        this.inclusion = inclusion;
    }

    public void setSelected_by_default(Boolean selected_by_default) {
        this.selected_by_default = selected_by_default;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setSchema_name(String schema_name) {
        this.schema_name = schema_name;
    }

    public void setDatabase_name(String database_name) {
        this.database_name = database_name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDate_format(String date_format) {
        this.date_format = date_format;
    }

    public void setRow_count(Long row_count) {
        this.row_count = row_count;
    }

    public void setIs_view(Boolean is_view) {
        this.is_view = is_view;
    }

    public void setReplication_method(String replication_method) {
        this.replication_method = replication_method;
    }

    public void setReplication_keys(List<String> replication_keys) {
        this.replication_keys = replication_keys;
    }

    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }

    /**
     * Mutable collector for the constructor arguments; build() copies the key lists, so later
     * additions to this builder do not reach objects already built, while customFields is passed
     * on by reference.
     */
    public static class ZSTapPropMetaDataBuilder {
        private ArrayList<String> table_key_properties;
        private String sql_datatype;
        private ZSTapInclusion inclusion;
        private Boolean selected_by_default;
        private Boolean selected;
        private String schema_name;
        private String database_name;
        private String type;
        private String date_format;
        private Long row_count;
        private Boolean is_view;
        private String replication_method;
        private ArrayList<String> replication_keys;
        private Map<String, Object> customFields;

        ZSTapPropMetaDataBuilder() {
        }

        /**
         * Appends one key, creating the list on first use; null elements and duplicates are kept.
         */
        public ZSTapPropMetaDataBuilder table_key_property(String table_key_property) {
            if (this.table_key_properties == null)
                this.table_key_properties = new ArrayList<String>();
            this.table_key_properties.add(table_key_property);
            return this;
        }

        /**
         * Appends every element of the collection after any keys already added; a null collection
         * throws NullPointerException, while an empty one only makes sure the list exists.
         */
        public ZSTapPropMetaDataBuilder table_key_properties(Collection<? extends String> table_key_properties) {
            if (table_key_properties == null) {
                throw new NullPointerException("table_key_properties cannot be null");
            }
            if (this.table_key_properties == null)
                this.table_key_properties = new ArrayList<String>();
            this.table_key_properties.addAll(table_key_properties);
            return this;
        }

        /**
         * Empties the accumulated keys but keeps the list object; does nothing if no key was added
         * yet.
         */
        public ZSTapPropMetaDataBuilder clearTable_key_properties() {
            if (this.table_key_properties != null)
                this.table_key_properties.clear();

            return this;
        }

        public ZSTapPropMetaDataBuilder sql_datatype(String sql_datatype) {
            this.sql_datatype = sql_datatype;
            return this;
        }

        public ZSTapPropMetaDataBuilder inclusion(ZSTapInclusion inclusion) {
            this.inclusion = inclusion;
            return this;
        }

        public ZSTapPropMetaDataBuilder selected_by_default(Boolean selected_by_default) {
            this.selected_by_default = selected_by_default;
            return this;
        }

        public ZSTapPropMetaDataBuilder selected(Boolean selected) {
            this.selected = selected;
            return this;
        }

        public ZSTapPropMetaDataBuilder schema_name(String schema_name) {
            this.schema_name = schema_name;
            return this;
        }

        public ZSTapPropMetaDataBuilder database_name(String database_name) {
            this.database_name = database_name;
            return this;
        }

        public ZSTapPropMetaDataBuilder type(String type) {
            this.type = type;
            return this;
        }

        public ZSTapPropMetaDataBuilder date_format(String date_format) {
            this.date_format = date_format;
            return this;
        }

        public ZSTapPropMetaDataBuilder row_count(Long row_count) {
            this.row_count = row_count;
            return this;
        }

        public ZSTapPropMetaDataBuilder is_view(Boolean is_view) {
            this.is_view = is_view;
            return this;
        }

        public ZSTapPropMetaDataBuilder replication_method(String replication_method) {
            this.replication_method = replication_method;
            return this;
        }

        /**
         * Appends one replication key with the same lazy creation and duplicate handling as
         * table_key_property.
         */
        public ZSTapPropMetaDataBuilder replication_key(String replication_key) {
            if (this.replication_keys == null)
                this.replication_keys = new ArrayList<String>();
            this.replication_keys.add(replication_key);
            return this;
        }

        /**
         * Adds the whole collection after earlier keys; a null collection throws
         * NullPointerException.
         */
        public ZSTapPropMetaDataBuilder replication_keys(Collection<? extends String> replication_keys) {
            if (replication_keys == null) {
                throw new NullPointerException("replication_keys cannot be null");
            }
            if (this.replication_keys == null)
                this.replication_keys = new ArrayList<String>();
            this.replication_keys.addAll(replication_keys);
            return this;
        }

        public ZSTapPropMetaDataBuilder clearReplication_keys() {
            if (this.replication_keys != null)
                this.replication_keys.clear();

            return this;
        }

        /**
         * Replaces any earlier map rather than merging with it, and keeps the reference, so later
         * changes to the caller's map are visible in built objects.
         */
        public ZSTapPropMetaDataBuilder customFields(Map<String, Object> customFields) {
            this.customFields = customFields;
            return this;
        }

        /**
         * Takes a snapshot of each key list: zero elements gives the shared empty list, one
         * element a singleton list, and more a copy wrapped as unmodifiable. For example three
         * added replication keys are copied into a new ArrayList, so a fourth replication_key call
         * on this builder afterwards still leaves the built object with three. Each resulting list
         * rejects add or remove with UnsupportedOperationException.
         */
        public ZSTapPropMetaData build() {
            List<String> table_key_properties;
            // A list that was never created counts as size 0.
            switch (this.table_key_properties == null ? 0 : this.table_key_properties.size()) {
            case 0:
                table_key_properties = Collections.emptyList();
                break;
            case 1:
                table_key_properties = Collections.singletonList(this.table_key_properties.get(0));
                break;
            default:
                table_key_properties = Collections.unmodifiableList(new ArrayList<String>(this.table_key_properties));
            }
            List<String> replication_keys;
            switch (this.replication_keys == null ? 0 : this.replication_keys.size()) {
            case 0:
                replication_keys = Collections.emptyList();
                break;
            case 1:
                replication_keys = Collections.singletonList(this.replication_keys.get(0));
                break;
            default:
                replication_keys = Collections.unmodifiableList(new ArrayList<String>(this.replication_keys));
            }

            return new ZSTapPropMetaData(table_key_properties, sql_datatype, inclusion, selected_by_default, selected,
                    schema_name, database_name, type, date_format, row_count, is_view, replication_method,
                    replication_keys, customFields);
        }

        /**
         * Prints the builder's raw field values for debugging; unlike the built object's toString
         * it produces no JSON.
         */
        @Override
        public String toString() {
            return "ZSTapPropMetaData.ZSTapPropMetaDataBuilder(table_key_properties=" + this.table_key_properties
                    + ", sql_datatype=" + this.sql_datatype + ", inclusion=" + this.inclusion
                    + ", selected_by_default=" + this.selected_by_default + ", selected=" + this.selected
                    + ", schema_name=" + this.schema_name + ", database_name=" + this.database_name + ", type="
                    + this.type + ", date_format=" + this.date_format + ", row_count=" + this.row_count + ", is_view="
                    + this.is_view + ", replication_method=" + this.replication_method + ", replication_keys="
                    + this.replication_keys + ", customFields=" + this.customFields + ")";
        }
    }
}
