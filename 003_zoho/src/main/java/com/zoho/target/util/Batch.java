package com.zoho.target.util;

import com.zoho.exception.TargetException;
import com.zoho.taptarget.storage.ZDTTStorage;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * A Batch represents an upload entity that is uploaded to the target service individually.
 * A batch will have {@link #rowCount} number of records to upload in one batch and in one File write operation.
 * The {@link #batchState} indicates the current state of the batch.
 * A batch is associated with the {@link #zdttStorage} to which the records will be written.
 */
public class Batch {

    public enum BatchState {
        IN_PROGRESS,
        TO_BE_UPLOADED,
        UPLOAD_INITIATED,
        UPLOAD_INPROGRESS,
        UPLOADED,
        UPLOAD_FAILURE
    }

    private BatchState batchState;
    private int rowCount;
    private BufferedWriter bufferedWriter;
    private ZDTTStorage zdttStorage;
    boolean isLastBatch;
    int batchIndex;
    Long streamId;

    /**
     * Opens the storage output stream at once, so the file stays open until closeBatchStream. A
     * new batch starts IN_PROGRESS with zero rows.
     */
    public Batch(ZDTTStorage zdttStorage, Long parentEntityId) throws TargetException {
        this.zdttStorage = zdttStorage;
        batchState = BatchState.IN_PROGRESS;
        rowCount = 0;
        // OutputStreamWriter without a charset encodes with the platform default.
        this.bufferedWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(zdttStorage.getOutputStream())));
        this.isLastBatch = false;
        this.streamId = parentEntityId;
    }

    public BatchState getBatchState() {
        return batchState;
    }

    public int getRowCount() {
        return rowCount;
    }

    public ZDTTStorage getZDTTStorage() {
        return zdttStorage;
    }

    public void setBatchState(BatchState batchState) {
        this.batchState = batchState;
    }

    /**
     * The writer is closed first so buffered text reaches storage before the storage closes. The
     * state must be TO_BE_UPLOADED before uploadBatch, which rejects any other state.
     */
    public void closeBatchStream() throws IOException, TargetException {
        bufferedWriter.close();
        zdttStorage.close();
        batchState = Batch.BatchState.TO_BE_UPLOADED;
        BatchUploadExecutor.uploadBatch(this);
    }

    /**
     * Each record ends with the platform line separator. rowCount also counts the header row that
     * Stream writes through here.
     */
    public void write(String record) throws IOException {
        bufferedWriter.write(record);
        bufferedWriter.newLine();
        rowCount++;
    }

    public boolean isLastBatch() {
        return isLastBatch;
    }

    public void setLastBatch(boolean lastBatch) throws TargetException {
        isLastBatch = lastBatch;
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public Long getStreamId() {
        return streamId;
    }

    public void setBatchIndex(int batchIndex) {
        this.batchIndex = batchIndex;
    }
}
