/*
 * Supplies the program's shared vocabulary as public static final fields: JSON and request keys,
 * entity names, property keys, file-name prefixes, status and error codes, a few literal JSON
 * snippets and some lists. There are no methods; callers read the fields directly, and through the
 * two implemented interfaces those interfaces' constants are also reachable as TapConstants
 * members. Every String, int, long and char field is a compile-time constant, so javac copies its
 * value into each reading class, and a reader sees a changed value only after it is recompiled.
 * The List and boxed Long fields are objects built once when the class initialises.
 */
package com.zoho.constants;

import com.zoho.constants.analytics.AnalyticsTapConstants;
import com.zoho.constants.dataprep.DataPrepTapConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementing the two interfaces puts their fields in scope, so callers can write TapConstants.X
 * for a name declared in either one. A field added here with the same name as an interface field
 * hides that field for every reader that goes through TapConstants, so check both interfaces
 * before adding a name.
 */
public class TapConstants implements DataPrepTapConstants, AnalyticsTapConstants {

    /**
     * A literal forward slash on every host, unlike java.io.File.separator, which depends on the
     * operating system; paths built with it look the same whether the JVM runs on Windows or Unix.
     */
    public static final String FILE_SEPARATOR = "/";
    /**
     * The Java literal "\\" is a single backslash character. String.split treats its argument as a
     * regular expression, and one lone backslash is an incomplete escape that makes
     * Pattern.compile throw PatternSyntaxException, so splitting on this value needs
     * Pattern.quote.
     */
    public static final String PATH_DELIMITER = "\\";
    /**
     * These lower-case tags are matched character for character by String.equals and by HashMap
     * lookups, so a key stored as "Backup" is a different key from BACKUP's "backup".
     */
    public static final String ZIP_OUTPUT_STREAM = "zipoutputstream";
    public static final String BACKUP = "backup";
    public static final String EXPORT_ALL = "export_all";
    public static final String DELETE_ALL = "delete_all";
    /**
     * PARAMETERS holds "params", the same text as PARAMS, while URL_PARAMS holds "parameters"; the
     * field name does not tell which text goes into a request map, so check the value before
     * reading a key.
     */
    public static final String URL = "url";
    public static final String METHOD = "method";
    /**
     * HTTP method names are case-sensitive in the HTTP standard, so these stay upper-case.
     * PUT_METHOD and POST_METHOD sit alongside GET, POST, HEAD and DELETE_METHOD, and POST_METHOD
     * and POST hold the same text.
     */
    public static final String PUT_METHOD = "PUT";
    public static final String POST_METHOD = "POST";
    public static final String HEADERS = "headers";
    public static final String PARAMETERS = "params";
    public static final String TICKET = "ticket";
    /**
     * Begins with "/", so it is joined onto a base URL that has no trailing slash; a base ending
     * in "/" would produce a doubled slash in the joined URL.
     */
    public static final String OAUTH_REVOKE_URL = "/oauth/v2/token/revoke";
    /**
     * Standard HTTP header name; HTTP treats header names case-insensitively, but Java maps keyed
     * by this string do not.
     */
    public static final String OAUTH_HEADER_KEY = "Authorization";
    /**
     * Ends with a space, so the prefix plus a token gives scheme, one space, token; trimming the
     * prefix would run the scheme and the token together.
     */
    public static final String OAUTH_HEADER_VALUE_PREFIX = "Zoho-oauthtoken ";
    public static final String AUTHTOKEN = "authtoken";
    /**
     * "accessToken" in camel case differs from OAUTH_ACCESS_TOKEN ("access_token") and
     * UPLOAD_ACCESS_TOKEN, so each names a separate key in a map or JSON object.
     */
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String UPLOAD_ACCESS_TOKEN="upload_accessToken";
    /**
     * Same text as ACCESSLOG_TABLE_NAME; the two are separate literals, so changing one leaves the
     * other as it was.
     */
    public static final String AUDITLOG_TABLE = "ZSAccesLogInfo";
    public static final String DPAS ="dpas";
    public static final String CSV_EXPORT = "CSV";
    /**
     * The refresh prefix is seven characters and ends in an underscore, while
     * DATAPREP_ACCESS_TOKEN_PREFIX is six characters with no trailing underscore;
     * substring(prefix.length()) therefore strips 7 and 6 characters respectively.
     */
    public static final String DATAPREP_REFRESH_TOKEN_PREFIX = "zdp_rt_";
    public static final String DATAPREP_ACCESS_TOKEN_PREFIX = "zdp_at";
    public static final String REPORTS_EXPORT = "reportsexport";
    public static final String REPORTS_METADATA_SCOPE = "metadata";
    public static final String VIEWS = "views";
    /**
     * UPDATEADD, APPEND and TRUNCATEADD are upper-case, whereas TRUNCATE_ADD holds lower-case
     * "truncate_add"; an equals comparison between the two truncate forms is false.
     */
    public static final String UPDATE_ADD = "UPDATEADD";
    public static final String APPEND = "APPEND";
    public static final String REPORTS_TRUNCATE_ADD = "TRUNCATEADD";
    public static final String ZOHO_MATCHING_COLS = "ZOHO_MATCHING_COLUMNS";
    /**
     * Ends with "/", so an identifier is appended directly to form the full path.
     */
    public static final String ZOHO_DOCS_DOWNLOAD_SUFFIX = "/files/v1/content/";
    public static final String PROPERTY_NOT_INITIALIZED = "Properties Not Loaded";
    public static final String PERSISTENCE_LITE = "PersistenceLite";
    public static final String MOVE_TO_TRASH = "move_to_trash";
    public static final String ADD_BATCH = "add_batch";
    public static final String ADD_STATE ="add_state";
    public static final String AUDIT_SHARE_OPERATIONS = "audit.share.operation";
    public static final String DATASET_SHARE_AUDIT_ENTITY  ="datasetshareaudit";
    public static final String PROJECT_SHARE_AUDIT_ENTITY = "projectshareaudit";
    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT = "event";
    public static final String EVENTS = "events";
    public static final String FROM_PERMISSION = "from_permission";
    public static final String TO_PERMISSION = "to_permission";
    /**
     * Share audit event codes: share 1, unshare 0, permission update 2. The three ints are
     * distinct, so one stored value identifies exactly one event kind, and as compile-time
     * constants they can be switch labels.
     */
    public static final int SHARE_EVENT_TYPE = 1;
    public static final int UNSHARE_EVENT_TYPE = 0;
    public static final int SHARE_UPDATE_EVENT_TYPE = 2;
    public static final String SAMPLING_TYPE="sampling_type";
    public static final String UNIQUE_NAME_CHECK = "is_name_unique";
    /**
     * Same text as CONDITION_LT, so either field matches the same stored condition string.
     */
    public static final String LESSER_THAN = "lesser than";
    public static final String FILE = "file";
    public static final String FILES = "files";
    public static final String TASK_FILE = "task_file";
    public static final String PROJECT_BACKUP_ENTITY = "projectbackup";
    public static final String DATASET_BACKUP_ENTITY = "datasetbackup";
    public static final String GDPR_BACKUP_ENTITY  = "gdprbackup";
    public static final String ZS_RULESET_OPTIMAL = "zs.ruleset.optimal";
    /**
     * Includes the leading dot, unlike ZIP_FILE_EXTENSION ("zip"); FILE_EXTENSION_PREPEND_CHAR
     * plus ZIP_FILE_EXTENSION rebuilds this same ".zip" text.
     */
    public static final String ZIP = ".zip";
    public static final String STATUS_CODE = "status_code";
    public static final String STATUS_MSG = "status_msg";
    public static final String RESPONSE_STATUS = "response_status";
    /**
     * Same text as SORT_ASC_MINUS and TIME_DATE_SEPARATOR; all three are single hyphens.
     */
    public static final String HYPHEN = "-";
    public static final String PARENT_PATH = "parentPath";
    public static final String REMOVE ="remove";
    public static final String ERASE ="erase";
    /**
     * Operation names for portal administration, each a distinct lower-case string, so a switch on
     * the operation string picks at most one case.
     */
    public static final String LIST_PORTALS ="list_portals";
    public static final String ADD_PORTAL ="add_portal";
    public static final String UPDATE_PORTAL ="update_portal";
    public static final String UPDATE_PORTALOWNER ="update_portalowner";
    public static final String UPDATE_LOGO ="update_logo";
    public static final String UPDATE_TIMEZONE ="update_timezone";
    public static final String DELETE_LOGO ="delete_logo";
    public static final String DELETE_PORTAL ="delete_portal";
    public static final String MARK_INACTIVE_PORTALS ="mark_inactive_portals";
    public static final String TRASH_INACTIVE_PORTALS ="trash_inactive_portals";
    public static final String DELETE_TRASHED_PORTALS ="delete_trashed_portals";
    /**
     * Contains a "#" part; in a URL everything after "#" is a fragment that browsers keep
     * client-side and do not send to the server.
     */
    public static final String CREATE_PORTAL_URL ="Portals.cc#createportal";
    public static final String PII_EXPORT_PROP = "pii_export_prop";
    public static final String IS_EXPORT_PII_COLS ="is_export_pii_cols";
    /**
     * INCLUDE_NONE has the same text as NONE, and INCLUDE_SELECTED the same text as SELECTED, so a
     * value read under PII_INCLUDE compares equal to either field of each pair.
     */
    public static final String PII_INCLUDE = "include";
    public static final String INCLUDE_NONE ="none";
    public static final String INCLUDE_ALL ="all";
    public static final String INCLUDE_USER ="include_user";
    public static final String INCLUDE_SELECTED ="selected";
    public static final String PII_INCLUDE_TYPE = "INCLUDE_TYPE";
    /**
     * No leading dot; the same extension also appears in EXCEL_FILE_EXTENSIONS, written there as
     * its own literal.
     */
    public static final String XLSM_EXTENSION = "xlsm";
    public static final String PROJECTDETAILS_FILE = "ProjectDetail.cc" ;
    public static final String HOMEPAGE_FILE  = "Home.cc";
    public static final String HOMEPAGE = "homepage";
    public static final String DEFAULT_PROJECT_ID = "default_project_id";
    public static final String IS_DEFAULT_PROJECT = "is_default_project";
    public static final String IS_DEFAULT = "is_default";
    /**
     * Display-style profile names with spaces and mixed case. ADMIN_PROFILE and ADMIN both hold
     * "Admin", while ORG_ADMIN holds "ADMIN", which matches them only under equalsIgnoreCase.
     */
    public static final String ORG_ADMIN_PROFILE = "Org Admin";
    public static final String ADMIN_PROFILE = "Admin";
    public static final String READWRITE_PROFILE = "Read Write";
    public static final String READWRITE_WIHTOUT_SHARING_PROFILE = "Read Write Without Sharing";
    public static final String EXPORT_PROFILE = "Export Only";
    public static final String PORTAL_OWNER = "Portal Owner";
    public static final String PORTAL_USER = "Portal User";
    public static final String GET_HOMEPAGE = "get_homepage";
    public static final String GET_DEF_PORTAL = "get_default_portal";
    public static final String SET_DEF_PORTAL = "set_default_portal";
    public static final String SET_DEF_PROJECT = "set_default_project";
    public static final String GET_ADMIN_USERS ="get_admin_users";
    public static final String RESET_CONTEXTS ="reset_contexts";
    public static final String GET_DC_PROPS = "get_dc_props";
    public static final String IS_RO_MODE = "is.ro.mode";
    public static final String APP_RO_MODE = "app.readonly.mode";
    public static final String REINITIALIZE_EXECUTORS ="reinitialize_executors";
    public static final String REMOVE_DEF_PROJECT = "remove_default_project";
    public static final String PORTAL_SETTING_ENTITY = "portalsetting";
    public static final String ROLE = "role";
    public static final String IS_ACTIVE = "is_active";
    public static final String IS_PORTAL_OWNER ="is_owner";
    public static final String PORTAL ="portal";
    public static final String PORTAL_AUDIT_ENTITY = "portalaudit";
    /**
     * PORTAL_NAME ("portalName") and PORTALNAME ("portalname") differ only in case, as do ORG_NAME
     * and CRM_ORG_NAME; JSON keys are case-sensitive, so each pair addresses two different
     * entries.
     */
    public static final String PORTAL_NAME = "portalName";
    public static final String PORTALNAME = "portalname";
    public static final String ORG_NAME = "orgName";
    public static final String CRM_ORG_NAME = "orgname";
    /**
     * "zsoId" differs in case from ZSOID ("zsoid"), so the two read different keys.
     */
    public static final String NEW_DEFAULT_ORG_ID = "zsoId";
    public static final String ADD_ADMIN ="add_admin";
    public static final String REVOKE_ADMIN ="revoke_admin";
    public static final String DELETE_USER ="delete_user";
    public static final String GET_USERS_LIST ="get_users_list";
    public static final String CHANGE_USER_STATUS ="change_user_status";
    public static final String CHANGE_GROUP_STATUS ="change_group_status";
    public static final String UPDATE_JOB ="update_job";
    public static final String CALLBACK_ENTITY = "callback";
    public static final String FILE_INFO = "fileInfo";
    public static final String USER_NAME = "username";
    public static final String PASSWORD = "password";
    public static final String EXCEPTION = "exception";
    public static final String LOCATION = "Location";
    public static final String PRIVATE_KEY = "privateKey";
    public static final String PRIVATE_KEY_PASSPHRASE = "privateKeyPassPhrase";
    public static final String PRIVATE_KEY_FILE = "privateKeyFile";

    public static final String AT_ENTITY = "iamusertoken";
    /**
     * USER_ID ("zuid") and ZUID ("ZUID") differ only in case, and ZSUSER_ID and ZID are further
     * distinct keys; a lookup must use the exact casing the producer wrote.
     */
    public static final String USER_ID = "zuid";
    public static final String MAIL_IDS = "mailIds";
    public static final String ZSUSER_ID = "zsuid";
    public static final String ZID ="zId";
    public static final String ZUID ="ZUID";
    public static final String OP_TYPE = "opType";
    /**
     * Same text as TOKEN and OAUTH_IMPLICIT_FLOW, so wherever strings are compared these three
     * cannot be told apart.
     */
    public static final String RF_TOKEN = "token";
    public static final String ACCESSLOGINFO_ENTITY = "accessloginfo";
    public static final String USERTOKEN_ENTITY = "usertoken";
    public static final String USERTOKEN_SCOPEMAP_ENTITY = "usertokenscopemap";
    public static final String GENERATE_SAMPLE= "generatesample";
    public static final String FETCH_AND_SAMPLE= "fetchandsample";
    public static final String EXPORT = "export";
    public static final String CONTEXT_NOT_SET = "Context not set";
    public static final String CLOUD_EXPORT = "cloud_export";
    public static final String EXECUTOR = "executor";
    public static final String EXECUTORS = "executors";

    /**
     * Request verb parameters; DATASET_DERIVE_PARAM and DERIVE_TRANSFORM both hold "derive".
     */
    public static final String DATASET_DUPLICATE_PARAM = "duplicate";
    public static final String DATASET_DERIVE_PARAM = "derive";
    public static final String DOWNLOAD_PARAM = "download";
    public static final String APPLY_RULESET_TEMPLATE_PARAM = "applytemplate";

    /**
     * A full media type with both type and subtype, unlike OCTET_STREAM, EXCEL_EXTENSION,
     * XLSX_EXTENSION and CSV_EXTENSION, which hold only the part after the slash.
     */
    public static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * Upper-case role names, distinct from the mixed-case profile names above.
     */
    public static final String ORG_ADMIN = "ADMIN";
    public static final String ORG_USER = "USER";
    public static final String PROJECT_ENTITY = "project";
    public static final String DATATYPE_ENTITY = "datatype";
    public static final String DATASET_ENTITY = "dataset";
    public static final String UPLOAD_ENTITY = "upload";
    public static final String UPLOAD_DATASET_MAPPER_ENTITY = "datasetuploadmapper";
    public static final String ADD_IMPORT_RULE = "addImportRule";
    public static final String DATASOURCE_ENTITY = "datasource";
    public static final String SAMPLE_JOB_ENTITY = "samplejobdetail";

    public static final String DPAAS_JOB_ENTITY = "dpaasjobdetail";
    public static final String DATASET_STATE_JOB_ENTITY = "datasetstatejobdetail";
    public static final String SAMPLE_PREVIEW_JOB_ENTITY = "samplerulepreviewjobdetail";
    public static final String RAWDATASET_ENTITY = "rawdataset";
    public static final String RAWDATASET_AUDIT_ENTITY = "rawdatasetaudit";
    public static final String RAWDATASET_AUDIT_PATH = "rawdatasetauditpath";
    /**
     * Same text as STORAGE_ID and STORAGE; all three hold "storage".
     */
    public static final String STORAGE_ENTITY = "storage";
    public static final String SOURCE_STORAGE = "source_storage";
    public static final String HDFS_STORAGE_ENTITY = "hdfsstorage";
    public static final String DFS_STORAGE_ENTITY = "dfsstorage";
    public static final String FS_STORAGE_ENTITY = "fsstorage";
    public static final String SDFS_STORAGE_ENTITY = "sdfsstorage";

    public static final String DATASET_AUDIT_ENTITY = "datasetaudit";
    public static final String DATASET_AUDIT_ARRAY_KEY = "datasetaudits";
    public static final String DATASET_STATE_ENTITY = "datasetstate";
    public static final String DATASET_STATE_FILE_ENTITY = "dsauditstatefile";
    public static final String RAW_DATASET_AUDIT_SAMPLE_ENTITY = "rawdatasetauditsample";
    /**
     * "ruleset" is also the text of DATASET_RULESET_PARAM and RULE_ARRAY, while the field RULESET
     * holds "rules", so the field name does not predict the key.
     */
    public static final String RULESET_ENTITY = "ruleset";
    public static final String RULE_ENTITY = "rule";
    public static final String RULESET_AUDIT_ENTITY="rulesetaudit";
    public static final String CLOUD_DB_IMPORT_TASK = "clouddbimporttask";

    public static final String RULESET_HISTORY = "ruleset_history";
    public static final String RULE_HISTORY_STATUS = "rule_history_status";
    public static final String INSERTED_BEFORE = "INSERTED_BEFORE";
    public static final String INSERTED_AFTER = "INSERTED_AFTER";
    public static final String RULE_MAPPER_ENTITY = "rulemapper";
    public static final String USER_PROFILE_MAPPER = "userprofilemapper";
    public static final String DATASET_SAMPLE_ENTITY="datasetsample";
    public static final String ETL_SCHEDULER_ENTITY = "etlscheduler";
    public static final String SCHEDULER_ENTITY = "scheduler";
    public static final String SCH_IMPORT_CONFIG_ENTITY = "schimpconfig";
    public static final String SCH_EXPORT_CONFIG_ENTITY = "schexpconfig";
    public static final String SAMPLE_STATE_ENTITY = "samplestate";
    public static final String BYTE_ARRAY_OUTPUT_STREAM= "byte_array_output_stream";

    public static final String RULESET_TEMPLATE_ENTITY="rulesettemplate";
    public static final String JOB_ID = "job_id";
    public static final String DERIVE_TRANSFORM = "derive";
    public static final String RULE_TEMPLATE_ENTITY = "ruletemplate";
    public static final String LIST_INFO = "list_info";
    public static final String SORT_FIELD = "sort_field";
    public static final String SORT_FIELDS = "sort_fields";
    public static final String SORT_ORDER = "sort_order";
    /**
     * Values for the SORT_ORDER key; the three default input JSON strings further down use "desc"
     * as their sort order.
     */
    public static final String SORT_ASC = "asc";
    public static final String SORT_DESC = "desc";
    /**
     * Despite its name, this is just a hyphen, the same text as HYPHEN.
     */
    public static final String SORT_ASC_MINUS = "-";
    public static final String DATASET_CREATE_PARAM = "create";
    public static final String IMPORT_PARAM = "import";
    public static final String DATASET_METRICS_PARAM = "metrics";
    public static final String METRICS_LOAD_PARAM = "load";
    public static final String FILTER_ID = "filter_id";
    public static final String DATASET_APPLY_PARAM = "apply";
    public static final String QUALITY_LOAD_PARAM = "quality";
    public static final String QUALITY_INFO = "qualityInfo";
    public static final String PROFILE_INFO = "profileInfo";
    public static final String RULE_NAVIGATE = "navigate";
    public static final String RULE_DISABLE = "disable";
    public static final String RULE_UNDO = "undo";
    /**
     * Upper-case "IS_UNDO", unlike the lower-case rule verbs around it.
     */
    public static final String IS_UNDO = "IS_UNDO";
    public static final String RULE_REDO = "redo";
    /**
     * RULE_ENABLE and RULE_DISABLE match ENABLE and DISABLE, but RULE_DELETE is "delete" while
     * DELETE holds "remove", so the two delete fields do not compare equal.
     */
    public static final String RULE_ENABLE = "enable";
    public static final String RULE_DELETE = "delete";
    public static final String DATASET_RULESET_PARAM = "ruleset";

    public static final String DATASET_RULE_DEPENDENCY_PARAM = "ruleDependency";

    public static final String DATASET_AUDIT_CREATE_PARAM = "createaudit";
    public static final String GET_RULES_PARAM = "getrules";
    public static final String ID = "id";
    public static final String IDS="ids";
    public static final String PROJECT_ID = "project_id";
    public static final String CONNECTION_ID = "connection_id";
    /**
     * Named like an id key, but it holds "storage", the same text as STORAGE_ENTITY.
     */
    public static final String STORAGE_ID = "storage";
    public static final String PROJECT_NAME = "project_name";
    public static final String PROJECT_DESC = "project_desc";
    public static final String AUDIT_TIME = "audit_time";

    public static final String ROW_NUMBER = "rownumber";
    /**
     * Same text as DELIMITER and DPAAS_DELIMITER.
     */
    public static final String DELIMITER_IMPORT_RULE = "delimiter";
    public static final String FLATTEN_TYPE = "flattenType";
    public static final String HEADER_FORCE_FLAG = "force";

