/*
 * Defines the fixed set of tap error kinds, each tied to a numeric code, an optional array of meta
 * keys and a retryable flag. The code drives both reverse lookup in getZdpTapError and the message
 * key built by getI18nKey, while TapException reads the code and the flag when it reports an
 * error. Codes sit in numeric blocks in the 50000s, 51000s, 52000s, 53000s, 54000s, 55000s, 60000s
 * and 61000s, with each code used by only one entry.
 */
package com.zoho.exception;

public enum TapError {

    INVALID_SET_OF_PROGRAM_ARGUMENTS(50001),
    INVALID_INVOCATION_MODE(50002),
    INVALID_CONFIG_PASSED(50003),
    INVALID_FILE_PATH(50004),
    DATAPREP_FILE_DOWLOAD_FAILED(50005),
    SERVER_CONNECT_FAILED(50006),
    UNSUPPORTED_CONTENT_TYPE(50007),
    DISCOVER_MODE_NOT_SUPPORTED(50008),
    FILE_FORMAT_NOTSUPPORTED(50009),
    REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER(50010),
    TIMER_ERROR(50011),
    COUNTER_ERROR(50012),
    INTERNAL_ERROR(50013),
    JSON_FORMAT_EXCEPTION(50014),
    FILE_FORRMAT_ERROR(50015),
    ERROR_GETTING_SELECTED_STREAMS(50016),
    FILE_NOT_FOUND(50017),
    ERROR_READING_FILE(50018),
    TAP_KILLED(50019),
    UPDATE_DATASOURCE_AUDIT_SERVER_ERROR(50020),
    UPDATE_DATASOURCE_AUDIT_REQUEST_ERROR(50021),

    ANALYTICS_IMPORT_REQUEST_ERROR(51000),
    ANALYTICS_IMPORT_CONNECTION_ERROR(51001),
    ANALYTICS_IMPORT_SERVER_ERROR(51002),
    STDOUT_EMISSION_ERROR(51003),
    INVALID_ANALYTICS_STREAM_NAME(51004),
    INVALID_ANALYTICS_TAP_CONFIG(51005),
    ANALYTICS_DATA_TYPE_MATCH_NOT_FOUND(51006),
    ANALYTICS_PRE_PROCESS_CATALOG_ERROR(51007),
    ANALYTICS_CATALOG_ERROR(51008),
    ANALYTICS_INVALID_RESOURCE_ERROR(51009),

    ENTITY_ID_REQUIRED_FOR_CONFIGURED_DISCOVERY_LEVEL(52000),

    CRM_API_ERROR(53000),
    CRM_API_INTERNAL_ERROR(53001),
    CRM_ERROR(53002),
    CRM_API_INTERNAL_THREAD_ERROR(53003),
    APP_API_INTERNAL_CATLOG_ERROR(53004),
    APPLICATION_API_INTERNAL_THREAD_EXEC_ERROR(53005),
    APP_API_BULK_JOB_FAILED(53006),

    FIELD_NOT_FOUND_EXCEPTION(54000),
    COLUMNMODEL_LOAD_EXCEPTION(54001),
    ENCODING_TYPE_NOT_SUPPORTED(54002),
    HTTPS_CONNECTION_EXCEPTION(54003),
    INPUT_OUTPUT_STREAM_EXCEPTION(54004),
    RESPONSE_STRING_NOT_IN_JSON_FORMAT(54005),
    ERROR_OCCURED_DURING_EMITTING_RECORDS(54006),
    STATE_JSON_CONSTRICTION_ERROR(54007),
    DATASOURCE_BATCH_UPLOAD_FAILED(54008),

