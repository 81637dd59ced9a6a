/*
 * Shared string constants for the agent's data-source tasks: JSON keys, entity names, URL path
 * segments, file names and extensions, environment-variable names and java launcher options.
 * Interface fields are implicitly public, static and final, so classes read them as
 * ZDConstants.NAME or by implementing the interface. Most values are compile-time constants that
 * the compiler copies into each class that uses them, so changing one means recompiling every
 * user. SOURCE_PATH, TAP_DATA_PATH and TAP_TARGET_CONFIG_FPATH are not compile-time constants:
 * they read a system property once, when the interface is first initialized.
 */
package com.zoho.agent.datasource.constants;

import java.io.File;

public interface ZDConstants {

	/**
	 * Used as a path segment, not a JSON key: GetDBCatalogTask posts the metrics upload id to the
	 * base path + AGENT_TASK_ENTITY_URL + "/" + task id + "/" + this value.
	 */
	public static final String ADD_METRICS_FILE = "addmetricsfile";
	public static final String ADD_SOURCE_BATCH = "addsourcebatch";
	public static final String ADD_CONNECTION_CATALOG = "addconnectioncatalog";
	public static final String SEPERATOR = "/";
	public static final String AGENT_TASK_ENTITY_URL = "agenttasks";
	public static final String POST_METHOD = "POST";
	/**
	 * Read once from the eum.home system property. The concatenations below add no separator after
	 * it, so the property must end with one. If the property is unset, string concatenation puts
	 * the text "null" in its place. GetDBCatalogTask also uses this value as the tap process's
	 * working directory.
	 */
	public static final String SOURCE_PATH = System.getProperty("eum.home");
	/**
	 * Per-task working root, to which GetDBCatalogTask appends the task id. With eum.home set to
	 * /opt/agent/ and task 42 on Linux, this gives /opt/agent/tapdata/42, which holds
	 * tapconfig.json, catalog.txt and metric.txt.
	 */
	public static final String TAP_DATA_PATH = SOURCE_PATH + "tapdata" + File.separator;
	public static final String DATA = "data";
	public static final String CATALOG = "catalog";
	/**
	 * METRIC forms the file name metric.txt, while METRICS is the JSON key under which that file's
	 * upload id is posted and returned; swapping them changes the file name or the key.
	 */
	public static final String METRIC = "metric";
	public static final String METRICS = "metrics";
	/**
	 * Extensions include the leading dot, so names join as CATALOG + TXT = catalog.txt.
	 */
	public static final String TXT = ".txt";
	public static final String INDEX = "index";
	public static final String UPLOAD_ID = "upload_id";
	public static final String RAWDATASET_ENTITY = "rawdataset";
	public static final String IS_LAST_BATCH = "is_last_batch";
	public static final String DATASOURCE_AUDIT_ENTITY = "datasourceaudit";
	public static final String CONNECTION_ENTITY = "connection";
	public static final String DATASOURCE_BATCH_FILES = "datasourcebatchfiles";
	public static final String CONFIG = "config";
	public static final String STATE = "state";

	// Client method constants
	public static final String TASK_ID = "TASK_ID";
	public static final String PORTAL_NAME = "PORTAL_NAME";
	public static final String ZUID = "ZUID";
	public static final String AGENTS = "agents";
	public static final String AGENT_ENTITY = "agent";
	public static final String UPDATE_STATUS = "update_status";
	public static final String UPDATE_TASK = "update_task";
	public static final String LOGS = "logs";
	public static final String GET_PATCH_URL = "get_patch_url";
	public static final String WORKSPACE = "workspace";
	public static final String SCOPE_NAME = "scope_name";
	public static final String RESPONSE_STATUS = "response_status";
	public static final String MESSAGES = "messages";
	public static final String STATUS_CODE = "status_code";
	public static final String SUCCESS = "success";
	public static final String DOWNLOAD_URL = "downloadUrl";
	public static final String HEADER_URL = "headerurl";
	public static final String INPUT_DATA = "input_data";
	public static final String DMS_DOMAIN = "dms_domain";
	public static final String SERVER_URL = "server_url";
	public static final String PORTAL = "portal";
	public static final String STREAM = "stream";
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String STORAGE_CLASSNAME = "storage.classname";
	public static final String STORAGE_BASE_PATH = "storage.base.path";
	/**
	 * File extension with its dot; JSON1 further down is the bare word json.
	 */
	public static final String JSON = ".json";
	public static final String JAVA = "java";
	public static final String CLASS_PATH_PREFIX = "-cp";
	public static final String SYNC = "sync";
	public static final String DISCOVER = "discover";
	public static final String FALSE = "false";
	public static final String PROJECT_ENTITY = "project";
	/**
	 * GetDBCatalogTask reads this file as JSON and looks up tap, then the tap's name, then
	 * classpath, to get the class name it passes to the launch command. With eum.home set to
	 * /opt/agent/ on Linux, the path is /opt/agent/conf/taptarget/taptarget-config.json.
	 */
	public static final String TAP_TARGET_CONFIG_FPATH = SOURCE_PATH + "conf" + File.separator + "taptarget" + File.separator
			+ "taptarget-config.json";
	public static final String TAP = "tap";
	public static final String TARGET = "target";
	public static final String CONFIG_PREFIX = "--config";
	public static final String ERROR = "error";
	/**
	 * Standard java launcher option; the heap settings further down take the same form.
	 */
	public static final String SYSTEM_PROPERTY_ENCODING = "-Dfile.encoding=UTF-8";
	public static final String JAVA_HOME = "JAVA_HOME";
	/**
	 * Windows-style relative paths, resolved against the process working directory.
	 * GetDBCatalogTask sets that directory to SOURCE_PATH, so these point into the jre folder
	 * under eum.home; only its Windows branch uses them.
	 */
	public static final String JAVA_HOME_VALUE = ".\\jre\\bin\\java";
	public static final String JAVA_PATH_VALUE = ".\\jre\\bin";
	public static final String PRO_HOME = "PRO_HOME";
	/**
	 * Mixed-case variable name that is used as is only in the Windows branch; the other branches
	 * upper-case it to PATH. PATH_SEPERATOR is the Windows list separator, while the non-Windows
	 * branches use File.pathSeparatorChar.
	 */
	public static final String PATH = "Path";
	public static final String PATH_SEPERATOR = ";";
	public static final String IS_COLLECTION = "is_collection";
	public static final String CLASSPATH = "classpath";

