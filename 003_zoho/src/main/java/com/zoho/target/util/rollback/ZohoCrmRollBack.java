/*
 * Deletes records of a CRM module and restores them from its recycle bin over REST.
 * deleteAndGetStatus sends a DELETE with the IDs comma-joined in the query string;
 * revertFromReCycleBin splits the IDs into batches of 100, POSTs each batch to the restore
 * endpoint and passes each parsed reply to the result uploader. Both paths read replies the same
 * way: a 2xx body is parsed, or an empty object is returned for an empty body; a 400 JSON object
 * carrying a marker key is returned as a per-record status; any other failure becomes a
 * TapException. getHttpUrlConnection supplies the shared headers, combining the token generator's
 * access token with the org name from this class's config.
 */
package com.zoho.target.util.rollback;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.util.APIUtil;
import com.zoho.target.util.InternalAuthTokenGenerator;
import com.zoho.target.util.ZDPDemuxer;
import com.zoho.target.util.resultuploader.ResultUploader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoCrmRollBack extends AbstractRollBack{

    public ZohoCrmRollBack(ResultUploader resultUploader, InternalAuthTokenGenerator internalAuthTokenGenerator, Map<String, Object> uploadParams, ZDPDemuxer zdpDemuxer) {
        super(resultUploader, internalAuthTokenGenerator, uploadParams, zdpDemuxer);
    }

    @Override
    public int getDeleteBatchSize() {
        // Matches the batch size hard-coded for restores in revertFromReCycleBin.
        return 100;
    }

    @Override
    public JSONObject deleteAndGetStatus(List<String> deleteIds) throws TapException, JSONException, IOException {
        HttpURLConnection connection = getHttpUrlConnection(getDeleteUrl(deleteIds), "DELETE");
        int responseCode = connection.getResponseCode();
        // Any status outside 200–299 is handled as an error.
        if (responseCode / 100 != 2) {
            String errorStr;
            // getErrorStream can be null when the server sent no error body; errorStr is then
            // empty.
            try (InputStream errorStream = connection.getErrorStream()) {
                errorStr = errorStream == null ? "" : IOUtils.toString(errorStream, StandardCharsets.UTF_8);
            }
            DPIOUtil.logError("ERROR : " + errorStr);
            // A 400 whose body is a JSON object with "data" is returned as the per-record status
            // instead of being thrown; the brace checks keep non-object bodies away from the JSON
            // parser.
            if (responseCode == 400 && errorStr.startsWith("{") && errorStr.endsWith("}") && new JSONObject(errorStr).has("data")) {
                return new JSONObject(errorStr);
            }
            // A non-empty body that is not valid JSON makes this constructor throw JSONException
            // instead of the TapException.
            throw new TapException(TapError.INVALID_CONFIG_PASSED, errorStr.isEmpty() ? new JSONObject() : new JSONObject(errorStr));
        } else {
            try (InputStream inputStream = connection.getInputStream()) {
                String response = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                // The success body is logged through the error log as well.
                DPIOUtil.logError(response);
                return response.isEmpty() ? new JSONObject() : new JSONObject(response);
            }
        }
    }

    /**
     * Same handling as deleteAndGetStatus, but it takes an already opened connection and the 400
     * marker key is "recycle_bin".
     */
    private JSONObject restoreAndGetStatus(HttpURLConnection connection) throws TapException, JSONException, IOException {
        int responseCode = connection.getResponseCode();
        if (responseCode / 100 != 2) {
            String errorStr;
            try (InputStream errorStream = connection.getErrorStream()) {
                errorStr = errorStream == null ? "" : IOUtils.toString(errorStream, StandardCharsets.UTF_8);
            }
            DPIOUtil.logError("ERROR : " + errorStr);
            if (responseCode == 400 && errorStr.startsWith("{") && errorStr.endsWith("}") && new JSONObject(errorStr).has("recycle_bin")) {
                return new JSONObject(errorStr);
            }
            throw new TapException(TapError.INVALID_CONFIG_PASSED, errorStr.isEmpty() ? new JSONObject() : new JSONObject(errorStr));
        } else {
            try (InputStream inputStream = connection.getInputStream()) {
                String response = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                DPIOUtil.logError(response);
                return response.isEmpty() ? new JSONObject() : new JSONObject(response);
            }
        }
    }

    private HttpURLConnection getHttpUrlConnection(String url, String requestMethod) throws IOException, JSONException {
        // Map.of builds an immutable map and rejects null values; the service header is sent
        // lowercased.
        Map<String, String> requestProperty = Map.of("Authorization", "Zoho-oauthtoken "+internalAuthTokenGenerator.getConfig().getString("accessToken"),"X-CRM-ORG", getConfig().getString("orgname"), "X-ZOHO-SERVICE", "ZohoDataprep".toLowerCase());
        return APIUtil.getHttpURLConnection(url, requestMethod, requestProperty);
    }

    private String getDeleteUrl(List<String> deleted_ids) throws JSONException {
        // List.toString gives "[11, 22]"; dropping the brackets and all spaces gives "11,22". Any
        // space inside an ID is removed too.
        String ids = deleted_ids.toString().substring(1,deleted_ids.toString().length() - 1).replace(" ", "");
        // The delete path uses "v7/" plus the module name from config under the configured base
        // URL.
        return getConfig().getString("url")+"v7/"+getConfig().getString("module")+"?ids="+ids;
    }


    @Override
    public void revertFromReCycleBin(JSONArray deletedIdsArr) throws TargetException {
        List<String> deletedIdsList = new ArrayList<>();
        // A null array does nothing; nothing is sent for an empty one either.
        if(deletedIdsArr != null) {
            for (int i = 0; i <deletedIdsArr.length() ; i++)
            {
                deletedIdsList.add(deletedIdsArr.optString(i));
            }
            if(!deletedIdsList.isEmpty()) {
                int totalSize = deletedIdsList.size();
                int batchSize = 100;
                // totalSubSets is the index of the last batch, e.g. 250 IDs give 249 / 100 = 2, so
                // batches 0–2; 100 IDs give 0, a single batch.
                int totalSubSets = (deletedIdsList.size() - 1) / batchSize;
                int beg = 0;
                int end = Math.min(batchSize, totalSize);
                for(int i=0; i <= totalSubSets; i++) {
                    List<String> subsetArray;
                    // With a single batch the whole list is sent and beg/end are not used.
                    if (totalSubSets == 0)
                    {
                        subsetArray = deletedIdsList;
                    }
                    else
                    {
                        // subList is a view of [beg, end); for 250 IDs the batches are [0,100),
                        // [100,200) and [200,250), with end capped at totalSize.
                        subsetArray = deletedIdsList.subList(beg, end);
                        beg += batchSize;
                        end = Math.min((end + batchSize), totalSize);
                    }
                    // Any exception, including a TapException from restoreAndGetStatus or an
                    // upload failure, stops the remaining batches; batches already restored and
                    // uploaded stay as they are.
                    try {
                        DPIOUtil.logError("Revert of batch : " + i + " started");
                        HttpURLConnection connection = getHttpUrlConnection(getRecycleBinRecoverUrl(subsetArray), "POST");
                        JSONObject deleteStatus = restoreAndGetStatus(connection);
                        DPIOUtil.logError("Revert of batch : " + i + " ended");
                        // Each batch's reply is uploaded separately as an undo-delete result.
                        resultUploader.uploadUndoDeleteResult(deleteStatus);
                    } catch (Exception e) {
                        throw new TargetException(TargetError.CRM_REVERT_FAILED, e);
                    }
                }
            }
        }
    }

    private String getRecycleBinRecoverUrl(List<String> deleted_ids) throws JSONException {
        String ids = deleted_ids.toString().substring(1,deleted_ids.toString().length() - 1).replace(" ", "");
        // Restores go to a "v2/settings/recycle_bin/actions/restore" path under the same base URL,
        // not to the v7 module path used for deletes.
        return getConfig().getString("url")+"v2/settings/recycle_bin/actions/restore?ids="+ids;
    }


}