    CATALOG_FORMAT_EXCEPTION(55000),
    UNABLE_TO_CONNECT_DATABASE(55001),
    DATABASE_CONNECTOR_CLASS_NOT_FOUND(55002),
    DATABASE_CONNECTION_ERROR_WHILE_READING_METADATA(55003),
    DATABASE_EXCEPTION_WHILE_EXECUTING_QUERY(55004),
    DATABASE_CONNECTION_ERROR(55005),
    UNKNOWN_ACCOUNTNAME_ERROR(55006),
    UNKNOWN_DBHOST_ERROR(55007),
    /**
     * Entries given a meta key array name the keys expected in the error's meta; "exception"
     * matches the key TapException fills from a wrapped throwable's message.
     */
    DB_CONN_ERR_ORCL_IOEXP(55008, new String[]{"exception"}),
    CONNECTION_ESTABLISH_ERROR(55009, new String[]{"exception"}),
    DB_CONN_ERR_LOGIN(55010, new String[]{"exception"}),
    DB_CONN_ERR_DB_NOT_PRESENT(55011, new String[]{"exception"}),
    DB_CONN_ERR_CONN_TIMEOUT(55012, new String[]{"exception"}),
    ATHENA_AWSREGION_NOTFOUND(55013, new String[]{"exception"}),
    DB_CONN_ERR_CONN_REFUSED(55014, new String[]{"exception"}),
    ATHENA_DB_CONN_ERR_LOGIN(55015, new String[]{"exception"}),
    UNKNOWN_S3OUTPUTLOCATION_ERROR(55016),
    BIGQUERY_PROJECT_NOTFOUND(55017, new String[]{"exception"}),
    DB_CONN_ERR_CONNECT_ERROR(55018, new String[]{"exception"}),
    DB_CONN_ERR_NOROUTETOHOST(55019, new String[]{"exception"}),
    DB_CONN_ERR_SOCK_TIMEOUT(55020, new String[]{"exception"}),
    DB_CONN_ERR_SOCK_ERROR(55021, new String[]{"exception"}),
    UNSUPPORTED_DATABASE_TYPE(55022),
    /**
     * The only entry built with the retryable flag set, so TapException.isRetryableException
     * returns true just for this kind.
     */
    DB_CURRENTLY_UNAVAILABLE(55023, new String[]{"exception"}, true),
    INTERNAL_SSH_TUNNEL_FAIL(55024),
    SSH_ACCEPTED_KEY_CHANGED(55025),
    BIGQUERY_EXCEPTION(55026, new String[]{"exception"}),
    BIGQUERY_INVALID_GRANT_EXCEPTION(55027),
    /**
     * Unlike the other keyed entries, this one expects three meta keys, which describe a time
     * window and a column rather than an exception.
     */
    NO_DATA_FOUND(55028, new String[]{"start_time","end_time", "fetch_based_on_column_name"}),
    INVALID_OR_UNSUPPORTED_PRIVATE_KEY(55029, new String[]{"exception"}),
    PASSPHRASE_REQUIRED_FOR_ENCRYPTED_PRIVATE_KEY(55031),
    SF_TOKEN_ERROR(55030, new String[]{"exception"}),

    UNABLE_TO_INITIALIZE_STORAGE_OBJECT(60001),
    UNABLE_TO_READ_INPUTSTREAM(60002),
    FILE_NOT_FOUND_EXCEPTION(60003),


    ROW_BATCH_EXCEEDED(61000);

    /**
     * Package-private, so TapException reads errorCode directly when adding it to its meta.
     */
    int errorCode;
    String[] metaKeys;
    boolean isRetryableError;

    /**
     * Used by entries with no meta keys: metaKeys stays null and isRetryableError keeps its
     * default of false.
     */
    TapError(int errorCode) {
        this.errorCode = errorCode;
    }

    TapError(int errorCode, String[] metaKeys) {
        // Delegates with the retryable flag set to false.
        this(errorCode, metaKeys, false);
    }

    TapError(int errorCode, String[] metaKeys, boolean isRetryableError) {
        this.errorCode = errorCode;
        this.metaKeys = metaKeys;
        this.isRetryableError = isRetryableError;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String[] getMetaKeys() {
        return this.metaKeys;
    }

    public boolean isRetryableError() {
        return this.isRetryableError;
    }

    /**
     * Example: JSON_FORMAT_EXCEPTION yields "zdp.tap.error.50014".
     */
    public String getI18nKey() {
        return "zdp.tap.error." + this.errorCode;
    }

    /**
     * Scans every constant in declaration order and returns the one whose code matches; an unknown
     * code such as 0 returns null, so callers must check the result.
     */
    public static TapError getZdpTapError(int errorCode) {
        for (TapError tapError : values()) {
            if (tapError.getErrorCode() == errorCode) {
                return tapError;
            }
        }
        return null;
    }

}
