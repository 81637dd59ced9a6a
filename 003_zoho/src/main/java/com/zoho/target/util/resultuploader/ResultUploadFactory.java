/*
 * Picks a result uploader for a target service. Only a result_uploader value of "dataprep", in any
 * case, gives CRM, CREATOR or DIRECTORY their uploader. A missing key counts as "default", and
 * every other case returns null, which callers must handle.
 */
package com.zoho.target.util.resultuploader;

import com.zoho.target.util.TargetService;

import org.json.JSONObject;

public class ResultUploadFactory {
    public static ResultUploader getResultUploader(JSONObject config, TargetService targetService) {
        String uploaderType = config.optString("result_uploader","default");
        if (uploaderType.equalsIgnoreCase("dataprep")) {
            switch (targetService) {
                case CRM:
                    return new ZohoCrmUploader(config);
                case CREATOR:
                    return new ZohoCreatorUploader(config);
                case DIRECTORY:
                    return new ZohoDirectoryUploader(config);
                default:
                    return null;
            }
        }
        else {
            return null;
        }
    }
}
