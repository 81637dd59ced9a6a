/*
 * Maps agent failure kinds to numeric codes in the 70001 to 70020 range, each with a flag marking
 * it as an internal error. It also turns a code into a message lookup key by appending the code to
 * a fixed prefix. Callers can go from a stored code back to its constant with either lookup
 * method, and both scan every constant in declaration order.
 */
package com.zoho.agent.exception;

public enum ZDAgentError {

    UNABLE_TO_LOGIN_FTP_SERVER(70001, false),
    INVALID_FTP_TYPE(70002, false),
    FTP_INCORRECT_CREDENTIALS(70003, false),
    SFTP_CONNECTION_EXCEPTION(70004, false),
    FTP_SERVER_SESSION_ERROR(70005, false),
    INVALID_CONNECTION_TYPE(70006, false),
    FTP_SSL_EXCEPTION(70007, false),
    FTP_SERVER_ERROR(70008, false),
    FTP_CONNECTION_EXCEPTION(70009, false),
    INVALID_JSON_FORMAT(70010, true),
    NO_FILES_FOUND_FOR_THE_GIVEN_PATH(70011, false),
    NO_FILES_FOUND_FOR_THE_GIVEN_PATTERN(70012, false),
    GIVEN_PATH_IS_INVALID(70014, false),
    CORRUPTED_FILE(70015, true),
    UNKONWN_INTERNAL_ERROR(70016, true),
    EXCEEDS_MAX_ALLOWED_IMPORT_FILE_SIZE(70017, false),
    NO_INCREMENTAL_FILE_PRESENT(70018, false),
    DATASOURCE_BATCH_UPLOAD_FAILED(70019, false),
    ERROR_ON_INITIALIZE_SIGININ(70020, true);

    /**
     * Set once by the constructor. A value such as 70010 also becomes the suffix of the message
     * key.
     */
    private int errorCode;
    private boolean internalError;

    ZDAgentError(int errorCode, boolean internalError) {
        this.errorCode = errorCode;
        this.internalError = internalError;
    }

    public int errorCode() {
        return this.errorCode;
    }

    public boolean internalError() {
        return this.internalError;
    }

    /**
     * This is an instance method, so it needs some constant to be called on, but the result does
     * not depend on which one. It returns null when no constant carries the code, as with 70013.
     */
    public ZDAgentError getZDAgentError(int errorCode) {

        for (ZDAgentError zdAgentError : values()) {
            if (zdAgentError.errorCode() == errorCode) {
                return zdAgentError;
            }
        }
        return null;
    }
    /**
     * Static form of the same linear scan. It returns null for an unmatched code.
     */
    public static ZDAgentError getZdAgentError(int errorCodeArg) {
        for (ZDAgentError err : ZDAgentError.values()) {
            if (err.errorCode() == errorCodeArg) {
                return err;
            }
        }
        return null;
    }

    public static String getI18NkeyPrefix() {
        return "zdb.agent.error.";
    }

    /**
     * For FTP_INCORRECT_CREDENTIALS, code 70003 gives "zdb.agent.error.70003".
     */
    public String getI18nKey() {
        return getI18NkeyPrefix() + this.errorCode;
    }


}