    public static final String IS_REFERRED = "is_referred";

    public static final String NAME = "name";
    /**
     * "desc" is also SORT_DESC's value, so in one JSON object a description under DESC and a sort
     * direction under SORT_DESC would occupy the same key.
     */
    public static final String DESC = "desc";
    public static final String HEADER = "header";
    public static final String DESCRIPTION = "description";
    public static final String DPAS_URL = "dpas_url";
    /**
     * SAMPLE_TYPE also holds "type", so both fields address the same entry.
     */
    public static final String TYPE = "type";
    /**
     * Group type codes, 0 for user groups and 1 for support groups.
     */
    public static final int USER_GROUP_TYPE = 0;
    public static final int SUPPORT_GROUP_TYPE = 1;
    public static final String STREAMLINE_SUPPORT_GROUP = "Streamline Support Group";
    public static final String SAMPLE_TYPE = "type";
    public static final String SAMPLED_COLS = "sampled_cols";
    public static final String TRANSFORM_TYPE = "transformtype";

    /**
     * Sample kind codes: SAMPLE_INITIAL is 0 and SAMPLE_RANDOM is 1.
     */
    public static final int SAMPLE_INITIAL = 0;


    public static final int SAMPLE_RANDOM = 1;


    public static final String RULE_JSON = "rule_json";
    public static final String STATUS = "status";
    public static final String INVITED_BY = "invited_by";
    public static final String SHARED_USER_COUNT = "get_shared_usercount";
    public static final String UPDATE_STATUS = "update_status";

    public static final String INDEX = "index";
    public static final String CATEGORY = "category";
    public static final String DATASOURCE_NAME = "datasourcename";

    public static final String DATASET_NAME = "dataset_name";

    public static final String DETAILS = "details";

    /**
     * Same text as STREAMLINE.
     */
    public static final String ZS_FOLDER_NAME = "streamline";
    /**
     * FILE_PATH, MODEL_PATH and SOURCE_FILE are the base keys that the _primary and _secondary
     * variants further down extend; see FILE_PATH_PRIMARY.
     */
    public static final String FILE_PATH = "fPath";
    public static final String MICROSERVICE = "microservice";
    public static final String MODEL_PATH = "mPath";
    public static final String ZIP_PATH = "zPath";
    public static final String PIVOT = "pivot";
    public static final String UNPIVOT = "unpivot";
    public static final String SAMPLE_STATE_ID = "samplestateid";
    public static final String DATASET_SAMPLE_ID = "datasetsampleid";
    /**
     * Same text as RAW_DATASET_AUDIT_SAMPLE_ENTITY, so this id key and that entity name are one
     * string.
     */
    public static final String RAWDATASET_SAMPLE_AUDIT_ID = "rawdatasetauditsample";
    public static final String DATASET_AUDIT_ID = "datasetauditid";
    /**
     * "datasetid" differs from DATASETS_ID and POWERBI_DATASET_ID, which both hold "dataset_id";
     * pick the field whose text the producer actually wrote.
     */
    public static final String DATASET_ID = "datasetid";
    public static final String RULESETTEMPLATE_ID="rulesettemplate_id";
    public static final String DATASETS_ID="dataset_id";
    public static final String RULESET_AUDIT_ID="rulesetauditid";
    public static final String RULE = "rule";
    public static final String PARENT_RULE = "parent_rule";
    public static final String ADD_AS_NEW_DS = "addAsNewDS";
    public static final String SL_DERIVE_RULESET_ID = "slderiverulesetid";
    public static final String SL_EXTRACT_SL_DS_MAPPER = "slderivesldsmapper";
    public static final String CHILD_RULE = "child_rule";
    public static final String UPLOADED_FILE = "uploadedFile";
    public static final String SYNC_DATASTORE = "syncDatastore";
    /**
     * Name prefixes joined in front of a base name, e.g. IMPORT_FILE_PREPEND_STRING plus "a.csv"
     * gives "import_a.csv".
     */
    public static final String IMPORT_FILE_PREPEND_STRING = "import_";
    public static final String AGENT_TASK_FILE_PREPEND_STRING = "at_";
    public static final String BACKUP_FILE_STRING = "backup_";
    /**
     * A single dot; FILE_EXTENSION_PREPEND_CHAR plus "csv" gives ".csv", the same text as the CSV
     * field.
     */
    public static final String FILE_EXTENSION_PREPEND_CHAR = ".";
    public static final String PROFILE = "profile";
    public static final String WIDGET = "widget";
    public static final String WIDGETS = "widgets";
    public static final String AS = "as";
    public static final String QUALITY = "quality";
    public static final String MODEL = "model";
    /**
     * Same text as COLUMN_MODEL_FILE.
     */
    public static final String COLUMNMODEL ="columnModel";
    public static final String COLUMNTYPE ="columnType";
    public static final String COLUMNTYPE_INTERNAL ="INTERNAL";

    public static final String COLUMNMODEL_PATH ="cmPath";
    public static final String PROFILEMODEL = "profileModel";
    public static final String QUALITYMODEL = "qualityModel";
    /**
     * Same text as DATA_FILE, while DATA_FILE_NAME is the file name "data.csv".
     */
    public static final String DATA = "data";
    public static final String INFERSCHEMA = "inferschema";
    public static final String DATA_FILE_NAME = "data.csv";
    public static final String FILE_NAME = "filename";
    public static final String FOLDER_PATH = "folderPath";
    public static final String SAMPLE_FILE_NAME = "sample.csv";
    public static final String QUALITY_FILE_NAME = "quality.json";
    public static final String PROFILE_FILE_NAME = "profile.json";
    public static final String COLUMNMODEL_FILE_NAME = "model.json";
    public static final String INFER_SCHEMA_FILE_NAME = "cm_schema.json";
    /**
     * Literal JSON for a rule with an empty params object; its "uniquecol" name is the same text
     * as UNIQUE_COL_RULE_NAME, but the two are separate literals, so renaming the rule means
     * editing both.
     */
    public static final String UNIQUE_COL_JSON_STRING = "{\"name\":\"uniquecol\",\"params\": {}}";
    public static final String UNIQUE_COL_RULE_NAME = "uniquecol";
    /**
     * Rule-name strings inside these JSON literals match other fields: "copy" is COPY, "export" is
     * EXPORT and "erroraudit" is ERROR_AUDIT, each written separately.
     */
    public static final String COPY_JSON_STRING = "{\"name\":\"copy\",\"params\": {}}";
    public static final String COMBINE_JSON_STRING = "{\"name\":\"combine\",\"params\": {}}";
    public static final String COMBINE_TYPE = "combineType";
    public static final String ALLOW_NEW_COLS = "allowNewCols";
    public static final String DEDUPLICATE = "deDuplicate";
    public static final String REPLACE_COLS = "replaceCols";
    public static final String USE_IMP_OPTIONS = "useimportOption";
    public static final String CREATE_AUDIT = "create_audit";
    /**
     * The rule name "header" is HEADER's text and the parameter key "rn" is
     * DPAAS_ROW_NUMBER_PARAM's text, with row number 0; all three are separate literals.
     */
    public static final String ROW_ZERO_JSON_STRING = "{\"name\":\"header\",\"params\": {\"rn\" : 0}}";
    public static final String DPAAS_ROW_NUMBER_PARAM = "rn";
    public static final String EXPORT_JSON_STRING = "{\"name\":\"export\",\"params\": {}}";
    public static final String ERROR_AUDIT_JSON_STRING = "{\"name\":\"erroraudit\",\"params\": {}}";
    public static final String SEARCH_FIELDS = "search_fields";
    public static final String GROUP_BY = "group_by";
    public static final String FIELDS_REQUIRED = "fields_required";
    public static final String ADDITIONAL_CRITERIA = "additional_criteria";
    public static final String SEARCH_CRITERIA = "search_criteria";
    public static final String SEARCHSTRING = "searchString";
    /**
     * If passed to String.split, "." is a regex matching any character, so "a.b".split(".") yields
     * an empty array because every token is empty and trailing empty tokens are dropped.
     */
    public static final String SEARCH_REFER_CHAR = ".";
    public static final String IS_COMMITTED ="is_committed";
    /**
     * A boxed Long rather than a primitive, so it is not a compile-time constant and cannot be a
     * switch label. Long.equals never matches an Integer:
     * Long.valueOf(1).equals(Integer.valueOf(1)) is false even though RULE_ACTIVE is also 1.
     */
    public static final Long RULE_ACTIVE_STATUS = 1L;
    public static final String DATASET_SELECTED_SAMPLE ="selected_sample";
    public static final String HDFS_TYPE = "HDFS";
    public static final String MYSQL_TYPE = "MYSQL";
    public static final String FROM_DS_MODEL = "fromdsmodel";
    public static final String PARAMS = "params";
    public static final String COLS = "cols";
    public static final String INCLUDED_PII_COLS = "INCLUDED_PII_COLS";
    public static final String COL_INFO = "colInfo";
    public static final String COL = "col";
    public static final String POST_EXEC = "postExec";
    /**
     * "executor_type" is also EXECUTOR_TYPE's text.
     */
    public static final String EXE_TYPE = "executor_type";
    public static final String OUTPUT = "output";
    /**
     * "name" is also NAME's text.
     */
    public static final String TEMPLATE_NAME = "name";
    public static final String SAVE_AS_TEMPLATE = "saveastemplate";
    /**
     * Dotted property keys naming where each kind of file is stored; DEFAULT_STORAGE starts with
     * "zs." and the similar DEFAULT_STORAGE_KEY starts with "zd.", so they are two distinct keys.
     */
    public static final String SAMPLE_STATE_STORAGE = "zs.sample.state.storage";
    public static final String RAW_DATASET_SAMPLE_STORAGE = "zs.rawdataset.sample.storage";
    public static final String DEFAULT_STORAGE = "zs.streamline.default.storage";
    public static final String DATASET_STATE_STORAGE = "zs.dataset.state.storage";
    public static final String RAW_DATASET_AUDIT_STORAGE = "zs.rawdataset.audit.storage";
    public static final String SAMPLE_RULE_PREVIEW_STORAGE = "zs.sample.preview.storage";
    public static final String DS_AUDIT_RULE_PREVIEW_STORAGE = "zs.dsaudit.preview.storage";
	public static final String EXCEL_FILE_STORAGE = "zs.excel.file.storage";
	public static final String DSAUDIT_STATE_FILE_STORAGE = "zs.audit.state.file.storage";
	public static final String PORTAL_BACKUP_FILE_STORAGE = "zs.portal.backup.file.storage";
    public static final String STORAGE_TYPE = "storage_type";
    public static final String STORAGE_PARAMS ="storage_params";
    public static final String ENTITY_TO_STORE = "entity_to_store";
    public static final String ENTITY_TO_DELETE = "entity_to_delete";
    public static final String ENTITY_TO_RETRIEVE = "entity_to_retrieve";
    public static final String FILE_ENTITY_TO_BACKUP = "file_entity_to_backup";
    /**
     * Short path and filesystem keys: output path, input path, input filesystem and output
     * filesystem.
     */
    public static final String OUTPUT_PATH = "oppath";
    public static final String INPUT_PATH = "ippath";
    public static final String INPUT_FILESYSTEM = "ipfs";
    public static final String INPUT_DATA = "input_data";
    public static final String OUTPUT_FILESYSTEM = "opfs";
    /**
     * Upper-case job state strings; SUCCESS and FAILED further down are upper-case too, while
     * FAILURE and SS_FAILURE differ in case.
     */
    public static final String INPROGRESS = "INPROGRESS";
    public static final String CACHE_DATA_SUCCESS = "CACHE_DATA_SUCCESS";
    public static final String CACHE_SUCCESS = "CACHE_SUCCESS";
    public static final String SUB_STORAGE = "sub_storage";
    /**
     * "rules", not "ruleset" as the name might suggest.
     */
    public static final String RULESET = "rules";
    public static final String RULESETLIST = "ruleSetList";
    public static final String DISABLE = "disable";
    public static final String ENABLE = "enable";
    /**
     * Holds "remove", the same text as REMOVE, not RULE_DELETE's "delete".
     */
    public static final String DELETE = "remove";
    public static final String UNDO_DELETE = "undoDelete";
    public static final String WRITE_DATA ="writeData";
    public static final String WRITE_DSMODEL ="writeDSModel";
    public static final String DO_WIDGETS ="doWidgets";
    public static final String DO_SCHEMA ="doSchema";
    public static final String DO_CALLBACK ="doCallBack";
    public static final String RULE_ARRAY = "ruleset";
    public static final String ACTION = "action";
    public static final String CALL_BACK = "callBack";
    /**
     * "rs" is also the start of RULESET_EXPORT_FILE_PREFIX ("rs_export_"), so a startsWith test on
     * SAMPLE_PREVIEW_RESULT_FILE_PREFIX matches ruleset export names too.
     */
    public static final String SAMPLE_PREVIEW_RESULT_FILE = "jPath";
    public static final String WIDGET_PATH = "wPath";
    public static final String SAMPLE_PREVIEW_RESULT_FILE_PREFIX = "rs";
    public static final String SAMPLE_PREVIEW_RESULT_CALLBACK_TYPE = "previewresult";
    public static final String CALL_BACK_ENTITY = "callbackentity";
    /**
     * Differs from CALLBACK_ENTITY_ID ("entity_id"); the two are separate keys.
     */
    public static final String CALL_BACK_ENTITY_ID = "callackentityid";
    public static final String CAN_UNDO = "canUndo";
    public static final String CAN_REDO = "canRedo";
    /**
     * Upper-case "EQUALS", unlike the lower-case "eq" of CONDITION_EQ.
     */
    public static final String FILTER_EQUALS = "EQUALS";
    public static final String EXECUTOR_TYPE = "executor_type";
    public static final String SIZE = "size";
    public static final String REFER_DATASET = "refer_dataset";
    public static final String IS_STREAMLINE_DATASOURCE = "is_sl_datasource";
    public static final String DSAUDIT_STORAGE = "dsauditstorage";
    public static final String SAMPLE_STORAGE = "dssamplestorage";
    public static final String INPUTDSDETAILS = "inputDSDetails";
    public static final String FILESIZE = "fileSize";
    public static final String DPAASJOBDETAIL_SUBSCRIBER_ENTITY = "dpaasjobdetailsubscriber";
    public static final String KILL_JOB = "kill_job";
    public static final String LINK_TO_CANCEL = "link_to_cancel";
    public static final String ETA = "ETA";
    public static final String REFERRING_ENTITY_NAME = "referring_entity_name";
    public static final String REFERRING_ENTITY_ID = "referring_entity_id";
    public static final String ENTITIES = "entities";
    public static final String IS_SAMPLESTATE_BACKUP = "is_samplestate";
    public static final String IS_RAWDATASETAUDIT_BACKUP = "is_rawdatasetaudit";
    public static final String IS_AUDIT_BACKUP = "is_audit";
    public static final String IS_DATASET_BACKUP = "is_dataset";
    public static final String IS_RULESET_TEMPLATE_BACKUP = "is_rulesettemplate";

    /**
     * Paging keys; the three default input JSON strings further down start at start_index 1 and
     * request row_count 100, the same number as DATA_LOAD_ROW_COUNT.
     */
    public static final String ROW_COUNT = "row_count";
    /**
     * "rowCount" is also ROWCOUNT's text, while ROW_COUNT holds "row_count".
     */
    public static final String INPUT_DS_ROW_COUNT = "rowCount";
    public static final String START_INDEX ="start_index";
    public static final String START_COUNT = "start_count";
    public static final String HAS_MORE_ROWS = "has_more_rows";
    public static final String TRASH = "trash";
    public static final String GET_ALL ="getAll";
    public static final String FILTER_BY = "filter_by";
    public static final String PROJECT_TABLE_ALIAS = "project_ZSProject";
    /**
     * Trash flags where 0 means trashed and 1 means not trashed, so reading 1 as true gives "not
     * trashed"; USER_DELETE is -2, distinct from both.
     */
    public static final int TRASHED = 0;
    public static final int NOT_TRASHED = 1;
    public static final int USER_DELETE = -2;
    /**
     * Spaced condition words such as "greater than" and "lesser or equal"; the GT, GT_EQUAL and LT
     * fields further down use a separate underscored set ("greater_than", "greater_equal",
     * "less_than"), and no value here equals one of those.
     */
    public static final String CONDITION_IS = "is";
    public static final String CONDITION_EQ = "eq";
    public static final String CONDITION_NEQ = "neq";
    /**
     * CONDITION_AND and CONDITION_OR are upper-case, unlike the lower-case comparison conditions.
     */
    public static final String CONDITION_AND = "AND";
    public static final String CONDITION_GT = "greater than";
    public static final String CONDITION_GTE = "greater or equal";
    public static final String CONDITION_LT = "lesser than";
    public static final String CONDITION_LTE = "lesser or equal";
    public static final String CONDITION_OR = "OR";
    public static final String CONDITION_LIKE = "like";
    public static final String CONDITION_STARTS_WITH = "starts with";
    public static final String CONDITION_JSON_IN = "in";
    /**
     * Keys of a search criteria object: children, field, condition, value, values and
     * logical_operator. SEARCH_CRI_FIELD has the same text as FIELD.
     */
    public static final String SEARCH_CRI_CHILDREN = "children";
    public static final String SEARCH_CRI_FIELD = "field";
    public static final String SEARCH_CRI_CONDITION = "condition";
    public static final String SEARCH_CRI_VALUE = "value";
    public static final String SEARCH_CRI_VALUES = "values";
    public static final String SEARCH_CRI_LOGICAL_OP = "logical_operator";
    /**
     * MISSING_CELL_COUNT and INVALID_CELL_COUNT share their text with MISSING and INVALID.
     */
    public static final String VALID_CELL_COUNT = "valid";
    public static final String MISSING_CELL_COUNT = "missing";
    public static final String INVALID_CELL_COUNT = "invalid";
    public static final String MISSING = "missing";
    public static final String INVALID = "invalid";
    public static final String VALID_PERCENTAGE = "validPercentage";
    public static final String MISSING_PERCENTAGE = "missingPercentage";
    public static final String INVALID_PERCENTAGE = "invalidPercentage";
    /**
     * "fileType" in camel case differs from AUDIT_STATE_FILE_TYPE's "file_type".
     */
    public static final String FILE_TYPE = "fileType";
    public static final String AUDIT_STATE_FILE_TYPE = "file_type";
    public static final String STORAGE = "storage";
    public static final String DS_INFO = "dsInfo";
    public static final String DS_MODEL = "dsModel";
    public static final String CURRENT_RULE = "current_rule";
    public static final String IS_INVOLVED = "involved";
    public static final String COLUMN_STATUS = "status";
    public static final String PARENT_COLUMNS = "parentColumns";
    public static final String PARENT_TYPE = "parentType";
    public static final String COLUMN_ADDED_STATUS = "ADDED";
    public static final String DISABLE_DEPENDENT_RULES_STRATEGY = "zs.rule.disable.dependent";
    public static final String DELETE_DEPENDENT_RULES_STRATEGY = "zs.rule.delete.dependent";
    public static final String SAMPLE_FILE_PATH="samplePath";
    public static final String FILTERED_FILE_PATH="filteredPath";
    public static final String KEEP_TRANSFORM="keep";
    public static final String FILTER="filter";
    public static final String FILTERS = "filters";
    public static final String DPAAS_EXPR="expr";
    public static final String TRANSFORM_WITH_FILTER = "transformWithFilter";
    /**
     * WITH_DATASET and WITH_DS both hold "withDS".
     */
    public static final String WITH_DATASET = "withDS";
    public static final String UNION = "union";
    public static final String DEMUX = "demux";
    public static final String JOIN = "join";
    public static final String JOIN_POTENTIAL = "joinpotential";
    public static final String DATASET_JOIN_POTENTIAL = "dataset_join_potential";
    public static final String STREAMLINE_RAW = "streamline_raw";
    public static final String WITH_DS = "withDS";
    public static final String FILE_DATASOURCE_ENTITY = "filedatasource";
    public static final String STREAMLINE_DATASOURCE_ENTITY = "streamlinedatasource";
    public static final String FILE_DETAILS = "file_details";
    public static final String DS_VS_RAWDS_MAPPER_ENTITY = "dsrawdsmapper";
    public static final String DSSAMPLE_VS_RAWDSSAMPLE_MAPPER_ENTITY = "dssamplerawdssamplemapper";
    public static final String DSAUDIT_VS_RAWDSAUDIT_MAPPER_ENTITY = "dsauditrawdsauditmapper";
    public static final String SL_DERIVE_DATASOURCE_ENTITY = "slderivedatasource";
    public static final String IS_PARENT = "is_parent";
    public static final String NEEDS_REFRESH = "needs_refresh";
    public static final String DS_ID = "dsID";
    public static final String DS_NAME = "dsName";
    public static final String ALIAS = "alias";
    public static final String DS = "DS";
    public static final String PROGRESS = "PROGRESS";
    public static final String POLLING_JOB_ID = "POLLING_JOB_ID";
    public static final String MISSING_COLS = "missing_cols";
    public static final String TRUNCATE_ADD = "truncate_add";
    public static final String FROM = "from";
    public static final String TO = "to";
    /**
     * A real tab character, one char long, unlike the separators written with doubled backslashes
     * further down.
     */
    public static final String TAB_CHAR = "\t";

