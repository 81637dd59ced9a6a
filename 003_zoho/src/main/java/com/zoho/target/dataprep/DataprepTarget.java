/*
 * A target that reads newline-delimited JSON records from the process input and passes each one to
 * a ZDPDemuxer. The demuxer routes records into per-stream batches, which BatchUploadExecutor
 * uploads using the static parameters set in initialize. The constructor calls initialize, so
 * those parameters are in place before any record arrives. Once input ends, exportStreams closes
 * each stream's open batch and polls batch states until every stream is SUCCESS or FAILURE. It
 * throws if any expected stream failed, and otherwise saves the state JSON, with a dataset id
 * added to each bookmark, against the datasource audit.
 */
package com.zoho.target.dataprep;

import com.zoho.config.DPIOUtil;
import com.zoho.dataprep.client.DataprepClient;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.AbstractTarget;
import com.zoho.target.util.Batch;
import com.zoho.target.util.BatchUploadExecutor;
import com.zoho.target.util.Stream;
import com.zoho.target.util.TargetService;
import com.zoho.target.util.TargetUtil;
import com.zoho.target.util.ZDPDemuxer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DataprepTarget extends AbstractTarget {

    private static final Logger LOGGER = Logger.getLogger(DataprepTarget.class.getName());
    private String hostURL;
    private String portalName;
    private String accessToken;
    private String zuid;
    Long datasourceAuditId;
    ZDPDemuxer zdpDemuxer;

    /**
     * portal and datasourceaudit are required. accessToken, server_url and ZUID default to "", and
     * is_collection defaults to false.
     */
    public DataprepTarget(String[] args) throws TargetException {
        super(args);
        try {
            this.portalName = getConfig().getString("portal");
            this.accessToken = getConfig().optString("accessToken");
            this.datasourceAuditId = getConfig().getLong("datasourceaudit");
            this.hostURL = getConfig().optString("server_url");
            this.zuid = getConfig().optString("ZUID");
            boolean isCollection = getConfig().optBoolean("is_collection");
            zdpDemuxer = new ZDPDemuxer(getConfig(), new HashMap<>(), isCollection);
            initialize();
        } catch (JSONException e) {
            throw new TargetException(TargetError.INVALID_CONFIG_PASSED, e);
        }
    }

    /**
     * These settings are stored statically on BatchUploadExecutor, so they apply to every batch
     * upload in the process. With use.zoho.sync on, servicename and upload_path become required.
     */
    public void initialize() throws TargetException {
        BatchUploadExecutor.setTargetService(TargetService.DATAPREP);
        Map<String, Object> uploadParams = new HashMap<>();
        uploadParams.put("datasourceaudit", datasourceAuditId);
        uploadParams.put("portal", portalName);
        uploadParams.put("accessToken", accessToken);
        uploadParams.put("scope_name", "dataprepapi");
        uploadParams.put("server_url", getHostURL());
        uploadParams.put("ZUID", zuid);
        if (getConfig().optBoolean("use.zoho.sync", false)) {
            uploadParams.put("use.zoho.sync", true);
            try {
                uploadParams.put("servicename", getConfig().getString("servicename"));
                uploadParams.put("upload_path", getConfig().getString("upload_path"));
            } catch (JSONException e) {
                throw new TargetException(TargetError.INVALID_CONFIG_PASSED, e);
            }
        }
        BatchUploadExecutor.setUploadParams(uploadParams);
    }


    public static void main(String[] args) {
        try {
            new DataprepTarget(args).invoke();
            System.exit(0);
        } catch (TargetException e) {
            DPIOUtil.logError("ERROR : " + e.toString());
            System.exit(1);
        }
    }


    /**
     * maxTimeMillis is -1 until the input first runs dry, and then it holds a deadline 5 minutes
     * ahead.
     */
    @Override
    public void exportStreams() throws TargetException {

        long maxTimeMillis = -1;
        InputStream is = DPIOUtil.getInputStream();
        Scanner scanner = new Scanner(is, StandardCharsets.UTF_8);

        // Reading continues while input has lines, or while fewer streams have been created than
        // the stream-name map expects.
        while (zdpDemuxer.getStreams().size() < zdpDemuxer.getStreamNameVsIdMap().size() || scanner.hasNextLine()) {

            if (scanner.hasNextLine()) {
                String newLine = scanner.nextLine();
                try {
                    // This parse only validates the line; a line that is not a JSON object is
                    // logged and skipped rather than failing the run.
                    new JSONObject(newLine);
                    zdpDemuxer.processRecord(newLine);
                } catch (JSONException e) {
                    DPIOUtil.logError(newLine);
                }
            } else {

                // On the first idle pass, the deadline is set to now + 300000 ms. On a later idle
                // pass after that deadline, the loop breaks. The deadline is not reset when lines
                // arrive again.
                if (maxTimeMillis < System.currentTimeMillis()) {
                    if (maxTimeMillis != -1) {
                        break;
                    }
                    maxTimeMillis = System.currentTimeMillis() + 5 * 60 * 1000L;
                }

                // A new Scanner over the same stream replaces the current one only if it finds a
                // line.
                Scanner sc = new Scanner(is, StandardCharsets.UTF_8);

                if (sc.hasNextLine()) {
                    scanner = sc;
                    LOGGER.log(Level.SEVERE, "Scanner reassigned");
                }
            }
        }

        // Closing each stream's current batch hands its last, partly filled batch over for upload
        // before statuses are checked.
        for (String streamName : zdpDemuxer.getStreams().keySet()) {
            Stream stream = zdpDemuxer.getStreams().get(streamName);
            try {
                stream.closeCurrentStream();
            } catch (IOException e) {
                throw new TargetException(TargetError.ERROR_CLOSING_LAST_BATCH_OF_STREAM, e);
            }
        }
        // Statuses are awaited first, so a failed stream throws before updateStateJSON runs, and
        // state is only saved when every expected stream succeeded.
        checkAndUpdateStreamStatus();
        checkAndThrowErrorOnFailedStreams();
        JSONObject stateJson = zdpDemuxer.getStateJson();
        updateStateJSON(stateJson);
    }

    /**
     * For each bookmark stream, sets "rawdataset" to an id. A top-level tap_stream_id is used if
     * present, otherwise the id from the collection or stream map, and a top-level streamId
     * overrides both. For bookmarks {"orders":{}} and map orders→17, the result is rawdataset
     * "17", and a name missing from the map gives "null". A null state is sent as an empty object.
     */
    private void updateStateJSON(JSONObject stateJson) throws TargetException {
        DataprepClient client = DataprepClient.getDataprepClient(portalName, accessToken, getHostURL(), zuid);
        try {
            if (stateJson == null) {
                stateJson = new JSONObject();
            }
            Map<String, Long> streamVsIdMap = zdpDemuxer.isCollection() ? zdpDemuxer.getCollectionNameVsIdMap() : zdpDemuxer.getStreamNameVsIdMap();
            if (stateJson.has("value") && stateJson.getJSONObject("value").has("bookmarks")) {
                Iterator keysIterator = stateJson.getJSONObject("value").getJSONObject("bookmarks").keys();
                while (keysIterator.hasNext()) {
                    String streamName = String.valueOf(keysIterator.next());
                    String streamId;
                    if (stateJson.has("tap_stream_id")) {
                        streamId = stateJson.get("tap_stream_id").toString();
                    } else {
                        streamId = String.valueOf(streamVsIdMap.get(streamName));
                    }
                    if (stateJson.has("streamId")) {
                        streamId = stateJson.get("streamId").toString();
                    }
                    stateJson.getJSONObject("value").getJSONObject("bookmarks").getJSONObject(streamName).put("rawdataset", streamId);
                }
            }
        } catch (JSONException e) {
            // Also reached when a bookmark entry is not a JSON object.
            throw new TargetException(TargetError.STATE_JSON_ERROR);
        }
        client.mapDataSourceAuditStateJson(datasourceAuditId, stateJson);
    }

    @Override
    public JSONObject getCatalog() throws TargetException {
        return null;
    }

    /**
     * Polls once a second. For each stream it walks the batches in order, counting UPLOADED and
     * stopping at the first UPLOAD_FAILURE, so batchState ends as the last state examined.
     * [UPLOADED, UPLOADED] gives 2 == size, so SUCCESS. [UPLOADED, UPLOAD_FAILURE, UPLOADED] stops
     * at index 1, so FAILURE. A stream with no batches leaves batchState null and its status
     * unchanged.
     */
    private void checkAndUpdateStreamStatus() throws TargetException {
        boolean allStreamsCompleted = true;
        do {
            allStreamsCompleted = true;
            for (String streamName : zdpDemuxer.getStreams().keySet()) {
                Stream stream = zdpDemuxer.getStreams().get(streamName);
                List<Batch> batches = stream.getBatches();
                Batch.BatchState batchState = null;
                int successCount = 0;
                for (Batch batch : batches) {
                    batchState = batch.getBatchState();
                    if (Batch.BatchState.UPLOADED.equals(batchState)) {
                        successCount++;
                    } else if (Batch.BatchState.UPLOAD_FAILURE.equals(batchState)) {
                        break;
                    }
                }
                if (Batch.BatchState.UPLOAD_FAILURE.equals(batchState)) {
                    // The batch_count metric is emitted only on the first transition to FAILURE,
                    // not on every poll.
                    if (!Stream.StreamStatus.FAILURE.equals(stream.getStreamStatus())) {
                        TargetUtil.emitCounterMetric("batch_count", batches.size(), streamName, null);
                    }
                    stream.setStreamStatus(Stream.StreamStatus.FAILURE);
                } else if (Batch.BatchState.UPLOADED.equals(batchState) && batches.size() == successCount) {
                    stream.setStreamStatus(Stream.StreamStatus.SUCCESS);
                }
                allStreamsCompleted = allStreamsCompleted && (Stream.StreamStatus.SUCCESS.equals(stream.getStreamStatus()) || Stream.StreamStatus.FAILURE.equals(stream.getStreamStatus()));
            }
            try {
                // The sleep also runs after the last pass, adding one second, and an interrupt
                // ends the run as TARGET_KILLED.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                DPIOUtil.logError(e.getMessage());
                throw new TargetException(TargetError.TARGET_KILLED);
            }
        }
        while (!allStreamsCompleted);
    }

    /**
     * Only streams named in the expected map are checked, and names for which no stream was ever
     * created are skipped.
     */
    private void checkAndThrowErrorOnFailedStreams() throws TargetException {
        Set<String> streams = zdpDemuxer.isCollection() ? zdpDemuxer.getCollectionNameVsIdMap().keySet() : zdpDemuxer.getStreamNameVsIdMap().keySet();
        for (String streamName : streams) {
            Stream stream = zdpDemuxer.getStreams().get(streamName);
            if (stream != null && Stream.StreamStatus.FAILURE.equals(stream.getStreamStatus())) {
                throw new TargetException(TargetError.ERROR_WHILE_BATCH_UPLOAD);
            }
        }
    }

    public String getHostURL() {
        return hostURL;
    }

    public String getPortalName() {
        return portalName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getZuid() {
        return zuid;
    }


}
