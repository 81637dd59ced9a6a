/*
 * Supplies the current thread's user id and schema name as a string for pool trace records;
 * NoCIPDataSource names this class in its pool config.
 */
package com.zoho.cp;

import com.adventnet.sas.ds.SASThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceInfoMetaDataImpl implements TraceInfo.TraceInfoMetaData {

    private static final Logger LOGGER = Logger.getLogger(TraceInfoMetaDataImpl.class.getName());

    public String getMetaData() {
        try {
            return "user id : " + SASThreadLocal.getUserId() + " ; schemaname : " + SASThreadLocal.getSchemaName();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting trace info meta data ", e);
            // Any lookup failure yields an empty string, so tracing never fails a pool operation.
            return "";
        }
    }
}