    public static final String SAMPLE_RULE_PREVIEW_ENTITY = "samplerulepreview";
    public static final String PREVIEW_ENTITY = "preview";
    public static final String DS_AUDIT_RULE_PREVIEW_ENTITY = "dsauditrulepreview";
    public static final String USER_ENTITY = "user";
    public static final String SUBSCRIPTION_ENTITY = "subscription";
    public static final String API_USAGE_COUNT = "apiusagecount";
    public static final String CREATE_SAMPLE_RULE_PREVIEW_PARAM = "createrulepreview";
    public static final String CREATE_AUDIT_RULE_PREVIEW_PARAM = "createauditrulepreview";
    /**
     * DPAAS_ALL_COLS and ALL_VALUES both hold "*", the same text as REGEX.
     */
    public static final String DPAAS_ALL_COLS = "*";
    public static final String ALL_VALUES = "*";
    public static final String GADGETS_APP_NAME = "gadgets";
    public static final String DEFAULT_HEADER_RULE_KEY = "zs.header.default.apply";
    public static final String SAMPLE_STATE_OP_FILE_TYPE = "zs.sample.state.filetype";
    public static final String AUDIT_STATE_OP_FILE_TYPE = "zs.audit.state.filetype";
    public static final String RAWDS_AUDIT_OP_FILE_TYPE = "zs.rawds.audit.filetype";
    public static final String SAMPLE_PREVIEW_OP_FILE_TYPE = "zs.sample.preview.filetype";
    public static final String AUDIT_PREVIEW_OP_FILE_TYPE = "zs.audit.preview.filetype";
    /**
     * MESSAGE is "msg" while ERROR_MESSAGE_PARAM and PORTAL_AUDIT_MESSAGE are both "message".
     */
    public static final String MESSAGE = "msg";
    public static final String ERROR_MESSAGE_PARAM = "message";
    public static final String ERROR_DESCRIPTION = "error_description";
    public static final String I18N_MESSAGE = "i18n_message";
    public static final String MESSAGES = "messages";
    public static final String OPERATIONS_HISTORY_PARAM = "ophistory";
    public static final String SYNC_STATUS_PARAM = "sync_status";
    public static final String OPERATION = "operation";
    public static final String OPERATIONS = "operations";
    public static final String TIME = "time";
    public static final String EXPORT_OPTIONS = "export_options";
    public static final String INTEGRATIONS = "integrations";
    /**
     * Upper-case "EXPORTTYPE", distinct from EXPORT_TYPE_COLUMN's "export_type".
     */
    public static final String EXPORT_TYPE = "EXPORTTYPE";
    public static final String FILE_FORMAT = "FILEFORMAT";
    public static final String FILE_EXPORT = "FILE";
    /**
     * Starts with "zd.", while DEFAULT_STORAGE starts with "zs."; the two are distinct property
     * keys.
     */
    public static final String DEFAULT_STORAGE_KEY = "zd.streamline.default.storage";
    public static final String GET_CUSTOM_DATA_TYPES ="get_custom_datatypes";
    public static final String UNITS = "units";
    public static final String PREFIX = "prefix";
    public static final String SUFFIX = "suffix";
    public static final String DATA_TYPES_JSON_FILE = "datatypes.json";
    public static final String DTTYPE_INFO = "zd.dttypes.info";
    public static final String DATA_TYPES_IS_CUSTOM = "isCustom";
    public static final String ZS_API_ERROR_I18N_KEY_PREFIX = "zs.api.error.";
    /**
     * Built by concatenating two constants, which is still a constant expression, so it is inlined
     * like a literal and evaluates to "zs.api.error.internal". Changing
     * ZS_API_ERROR_I18N_KEY_PREFIX changes this value too.
     */
    public static final String ZS_API_INTERNAL_ERROR = ZS_API_ERROR_I18N_KEY_PREFIX +"internal";
    /**
     * Named error codes; 5007, 9007 and 5017 are distinct, so a switch over them compiles.
     */
    public static final int DPAS_FILE_NOT_FOUND_ERROR_CODE = 5007;
    public static final int ENCRYPTED_ZIP_ERROR_CODE = 9007;
    public static final int INVALID_PASSWORD_ERROR_CODE = 5017;
    /**
     * Rule state codes: disabled 2, active 1, deleted 0. The numbers are labels, not an order, so
     * comparing states with < or > has no meaning.
     */
    public static final int RULE_DISABLED = 2;
    public static final int RULE_ACTIVE = 1;
    public static final int RULE_DELETED = 0;
    /**
     * Equals the row_count of 100 in the three default input JSON strings, but those hold their
     * own literal, so changing one leaves the others unchanged.
     */
    public static final int DATA_LOAD_ROW_COUNT = 100;
    public static final int SUCCESS_RESPONSE_CODE = 2000;
    public static final String STREAMLINE = "streamline";
    /**
     * Begins with a real newline character, so appending it starts a new line before "Message : ".
     */
    public static final String ERROR_MESSAGE = "\nMessage : ";
    /**
     * Extensions with a leading dot, unlike CSV_EXPORT ("CSV") and the dotless entries in
     * FILES_WITH_DELIMITER.
     */
    public static final String CSV = ".csv";
    public static final String TXT = ".txt";
    public static final String JSON = ".json";
    /**
     * KEY's "key" is also the text of REDIS_KEY and PORTAL_AUDIT_MESSAGE_KEY.
     */
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String GET_PRIVACY_SETTINGS ="get_privacy_settings";
    public static final String PRIVACY_TYPE="privacyType";
    public static final String PRIVACY_TYPE_REMOVED ="removed";
    public static final String PRIVACY_SETTINGS ="privacy_settings";
    public static final String RESTRICT_UNSECURED_SHARING ="restrict_unsecured_sharing";
    public static final String PASSWORD_PROTECTED_EXPORT ="password_protected_export";
    public static final String PROJECT_PROP_ENTITY = "projectprop";
    public static final String DATASET_PROP_ENTITY = "datasetprop";
    public static final String USER_PROP_ENTITY = "userprop";
    public static final String ORG_PROP_ENTITY = "orgprop";

    public static final String GET_DEFAULT_DISPLAYNAME = "get_default_displayname";
    public static final String GET_AUDIT_PROGRESS = "get_audit_progress";
    public static final String PROPS = "props";
    public static final String ENTITY = "entity";
    /**
     * ENTITY_ID is camel-case "entityId", while ENTITYID and CALLBACK_ENTITY_ID both hold
     * "entity_id".
     */
    public static final String ENTITY_ID = "entityId";
    public static final String ENTITYID = "entity_id";
    public static final String CALLBACK_ENTITY_ID = "entity_id";
    public static final String BEFORE = "before";
    public static final String AFTER = "after";
    public static final String IS_ERROR = "is_error";
    public static final String ERROR_MSG = "error_message";
    /**
     * "modtime" is the sort_field value in the three default input JSON strings.
     */
    public static final String MODIFIED_TIME = "modtime";
    public static final String CREATED_TIME = "created_time";
    public static final String CREATED_BY = "created_by";
    public static final String MODIFIED_BY = "modified_by";
    public static final String MANAGE_EXCEPTION = "zs.manage.exceptions";
    public static final String JOB_RULESET_ID = "job_ruleset_id";
    public static final String CODE = "code";
    public static final String ERROR = "error";
    /**
     * Upper-case "ERROR" differs from ERROR's "error".
     */
    public static final String RULE_ERROR = "ERROR";
    public static final String ADV_SAMPLE_RULE_ERROR = "ADV_SAMPLE_RULE_DISABLED";
    public static final String SAMPLE_SWITCHED = "SAMPLE_SWITCHED";
    public static final String ARGS = "args";
    /**
     * "sheet_name" here versus DPAAS_SHEET_NAME's "sheetName": two separate keys.
     */
    public static final String SHEET_NAME = "sheet_name";
    public static final String DPAAS_SHEET_NAME = "sheetName";
    public static final String EXCEL_FILE_ENTITY = "excelfile";
    public static final String EXCEL_SHEET_ENTITY = "excelsheet";
    public static final String OPTIONS ="options";
    /**
     * A new ArrayList copied from Arrays.asList, so unlike REFERENCE_CONNECTION_AUTH_NAMES it can
     * grow. The final modifier fixes only the reference: an add or remove through this field
     * changes the one list every reader sees. Entries are lower-case and dotless, so
     * contains("XLSX") and contains(".xlsx") are both false.
     */
    public static final List<String> EXCEL_FILE_EXTENSIONS = new ArrayList<>(Arrays.asList("xls", "xlsx", "xlsm"));
    /**
     * The three extension lists share no entry, so a lower-case dotless extension is in at most
     * one of them.
     */
    public static final List<String> FILES_WITH_DEFAULT_HEADER = new ArrayList<>(Arrays.asList("json", "xml", "txt"));
    public static final List<String> FILES_WITH_DELIMITER = new ArrayList<>(Arrays.asList("csv", "tsv"));
    /**
     * "UTF-8" is a standard charset name that Charset.forName accepts; DEFAULT_EXP_ENCODING holds
     * the same text.
     */
    public static final String UTF8 = "UTF-8";
    public static final String CHARSET = "charset";
    /**
     * EXTRACT, TRANSFORM and LOAD; LOAD's "load" is also METRICS_LOAD_PARAM's text.
     */
    public static final String EDIT_RULE="edit_rule";
    public static final String EXTRACT = "extract";
    public static final String TRANSFORM= "transform";
    public static final String LOAD="load";
    public static final String COMPLETION_TIME = "completion_time";
    public static final String EXECUTION_STATUS = "execution_status";
    public static final String PROFILE_LINK = "profilelink";
    /**
     * Standard HTTP header name.
     */
    public static final String USER_AGENT = "User-Agent";
    public static final String DPAAS_LOG_ID = "log_id";
    public static final String LOOKUP = "lookup";
    public static final String BLOCK_ID = "blockId";
    public static final String FS = "fs";
    public static final String THUMBNAIL = "thumb";
    public static final String DEFAULT_EXP_ENCODING = "UTF-8";
    /**
     * "\\n" is two characters, a backslash and an n, not a line break; it equals UNIX_SEPERATOR,
     * and writing it out verbatim produces those two characters rather than a newline.
     */
    public static final String DEFAULT_EXP_ROW_SEPARATOR = "\\n";
    /**
     * A single double-quote character, the same text as DOUBLE_QUOTE and DEFAULT_STRING_ESCAPE.
     */
    public static final String DEFAULT_EXP_TEXT_QUALIFIER = "\"";
    public static final String DEFAULT_PATH_DELIMITER = "\\";
    public static final String DEFAULT_EXP_DELIMITER = ",";
    /**
     * Boxed Long zeros, so they are not compile-time constants and are not inlined into readers.
     */
    public static final Long DEFAULT_EXP_ROW_NUMBER = 0L;
    public static final Long DEFAULT_EXP_INITIAL_ROWS_TO_SKIP = 0L;
    /**
     * Option keys; DELIMITER holds the same text as DELIMITER_IMPORT_RULE and DPAAS_DELIMITER.
     */
    public static final String ENCODING = "encoding";
    public static final String ROW_SEPARATOR = "row_separator";
    public static final String TEXT_QUALIFIER = "text_qualifier";
    public static final String DELIMITER="delimiter";
    public static final String QUALIFIER = "QUALIFIER";
    public static final String QUOTE_ALL = "QUOTE_ALL";
    public static final String SINGLE_QUOTE = "'";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String SINGLE = "SINGLE";
    public static final String DOUBLE = "DOUBLE";
    /**
     * DOS, MAC and UNIX name the three line-ending styles whose escaped forms follow.
     */
    public static final String DOS = "DOS";
    public static final String MAC = "MAC";
    public static final String UNIX = "UNIX";
    /**
     * Escaped text, not control characters: DOS_SEPERATOR has length 4 (backslash, r, backslash,
     * n), while a real carriage return plus line feed "\r\n" has length 2. MAC_SEPERATOR and
     * UNIX_SEPERATOR are likewise two characters each.
     */
    public static final String DOS_SEPERATOR = "\\r\\n";
    public static final String MAC_SEPERATOR = "\\r";
    public static final String UNIX_SEPERATOR = "\\n";
    public static final String COMPRESSED = "compressed";
    /**
     * DPAAS_CHARSET repeats CHARSET's "charset".
     */
    public static final String DPAAS_CHARSET = "charset";
    public static final String DPAAS_QUOTE = "quote";
    public static final String DPAAS_ESCAPE ="escape";
    public static final String DPAAS_DELIMITER = "delimiter";
    public static final String DPAAS_QUOTE_ALL = "quoteAll";
    public static final String PARSE_DETAILS = "parse_details";
    public static final String INITIAL_ROWS_TO_SKIP = "initialRowsToSkip";
    public static final String HAS_HEADER = "has_header";
    public static final String NONE ="none";
    /**
     * Storage file-name prefixes. AUDIT_STATE_EXPORT_FILE_PREFIX begins with
     * AUDIT_STATE_FILE_PREFIX, so "as_export_1".startsWith("as_") is true; to tell the two kinds
     * apart, test the longer prefix first. No other pair in this group overlaps that way.
     */
    public static final String MODEL_FILE_PREFIX = "cm_";
    public static final String ERROR_FILE_PREFIX = "err_";
    public static final String WIDGET_FILE_PREFIX = "wg_";
    public static final String RAW_DATASET_AUDIT_FILE_PREFIX = "rdsa_";
    public static final String SAMPLE_FILE_PREFIX = "s_";
    public static final String SAMPLE_STATE_FILE_PREFIX = "ss_";
    public static final String AUDIT_STATE_FILE_PREFIX = "as_";
    public static final String RAWDATASET_FILE_PREFIX = "rds_";
    public static final String DATASET_EXPORT_FILE_PREFIX = "dse_";
    public static final String AUDIT_STATE_EXPORT_FILE_PREFIX = "as_export_";
    public static final String SAMPLE_PREVIEW_FILE_PREFIX = "pv_";
    public static final String AUDIT_PREVIEW_FILE_PREFIX = "apv_";
    public static final String PORTAL_BACKUP_FILE_PREFIX = "pbk_";
    public static final String I_INFO = "iInfo";
    public static final String O_INFO = "oInfo";
    /**
     * "rsID" here versus RULESET_CALLBACK_ID's "ruleset_id".
     */
    public static final String RULESET_ID = "rsID";
    public static final String RULESET_CALLBACK_ID="ruleset_id";
    public static final String COLUMNCOUNT = "colCount";
    public static final String HIDDEN = "hidden";
    public static final String PRIVATE_COL = "private_col";
    public static final String SHOW_PII_COLS = "showPIICols";

    /**
     * -1 is also what String.indexOf and List.indexOf return when nothing is found.
     */
    public static final int INVALID_INDEX = -1;
    /**
     * Same texts as CALLBACK_PRIMARY and CALLBACK_SECONDARY.
     */
    public static final String PRIMARY_PATH = "primary";
    public static final String SECONDARY_PATH = "secondary";
    public static final String ZS_SAMPLE_KEY="zs.sample";
    public static final String IS_SECURE="is.secure";
    public static final String USE_PROXY = "useProxy";
    public static final String HOSTNAME = "hostname";
    public static final String PORT = "port";
    public static final String PROTOCOL_SUFFIX = "://";
    public static final String HOST_PORT_SPLIT_CHAR = ":";
    /**
     * "?" is a regex quantifier, so "a?b".split("?") throws PatternSyntaxException for a dangling
     * metacharacter; URL_VALUE_CONNECTOR holds the same text.
     */
    public static final String PARAMS_SPLITTER = "?";
    public static final String PARAM_VALUE_SPLITTER = "=";
    public static final String PATH = "path";
    public static final String DATASTORE_ID = "datastore_id";
    public static final String ATTRIBUTE_ID = "attribute_id";
    public static final String FILE_ATTRIBUTE = "attr";
    public static final String REFERRED_RAWDSAS_FMAP_ENTITY = "referredrawdsasfilemap";
    public static final String REFERRED_RAWDSA_FMAP_ENTITY = "referredrawdsafilemap";
    public static final String EAR_REFRESHTOKEN = "ear.refreshtoken";
    /**
     * A fully qualified class name held as text, so the compiler does not check it; renaming that
     * class does not update this string.
     */
    public static final String EAR_ORGID_IMPL_CLASS = "com.zoho.streamline.ear.impl.ZSEAROrgIdImpl";
    /**
     * Query assembly: base + URL_VALUE_CONNECTOR + "k=v" + PARAM_VALUE_CONNECTOR + "k2=v2" gives
     * "base?k=v&k2=v2".
     */
    public static final String URL_VALUE_CONNECTOR = "?";
    public static final String PARAM_VALUE_CONNECTOR = "&";
    public static final String CONNECT = "connect";
    public static final String DATASOURCE = "datasource";
    public static final String URL_NAME = "api_url";
    public static final String HTTP_METHOD = "httpmethod";
    public static final String BODY = "body";
    public static final String RESTAPI_ENTITY = "restapiurl";
    public static final String RESTAPI_SETTINGS_ENTITY = "restapi";
    public static final String URLPARAM_ENTITY = "urlparam";
    public static final String URLHEADER_ENTITY = "urlheader";
    public static final String UACCID = "uacc_id";
    public static final String URL_ID = "urlid";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String HEAD = "HEAD";
    /**
     * Media subtypes only, without the "application/" part, so they match a full Content-Type
     * value only by endsWith or after splitting at "/".
     */
    public static final String OCTET_STREAM = "octet-stream";
    public static final String EXCEL_EXTENSION = "vnd.ms-excel";
    public static final String XLSX_EXTENSION = "vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String SAVEACCOUNT = "saveaccount";
    public static final String ZOHO_CATALOG_INFO = "ZOHO_CATALOG_INFO";
    public static final String ZOHO_METADATA = "ZOHO_METADATA";
    public static final String ZOHO_CATALOG_LIST = "ZOHO_CATALOG_LIST";
    public static final String ZOHO_DATA_TYPES = "ZOHO_DATATYPES";
    public static final String DATABASEMETADATA = "DATABASEMETADATA";
    public static final String ANALYTICS_TABLE_TYPE = "tableType";
    public static final String ANALYTICS_TABLE = "TABLE";
    public static final String DB_ID_PARAM = "DBID";
    public static final String AT_CHAR = "@";
    public static final String RESULT = "result";
    public static final String RESPONSE = "response";
    /**
     * File entity and file-map entity names come in pairs per kind, sample state, sample preview,
     * audit preview, audit state and export, and raw audit, each pair sharing its stem.
     */
    public static final String SAMPLE_STATE_FILE_ENTITY = "samplestatefile";
    public static final String SAMPLE_STATE_FMAP_ENITTY = "samplestatefilemap";
    public static final String SAMPLE_PREVIEW_FILE_ENTIITY = "samplepreviewfile";
    public static final String SAMPLE_PREVIEW_FMAP_ENTITY = "samplepreviewfilemap";
    public static final String DS_AUDIT_PREVIEW_FILE_ENTIITY = "dsauditpreviewfile";
    public static final String DS_AUDIT_PREVIEW_FMAP_ENTITY = "dsauditpreviewfilemap";
    public static final String AUDIT_STATE_FILE_ENTITY = "auditstatefile";
    public static final String AUDIT_STATE_FMAP_ENTITY = "auditstatefilemap";
    public static final String AUDIT_STATE_EXPFILE_ENTITY = "auditstateexportfile";
    public static final String AUDIT_STATE_EXPFMAP_ENTITY = "auditstateexportfilemap";
    public static final String RAWDSAS_FMAP_ENTITY = "rawdsasfilemap";
    public static final String RAWDSA_FMAP_ENTITY = "rawdsafilemap";
    public static final String RAWDSAS_FILE_ENTITY = "rawdsasfile";
    public static final String RAWDSA_FILE_ENTITY = "rawdsafile";
    public static final String IS_SOURCE = "is_source";
    public static final String SOURCE_FILE = "src";
    public static final String ERROR_FILE = "err";
    public static final String ERROR_FILE_MODEL = "errModel";
    public static final String INFERRER = "inferrer";
    public static final String INFERRER_WRITER = "inferwriter";
    public static final String PROFILER_WRITER = "profilewriter";
    public static final String PROFILER = "profiler";
    public static final String CALLBACK_TYPE = "cbtype";
    /**
     * Upper-case status strings; SUCCESS and FAILED are whole words, DATA_SUCCESS adds a
     * qualifier.
     */
    public static final String DATA_SUCCESS = "DATA_SUCCESS";
    public static final String SUCCESS ="SUCCESS";
    public static final String FAILED ="FAILED";
    /**
     * Standard HTTP header name.
     */
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    /**
     * Same text as REPORTS_METADATA_SCOPE.
     */
    public static final String META_DATA = "metadata";
    public static final String SELECTED = "selected";
    public static final String POLL_FOR_PROFILE = "poll_for_profile";
    public static final String FIELD_DETAILS = "field_details";
    public static final String SAMPLE_STATE_MODEL_ENTITY = "samplestatemodel";
    public static final String SAMPLE_PREVIEW_MODEL_ENTITY = "samplepreviewmodel";
    public static final String AUDIT_STATE_MODEL_ENTITY = "auditstatemodel";
    public static final String TASK_PARAM_ENTITY = "taskparam";
    public static final String INCLUDE_MODEL="includeModel";
    public static final String DPAAS_CALLBACK_DSMODEL = "dsmodel";
    public static final String DEFAULT_DATASTORE = "zs.default.datastore";
    public static final String DEFAULT_BACKUP_DATASTORE = "zs.default.backup.datastore";
    public static final String IMPORT_TYPE = "import_type";
    public static final String MATCHING_COLS = "matching_cols";
    public static final String ADD_NEW_COLS = "add_new_cols";
    public static final String EXPORT_TYPE_COLUMN = "export_type";
    public static final String CAN_EXP_LOW_QUALITY = "exp_low_quality";
    public static final String EXPORT_MIN_QUALITY = "min_quality";
    public static final String CAN_EXCLUDE_ERROR_ROWS = "exclude_error_rows";
    public static final String ERROR_ACTION = "error_action";
    public static final String CAN_NOTIFY_ERRORS="can_notify_error";
    /**
     * Each default key here is "zs.default." followed by the text of the matching option key
     * above, e.g. IMPORT_TYPE's "import_type" becomes "zs.default.import_type". The skip-audit key
     * is the exception: its suffix differs from SKIP_RAWDATASET_AUDIT_CREATION. All values are
     * written out, so renaming an option key does not rename its default.
     */
    public static final String DEFAULT_IMPORT_TYPE_KEY = "zs.default.import_type";
    public static final String DEFAULT_MATCHING_COLS_KEY = "zs.default.matching_cols";
    public static final String DEFAULT_ADD_NEW_COLS_KEY = "zs.default.add_new_cols";
    public static final String DEFAULT_SKIP_RAWDATASET_AUDIT_CREATION_KEY ="zs.default.skip_rawds_audit_creation";
    public static final String DEFAULT_EXPORT_TYPE_COLUMN_KEY = "zs.default.export_type";
    public static final String DEFAULT_CAN_EXP_LOW_QUALITY_KEY = "zs.default.exp_low_quality";
    public static final String DEFAULT_EXPORT_MIN_QUALITY_KEY = "zs.default.min_quality";
    public static final String DEFAULT_CAN_EXCLUDE_ERROR_ROWS_KEY = "zs.default.exclude_error_rows";
    public static final String DEFAULT_ERROR_ACTION_KEY = "zs.default.error_action";
    public static final String DEFAULT_CAN_NOTIFY_ERRORS_KEY="zs.default.can_notify_error";
    /**
     * These retention keys start with "zd.", not "zs.".
     */
    public static final String DEFAULT_DATA_RETENTION_PERIOD = "zd.streamline.default.retentionPeriod";
    public static final String DEFAULT_MIN_DATA_RETENTION_PERIOD = "zd.streamline.default.minRetentionPeriod";
    public static final String GET_COLUMNS = "columns";
    public static final String COLUMNS_CRITERIA = "columns_criteria";
    public static final String SET_PROPERTY = "set_property";
    public static final String COMPLIANT_COLS_COUNT = "compliant_cols_count";
    /**
     * Eight argument names in a resizable ArrayList. "profileInfo", "qualityInfo" and "columnType"
     * are the same texts as PROFILE_INFO, QUALITY_INFO and COLUMNTYPE, but they are written as
     * literals here, so changing those fields does not change this list.
     */
    public static final List<String> CM_ARGS_TO_BE_REMOVED = new ArrayList<>(Arrays.asList("profileInfo", "qualityInfo", "inferredWhileExecution", "ignoreQuality", "needsQuality", "needsInferSchema", "needsProfile", "columnType"));
    //import
    public static final String AUDIT_RETENTION_PERIOD = "audit_retention_period";
    public static final  String RELOAD = "reload";
    public static final  String RAW_DS_AUDIT_RELOADED = "rawdsaudit_reloaded";
    public static final  String SCHEDULE = "schedule";
    public static final  String EDIT_IMPORT_SETTINGS = "importsetting";
    public static final  String IS_FRESH_IMPORT = "is_fresh_import";
    public static final  String NOTIFICATION_ID = "notification_id";

