/*
 * Deletes records in batches and restores them, leaving the actual API calls to subclasses through
 * deleteAndGetStatus and revertFromReCycleBin. deleteRecords splits the ID list into batches of
 * getDeleteBatchSize. It runs them on one thread, or on a fixed pool once there are more than 1000
 * IDs. Each batch's status object is passed to the ResultUploader's uploadDeleteResult.
 * DeleteUndoTask reads the export config and the demuxer's ID lists to choose between deleting,
 * reverting, or deleting and then reverting.
 */
package com.zoho.target.util.rollback;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapException;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.util.InternalAuthTokenGenerator;
import com.zoho.target.util.ZDPDemuxer;
import com.zoho.target.util.resultuploader.AbstractResultUploader;
import com.zoho.target.util.resultuploader.ResultUploader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractRollBack implements RollBack {

    ZDPDemuxer zdpDemuxer;
    ResultUploader resultUploader;
    InternalAuthTokenGenerator internalAuthTokenGenerator;
    Map<String,Object> uploadParams;
    /**
     * Built once in the constructor from uploadParams. getConfig returns this object, which
     * DeleteUndoTask reads for export_type, rollback and delete_records.
     */
    JSONObject config;

    AbstractRollBack(ResultUploader resultUploader, InternalAuthTokenGenerator internalAuthTokenGenerator, Map<String, Object> uploadParams, ZDPDemuxer zdpDemuxer){
        this.resultUploader = resultUploader;
        this.internalAuthTokenGenerator = internalAuthTokenGenerator;
        this.uploadParams = uploadParams;
        this.zdpDemuxer = zdpDemuxer;
        this.config = new JSONObject(uploadParams);
    }

    @Override
    public final void deleteRecords(List<String> deletedIds) throws TargetException {
        if (deletedIds != null && !deletedIds.isEmpty()) {
            int totalSize = deletedIds.size();
            int batchSize = getDeleteBatchSize();
            // Holds the last batch index, not the batch count. For example, 250 IDs with a batch
            // size of 100 give (249)/100 = 2, so batches 0 to 2 run. The batch size must be
            // positive or this divides by zero.
            int totalSubSets = (deletedIds.size() - 1) / batchSize;

            boolean useParallelProcessing = totalSize > 1000;
            // For example, 5000 IDs with batches of 100 give min(10, 51) = 10 threads.
            int maxParallelThreads = useParallelProcessing ? Math.min(10, (totalSize / batchSize) + 1) : 1;

            // With more than 1000 IDs but a batch size of at least the total, totalSize/batchSize
            // + 1 is 1, so the work falls back to the sequential path.
            if (useParallelProcessing && maxParallelThreads > 1) {
                deleteRecordsParallel(deletedIds, batchSize, totalSubSets, maxParallelThreads);
            } else {
                deleteRecordsSequential(deletedIds, batchSize, totalSubSets);
            }
        }
    }

    private void deleteRecordsSequential(List<String> deletedIds, int batchSize, int totalSubSets) throws TargetException {
        int totalSize = deletedIds.size();
        int beg = 0;
        int end = Math.min(batchSize, totalSize);

        for (int i = 0; i <= totalSubSets; i++) {
            List<String> subsetArray;
            // A single batch passes the whole list without slicing.
            if (totalSubSets == 0) {
                subsetArray = deletedIds;
            } else {
                // subList is a view over deletedIds. The list must not be structurally modified
                // while the batches run.
                subsetArray = deletedIds.subList(beg, end);
                beg += batchSize;
                // end is capped at totalSize, so the last batch may be shorter. In the 250/100
                // example it covers indexes 200 to 250.
                end = Math.min(end + batchSize, totalSize);
            }

            try {
                DPIOUtil.logError("Deletion started for batch : " + i);
                resultUploader.uploadDeleteResult(deleteAndGetStatus(subsetArray));
                DPIOUtil.logError("Deletion ended for batch : " + i);
            } catch (Exception e) {
                DPIOUtil.logError("Error in deletion of batch : " + i);
                DPIOUtil.logError(e);
                // Stops at the first failing batch. Earlier batches are already deleted and their
                // results already uploaded.
                throw new TargetException(TargetError.API_DELETE_FAILED, e);
            }
        }
    }

    private void deleteRecordsParallel(List<String> deletedIds, int batchSize, int totalSubSets, int maxThreads) throws TargetException {
        ExecutorService executor = Executors.newFixedThreadPool(maxThreads);
        List<Future<?>> futures = new ArrayList<>();

        int totalSize = deletedIds.size();
        int beg = 0;
        int end = Math.min(batchSize, totalSize);

        try {
            for (int i = 0; i <= totalSubSets; i++) {
                final int batchIndex = i;
                final List<String> subsetArray;

                if (totalSubSets == 0) {
                    // Each task receives its own ArrayList copy rather than a view over the
                    // caller's list.
                    subsetArray = new ArrayList<>(deletedIds);
                } else {
                    subsetArray = new ArrayList<>(deletedIds.subList(beg, end));
                    beg += batchSize;
                    end = Math.min(end + batchSize, totalSize);
                }

                final List<String> finalSubsetArray = subsetArray;

                // The lambda cannot throw the checked TargetException, so it is wrapped in a
                // RuntimeException and unwrapped after future.get. uploadDeleteResult may run on
                // several pool threads at once.
                Future<?> future = executor.submit(() -> {
                    try {
                        DPIOUtil.logError("Deletion started for batch : " + batchIndex);
                        resultUploader.uploadDeleteResult(deleteAndGetStatus(finalSubsetArray));
                        DPIOUtil.logError("Deletion ended for batch : " + batchIndex);
                    } catch (Exception e) {
                        DPIOUtil.logError("Error in deletion of batch : " + batchIndex);
                        DPIOUtil.logError(e);
                        throw new RuntimeException(new TargetException(TargetError.API_DELETE_FAILED, e));
                    }
                });

                futures.add(future);
            }

            // Waits in submission order. The first failure found is thrown, while later batches
            // may still be running or already finished.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Rethrows the original TargetException built inside the task, so callers see
                    // API_DELETE_FAILED with the real cause.
                    if (cause instanceof RuntimeException && cause.getCause() instanceof TargetException) {
                        throw (TargetException) cause.getCause();
                    }
                    throw new TargetException(TargetError.API_DELETE_FAILED, e);
                } catch (InterruptedException e) {
                    throw new TargetException(TargetError.API_DELETE_FAILED, e);
                }
            }

        } finally {
            // shutdown does not cancel queued tasks. After a failure, the remaining batches can
            // still run during the 60-second wait before shutdownNow interrupts them.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so callers further up
                // can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public abstract int getDeleteBatchSize();

    /**
     * Receives one batch and returns the status JSON that is passed unchanged to
     * uploadDeleteResult.
     */
    public abstract JSONObject deleteAndGetStatus(List<String> deletedIds) throws TapException, JSONException, IOException;

    @Override
    public ZDPDemuxer getZdpDemuxer() {
        return zdpDemuxer;
    }

    @Override
    public ResultUploader getResultUploader() {
        return resultUploader;
    }

    public InternalAuthTokenGenerator getInternalAuthTokenGenerator() {
        return internalAuthTokenGenerator;
    }

    public Map<String, Object> getUploadParams() {
        return uploadParams;
    }
    @Override
    public JSONObject getConfig(){
        return config;
    }

    /**
     * Runs a single delete-then-undo pass for one RollBack. It copies the demuxer, config and
     * uploader from the RollBack when constructed.
     */
    public static class DeleteUndoTask implements Callable {
        private ZDPDemuxer zdpDemuxer;
        private JSONObject config;
        private ResultUploader resultUploader;
        private RollBack rollBack;

        public DeleteUndoTask(RollBack rollBack) {
            this.rollBack = rollBack;
            this.zdpDemuxer = rollBack.getZdpDemuxer();
            this.config = rollBack.getConfig();
            this.resultUploader = rollBack.getResultUploader();
        }

        @Override
        public Object call() throws Exception {
            // Check if this is a DELETE export type
            boolean isDeleteExportType = isDeleteExportType();
            boolean isRollbackEnabled = config.optBoolean("rollback");

            // Deletion runs when:
            // 1. export_type is DELETE
            // 2. OR rollback is enabled
            // 3. OR the delete_records flag is set
            // AND delete IDs exist
            if ((isDeleteExportType || isRollbackEnabled || config.optBoolean("delete_records"))
                    && zdpDemuxer.getDeleteIds() != null && !zdpDemuxer.getDeleteIds().isEmpty()) {
                DPIOUtil.logError("Deletion Started");

                // Perform deletion
                rollBack.deleteRecords(zdpDemuxer.getDeleteIds());
                // Runs once, after every batch has finished. If deleteRecords throws, this is
                // skipped and the exception leaves call.
                resultUploader.uploadDeletedSummary();

                DPIOUtil.logError("Deletion Ended");

                // Collect deleted IDs for rollback when export_type is DELETE and rollback is enabled
                if (isDeleteExportType && isRollbackEnabled) {
                    // Must follow uploadDeletedSummary, since it reads the summary that the
                    // uploader now holds.
                    collectDeletedIdsForRollback();
                }
            }

            // Undo deletion logic
            // Enabled when:
            // 1. explicit rollback=true flag is set, OR
            // 2. deletedIdsArr exists and is not empty
            if (isRollbackEnabled || (zdpDemuxer.getDeletedIdsArr() != null && zdpDemuxer.getDeletedIdsArr().length() > 0)) {
                // Only perform undo if there are actually IDs to restore
                if (zdpDemuxer.getDeletedIdsArr() != null && zdpDemuxer.getDeletedIdsArr().length() > 0) {
                    DPIOUtil.logError("Revert Started");
                    // Any TargetException from the revert escapes call, and
                    // uploadUndoDeletedSummary is then skipped.
                    rollBack.revertFromReCycleBin(zdpDemuxer.getDeletedIdsArr());
                    resultUploader.uploadUndoDeletedSummary();
                    DPIOUtil.logError("Revert Ended");
                } else if (isRollbackEnabled) {
                    // Explicitly requested rollback but no IDs to restore
                    DPIOUtil.logError("Rollback enabled but no deleted IDs to restore");
                }
            }

            return null;
        }

        /**
         * Collects deleted IDs from the deletion summary for rollback purposes.
         * This populates deletedIdsArr so that rollback can restore the deleted records.
         */
        private void collectDeletedIdsForRollback() {
            try {
                // Get the deleted summary which contains succeeded/failed IDs
                if (resultUploader instanceof AbstractResultUploader) {
                    AbstractResultUploader abstractUploader =
                        (AbstractResultUploader) resultUploader;

                    JSONObject deletedSummary = abstractUploader.getDeletedSummary();

                    if (deletedSummary != null && deletedSummary.has("ids")) {
                        JSONObject ids = deletedSummary.getJSONObject("ids");

                        // Only restore succeeded deletions (not failed ones)
                        if (ids.has("succeeded")) {
                            JSONArray successIds = ids.getJSONArray("succeeded");

                            if (successIds != null && successIds.length() > 0) {
                                // Set the succeeded IDs as the deleted IDs to restore
                                zdpDemuxer.setDeletedIdsArr(successIds);
                                DPIOUtil.logError("Collected " + successIds.length() + " successfully deleted IDs for rollback");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Logged only, not rethrown
                DPIOUtil.logError("Error collecting deleted IDs for rollback: " + e.getMessage());
            }
        }

        /**
         * Checks if the export_type is DELETE.
         *
         * @return true if export_type is DELETE, false otherwise
         */
        private boolean isDeleteExportType() {
            try {
                // optString falls back to an empty string, so a missing export_type returns false.
                // The match ignores case, so "delete" also counts.
                String exportType = config.optString("export_type", "").toUpperCase();
                return "DELETE".equalsIgnoreCase(exportType);
            } catch (Exception e) {
                return false;
            }
        }
    }

}
