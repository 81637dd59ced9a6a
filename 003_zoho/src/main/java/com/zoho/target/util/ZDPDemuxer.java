/*
 * Routes parsed input messages into per-stream Stream objects held in a caller-supplied map, which
 * this class fills in place. SCHEMA messages create streams, and RECORD messages become CSV lines
 * of each stream's selected columns. DELETE and UNDO messages collect ids, and STATE messages
 * without a stream are kept with their bookmarks merged. A stream's id comes from the config's
 * stream object or, in collection mode, from a cache filled by creating raw datasets through
 * DataprepClient. Callers read the results afterwards through the getters, which return the live
 * collections.
 */
package com.zoho.target.util;

import com.zoho.config.DPIOUtil;
import com.zoho.dataprep.client.DataprepClient;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// STREAMS map will not be populated immediately, only when schema is received for the stream
public class ZDPDemuxer {

    private static final Logger LOGGER = Logger.getLogger(ZDPDemuxer.class.getName());

    public static final String SCHEMA = "schema";
    public static final String STATE = "state";
    public static final String ACTIVATE_VERSION = "ACTIVATE_VERSION";
    public static final String TYPE = "type";
    public static final String RECORD = "record";
    public static final String DELETE_RECORD = "DELETE_RECORD";
    public static final String UNDO_DELETED_RECORD = "UNDO_DELETE_RECORD";
    public static final String STREAM = "stream";
    public static final String PROPERTIES = "properties";
    public static final String DELIMITER = ",";

    /**
     * Shared with the caller that passed it in; entries are added only by createStream.
     */
    Map<String, Stream> streams;
    /**
     * Maps each configured stream name to its id, with query suffixes stripped. Its size is
     * compared with streams to tell whether every configured stream has been created.
     */
    Map<String, Long> streamNameVsIdMap = new HashMap<String, Long>();
    /**
     * Maps collection names to raw dataset ids. It is seeded from config and extended each time
     * getIdForStream creates a dataset.
     */
    Map<String, Long> collectionNameVsIdMap = new HashMap<>();
    boolean isCollection = false;
    /**
     * Holds the first STATE message object itself, which is then mutated as later bookmarks are
     * merged in.
     */
    JSONObject stateJson;
    /**
     * Holds one id per DELETE_RECORD message, in arrival order, with duplicates kept.
     */
    List<String> deleteIds = new ArrayList<>();
    JSONObject targetConfig;
    JSONArray deletedIdsArr;

    public ZDPDemuxer(JSONObject config, Map<String, Stream> streams) throws TargetException {
        this(config, streams, false);
    }

    /**
     * A missing stream object leaves both maps empty. A non-numeric id makes getLong fail, which
     * is reported as INVALID_CONFIG_PASSED.
     */
    public ZDPDemuxer(JSONObject config, Map<String, Stream> streams, boolean isCollection) throws TargetException {
        try {
            this.isCollection = isCollection;
            this.streams = streams;
            targetConfig = config;
            if (isCollection) {
                populateCollectionVsIdMap(targetConfig.optJSONObject(STREAM));
            } else {
                populateNameVsIdMap(config.optJSONObject(STREAM));
            }
        }catch (JSONException e){
            throw new TargetException(TargetError.INVALID_CONFIG_PASSED, e);
        }
    }