    public static final String CLOUD_DATASOURCE_ENTITY = "clouddatasource";
    public static final String FLATFILES_DATASOURCE_ENTITY = "flatfiles";
    public static final String CLOUD_DB_ENTITY = "clouddb";
    public static final String SERVICE_NAME = "servicename";
    public static final String ADDONS = "addons";
    public static final String CACHE_TYPE = "cache_type";
    public static final String CACHE_SPACE = "cache_space";
    /**
     * Property names for client credentials, distinct from the OAuth parameter names
     * OAUTH_CLIENT_ID ("client_id") and OAUTH_CLIENT_SECRET.
     */
    public static final String CLIENT_ID_PROP = "clientId";
    public static final String CLIENT_SECRET_PROP = "clientSecret";
    public static final String INVALID_SCOPE_NAME = "Invalid Scope Name";
    public static final String INVALID_SERVICE_NAME = "Invalid Service Name";
    public static final String INVALID_NAME = "Invalid Name";
    /**
     * Download and upload path suffixes are separate literals even where they share a start such
     * as BOX_URL_SUFFIX, so changing the shared part means editing each one; the upload suffixes
     * ending in "/" take a folder id appended directly.
     */
    public static final String DROPBOX_DOWNLOAD_URL_SUFFIX = "/api/dropbox/v1/download";
    public static final String DROPBOX_UPLOAD_URL_SUFFIX = "/api/dropbox/v1/upload";
    public static final String BOX_DOWNLOAD_URL_SUFFIX = "/api/box/v1/download";
    public static final String BOX_UPLOAD_URL_SUFFIX = "/api/box/v1/folders/";
    public static final String BOX_URL_SUFFIX = "/api/box/v1";
    public static final String ZSERVICE_NAME = "zohodataprep";
    public static final String RESPONSE_TYPE = "response_type";
    public static final String RESPONSE_TYPE_NAME = "gadgets";
    public static final String GADGETS_FILEUPLOAD_NAME = "datafile";
    public static final String ZSERVICE = "zservice";
    public static final String JOB="job";
    public static final String ACC_ID="accountId";
    public static final String EMAIL_PARAM="email";
    public static final String REVOKE_SUFFIX="/revoke";
    public static final String BOX_HOST = "box.zgadgets.host";
    public static final String DROPBOX_NAME = "dropbox";
    public static final String DROPBOX_FILE_PATH_NAME ="filePath";
    public static final String DROPBOX_FOLDER_PATH ="folderPath";
    /**
     * SCOPE_NAME is camel-case "scopeName" while SCOPENAME is "scope_name".
     */
    public static final String SCOPE_NAME = "scopeName";
    public static final String SCOPENAME = "scope_name";
    public static final String CLOUD_PARAM_ENTITY = "cloudstorageparam";
    public static final String CLOUDACCOUNTDETAILENTITY = "cloudstorageaccountdetail";
    /**
     * FILENAME, DRIVE_FILE_NAME and DPAAS_FILE_NAME all hold "fileName", while FILE_NAME is all
     * lower-case "filename".
     */
    public static final String MAIL_ID = "mailId";
    public static final String FILE_ID = "fileId";
    public static final String DRIVE_FILE_NAME = "fileName";
    public static final String DRIVE_FOLDER_ID = "folderId";
    public static final String GADGETS_UPLOAD_TYPE = "uploadType";
    public static final String MULTIPART_UPLOAD_TYPE = "multipart";
    public static final String FILENAME = "fileName";
    public static final String DRIVE_DOWNLOAD_URL_SUFFIX = "/api/google/v1/drive/download";
    public static final String DRIVE_UPLOAD_URL_SUFFIX = "/api/google/v1/drive/personal/folders/";
    /**
     * IMPORT has the same text as IMPORT_PARAM and IMPORT_JOB_GROUP; IMPORT_UPPERCASE is the
     * upper-case form.
     */
    public static final String IMPORT = "import";
    public static final String SYNC = "sync";
    /**
     * Same text as USER_SCOPE.
     */
    public static final String SCOPE = "scope";
    public static final String DOCS_SCOPE = "docsapi";
    public static final String DOCS_ID = "docid";
    public static final String TOKEN_TYPE = "tokenType";
    public static final String ONEDRIVE_SUFFIX = "/api/office365/v1/drive/items/";
    public static final String ONEDRIVE_UPLOAD_SUFFIX = "/api/office365/v1/drive/";
    /**
     * Three spellings of a display field: "displayName", "display_name" and "display_email".
     */
    public static final String DISPLAY_NAME = "displayName";
    public static final String CLOUD_ACCOUNT_DISPLAY_NAME ="display_name";
    public static final String DISPLAY_EMAIL = "display_email";
    public static final String ZOHO_DOCS = "zdocs";
    public static final String POWERBI = "powerBI";
    /**
     * The key is "upn", not "email".
     */
    public static final String EMAIL_KEY_IN_ID_TOKEN = "upn";
    public static final String ACCOUNT_ID = "account_id";
    public static final String EMAIL_ID ="email_id";
    public static final String GADGETS_EMAIL_ID = "emailId";
    public static final String ZDOCS_TOKEN = "zdocsToken";
    public static final String LOCAL_ASYNC = "local.async";
    public static final String INVALID_DATASOURCE_ID ="Invalid datasource id";
    public static final String SEARCH_FIELDS_CONDITION="search_fields_condition";
    public static final String CSV_EXTENSION = "x-csv";
    public static final String LOGOUT = "logout";
    /**
     * Sign-out path suffixes, each starting with "/" for appending to a host base.
     */
    public static final String DROPBOX_SIGNOUT_URL_SUFFIX = "/api/dropbox/v1/revokeFromDropbox";
    public static final String GOOGLE_DRIVE_SIGNOUT_SUFFIX = "/api/google/v1/action/auth/revoke";
    public static final String DELETE_METHOD = "DELETE";
    public static final String AUTHSCOPES = "authScopes";
    public static final String GOOGLE_DRIVE_AUTHSCOPE = "GDRIVE.ALL";
    public static final String ONEDRIVE_SIGNOUT_SUFFIX = "/office365/token/revoke";
    public static final String SAVED_CONNECTIONS = "getsavedconnections";

    public static final String REPORTS_TABLE_ENTITY ="reportstabledetail";
    public static final String DATABASE_NAME = "db_name";
    public static final String COMPONENTS="components";
    public static final String REPORTS_SCOPE="data";
    public static final String REPORTS_HOST="reports.host";
    /**
     * No leading slash, so the base it joins must end with "/".
     */
    public static final String REPORTS_EXPORT_SUFFIX = "api/";
    /**
     * Upper-case request parameter names; ZOHO_API_VERSION_1 is the value paired with
     * ZOHO_API_VERSION.
     */
    public static final String ZOHO_ACTION = "ZOHO_ACTION";
    public static final String ZOHO_OUTPUT_FORMAT = "ZOHO_OUTPUT_FORMAT";
    public static final String ZOHO_ERROR_FORMAT = "ZOHO_ERROR_FORMAT";
    public static final String ZOHO_API_VERSION = "ZOHO_API_VERSION";
    public static final String ZOHO_API_VERSION_1 = "1.0";
    public static final String ZOHO_IMPORT_TYPE ="ZOHO_IMPORT_TYPE";
    public static final String ZOHO_AUTO_IDENTIFY = "ZOHO_AUTO_IDENTIFY";
    public static final String ZOHO_ON_IMPORT_ERROR = "ZOHO_ON_IMPORT_ERROR";
    public static final String ZOHO_CREATE_TABLE ="ZOHO_CREATE_TABLE";
    public static final String ZOHO_FILE = "ZOHO_FILE";
    public static final String IMPORT_UPPERCASE = "IMPORT";
    public static final String EXPORT_UPPERCASE = "EXPORT";
    public static final String JSON_UPPERCASE = "JSON";
    /**
     * Boolean.parseBoolean ignores case, so it returns true for TRUE's "true" and also for "TRUE",
     * and false for any other text, including null.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String ABORT = "ABORT";
    public static final String REPORTS_ACCOUNT_ENTITY  ="reportsaccountdetail";
    public static final String REPORTS_DBDETAIL_ENTITY  ="reportsdbdetail";
    public static final String TABLE_NAME = "table_name";
    /**
     * Same text as CATALOG_PARAM.
     */
    public static final String CATALOG_ARG = "--catalog";
    public static final String APPEND_TYPE = "append_type";
    public static final String TABLE="table";
    public static final String TABLES="tables";
    public static final String COLLECTION_NAME="collection_name";
    public static final String TABLE_NAME_REPORTS_RESPONSE="tableName";
    /**
     * Same text as EXPORT_TYPE_COLUMN.
     */
    public static final String EXPORT_TYPE_NAME="export_type";
    public static final String CONTENT_LENGTH="Content-Length";
    public static final String TEMPFILE="tempfile.txt";
    public static final String EXPORT_DATASET_ENTITY="exportdataset";
    public static final String EXPORT_FAILURE="export failed";

    public static final String CLOUD_ACC_ID="cloudaccountid";
    public static final String SAMPLE_STATE_FILE_BACKUP_ENTITY = "samplestatefilebackup";
    public static final String SAMPLE_PREVIEW_FILE_BACKUP_ENTITY = "samplepreviewfilebackup";
    public static final String DS_AUDIT_PREVIEW_FILE_BACKUP_ENTITY = "dsauditpreviewfilebackup";
    public static final String AUDIT_STATE_FILE_BACKUP_ENTITY = "auditstatefilebackup";
    public static final String AUDIT_STATE_EXPFILE_BACKUP_ENTITY = "auditstateexportfilebackup";
    public static final String RAWDSA_FILE_BACKUP_ENTITY = "rawdsafilebackup";
    public static final String RAWDSAS_FILE_BACKUP_ENTITY = "rawdsasfilebackup";
    /**
     * Appending "_backup" to "connectionfile" gives "connectionfile_backup", which is not
     * CONNECTION_FILE_BACKUP_ENTITY's "connectionfilebackup"; the backup entity names carry no
     * underscore.
     */
    public static final String BACKUP_FIELD_SUFFIX = "_backup";
    public static final String ADD_UNIQUE_ID_FOR_SAMPLE = "zs.sample.uniqueid";
    public static final String ADD_UNIQUE_ID_DPAAS_FLAG="addUniqId";
    /**
     * The weekly, daily and monthly suffixes equal "_" plus WEEKLY_REP, DAILY_REP or MONTHLY_REP,
     * but HOURLY_REPINFO_SUFFIX is "_hours" rather than "_hourly", and MINUTES_REPINFO_SUFFIX has
     * no matching REP value.
     */
    public static final String WEEKLY_REPINFO_SUFFIX="_weekly";
    public static final String HOURLY_REPINFO_SUFFIX="_hours";
    public static final String MINUTES_REPINFO_SUFFIX="_minutes";
    public static final String TIME_DATE_SEPARATOR="-";
    public static final String DAILY_REPINFO_SUFFIX="_daily";

    public static final String MONTHLY_REPINFO_SUFFIX="_monthly";
    /**
     * HR_MIN_SEPARATOR is a comma and NTH_DAY_SEPARATOR an underscore.
     */
    public static final String HR_MIN_SEPARATOR=",";
    public static final String NTH_DAY_SEPARATOR="_";
    public static final String REPITION_TYPE="rep_type";
    public static final String WEEKLY_REP="weekly";
    public static final String HOURLY_REP="hourly";

    public static final String DAILY_REP="daily";
    public static final String MONTHLY_REP="monthly";
    public static final String REP_FREQUENCY="freq";
    public static final String HOUR="hour";
    public static final String MINUTES="mins";
    public static final String DATE_REVERSED="date_reversed";
    public static final String DAY_COUNT="day";
    public static final String REPITITION_JSON="rep_info";
    public static final String IMPORT_CONFIG = "import_config";
    public static final String EXPORT_CONFIG = "export_config";
    public static final String DO_NOT_OVERRIDE="doNotOverride";
    /**
     * Dotted task parameter keys, a different style from the underscored request keys.
     */
    public static final String PORTAL_ID_TASK_PARAM_KEY="portal.id";
    public static final String IS_AUDIT_STATE_FILE_EXISTS = "is_audit_state_file_exists";
    public static final String DATASET_EXPORT_AUDIT_ID_TASK_PARAM_KEY="datasetexport.audit.id";
    public static final String INACTIVE_PORTAL_ID_TASK_PARAM_KEY="inactive.portal.id";
    public static final String TRASHED_PORTAL_ID_TASK_PARAM_KEY="trashed.portal.id";
    public static final String CLOUD_DB_IMPORT_TASK_ID_TASK_PARAM_KEY="clouddbimport.task.id";
    public static final String EXPORT_SCHEDULER_ID_TASK_PARAM_KEY = "exportscheduler.id" ;
    public static final String PROJECT_GROUP_SHARE_ID_KEY = "project.groupshare.id" ;
    public static final String DATASET_GROUP_SHARE_ID_KEY = "dataset.groupshare.id" ;
    public static final String SUPPORT_SHARE_MAIL_ID = "support.share.mailid" ;
    public static final String HTTPS_URL_PROP = "server.https.url";
    public static final String HTTPS_PROTOCOL = "https";
    public static final String CLUSTER_TRANSFORM = "cluster";
    public static final String CALLBACK_INFO = "callBackInfo";
    /**
     * "startNode" and "start_node" are separate keys.
     */
    public static final String START_NODE = "startNode";
    public static final String START_NODE_ENTITY_FIELD_NAME = "start_node";
    public static final String GET_PREVIEW_RESULT_PARAM = "getResult";

    public static final String EXPIRY_TIME = "expiry_time";
    public static final String WITHOUT_SORG = "without_sorg";
    public static final String EXPIRY_DATE = "expirydate";
    /**
     * 14 days × 24 hours × 60 minutes × 60 seconds × 1000 gives 1,209,600,000, this value. It
     * would fit in an int, but it is declared as a boxed Long, so it is not inlined and cannot be
     * a switch label.
     */
    public static final Long TWO_WEEKS_MILLISECONDS = 1209600000L;
    public static final String SUPPORT_ADMINS_EMAIL ="support.admins";
    /**
     * IMPORT_RULE_KEY is a prefix of both longer keys, so startsWith(IMPORT_RULE_KEY) is true for
     * all three.
     */
    public static final String IMPORT_RULE_KEY_HEADER_DELIMITER = "zs.rule.import.rule.header.delimiter";
    public static final String IMPORT_RULE_KEY_START_NODE = "zs.rule.import.rule.path";
    public static final String IMPORT_RULE_KEY = "zs.rule.import.rule";
    public static final String LABEL = "label";
    public static final String BINS = "bins";
    public static final String COUNT = "count";
    public static final String TOTAL = "total";
    public static final String SUM = "sum";
    public static final String COLUMN_0 = "c0";
    public static final String KEEP_HDFS_CLEAN = "keep.hdfs.clean";
    public static final String HISTORY_TABLE = "history.table.enabled";
    public static final String CREATED_PROJECTS="created_projects";
    public static final String SHARED_PROJECTS="shared_projects";
    /**
     * File status codes: live 1, deleted 0, not found -1, internal cleanup 2; all four are
     * distinct.
     */
    public static final int FILE_LIVE_STATUS = 1;
    public static final int FILE_DELETED_STATUS = 0;
    public static final int FILE_NOT_FOUND_STATUS = -1;
    public static final int FILE_INTERNAL_CLEANUP_DELETE_STATUS = 2;
    public static final String SEVERITY="severity";
    public static final String IS_READ ="is_read";
    public static final String READ_TIME ="read_time";
    public static final String USER_COUNT_EXCEEDING_NOTIFICATION_KEY ="zs.notification.usercount.limit";
    public static final String ROW_COUNT_EXCEEDING_NOTIFICATION_KEY="zs.notification.rowcount.limit";
    public static final String USER_COUNT_VIOLATED_NOTIFICATION_KEY ="zs.notification.usercount.violated";
    public static final String ROW_COUNT_VIOLATED_NOTIFICATION_KEY="zs.notification.rowcount.violated";
    public static final String DATASET_SHARE_NOTIFICATION = "datasetsharenotification";
    public static final String DATASET_GROUP_SHARE_NOTIFICATION= "datasetgroupsharenotification";
    public static final String PROJECT_SHARE_NOTIFICATION= "projectsharenotification";
    public static final String PROJECT_GROUP_SHARE_NOTIFICATION = "projectgroupsharenotification";
    public static final String RSTEMPLATE_SHARE_NOTIFICATION = "rstemplatesharenotification";
    public static final String RSTEMPLATE_GROUP_SHARE_NOTIFICATION = "rstemplategroupsharenotification";
    public static final String CONNECTION_SHARE_NOTIFICATION = "connectionsharenotification";
    public static final String CONNECTION_GROUP_SHARE_NOTIFICATION = "connectiongroupsharenotification";
    public static final String LICENSE_COUNT_LIMIT_NOTIFCATION= "licensecountnotification";
    /**
     * ETL_NOTIFICATION and GROUP_NOTIFICATION share their text with ETL_NOTIFICATION_PREFERNCE_KEY
     * and GROUP_NOTIFICATION_PREFERENCE_KEY.
     */
    public static final String ETL_NOTIFICATION= "etlnotification";
    public static final String GROUP_NOTIFICATION= "groupnotification";
    public static final String EXPORT_NOTIFICATION= "exportnotification";
    public static final String NOTIFICATION_ENTITY = "notification";
    public static final String USER_NOTIFICATION_ENTITY = "usernotification";
    public static final String NOTIFICATION_COUNT_PARAM = "notificationcount";
    public static final String GET_NOTIFICATIONS_PARAM="getnotifications";
    public static final String MARK_AS_READ="markasread";
    public static final String MARK_ALL_AS_READ="markallread";
    public static final String OPERATION_BY="operation_by";
    public static final String DSAUDITSTATEFILE = "dsauditstatefile";

    /**
     * Message keys follow "zs.notification." plus entity, an optional ".group", then ".share",
     * e.g. "zs.notification.project.group.share".
     */
    public static final String DATASET_SHARE_NOTIFICATION_KEY ="zs.notification.dataset.share";
    public static final String DATASET_GROUP_SHARE_NOTIFICATION_KEY ="zs.notification.dataset.group.share";
    public static final String PROJECT_SHARE_NOTIFICATION_KEY = "zs.notification.project.share";
    public static final String PROJECT_GROUP_SHARE_NOTIFICATION_KEY = "zs.notification.project.group.share";
    public static final String RSTEMPLATE_SHARE_NOTIFICATION_KEY = "zs.notification.rstemplate.share";
    public static final String RSTEMPLATE_GROUP_SHARE_NOTIFICATION_KEY = "zs.notification.rstemplate.group.share";
    public static final String CONNECTION_SHARE_NOTIFICATION_KEY = "zs.notification.connection.share";
    public static final String CONNECTION_GROUP_SHARE_NOTIFICATION_KEY = "zs.notification.connection.group.share";
    public static final String GROUP_ADDITION_NOTIFICATION_KEY = "zs.notification.group.added";
    public static final String GROUP_DELETION_NOTIFICATION_KEY = "zs.notification.group.deleted";
    public static final String SYNC_SUCCESS_NOTIFICATION_KEY = "zs.notification.sync.success";
    public static final String SYNC_FAILURE_NOTIFICATION_KEY = "zs.notification.sync.failed";
    public static final String EXPORT_SCH_SUCCESS_NOTIFICATION_KEY = "zs.notification.export.success";
    public static final String EXPORT_SCH_FAILURE_NOTIFICATION_KEY = "zs.notification.export.failed";
    public static final String REPORTS_EXPORT_RULE_KEY="zs.export.reports";
    public static final String SHARE_NOTIFICATION_PREFERENCE_KEY = "sharenotification";
    public static final String GROUP_NOTIFICATION_PREFERENCE_KEY = "groupnotification";
    public static final String ETL_NOTIFICATION_PREFERNCE_KEY = "etlnotification";
    public static final String DND_NOTIFICATION_PREFERNCE_KEY = "dndnotification";
    public static final String USER_LIMIT_NOTIFICATION_PREFERNCE_KEY = "userlimitnotification";
    public static final String ROW_LIMIT_NOTIFICATION_PREFERNCE_KEY = "rowlimitnotification";
    public static final String SET_SORG_NOTIFICATION_PREFERENCE = "setorgnotificationpreference";
    public static final String GET_SORG_NOTIFICATION_PREFERENCE = "getorgnotificationpreference";
    public static final String SET_USER_NOTIFICATION_PREFERENCE = "setnotificationpreference";
    public static final String GET_USER_NOTIFICATION_PREFERENCE = "getnotificationpreference";
    public static final String PROJECT_DEFAULT_NAME_KEY = "zs.project.default.displayname";
    public static final String ZOHO_SYNC_PATH = "/udserver/uds";
    public static final String DATAENRICH_TRANSFORM="data_enrich_transform";
    public static final String OTHER_TRANSFORM="other_transform";

