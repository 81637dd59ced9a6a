/*
 * Declares shared ZRAgentErrorCode constants as interface fields, each built with the
 * four-argument constructor, so each carries HTTP status 400 and no value localization. Interface
 * fields are implicitly public static final. The interface initializes on first access to any of
 * them, creating every constant in textual order and registering each in ZRAgentErrorCode's global
 * maps. Codes run from 7211 to 7229 with distinct names and message keys, so these constants raise
 * no duplicate warnings among themselves.
 */
package com.zoho.agent.exception.errorcode;

public interface ZRAgentErrorCodes {

    /**
     * Each field name is identical to its errorName, the second argument, which is the value
     * equals compares.
     */
    ZRAgentErrorCode ERROR_DURING_DESERIALIZATION = new ZRAgentErrorCode(7211,"ERROR_DURING_DESERIALIZATION","zrop.error.during.deserialization",400); // No I18N
    ZRAgentErrorCode CANNOT_INSTANTIATE_TASKOBJECT = new ZRAgentErrorCode(7212,"CANNOT_INSTANTIATE_TASKOBJECT","zrop.error.during.taskobject",400); // No I18N
    ZRAgentErrorCode ERROR_DURING_SERIALIZATION = new ZRAgentErrorCode(7213,"ERROR_DURING_SERIALIZATION","zrop.error.during.serialization",400); // No I18N
    ZRAgentErrorCode ILLEGAL_ARGUMENT_PASSED = new ZRAgentErrorCode(7214,"ILLEGAL_ARGUMENT_PASSED","zrop.illegal.argument.passed",400); // No I18N

    //ZRPT integration error codes

    ZRAgentErrorCode INVALID_HANDLER = new ZRAgentErrorCode(7215,"INVALID_HANDLER","zrpt.invalid.handler.passed",400); // No I18N
    /**
     * A new constant that reuses any code from 7211 to 7229 would replace that entry in the code
     * map and log a warning.
     */
    ZRAgentErrorCode UNKNOWN_ERROR=new ZRAgentErrorCode(7216,"UNKNOWN_ERROR","zrpt.unknown.error",400); // No I18N
    ZRAgentErrorCode HANDLER_CLASS_INITIALIZATION_ERROR=new ZRAgentErrorCode(7217,"HANDLER_CLASS_INITIALIZATION_ERROR","zrpt.class.initializaation.error",400); // No I18N
    ZRAgentErrorCode INITIAL_PROPS_NULL=new ZRAgentErrorCode(7218,"INITIAL_PROPS_NULL","zrpt.initial.props.null",400); // No I18N
    ZRAgentErrorCode INVALID_PARAMS=new ZRAgentErrorCode(7219,"INVALID_PARAMS","zrpt.invalid.params",400); // No I18N
    ZRAgentErrorCode CSV_UPLOAD_ERROR=new ZRAgentErrorCode(7220,"CSV_UPLOAD_ERROR","zrpt.file.upload.error",400); // No I18N
    ZRAgentErrorCode CSV_FILE_CREATION_ERROR=new ZRAgentErrorCode(7221,"CSV_FILE_CREATION_ERROR","zrpt.file.creation.error",400); // No I18N
    ZRAgentErrorCode ERROR_REACHING_AGENT=new ZRAgentErrorCode(7222,"ERROR_REACHING_AGENT","zrpt.error.reaching.agent",400); // No I18N
    //write exceptions
    ZRAgentErrorCode WHILE_REQUEST_TO_SERVICE_EXCEPTION=new ZRAgentErrorCode(7223,"WHILE_REQUEST_TO_SERVICE_EXCEPTION","zrpt.service.error",400); // No I18N
    /**
     * Message keys in this group share the "zrpt.write." prefix, which sets them apart from the
     * earlier integration keys.
     */
    ZRAgentErrorCode WRITE_TAP_DATA_EXCEPTION=new ZRAgentErrorCode(7224,"WRITE_TAP_DATA_EXCEPTION","zrpt.write.tapdata.error",400); // No I18N
    ZRAgentErrorCode UNABLE_TO_CONSTRUCT_TARGET_CONFIG=new ZRAgentErrorCode(7225,"UNABLE_TO_CONSTRUCT_TARGET_CONFIG","zrpt.write.target.config.error",400); // No I18N
    ZRAgentErrorCode UNABLE_TO_GENERATE_OAUTH_TOKEN=new ZRAgentErrorCode(7226,"UNABLE_TO_GENERATE_OAUTH_TOKEN","zrpt.write.oauth.token.error",400); // No I18N
    ZRAgentErrorCode JSON_PARSING_ERROR=new ZRAgentErrorCode(7227,"JSON_PARSING_ERROR","zrpt.write.json.parse.error",400); // No I18N
    ZRAgentErrorCode PIPELINE_FAILED_EXCEPTION=new ZRAgentErrorCode(7228,"PIPELINE_FAILED_EXCEPTION","zrpt.write.pipeline.failed.error",400); // No I18N
    /**
     * Like the others, this instance is created during interface initialization, so any exception
     * from its constructor surfaces as a failure to initialize the whole interface.
     */
    ZRAgentErrorCode DMS_CONNECT_EXCEPTION=new ZRAgentErrorCode(7229,"DMS_CONNECT_EXCEPTION","zrpt.write.dms.connect.error",400); //NO I18N

}
