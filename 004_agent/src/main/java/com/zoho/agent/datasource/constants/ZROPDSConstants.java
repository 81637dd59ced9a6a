/*
 * Key names, short codes and enum values for agent task messages, credentials, database connection
 * settings and cached task responses. Several names also appear in ZDConstants, some with
 * different values: HOST is "dbh" here and "host" there, STATUS is "S" against "status", SUCCESS
 * is "SU" against "success". A class that implements both interfaces must qualify such names,
 * because an unqualified reference to a field both declare is ambiguous and does not compile.
 */
package com.zoho.agent.datasource.constants;

public interface ZROPDSConstants {
	
	public static final String DS_CREDENTIAL = "DS_CREDENTIAL";
	public static final String DSINK_CREDENTIAL = "DSINK_CREDENTIAL";
	public static final String ZR_CREDENTIAL = "ZR_CREDENTIAL";
	public static final String ZS_CREDENTIAL = "ZS_CREDENTIAL";
	
	public static final String DS_CRED_TYPE = "ds_Cred_Type";
	public enum CredType {
		SDPCredential, OPMCredential,SQLCredential,ReportCredential,StreamlineCredential,FileCredential // NO I18n
	}
	
	public enum DsType {
		OPM, SQL, AGENT_SYSTEM, FILE
	}
	public static final String DB_TYPE = "DB_TYPE";
	public static final String AGENT_ID = "AGENT_ID";
	public static final String TASK_ID = "TASK_ID";
	public static final String DB_NAME = "DB_NAME";
	public static final String INSTANCE_NAME = "INSTANCE_NAME";
	public static final String QUERY = "QUERY";
	public static final String SQL_CREDENTIAL = "SQL_CREDENTIAL";
	public static final String MODULE = "MODULE";
	public static final String AUTH_TOKEN = "AUTH_TOKEN";
	public static final String DB_OWNER_EMAIL_ID = "DB_OWNER_EMAIL_ID";
	public static final String OWNER_EMAIL_ID = "OWNER_EMAIL_ID";
	public final static String TABLE_NAME = "TABLE_NAME";
	public final static String AGENTRESPONSEHANDLER = "AgentResponseHandler";
	public static final String DB_TO_BE_IMPORTED = "DB_TO_BE_IMPORTED";
	public static final String TABLE_TO_BE_IMPORTED = "TABLE_TO_BE_IMPORTED";
	public static final String NAME = "NAME";
	
	public static final String REFRESHTOKEN="REFRESHTOKEN";
	public static final String CLIENTID="CLIENTID";
	public static final String CLIENTSECRET = "CLIENTSECRET";
	public static final String AGENTID="AGENTID";
	
	/**
	 * Values in this group are short codes unlike their constant names, so payloads carry "dbh" or
	 * "dbpw" rather than HOST or PASSWORD. Match them through the constants, not by text; JDBC is
	 * the one full word.
	 */
	public static final String HOST = "dbh";
	public static final String PORT = "dbp";
	public static final String DBTYPE = "dbd";
	public static final String PASSWORD = "dbpw";
	public static final String USERNAME = "dbpu";
	public static final String USESSH = "dbu";
	public static final String USESSL = "dbl";
	public static final String DRIVERCLASS = "dcn";
	public static final String JDBC = "jdbc";
	public static final String MINFETCHSIZE = "mfs";
	public static final String USERNAMEFORTABLESLIST = "unt";
	public static final String SELECTQUERY = "seq";
	public static final String SAMPLEQUERY = "saq";
	/**
	 * Despite the name, the value is a literal placeholder. Angle brackets are not special in
	 * java.util.regex, so used as a pattern it matches only the exact text <TABLENAME>.
	 */
	public static final String TABLENAMEREGEX = "<TABLENAME>";
	public static final String FILEPATH = "filepath";
	public static final String FILETYPE = "filetype";
	
	/**
	 * Fully qualified class names held as plain strings, so the compiler does not check them;
	 * moving or renaming either class requires editing these values.
	 */
	public static final String DEFAULT_TASK_RESPONSE_HANDLER = "com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler";
	public static final String USER_TASK_RESPONSE_HANDLER = "com.zoho.reports.agent.response.handler.cache.ZROPAgentTaskResponseCache";
	public static final String CSVPARAMS = "CSVPARAMS";
	

	
	//---------User Task Response Cache params--------------//
	public static final String TASK_MESSAGE = "MSG";
	/**
	 * Cache keys here are one to three letters. TASKID is "I" while TASK_ID above is "TASK_ID", so
	 * the underscore selects a different key.
	 */
	public static final String TASKID = "I";
	public static final String TASK_TYPE = "T";
	public static final String TASK_CATEGORY="tc";
	public static final String RESPONSE_TYPE = "RES";
	public static final String STATUS = "S";
	public static final String STATUS_MSG = "M";
	public static final String RESPONSE = "R";
	public static final String HANDLER = "H";
	
	public static final String SUCCESS = "SU";
	public static final String ERRORCODE = "errCode";
	public static final String ERRORNAME="errorName";
	public static final String ERROR="error";
	public static final String VALUES = "values";
	public static final String I18NKEY = "i18nKey";
	public static final String EXCEPTIONMESSAGE = "exceptionMessage";
	
	
	//---------- OPM Request Construction-----------------
	public static final String INITIAL_PROPS = "INITIAL_PROPS";
	public static final String SUPPORT_MAIL_ID = "SUPPORT_MAIL_ID";
	public static final String AGENT_TASK="AGENT_TASK";
	/**
	 * REQUEST_TYPE holds "REQUESTTYPE" and REQUESTTYPE holds "REQUEST_TYPE". AbstractDataPrepTask
	 * puts ZRAGENTTASK under REQUEST_TYPE, which means under the key REQUESTTYPE.
	 */
	public static final String REQUEST_TYPE = "REQUESTTYPE";
	public static final String ZRAGENTTASK = "ZRAGENTTASK";
	public static final String REQUESTTYPE = "REQUEST_TYPE";
	public static final String AGENT_REQUEST_ID = "AGENT_REQUEST_ID";
	public static final String REQUESTLIST = "RequestList";
	public static final String CONTENT = "content";
	public static final String MSG = "msg";
	public static final String DATA = "data";

}
