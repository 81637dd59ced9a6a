/*
 * Base for taps that pull module data over a REST API. A subclass supplies the download URL and
 * request headers, and ApplicationReadDownloadTask pages through a module by calling
 * getDownloadedStream, parsing each CSV response and emitting its records with a STATE message.
 * Paging follows the record_cursor response header, which becomes the cursor of the next request
 * until a response carries none. ApplicationReadMonitor tracks the modules whose tasks are still
 * running.
 */
package com.zoho.tap;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.crm.ZOHOAppException;
import com.zoho.tap.util.FileType;
import com.zoho.tap.util.HttpUtil;
import com.zoho.tap.util.StdOutUtil;
import com.zoho.tap.util.TapUtil;
import com.zoho.target.util.InternalAuthTokenGenerator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractRestAPITap extends AbstractTap{

    private String tapName;
    /**
     * Static, so each constructor call replaces the logger for every instance.
     */
    private static Logger logger=null;
    private static final String DEFAULT_DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";

    private InternalAuthTokenGenerator internalAuthTokenGenerator; 

    private AbstractRestAPITap(String[] args) throws TapException
    {
        super(args);
        try
        {
            internalAuthTokenGenerator = InternalAuthTokenGenerator.getInstance(getConfig(),getConfig().getJSONObject("dp_params").getString("access_token"),getConfig().getLong("datasourceaudit"),"datasourceaudit");
        }
        catch (Exception e)
        {
            DPIOUtil.logError("init Error");
        }
    }


    /**
     * A failure building the token generator is only logged, and getInternalAuthTokenGenerator
     * then returns null; tapName and the logger are set after that attempt.
     */
    public AbstractRestAPITap(String[] args,String tapName) throws TapException
    {
        super(args);
        try
        {
            internalAuthTokenGenerator = InternalAuthTokenGenerator.getInstance(getConfig(),
                    getConfig().getString("accessToken"),getConfig().getLong("datasourceaudit"),"datasourceaudit");
        }
        catch (Exception e)
        {
            DPIOUtil.logError("init Error");
        }
        this.tapName=tapName;
        logger=Logger.getLogger(tapName);
    }


    /**
     * record_cursor is null for the first page and otherwise holds the previous response's
     * record_cursor header.
     */
    protected abstract String getDownloadUrl(String moduleName,String record_cursor) throws Exception;


    protected abstract Map<String, String> getRequestProp() throws TapException;

    /**
     * Matches the stream name case-insensitively and returns the first match, or null when no
     * stream matches.
     */
    protected static JSONObject getStreamJSON(JSONObject catalog, String streamName) throws JSONException
    {
        JSONArray streams = catalog.getJSONArray("streams");

        for(int i=0;i<streams.length();i++)
        {
            if(streams.getJSONObject(i).getString("stream").equalsIgnoreCase(streamName))
            {
                return streams.getJSONObject(i);
            }
        }
        return null;
    }

    protected HttpURLConnection getDownloadedStream(String moduleName) throws Exception
    {
        return getDownloadedStream(moduleName, null);
    }

    private HttpURLConnection getDownloadedStream(String moduleName,String record_cursor) throws Exception {

        String downloadUrl = getDownloadUrl(moduleName,record_cursor);
        HttpURLConnection connection = HttpUtil.getHttpURLConnection(downloadUrl, "GET",getRequestProp());
        int responseCode = connection.getResponseCode();
        logger.log(Level.SEVERE,"Downloaded recorded for url {0}",new Object[]{downloadUrl});
        DPIOUtil.logError("Downloaded recorded for url " + downloadUrl + " response : " + connection.getResponseMessage());
        // Any code whose text starts with 20 counts as success, e.g. 200 or 204; 304 or 404 throw
        // ZOHOAppException carrying the code and the parsed error body, or an empty JSON object
        // when there is no body.
        if(!String.valueOf(responseCode).startsWith("20")){
          // the error stream can be read only once
          InputStream errorStream = connection.getErrorStream();
          try {
            String errorResponse = errorStream == null ? null : IOUtils.toString(errorStream, StandardCharsets.UTF_8);
            DPIOUtil.logError("ERROR : "+errorResponse);
            throw new ZOHOAppException(responseCode, errorResponse == null ? new JSONObject() : new JSONObject(errorResponse));
          } finally {
            if(errorStream != null) {
              errorStream.close();
            }
            // The connection is dropped only here; on success it is returned open so the caller
            // can read its input stream.
            connection.disconnect();
          }
        }
        return connection;
    }

    public String getTapName() {
        return tapName;
    }

    public InternalAuthTokenGenerator getInternalAuthTokenGenerator() {
        return internalAuthTokenGenerator;
    }

    /**
     * Downloads one module page after page inside call, so it can be handed to an executor;
     * record_cursor starts null and is updated from each response.
     */
    protected class ApplicationReadDownloadTask implements Callable {

        private String moduleName;
        private String record_cursor;
        private JSONArray fields;
        private ApplicationReadMonitor applicationReadMonitor;

        private ApplicationReadDownloadTask(){}

        public ApplicationReadDownloadTask(String moduleName,JSONArray fields,ApplicationReadMonitor applicationReadMonitor){
            this.moduleName = moduleName;
            this.fields = fields;
            this.applicationReadMonitor=applicationReadMonitor;
        }

        /**
         * Logs any failure, with the TapException error code and meta when available, then
         * rethrows it; returns null on success.
         */
        @Override
        public Object call() throws Exception {

            try
            {
                boolean isRowCountChecked = false;
                // The do-while fetches the first page with a null cursor before the loop condition
                // is checked.
                do{
                    downloadAndWriteRecords(record_cursor, isRowCountChecked);
                    isRowCountChecked = true;
                    DPIOUtil.logError("record cursor : " + record_cursor);
                }while(record_cursor != null);
            }
            catch (Exception e)
            {
                if(e instanceof TapException){
                    DPIOUtil.logError("ERROR : "+((TapException) e).getTapError().getErrorCode()+","+((TapException) e).getMeta());
                }
                else if(e instanceof ZOHOAppException){
                    DPIOUtil.logError("ERROR : "+e.getMessage());
                }else {
                    DPIOUtil.logError(TapError.APPLICATION_API_INTERNAL_THREAD_EXEC_ERROR.getErrorCode() + "," + e.getMessage());
                }
                DPIOUtil.logError(e);
                throw e;
            }
            finally {
              // Runs on success and failure alike, so the monitor does not keep waiting on a
              // module whose task has ended.
              applicationReadMonitor.removeModule(moduleName);
            }
            return null;
        }

        private void downloadAndWriteRecords(String record_cursor, boolean isRowCountChecked) throws Exception {
            JSONObject importCatalog = new JSONObject();

            // Builds the STATE message sent with the records: value.bookmarks.<module>.last_record
            // is the current time in milliseconds, and tap_stream_id comes from the catalog
            // entry's streamId.
            JSONObject state = new JSONObject();
            state.put("type","STATE");
            JSONObject value = new JSONObject();
            JSONObject bookmark = new JSONObject();
            bookmark.put(moduleName,new JSONObject().put("last_record",System.currentTimeMillis()));
            value.put("bookmarks",bookmark);
            state.put("value",value);
            state.put("currently_syncing",moduleName);
            state.put("tap_stream_id",getStreamJSON(getCatalog(),moduleName).getLong("streamId"));

            importCatalog.put("extension",".csv");
            importCatalog.put("key_properties",new JSONArray().put("id"));
            HttpURLConnection connection = getDownloadedStream(moduleName,record_cursor);
            InputStream fis = connection.getInputStream();
            // Read after getDownloadedStream, so the next iteration requests the following page; a
            // missing header gives null and ends the loop in call.
            this.setRecord_cursor(connection.getHeaderField("record_cursor"));
            try {
                FileType fileType = FileType.getFileTypeForExtension(".csv");

                JSONArray fileContent = fileType.getFileParser().loadDataAsArray(fis);
                JSONObject streamJSON = getStreamJSON(getCatalog(), this.moduleName);
                //doing in downloadtask, since we can check for error before writing to file
                if(!isRowCountChecked && streamJSON.has("start_time") && streamJSON.has("end_time") && streamJSON.has("fetch_type")) {
                    long recordCount = fileContent.length();
                    TapUtil.checkThrowNoDataException(recordCount, streamJSON, DEFAULT_DATE_FORMAT);
                }
                StdOutUtil.emitRecords(moduleName, fileContent, null, importCatalog, state, true,fields);
            }
            finally {
                // Closes the response body even when parsing, the no-data check or emitting
                // throws.
                fis.close();
            }
        }

        public void setRecord_cursor(String record_cursor){
            this.record_cursor = record_cursor;
        }

    }

    /**
     * Modules are added by the caller and removed by each task's finally block;
     * isUploadingCompleted turns true once every added module has been removed.
     */
    public class ApplicationReadMonitor {
        private List<String> modulesList = new ArrayList<>();

        public void addModule(String module) {
            modulesList.add(module);
        }

        /**
         * Removes one occurrence, so a module added twice needs two removals before the list is
         * empty.
         */
        public void removeModule(String module) {
            if (modulesList.contains(module)) {
                modulesList.remove(module);
            }
        }

        public boolean isUploadingCompleted() {
            return modulesList.isEmpty();
        }
    }

}
