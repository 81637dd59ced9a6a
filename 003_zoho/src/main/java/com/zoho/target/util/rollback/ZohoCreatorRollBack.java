/*
 * Deletes one batch of records from a remote form by sending a single HTTP DELETE whose JSON body
 * holds an OR-joined ID criteria, and returns the parsed reply as the batch status.
 * deleteAndGetStatus builds the body with getBody, opens the request through
 * getDeleteHttpUrlConnection, which takes the URL parts and optional environment from the upload
 * params and the access token from the token generator's config, then parses the response.
 * Restoring from the recycle bin is not supported and does nothing.
 */
package com.zoho.target.util.rollback;

import com.zoho.exception.TapException;
import com.zoho.target.util.APIUtil;
import com.zoho.target.util.InternalAuthTokenGenerator;
import com.zoho.target.util.ZDPDemuxer;
import com.zoho.target.util.resultuploader.ResultUploader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoCreatorRollBack extends AbstractRollBack {

    public ZohoCreatorRollBack(ResultUploader resultUploader, InternalAuthTokenGenerator internalAuthTokenGenerator, Map<String, Object> uploadParams, ZDPDemuxer zdpDemuxer) {
        super(resultUploader, internalAuthTokenGenerator, uploadParams, zdpDemuxer);
    }

    @Override
    public int getDeleteBatchSize() {
        // Fixed batch size of 200 IDs; each ID adds one "ID=…||" term to the criteria string built
        // by getBody.
        return 200;
    }

    @Override
    public JSONObject deleteAndGetStatus(List<String> deleteIds) throws TapException, JSONException, IOException {
        HttpURLConnection connection = getDeleteHttpUrlConnection(getBody(deleteIds));
        JSONObject result = new JSONObject(APIUtil.getSuccessOrFailureResponse(connection));
        // On response code 3100 the whole batch is reported as failed: every requested ID is
        // wrapped as {"data":{"ID":id}} and stored under "result", replacing any "result" the
        // server sent.
        if(result.getInt("code") == 3100) {
            JSONArray failedIDs = new JSONArray();
            deleteIds.forEach(id -> {
                try {
                    // toUpperCase yields the key "ID", matching the field name in the criteria;
                    // the checked JSONException is rethrown unchecked because the lambda cannot
                    // throw it.
                    failedIDs.put(new JSONObject().put("data", new JSONObject().put("id".toUpperCase(), id)));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            });
            result.put("result", failedIDs);
        }
        return result;
    }

    private JSONObject getBody(List<String> deleteIds)
            throws JSONException
    {
        JSONObject criteria = new JSONObject();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        deleteIds.forEach(deleteId -> stringBuilder.append("ID=").append(deleteId).append("||"));
        // The two deleteCharAt calls strip the trailing "||", e.g. IDs [5, 7] give
        // "(ID=5||ID=7||", then "(ID=5||ID=7)"; the list must be non-empty, since with no IDs the
        // builder holds only "(" and the second call throws StringIndexOutOfBoundsException.
        stringBuilder.deleteCharAt(stringBuilder.length() -1);
        stringBuilder.deleteCharAt(stringBuilder.length()-1);
        stringBuilder.append(")");
        criteria.put("criteria", stringBuilder.toString());
        return criteria;
    }

    private String getDeleteUrl()
    {
        // The "url" value is joined without a separator, so it must end with a slash for "v2/" to
        // form a valid path.
        return getUploadParams().get("url").toString() + "v2/"+getUploadParams().get("workspace")+"/"+getUploadParams().get("application")+"/form/"+getUploadParams().get("form");
    }

    private HttpURLConnection getDeleteHttpUrlConnection(JSONObject body)
            throws IOException,
            JSONException {
        Map<String, String> requestProperty = new HashMap<>();
        requestProperty.put("Accept", "application/json");
        requestProperty.put("Content-Type", "application/json;UTF-8");
        // The access token is read from the token generator's config on every call.
        requestProperty.put("Authorization", "Zoho-oauthtoken " + internalAuthTokenGenerator.getConfig().getString("accessToken"));
        requestProperty.put("AGENT-TYPE", "ZohoDataprep");
        // The environment header is sent only when the upload params contain that key.
        if(getUploadParams().containsKey("environment")) {
            requestProperty.put("environment", getUploadParams().get("environment").toString());
        }
        return APIUtil.getHttpURLConnection(getDeleteUrl(), "DELETE", requestProperty, body.toString());
    }


    /**
     * Intentionally empty: records deleted here are not restored.
     */
    @Override
    public void revertFromReCycleBin(JSONArray deletedIdsArr)
    {
    }
}
