/*
 * Extends the library ReportClient with one shared, lazily built instance whose credentials and
 * optional proxy come from the communication utility's system properties. Each action method
 * passes its action name to processRequest, which builds the POST through addParamsAndHeaders and
 * hands it to the inherited sendRequest. That call leads back to the overridden handleResponse,
 * which reads the reply by action name. The result is either a map of response headers, or a map
 * holding both the headers and the body text.
 */
package com.zoho.agent.CommunicationUtil;

import com.adventnet.zoho.client.report.ParseException;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class ZRAgentReportClient extends ReportClient
{
	private static volatile ZRAgentReportClient agentReportClient = null;
	public static String module = "AGENT";
	/**
	 * Bound when the class loads, so every request here goes through the same utility instance
	 * that the rest of the agent uses.
	 */
	private static ZRAgentCommunicationUtil agentCommunicationUtil = ZRAgentCommunicationUtil.getInstance();

	/**
	 * Double-checked locking on the volatile field means only one thread builds the client. The
	 * instance is published only after its proxy is set, so other threads never see a
	 * half-configured client.
	 */
	public static ZRAgentReportClient getInstance()
	  throws Exception
	{
		if (agentReportClient == null)
			synchronized (ZRAgentReportClient.class) {
				if (agentReportClient == null)
				{
					String clientId = agentCommunicationUtil.getClientID();
					String clientSecret = agentCommunicationUtil.getClientSecret();
					String refreshToken = agentCommunicationUtil.getRefreshToken();

					EUMLog.log(module, "[ get instance ] - called : " + clientId);
					ZRAgentReportClient reportClient = new ZRAgentReportClient(clientId, clientSecret, refreshToken);

					HashMap<String, String> proxyDetails = agentCommunicationUtil.getProxyDetails();
					if (proxyDetails != null)
					{
						// proxyPort must parse as an integer, otherwise NumberFormatException is
						// thrown and no instance is stored, so the next call tries again.
						reportClient.setProxy(proxyDetails.get("proxyHost"), Integer.parseInt(proxyDetails.get("proxyPort")), proxyDetails.get("proxyUser"), proxyDetails.get("proxyPwd"), "BOTH");
						EUMLog.log(module, "[ Set Proxy ] - Host : " + proxyDetails.get("proxyHost") + " " + Integer.parseInt(proxyDetails.get("proxyPort")) + " " + proxyDetails.get("proxyUser"));
					}
					agentReportClient = reportClient;
				}
			}
		return agentReportClient;
	}

	public ZRAgentReportClient(String clientId, String clientSecret, String refreshToken)
	  throws Exception
	{
		super(clientId, clientSecret, refreshToken);
	}

	public HashMap registerAgent(String tableURI, Map paramValues, NameValuePair[] headerValues)
	  throws IOException, ServerException, ParseException {
		return processRequest(tableURI, paramValues, headerValues, "REGISTERAGENT", getResponseType("REGISTERAGENT"));
	}

	public HashMap getDmsDomains(String tableURI, Map paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException
	{
		return processRequest(tableURI, paramValues, headerValues, "DMSDOMAIN", getResponseType("DMSDOMAIN"));
	}

	public HashMap configDataReceiver(String tableURI, Map paramValues, NameValuePair[] headerValues)
	  throws IOException, ServerException, ParseException
	{
		return processRequest(tableURI, paramValues, headerValues, "CONFIGDATARECEIVER", getResponseType("CONFIGDATARECEIVER"));
	}

	public HashMap agentStatusCheck(String tableURI, Map paramValues, NameValuePair[] headerValues)
	  throws IOException, ServerException, ParseException
	{
		return processRequest(tableURI, paramValues, headerValues, "AGENTSTATUSCHECK", getResponseType("AGENTSTATUSCHECK"));
	}

	public HashMap taskDataSender(String tableURI, Map paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException
	{
		return processRequest(tableURI, paramValues, headerValues, "TASKDATASENDER", getResponseType("TASKDATASENDER"));
	}

	public HashMap updateDownloader(String tableURI, Map paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException
	{
		return processRequest(tableURI, paramValues, headerValues, "UPDATEDOWNLOADER", getResponseType("UPDATEDOWNLOADER"));
	}

	/**
	 * The response type becomes the output-format query parameter. The action string controls
	 * which branch of handleResponse runs, so the two must match the constants there.
	 */
	public HashMap processRequest(String tableURI, Map paramValues, NameValuePair[] headerValues, String action, String responseType) throws IOException, ServerException, ParseException
	{
		EUMLog.log(module, "[ Processing Request ] - " + action);
		HttpClient client = getClient(tableURI);
		HttpMethod meth = agentCommunicationUtil.addParamsAndHeaders(tableURI, responseType, paramValues, headerValues);

		// The cast assumes handleResponse returns a HashMap or null for this action.
		return (HashMap)sendRequest(client, meth, action, null);
	}

	public HashMap logFileUploader(String tableURI, Map paramValues, NameValuePair[] headerValues, File logFile)
	  throws IOException, ServerException, ParseException
	{
		EUMLog.log(module, "[ Processing Request ] - Log Flie Uploader");
		HttpClient client = getClient(tableURI);
		// The log file goes in as the multipart file argument, so it is sent under the part name
		// ZIP_FILE together with the params as string parts.
		HttpMethod meth = (PostMethod)agentCommunicationUtil.addParamsAndHeaders(tableURI, getResponseType("LOGFILEUPLOADER"), paramValues, headerValues, logFile);

		return (HashMap)sendRequest(client, meth, "LOGFILEUPLOADER", null);
	}

	/**
	 * REGISTERAGENT, TASKDATASENDER, LOGFILEUPLOADER and UPDATEDOWNLOADER return only headers.
	 * CONFIGDATARECEIVER and AGENTSTATUSCHECK also return the body. Any other action, such as
	 * DMSDOMAIN, is passed to the library's handler. Any exception is logged and null is returned,
	 * so callers must check for null.
	 */
	@Override
	protected Object handleResponse(HttpMethod method, String action, Object callBackData) throws IOException, ParseException {
		try {
			if ("REGISTERAGENT".equals(action)) {
				return getHeaders(method);
			}
			if ("CONFIGDATARECEIVER".equals(action)) {
				return getResponseAsMap(method);
			}
			if ("AGENTSTATUSCHECK".equals(action)) {
				return getResponseAsMap(method);
			}
			if ("TASKDATASENDER".equals(action)) {
				return getHeaders(method);
			}
			if ("LOGFILEUPLOADER".equals(action)) {
				return getHeaders(method);
			}
			if ("UPDATEDOWNLOADER".equals(action)) {
				return getHeaders(method);
			}
			return super.handleResponse(method, action, callBackData);
		} catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}

	/**
	 * Header names are used as map keys, so when a response repeats a header only the last value
	 * is kept.
	 */
	public Map getHeaders(HttpMethod method) {
		HashMap headerMap = new HashMap();
		Header[] headers = method.getResponseHeaders();

		for (Header header : headers) {
			headerMap.put(header.getName(), header.getValue());
		}
		return headerMap;
	}

	public String getResponseString(HttpMethod method) throws Exception {
		return method.getResponseBodyAsString();
	}

	/**
	 * The result holds the header map under RESPONSEHEADER and the raw body text under
	 * RESPONSESTRING.
	 */
	public Map getResponseAsMap(HttpMethod method) throws Exception {
		HashMap resMap = new HashMap();
		HashMap resHeaderMap = (HashMap)getHeaders(method);
		String resString = getResponseString(method);

		resMap.put("RESPONSEHEADER", resHeaderMap);
		resMap.put("RESPONSESTRING", resString);
		return resMap;
	}

	/**
	 * Ignores the action and always returns "XML" for every request.
	 */
	public String getResponseType(String action)
	{
		return "XML";
	}
}