    public static final String INCLUDE_SCOPE_CRITERIA = "include_scope_criteria";
    public static final String EXCLUDE_SCOPE_CRITERIA = "exclude_scope_criteria";
    public static final String PERMISSIONS = "permissions";
    public static final String SKIP_PERMISSION_FILTERS = "skip_permission_filters";
    public static final String SKIP_USAGE_LICENSE_CHECK = "skip_usage_license_check";
    public static final String ADMIN_PORTALS = "admin_portals";
    public static final String SKIP_AUTHORIZATION = "skip_authorization";
    public static final String SKIP_INPROGRESS_ENTITY_CHECK = "skip_inprogress_entity_check";
    public static final String USE_SS_FOR_EXPORT_OPTIONS = "use_ss_for_export_options";
    public static final String SKIP_ROLE_VALIDATION = "skip_role_validation";
    public static final String SKIP_ACCESSLOG_CREATION = "skip_accesslog_creation";
    public static final String ACCESSLOG_CREATION_REQ ="accesslog_creation_req";
    public static final String SKIP_ADDITIONAL_PROPS = "skip_additional_props";
    public static final String SKIP = "skip";
    public static final String OWNED = "owned";
    public static final String SHARED = "shared";
    /**
     * "scope" is the key in the owned and shared default input JSON strings, holding OWNED's or
     * SHARED's text.
     */
    public static final String USER_SCOPE = "scope";
    public static final String SKIP_OWNED = "skip_owned";
    /**
     * "zs-upload-id", "upload_id" and "upload-id" differ only in separators, so each is a separate
     * key.
     */
    public static final String X_MSG = "x-msg";
    public static final String ZS_UPLOAD_ID = "zs-upload-id";
    public static final String UPLOAD_ID = "upload_id";
    public static final String SYNC_UPLOAD_ID = "upload-id";
    public static final String EXTENSION ="extension";
    public static final String USE_SYNC ="use_sync";
    public static final String ADMIN_PORTAL_ID_KEY = "zs.adminportal.id";
    public static final String ADMIN_PORTAL_ID_VALUE = "admin.id";
    public static final String INTERNAL_DATA_POPULATION_REQ = "internal_data_population_req";
    public static final String SOURCE_FILE_DATASTORE_ID = "sourceDatastore";
    
    public static final String WMS_ENABLED = "wms.enabled";
    public static final String TRANSMAIL_ENABLED = "transmail.enabled";
    public static final String REDIS_ENABLED = "redis.enabled";
    public static final String REDIS_STATS_ENABLED = "redis.stats.enabled";
    public static final String IS_ADMIN_DB_PERSISTENCE_ENABLED = "zs.dataprep.admin.db.persistence.enabled";
    public static final String EXECUTOR_CONFIG_KEY = "dpaas.comm.executor.config.provider";


    //local Exexcutor
    public static final String IS_SCHEDULER_REQUEST = "scheduler_request";
    /**
     * Job group names; JOB_GROUP_SCHEDULER_SEPARATOR is "_", the same text as SEPARATOR and
     * SEPERATOR.
     */
    public static final String IMPORT_JOB_GROUP="import";
    public static final String SAMPLE_JOB_GROUP="sample";
    public static final String AUDIT_JOB_GROUP="audit";
    public static final String JOB_GROUP_SCHEDULER_SEPARATOR="_";
    public static final String HDFS_ROOT_FOLDER_NAME="knit";
    /**
     * Same text as ZDCM_EXECUTOR_JSON_KEY.
     */
    public static final String EXECUTOR_JSON_PROP_KEY = "executor.json";
    public static final String CONFIG = "config";

    //Agents
    public static final String LOGS="logs";
    public static final String GET_LOGS="getlogs";
    public static final String AGENT_ENTITY="agent";
    public static final String AGENT_TASK_RAWDS_MAPPER_ENTITY="agenttaskrawdsmapper";
    public static final String REPORTS="reports";
    public static final String ACCOUNTS="accounts";
    public static final String CONTACTS="contacts";
    public static final String GET_ACCESS_TOKEN = "getaccesstoken";
    public static final String EXECUTE_QUERY = "executequery" ;
    public static final String GET_TABLES_TASK = "gettables";
    public static final String IMPORT_DB_TABLE = "importtables";
    public static final String AGENT_TASK_ENTITY="agenttask";
    public static final String LOCAL_DB_CONNECTION_ENTITY = "localdbconnection";
    public static final String LOCAL_DB_DATASOURCE_ENTITY = "localdbdatasource";
    public static final String AGENT_TASK_FILE_MAP_ENTITY = "agenttaskfilemap";
    public static final String AGENT_TASK_FILE_ENTITY = "agenttaskfile";
    /**
     * Dotted stat-collection property keys.
     */
    public static final String DPAAS_STAT_COLLECTION_ALL = "stat.collector.enable.all";
    public static final String DPAAS_STAT_COLLECTION_PORTAL = "stat.collector.enable.portals";
    public static final String DPAAS_STAT_COLLECTION_FLAG = "collect.stats";
    public static final String DPAAS_STAT_COLLECTION_HANDLER = "stat.collector.handler";
    public static final String DPAAS_STAT_COLLECTION_ZR_USERNAME = "stat.collector.zr.username";
    public static final String DPAAS_STAT_COLLECTION_ZR_AUTHTOKEN = "stat.collector.zr.token";
    public static final String DPAAS_STAT_COLLECTION_ZR_DBNAME = "stat.collector.zr.dbname";
    public static final String DPAAS_STAT_ZR_URL = "reports.url";
    public static final String DPAAS_STAT_ACCOUNTS_URL = "accounts.url";
    public static final String DB = "db";
    public static final String HANDLER = "handler";
    public static final String DPAAS_STAT_COLLECT_INFO = "collect.info";

    public static final String INIT_SAMPLEFLAG="initSample";
    public static final String INIT_COLS="intCols";
    public static final String POST_IMPORT="postImport";
    public static final String I_TYPE = "iType";
    public static final String SOURCE = "source";
    public static final String SAMPLE="sample";
    public static final String S_TYPE = "sType";
    public static final String TASK_TYPE ="tasktype";
    public static final String DATABASE_TYPE = "database_type";
    public static final String INSTANCE_NAME = "instancename";
    public static final String SID = "sid";
    public static final String DATABASE = "database";
    public static final String SSL= "ssl";
    public static final String WAREHOUSE_NAME = "warehouse";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String S3_OUTPUT_LOCATION = "s3_output_location";

    public static final String DATASTORE_PARAMS = "storage.info";
    public static final String DATASTORE_PATH = "zs.datastore.path";
    public static final String SERVICE_NAME_VALUE = "dataprep";
    /**
     * Upper-case "FAILURE", unlike FAILURE's lower-case "failure".
     */
    public static final String SS_FAILURE = "FAILURE";
    public static final String STORAGE_DETAIL_ENTITY = "storagedetail";
    public static final String SAMPLE_STATES="sampleStates";
    public static final String AUDITS="audits";
    public static final String DATA_FILE="data";
    public static final String COLUMN_MODEL_FILE="columnModel";
    /**
     * Path keys for deleted data and its models.
     */
    public static final String DELETED_DATA_FILE="drPath";
    public static final String DELETED_DATA_MODEL_FILE="drmPath";
    public static final String DELETED_RESULTANT_DATA_MODEL_FILE="delERmPath";
    public static final String UPDATED_RESULT_COMBINED_PATH="updatedCRPath";
    public static final String INSERTED_RESULT_COMBINED_PATH="insertedCRPath";
    public static final String FULL_PROFILE_FILE="fullProfile";

    /**
     * FILE_PATH + SEPARATOR + PRIMARY_PATH gives "fPath_primary", this value; the model and source
     * variants follow the same pattern. They are separate literals, so changing FILE_PATH or
     * PRIMARY_PATH does not update them.
     */
    public static final String FILE_PATH_PRIMARY = "fPath_primary";
    public static final String FILE_PATH_SECONDARY = "fPath_secondary";
    public static final String MODEL_PATH_PRIMARY = "mPath_primary";
    public static final String MODEL_PATH_SECONDARY = "mPath_secondary";
    public static final String SOURCE_FILE_PRIMARY = "src_primary";
    public static final String SOURCE_FILE_SECONDARY = "src_secondary";
    public static final String PROJECTS="projects";
    /**
     * "fpPath" has no base constant here, and FULL_PROFILE_FILE holds "fullProfile".
     */
    public static final String PROFILE_PATH_PRIMARY = "fpPath_primary";
    public static final String PROFILE_PATH_SECONDARY = "fpPath_secondary";
    public static final String DATASETS = "datasets";
    public static final String SAMPLES = "samples";
    public static final String DATASETSAMPLES = "datasetsamples";
    public static final String SAMPLES_STATES_STORAGE = "sampleStatesStorage";
    public static final String AUDITS_STORAGE = "auditsStorage";
    public static final String SAMPLES_STORAGE = "samplesStorage";
    /**
     * Same text as SEPERATOR, NTH_DAY_SEPARATOR and JOB_GROUP_SCHEDULER_SEPARATOR.
     */
    public static final String SEPARATOR = "_";
    public static final String SOURCE_PATH = "src";
    public static final String DATASET_AUDITS = "datasetAudits";
    public static final String EXPORT_AUDITS = "exportAudits";
    public static final String RAW_DATASET_AUDITS = "rawDatasetAudits";
    public static final String EXPORT_NOW = "export_now";
    public static final String UPDATED_TIME = "updated_time";
    public static final String ROWCOUNT = "rowCount";
    public static final String RAWDATASETAUDITS = "rawdatasetaudits";
    public static final String RAWDATASET_AUDIT_METRICS_ENTITY = "rawdatasetauditmetric";
    public static final String RAWDATASET_CONFIG_ENTITY = "rawdatasetconfigaudit";
    public static final String RAWDATASETS = "rawdatasets";
    public static final String RAWDATASET_FILE_ENTITY = "rawdatasetfile";
    public static final String RAWDATASET_FILE_BACKUP_ENTITY = "rawdatasetfilebackup";
    public static final String PIPELINE_DATASOURCE_ENTITY = "pipelinedatasource";
    public static final String CONNECTION_FILE_ENTITY = "connectionfile";
    public static final String CONNECTION_FILE_BACKUP_ENTITY = "connectionfilebackup";
    public static final String CONNECTION_FMAP_ENTITY = "connectionfilemap";
    public static final String DATASOURCE_BATCH_ENTITY = "datasourcebatch";
    public static final String DATASOURCE_BATCH_FILE_ENTITY = "datasourcebatchfile";
    public static final String DATASOURCE_BATCH_FILE_BACKUP_ENTITY = "datasourcebatchfilebackup";
    public static final String DATASOURCE_BATCH_RAWDATASET_MAP_ENTITY = "datasourcebatchrawdatasetmap";
    public static final String DATASOURCE_AUDIT_ENTITY = "datasourceaudit";
    public static final String DATASOURCE_AUDIT_FILE_ENTITY = "datasourceauditfile";
    /**
     * No trailing underscore, unlike the other file prefixes.
     */
    public static final String DATASOURCE_AUDIT_FILE_PREFIX = "dsa";
    public static final String DATASOURCE_AUDIT_FILE_BACKUP_ENTITY = "datasourceauditfilebackup";
    public static final String DATASOURCE_AUDIT_FILEMAP_ENTITY = "datasourceauditfilemap";
    public static final String IMPORT_SCHEDULE_ENTITY = "importschedule";
    public static final String EXPORT_SCHEDULE_ENTITY = "exportschedule";
    public static final String EXPORT_SCHEDULER_ENTITY="exportscheduler";
    public static final String SEND_MAIL_ASYNC = "transmail.send.async";
    public static final String DATASET_EXPORT_FILE_ENTITY = "datasetexportfile";
    public static final String DATASET_EXPORT_FILE_BACKUP_ENTITY = "datasetexportfilebackup";
    public static final String DATASET_EXPORT_FMAP_ENTITY = "datasetexportfilemap";
    public static final String DATASET_EXPORT_ENTITY = "datasetexport";
    public static final String DATASET_EXPORT_AUDIT_ENTITY = "datasetexportaudit";
    public static final String DATASET_EXPORT_COFIG_ENTITY = "datasetexportconfigaudit";
    public static final String DATASET_EXPORT_AUDIT_METRICS_ENTITY = "datasetexportauditmetric";
    public static final String DATASET_EXPORTS = "datasetexports";
    public static final String DATASINK_AUDIT_ENTITY = "datasinkaudit";
    public static final String ANALYTICS_ENTITY = "zohoanalytic";
    public static final String CONNECTION_ENTITY = "connection";
    public static final String CATALOG = "catalog";
    /**
     * "mt" names the metrics file key.
     */
    public static final String METRICS_FILE = "mt";
    public static final String RAW_DS_CATALOG = "rawdscatalog";
    public static final String DATASET_EXPORT_FILE_CATALOG = "dsexportfilecatalog";
    public static final String UPDATE_TASK = "update_task";
    public static final String ADD_CONNECTION_CATALOG = "addconnectioncatalog";
    public static final String ADD_SOURCE_BATCH = "addsourcebatch";
    public static final String CATALOG_FILE = "catalog_file";
    public static final String REPLICATION_TYPE = "replication_type";
    public static final String REPLICATION_HISTORY = "replication_history";
    public static final String REPLICATION_FREQUENCY = "replication_frequency";
    public static final String IGNORE_FILE_MAP = "ignore_file_map";
    public static final String CONNECTION_JSON = "connection_json";
    /**
     * Lower-case type names; DATA_TYPE_STRING and STRING both hold "string", and DATA_TYPE_OBJECT
     * and OBJECT both hold "object".
     */
    public static final String DATA_TYPE_STRING = "string";

    public static final String DATA_TYPE_INT = "int";
    public static final String DATA_TYPE_INTEGER = "integer";
    public static final String DATA_TYPE_BOOLEAN = "boolean";
    public static final String DATA_TYPE_OBJECT = "object";
    public static final String DATA_TYPE_ARRAY = "array";
    public static final String DATATYPE_JSONOBJECT = "jsonobject";
    public static final String JSON_SCHEMA = "json_schema";
    public static final String REFERRING_CONNECTION = "referring_connection";
    public static final String CONNECTION_REGEX = "regex";
    public static final String IS_REQUIRED = "is_required";
    public static final String IS_CREDENTIAL = "is_credential";
    /**
     * Same text as PROPERTIES.
     */
    public static final String CONNECTION_PROPERTIES = "properties";
    public static final String EXPECTED_TYPE = "expected_type";
    public static final String FOUND_TYPE = "found_type";
    public static final String SEQUENCE_ID = "sequence_id";
    public static final String IS_LAST_BATCH = "is_last_batch";
    public static final String RAWDATASET_BATCH_MAP = "rawdataset_batch_map";
    public static final String DATASINK_ENTITY = "datasink";

    public static final String SCHEDULE_JSON = "schedule_json";
    public static final String INCLUDE_METRICS = "include_metrics";
    public static final String STREAM_METRICS = "metrics";
    public static final String ADD_BATCH_FILE = "add_batch_file";
    public static final String DATASET_READY = "dataset_ready";
    public static final String SHARED_WITH = "shared_with";
    public static final String ENABLED_APPS = "enabled_apps";
    public static final String URL_IMPORT = "url_import";
    public static final String LOCAL_IMPORT = "local_import";
    public static final String CLOUD_IMPORT = "cloud_import";
    public static final String URL_PARAMS = "parameters";
    /**
     * CONNECTION_FILE, CONNECTION_FILE_MAP and CONNECTION_FILE_BACKUP repeat the texts of the
     * connection file, file-map and backup entity fields.
     */
    public static final String CONNECTION_FILE = "connectionfile";
    public static final String CONNECTION_FILE_MAP = "connectionfilemap";
    public static final String CONNECTION_FILE_BACKUP = "connectionfilebackup";
    public static final String STREAMS = "streams";
    public static final String STREAM = "stream";
    public static final String TAP_STREAM_ID = "tap_stream_id";
    public static final String ROLLBACK = "rollback";
    public static final String REDIS_CALLBACK = "redis_callback";
    public static final String REDIS_DATA_CACHE = "redis.data.cache";
    public static final String REDIS = "redis";
    public static final String CALLBACK_PRIMARY = "primary";
    public static final String CALLBACK_SECONDARY = "secondary";
    public static final String CLUSTER_IP = "cluster_ip";
    public static final String REDIS_DPAAS_POOL = "dpaas";
    public static final String REDIS_CALLBACK_PORT = "redis_callback_port";
    /**
     * A String, not an int, so it is parsed before use as a port: Integer.parseInt gives 6379, the
     * port Redis listens on by default.
     */
    public static final String REDIS_DEFAULT_PORT = "6379";
    public static final String REDIS_DATASPACE_ID = "DBNUMBER";
    public static final String CALLBACK_DB_ID = "dbid";
    public static final String CALLBACK_QUEUE  = "queue";
    /**
     * A property key naming the callback queue; CALLBACK_DEFAULT_QUEUE's "callback" equals
     * CALLBACK_ENTITY.
     */
    public static final String CALLBACK_QUEUE_KEY  = "redis.callback.queue.name";
    public static final String CALLBACK_DEFAULT_QUEUE  = "callback";
    public static final String SKIP_GET_DATATYPE_OVERRIDE = "skip_datatype_override";
    public static final String GET_CONNECTIONS  = "get_connections";
    public static final String CONNECTION_JSON_CRITERIA = "conn_json_criteria";
    public static final String OPTIMIZE_IMPORT_FLAG = "import.optimization";
    public static final String RESTORE_FROM_TRASH = "restore_from_trash";
    public static final String GET_STATS = "getstats";
    public static final String EXPORT_METRICS ="export_metrics";
    public static final String ERROR_AUDIT = "erroraudit";
    public static final String SAMPLE_TRANSFORMATION ="sampletransformation";
    public static final String HELP_QUERY = "help_query";
    public static final String HELP_SUBJECT = "Help_Query";
    public static final String FEEDBACK = "feedback";

    public static final String IS_POSITIVE_FEEDBACK ="isPositiveFeedback";
    /**
     * Rating limit of 4.
     */
    public static final int FEEDBACK_RATING_LIMIT =4;
    public static final String FEEDBACK_MAIL_ID ="feedback.mail";
    public static final String HELPQUERY_MAIL_ID ="helpquery.mail";
    public static final String USERDETAILS = "userdetails";
    public static final String EASE_TO_USE = "ease_to_use";
    public static final String FEATURE_RICH = "featurerich";
    public static final String OPTIONAL_COMMENT = "optionalcomment";
    public static final String HELPQUERY = "helpquery";
    public static final String QUERY = "query";
    public static final String UPLOAD_IDS = "upload_ids";
    public static final String IS_MAIL_SENT = "isMailSent";
    public static final String COMPLIANCES = "compliances";
    /**
     * As a String.split argument, "." is a regex matching any character, so "a.b".split(DOT)
     * returns an empty array.
     */
    public static final String DOT = ".";
    public static final String REMOTE_FILE_PATH = "remote_file_path";
    public static final String ASYNC_MAIL = "async_mail";

    public static final String FTP_TYPE = "ftpservertype";
    /**
     * FTP server modes IMPLICIT and EXPLICIT are upper-case, as are FTP and SSH.
     */
    public static final String IMPLICIT = "IMPLICIT";
    public static final String EXPLICIT = "EXPLICIT";
    public static final String FTP = "FTP";
    public static final String SSH = "SSH";
    public static final String AUTHENTICATOR = "authenticator";
    public static final String AUTHENTICATION_TYPE ="authenticationtype";
    public static final String PASSWORD_AUTHENTICATION = "PASSWORD";
    public static final String KEY_AUTHENTICATION = "KEY";
    public static final String AUTHENTICATION_NONE= "NONE";
    public static final String PRIVATE_KEY_LOCATION  = "zs.sftp.privatekey.location";
    public static final String PRIVATE_KEY_PASSPHARSE  = "zs.sftp.privatekey.passpharse";
    /**
     * An SSH client configuration option name, paired with NO's value "no".
     */
    public static final String STRICT_HOST_KEY_CHECKING = "StrictHostKeyChecking";
    public static final String NO = "no";
    public static final String SFTP = "sftp";
    public static final String ENCRYPT_DATA = "P";
    public static final String ZOHO_REPORTS_EXPORT_FILE_FORMAT = "zs.reports.export.file.format";
    public static final String ANONYMOUS = "anonymous";
    public static final String DPS = "dps";
    public static final String SERVER_PATH = "server.dir";
    public static final String IS_CREATE_DATASET="is_create_dataset";
    /**
     * Workspaces are read under "groups"; POWERBI_TABLES repeats TABLES' text and
     * POWERBI_DATASET_ID repeats DATASETS_ID's.
     */
    public static final String POWERBI_WORKSPACE_KEY = "groups";
    public static final String POWERBI_TABLES = "tables";
    public static final String POWERBI_DATASET_ID = "dataset_id";
    public static final String POWERBI_WORKSPACE_ID = "workspace_id";
    public static final String POWERBI_ROWS = "rows";
    public static final String POWERBI_MODE_PUSH = "push";
    public static final String POWERBI_DATA_TYPE = "dataType";
    public static final String POWERBI_DEFAULT_MODE = "defaultMode";
    public static final String RESOURCE = "resource";
    public static final String FETCH_FROM_ADMINPORTAL = "fetch_from_adminportal";
    public static final String GENERAL="general";
    public static final String ADMIN_PORTAL ="admin";
    public static final String RESERVED_PORTAL =  "reserved.portal";
    public static final String IS_SASADMIN ="isSasAdmin";
    public static final String IS_SASGUEST= "isSasGuest";
    public static final String STATS = "stats";


