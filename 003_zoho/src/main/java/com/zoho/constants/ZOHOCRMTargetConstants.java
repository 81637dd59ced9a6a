/*
 * Keys and values for a CRM upload target, together with the record operations and a mapping from
 * an export type name to the operation it performs. The map is built once at class load and
 * exposed read-only.
 */
package com.zoho.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZOHOCRMTargetConstants {
    public static final String IGNORE_EMPTY = "ignore_empty";
    public static final String SKIP_EMPTY_UPDATE = "skip_empty_update";
    public static final String MODULE = "module";
    public static final String DEF_PK = "id";
    public static final String FIND_BY = "find_by";
    public static final String CRM_FILE_ID = "file_id";
    public static final String FIELD_MAPPINGS = "field_mappings";
    public static final String CRM_UPLOAD = "crm_upload";
    public static final String CRM_CREATE_BULK_WRITE = "crm_create_bulk_write";
    public static final String COMPLETED = "completed";
    public static final String DELETE_IDS = "delete_ids";
    public static final String EQUAL = "=";
    public static final String DELETE_RECORDS = "delete_records";
    public static final String DW_URL = "download_url";
    public static final String DP_ACCESSTOKEN = "dataprep_accessToken";
    public static final String RESULT_UPLOADER = "result_uploader";
    public static final String DEF = "default";
    public static final String DATAPREP = "dataprep";
    public static final String SUMMARY = "summary";
    public static final String IDS = "ids";
    public static final String MAX_BATCH_ROW_COUNT = "max_batch_row_count";
    public static final String INTIAL_COLUMN_IN_ORDER = "intial_column_in_order";
    /**
     * The URL fragment ends in "ids=", so record ids are appended directly after it.
     */
    public static final String RECYCLEBIN_REVERT_URL = "recycle_bin/actions/restore?ids=";

    //The operations
    public enum CRM_OPERATION {
        /**
         * The flag marks operations that need a find-by field; only INSERT is false.
         */
        UPSERT(true),
        UPDATE(true),
        INSERT(false),
        DELETE(true);

        CRM_OPERATION(boolean isFindByRequired) {
            this.isFindByRequired = isFindByRequired;
        }

        /**
         * This field is package-private and not final, so code in the same package can read or
         * change it.
         */
        boolean isFindByRequired;
    }

    /**
     * The map is filled through an anonymous HashMap subclass and then wrapped, so any put on the
     * result throws. Keys are matched exactly: "APPEND" maps to INSERT and "OVERWRITE" to UPSERT,
     * while "append" returns null.
     */
    public static final Map<String, CRM_OPERATION> EXPORTTYPE_CRMOPERATION_MAP = Collections.unmodifiableMap(new HashMap<>(){
        {

            this.put("APPEND", CRM_OPERATION.INSERT);
            this.put("OVERWRITE", CRM_OPERATION.UPSERT);
            this.put("UPDATE", CRM_OPERATION.UPDATE);
            this.put("DELETE", CRM_OPERATION.DELETE);

        }
    });


}
