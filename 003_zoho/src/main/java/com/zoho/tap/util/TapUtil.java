/*
 * Helper routines for the tap: loading a JSON document from storage, deriving file extensions from
 * paths, writing timer and counter metrics as JSON text on the error log, and reducing a catalog
 * to the streams and columns marked as selected. getSelectedStreams reads each stream's metadata
 * entries through isTableSelected and getSelectedColumns. The resulting "selectedcols" arrays are
 * what the record emitters key their output on.
 */
package com.zoho.tap.util;

import com.zoho.config.DPIOUtil;
import com.zoho.dpaas.storage.ZStorage;
import com.zoho.dpaas.storage.ZStorageFactory;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scala.Option;

public class TapUtil {
  
	
	/**
	 * Reads JSON file from given Path and convert to JSONObject
	 * 
	 * @param filePath path of the File
	 * @return JSONObject of the JSON File
	 * @throws TapException if error occurs reading the file
	 */
	public static JSONObject loadAsJSONObject(String filePath) throws TapException {
	    // IOExceptions are reported as an argument error without their cause, while malformed JSON
	    // is reported with the JSONException attached. The stream is closed by try-with-resources
	    // in both cases.
	    try {
	      ZStorage storage = ZStorageFactory.getStorageObject(filePath, null);
	      try (InputStream inputStream = storage.getInputStream(Option.empty())) {
	        String jsonTxt = IOUtils.toString(inputStream);
	        return new JSONObject(jsonTxt);
	      }
	    } catch (IOException e) {
	      throw new TapException(TapError.INVALID_SET_OF_PROGRAM_ARGUMENTS);
	    } catch (JSONException e) {
	      throw new TapException(TapError.COLUMNMODEL_LOAD_EXCEPTION, e);
	    }
	  
	}

  public static String getFileDownloadPath(){
	return "file://tapdata/";
  }  

  public static String getPluralName(String singularName){
    // Only appends "s", e.g. "entry" becomes "entrys".
    return singularName+"s";
  }

  public static String getFileExtension(String path) throws TapException {
	  try {
		  URI uri = new URI(path.replaceAll(" ", "_"));
          return FilenameUtils.getExtension(uri.getPath());
      } 
	  catch (URISyntaxException e) {
      	throw new TapException(TapError.INVALID_FILE_PATH);
      }
  }

  /**
   * Metrics go out as one JSON line on the error log with the prefix "INFO METRIC: ". The status
   * code and job type tags are added only when they are non-null. A JSONException, which org.json
   * raises for a NaN or infinite value, is logged rather than thrown.
   */
  public static void emitTimerMetric(String metricName, double value, String endPoint, String jobType, Integer statusCode, String status) {
    JSONObject timer = new JSONObject(); // Outer container for single metric
    JSONObject tags = new JSONObject();
    try {
      tags.put("endpoint", endPoint);
      if(statusCode != null) tags.put("http_status_code", statusCode);
      if(jobType != null) tags.put("job_type", jobType);
      tags.put("status", status);
      timer.put("type", "timer");
      timer.put("metric", metricName);
      timer.put("value", value);
      timer.put("tags", tags);

      DPIOUtil.logError("INFO METRIC: " + timer.toString());
    } catch (JSONException e) {
      DPIOUtil.logError(new TapException(TapError.TIMER_ERROR, e).getMessage());
    }
  }

  /**
   * Same output as emitTimerMetric without status tags. For example ("rows", 5, "/sync", null)
   * logs {"type":"counter","metric":"rows","value":5.0,"tags":{"endpoint":"/sync"}}, with key
   * order as org.json produces it.
   */
  public static void emitCounterMetric(String metricName, double value, String endPoint, String jobType) {
    JSONObject counter = new JSONObject(); // Outer container for single metric
    JSONObject tags = new JSONObject();
    try {
      tags.put("endpoint", endPoint);
      if(jobType != null) tags.put("job_type", jobType);
      counter.put("type", "counter");
      counter.put("metric", metricName);
      counter.put("value", value);
      counter.put("tags", tags);

      DPIOUtil.logError("INFO METRIC: " + counter.toString());
    } catch (JSONException e) {
      DPIOUtil.logError(new TapException(TapError.COUNTER_ERROR, e).getMessage());
    }
  }

