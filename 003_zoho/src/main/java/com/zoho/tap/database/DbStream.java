/*
 * Mutable holder for one stream to fetch: its catalog JSON, state JSON, SQL query and whether it
 * runs a user query rather than a table query. EmitDbStreamRunnable reads it and, after a
 * successful retry, switches it to query-based with the rewritten query, so the change shows in
 * this same instance afterwards.
 */
package com.zoho.tap.database;

import org.json.JSONObject;

public class DbStream {

  private boolean isQueryBased;
  private JSONObject streamJson;
  private String query;
  /**
   * Set only by the five-argument constructor or setDbTable.
   */
  private String dbTable;
  private JSONObject stateJson;

  /**
   * Leaves dbTable null.
   */
  public DbStream(boolean isQueryBased, JSONObject streamJson, String query, JSONObject stateJson) {
    setIsQueryBased(isQueryBased);
    setStreamJson(streamJson);
    setQuery(query);
    setStateJson(stateJson);
  }
  
  public DbStream(JSONObject streamJson, JSONObject stateJson, boolean isQueryBased, String query, String dbTable) {
    setIsQueryBased(isQueryBased);
    setStreamJson(streamJson);
    setDbTable(dbTable);
    setQuery(query);
    setStateJson(stateJson);
  }

  public void setIsQueryBased(boolean isQueryBased) {
    this.isQueryBased = isQueryBased;
  }

  public boolean getIsQueryBased() {
    return isQueryBased;
  }

  public void setStreamJson(JSONObject streamJson) {
    this.streamJson = streamJson;
  }

  public JSONObject getStreamJson() {
    return streamJson;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getQuery() {
    return query;
  }
  
  public void setDbTable(String dbTable) {
      this.dbTable = dbTable;
  }
  
  public String getDbTable() {
      return dbTable;
    }

  public void setStateJson(JSONObject stateJson) {
    this.stateJson = stateJson;
  }

  public JSONObject getStateJson() {
    return stateJson;
  }
}
