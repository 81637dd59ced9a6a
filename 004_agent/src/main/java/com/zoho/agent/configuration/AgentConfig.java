/*
 * Obtains the keys needed to copy a reporting database, then performs the copy, using plain HTTP
 * GET requests. copyDataBase drives the chain. getCopyDBKey asks the report server for an IAM URL
 * through getIAMUrl, passes that URL to getAuthToken, and hands the token to getDBKey. Token and
 * URL replies are read as properties text, while the key reply is parsed as XML by parseXML. Each
 * fetch helper opens one GetMethod and releases its connection in a finally block.
 */
package com.zoho.agent.configuration;

import com.adventnet.zoho.client.report.ReportClient;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;

public class AgentConfig {
	/**
	 * Resolved against the process working directory, e.g. ./conf/sdp-config.xml where the
	 * separator is a slash.
	 */
	public static final String SDP_CONFIG_XML_LOCATION = "."+ File.separator+"conf"+File.separator+"sdp-config.xml";
    /**
     * The working directory plus a separator; FileUtil.getCSVFileName prefixes every CSV path with
     * it.
     */
    public static final  String SERVER_HOME = "."+File.separator;
    
    
    /**
     * Returns the AUTHTOKEN property only when the reply's RESULT parses as true, ignoring case. A
     * missing RESULT, a non-200 reply or a blank URL all give null, while HTTP and I/O errors
     * propagate.
     */
    public static String getAuthToken(String accountURL, String emailOrUser, String password) throws HttpException, IOException {
		String atKey = null;
		String atKeyURL = accountURL + "/apiauthtoken/nb/create?SCOPE=ZROP/reportsapi&EMAIL_ID=" + URLEncoder.encode(emailOrUser) + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");
		Properties atkProps = requestFromServer(atKeyURL);
		boolean isATKeyReceived = atkProps != null && Boolean.parseBoolean(atkProps.getProperty("RESULT"));
		if (isATKeyReceived) {
			atKey = atkProps.getProperty("AUTHTOKEN");
		} else if (atkProps != null) {
			atkProps.getProperty("CAUSE");
		}
		return atKey;
	}
	
	/**
	 * Returns null for a null or blank URL or for any status other than 200; otherwise returns the
	 * body loaded as properties. Exceptions propagate after the connection is released.
	 */
	private static Properties requestFromServer(String url) throws HttpException, IOException {
		GetMethod method = null;
		InputStream is = null;
		Properties toReturn = null;
		try {
			if ((url != null) && (!(url.trim().equals("")))) {
				method = new GetMethod(url);
				HttpClient httpclient = new HttpClient();
				int respCode = httpclient.executeMethod(method);
				if (respCode == 200) {
					is = method.getResponseBodyAsStream();
					toReturn = new Properties();
					toReturn.load(is);
				}
			}
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		return toReturn;
	}
	
	
	/**
	 * Reads the text of the first copydbkey element. Every failure is logged and yields null,
	 * including a non-200 reply, which leaves the document null, and a reply without that element.
	 */
	public static String getDBKey(String zropURL, String emailOrUser, String authKey) {
		String dbKey = null;
		try {
			String dbKeyURL = zropURL + "/api/" + URLEncoder.encode(emailOrUser) + "/" + URLEncoder.encode("ME ServiceDesk Plus Analytics", "UTF-8") + "?ZOHO_ACTION=GETCOPYDBKEY&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&authtoken=" + URLEncoder.encode(authKey) + "&ZOHO_API_VERSION=1.0";
			Document doc = getXMLResponseForURL(dbKeyURL);
			dbKey = doc.getElementsByTagName("copydbkey").item(0).getTextContent();
		} catch (Exception ex) {
			ZDBLoggerUtil.logErrorMessage(ex);
		}
		return dbKey;
	}
	
	private static Document getXMLResponseForURL(String url) throws Exception {
		GetMethod method = null;
		InputStream is = null;
		Document doc = null;
		try {
			if ((url != null) && (!(url.trim().equals("")))) {
				method = new GetMethod(url);
				HttpClient httpclient = new HttpClient();
				int respCode = httpclient.executeMethod(method);
				if (respCode == 200) {
					is = method.getResponseBodyAsStream();
					doc = parseXML(is);
				}
			}
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		return doc;
	}
	
	private static Document parseXML(InputStream stream) throws Exception {
		DocumentBuilderFactory objDocumentBuilderFactory = null;
		DocumentBuilder objDocumentBuilder = null;
		Document doc = null;
		try {
			objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations so external entities are never resolved
			objDocumentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Entity references stay as reference nodes instead of being replaced by their text.
			objDocumentBuilderFactory.setExpandEntityReferences(false);
			objDocumentBuilder = objDocumentBuilderFactory.newDocumentBuilder();
			doc = objDocumentBuilder.parse(stream);
		} catch (Exception ex) {
			throw ex;
		}
		return doc;
	}
	
	/**
	 * The order is required: the IAM URL comes from the report server's utility endpoint, the
	 * token is requested from that IAM URL, and only then is the key fetched from the report
	 * server.
	 */
	private static String getCopyDBKey(String url) throws Exception
	{
		String iamUrl = getIAMUrl(url+"/ZROPUtility?ZROP_ACTION=getIAMURL");
		String authToken = getAuthToken(iamUrl, "analytics-user@mail.example", "PASSWORD_PLACEHOLDER");
		return AgentConfig.getDBKey(url, "analytics-user@mail.example",authToken);
	}
	
	/**
	 * Does nothing unless appName equals SDP, ignoring case. The client authenticates with the
	 * caller's token, while the copy key is obtained with a separate token inside getCopyDBKey.
	 */
	public static void copyDataBase(String appName, String dbName, String emailId, String authToken, String zrUrl) throws Exception
	{
		if("SDP".equalsIgnoreCase(appName))
		{	
		
			ReportClient reportClient = new ReportClient(authToken);
			reportClient.setReportServerURL(zrUrl);
			HashMap config = new HashMap<String, Object>();
			config.put("ZOHO_COPY_DB_KEY", getCopyDBKey(zrUrl));
			config.put("ZOHO_DATABASE_NAME", dbName);
			config.put("ZOHO_DATABASE_DESC", "ME ServiceDesk Plus Analytics reporting database providing insightful reports and dashboards.");
			config.put("ZOHO_COPY_WITHDATA", Boolean.valueOf(false));
			config.put("ZOHO_CREATEDBYSERVICE", "zdbintegsdp");
			config.put("DBNAME", dbName);
			String dbID = null;
			dbID = reportClient.copyDatabase(reportClient.getURI("analytics-user@mail.example", "ME ServiceDesk Plus Analytics").toString(), config).toString();
		}
	}
	
	
	/**
	 * Unlike the other fetch helpers, this one catches and only logs every exception, and it also
	 * closes the body stream. Returns the message property of a 200 reply, or null on a blank URL,
	 * another status, a failure or a missing property.
	 */
	public static String getIAMUrl(String url) {
		GetMethod method = null;
		InputStream is = null;
		Properties toReturn = null;
		try {
			if ((url != null) && (!(url.trim().equals("")))) {
				method = new GetMethod(url);
				HttpClient httpclient = new HttpClient();
				int respCode = httpclient.executeMethod(method);
				if (respCode == 200) {
					is = method.getResponseBodyAsStream();
					toReturn = new Properties();
					toReturn.load(is);
				}
			}
		} catch (Exception ex) {
			ZDBLoggerUtil.logErrorMessage(ex);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ZDBLoggerUtil.logErrorMessage(ex);
				}
			}
		}
		return toReturn == null ? null : toReturn.getProperty("message");
	}
}
