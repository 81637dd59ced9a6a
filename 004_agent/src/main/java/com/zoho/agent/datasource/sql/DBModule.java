/*
 * Wraps one module's JSON definition for a SQL source and derives the fetch and import settings
 * from it. MODTYPE decides how the CLOUDSOURCETABLENAME value is read: getSelectQuery and
 * getSampleQuery return it as-is for QUERY, and otherwise ask the given SQL object to build a
 * select for that table. getImportParams gathers import options from keys prefixed ZOHO_ and from
 * a fixed set of named keys.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.constants.DBConstants;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DBModule implements DBConstants {
    private static final String ZOHO = "ZOHO_";
    /**
     * Public and returned by getJsonObject, so changes made through either reference affect every
     * getter.
     */
    public JSONObject jsonObject;

    public static enum ModuleType {
        TABLE,
        QUERY;
    }

    public DBModule(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public DBModule(ModuleType moduleType, JSONObject params) throws Exception {
        // The mode is written into the caller's params object, which then becomes this module's
        // JSON, so the caller's object is changed.
        params.put("MODTYPE", moduleType);
        this.jsonObject = params;
    }

    public Long getModuleId() throws Exception {
        return jsonObject.getLong("OBJID");
    }

    public String getImportType() throws Exception {
        return jsonObject.getString("SCHEDULEIMPORTTYPE");
    }

    public Map<String, String> getImportParams() throws Exception {
        Map<String, String> importParams = new HashMap<>();
        // Every key starting with ZOHO_ is copied under its own name.
        Iterator it = jsonObject.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = jsonObject.getString(key);
            if (value != null && key.startsWith(ZOHO)) {
                importParams.put(key, value);
            }
        }
        // The named keys below are mapped after the prefix copy, so they override a key of the
        // same name copied above. For example, a DATEFORMAT value replaces an existing
        // ZOHO_DATE_FORMAT.
        if (jsonObject.has("CANADDNEWCOLUMN") && jsonObject.get("CANADDNEWCOLUMN") != null) {
            importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", jsonObject.getString("CANADDNEWCOLUMN"));
        }
        if (jsonObject.has("FIRSTROWISFIELDS") && jsonObject.get("FIRSTROWISFIELDS") != null) {
            importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", jsonObject.getString("FIRSTROWISFIELDS"));
        }
        if (jsonObject.has("TABLECONFIG") && jsonObject.get("TABLECONFIG") != null) {
            importParams.put("ZOHO_LOCAL_TABLE_CONFIG", jsonObject.getString("TABLECONFIG"));
        }
        if (jsonObject.has("DATEFORMAT") && jsonObject.get("DATEFORMAT") != null) {
            importParams.put("ZOHO_DATE_FORMAT", jsonObject.getString("DATEFORMAT"));
        }
        if (jsonObject.has("SCHEDULEIMPORTTYPE") && jsonObject.get("SCHEDULEIMPORTTYPE") != null) {
            importParams.put("ZOHO_IMPORT_TYPE", jsonObject.getString("SCHEDULEIMPORTTYPE"));
        }
        // An empty MATCHINGCOLS is skipped, so this key never sets ZOHO_MATCHING_COLUMNS to an
        // empty string.
        if (jsonObject.has("MATCHINGCOLS") && jsonObject.get("MATCHINGCOLS") != null && !"".equals(jsonObject.get("MATCHINGCOLS"))) {
            importParams.put("ZOHO_MATCHING_COLUMNS", jsonObject.getString("MATCHINGCOLS"));
        }
        return importParams;
    }

    private String getTableNameOrCustomQuery() throws Exception {
        return jsonObject.getString("CLOUDSOURCETABLENAME");
    }

    /**
     * Returns null after logging when REPORTSTABLENAME is absent, so callers must handle a missing
     * table name.
     */
    public String getTableNameInReports() {
        try {
            return jsonObject.getString("REPORTSTABLENAME");
        } catch (JSONException e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
        return null;
    }

    public String getSelectQuery(SQL sql) throws Exception {
        // getString throws when MODTYPE is absent, and valueOf throws for a value other than TABLE
        // or QUERY.
        if(ModuleType.valueOf(jsonObject.getString("MODTYPE")).equals(ModuleType.QUERY)) {
            return getTableNameOrCustomQuery();
        }
        return sql.getSelectQueryForTableName(getTableNameOrCustomQuery());
    }

    public String getSampleQuery(SQL sql) throws Exception {
        if(ModuleType.valueOf(jsonObject.getString("MODTYPE")).equals(ModuleType.QUERY)) {
            return getTableNameOrCustomQuery();
        }
        // For TABLE modules the stored table name is handed to the SQL object, which builds the
        // sample select for it.
        return sql.getSampleSelectQueryForTableName(getTableNameOrCustomQuery());
    }

    public JSONObject getJsonObject() {
        return this.jsonObject;
    }
}