	public static final String USE_ZOHO_SYNC = "use.zoho.sync";
	public static final String UPLOAD_PATH = "upload_path";
	public static final String SERVICE_NAME = "servicename";
	public static final String STATUS = "status"; 
	public static final String PROXY_NEEDED = "proxyNeeded";
	public static final String STRICT_HOST_KEY_CHECKING = "StrictHostKeyChecking";
	public static final String NO = "no";
	public static final String JSCHEXCEPTION_AUTH_FAIL = "Auth fail";
	public static final String MODE = "mode";
	public static final String TYPE = "type";
	public static final String CONNECTION_TYPE = "connection_type";
	public static final String DIRECTORY_PATH = "directoryPath";
	public static final String FILE_PATH = "filePath";
	public static final String STREAMS = "streams";
	public static final String ADD_BATCH = "add_batch";
	public static final String DATASOURCE_BATCH_ENTITY = "datasourcebatch";
	public static final String ID = "id";
	public static final String FTP_NEGATIVE_REPLY_CODE = "200";
	public static final String FETCH_INCREMENTED_DATA = "fetch_incremented_data";
	public static final String FOLDER_PATH = "path";
	public static final String FILE_NAME_PATTERN = "file_name_pattern";
	public static final String INCLUDE_SUB_FOLDERS = "include_subfolders";
	public static final String ADD_SOURCE_AUDIT_LOG = "add_source_audit_log";
	public static final String INCREMERNTAL_FETCH_FILE_IMPORT_MAX_LIMIT="incremental_fetch_file_import_max_limit";
	public static final String INCREMERNTAL_FETCH_FILE_IMPORT_MAX_BATCH_LIMIT="incremental_fetch_file_import_max_batch_limit";
	public static final String ZS_START_TIME = "start_time";
	public static final String SFTP = "sftp";
	public static final String CONNECTION_TIMEOUT = "connectionTimeOut";
	public static final String UNDER_SCORE = "_";
	public static final String HOSTNAME = "hostname";
	public static final String PORT = "port";
	public static final String USER_NAME = "username";
	public static final String PASSWORD = "password";
	public static final String CONNECTION_READ_TIMEOUT = "connectionReadTimeout";
	public static final String ENCRYPT_DATA = "P";
	public static final String SOURCE_AUDIT_LOG="sourceAuditLog";
	public static final String IAMEXCEPTION_SORG111="SORG111";
	public static final String INVALID_URL_OR_RESOURCE_NOT_FOUND="4007";
	
	public static final String FTP_TYPE = "ftpservertype";
	
	public static final String PATTERN = "pattern";
	
	public static final String LAST_MODIFIED_MILLIS = "last_modified_millis";

	public static final String CONNECTION_CATALOG_AUDIT = "connectioncatalogaudit";
	public static final String URL = "url";
	public static final String HOST = "host";
	public static final String ERROR_CODE = "error_code";
	public static final String ARGS = "args";
	public static final String FILE_NAME = "file_name";
	public static final String FETCH_ONLY_INCREMENTAL_FILES = "fetch_only_incremental_files";
	public static final String FILEBATCHSIZE = "fileBatchSize";
	public static final String ZS_END_TIME = "end_time";
	public static final String SYSTEM_PROPERTY_HEAP_SIZE_1024MB = "-Xmx1024M";
	public static final String SYSTEM_PROPERTY_HEAP_SIZE_512MB = "-Xmx512M";
	public static final String DATA_INTERVAL_CONFIG = "dataIntervalConfig";
	public static final String SORT = "sort";
	public static final String MERGE_FILES = "mergeFiles";
	public static final String MAX_FILE_BATCH_SIZE = "max_file_batch_size";
	public static final String USE_EXISTING_DATA_IF_NO_NEW_DATA = "use_existing_data_if_no_new_data";
	public static final String CATALOG_STREAM_ID = "catalog_stream_id";
	public static final String LAST_MODIFIED_TIME = "lastModifiedTime";
	
	public static final String DOUBLE_QUOTE = "\"";
	public static final String DEFAULT_EXP_DELIMITER = ",";
	public static final String DOT = ".";
	public static final String BATCHES = "batches";
	public static final String FILE_FETCH_ORDER = "fetch_order";
	public static final String NEWEST = "newest";
	
	public static final String FETCH_TYPE = "fetch_type";
	public static final String INCLUDE_ALL = "all";
	public static final String IMPORT_MODIFIED_AND_NEW_DATA = "import_modified_and_new_data";
	public static final String IMPORT_ALL_DATA = "import_all_data";
	public static final String JSON1 = "json";
	public static final String OTHERS = "others";
	
	public static final String FILE_SIZE = "file_size";
	public static final String MAX_ALLOWED_FILE_SIZE = "max_allowed_file_size";
	
	public static final String EQUAL_CHAR = "=";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String LOG = "log";
	
	public static final String SYNCDBTASK_TOKEN_FORCE_REGENRATE = "syncdbtask.token.force.regenerate";
	public static final String TOKEN_REGENERATION_TIME_SEC = "token.regeneration.time.sec";
}
