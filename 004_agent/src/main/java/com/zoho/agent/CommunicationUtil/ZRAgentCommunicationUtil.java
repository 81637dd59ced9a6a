/*
 * Reads the agent's connection settings (credentials, server address, proxy, agent ID) from JVM
 * system properties and turns a URL, parameter map, header array and optional file into a
 * ready-to-send Commons HttpClient POST. Callers reach it through the shared instance from
 * getInstance. The report client calls addParamsAndHeaders for every request. That method first
 * appends the fixed query parameters via addQueryParams, then sets headers, then chooses a
 * multipart body when a file exists or plain form parameters otherwise.
 */
package com.zoho.agent.CommunicationUtil;

import com.adventnet.zoho.client.report.ReportClientHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;

public class ZRAgentCommunicationUtil
{
	/**
	 * Action names; the report client passes the same literal strings when it sends a request and
	 * when it routes the response.
	 */
	public static final String UPDATEDOWNLOADER = "UPDATEDOWNLOADER";
	public static final String LOGFILEUPLOADER = "LOGFILEUPLOADER";
	public static final String TASKDATASENDER = "TASKDATASENDER";
	public static final String AGENTSTATUSCHECK = "AGENTSTATUSCHECK";
	public static final String CONFIGDATARECEIVER = "CONFIGDATARECEIVER";
	public static final String REGISTERAGENT = "REGISTERAGENT";
	public static final String DMSDOMAIN = "DMSDOMAIN";
	private static final String API_VERSION = "1.0";
	private static ZRAgentCommunicationUtil agentCommUtil = null;

	/**
	 * Lazily creates one shared instance on the first call; there is no locking around the null
	 * check.
	 */
	public static ZRAgentCommunicationUtil getInstance()
	{
		if(agentCommUtil == null)
		{
			agentCommUtil = new ZRAgentCommunicationUtil();
		}
		return agentCommUtil;
	}

	public String getRefreshToken()
	{
		return System.getProperty("REFRESHTOKEN") != null ? System.getProperty("REFRESHTOKEN").trim() : null;
	}

	public String getClientID()
	{
		return System.getProperty("CLIENTID") != null ? System.getProperty("CLIENTID").trim() : null;
	}

	public String getClientSecret()
	{
		return System.getProperty("CLIENTSECRET") != null ? System.getProperty("CLIENTSECRET").trim() : null;
	}

	/**
	 * Only a value equal to "true" after trimming, ignoring case, enables the proxy; for example "
	 * TRUE " gives true, while "yes" or a missing property gives false.
	 */
	public Boolean isProxyNeeded()
	{
		return System.getProperty("PROXY") != null ? System.getProperty("PROXY").trim().equalsIgnoreCase("true") : false;
	}

	public String getServerURL()
	{
		String host = System.getProperty("HOST").trim();
		String port = System.getProperty("PORT").trim();
		String protocol = System.getProperty("PROTOCOL").trim();

		return protocol + "://" + host + ":" + port;
	}

	/**
	 * Returns null when no proxy is configured; otherwise unset properties default to empty
	 * strings and the port to "80", which the report client later parses as an integer.
	 */
	public HashMap<String, String> getProxyDetails()
	{
		HashMap<String, String> proxyDetails = null;
		if(isProxyNeeded())
		{
			proxyDetails = new HashMap<>();
			proxyDetails.put("proxyHost", System.getProperty("PROXY_HOST", ""));
			proxyDetails.put("proxyPort", System.getProperty("PROXY_PORT", "80"));
			proxyDetails.put("proxyUser", System.getProperty("PROXY_USERNAME", ""));
			proxyDetails.put("proxyPwd", System.getProperty("PROXY_PASSWORD", ""));

			return proxyDetails;
		}
		return null;
	}

	public String getAgentID()
	{
		return System.getProperty("AGENTID") != null ? System.getProperty("AGENTID").trim() : null;
	}

	public HttpMethod addParamsAndHeaders(String url, String exportFormat, Map params, NameValuePair[] nameValueHeader)
	  throws IOException
	{
		return addParamsAndHeaders(url, exportFormat, params, nameValueHeader, null);
	}

	/**
	 * When zipFile is null or does not exist on disk, the same params are sent as ordinary form
	 * parameters instead of a multipart body.
	 */
	public HttpMethod addParamsAndHeaders(String url, String exportFormat, Map params, NameValuePair[] nameValueHeader, File zipFile)
	  throws IOException
	{
		url = addQueryParams(url, exportFormat);
		PostMethod meth = new PostMethod(url);
		// Cookies from responses are ignored, so no session state is carried between requests.
		meth.getParams().setCookiePolicy("ignoreCookies");

		if (nameValueHeader != null) {
			for (int i = 0; i < nameValueHeader.length; i++) {
				meth.setRequestHeader(nameValueHeader[i].getName(), nameValueHeader[i].getValue());
			}
		}

		if ((zipFile != null) && (zipFile.exists())) {
			ArrayList part = new ArrayList();

			if (params != null) {
				Iterator ite = params.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry ent = (Map.Entry)ite.next();
					Object value = ent.getValue();

					// A List value becomes one part per element, all under the same key; a null
					// element is sent as the text "null" through String.valueOf.
					if ((value instanceof List)) {
						List valList = (List)value;
						int valueCount = valList.size();
						for (int i = 0; i < valueCount; i++)
							part.add(new StringPart(String.valueOf(ent.getKey()), String.valueOf(valList.get(i)), "UTF-8"));
					}
					else {
						// A null scalar value is dropped entirely rather than sent as an empty
						// part.
						if (value == null) continue;
						part.add(new StringPart(String.valueOf(ent.getKey()), String.valueOf(value), "UTF-8"));
					}
				}
			}

			// The file is always added last, under the fixed part name ZIP_FILE, whatever the file
			// actually contains.
			part.add(new FilePart("ZIP_FILE", zipFile));

			Part[] partArray = new Part[part.size()];
			partArray = (Part[])part.toArray(partArray);

			// The multipart entity takes its settings from the method's params, so the cookie
			// policy set above applies to it as well.
			meth.setRequestEntity(new MultipartRequestEntity(partArray, meth.getParams()));
		}
		else if (params != null) {
			Iterator ite = params.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry ent = (Map.Entry)ite.next();
				Object value = ent.getValue();
				if ((value instanceof List)) {
					List valList = (List)value;
					int valueCount = valList.size();
					for (int i = 0; i < valueCount; i++)
						meth.addParameter(String.valueOf(ent.getKey()), String.valueOf(valList.get(i)));
				}
				else {
					if (value == null) continue;
					meth.addParameter(String.valueOf(ent.getKey()), String.valueOf(value));
				}
			}
		}

		return meth;
	}

	protected String addQueryParams(String url, String exportFormat) throws IOException {
		url = ReportClientHelper.checkAndAppendQMark(url);
		// The output format is URL-encoded and the API version is fixed; for example exportFormat
		// "XML" ends the URL with "&ZOHO_OUTPUT_FORMAT=XML&ZOHO_API_VERSION=1.0".
		url = url + "&ZOHO_ERROR_FORMAT=XML&ZOHO_OUTPUT_FORMAT=" + encodeQueryValue(exportFormat) + "&ZOHO_API_VERSION=" + API_VERSION;
		return url;
	}

	private String encodeQueryValue(String value) throws URIException {
		return URIUtil.encodeWithinQuery(value, "UTF-8");
	}

	public void postRegistrationActions(HashMap header, String agentuid)
	{}
}
