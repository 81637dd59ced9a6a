/*
 * Splits one stream's CSV records into upload batches, each written to its own ZDTTStorage file
 * that starts with a header row of the schema's column names. The constructors open the first
 * batch. writeRecord then appends records, closing the current batch and opening a new one when
 * the row limit is reached. Closing a batch hands it to BatchUploadExecutor on the calling thread.
 * closeCurrentStream closes the final batch and marks the stream BATCHED.
 */
package com.zoho.target.util;

import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.taptarget.storage.ZDTTStorage;
import com.zoho.taptarget.storage.ZDTTStorageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Stream {
    String name;
    /**
     * The row limit counts the header row; null until writeRecord estimates it.
     */
    Integer maxRowsPerBatch;
    Integer maxSizePerBatch;
    List<Batch> batches = new ArrayList<>();
    List<String> selectedCols = new ArrayList<>();
    StreamStatus streamStatus;
    Boolean isCreateRawdataset;
    Boolean isCollection;

    /**
     * 52,428,800 bytes = 50 × 1024 × 1024, used when the size cap given is null or not positive.
     */
    public static final int MAX_FILE_BATCH_SIZE = 52428800;

    JSONObject schema;
    Long id;

    public Stream(String name, JSONObject schema, Long id, Integer maxSizePerBatch, boolean isCreateRawdataset, boolean isCollection) throws TargetException {
        this(name, schema, id, maxSizePerBatch, isCreateRawdataset, isCollection, null);
    }

    public Stream(String name, JSONObject schema, Long id, Integer maxSizePerBatch, boolean isCreateRawdataset, boolean isCollection, Integer maxRowsPerBatch) throws TargetException {
        this.name = name;
        this.streamStatus = StreamStatus.INPROGRESS;
        this.schema = schema;
        this.id = id;
        if(maxRowsPerBatch != null)
            this.maxRowsPerBatch = maxRowsPerBatch;
        this.isCreateRawdataset = isCreateRawdataset;
        this.isCollection = isCollection;
        this.maxSizePerBatch = maxSizePerBatch!=null && maxSizePerBatch > 0 ? maxSizePerBatch : MAX_FILE_BATCH_SIZE;
        try {
            populateSelectedCols(schema);
            // Opens the first batch and writes its header here, so a stream has a batch even if no
            // record follows. A schema without schema.properties fails as
            // ERROR_CREATING_HEADER_ROW.
            getBatchToWrite();
        } catch (JSONException e) {
            throw new TargetException(TargetError.ERROR_CREATING_HEADER_ROW, e);
        }
    }

    public Stream(String name, JSONObject schema, Long id, Integer maxSizePerBatch, Integer maxRowsPerBatch) throws TargetException {
        this.name = name;
        this.streamStatus = StreamStatus.INPROGRESS;
        this.schema = schema;
        this.id = id;
        this.maxSizePerBatch = maxSizePerBatch != null && maxSizePerBatch > 0 ? maxSizePerBatch : MAX_FILE_BATCH_SIZE;
        this.maxRowsPerBatch = maxRowsPerBatch;

        try {
            populateSelectedCols(schema);
            getBatchToWrite();
        } catch (JSONException e) {
            throw new TargetException(TargetError.ERROR_CREATING_HEADER_ROW, e);
        }
    }

    public enum StreamStatus {
        SUCCESS,
        FAILURE,
        INPROGRESS,
        BATCHED
    }

    public String getName() {
        return name;
    }


    /**
     * The limit is checked before the next record is written. For a limit L of 2 or more, each
     * batch holds the header plus L − 1 records: with L = 3 the batch holds header, r1, r2, and r3
     * closes it and goes into a new file.
     */
    private Batch getBatchToWrite() throws TargetException {
        if (!batches.isEmpty() && maxRowsPerBatch != null && batches.get(batches.size() - 1).getRowCount() >= maxRowsPerBatch) {
            try {
                batches.get(batches.size() - 1).closeBatchStream();
            } catch (IOException e) {
                throw new TargetException(TargetError.ERROR_CLOSING_BATCH_STREAM, e);
            }
        }
        if (batches.isEmpty() || !Batch.BatchState.IN_PROGRESS.equals(batches.get(batches.size() - 1).getBatchState())) {
            ZDTTStorage zdttStorage = ZDTTStorageUtil.getZDTTStorage();
            // For id 7, the batch at index 1 is written to the base path plus 7_<current
            // millis>/1_7.csv, so each batch gets its own directory.
            String absoluteFilePath = zdttStorage.getStorageBasePath()+id+"_"+System.currentTimeMillis()+"/" + batches.size()+"_"+id + ".csv";
            zdttStorage.setPath(absoluteFilePath);
            Batch batch = new Batch(zdttStorage, id);
            batch.setBatchIndex(batches.size());
            // The batch is added before the header is written, because writeHeaderRow goes back
            // through getBatchToWrite, which must find this empty IN_PROGRESS batch instead of
            // opening another.
            batches.add(batch);
            writeHeaderRow(getHeaderLine());
        }
        return batches.get(batches.size() - 1);
    }

    private void write(String record) throws TargetException {
        Batch batch = null;
        try {
            batch = getBatchToWrite();
            batch.write(record);
        } catch (IOException e) {
            throw new TargetException(TargetError.ERROR_WRITING_TO_BATCH, e);
        }
    }

    private void writeHeaderRow(String header) throws TargetException {
        write(header);
    }

    public void writeRecord(String record) throws TargetException {
        if(record != null && record.length() > 0) {
            if (maxRowsPerBatch == null) {
                // When no row limit is set, it is estimated from the size of the first record written
                int byteLength = record.getBytes().length;
                // For example, a 100-byte first record with the 50 MiB cap gives 52428800 / 100 =
                // 524,288 rows; the byte count uses the platform default charset.
                maxRowsPerBatch = maxSizePerBatch / byteLength;
                // A record longer than the cap divides to 0, which is raised to 1.
                maxRowsPerBatch = maxRowsPerBatch < 1 ? 1 : maxRowsPerBatch;
            }
        } else {
            // No data: the header row is already written, so a limit of 2 forces the batch to close when only the schema has been sent
            maxRowsPerBatch = 2;
        }

        write(record);
    }

    public List<String> getSelectedCols() {
        return selectedCols;
    }

    public void setSelectedCols(List<String> selectedCols) {
        this.selectedCols = selectedCols;
    }


    public void closeCurrentStream() throws IOException, TargetException {
        // The list is never empty here, since the constructors open the first batch. A batch no
        // longer IN_PROGRESS is not closed again, so a repeated call does not resubmit it.
        Batch lastBatch = batches.get(batches.size() - 1);
        lastBatch.setLastBatch(true);
        if (Batch.BatchState.IN_PROGRESS.equals(lastBatch.getBatchState())) {
            lastBatch.closeBatchStream();
        }
        streamStatus = StreamStatus.BATCHED;
    }


    private void populateSelectedCols(JSONObject schema) throws JSONException {
        List<String> colNamesList = new ArrayList<>();
        // The column order in the header follows the key iteration order of the properties object.
        Iterator colNames = schema
                .getJSONObject("schema")
                .getJSONObject("properties")
                .keys();
        while (colNames.hasNext()) {
            String colName = String.valueOf(colNames.next());
            colNamesList.add(colName);
        }
        setSelectedCols(colNamesList);
    }

    private String getHeaderLine() {
        return String.join(",", getSelectedCols());
    }

    public StreamStatus getStreamStatus() {
        return streamStatus;
    }

    public void setStreamStatus(StreamStatus streamStatus) {
        this.streamStatus = streamStatus;
    }

    public List<Batch> getBatches() {
        return batches;
    }

    public Boolean getCreateRawdataset() {
        return isCreateRawdataset;
    }

    public Boolean getCollection() {
        return isCollection;
    }
}
