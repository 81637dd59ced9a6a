/*
 * Uploads a catalog, read from the process input stream, to Dataprep. It copies the input into a
 * timestamped file in ZDTT storage, uploads that file, then registers the returned upload id
 * against the connection catalog audit id. exportStreams wraps the upload with a duration metric,
 * and getCatalog just runs the export and returns null. main exits with status 0 on success and 1
 * on a TargetException.
 */
package com.zoho.target.dataprep;

import com.zoho.config.DPIOUtil;
import com.zoho.dataprep.client.DataprepClient;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.taptarget.storage.ZDTTStorage;
import com.zoho.taptarget.storage.ZDTTStorageUtil;
import com.zoho.target.AbstractTarget;
import com.zoho.target.util.TargetUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DataprepCatalogTarget extends AbstractTarget {

    private final String hostURL;
    private String zuid;
    String portalName;
    String accessToken;
    Long connectionCatalogAuditId;

    /**
     * portal, accessToken, connectioncatalogaudit and server_url are required; any missing one
     * becomes INVALID_CONFIG_PASSED. ZUID is optional and is "" when absent.
     */
    public DataprepCatalogTarget(String[] args) throws TargetException {
        super(args);
        try {
            this.portalName = getConfig().getString("portal");
            this.accessToken = getConfig().getString("accessToken");
            this.connectionCatalogAuditId = getConfig().getLong("connectioncatalogaudit");
            this.zuid = getConfig().optString("ZUID");
            this.hostURL = getConfig().getString("server_url");
        } catch (JSONException e) {
            throw new TargetException(TargetError.INVALID_CONFIG_PASSED, e);
        }
    }

    @Override
    public void exportStreams() throws TargetException {
        // The metric is only emitted when the upload returns normally, because any failure throws
        // before it, so it is always labelled "succeeded".
        Long uploadStartTime = System.currentTimeMillis();
        uploadCatalogToDataprep(connectionCatalogAuditId);
        Long uploadEndTime = System.currentTimeMillis();
        TargetUtil.emitTimerMetric("http_request_duration", (uploadEndTime - uploadStartTime) / 1000L, "catalog_upload", null, null, "succeeded");
    }

    @Override
    public JSONObject getCatalog() throws TargetException {
        exportStreams();
        return null;
    }


    public static void main(String[] args) {
        try {
            new DataprepCatalogTarget(args).invoke();
            System.exit(0);
        } catch (TargetException e) {
            DPIOUtil.logError("ERROR : " + e.toString());
            System.exit(1);
        }
    }

    public void uploadCatalogToDataprep(Long connectionCatalogAuditId) throws TargetException {
        try {
            ZDTTStorage zdttStorage = ZDTTStorageUtil.getZDTTStorage();
            // For audit id 42 the path is base path + "catalog/42_<currentMillis>.json", so
            // repeated runs for the same audit write separate files.
            String absoluteFilePath = zdttStorage.getStorageBasePath() + "catalog/" + connectionCatalogAuditId + "_" + System.currentTimeMillis() + ".json";
            zdttStorage.setPath(absoluteFilePath);
            // The output stream is closed before uploading, so the stored file is complete when
            // uploadFile reads it.
            try (OutputStream storageOutputStream = zdttStorage.getOutputStream()) {
                IOUtils.copy(DPIOUtil.getInputStream(), storageOutputStream);
            }
            String uploadId;
            // Any upload failure becomes CATALOG_FILE_UPLOAD_ERROR, while IOExceptions from
            // storage or the copy reach the outer catch as CATALOG_FILE_WRITE_ERROR.
            try {
                uploadId = getDataprepClient().uploadFile(zdttStorage, false, null, null);
            } catch (Exception e) {
                throw new TargetException(TargetError.CATALOG_FILE_UPLOAD_ERROR, e);
            }
            getDataprepClient().addConnectionCatalog(uploadId, connectionCatalogAuditId);
        } catch (IOException e) {
            throw new TargetException(TargetError.CATALOG_FILE_WRITE_ERROR, e);
        }
    }

    private DataprepClient getDataprepClient() {
        return DataprepClient.getDataprepClient(portalName, accessToken, getHostURL(), zuid);
    }

    public String getHostURL() {
        return hostURL;
    }

    public String getZuid() {
        return zuid;
    }
}
