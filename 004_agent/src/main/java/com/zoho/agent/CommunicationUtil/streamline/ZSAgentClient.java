/*
 * Builds one shared HTTP client for the agent that authenticates with an OAuth client id, secret
 * and refresh token taken from ZSAgentCommunicationUtil, then sends requests and turns the JSON
 * replies into string maps. processRequest, logFileUploader and taskDataSender build an HttpMethod
 * through ZSAgentCommunicationUtil and pass it to sendRequest. sendRequest sets the headers, runs
 * the call and deals with non-2xx statuses by refreshing the token, rewriting the agent config or
 * exiting, then hands the reply to handleResponse. The access token and its creation time are
 * static, so every caller shares one cached token. handleResponse also queues any messages found
 * in response_status onto a shared thread pool.
 */
package com.zoho.agent.CommunicationUtil.streamline;

import com.adventnet.zoho.client.report.ParseException;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.CommunicationUtil.ZRAgentCommunicationUtil;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.system.task.AgentSystemTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.uploader.ZSAgentResultUploader;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZSAgentClient extends ZRAgentReportClient {
	
	/**
	 * Runs 4 core threads and grows to 10 when its queue of 10 is full, dropping extra threads
	 * after 20 idle seconds; with 10 threads busy and 10 tasks queued, execute throws, which
	 * handleResponse catches, so it returns null.
	 */
	private static ThreadPoolExecutor taskExec = new ThreadPoolExecutor(4, 10, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(10));

	public final static String INPUT_DATA = "input_data";
	public static final String AGENT_ENTITY = "agent";
	public static final String CREATED_BY = "created_by";
	public static final String DISPLAY_NAME = "displayname";
	public static final String USER_ZUID = "zuid";
	public static final String STATUS = "status";
	public static final String USER_EMAIL = "email_id";
	public static final String AGENT_KEY = "agentKey";
	public final static String RESPONSE_STATUS = "response_status";
	public final static String MESSAGES = "messages";
	public final static String MESSAGE = "message";
	public final static String CONTENT = "content";
	private final static String REPORT_CLIENT_VERSION = "date time";
	public final static String ID = "id";
	/**
	 * Private, so getInstance is the only way to create a client.
	 */
	private ZSAgentClient(String clientId, String clientSecret, String refreshToken) throws Exception {
		super(clientId, clientSecret, refreshToken);
	}
	/**
	 * Static cache used by getOAuthAccessToken; createdTime is the epoch millisecond at which
	 * accessToken was fetched.
	 */
	public static String accessToken = null;
	public static Long createdTime = null;

	      /**
	       * Volatile, so the double-checked read in getInstance sees a fully built client.
	       */
	      private static volatile ZSAgentClient agentZSClient = null;
	public static String module = "ZSAGENT";
	private static ZRAgentCommunicationUtil agentCommunicationUtil = ZSAgentCommunicationUtil.getInstance();

	/**
	 * Returns the singleton instance of the agent client.
	 * 
	 * @return ZSAgentClient
	 * @throws Exception
	 */
	
	public static ZSAgentClient getInstance() throws Exception {
		// Double-checked locking: the unsynchronized read skips the lock once the client exists,
		// and the second check stops two threads that both saw null from building it twice.
		if (agentZSClient == null) {
			synchronized (ZRAgentReportClient.class) {
				if (agentZSClient == null) {
					String clientId = agentCommunicationUtil.getClientID();
					String clientSecret = agentCommunicationUtil.getClientSecret();
					String refreshToken = agentCommunicationUtil.getRefreshToken();
					ZDBLoggerUtil.logErrorMessage(module, "[ get instance ] - called : "+clientId);
					ZSAgentClient newClient = null;
					try{
						newClient = new ZSAgentClient(clientId, clientSecret, refreshToken);
					}catch (JSONException e) {
						Properties agentprops = ServerAgentConstants.getAgentConfig();
						agentprops.setProperty("OLD_CUSTOMER_ID", ServerAgentConstants.getCustomerID());
						agentprops.remove("IS_SECURED");
						agentprops.setProperty("CUSTOMERID", "");  
						ServerAgentConstants.setAgentConfig(agentprops);
						System.exit(1);
					}
					HashMap<String, String> proxyDetails = agentCommunicationUtil.getProxyDetails();
					if(proxyDetails != null){
						// The port is parsed with Integer.parseInt, so a missing or non-numeric
						// proxyPort throws NumberFormatException and no client is stored.
						newClient.setProxy(proxyDetails.get("proxyHost"), Integer.parseInt(proxyDetails.get("proxyPort")), proxyDetails.get("proxyUser"), proxyDetails.get("proxyPwd"), "BOTH");
						ZDBLoggerUtil.logErrorMessage(module, "[ Set Proxy ] - Host : "+proxyDetails.get("proxyHost")+" "+Integer.parseInt(proxyDetails.get("proxyPort"))+" "+proxyDetails.get("proxyUser"));
					}
					// The client is published only after the proxy is set, so other threads never
					// see it half-configured.
					agentZSClient = newClient;
				}
			}
		}
		return agentZSClient;
	}

	@Override
	protected Object handleResponse(HttpMethod method, String action, Object callBackData) throws IOException, ParseException {
		try {
			JSONObject response = new JSONObject(method.getResponseBodyAsString()); 
			HashMap<String,String> toReturn = new HashMap<String,String>();
			
			if("TASKDATASENDER".equals(action)) {
				JSONObject responseobj = response.getJSONObject(RESPONSE_STATUS);
				String status = responseobj.getString(STATUS);
				// The check ignores case, so "SUCCESS" counts; any other status leaves the map
				// empty.
				if(status.toLowerCase().equals("success")) {
					toReturn.put(STATUS, status);
				}
			}else if ("UPDATEDOWNLOADER".equals(action)) {
				// Here the agent value is a string holding JSON, so it is parsed a second time.
				JSONObject responseobj = new JSONObject(response.getString(AGENT_ENTITY));
				String downloadUrl = responseobj.getString("downloadUrl");
				toReturn.put("headerurl", downloadUrl);
			}else if ("DMSDOMAIN".equals(action)) {
				// Calling toString first lets this work whether agent holds an object or a JSON
				// string.
				JSONObject responseobj = new JSONObject(response.get(AGENT_ENTITY).toString());
				JSONArray domains = responseobj.getJSONArray("dms_domain");
				toReturn.put("dms_domain", domains.toString());
			}else{
				// Any other action expects an agent object with id, displayname and created_by
				// carrying a numeric zuid and an email_id; a missing field throws and the method
				// returns null.
				toReturn.put(AGENT_KEY, String.valueOf(response.getJSONObject(AGENT_ENTITY).get(ID)));
				toReturn.put(DISPLAY_NAME, response.getJSONObject(AGENT_ENTITY).getString(DISPLAY_NAME));
				toReturn.put(USER_ZUID,String.valueOf(response.getJSONObject(AGENT_ENTITY).getJSONObject(CREATED_BY).getLong(USER_ZUID)));
				toReturn.put(USER_EMAIL,response.getJSONObject(AGENT_ENTITY).getJSONObject(CREATED_BY).getString(USER_EMAIL));
			}
	
			// CONFIGDATARECEIVER also passes through the default branch above, so its map holds
			// the agent fields plus this marker.
			if("CONFIGDATARECEIVER".equals(action)) {
				toReturn.put("CONFIGDATARECEIVER", "CONFIGDATARECEIVER");
			}
			submitCommFailedDMSTasks(response);

			return toReturn;
		} catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(module,e.getMessage(), e);
		} 
		return null; 
	}

	/**
	 * Acts only when response_status is an array: every "message" string under each element's
	 * messages becomes the content of a new MessageProcessor run on taskExec. For example, one
	 * element with two messages queues two tasks, which run after handleResponse has already
	 * returned.
	 */
	private void submitCommFailedDMSTasks(JSONObject response) throws JSONException	{
		
		if(response.get(RESPONSE_STATUS) instanceof JSONArray) {
			JSONArray messages = response.getJSONArray(RESPONSE_STATUS);
			for(int i=0; i<messages.length();i++)	{
				if(messages.getJSONObject(i).has(MESSAGES)) {
					JSONArray taskMsgs = messages.getJSONObject(i).getJSONArray(MESSAGES);
					for(int j=0; j<taskMsgs.length();j++)	{
						String taskMsg = taskMsgs.getJSONObject(j).getString(MESSAGE);
						Hashtable msgTab = new Hashtable();
						msgTab.put(CONTENT, taskMsg);
						MessageProcessor msgProc = MessageProcessor.getMessageProcessor(msgTab);
						taskExec.execute(msgProc);
					}
				}
			}
		}
	}
	
	@Override
	public HashMap processRequest(String tableURI, Map paramValues, NameValuePair[] headerValues,String action, String responseType) throws IOException, ServerException, ParseException {
		ZDBLoggerUtil.logErrorMessage(module, "[ Processing Request ] - "+action);
		HttpClient client = getClient(tableURI);
		HttpMethod meth = ZSAgentCommunicationUtil.getInstance().addParamsAndHeaders(tableURI, responseType, paramValues, headerValues);
		return (HashMap) sendRequest(client,meth,action,null);
	}

	@Override
	public HashMap logFileUploader(String tableURI, Map paramValues, NameValuePair[] headerValues, File logFile) throws IOException, ServerException, ParseException {
		
		ZDBLoggerUtil.logErrorMessage(module, "[ Processing Request ] - Log Flie Uploader");
		AgentTask agentTask = new AgentSystemTask(new AgentTaskMessage(Long.parseLong(ServerAgentConstants.getAgentUniqueID()),
				"LOGFILEUPLOADER"));
		try{
			String uploadId = ZSAgentResultUploader.uploadFile(agentTask, logFile);
			paramValues.put(INPUT_DATA, new JSONObject().put("upload_id", uploadId).toString());	
			return processRequest(tableURI, paramValues, headerValues, "LOGFILEUPLOADER", getResponseType("LOGFILEUPLOADER")); 
		}catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(module, "Log Flie Uploader : "+e.getMessage(), e);
		}
		return null;
	}

	@Override
	public HashMap taskDataSender(String tableURI, Map paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
		
		ZDBLoggerUtil.logErrorMessage(module, "[ Processing Request ] - Update Task Status"+paramValues.toString());
		try{
			Map<String,Object> inputData = new HashMap<>();
			inputData.put(INPUT_DATA, taskDataSenderInputData(paramValues));
			return processRequest(tableURI, inputData, headerValues, "TASKDATASENDER", getResponseType("TASKDATASENDER")); 
		}catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(module, "Update Task Status : "+e.getMessage(), e);
		}
		return null;
	}

	/**
	 * To convert the input variables to JSON Object format
	 * @param paramValues
	 * @return JSONObject
	 */
	private static JSONObject taskDataSenderInputData(Map paramValues) {
		
		Set<String> keys = paramValues.keySet();
		JSONObject inputData = new JSONObject();
		for(String key : keys) {
			try {
				// Each value is stored through toString; a key whose put fails is logged and
				// skipped, and the rest are still added.
				inputData.put(key, paramValues.get(key).toString());
			} catch (JSONException e) {
				ZDBLoggerUtil.logErrorMessage(module,e.getMessage(), e);
			}
		}
		return inputData;
	}
	
	public String getOAuthAccessToken()
			throws ServerException, IOException {
		return getOAuthAccessToken(false);
	}

	/**
	 * Reuses the cached token while its age in whole seconds is at most
	 * token.regeneration.time.sec (default 900). With the default, a token fetched 900.9 s ago
	 * gives 900 after integer division and is reused, while one 901 s old is replaced. On a
	 * JSONException the previous token is returned and createdTime stays unchanged.
	 */
	public String getOAuthAccessToken(boolean forceCreateAccessToken)
			throws ServerException, IOException {
		if (!forceCreateAccessToken && accessToken != null
				&& createdTime != null
				&& (((System.currentTimeMillis() - createdTime) / 1000) <= Long
				.parseLong(ServerAgentConstants
				.getAgentConfig()
				.getProperty(
						"token.regeneration.time.sec",
						"900")))) {
			return accessToken;
		}
		try {
			accessToken = getOAuth(clientId, clientSecret, refreshToken);
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
			return accessToken;
		}
		createdTime = System.currentTimeMillis();
		return accessToken;
	}

	@Override
	protected Object sendRequest(HttpClient client, HttpMethod method,String action,Object callBackData)throws IOException, ServerException, ParseException {
		try {
			Header header = new Header("user-agent", "ZohoReports " + REPORT_CLIENT_VERSION);
			method.setRequestHeader(header);
			if(domainAuthorization){
				Header authHeader = new Header("AUTHORIZATION", authtoken);
				method.setRequestHeader(authHeader);
			}
			if (isOAuth) {
				method.setRequestHeader("Authorization","Zoho-oauthtoken " + getOAuthAccessToken());
			}

			// status stays null only when a ConnectException hits an AGENTSTATUSCHECK call; that
			// skips the status handling below.
			Integer status = null;
			
			try{
				status = client.executeMethod(method);
			}catch(ConnectException connectException){
				// For AGENTSTATUSCHECK a refused connection only marks the agent status false in
				// config; any other action ends the process with status -1.
				if(action.equals("AGENTSTATUSCHECK")) {
					Properties agentProps = ServerAgentConstants.getAgentConfig();
					agentProps.setProperty(STATUS, String.valueOf(false));
					ServerAgentConstants.setAgentConfig(agentProps);
				}else{
					System.exit(-1);
				}
			}
	
			// Integer division sorts codes by class, so 404 / 100 is 4 and is handled here, while
			// 204 / 100 is 2 and is not.
			if(status != null && status / 100 != 2) {
				
					Properties agentProps = ServerAgentConstants.getAgentConfig();
					agentProps.setProperty(STATUS, String.valueOf(false));
					try{
						// Forces a new token and retries the same method once; only if the retry
						// also fails is the status marked false and the call handed to the
						// parent's sendRequest.
						if ((status != null) && (status == 401) && isOAuth) {
							// the cached token was rejected, so fetch a new one before retrying
							method.setRequestHeader("Authorization","Zoho-oauthtoken "  + getOAuthAccessToken(true));
							status = client.executeMethod(method);
							if (status / 100 != 2) {
								ServerAgentConstants.getAgentConfig().setProperty(STATUS, String.valueOf(false));
								super.sendRequest(client, method, action, callBackData);
							}
						}else if (status == 404) {
							
							try{
								JSONObject response = new JSONObject(method.getResponseBodyAsString());
								// Reads the status_code of the first entry in
								// response_status.messages.
								JSONObject message = response.getJSONObject(RESPONSE_STATUS).getJSONArray(MESSAGES).getJSONObject(0);
								String statusCode = message.getString("status_code");
								
								if("SORG111".equals(statusCode)) {
									agentProps.setProperty("MONAGENTID", "ZOHOREPORTS");
									agentProps.setProperty("AGENTUID", "ZOHOREPORTS");
									ServerAgentConstants.setAgentConfig(agentProps);
									ProbeUpdator.restartAgent();
								}else if("4007".equals(statusCode)) {
									agentProps.setProperty("MONAGENTID", "ZOHOREPORTS");
									agentProps.setProperty("AGENTUID", "ZOHOREPORTS");
									agentProps.setProperty("CUSTOMERID","");
									ServerAgentConstants.setAgentConfig(agentProps);
									ProbeUpdator.restartAgent();
								}
								// Every 404 whose body parses ends the process here, whatever the
								// code; only SORG111 and 4007 rewrite the ids first.
								System.exit(0);
							}catch (JSONException e) {
								ZDBLoggerUtil.logErrorMessage(module, "Error while sending Request : "+e.getMessage(), e);
							}
						}else if (status == 403) {
							System.exit(0);
						} else {
							super.sendRequest(client, method, action, callBackData);
						}
					}finally{
						// Saves the status=false change on any path that returns or throws;
						// System.exit skips finally blocks, which is why the SORG111 and 4007
						// branches save the config themselves.
						ServerAgentConstants.setAgentConfig(agentProps);
					}
			}
			// Reached after the status handling unless an exit or exception ends the call first.
			return handleResponse(method, action, callBackData);
		}
		finally{
			// Releases the connection on every return or exception path, including after a retry.
			method.releaseConnection();
		}
	}
}
