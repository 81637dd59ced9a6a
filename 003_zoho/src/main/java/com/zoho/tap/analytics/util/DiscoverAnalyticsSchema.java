/*
 * Builds a discovery catalog of streams for an analytics account from its config and from server
 * metadata fetched through AnalyticsUtil. The constructor reads the level, account and workspace.
 * getSchema picks the workspace names: all of the account's for ORG, or the configured one for
 * WORKSPACE. It then fetches each workspace's table views and turns every table into a ZSTapStream
 * whose properties and metadata come from its columns. Column types are resolved through
 * AnalyticsDataTypesGroup, which supplies the Singer type name and the constraints that become
 * criteria. emitSchema writes the resulting catalog JSON out.
 */
package com.zoho.tap.analytics.util;

import com.zoho.config.DPIOUtil;
import com.zoho.constants.TapConstants;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.schema.ZDPCriteria;
import com.zoho.schema.ZDPCriteriaType;
import com.zoho.schema.ZSTapCalatog;
import com.zoho.schema.ZSTapInclusion;
import com.zoho.schema.ZSTapMetaData;
import com.zoho.schema.ZSTapPropMetaData;
import com.zoho.schema.ZSTapProperty;
import com.zoho.schema.ZSTapSchema;
import com.zoho.schema.ZSTapStream;
import com.zoho.tap.analytics.AnalyticsTap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverAnalyticsSchema {
    private AnalyticsTap analyticsTap;
    /**
     * Set once by the constructor; getSchema reads it to decide where the workspace names come
     * from.
     */
    private DiscoveryLevel discoveryLevel;
    private String accountId;
    /**
     * Holds an empty string when the config has no "workspace". It is read only at WORKSPACE
     * level.
     */
    private String workspaceName;
    /**
     * Only "account_id" is required; if it is missing, the JSONException is reported as
     * INVALID_CONFIG_PASSED. A missing "discovery_level" reads as an empty string, which
     * getDiscoverLevel maps to ORG. A missing "workspace" leaves an empty name.
     */
    public DiscoverAnalyticsSchema (AnalyticsTap analyticsTap, JSONObject configJSON) throws TapException {
        try{
            this.analyticsTap = analyticsTap;
            this.discoveryLevel = DiscoveryLevel.getDiscoverLevel(configJSON.optString("discovery_level"));
            this.accountId = configJSON.getString("account_id");
            this.workspaceName = configJSON.optString("workspace");
        }
        catch (JSONException e) {
            throw new TapException(TapError.INVALID_CONFIG_PASSED, e);
        }

    }

    public JSONObject getSchema() throws TapException {
        try{
            List<String> workspaceNames = new ArrayList<>();
            switch(discoveryLevel) {
                case ORG:
                    // Each workspace's name is taken from its "tableCat" member. An entry without
                    // that member raises JSONException, which surfaces below as INTERNAL_ERROR.
                    JSONArray workspaces = AnalyticsUtil.getWorkspaces(analyticsTap, accountId);
                    for(int i=0; i < workspaces.length(); i++) {
                        workspaceNames.add(workspaces.getJSONObject(i).getString("tableCat"));
                    }
                    break;
                case WORKSPACE:
                    workspaceNames.add(workspaceName);
                    break;
                // TABLE has no case in this switch, so that level, although getDiscoverLevel
                // accepts it, fails here with INVALID_CONFIG_PASSED.
                default:
                    throw new TapException(TapError.INVALID_CONFIG_PASSED);
            }
            ZSTapCalatog zsTapCalatog = getWorkspacesCatalog(workspaceNames, accountId);
            return zsTapCalatog.toJSON();
        }
        catch (Exception e) {
            // A TapException from the fetches passes through unchanged, keeping its own error. Any
            // other exception is wrapped as INTERNAL_ERROR.
            if(!(e instanceof TapException)) {
                throw new TapException(TapError.INTERNAL_ERROR, e);
            }
            throw (TapException) e;
        }
    }

    /**
     * Builds the catalog afresh on each call and hands its JSON text to DPIOUtil.writeData. An
     * error from getSchema propagates before anything is written.
     */
    public void emitSchema() throws TapException {
        DPIOUtil.writeData(getSchema().toString());
	}

    /**
     * Fetches workspaces one at a time in list order, so the streams come out grouped by workspace
     * in that order. A failure on any workspace aborts the whole catalog.
     */
    private ZSTapCalatog getWorkspacesCatalog(List<String> workspaceNames, String accountId) throws TapException, JSONException {
        JSONArray workspaceSchemas = new JSONArray();
        for (int i=0; i < workspaceNames.size(); i++) {
            workspaceSchemas.put(AnalyticsUtil.getWorkspaceTables(analyticsTap, accountId, workspaceNames.get(i)));
        }
        return constructWorkSpacesSchema(workspaceSchemas, accountId);
    }

    private ZSTapCalatog constructWorkSpacesSchema(JSONArray workspaceTablesSchemas, String accountId) throws TapException, JSONException{
        ZSTapCalatog.ZSTapCalatogBuilder calatogBuilder = ZSTapCalatog.builder();
        List<ZSTapStream> streamList = new ArrayList<>();
        try {
            for(int i = 0; i < workspaceTablesSchemas.length(); i++){
                JSONObject workspaceTablesSchema = workspaceTablesSchemas.getJSONObject(i);
                String workSpaceName = workspaceTablesSchema.getString("tableCat");
                // One meta object per workspace is shared by all of that workspace's tables.
                // reModelAnalyticsTableSchema only reads its account_id and workspace members.
                JSONObject metaJSON = new JSONObject();
                metaJSON.put("workspace", workSpaceName);
                metaJSON.put("account_id", accountId);
                JSONArray analyticsTables = workspaceTablesSchema.getJSONArray("views");
                for (int j=0; j < analyticsTables.length(); j++) {
                    JSONObject analyticsTable = analyticsTables.getJSONObject(j);
                    // For example, account 42, workspace Sales and table Orders give
                    // "42-Sales-Orders". The parts are joined as they are, without escaping.
                    String tap_stream_id = accountId + "-" +  workSpaceName + "-" + analyticsTable.getString("tableName"); //accountId-workspace-tableName
                    ZSTapStream stream = reModelAnalyticsTableSchema(analyticsTable, metaJSON, tap_stream_id);
                    streamList.add(stream);
                }
            }
            calatogBuilder.streams(streamList);
            return calatogBuilder.build();
        }
        catch (Exception e) {
            if(!(e instanceof TapException)) {
                throw new TapException(TapError.INTERNAL_ERROR, e);
            }
            throw e;
        }
    }

    /**
     * Turns one table view into a stream, using the table name as both the stream and the
     * table_name. Each column yields one schema property and one metadata entry whose breadcrumb
     * is the column name. A final metadata entry with an empty breadcrumb carries the account and
     * workspace. An unmatched column type stops the whole table with
     * ANALYTICS_DATA_TYPE_MATCH_NOT_FOUND, reporting the offending id and name.
     */
    public static ZSTapStream reModelAnalyticsTableSchema(JSONObject tableSchema, JSONObject metaJSON, String tapStreamId) throws TapException,JSONException {
        try {
            String stream = tableSchema.getString("tableName");
            ZSTapStream.ZSTapStreamBuilder streamBuilder = ZSTapStream.builder();
            streamBuilder.stream(stream);
            streamBuilder.tap_stream_id(tapStreamId);
            streamBuilder.table_name(stream);
            ZSTapSchema.ZSTapSchemaBuilder schemaBuilder = ZSTapSchema.builder();
            schemaBuilder.type("object");
            List<ZSTapProperty> propertyList = new ArrayList<>();
            List<ZSTapMetaData> metaDataList = new ArrayList<>();
            JSONArray tableColumns = tableSchema.getJSONArray("columns");
            for (int i=0; i < tableColumns.length(); i++) {
                JSONObject column = tableColumns.getJSONObject(i);
                String dtTypeName = column.getString("typeName");
                int dtTypeId = column.getInt("dataType");
                // The match needs both the numeric id and the type name, because several groups
                // share an id.
                AnalyticsDataTypesGroup dataTypesGroup = AnalyticsDataTypesGroup.getDataTypeGroup(dtTypeId, dtTypeName);
                if(dataTypesGroup == null) {
                    throw new TapException(TapError.ANALYTICS_DATA_TYPE_MATCH_NOT_FOUND, new JSONObject().put("id", dtTypeId).put("name", dtTypeName));
                }
                Map<String, Object> dtTypeProps = dataTypesGroup.getAdditionalDetails();

                ZSTapProperty.ZSTapPropertyBuilder propertyBuilder = ZSTapProperty.builder();
                ZSTapMetaData.ZSTapMetaDataBuilder metaDataBuilder = ZSTapMetaData.builder();

                String columnName = column.getString("columnName");
                propertyBuilder.name(columnName);
                List<String> types = new ArrayList<>();
                // Nullable columns list "null" before the Singer type. A nullable Number column,
                // for example, gets ["null", "integer"].
                if(column.getBoolean("nullable")) {
                    types.add("null");
                }
                types.add(dataTypesGroup.getSingerDtTypeName());
                propertyBuilder.type(types);
                // index numbers this column's criteria in the order they are added, starting at 0,
                // and skips constraints the group lacks. A Positive Number column with
                // decimalDigits 0 gets RANGE 0 over ["1","19"], PRECISION 1 with "0", and
                // GREATER_THAN 2 with "0".
                int index = 0;
                if(dtTypeProps.containsKey("maxLength")) {
                    ZDPCriteria criteria = new ZDPCriteria(index, ZDPCriteriaType.RANGE, false, false, Arrays.asList("1", String.valueOf(dtTypeProps.get("maxLength"))), false);
                    propertyBuilder.criteria(criteria);
                    index = index + 1;
                }
                // A negative decimalDigits adds no PRECISION criterion and leaves index where it
                // was.
                long precision = column.getLong("decimalDigits");
                if(precision >= 0) {
                    ZDPCriteria criteria = new ZDPCriteria(index, ZDPCriteriaType.PRECISION, false, false, Collections.singletonList(precision + ""), true);
                    propertyBuilder.criteria(criteria);
                    index = index + 1;
                }
                if (dtTypeProps.containsKey("maximum")) {
                    ZDPCriteria criteria = new ZDPCriteria(index, ZDPCriteriaType.LESS_THAN, false, false, Collections.singletonList(String.valueOf(dtTypeProps.get("maximum"))), true);
                    propertyBuilder.criteria(criteria);
                    index = index + 1;
                }
                if (dtTypeProps.containsKey("minimum")) {
                    ZDPCriteria criteria = new ZDPCriteria(index, ZDPCriteriaType.GREATER_THAN, false, false, Collections.singletonList(String.valueOf(dtTypeProps.get("minimum"))), true);
                    propertyBuilder.criteria(criteria);
                    index = index + 1;
                }
                if (dtTypeProps.containsKey("exclusiveMaximum")) {
                    ZDPCriteria criteria = new ZDPCriteria(index, ZDPCriteriaType.LESS_THAN_EQ, false, false, Collections.singletonList(String.valueOf(dtTypeProps.get("exclusiveMaximum"))), true);
                    propertyBuilder.criteria(criteria);
                    index = index + 1;
                }
                // An exclusiveMinimum held as a Boolean, like POSITIVE_NUMBER's false, is skipped,
                // so only a numeric value becomes a criterion. index is not advanced here because
                // no criterion follows.
                if (dtTypeProps.containsKey("exclusiveMinimum") && !(dtTypeProps.get("exclusiveMinimum") instanceof Boolean)) {
                    ZDPCriteria criteria = new ZDPCriteria(index, ZDPCriteriaType.GREATER_THAN_EQ, false, false, Collections.singletonList(String.valueOf(dtTypeProps.get("exclusiveMinimum"))), true);
                    propertyBuilder.criteria(criteria);
                }
                // The cast relies on every group storing "format" as a String.
                if (dtTypeProps.containsKey("format")) {
                    propertyBuilder.format((String)dtTypeProps.get("format"));
                }
                propertyList.add(propertyBuilder.build());
                List<String> breadCrumbs = Collections.singletonList(columnName);
                metaDataBuilder.breadcrumb(breadCrumbs);
                ZSTapPropMetaData.ZSTapPropMetaDataBuilder propMetaDataBuilder = ZSTapPropMetaData.builder();
                ZSTapInclusion inclusion;
                boolean selectedByDefault;
                // Columns named in ANALYTICS_INTERNAL_COLUMN_NAMES stay in the schema but are
                // marked unsupported and not selected by default. Every other column is available
                // and selected.
                if(TapConstants.ANALYTICS_INTERNAL_COLUMN_NAMES.contains(columnName)){
                    inclusion = ZSTapInclusion.unsupported;
                    selectedByDefault = false;
                }
                else {
                    inclusion = ZSTapInclusion.available;
                    selectedByDefault = true;
                }
                propMetaDataBuilder.inclusion(inclusion);
                propMetaDataBuilder.selected_by_default(selectedByDefault);
                if(dtTypeProps.containsKey("type")) {
                    propMetaDataBuilder.type((String)dtTypeProps.get("type"));
                }
                // date_format is set only when the column has the member and its value is not JSON
                // null.
                if(column.has("dateFormat") && !column.get("dateFormat").equals(JSONObject.NULL)) {
                    propMetaDataBuilder.date_format(column.getString("dateFormat"));
                }
                // Every constant of AnalyticsDataTypesGroup defines "sql-datatype", so a matched
                // column always gets a String here.
                propMetaDataBuilder.sql_datatype((String)dtTypeProps.get("sql-datatype"));
                metaDataBuilder.metadata(propMetaDataBuilder.build());
                metaDataList.add(metaDataBuilder.build());
            }
            // The table-level entry is appended after all column entries. is_view is always set to
            // false, and database and schema come from the shared meta object.
            ZSTapMetaData.ZSTapMetaDataBuilder metaDataBuilder = ZSTapMetaData.builder();
            ZSTapPropMetaData.ZSTapPropMetaDataBuilder propMetaDataBuilder = ZSTapPropMetaData.builder();
            propMetaDataBuilder.is_view(false);
            propMetaDataBuilder.database_name(metaJSON.getString("account_id"));
            propMetaDataBuilder.schema_name(metaJSON.getString("workspace"));
            metaDataBuilder.metadata(propMetaDataBuilder.build());
            metaDataBuilder.breadcrumb(new ArrayList<>());
            metaDataList.add(metaDataBuilder.build());
            schemaBuilder.properties(propertyList);
            streamBuilder.schema(schemaBuilder.build());
            streamBuilder.metadata(metaDataList);
            
            return streamBuilder.build();
        }
        catch (Exception e){
            // TapExceptions, such as the unmatched data type above, keep their own error. Anything
            // else becomes INTERNAL_ERROR.
            if(!(e instanceof TapException)) {
                throw new TapException(TapError.INTERNAL_ERROR, e);
            }
            throw e;
        }
    }

    /**
     * Maps each analytics column type, identified by id plus display name, to a Singer type name
     * and a map of extra details. reModelAnalyticsTableSchema reads the keys maxLength, minimum,
     * maximum, exclusiveMinimum, exclusiveMaximum, format, type and sql-datatype from that map.
     * Many groups share an id; id 12, for example, covers Plain Text, Multi Line Text, E-Mail, url
     * and the second Geo Column. The name is what tells these apart.
     */
    public static enum AnalyticsDataTypesGroup {

        PLAIN_TEXT(12, "Plain Text", "string", new HashMap<String, Object>(){{
            put("maxLength",100);
            put("sql-datatype","character varying");
        }}),
        MULTI_LINE_TEXT(12, "Multi Line Text", "string", new HashMap<String, Object>(){{
            put("sql-datatype","text");
            put("maxLength",500);
        }}),
        CURRENCY(8,"Currency", "number", new HashMap<String, Object>(){{
            put("maxLength", 19);
            put("sql-datatype","double precision");
            put("format", "Currency");
        }}),
        NUMBER(-5,"Number", "integer", new HashMap<String, Object>(){{
            put("maxLength", 19);
            put("sql-datatype","bigint");
        }}),
        POSITIVE_NUMBER(-5,"Positive Number", "integer", new HashMap<String, Object>(){{
            put("maxLength", 19);
            put("sql-datatype","bigint");
            put("minimum", 0);
            put("exclusiveMinimum", false);
        }}),
        GEO_COLUMN(8,"Geo Column", "string", new HashMap<String, Object>(){{
            put("maxLength", 19);
            put("sql-datatype","character varying");
            put("type", "Geo Column");
        }}),
        DATE(93,"Date", "string", new HashMap<String, Object>(){{
            put("format", "date-time");
            put("sql-datatype","date");
            put("maxLength", 19);
        }}),
        EMAIL(12,"E-Mail", "string", new HashMap<String, Object>(){{
            put("sql-datatype","text");
            put("maxLength", 100);
            put("format", "email");
        }}),
        DECIMAL_NUMBER(8,"Decimal Number", "number", new HashMap<String, Object>(){{
            put("sql-datatype","bigint");
            put("maxLength", 19);
        }}),
        BOOLEAN(-7,"Yes/No Decision", "string", new HashMap<String, Object>(){{
            put("sql-datatype","boolean");
            put("format", "boolean");
        }}),
        URL(12,"url", "string", new HashMap<String, Object>(){{
            put("sql-datatype","text");
            put("maxLength", 1000);
            put("format","url");
        }}),
        /**
         * Shares the name "Geo Column" with GEO_COLUMN, so only the id, 12 here against 8 there,
         * decides which one a column matches.
         */
        GEO_COLUMN_BIG(12,"Geo Column", "string", new HashMap<String, Object>(){{
            put("maxLength", 100);
            put("sql-datatype","character varying");
            put("type", "Geo Column");
        }}),
        PERCENTAGE(8,"Percentage", "number", new HashMap<String, Object>(){{
            put("sql-datatype", "bigint");
            put("maxLength", 19);
        }}),
        LOOKUP_COLUMN(-5,"Lookup Column", "string", new HashMap<String, Object>(){{
            put("sql-datatype","text");
            put("maxLength", 19);
        }}),
        AUTO_NUMBER(-5,"Auto Number", "integer", new HashMap<String, Object>(){{
            put("sql-datatype","bigint");
            put("maxLength", 19);
            put("format", "serial");
        }}),
        AUTO(-5,"Auto", "integer", new HashMap<String, Object>(){{
            put("sql-datatype","bigint");
            put("maxLength", 19);
            put("format", "serial");
        }});

        private int id;
        private String name;
        private String singerDtTypeName;
        /**
         * Each map is built once per constant and returned as is by getAdditionalDetails. Callers
         * must only read it, since any change would affect every later column of that group.
         */
        private Map<String, Object> additionalDetails;

        AnalyticsDataTypesGroup (int id, String name, String singerDtTypeName, Map<String, Object> additionalDetails) {
            this.id = id;
            this.name = name;
            this.singerDtTypeName = singerDtTypeName;
            this.additionalDetails = additionalDetails;
        }

        /**
         * Scans the constants in declaration order and returns the first with an equal id and a
         * name equal ignoring case. So (12, "plain text") gives PLAIN_TEXT, while (-5, "Plain
         * Text") gives null. A null name never matches, because equalsIgnoreCase is false for
         * null.
         */
        public static AnalyticsDataTypesGroup getDataTypeGroup(int id, String name) {
            for (AnalyticsDataTypesGroup dataTypesGroup : values()){
                if (dataTypesGroup.name.equalsIgnoreCase(name) && dataTypesGroup.id == id) {
                    return dataTypesGroup;
                }
            }
            return null;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSingerDtTypeName() {
            return singerDtTypeName;
        }

        public Map<String, Object> getAdditionalDetails() {
            return additionalDetails;
        }
    }

    public static enum DiscoveryLevel {
        TABLE, WORKSPACE, ORG;

        /**
         * Compares level names ignoring case. A null, empty or unknown value falls back to ORG, so
         * an absent discovery_level discovers every workspace of the account.
         */
        public static DiscoveryLevel getDiscoverLevel (String level) {
            for (DiscoveryLevel discoveryLevel : values()){
                if (discoveryLevel.toString().equalsIgnoreCase(level)) {
                    return discoveryLevel;
                }
            }
            return ORG;
        }
    }
}
