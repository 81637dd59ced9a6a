package com.zoho.dataprep.client;

import com.zoho.exception.TapException;
import com.zoho.exception.TargetException;
import com.zoho.tap.dataprep.util.DiscoverDataPrepSchema;
import com.zoho.taptarget.storage.ZDTTStorage;

import org.json.JSONObject;

public interface DataprepClient {

        enum STATUS
        {

            PARTIAL(2),

            SUCCESS(1),

            FAILURE(0);

            private int status;

            STATUS(int status) {
                this.status = status;
            }

            public int getStatus() {
                return status;
            }
        }

        /**
         *
         * This method uploads the file at the given data location as a batch
         *
         * @return Batch id string   The Batch Id of the uploaded batch
         */
        String uploadFile(ZDTTStorage zdttStorage, boolean isCompressed, String dataLocation, String outputFileName) throws TargetException;

        /**
         * This method updates the given batch ID as the last batch of the Dataprep audit
         *
         * @param batchId The id of the batch to be tagged as the last batch
         *
         */
        void updateBatchAsLastBatch(String batchId) throws TargetException;

        /**
         * This method maps the exported batch against the DataSource audit
         *
         * @param auditId        The audit ID of the DS audit
         * @param datasetId      The Dataset ID
         * @param isLastBatch    Boolean flag which tells whether this is a last batch to export or not
         *
         * @return No of Batch mapped against the DataSource audit
         */
        Long mapDataSourceAuditBatch(Long auditId, String batchName, Long datasetId, int batchNumber, boolean isLastBatch) throws Exception;

        /**
         * A dataset will be created in DataPrep for the export to happen, this method creates that dataset
         *
         * @return The ID of the dataset created
         */
        Long createRawDataset(Long dprepUserId, String dataprepAuthToken, String datasetName) throws Exception;

        /**
         * This method maps the state JSON against the DataSource audit
         *
         */
        void mapDataSourceAuditStateJson(Long auditId, JSONObject stateJson) throws TargetException;

        /**
         * This method gets Dataprep Dataset Export Audit bean that contains Dataset Export Audit details
         *
         * @return Dataprep Dataset export audit bean
         */
        JSONObject getDatasetExportAuditBean(Long datasetId) throws TapException;

        /**
         * This Method will return Dataset information for the given datasetId
         *
         * @return Dataset information as JSONObject
         */
        JSONObject getDataSetResponse(long datasetId) throws Exception;

        /**
         * This Method will return the latest audit executed
         *
         * @return JSONObject that contains the latest audit information
         */
        JSONObject getLatestDataSetAudit(long portalId) throws Exception;

        /**
         * This method returns the column details of the given entity
         *
         * @return The column details of the entity
         */
        JSONObject getColumnModelEntity(long entityId, DiscoverDataPrepSchema.DiscoveryTargetEntity dataprepEntity) throws Exception;

        /**
         * This method returns the file path that contains the exported dataset rows
         *
         * @param downloadResponse       The download response
         *
         * @return The file path as String value
         */
        String downloadFile(JSONObject downloadResponse) throws TapException;

        /**
         * This method adds a connection catalog in Dataprep
         *
         * @param catalogName       The name of the catalog
         * @param connectionId      The connection ID
         */
        void addConnectionCatalog(String catalogName, Long connectionId) throws TargetException;

        /**
         * This method adds result file to the DS result audit id
         *
         * @param batchName          The name of the Batch
         * @param auditId            The ID of the Audit
         * @param resultId          The ID of the Audit result
         */
        void addDSExportAuditResult(String batchName, Long auditId, int resultId) throws TargetException;

        /**
         * This method notifies the completion of the audit
         *
         * @param auditId                     The ID of the Audit
         * @param status                     The Status of the export
         */
        void notifyCompletion(Long auditId, int status) throws TargetException;

        /**
         * This method regenerates the token details
         *
         * @return New token JSON object
         */
        JSONObject regenerateToken(Long portalId, String appDomain) throws TargetException;

        static DataprepClient getDataprepClient(String portalName, String oAuthAccessToken, String serverURL, String zuid) {
            if(DPDataprepConfig.useDataprepJavaAPIs()) {
                try {
                    Class<?> cls = Class.forName(DPDataprepConfig.getDataprepJavaClientClassName());
                    return (DataprepClient) cls.getConstructor(String.class,long.class).newInstance(portalName, Long.parseLong(zuid));
                }catch(Exception e) {
                    throw new RuntimeException("Problem initializing dataprep tap and target", e);
                }
            } else {
                return new DataprepRestClient(portalName, oAuthAccessToken, serverURL);
            }
        }

        void updateDatasourceAuditStatus(long datasourceId, int status, String message) throws Exception;

        void uploadLogFile(long datasourceRunId, String logFilePath, String downloadPath) throws Exception;
}
