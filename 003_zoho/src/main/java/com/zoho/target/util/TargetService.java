/*
 * Target services whose batches BatchUploadExecutor routes to uploaders.
 */
package com.zoho.target.util;

public enum TargetService {
    DATAPREP,
    ANALYTICS,
    CRM,
    CREATOR,
    DIRECTORY
}