    private void populateCollectionVsIdMap(JSONObject nameObj) throws JSONException {
        if (nameObj != null) {
            Iterator<String> keys = nameObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Long value = nameObj.getLong(key);
                collectionNameVsIdMap.put(key, value);
            }
        }
    }

    /**
     * A key containing query loses everything from the character before its last query. For
     * example, "orders_query" gives lastIndexOf 7 and becomes "orders". If two keys reduce to the
     * same name, the one iterated later overwrites the earlier.
     */
    private void populateNameVsIdMap(JSONObject nameObj) throws JSONException {
        if (nameObj != null) {
            Iterator<String> keys = nameObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Long value = nameObj.getLong(key);
                // Strip the query suffix along with its separator
                if (key.contains("query")) {
                    int lastIndexOfQuery = key.lastIndexOf("query");
                    key = key.substring(0, lastIndexOfQuery - 1);
                }
                streamNameVsIdMap.put(key, value);
            }
        }
    }

    /**
     * Messages carrying a stream are dispatched by type, ignoring case; those without one must be
     * STATE. A missing type or malformed field surfaces as a JSONException and is reported as
     * ERROR_PROCESSING_A_RECORD, while unknown types raise INVALID_RECORD_TYPE directly.
     */
    public void processRecord(JSONObject obj) throws TargetException {
        try {
            if (obj.has(STREAM)) {
                String streamName = obj.getString(STREAM);
                if (SCHEMA.equalsIgnoreCase(obj.getString(TYPE))) {
                    createStream(streamName, obj);
                } else if (RECORD.equalsIgnoreCase(obj.getString(TYPE))) {
                    // The record's own create_schema_if_not_exists flag lets it arrive before any
                    // schema; otherwise an unknown stream throws SCHEMA_NOT_RECEIVED_FOR_STREAM.
                    getStream(streamName, obj).writeRecord(createRecordLine(obj));
                } else if (DELETE_RECORD.equalsIgnoreCase(obj.getString(TYPE))) {
                    // Only the value under the first key the record object iterates to is kept as
                    // the id, so the record is expected to hold just its id field.
                    deleteIds.add(String.valueOf((obj.getJSONObject(RECORD).getString(String.valueOf(obj.getJSONObject(RECORD).keys().next())))));
                } else if (UNDO_DELETED_RECORD.equalsIgnoreCase(obj.getString(TYPE))) {
                    // The record is the deleted summary of an earlier run (StdOutUtil.emitDeleteRecords);
                    // its ids.succeeded are restored (the CRM target hands them on already as the array).
                    // Each UNDO message replaces the array, so only the last one is kept.
                    deletedIdsArr = obj.optJSONArray(RECORD) != null ? obj.getJSONArray(RECORD) : obj.getJSONObject(RECORD).getJSONObject("ids").getJSONArray("succeeded");
                } else if (!ACTIVATE_VERSION.equalsIgnoreCase(obj.getString(TYPE))) {
                    // Reached only for types other than ACTIVATE_VERSION, which is accepted and
                    // ignored.
                    DPIOUtil.logError("Record : " + obj.toString());
                    LOGGER.log(Level.SEVERE, "Invalid type recorded in target -- {0}", new Object[]{obj.toString()});
                    throw new TargetException(TargetError.INVALID_RECORD_TYPE, new JSONObject().put("type", obj.getString(TYPE)));
                }

            } else if (STATE.equalsIgnoreCase(obj.getString(TYPE))) {
                // The first state is stored as received. Later ones contribute only their
                // bookmarks, so their other fields are dropped.
                if (stateJson == null) {
                    stateJson = obj;
                } else if (obj.has("value") && obj.getJSONObject("value").has("bookmarks")) {
                    // Merge the bookmarks of this state into the stored state
                    Iterator keysIterator = obj.getJSONObject("value").getJSONObject("bookmarks").keys();
                    while (keysIterator.hasNext()) {
                        String streamName = String.valueOf(keysIterator.next());
                        if(!stateJson.getJSONObject("value").has("bookmarks")) {
                            stateJson.getJSONObject("value").put("bookmarks", new JSONObject());
                        }
                        // Each bookmarked stream's entry replaces the stored one, and
                        // value.<stream> is copied or set to 0. For example, stored bookmarks
                        // {a:X} plus a state with bookmarks {b:Y} and b:5 give bookmarks {a:X,b:Y}
                        // and value.b 5. A stored state without a value object fails here as a
                        // JSONException.
                        stateJson.getJSONObject("value").getJSONObject("bookmarks").put(streamName, obj.getJSONObject("value").getJSONObject("bookmarks").get(streamName));
                        stateJson.getJSONObject("value").put(streamName, obj.getJSONObject("value").has(streamName) ? obj.getJSONObject("value").getInt(streamName):0);
                    }
                }
            } else {
                // A message with neither a stream nor the STATE type is rejected.
                LOGGER.log(Level.SEVERE, "Invalid type recorded in target -- {0}", new Object[]{obj.toString()});
                throw new TargetException(TargetError.INVALID_RECORD_TYPE, new JSONObject().put("type", obj.getString(TYPE)));
            }
        } catch (JSONException e) {
            DPIOUtil.logError("Record : " + obj.toString());
            throw new TargetException(TargetError.ERROR_PROCESSING_A_RECORD, e);
        }
    }

    /**
     * Text that is not valid JSON throws JSONException from the constructor, outside the wrapping
     * done by the object overload.
     */
    public void processRecord(String record) throws TargetException, JSONException {
        processRecord(new JSONObject(record));
    }

    /**
     * Builds one CSV line in the stream's selected column order. A missing column leaves an empty
     * field but keeps its delimiter. Strings are escaped and quoted only when they need it, while
     * any other value, including JSON null, is escaped and always wrapped in quotes. For columns
     * [id,name,age] and record {id:7,name:"a,b"}, the line is "7","a,b", followed by an empty age
     * field.
     */
    private String createRecordLine(JSONObject record) throws TargetException {
        StringBuilder recordLine;
        try {
            String streamName = record.getString(STREAM);
            Stream stream = getStream(streamName);
            List<String> colNames = stream.getSelectedCols();
            recordLine = new StringBuilder();
            for (int i = 0; i < colNames.size(); i++) {
                if (record.getJSONObject(RECORD).has(colNames.get(i))) {
                    Object data = record.getJSONObject(RECORD).get(colNames.get(i));
                    if (!(data instanceof String)) {
                        recordLine.append("\"").append(StringEscapeUtils.escapeCsv(String.valueOf(data))).append("\"");
                    } else {
                        recordLine.append(StringEscapeUtils.escapeCsv(String.valueOf(data)));
                    }
                }
                if (i != (colNames.size() - 1)) {
                    recordLine.append(DELIMITER);
                }
            }
        } catch (JSONException e) {
            throw new TargetException(TargetError.ERROR_CREATING_RECORD_ROW, e);
        }

        return recordLine.toString();
    }

    /**
     * Without a record no schema can be inferred, so an unknown stream always throws here.
     */
    private Stream getStream(String streamName) throws TargetException {
        return getStream(streamName, null);
    }

    private Stream getStream(String streamName, JSONObject record) throws TargetException {
        if (!streams.containsKey(streamName)) {
            if (record != null && record.optBoolean("create_schema_if_not_exists")) {
                createSchemaFromRecord(record);
            } else {
                throw new TargetException(TargetError.SCHEMA_NOT_RECEIVED_FOR_STREAM);
            }
        }
        return streams.get(streamName);
    }

    // Builds a schema with every record key typed as string and creates the stream from it
    private void createSchemaFromRecord(JSONObject record) throws TargetException {
        JSONObject toReturn = new JSONObject();
        try {
            toReturn.put(TYPE, SCHEMA);
            toReturn.put(STREAM, record.getString(STREAM));
            JSONObject schema = new JSONObject();
            schema.put(PROPERTIES, new JSONObject());

            JSONObject recordObj = record.getJSONObject(RECORD);
            Iterator recordIterator = recordObj.keys();
            while (recordIterator.hasNext()) {
                String schemaKey = String.valueOf(recordIterator.next());
                // Every key is typed string regardless of its value, and only the keys of this
                // first record shape the schema.
                schema.getJSONObject(PROPERTIES).put(schemaKey, new JSONObject().put("type", "string"));
            }
            // The whole message wrapper is passed on, matching the shape of the SCHEMA message
            // that processRecord hands to createStream.
            toReturn.put(SCHEMA, schema);
            createStream(record.getString(STREAM), toReturn);
        } catch (JSONException je) {
            LOGGER.log(Level.SEVERE, "Error in json parsing", je);
            throw new TargetException(TargetError.ERROR_PROCESSING_A_RECORD, je);
        }
    }

    /**
     * A stream that already exists is returned untouched, so a repeated SCHEMA message does not
     * replace the first. batch_size defaults to 0 through optInt when absent, and
     * max_batch_row_count is passed only when the config has it.
     */
    private Stream createStream(String streamName, JSONObject schema) throws TargetException {
        if (!streams.containsKey(streamName)) {
            if (schema == null) {
                throw new TargetException(TargetError.SCHEMA_NOT_RECEIVED_FOR_STREAM);
            }
            // Marks collection streams whose name had no id before this call. It must run before
            // getIdForStream, which caches a newly created dataset id under that name.
            boolean isNewCollection = isCollection() && !getCollectionNameVsIdMap().containsKey(streamName);
            if (!targetConfig.has("max_batch_row_count")) {
                Stream stream = new Stream(streamName, schema, getIdForStream(streamName), targetConfig.optInt("batch_size"), isNewCollection, isCollection());
                streams.put(streamName, stream);
            } else {
                Stream stream = new Stream(streamName, schema, getIdForStream(streamName), targetConfig.optInt("batch_size"), isNewCollection, isCollection(), targetConfig.optInt("max_batch_row_count"));
                streams.put(streamName, stream);
            }
        }
        return streams.get(streamName);
    }

    /**
     * In non-collection mode the name must be in streamNameVsIdMap, since the Long is unboxed to
     * long.
     */
    private long getIdForStream(String streamName) throws TargetException {
        if (isCollection()) {
            if (getCollectionNameVsIdMap().containsKey(streamName)) {
                return getCollectionNameVsIdMap().get(streamName);
            }

            // Unknown collection: create a raw dataset for it and remember its id
            try{
                long datasourceauditId = targetConfig.getLong("datasourceaudit");
                // The collection name is the text before the first dot, so "sales.orders" creates
                // a dataset named "sales.orders" in collection "sales"; a name without a dot uses
                // the whole name. A config without datasourceaudit becomes CATALOG_JSON_ERROR.
                String[] key = streamName.split("\\.");
                long rawdatasetId = createRawDataset(datasourceauditId, streamName, key[0]);
                // Caching the id means later schemas for the same name reuse this dataset instead
                // of creating another.
                setCollectionNameVsIdMap(streamName, rawdatasetId);
                return rawdatasetId;
            }catch (JSONException e){
                DPIOUtil.logError(e);
                throw new TargetException(TargetError.CATALOG_JSON_ERROR);
            }
        }
        return getStreamNameVsIdMap().get(streamName);
    }

    /**
     * portal, accessToken and server_url are required and must be strings, while ZUID defaults to
     * an empty string. A missing key reports CATALOG_JSON_ERROR, and any other failure, such as a
     * wrong type or a client error, reports RAW_DATASET_CREATE_ERROR. In both cases the cause is
     * only logged, not attached.
     */
    public long createRawDataset(Long dsaId, String batchName, String collectionName) throws TargetException {
        try {
            String portalName = (String) getTargetConfig().get("portal");
            String accessToken = (String) getTargetConfig().get("accessToken");
            String serverURL = (String) getTargetConfig().get("server_url");
            String zuid = getTargetConfig().optString("ZUID");
            DataprepClient client = DataprepClient.getDataprepClient(portalName, accessToken, serverURL, zuid);
            return client.createRawDataset(dsaId, batchName, collectionName);
        }catch (JSONException jsonException){
            DPIOUtil.logError(jsonException);
            throw new TargetException(TargetError.CATALOG_JSON_ERROR);
        }catch (Exception e){
            DPIOUtil.logError(e);
            throw new TargetException(TargetError.RAW_DATASET_CREATE_ERROR);
        }
    }

    public JSONObject getStateJson() {
        return stateJson;
    }

    /**
     * Returns the live list, so callers see later additions and can modify it.
     */
    public List<String> getDeleteIds() {
        return deleteIds;
    }

    public Map<String, Stream> getStreams() {
        return streams;
    }

    public Map<String, Long> getStreamNameVsIdMap() {
        return streamNameVsIdMap;
    }

    public Map<String, Long> getCollectionNameVsIdMap() {
        return collectionNameVsIdMap;
    }

    public void setCollectionNameVsIdMap(String key, Long value){
        collectionNameVsIdMap.put(key, value);
    }

    public boolean isCollection() {
        return isCollection;
    }

    public JSONObject getTargetConfig(){
        return targetConfig;
    }

    /**
     * Replaces whatever array the last UNDO message stored.
     */
    public void setDeletedIdsArr(JSONArray deletedIdsArr){
        this.deletedIdsArr = deletedIdsArr;
    }

    public JSONArray getDeletedIdsArr(){
        return deletedIdsArr;
    }
}