    /**
     * Upper-case request parameter names.
     */
    public static final String DATABASETYPE ="DATABASETYPE";
    public static final String CLOUDDATABASENAME ="CLOUDDATABASENAME";
    public static final String USE_SSL ="USESSL";
    public static final String CLOUD_DB_INTEG_NAME ="reportsclouddb";
    public static final String CLOUD_DB_API = "clouddbapi";
    public static final String FETCH_TABLE = "fetchtable";
    public static final String CONNDETAILS = "CONNDETAILS";
    public static final String GET_TABLE_STATUS = "gettablestatus";
    /**
     * "TASKID" differs from AGENT_TASK_ID's "TASK_ID" by the underscore.
     */
    public static final String TASK_ID = "TASKID";

    public static final String FILEPART = "FILEPART";
    public static final String DOWNLOAD_TABLE = "downloadtable";
    public static final String TABLEDETAILS = "TABLEDETAILS";
    /**
     * Header name for the sign-in token.
     */
    public static final String TABLEAU_AUTH_HEADER="X-Tableau-auth";
    public static final String TABLEAU_API_PREFIX="/api/3.2";
    /**
     * Both paths start with TABLEAU_API_PREFIX's text, but they are separate literals, so changing
     * the prefix leaves them as they are.
     */
    public static final String TABLEAU_SIGNIN_SUFFIX="/api/3.2/auth/signin";
    public static final String TABLEAU_SIGNOUT_SUFFIX="/api/3.2/auth/signout";
    public static final String TABLEAU = "tableau";
    public static final String TABLEAU_SITE = "site";
    public static final String CONTENT_URL ="contentUrl";
    public static final String CREDENTIALS = "credentials";
    public static final String TOKEN = "token";
    public static final String TABLEAU_DATASOURCE_TYPE="datasourceType";
    public static final String TABLEAU_REQUEST_PAYLOAD="request_payload";
    public static final String TABLEAU_DATASOURCE = "tableau_datasource";
    public static final String USERS_PERMITTED= "users.permitted";
    public static final String ALLOWED_ORGS="org_allowed";
    public static final String BLOCKED_ORGS= "org_blocked";
    public static final String ALLOWED_USERS= "user_allowed";
    public static final String BLOCKED_USERS= "user_blocked";
    /**
     * Both start with "@" and end with ".", so they cover a mail address's domain without its
     * top-level suffix.
     */
    public static final String ZOHO_DOMAIN = "@zohocorp.";
    public static final String ZODOOR_DOMAIN = "@zodoor.";
    public static final String DELETE_FROM_ARRAY = "delete_from_array";
    public static final String ADD_TO_ARRAY = "add_to_array";
    public static final String DATASOURCE_DETAILS = "datasource_details";
    public static final String SCHEDULE_IMPORT = "schedule_import";
    public static final String NOT_SCHEDULED = "not_scheduled";

    public static final String LAST_IMPORTED_TIME = "last_imported_time";
    public static final String NEXT_IMPORT_TIME = "next_import_time";
    public static final String LAST_EXPORTED_TIME = "last_exported_time";
    public static final String NEXT_EXPORT_TIME = "next_export_time";

    public static final String IMPORT_RULE = "IMPORT_RULE";
    public static final String PARENT_DATSETS = "parent_datesets";
    public static final String MIN_FILE_AGE_TO_BACKUP = "min.backup.file.age";
    public static final String CREATE_DUMMY_BACKUP_ENTITY_FOR_HDFS = "hdfs.dummy.backup";
    public static final String CREATE_DUMMY_HDFS_BACKUP_ENTITY_FOR_DFS_FILES="hdfs.dummy.backup.path";
    public static final String IS_PORTAL_HARD_DELETE_ENABLED ="zs.portal.harddelete.enabled";
    public static final String GET_SHEETS = "get_sheets";
    public static final String SHEET_NAMES  ="sheet_names";
    public static final String EXPORT_SCHEDULE = "export_schedule";
    public static final String IS_SHARED_TO_SUPPORT ="is_shared_to_support";
    public static final String IS_METRICS_EXPORT_THREAD_RUNNING = "METRICS_EXPORTS_RUNNING";
    public static final String IS_METRICS_CLEANER_THREAD_RUNNING = "METRICS_CLEANER_RUNNING";
    public static final String METRICS_EXPORTER_THREAD_NAME = "ZSL-Metrics-Exporter";
    public static final String METRICS_CLEANER_THREAD_NAME = "ZSL-Metrics-Cleaner";
    /**
     * The keys match START_INDEX, ROW_COUNT, SORT_FIELD, SORT_ORDER and USER_SCOPE, and the values
     * match MODIFIED_TIME, SORT_DESC, OWNED and SHARED. The JSON is literal text, so renaming
     * those fields does not update it. The dataset default carries no scope key.
     */
    public static final String OWNED_PROJECT_DEFAULT_INPUTJSON_STRING = "{\"start_index\":1,\"row_count\":100,\"sort_field\":\"modtime\",\"sort_order\":\"desc\",\"scope\":\"owned\"}";
    public static final String SHARED_PROJECT_DEFAULT_INPUTJSON_STRING = "{\"start_index\":1,\"row_count\":100,\"sort_field\":\"modtime\",\"sort_order\":\"desc\",\"scope\":\"shared\"}";
    public static final String DATASET_DEFAULT_INPUTJSON_STRING = "{\"start_index\":1,\"row_count\":100,\"sort_field\":\"modtime\",\"sort_order\":\"desc\"}";
    public static final String SHARED_FROM = "shared_from";
    public static final String SHARED_TO = "shared_to";
    public static final String GROUP = "group";
    public static final String USER_SHARE_INFO = "usershareinfo";
    public static final String GROUP_SHARE_INFO = "groupshareinfo";
    public static final String PROJECT_USER_SHARE_INFO = "projectusershareinfo";
    public static final String PROJECT_GROUP_SHARE_INFO = "projectgroupshareinfo";
    public static final String DATASET_USER_SHARE_INFO = "datasetusershareinfo";
    public static final String DATASET_GROUP_SHARE_INFO = "datasetgroupshareinfo";
    public static final String CONNECTION_GROUP_SHARE_INFO = "connectiongroupshareinfo";
    public static final String CONNECTION_USER_SHARE_INFO = "connectionusershareinfo";
    public static final String IS_CACHE_CHECKED = "isCacheChecked";
    public static final String LIST = "list";
    public static final String ADMIN ="Admin";
    public static final String IS_INVITATION_MAIL_ENABLED = "is_invitation_mail_enabled";
    public static final String CURRENTLY_SHARED_COUNT = "currently_shared_count";
    public static final String COMPLETE_SHARED_COUNT = "complete_shared_count";
    public static final String ACCESSED_COUNT =  "accessed_count";
    /**
     * Same text as METRIC.
     */
    public static final String METRIC_ENTITY = "metric";
    public static final String AGENT_LOG_ENTITY = "agentlog";
    public static final String AGENT_LOG_FILE_ENTITY = "agentlogfile";
    public static final String DOWNLOAD_STATS = "download_stats";
    public static final String DIMENSION =  "dimension";
    public static final String INTERVAL =  "interval";
    public static final String DATAPREP_ADMIN_PORTAL_NAME = "zs.dataprep.admin.portal.name";
    /**
     * Same text as ADMIN_PORTAL.
     */
    public static final String DEFAULT_ADMIN_PORTAL_NAME = "admin";
    public static final String DEFAULT_ADMIN_METRICS_RETENTION_PERIOD ="zs.dataprep.admin.metrics.retentionPeriod";
    public static final String DEFAULT_ADMIN_METRICS_CLEANUP_SCHEDULE_INTERVAL ="zs.dataprep.admin.metrics.cleanup.scheduleInterval";
    public static final String DEFAULT_ADMIN_SJS_PRECREATE_SCHEDULE_INTERVAL ="zs.dataprep.admin.sjs.precreate.scheduleInterval";
    public static final String DEFAULT_ADMIN_METRICS_EXPORT_SCHEDULE_TIME ="zs.dataprep.admin.metrics.export.scheduleTime";
    public static final String DEFAULT_ADMIN_STATS_CLEANUP_SCHEDULE_INTERVAL ="zs.dataprep.admin.stats.cleanup.scheduleInterval";
    public static final String DEFAULT_ADMIN_MARK_INACTIVE_PORTALS_SCHEDULE_TIME ="zs.dataprep.admin.mark.inactive.portals.scheduleTime";
    public static final String DEFAULT_ADMIN_TRASH_INACTIVE_PORTALS_SCHEDULE_TIME="zs.dataprep.admin.trash.inactive.portals.scheduleTime";
    public static final String LOG_INFO = "log_info";
    public static final String SPARK_DISABLED = "zs.local.spark.disabled";
    public static final String ZDCM_EXECUTOR_JSON_KEY="executor.json";
    public static final String STATISTICS_EXPORT_CONF="statistics_export_conf";
    public static final String ZDCM_EXECUTOR_KEY="executor";
    public static final String ZDCM_SCALING_GROUP_KEY="scalingGroup";
    public static final String GET_TRASH_LIST="get_trash_list";
    public static final String COMPLETED_TIME="completed_time";

    public static final String RAWDATASETAUDIT_STATUS="rawdatasetaudit_status";
    public static final String IMPORT_MESSAGE= "zs.import.message";
    public static final String TRANSFORM_MESSAGE= "zs.datasetaudit.message";
    public static final String EXPORT_MESSAGE= "zs.export.message";
    /**
     * Ends with a space, so it is eleven characters and equals("local_file") is false.
     */
    public static final String LOCAL_FILE ="local_file ";
    public static final String LIST_RESPONSE="list_response";
    public static final String ENTITY_TYPE="entity_type";
    public static final String WITH_PII="with_pii";
    public static final String ZIP_FILE_EXTENSION="zip";
    public static final String FILE_NAMES="filenames";
    public static final String ZIP_ENTRY_NAME="zip_entry_name";
    public static final String DPAAS_FILE_NAME="fileName";
    public static final String GET_FILES="get_files";
    public static final String ZIP_PASSWORD = "zip_password";
    public static final String IS_ENCRYPTED ="is_encrypted";
    public static final String LOCAL_JOB_QUEUE_SIZE = "local.job.executor.queue.size";
    /**
     * Queue size of 3, paired with the LOCAL_JOB_QUEUE_SIZE property key.
     */
    public static final int DEFAULT_LOCAL_JOB_QUEUE_SIZE =3;
    /**
     * A colon joining key parts, e.g. "a" + REDIS_SEPARATOR + "b" gives "a:b".
     */
    public static final String REDIS_SEPARATOR = ":";
    public static final String PROXY_SETTING = "zs.sas.proxy.enable";
    public static final String SSH_PROXY_SETTING = "zs.ssh.proxy.enable";
    public static final String PROXY_HOST = "com.zoho.sas.proxy.server.primary";
    public static final String PROXY_PORT = "com.zoho.sas.proxy.port";
    public static final String PROXY_USERNAME = "com.zoho.sas.proxy.username";
    public static final String PROXY_PASSWORD = "com.zoho.sas.proxy.password";
    public static final String TEST_BUILD  = "zs.test.build";
    public static final String FTP_NEGATIVE_REPLY_CODE = "200";
    public static final String INTERNAL_TABLE_NAME = "internal_table_name";
    public static final String INTERNAL_PROJECT_NAME = "Dataprep Audit Log-System Generated";
    public static final String ACCESS_LOG_DS_NAME = "Detailed Access Log";
    public static final String INTERNAL_PROJECT_ID_KEY ="internal Project ID";
    public static final String INTERNAL_RSTEMPLATE_KEY ="DetailedAccessLog - internal";
    public static final String REQUESTER_TYPE ="RequesterType";
    public static final String REQUESTER_ROLE ="RequesterRole";
    /**
     * Display column names: START_TIME is "Time", IP is "IP Address", with spaces and capitals.
     */
    public static final String START_TIME ="Time";
    public static final String ACCESSLOG_TABLE_NAME="ZSAccesLogInfo";
    public static final String VIEW_ID="view_id";
    public static final String VIEW_NAME="view_name";
    public static final String VIEW_TYPE="view_type";
    public static final String IP="IP Address";
    public static final String ACCESS_LOG_ENABLED="accesslog.enabled";
    public static final String ACCESS_LOG_RSTEMPLATE_VERSION="accesslog.rstemplate.version";
    /**
     * Names of JDK networking system properties that list authentication schemes disabled for
     * proxy tunnelling and for proxying.
     */
    public static final String PROXY_TUNNELING_PROPERTY="jdk.http.auth.tunneling.disabledSchemes";
    public static final String PROXYING_DISABLED_PROPERTY="jdk.http.auth.proxying.disabledSchemes";
    /**
     * Value 2.
     */
    public static final int INTERNAL=2;
    public static final String CONNECTION_TIMEOUT = "zs.connection.timeout";
    public static final String CONNECTION_READ_TIMEOUT = "zs.connection.read.timeout";
    public static final String GET_IMPORT_COLUMNS = "get_import_columns";
    public static final String IS_METRICS_EXPORT_RESET_ENABLED = "zs.metrics.export.reset.enabled";
    public static final String IS_MARK_INACTIVE_PORTALS_RESET_ENABLED = "zs.mark.inactive.portal.reset.enabled";
    public static final String IS_CLOSE_TRASHED_PORTALS_RESET_ENABLED = "zs.close.trashed.portal.reset.enabled";
    public static final String IS_TRASH_INACTIVE_PORTAL_RESET_ENABLED = "zs.trash.inactive.portal.reset.enabled";
    public static final String MIN_INACTIVITY_DURATION_FOR_PORTAL = "zs.dataprep.admin.portal.min.inactivity.duration";


    public static final String GET_ACCESS_AUDIT_SUMMARY="get_access_audit_summary";
    public static final String GET_ACCESS_AUDIT_TIMELINE = "get_access_audit_timeline";
    public static final String STATE_MISMATCH_EXCEPTION = "zs.samplestate.mismatch";
    public static final String INVALID_PREVIEW_EXCEPTION = "zs.invalid.preview";
    public static final String INVALID_PREVIEW_LATESTSTATE_EXCEPTION = "zs.invalid.preview.lateststate";
    public static final String SCHEDULER_REPITITION_EXCEPTION = "zs.scheduler.repitition";
    public static final String MISSING_DATASET_EXCEPTION = "zs.rulesettemplate.missing.dataset";
    public static final String DATASET_SCHEDULER_EXCEPTION = "zs.dataset.scheduler";
    public static final String USERPERMISSION_DENIED_EXCEPTION ="zs.user.permissiondenied";
    public static final String EXPORT_ABORTED_EXCEPTION = "zs.export.aborted";
    public static final String TEMPLATE_NAME_REQURIED = "zs.templatename.requried";
    public static final String IMPORTRULE_EXCEPTION = "zs.importrule.exception";
    public static final String LOCALFILE_SCHEDULER_EXCEPTION = "zs.localfile.scheduler.exception";
    public static final String RULESET_MISMATCH_EXCEPTION = "zs.ruleset.mismatch";
    public static final String OUTFILE="outfile";
    public static final String AUDIT_PROGRESS="audit_progress";
    public static final String EXECUTOR_REINITIALIZE_KEY = "executor_reinitialize_key";
    /**
     * The standard system property; System.getProperty(TMP_DIR) returns the JVM's temporary
     * directory path.
     */
    public static final String TMP_DIR = "java.io.tmpdir";
    /**
     * Contains no regex metacharacters, so used as a pattern it matches only itself literally.
     */
    public static final String TMP_FILE_REGEX = "tmp_file_";
    public static final String DELETE_CONTEXTS = "delete_contexts";
    public static final String GET_EXECUTOR_DATA = "get_executor_data";
    public static final String RESET_EXECUTOR_ATTRIBUTES = "reset_executor_attributes";
    public static final String KILL_JOBS="kill_jobs";
    public static final String EXECUTOR_ID = "executor_id";
    public static final String EXECUTOR_LOCAL_SPARK="LOCAL_SPARK";
    public static final String SPARK_HOME ="SPARK_HOME";
    public static final String CONTEXT_NAMES ="contextNames";
    public static final String JOB_IDS ="jobIds";
    public static final String SJS_JARS ="jars";
    public static final String SJS_JOBS ="jobs";
    public static final String SJS_CONTEXTS ="contexts";
    public static final String OFFSET = "offset";
    public static final String BYTE_LENGTH= "byte_length";
    public static final String LOG_TYPE = "log_type";
    public static final String CONTEXT_EXECUTOR_ID = "context_executor_id";
    public static final String APP_OR_DRIVER_ID = "app_or_driver_id";
    public static final String GET_EXECUTOR_LOG = "get_executor_log";
    /**
     * Same text as SEARCH_CRI_FIELD.
     */
    public static final String FIELD = "field";
    public static final String FIELDS = "fields";
    public static final String SUB_FIELDS = "subfields";
    public static final String HIP_DIGEST = "hip_digest";
    public static final String PERSONALISED_DEMO = "personalized_demo";
    public static final String PERSONALISED_DEMO_SUBJECT = "USER PERSONALIZED A DEMO";
    public static final String SUPPORT_MAIL_ID = "support.mail";
    /**
     * Redis data structure and command key names.
     */
    public static final String HASH = "hash";
    public static final String INPUT_ROW_COUNT = "input_row_count";
    public static final String COLUMNS_TO_SKIP = "columns_to_skip";
    public static final String SET = "set";
    public static final String SORTED_SET = "sortedset";
    public static final String REDIS_VALUE = "redis_value";
    public static final String REDIS_KEY = "key";
    public static final String POOL_NAME = "pool_name";
    public static final String COMMAND = "command";
    public static final String HASH_KEY = "hash_key";
    public static final String CACHE_KEY = "cache_key";
    public static final String MIN = "min";
    public static final String MAX = "max";
    public static final String START = "start";
    public static final String END = "end";

    /**
     * SCAN_FETCH_COUNT is 10000, ten times SCAN_LIMIT's 1000.
     */
    public static final int SCAN_FETCH_COUNT=10000;
    public static final int SCAN_LIMIT=1000;
    public static final String TRASHED_STATUS = "trashed_status";
    public static final String TRASHED_ENTITY_NAME = "trashed_entity_name";
    public static final String TRASHED_ENTITY_ID = "trashed_entity_id";
    public static final String ENTITY_TRASHED_STATUS = "entity_trashed_status";
    /**
     * Starts with "rs", the same text as SAMPLE_PREVIEW_RESULT_FILE_PREFIX.
     */
    public static final String RULESET_EXPORT_FILE_PREFIX = "rs_export_";
    public static final String RULESET_AUDIT_FILE_ENTITY = "rsauditfile";
    public static final String RULESET_AUDIT_FMAP_ENTITY = "rsauditfilemap";
    public static final String RULESET_FILE = "rulesetPath";
    public static final String APPLY_RULESET_FROM_FILE = "apply_ruleset_from_file";
    public static final String PORTAL_BACKUP_FMAP_ENTITY = "portalbackupfilemap";
    public static final String PORTAL_BACKUP_FILE_ENTITY = "portalbackupfile";
    public static final String PORTAL_ENTITY = "portalentity";
	public static final String CUSTOM_RULE = "custom_rule";
    public static final String CUSTOM = "custom";
    public static final String SUB_FORM = "subform";
    public static final String LINKING = "linking";
    public static final String PICKLISTTRACKER = "picklisttracker";
    public static final String FIELD_TRACKER = "field_tracker";
    public static final String CLOUDDB_LOGIN_TIMEOUT = "zs.clouddb.login.timeout";
    public static final String CREATE_TABLE ="create_table";
    public static final String COLUMN_DETAILS = "column_details";
    public static final String DATA_TYPE ="data_type";
    public static final String DATATYPE ="dataType";
    public static final String PARENT_DATA_TYPE = "parentType";
    public static final String NUMBER = "number";
    public static final String DECIMAL = "decimal";
    public static final String STRING = "string";
    public static final String DATE = "date";
    public static final String DATE_TIME = "datetime";
    public static final String TIMESTAMP = "timestamp";
    /**
     * SQL type keywords; "bigint" is lower-case while the others are upper-case, which SQL treats
     * alike because keywords are case-insensitive.
     */
    public static final String SQL_NUMBER = "bigint";
    public static final String SQL_DECIMAL = "DECIMAL";
    public static final String SQL_STRING = "TEXT";
    public static final String SQL_DATE = "DATE";
    public static final String SQL_DATE_TIME = "DATETIME";
    /**
     * These three keys start "zs.cloudb." while CLOUDDB_LOGIN_TIMEOUT and the fetch and batch keys
     * start "zs.clouddb.", so a filter on one prefix misses the other group.
     */
    public static final String CLOUD_DB_LOGIN_TIMEOUT_SECONDS = "zs.cloudb.login.timeout.seconds";
    public static final String CLOUD_DB_NETWORK_TIMEOUT_SECONDS = "zs.cloudb.network.timeout.seconds";
    public static final String CLOUD_DB_QUERY_TIMEOUT_SECONDS = "zs.cloudb.query.timeout.seconds";
    public static final String CLOUD_DB_FETCH_SIZE = "zs.clouddb.fetch.size";
    public static final String CLOUD_DB_BATCH_ROW_COUNT = "zs.clouddb.batch.row.count";
    public static final String USE_LOCAL_SSH = "zs.local.ssh";
    public static final String SSH_PORT_FORWARD_TIMEOUT = "zs.ssh.portforward.timeout";
    public static final String AZURE_DOMAIN_HOSTS = "zs.azure.domain.hosts";
    public static final String SSH_HOST = "zs.ssh.host";
    public static final String SSH_PORT = "zs.ssh.port";
    public static final String SSH_USERNAME = "zs.ssh.username";
    public static final String SSH_PASSWORD = "zs.ssh.password";
    public static final String SSH_PASSPHRASE = "zs.ssh.passphrase";
    public static final String SSH_AUTHENTICATION_TYPE = "zs.ssh.authentication.type";
    /**
     * Unlike the neighbouring SSH keys, this one has no "zs." prefix.
     */
    public static final String SSH_PRIVATE_KEY_LOCATION = "ssh.privateKey.location";
    public static final int SSH_LOCALPORT = 0;
    public static final String PRIVATE_KEY_FILE_PATH = "/home/sas/.sshproxy/sshproxy";
    public static final String TRANSACTION_ID = "TRANSACTION_ID";
    public static final String DEFAULT_TRANSACTION_ID = "DEFAULT";
    public static final String IS_FROM_PROJECT_DELETE = "is_from_project_delete";

