/*
 * Keeps a JSON configuration in a static field set by updateZRConf and read by getSupportMailId.
 */
package com.zoho.agent.util;

import com.zoho.agent.logger.ZDBLoggerUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ZRConf {
    public static JSONObject zrConf;
    public static final String SUPPORT_MAIL_ID = "SUPPORT_MAIL_ID";

    public static String getSupportMailId() {
        try {
            return zrConf.getString(SUPPORT_MAIL_ID);
        } catch (JSONException e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
        // A missing SUPPORT_MAIL_ID key is logged and gives null.
        return null;
    }

    public static void updateZRConf(JSONObject obj) {
        zrConf = obj;
    }
}
