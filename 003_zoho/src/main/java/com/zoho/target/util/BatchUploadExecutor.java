/*
 * Routes a closed batch to the uploader for the current target service and runs it on an executor.
 * The target service, the upload parameters and the executors for every service except DATAPREP
 * are held in thread-locals. So the thread that closes a batch must first call setTargetService
 * and setUploadParams, and for a per-thread service also call the matching initialize method, then
 * the matching shutDown method when done. DATAPREP uploads share one static pool across all
 * threads.
 */
package com.zoho.target.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.analytics.AnalyticsBatchUploader;
import com.zoho.target.creator.ZohoCreatorBatchUploader;
import com.zoho.target.crm.ZOHOCRMBatchUploader;
import com.zoho.target.dataprep.uploader.DataprepBatchUploader;
import com.zoho.target.directory.ZohoDirectoryBatchUploader;
import com.zoho.util.TapTargetProperties;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BatchUploadExecutor {

    /**
     * Every factory here makes daemon threads, so pending uploads do not keep the JVM alive at
     * exit; %d becomes a running thread number.
     */
    private static ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("Batch-Uploader-%d").setDaemon(true).build();
    /**
     * Shared by all threads. Its size is read once, when the class loads, from the
     * dataprep_batch_uploader_poolsize property, with a default of 5 workers.
     */
    public static ExecutorService uploaderExecutorService = Executors.newFixedThreadPool(TapTargetProperties.getInteger("dataprep_batch_uploader_poolsize", 5), namedThreadFactory);

    private static ThreadFactory crmNamedThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("CRM-Batch-Uploader-%d").setDaemon(true).build();

    private static ThreadFactory creatorNamedThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("CREATOR-Batch-Uploader-%d").setDaemon(true).build();


    private static ThreadFactory analyticsUploaderFactory = new ThreadFactoryBuilder()
            .setNameFormat("Analytics-Uploader-%d").setDaemon(true).build();

    private static ThreadFactory directoryNamedThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("DIRECTORY-Batch-Uploader-%d").setDaemon(true).build();

    /**
     * Each thread sees only the executor it stored itself; a thread that never called the matching
     * initialize method gets null.
     */
    public static final ThreadLocal<ExecutorService> ANALYTICS_UPLOADER = new ThreadLocal<>();
    public static final ThreadLocal<ExecutorService> DIRECOTRY_UPLOADER = new ThreadLocal<>();
    public static final ThreadLocal<ExecutorService> CRM_UPLOADER = new ThreadLocal<>();
    public static final ThreadLocal<ExecutorService> CREATOR_UPLOADER = new ThreadLocal<>();

    /**
     * Read by uploadBatch on the thread that closes the batch, so values set on another thread are
     * not seen.
     */
    private static final ThreadLocal<Map<String, Object>> UPLOAD_PARAMS = new ThreadLocal<>();
    private static final ThreadLocal<TargetService> TARGET_SERVICE = new ThreadLocal<>();

    public static void uploadBatch(Batch batch) throws TargetException {
        // Only a batch in TO_BE_UPLOADED state is accepted. It is moved to UPLOAD_INITIATED before
        // submission, so a second call for the same batch fails with ILLEGAL_BATCH_STATE_TO_UPLOAD
        // instead of uploading twice.
        if (Batch.BatchState.TO_BE_UPLOADED.equals(batch.getBatchState())) {
            BatchUploader batchUploader;
            batch.setBatchState(Batch.BatchState.UPLOAD_INITIATED);
            // If no target service was set on this thread, switching on null throws
            // NullPointerException.
            switch (getTargetService()) {
                case DATAPREP:
                    batchUploader = new DataprepBatchUploader(batch, getUploadParams());
                    DPIOUtil.executeRunnable(uploaderExecutorService, batchUploader);
                    break;
                case ANALYTICS:
                    batchUploader = new AnalyticsBatchUploader(batch, getUploadParams());
                    // The Analytics, Creator and Directory pools have one worker each, so one
                    // thread's batches for these services upload one at a time.
                    DPIOUtil.executeRunnable(ANALYTICS_UPLOADER.get(), batchUploader);
                    break;
                case CRM:
                    batchUploader = new ZOHOCRMBatchUploader(batch, getUploadParams());
                    // The CRM pool has as many workers as the workersCount passed to
                    // initializeCrmUploaderServiceForCurrentThread.
                    DPIOUtil.executeRunnable(CRM_UPLOADER.get(), batchUploader);
                    break;
                case CREATOR:
                    batchUploader = new ZohoCreatorBatchUploader(batch, getUploadParams());
                    DPIOUtil.executeRunnable(CREATOR_UPLOADER.get(), batchUploader);
                    break;
                case DIRECTORY:
                    batchUploader = new ZohoDirectoryBatchUploader(batch, getUploadParams());
                    DPIOUtil.executeRunnable(BatchUploadExecutor.DIRECOTRY_UPLOADER.get(), batchUploader);
                    break;
                default:
                    throw new TargetException(TargetError.INVALID_TARGET_UPLOAD_SERVICE);
            }
        }
        else {
            throw new TargetException(TargetError.ILLEGAL_BATCH_STATE_TO_UPLOAD);
        }
    }

    public static Map<String, Object> getUploadParams() {
        return UPLOAD_PARAMS.get();
    }

    public static void setUploadParams(Map<String, Object> uplParams) {
        UPLOAD_PARAMS.set(uplParams);
    }

    public static TargetService getTargetService() {
        return TARGET_SERVICE.get();
    }

    public static void setTargetService(TargetService tService) {
        TARGET_SERVICE.set(tService);
    }

    public static void initializeAnalyticsUploaderServiceForCurrentThread() {
        ANALYTICS_UPLOADER.set(Executors.newFixedThreadPool(1, analyticsUploaderFactory));
    }

    /**
     * shutdown lets queued and running uploads finish but refuses new ones, and the thread-local
     * is then cleared. When no pool is stored, the call does nothing, so repeating it does no
     * harm; the other shutDown methods work the same way.
     */
    public static void shutDownAnalyticsUploaderServiceForCurrentThread(){
        ExecutorService executorService = ANALYTICS_UPLOADER.get();
        if(executorService!=null) {
            executorService.shutdown();
            ANALYTICS_UPLOADER.remove();
        }
    }

    public static void initializeDirectoryUploaderServiceForCurrentThread() {
        DIRECOTRY_UPLOADER.set(Executors.newFixedThreadPool(1, directoryNamedThreadFactory));
    }

    public static void shutDownDirectoryUploaderServiceForCurrentThread(){
        ExecutorService executorService = DIRECOTRY_UPLOADER.get();
        if(executorService!=null) {
            executorService.shutdown();
            DIRECOTRY_UPLOADER.remove();
        }
    }

    public static void initializeCreatorUploaderServiceForCurrentThread() {
        CREATOR_UPLOADER.set(Executors.newFixedThreadPool(1, creatorNamedThreadFactory));
    }

    public static void shutDownCreatorUploaderServiceForCurrentThread(){
        ExecutorService executorService = CREATOR_UPLOADER.get();
        if(executorService!=null) {
            executorService.shutdown();
            CREATOR_UPLOADER.remove();
        }
    }

    /**
     * workersCount must be positive; Executors.newFixedThreadPool throws IllegalArgumentException
     * otherwise.
     */
    public static void initializeCrmUploaderServiceForCurrentThread(int workersCount) {
        CRM_UPLOADER.set(Executors.newFixedThreadPool(workersCount, crmNamedThreadFactory));
    }

    public static void shutDownCrmUploaderServiceForCurrentThread() {
        ExecutorService executorService = CRM_UPLOADER.get();
        if(executorService!=null) {
            executorService.shutdown();
            CRM_UPLOADER.remove();
        }
    }
}