    public static final String ZS_AUDIT_ENTITY ="zs.audit.entity";
    public static final String ZS_AUDIT_OPERATION ="zs.audit.operation";
    public static final String ZS_AUDIT_RETENTION_PERIOD ="zs.audit.retention.period";
    public static final String ZS_AUDIT_RETENTION_TRANSFORM_PERIOD ="zs.audit.retention.transform.period";
    /**
     * Text holding a count and a unit separated by a space, so it has to be parsed before use as a
     * number.
     */
    public static final String ZS_AUDIT_RETENTION_TRANSFORM_DEF_PERIOD="15 day";
    public static final String ZS_AUDIT_RELOAD_PERIOD ="zs.audit.reload.period";
    public static final String ZS_AUDIT_REFRESH_PERIOD ="zs.audit.refresh.period";
    public static final String ZS_AUDIT_RELOAD_FREQUENCY ="zs.audit.reload.frequency";
    public static final String ZS_ELITE_PORTALS="zs.elite.portals";
    public static final String ZS_ELITE_CUSTOMERS ="zs.elite.cutomers";
    public static final String ZS_ACCESS_LOG_DS_ID ="zs.accesslog.ds.id";
    public static final String ZS_FILTER_RULE_BY_DSID_ID ="zs.filterby.dsid.id";


    /**
     * A primitive long, unlike the boxed TWO_WEEKS_MILLISECONDS; its value would also fit in an
     * int.
     */
    public static final long DEF_RETENTION_PERIOD = 1296000000L;
    /**
     * Three numbers joined by "_", the NTH_DAY_SEPARATOR text.
     */
    public static final String DEF_RELOAD_FREQUENCY = "23_59_1";
    public static final String RETENTION_PERIOD = "retention_period";
    public static final String RETENTIONPERIOD = "retentionPeriod";
    public static final String DATARETENTION="dataretention";
    /**
     * The literal has no L suffix, so it is an int widened to long; this works only because it is
     * below 2,147,483,647, and a larger literal would need the suffix.
     */
    public static final long DEF_REFRESH_INTERVAL  = 3600000;
    /**
     * Slashes at both ends, so it sits between a host and a following path segment without adding
     * separators.
     */
    public static final String URL_BASE = "/workspace/";
    public static final String RELOAD_PERIOD = "reload_period";
    public static final String RELOAD_FREQUENCY = "reload_frequency";
    public static final String IS_HARD_DELETE = "is_hard_delete";
    public static final String IGNORE_CASE  = "icase";
    /**
     * "View ID" with a space differs from VIEW_ID's "view_id".
     */
    public static final String VIEWID  = "View ID";
    public static final String CRITERIA = "criteria";
    public static final String FILTER_TYPE = "filterType";
    public static final String VERSION = "version";
    /**
     * "file_id" differs from FILE_ID's "fileId".
     */
    public static final String FILEID = "file_id"; 
    public static final String ICON_TEXT = "icon_text";
    public static final String COLOUR_CODE = "colour_code";
    public static final String SECURITY_PARAM ="param";
	public static final String NOTSHARED = "Not shared";
	/**
	 * -1 is also the value of INVALID_INDEX and FILE_NOT_FOUND_STATUS.
	 */
	public static final int NOTSHARED_PERMISSION = -1;
    public static final String IS_GROUP = "is_group";
    public static final String GET_IMPORT_SCHEDULES = "get_import_schedules";
    public static final String GET_EXPORT_SCHEDULES = "get_export_schedules";
    public static final String GET_PERMISSIONS = "get_permissions";
    public static final String SCHEDULE_EXPORT="schedule_export";
    public static final String CALLBACK_FAILURE = "Callback failure";

    public static final String AUDIT_LOG_SUMMARY = "audit_log_summary";
    public static final String AUDIT_LOG_TIMELINE = "audit_log_timeline";
    public static final String PREVIEW_NEEDED = "is_preview_needed";
    public static final String ISPASSWORDPROTECTED = "ispasswordprotected";
    /**
     * Value 8, separate from INVALID_PASSWORD_ERROR_CODE.
     */
    public static final int INVALID_PASSWORD = 8;
    public static final String ROW_COL_LIMIT = "zs.upload.sheetpreview";
    public static final String ESTIMATED_TIME_LEFT = "estimated_timeleft";
    public static final String IMPORTED_FILE_NAME = "imported_filename";
    /**
     * Regex pieces: "[" + ",;" + "]{1}" gives "[,;]{1}", which matches exactly one comma or
     * semicolon.
     */
    public static final String ENDSWITHREGEX ="]{1}";
    public static final String STARTSWITHREGEX ="[";
    /**
     * If each '*' is replaced with ZERO_OR_MORE, "a*b".replace("*", ".*") gives "a.*b", which
     * matches "axyzb"; with ONE_OR_MORE, "a.+b" needs at least one character between a and b.
     */
    public static final String ZERO_OR_MORE = ".*";
    /**
     * STAR_PATTERN is a char while REGEX is a String, so they suit different String.replace
     * overloads.
     */
    public static final char STAR_PATTERN = '*';
    public static final String ONE_OR_MORE = ".+";
    public static final String REGEX = "*";
    public static final String IS_EXPORT_SCHEDULER_DELETE = "is_export_scheduler_delete";
    public static final String IS_REPORTS_DB_EXIST = "is_reports_db_exist";
    public static final String DFS_ONLY_MODE = "dfs.mode";
    public static final String HDFS_BACKUP_PARAM = "hdfs.backup";
    public static final String PORTAL_TRANSITION = "portal_transition";
    public static final String SWITCH_TO_PORTAL_NAME = "switch_to_portal_name";
    public static final String INACTIVE_TIMESTAMP = "inactive_timestamp";
    public static final String INITIATE_PORTAL_TRASH = "initiate_trash_portal";
    public static final String COPY = "copy";
    /**
     * Same text as PROFILE.
     */
    public static final String PROFILE_MICROSERVICE_NAME = "profile";
    public static final String DATA_KEY = "dk";
    public static final String MODEL_KEY = "mk";
    public static final String WRITER_INFO = "wInfo";
    public static final String NUM_ROWS = "numRows";
    /**
     * A name length of 99; ROWS_LENGTH_IN_CACHE is 25.
     */
    public static final int DS_NAME_LENGTH = 99;
    public static final int ROWS_LENGTH_IN_CACHE = 25;
    public static final String TTL = "ttl";
    public static final String TTL_PERIOD = "ttlPeriod";
    public static final String SKIP_PERMISSION_FOR_ZSOADMIN = "skip_permission_for_zsoadmin";
    public static final String WIDGET_TYPES = "types";
    public static final String WIDGET_GROUP="wGroup";
    public static final String WIDGET_TYPE="widgetType";
    public static final String MINIMAL="minimal";
    public static final String DISCRETE="discrete";
    public static final String CONTINUOUS="continuous";
    public static final String AGGREGATE="aggregate";
    public static final String OUTLIERS="outliers";
    public static final String PATTERN="pattern";
    public static final String COL_MAP="colMap";
    public static final String EXTERNAL_API="external_api";
    public static final String FROM_STATE = "from_state";
    public static final String TO_STATE ="to_state";
    public static final String PORTAL_AUDIT_MESSAGE = "message";
    public static final String FAIL_COUNT = "fail_count";
    public static final String WARNING_MAIL_SENT_TO_TRASH_PERIOD = "zs.dataprep.admin.portal.warning.mailsent.to.trash.duration";
    public static final String OAUTH_ACTIVE_STATUS = "ACTIVE";
    public static final String OAUTH_REAUTHORIZE_STATUS = "REAUTHORIZE";
    public static final String DEFAULT_ADMIN_CLOSE_TRASHED_PORTALS_SCHEDULE="zs.dataprep.admin.close.trashed.portals.scheduleTime";
    public static final String DEFAULT_ADMIN_TRASHED_STATE_DURATION = "zs.dataprep.admin.portal.trashed.state.duration";
    public static final String ALLOW_TRANSFORMS_ON_DATA_SUCCESS = "zs.dataprep.allow.transforms.on.data_success";
    public static final String EXTERNAL_GET_API_FOR_DPAASJOBDETAIL = "external_get_api_for_dpaasjobdetail";
    public static final String IS_USER_REQUEST = "is_user_request";
    public static final String IS_WMS_SUBSCRIBED = "is_wms_subscribed";
    public static final String LAST_ACCESSED_TIME="last_accessed_time";
    public static final String ZSOID="zsoid";
    public static final String STATE_MODIFIED_TIME = "state_modified_time";
    public static final String PORTAL_DELETE_SUCCESS_KEY  = "zs.data.retention.portal.delete.success";
    public static final String PORTAL_DELETE_FAILED_KEY = "zs.data.retention.portal.delete.failed";
    public static final String PORTAL_TRASH_SUCCESS_KEY  = "zs.data.retention.portal.trash.success";
    public static final String PORTAL_MARKED_INACTIVE_KEY  = "zs.data.retention.portal.marked.inactive";
    public static final String PORTAL_WARNING_MAIL_FAILED_KEY  = "zs.data.retention.warning.mail.failed";
    public static final String PORTAL_INACTIVE_TO_TRASH_SUCCESS_KEY  = "zs.data.retention.inactive.to.trash.success";
    public static final String PORTAL_INACTIVE_TO_TRASH_FAILED_KEY  = "zs.data.retention.inactive.to.trash.failed";
    public static final String PORTAL_USER_ACTIVITY_NOTED_KEY  = "zs.data.retention.user.activity.noted";
    /**
     * PORTAL_AUDIT_MESSAGE_KEY holds "key", the same text as KEY.
     */
    public static final String PORTAL_AUDIT_MESSAGE_KEY = "key" ;
    public static final String PORTAL_AUDIT_MESSAGE_ARGUMENTS  = "arguments";
    public static final String REQUEST_ACCESS = "request_access";
    public static final String ASSIGN_OWNERSHIP  = "assign_ownership";
    /**
     * Dotless "json", unlike JSON's ".json"; it also appears in FILES_WITH_DEFAULT_HEADER.
     */
    public static final String JSON_FILE_FORMAT = "json";
    public static final String REQUEST_ACCESS_INVITED_INFO  = "requestaccessinvitedinfo";
    public static final String SHARE_INFO_ID = "share_info_id";
    public static final String SHARE_MODULE = "share_module";
    public static final String EXPORTED_FILE_PATH = "exportedfilepath";
    public static final String ADVANCED_SAMPLE_RULE_MAPPER = "advdssamplerulemapper";
    public static final String ADVANCED_SAMPLE_RULE_ID = "adv_sample_rule_id";
    public static final String INTERNAL_TABLE_CONNECTION_NAME = "internal_table";
    public static final String CONTEXT_NAME = "context_name";
    public static final String DPAAS_JOB_ADDITIONAL_DETAILS ="dpaas_job_additional_details";
    public static final String ADDITIONAL_DETAILS = "additional_details";
    /**
     * Two numbers joined by "_".
     */
    public static final String DEFAULT_DAILY_REP_INFO = "0_0";
    /**
     * Same text as SKIP_RAWDSA_CREATION_KEY.
     */
    public static final String SKIP_RAWDATASET_AUDIT_CREATION = "skip_rawdsa_creation";
    public static final String CREATE_DATASET_AS_INERNAL = "create_dataset_as_internal";
    public static final String STATS_INFO_LOGGING = "stats_info_logging";
    public static final String LOG_SLOW_TRANSFORMS = "log_slow_transforms";
    public static final String LOG_ALL_TRANSFORMS = "log_all_transforms";
    public static final String SLOW_TRANSFORM_STATS_INFO_ENTITY = "slowtransformstatsinfo";
    public static final String SLOW_TRANSFORM_STATS_INFO = "slow_transform_stats_info";
    public static final String SLOW_TRANSFORM_STATS_INFO_DATASET_ID_KEY = "slow_transform_stats_dataset_id";
    public static final String DEFAULT_SLOW_TRANSFORM_STATS_INFO_DATASET_NAME = "Slow Transform Stats Info";
    public static final String SLOW_TRANSFORM_STATS_INFO_DATASET_NAME_KEY = "zs.slow.transform.stats.dataset.name";
    public static final String SLOW_TRANSFORM_STATS_INFO_TABLE_NAME = "ZSSlowTransformStatsInfo";
    public static final String TRANSFORM_STATS_INFO_ENTITY = "transformstatsinfo";
    public static final String TRANSFORM_STATS_INFO = "transform_stats_info";
    public static final String TRANSFORM_STATS_INFO_DATASET_ID_KEY = "transform_stats_dataset_id";
    public static final String DEFAULT_TRANSFORM_STATS_INFO_DATASET_NAME = "Transform Stats Info";
    public static final String TRANSFORM_STATS_INFO_DATASET_NAME_KEY = "zs.transform.stats.dataset.name";
    public static final String TRANSFORM_STATS_INFO_TABLE_NAME = "ZSTransformStatsInfo";
    public static final String STATS_INFO_PROJECT_ID_KEY  = "stats_project_id";
    public static final String DEFAULT_STATS_INFO_PROJECT_NAME = "Internal Stats Info";
    public static final String STATS_IFNO_PROJECT_NAME_KEY  = "zs.stats.info.project.name";
    public static final String SLOW_TRANSFORM_STATS_COLLECTION_ENABLED = "zs.slow.transform.stats.collection.enabled";
    public static final String TRANSFORM_STATS_COLLECTION_ENABLED = "zs.transform.stats.collection.enabled";
    public static final String ENABLE_ETL_SCHEDULER = "enable_etl_scheduler";
    public static final String IS_STATS_INFO_PORTAL_SPECIFIC_LOGGING_ENABLE_KEY = "zs.dataprep.stats.info.portal.specific.logging";
    public static final String STATS_INFO_LOGGING_DURATION = "logging_duration";
    public static final String SKIP_RAWDSA_CREATION_KEY = "skip_rawdsa_creation";
    public static final String LOG_PORTAL_SPECIFIC_TRANSFORMS_DEFAULT_DURATION = "zs.dataprep.log.portal.specific.transforms.default.days";
    public static final String FILTER_CRITERIA = "filter_criteria";
    public static final String INCLUDE_INTERNAL = "include_internal";
    public static final String SCHEDULER_EXPIRY_TIMESTAMP = "scheduler_expiry_timestamp";
    public static final String SCHEDULER_EXPIRY_TASK_PARAM_KEY = "scheduler.expiry.timestamp";
    public static final String SLOW_TRANSFORMS_STATS_INFO_RELOAD_PERIOD_KEY = "statsInfo.slow.transforms.reload.period";
    public static final String TRANSFORMS_STATS_INFO_RELOAD_PERIOD_KEY = "statsInfo.transforms.reload.period";
    public static final String SLOW_TRANSFORM_STATS_INFO_RELOAD_FREQUENCY_PROP_KEY = "statsInfo.slow.transforms.reload.frequency";
    public static final String TRANSFORM_STATS_INFO_RELOAD_FREQUENCY_PROP_KEY = "statsInfo.transforms.reload.frequency";
    /**
     * One double-quote character.
     */
    public static final String DEFAULT_STRING_ESCAPE = "\"";
    public static final String DEFAULT_SLOW_TRANSFORM_FILTER_CRITERIA = "statsInfo.slow.transforms.default.filter.criteria";
    public static final String GET_DATASOURCE_AUDITS = "get_datasource_audits";
    public static final String SORT = "sort";
    public static final String FILL = "fill";
    public static final String SAMPLE_STATE = "samplestate";
    public static final String SORT_COLUMNS = "sortColumns";
    public static final String RECORD_AS_TRANSFORM = "recordAsTransform";
    public static final String SORT_AS_VIEW = "sortAsView";
    public static final String SKIP_ENTITY_TRANSFORMER = "skipEntityTransformer";
    public static final String DATE_EXTRACT = "dateextract";
    public static final String BUCKET = "bucket";
    public static final String ENTITY_NAME = "entity_name";
    public static final String STORE_URL = "store.url";
    public static final String STORE = "store";
    /**
     * Ends with "=" so the service id follows directly; STORE_LINK_APPEND_CUSTOMID then starts
     * with "&" and ends with "=", so the order is link, service id, custom-id part, custom id.
     */
    public static final String STORE_LINK = "/html/store/index.html#subscription?serviceId="  ;
    public static final String STORE_LINK_APPEND_CUSTOMID  = "&customId=";
    public static final String STORE_SERVICEID = "store.serviceid";
    public static final String STORE_HANDLER = "STOREHANDLER";
    public static final String UPDATE_SCHEDULE_STATUS = "update_schedule_status";
    public static final String CONTENT_TYPE = "content_type";
    /**
     * "TASK_ID" differs from TASK_ID's "TASKID".
     */
    public static final String AGENT_TASK_ID = "TASK_ID";
    public static final String TASK_STATUS = "S";
    public static final String METRICS = "metrics";
    public static final String ADD_METRICS_FILE="addmetricsfile";
    public static final String CANCEL = "cancel";
    public static final String PORTAL_NAME_FROM_AGENTS = "PORTAL_NAME";
    /**
     * A real newline, one character, unlike UNIX_SEPERATOR's two characters.
     */
    public static final String NEW_LINE  ="\n";
    public static final String AGENT_UPDATE = "agent_update";
    public static final String GET_PATCH_URL = "get_patch_url";
    public static final String AGENT_DOWNLOAD_URL = "downloadUrl";
    public static final String AGENT_DOWNLOAD_URL_KEY = "zs.agent.build.downloadurl";
    public static final String OS_TYPE = "os_type";
    public static final int CENT_PERCENT = 100;
    /**
     * -3, distinct from USER_DELETE's -2.
     */
    public static final int AGENT_TASK_CANCEL_STATUS = -3;
    public static final String DATAPREP_AGENT_DEACTIVATE_TIME = "zs.agent.deactivate.time";
    public static final String DATAPREP_AGENT_CATALOG_EXPIRY_TIME  = "zs.agent.catalog.expirytime";
    public static final String FREQUENCY = "frequency";
    public static final String JOIN_CONDITION_SEPARATOR = ":";
    public static final String PROJECT_SYNC_INFO_ENTITY = "projectsyncinfo";
    public static final String SCHEDULE_DETAILS = "schedule_details";
    public static final int SCHEDULE_CONFIGURED = 2;
    public static final String CONFIGURED = "configured";
    public static final String WARNING_THRESHOLD = "warning_threshold";
    /**
     * 80, four fifths of CENT_PERCENT's 100.
     */
    public static final int DEF_WARNING_THRESHOLD = 80;
    public static final String ALLOWED_COUNT = "allowedcount";
    public static final String USED_COUNT = "usedcount";
    public static final String ZS_JOBTYPE = "zs.jobtype";

    public static final String AUDIT = "audit";
    public static final String OTHER = "other";
    public static final String OTHERS = "others";
    public static final String ENTITY_NAME_NOT_UNIQUE = "zs.entity.name.not.unique";
    public static final String RULESET_NAME_NOT_UNIQUE = "zs.ruleset.name.not.unique";
    public static final String DATA_TYPE_NAME_NOT_UNIQUE = "zs.data.type.name.not.unique";
    public static final String SCHEDULE_ALREADY_EXISTS= "zs.schedule.already.exists";
    public static final String JSON_NAME = "json_name";
    public static final String ERROR_NAME = "error_name";
    public static final String ERROR_CODE = "error_code";
    public static final String NAME_IN_DT_ENTITY = "name_in_entity";
    public static final String NAME_IN_DT_FIELD = "name_in_field";

    public static final String ENTITY_1 = "entity_1";
    public static final String ENTITY_2 = "entity_2";
    public static final String JOIN_COLUMN_1 = "join_column_1";
    public static final String JOIN_COLUMN_2 = "join_column_2";
    public static final String JOIN_TYPE = "join_type";
    public static final String COMPARATOR = "comparator";
    public static final String ENABLE_EXECUTOR_MAINTENANCE= "enable_executor_maintenance";
    public static final String DISABLE_EXECUTOR_MAINTENANCE= "disable_executor_maintenance";
    public static final String IS_MAINTENANCE_MODE_UPDATED = "is_maintenance_mode_updated";
    public static final String ERROR_THROWN_FROM_AGENT = "error_thrown_from_agent";

