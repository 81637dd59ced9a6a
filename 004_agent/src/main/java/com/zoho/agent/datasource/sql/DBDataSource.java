/*
 * Wraps a single JSON object that carries a SQL data source: its connection id, SQL credential,
 * data sink credential and module list. Getters rebuild credential and DBModule objects from that
 * JSON on each call. getJSONObject returns the same object, so changes made through setDbModules,
 * or by whoever holds the JSON, are seen by every later getter.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.credential.DataSinkCredential;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataSource class for SQL agent
 */

public class DBDataSource {
    private JSONObject dbSourceObject = new JSONObject();

    public DBDataSource(JSONObject dbSourceObject) {
        // The given object replaces the empty default and is kept by reference, so the caller and
        // this instance share it.
        this.dbSourceObject = dbSourceObject;
    }

    public DBDataSource(Long connectionId, SQLCredential sqlCredential, DataSinkCredential dataSinkCredential) throws Exception {
        dbSourceObject.put("CONNECTIONID", connectionId);
        // Credentials are stored as JSON objects built from their maps; getMap turns them back
        // into string maps.
        dbSourceObject.put("SQL_CREDENTIAL", new JSONObject(sqlCredential.getMap()));
        dbSourceObject.put("DSINK_CREDENTIAL", new JSONObject(dataSinkCredential.getMap()));
    }

    public void setDbModules(List<DBModule> dbModules) throws Exception {
        JSONArray dbModuleArray = new JSONArray();
        for (DBModule dbModule : dbModules) {
            dbModuleArray.put(dbModule.getJsonObject());
        }
        // Replaces any module list stored earlier under dbmodules.
        dbSourceObject.put("dbmodules", dbModuleArray);
    }

    public List<DBModule> getDbModules() throws Exception {
        ArrayList<DBModule> dbModules = new ArrayList<>();
        // getJSONArray throws if no dbmodules key exists, either because setDbModules was never
        // called or because the source JSON came without one.
        JSONArray dbmoduleArray = dbSourceObject.getJSONArray("dbmodules");
        for (int i = 0; i < dbmoduleArray.length(); i++) {
            DBModule dbModule = new DBModule(dbmoduleArray.getJSONObject(i));
            dbModules.add(dbModule);
        }
        return dbModules;
    }

    public Long getConnectionId() throws Exception {
        return dbSourceObject.getLong("CONNECTIONID");
    }

    /**
     * Unlike the other getters, this one logs any error and returns null.
     */
    public SQLCredential getSQLCredential() {
        try {
            JSONObject jsonObject = dbSourceObject.getJSONObject("SQL_CREDENTIAL");
            return new SQLCredential(getMap(jsonObject));
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
        return null;
    }

    public DataSinkCredential getDataSinkCredential() throws Exception {
        JSONObject jsonObject = dbSourceObject.getJSONObject("DSINK_CREDENTIAL");
        return new DataSinkCredential(getMap(jsonObject));
    }

    public String getDBType() throws Exception {
        return getSQLCredential().getDbtype();
    }

    /**
     * Copies each key with its value read by getString. If a JSONException occurs, the loop stops
     * and the entries read so far are returned.
     */
    private final Map<String, String> getMap(JSONObject mapObject) {
        Map<String, String> toReturn = new HashMap<>();
        try {
            Iterator<String> mapIterator = mapObject.keys();
            while (mapIterator.hasNext()) {
                String mapKey = mapIterator.next();
                String mapValue = mapObject.getString(mapKey);
                toReturn.put(mapKey, mapValue);
            }
        } catch (JSONException e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
        return toReturn;
    }

    public JSONObject getJSONObject() {
        return dbSourceObject;
    }
}