  public static JSONObject getSelectedStreams(JSONObject catalog) throws TapException {
    try {
      return getSelectedTableAndColumn(catalog.getJSONArray("streams"));
    } catch (JSONException e) {
      throw new TapException(TapError.ERROR_GETTING_SELECTED_STREAMS, e);
    }
  }

  /**
   * The result is keyed by stream name, so a later stream with the same name replaces an earlier
   * one. Each selected stream is deep-copied through its JSON text before "selectedcols" is added,
   * which leaves the input catalog unchanged.
   */
  private static JSONObject getSelectedTableAndColumn(JSONArray streams) throws JSONException{
    JSONObject toReturn = new JSONObject();
    for(int i = 0; i< streams.length(); i++){
      JSONObject stream = streams.getJSONObject(i);
      JSONArray metaData = stream.getJSONArray("metadata");
      if(isTableSelected(metaData)){
        JSONObject modStream = new JSONObject(stream.toString());
        modStream.put("selectedcols", getSelectedColumns(metaData));
        toReturn.put(stream.getString("stream"), modStream);
      }
    }
    return toReturn;
  }


  /**
   * Checks the table-level metadata entry (the one with an empty breadcrumb)
   * for "selected": true.
   */

  private static boolean isTableSelected(JSONArray metaData) throws JSONException{
    // Only the first entry with an empty breadcrumb decides. If there is no such entry the table
    // counts as unselected, and a missing "selected" key also means unselected.
    for(int i=0; i<metaData.length(); i++){
      if(metaData.getJSONObject(i).getJSONArray("breadcrumb").length() == 0){
        return metaData.getJSONObject(i).getJSONObject("metadata").has("selected") && 
            metaData.getJSONObject(i).getJSONObject("metadata").getBoolean("selected");
      }
    }
    return false;
  }
  
  /**
   * Columns come from entries whose breadcrumb is ["properties", column], in metadata order.
   * Example: inclusion "available" with selected false but selected-by-default true is taken,
   * because the two flags are alternatives, while inclusion "unsupported" is never taken.
   */
  private static JSONArray getSelectedColumns(JSONArray metaData) throws JSONException{
    JSONArray toReturn = new JSONArray();
    for(int i=0; i<metaData.length(); i++){
      if(metaData.getJSONObject(i).getJSONArray("breadcrumb").length() != 0
          && "properties".equals(metaData.getJSONObject(i).getJSONArray("breadcrumb").getString(0))){
        String columnName = metaData.getJSONObject(i).getJSONArray("breadcrumb").getString(1);

        // columns without an inclusion or with automatic inclusion are always taken
        if(metaData.getJSONObject(i).getJSONObject("metadata").has("inclusion")
            && !"automatic".equals(metaData.getJSONObject(i).getJSONObject("metadata").getString("inclusion"))) {
          // Other columns are taken only if their inclusion is available and they are selected
          // or selected by default.
          if("available".equals(metaData.getJSONObject(i).getJSONObject("metadata").getString("inclusion")) && (metaData.getJSONObject(i).getJSONObject("metadata").has("selected")
              && metaData.getJSONObject(i).getJSONObject("metadata").getBoolean("selected")
              || metaData.getJSONObject(i).getJSONObject("metadata").has("selected-by-default")
              && metaData.getJSONObject(i).getJSONObject("metadata").getBoolean("selected-by-default"))) 
            toReturn.put(columnName);
        }
        else {
          toReturn.put(columnName);
        }
        
      }
    }
    return toReturn;
  }
  
  public static void checkThrowNoDataException(long count, JSONObject streamJSON, String dateFormatString) throws TapException, ParseException, JSONException {

    // A count of 0 or 1 is treated as no data. The start_time, end_time and fetch_type keys must
    // all be present, otherwise a JSONException is raised before NO_DATA_FOUND. The error is
    // logged first and then thrown.
    if(count <= 1){
      JSONObject metaData = new JSONObject();
      metaData.put("start_time",streamJSON.getString("start_time"));
      metaData.put("end_time",streamJSON.getString("end_time"));
      metaData.put("fetch_based_on_column_name",streamJSON.getString("fetch_type"));
      DPIOUtil.logError("ERROR : " + new TapException(TapError.NO_DATA_FOUND, metaData));

      throw new TapException(TapError.NO_DATA_FOUND, metaData);
    }
  }

}