    /**
     * No trailing dot, so a suffix appended to it needs its own separator; DEF_TTL is 10.
     */
    public static final String TTL_KEY_PREFIX = "zs.ttl";
    public static final int DEF_TTL = 10;

    public static final String GET_EXECUTOR_CONFIGURATIONS= "get_executor_configs";
    public static final String CLUSTER_MANAGEMENT_ENTITY = "clustermanagement";
    public static final String SCALING_GROUPS = "scalingGroups";
    public static final String INCLUDE_SCALING_GROUPS = "include_scaling_groups";
    public static final String GET_EXECUTOR_MONITOR_DATA = "get_executor_monitor_data";

    public static final String JOBS_MAX_QUEUE_SIZE_KEY = "maxQueueSize";
    public static final String USAGE_PERCENTAGE = "usagePercentage";
    public static final String CURRENT_JOBS_QUEUE_SIZE_KEY = "currentQueueSize";


    public static final String STREAMLINE_SCOPE_NAME = "dataprepapi";
    public static final String WORKSPACE = "workspace";
    public static final String STREAMLINE_CLIENT_ID = "oauth.clientid";
    public static final String GADGETS_CLIENT_ID = "gadgets.oauth.clientid";
    public static final String UPDATE = "UPDATE";
    public static final String CREATE = "CREATE";
    public static final String READ = "READ";
    public static final String STREAMLINE_SERVICE_NAME = "service.name";
    /**
     * Both start with ".", so base + CLIENT_ID gives "base.clientid".
     */
    public static final String CLIENT_ID = ".clientid";
    public static final String SER_NAME = ".servicename";
    public static final String FAILURE = "failure";
    public static final String GET_TABLES="get_tables";
    public static final String GET_WORKSPACES="get_workspaces";
    /**
     * No leading slash, so the base it joins must end with "/".
     */
    public static final String GET_WORKSPACES_POSTFIX_URL = "restapi/internal/v1/workspace";
    public static final String MY_WORKSPACE_LIST_KEY ="myWorkspaceList";
    public static final String SHARED_WORKSPACE_LIST_KEY ="sharedWorkspaceList";

    public static final String ANALYTICS_VIEW = "view";
    public static final String ANALYTICS_ORG_ID = "orgId";
    public static final String ANALYTICS_VIEW_LIST = "viewList";
    public static final String ANALYTICS_VIEW_TYPE = "viewType";
    public static final String TABLE_VIEW_TYPE = "Table";
    public static final String ANALYTICS_ORGS = "orgs";
    public static final String ANALYTICS_CREATED_BY = "createdBy";
    public static final String GET_ORGS = "get_orgs";
    public static final String IS_TABLE_EXISTS = "is_table_exists";
    public static final String IS_VIEW_EXISTS = "isviewexist";
    public static final String ANALYTICS_VIEW_INFO = "viewInfo";
    public static final String ANALYTICS_ERROR_CODE_KEY = "errorCode";
    /**
     * 7105, separate from the analytics workspace and table codes further down.
     */
    public static final int ANALYTICS_VIEW_DOES_NOT_EXIST_CODE = 7105;
    public static final String ANALYTICS_ERROR_MESSAGE_KEY = "errorMessage";
    public static final String TABLE_ID = "table_id";
    public static final String ANALYTICS_VIEW_ID = "viewId";
    public static final String USERID="userid";
    public static final String AUTHORIZATION_CODE="authorization_code";
    /**
     * Auth type names; REFERENCE_CONNECTION_AUTH_NAMES lists four of them.
     */
    public static final String OAUTH2="oauth2.0";
    public static final String PRIVATE_OAUTH2 = "privateOAuth2.0";
    public static final String OAUTH1="oauth1.0";
    public static final String OAUTH="oauth";
    public static final String BASICAUTH="basic_auth";
    public static final String OAUTH_AUTHORIZATION_CODE="oauth_authorization_code";
    public static final String OAUTH_CLIENT_CREDENTIALS="oauth_client_credentials";
    /**
     * Both end in a space, so BEARER_TOKEN_TYPE + "abc" gives "Bearer abc".
     */
    public static final String BASIC_AUTH_TOKEN_TYPE  = "Basic ";
    public static final String BEARER_TOKEN_TYPE  = "Bearer ";
    public static final String TOKEN_ENDPOINT = "token_endpoint";
    public static final String AUTHORIZATION_ENDPOINT ="authorization_endpoint";
    /**
     * Standard OAuth 2.0 parameter names such as client_id, redirect_uri and grant_type.
     */
    public static final String OAUTH_CLIENT_ID  = "client_id";
    public static final String OAUTH_CLIENT_SECRET  = "client_secret";
    public static final String REDIRECT_URI  = "redirect_uri";
    public static final String TOKEN_URL = "token_url";
    public static final String AUTH_URL = "auth_url";
    public static final String OAUTH_CLIENTID = "oauthClientID";
    public static final String OAUTH_CLIENTSECRET = "oauthClientSecret";
    public static final String OAUTH_SCOPE = "oauthScope";
    public static final String OAUTH_REDIRECT_URI = "oauthRedirectUri";
    public static final String OAUTH_AUTHORIZATION_URL = "oauthAuthorizationUrl";
    public static final String OAUTH_TOKEN_REQUEST_URL = "oauthTokenRequestUrl";
    public static final String ID_TOKEN = "id_token";
    public static final String OAUTH_TOKEN_TYPE  = "token_type";
    public static final String ACCEPT  = "Accept";
    public static final String OAUTH_ACCESS_TOKEN = "access_token";
    public static final String GRANT_TYPE = "grant_type";
    public static final String PROMPT  = "prompt";
    public static final String CONSENT = "consent";
    public static final String NOUNCE = "nounce";
    /**
     * In OAuth 2.0, "token" selects the implicit flow, "client_credentials" the client-credentials
     * grant and "password" the password grant.
     */
    public static final String OAUTH_IMPLICIT_FLOW = "token";
    public static final String OAUTH_CLIENT_CREDENTIALS_FLOW = "client_credentials";
    public static final String OAUTH_PASSWORD_FLOW = "password";
    public static final String RESPONSE_CODE = "response_code";
    public static final String SERVER_URL = "server_url";
    public static final String OAUTH_TOKEN_EXPIRED="TokenExpired";
    public static final String FLOW_TYPE = "flow_type";
    /**
     * Arrays.asList gives a fixed-size list: set replaces an element, but add and remove throw
     * UnsupportedOperationException. It holds "oauth2.0", "privateOAuth2.0", "oauth1.0" and
     * "basic_auth", not OAUTH or OAUTH_AUTHORIZATION_CODE. The fields it reads are compile-time
     * constants, so their values are already set when this list is built.
     */
    public static final List<String> REFERENCE_CONNECTION_AUTH_NAMES= Arrays.asList(OAUTH2,PRIVATE_OAUTH2,OAUTH1,BASICAUTH);

    /**
     * Upload and import status codes, distinct from each other and from the analytics codes, so
     * they can share one switch.
     */
    public static final int UNSUPPORTED_CONNECTION_IMPORT_TYPE = 9011;
    public static final String UPLOAD_SUBMISSION_STATUS = "upload_submission_status";
    public static final int SKIP_IMPORT_PROGRESS_UPDATE = 9911;
    public static final int UPLOAD_KILLED_BY_USER = 9915;
    public static final String KILL_DATA_IMPORT = "kill_import";
    public static final int UPLOAD_ALREADY_COMPLETE = 9992;
    public static final String CONNECTION_IMPORT_THREAD_POOL_SIZE = "zs.dataprep.connection.import.threadpool.size";
    public static final int DEFAULT_CONNECTION_IMPORT_THREADPOOL_SIZE = 10;
    public static final String DEFAULT_NOTIFICATION_BYTE_SIZE_KEY = "zs.dataprep.stream.notification.byte.size";
    public static final int UPLOADED_FILE_KILLED_OR_INPROGRESS = 9414;
    public static final int UPLOADED_FAILED = 9415;
    public static final int UPLOAD_FOR_BATCH_FAILED = 9416;
    public static final int DATASOURCE_AUDIT_FAILED= 9417;
    public static final int DATASOURCE_BATCHES_DOWNLOAD_IN_PROGRESS= 9418;
    public static final String UPLOAD_CONTENT_TYPE = "content_type";
    public static final String UPLOAD_IS_PASSWORD_PROTECTED =  "is_password_protected";
    public static final String UPLOAD_KILLED_EXCEPTION_MESSAGE = "User Requested to Killed the Read";
    public static final String IS_FILE_DOWNLOAD_REQUEST  ="is_file_download_request";
    public static final int UNSUPPORTED_ENTITY_FOR_PROGRESS_LISTENER = 9943;
    public static final int DATASET_DATASOURCE_AUDIT_MISMATCH = 9947;
    public static final int DATASOURCE_BATCH_NOT_FOUND_IN_UPLOAD_SPLIT  = 8844;
    public static final String IS_FILE_DOWNLOAD_IN_SEPARATE_REQUEST  ="is_file_download_in_separate_request";
    public static final String INCLUDE_FILE_DETAILS = "include_file_details";
    public static final String FILE_UPLOAD_CONFIG_TASK_PARAM_KEY = "scheduled.file.upload.config";
    public static final String CONNECTION_IMPORT_TYPE = "zs.dataprep.connection.import.type";
    /**
     * Analytics error codes, distinct from each other and from ANALYTICS_VIEW_DOES_NOT_EXIST_CODE.
     */
    public static final int ANALYTICS_WORKSPACE_DOES_NOT_EXIST_CODE = 7103;
    public static final int ANALYTICS_TABLE_DOES_NOT_EXIST_CODE = 7138;
    public static final int ANALYTICS_INVALID_CREITERIA = 8002;
    public static final int ANALYTICS_COLUMN_DOES_NOT_EXIST = 8004;
    public static final int ANALYTICS_NO_COLUMNS_FOUND_TO_EXPORT = 8016;
    public static final int ANALYTICS_PARAMETER_NOT_FOUND = 8504;
    public static final int ANALYTICS_INVALID_PARAMETERS = 8506;
    public static final int ANALYTICS_INVALID_PARAMETER_VALUE = 8516;
    public static final int ANALYTICS_INVALID_ACCOUNT_ID = 8533;
    public static final int ANALYTICS_INVALID_OAUTH_TOKEN = 8535;
    public static final int ANALYTICS_ACCOUNT_ID_DOES_NOT_EXIST = 7389;

    public static final String INTEG_FILE_KEY = "integ.file";
    public static final String CONNECTOR_FILE_KEY = "connector.file";
    /**
     * SCHEMA and SCHEMA_LOWERCASE both hold "schema"; PROPERTIES repeats CONNECTION_PROPERTIES'
     * text.
     */
    public static final String SCHEMA = "schema";
    public static final String PROPERTIES = "properties";

    public static final String TAP_DATA = "tapdata";
    public static final String INFO_METRIC = "INFO METRIC";
    public static final String TIMER = "timer";
    public static final String COUNTER = "counter";

    public static final String METRIC = "metric";
    public static final String TAGS = "tags";
    public static final String ENDPOINT = "endpoint";
    public static final String HTTP_STATUS_CODE = "http_status_code";
    public static final String JOB_TYPE = "job_type";
    public static final String SUCCEEDED = "succeeded";
    public static final String HTTP_REQUEST_DURATION = "http_request_duration";
    public static final String FILE_DOWNLOAD_REQUEST = "file_download_request";

    public static final String API_VERSION = "api_version";
    public static final String DISCOVER_MODE = "discover";
    public static final String DRIVER_CLASS = "driverclass";
    public static final String JDBC = "jdbc";
    public static final String PASS_WORD = "password";

    /**
     * BREAD_CRUMB and BREADCRUMB both hold "breadcrumb".
     */
    public static final String BREAD_CRUMB = "breadcrumb";
    public static final String INCLUSION = "inclusion";
    public static final String AVAILABLE = "available";
    public static final String AUTOMATIC = "automatic";
    public static final String SELECTED_COLS = "selectedcols";
    public static final String SCHEMA_LOWERCASE = "schema";
    /**
     * Upper-case "RECORD", unlike RECORD_LOWERCASE and RECORDS.
     */
    public static final String RECORD = "RECORD";
    public static final String RECORDS = "records";
    public static final String RECORD_LOWERCASE = "record";
    /**
     * Hyphenated keys, unlike the underscored REPLICATION_TYPE family; "replication-method" and
     * "replication_method" would be different keys.
     */
    public static final String SELECTED_BY_DEFAULT = "selected-by-default";
    public static final String BOOKMARKS = "bookmarks";
    public static final String REPLICATION_METHOD = "replication-method";
    public static final String REPLICATION_KEY = "replication-key";
    public static final String REPLICATION_KEY_VALUE = "replication-key-value";
    /**
     * Upper-case replication method values.
     */
    public static final String INCREMENTAL = "INCREMENTAL";
    public static final String FULL_TABLE = "FULL_TABLE";
    public static final String CURRENTLY_SYNCING = "currently_syncing";
    public static final String SCHEMA_NAME = "schema-name";
    public static final String ANALYTICS_IMPORT_THREAD_COUNT = "analytics_import_threrad_count";
    public static final String STARTS_FROM = "starts_from";
    /**
     * 7000 and 30000.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT=7000;
    public static final int DEFAULT_ANALYTICS_REQUEST_TIMEOUT=30000;

    public static final String ZOHOCRM_INTEGRATION_NAME = "crm";
    public static final String ZOHOCREATOR_INTEGRATION_NAME = "creator";
    public static final String ORG = "org";
    public static final String CRM_API_VERSION = "v7";
    public static final String BULK = "bulk";
    public static final String SETTINGS = "settings";

    public static final String MODULES="modules";
    public static final String MODULE="module";
    public static final String APPLICATION ="application";
    public static final String APPLICATIONS ="applications";
    public static final String API_NAME = "api_name";
    public static final String LINK_NAME = "link_name";

    public static final String GROUP_OPERATOR = "group_operator";
    /**
     * Underscored comparison words, separate from the spaced CONDITION_ set; GT is "greater_than",
     * not "greater than".
     */
    public static final String GT_EQUAL = "greater_equal";
    public static final String GT = "greater_than";
    public static final String LT = "less_than";
    public static final String API_SUPPORTED = "api_supported";
    public static final String VIEWABLE = "viewable";
    public static final String JSON_TYPE = "json_type";
    public static final String LAST_REC = "last_record";
    /**
     * Contains both "?" and "=", so path + MODULE_PARAM_KEY + name gives a complete query.
     */
    public static final String MODULE_PARAM_KEY = "?module=";
    public static final String READ_URL_VALUE = "read";

    public static final String PAGE = "page";
    /**
     * Capitalised field names with underscores, matched exactly.
     */
    public static final String MOD_TIME = "Modified_Time";
    public static final String CREATEDTIME = "Created_Time";
    public static final String USER_MODIFIED_TIME = "User_Modified_Time";

    public static final String OBJECT = "object";
    public static final String MODULE_NOT_AVAILABLE = "MODULE_NOT_AVAILABLE";

    public static final String GEN_TYPE = "generated_type";

    //polling time for app
    public static final int APP_MAIN_THREAD_WAITING_TIME = 20000;
    /**
     * The main wait of 20000 is twenty times the polling wait of 1000; the in-progress wait is
     * 3000 and the post-creation wait 500.
     */
    public static final int APP_POLLING_THREAD_WAITING_TIME = 1000;
    public static final int APP_INPROGRESS_POLLING_THREAD_WAITING_TIME = 3000;
    public static final int APP_AFTER_JOB_CREATION_THREAD_WAITING_TIME = 500;

    //DPAAS_TAP
    public static final String CONFIG_PARAM = "--config";
    /**
     * "--discovery" is not "--" + DISCOVER_MODE, which would give "--discover".
     */
    public static final String DISCOVERY_PARAM = "--discovery";
    public static final String STATE_PARAM = "--state";
    /**
     * Same text as CATALOG_ARG.
     */
    public static final String CATALOG_PARAM = "--catalog";
    public static final String BREADCRUMB = "breadcrumb";
    /**
     * "key_properties" uses underscores while TABLE_KEY_PROPS uses hyphens.
     */
    public static final String KEY_PROPERTIES = "key_properties";
    /**
     * Capitalised "Id".
     */
    public static final String CRM_ID_COL = "Id";
    public static final String TABLE_KEY_PROPS = "table-key-properties";
    public static final String UNSUPPORTED = "unsupported";

    /**
     * Lower-case with one space, so "SELECT * FROM t".startsWith(SELECT_QUERY_STARTS_WITH) is
     * false, and so is a lower-case query with two spaces before the star.
     */
    public static final String SELECT_QUERY_STARTS_WITH = "select *";
    /**
     * (?is) turns on case-insensitive and DOTALL matching. After optional leading space and
     * SELECT, at least one whitespace character, a lazy run of anything, whitespace, then FROM.
     * Matcher.find on " select a,\n b from t" matches up to "from"; matches() on that whole string
     * fails because the pattern stops at FROM. "select*from t" fails because SELECT must be
     * followed by whitespace.
     */
    public static final String SELECT_QUERY_REGEX = "(?is)^\\s*SELECT\\s+[\\s\\S]*?\\s+FROM";
    /**
     * Adds whitespace and a tail after FROM, so matches() accepts a whole query: "SELECT id FROM
     * t" matches, while "SELECT id FROM" does not because whitespace after FROM is required. Under
     * DOTALL the tail may span lines.
     */
    public static final String SELECT_QUERY_STARTS_WITH_REGEX  = "(?is)^\\s*SELECT\\s+[\\s\\S]*?\\s+FROM\\s.*";
    /**
     * No trailing space, so SELECT_ROW_COUNT_QUERY + " " + "t" gives "SELECT COUNT(*) FROM t";
     * without the added space the result ends in "FROMt".
     */
    public static final String SELECT_ROW_COUNT_QUERY = "SELECT COUNT(*) FROM";
    public static final String SELECT_ALL_ROW_QUERY = "SELECT * FROM";

    /**
     * Same text as SEPARATOR.
     */
    public static final String SEPERATOR = "_";
    public static final String STATE = "STATE";
    public static final String LAST_REPLICATION_METHOD = "last_replication_method";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String STREAM_BASED = "streamBased";
    public static final String QUERY_BASED = "queryBased";
    public static final String NO_OF_THREADS = "no_of_threads";
    public static final String RECORD_FETCH_DURATION = "record_fetch_duration";

    public static final String LOCAL_DATABASE = "local_database";
    public static final String TABLE_FETCH = "table_fetch";
    public static final String CATALOG_FETCH = "catalog_fetch";
    public static final String JDBC_QUERY_RESULT_FORMAT = "JDBC_QUERY_RESULT_FORMAT";
    public static final String STACK_TRACE = "stack_trace";

    /**
     * Ends with a dot, so prefix + "x" gives "zdp.tap.error.x", like ZS_API_ERROR_I18N_KEY_PREFIX.
     */
    public static final String ZDP_TAP_ERROR_I18N_KEY_PREFIX = "zdp.tap.error." ;
    public static final String USE_DFS="use.dfs";
    /**
     * "S3OutputLocation" differs from S3_OUTPUT_LOCATION's "s3_output_location".
     */
    public static final String S3OUTPUTLOCATION="S3OutputLocation";
    public static final String AWSREGION="AwsRegion";
    public static final String DATABASENAME="databasename";
    public static final String USER="user";
    /**
     * Capitalised proxy option names, unlike the camel-case PROXYUSER and PROXYPASSWORD; property
     * lookups are case-sensitive.
     */
    public static final String PROXYHOST="ProxyHost";
    public static final String PROXYPORT = "ProxyPort";
    public static final String PROXYUID = "ProxyUID";
    public static final String PROXYPWD = "ProxyPWD";
    public static final String PROXYUSER = "proxyUser";
    public static final String PROXYPASSWORD = "proxyPassword";
    public static final String SEND_TABLE_NAME_ALONE = "send.table.name.alone";
    /**
     * Camel-case connection option names.
     */
    public static final String CONNECTION_STRING_URL = "conStrUrl";
    public static final String CONNECTION_TYPE = "connectionType";
    public static final String NO_SQL_TIMEOUT = "noSQLTimeout";
    public static final String MAX_WAIT_TIME = "maxWaitTime";
    public static final String MAX_CONNECTION_LIFE_TIME = "maxConnectionLifeTime";
    public static final String SOCKET_CONNECT_TIMEOUT = "socketConnectTimeout";
    public static final String SOCKET_READ_TIMEOUT = "socketReadTimeout";
    public static final String IS_AUTO_FLATTEN = "isAutoFlatten";
    public static final String SAMPLE_ROW_COUNT = "sampleRowCount";
    public static final String DELTA_FIELD = "delta_column";
    public static final String PER_PAGE = "per_page";
    public static final String BASE_URL = "base_url";
    public static final String DP_PARAMS = "dp_params";
    public static final String TAP_ERROR_FILE = "tapError.txt";
    public static final String TAP = "tap";
    /**
     * RECORD_CURSOR, COMPLETED and MORE_RECORDS; COMPLETED is upper-case.
     */
    public static final String RECORD_CURSOR = "record_cursor";
    public static final String COMPLETED = "COMPLETED";
    public static final String MORE_RECORDS = "more_records";
    public static final String EXECUTOR_SIZE = "executorSize";
    public static final String ID_REQUIRED = "id_required";
    /**
     * "start_time" differs from START_TIME's "Time".
     */
    public static final String ZS_START_TIME = "start_time";
    public static final String ZS_END_TIME = "end_time";
    public static final String FETCH_BASED_ON_COLUNNAME = "fetch_based_on_column_name";
    public static final String TO_TIMESTAMP_CONVERSION_FUNCTION = "TO_TIMESTAMP_CONVERSION_FUNCTION";
    public static final String FETCH_TYPE = "fetch_type";
    public static final String DATA_INTERVAL_CONFIG = "dataIntervalConfig";
    public static final String USE_SOCKS_PROXY = "zs.use.socks.proxy";

}
