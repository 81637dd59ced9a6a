// Stand-in for the analytics client library's ReportClient, over commons-httpclient 3.1:
// OAuth token from {zoho.iam.ticket.url}/oauth/v2/token, the /api/<owner>/<db>[/<table>] URIs,
// CSV import in batches and database copy.
package com.adventnet.zoho.client.report;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONObject;

public class ReportClient {

	protected String clientId;
	protected String clientSecret;
	protected String refreshToken;
	protected String authtoken;
	protected boolean isOAuth = false;
	protected boolean domainAuthorization = false;

	private String reportServerURL;
	private int connectionTimeOut = 0;
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private String oauthToken;

	public ReportClient(String authtoken) {
		this.authtoken = authtoken;
	}

	public ReportClient(String clientId, String clientSecret, String refreshToken) throws Exception {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
		this.isOAuth = refreshToken != null;
	}

	public void setReportServerURL(String reportServerURL) {
		this.reportServerURL = reportServerURL;
	}

	public void setConnectionTimeOut(int connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public void setProxy(String host, int port, String user, String password, String proxyType) {
		this.proxyHost = host;
		this.proxyPort = port;
		this.proxyUser = user;
		this.proxyPassword = password;
	}

	public String getURI(String ownerEmail, String dbName) {
		return reportServerURL + "/api/" + encode(ownerEmail) + "/" + encode(dbName);
	}

	public String getURI(String ownerEmail, String dbName, String tableName) {
		return getURI(ownerEmail, dbName) + "/" + encode(tableName);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	protected HttpClient getClient(String uri) {
		HttpClient client = new HttpClient();
		if (connectionTimeOut > 0) {
			client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeOut);
		}
		if (proxyHost != null && !proxyHost.isEmpty()) {
			client.getHostConfiguration().setProxy(proxyHost, proxyPort);
			if (proxyUser != null && !proxyUser.isEmpty()) {
				client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUser, proxyPassword));
			}
		}
		return client;
	}

	/** Runs the method; a status other than 2xx becomes a ServerException. */
	protected Object sendRequest(HttpClient client, HttpMethod method, String action, Object callBackData) throws IOException, ServerException, ParseException {
		try {
			if (isOAuth) {
				if (oauthToken == null) {
					oauthToken = getOAuth(clientId, clientSecret, refreshToken);
				}
				method.setRequestHeader("Authorization", "Zoho-oauthtoken " + oauthToken);
			} else if (authtoken != null) {
				method.setRequestHeader("Authorization", "Zoho-authtoken " + authtoken);
			}
			int status = client.executeMethod(method);
			if (status / 100 != 2) {
				throw new ServerException(status, method.getResponseBodyAsString());
			}
			return handleResponse(method, action, callBackData);
		} finally {
			method.releaseConnection();
		}
	}

	protected Object handleResponse(HttpMethod method, String action, Object callBackData) throws IOException, ParseException {
		return method.getResponseBodyAsString();
	}

	/** Trades the refresh token for an access token; a reply without one throws JSONException. */
	public String getOAuth(String clientId, String clientSecret, String refreshToken) throws ServerException, IOException {
		PostMethod post = new PostMethod(System.getProperty("zoho.iam.ticket.url") + "/oauth/v2/token");
		post.addParameter("refresh_token", refreshToken);
		post.addParameter("client_id", clientId);
		post.addParameter("client_secret", clientSecret);
		post.addParameter("grant_type", "refresh_token");
		try {
			int status = getClient(null).executeMethod(post);
			String body = post.getResponseBodyAsString();
			if (status / 100 != 2) {
				throw new ServerException(status, body);
			}
			return new JSONObject(body).getString("access_token");
		} finally {
			post.releaseConnection();
		}
	}

	/**
	 * Sends the CSV file in parts of batchSize rows, each with the header row; the first part
	 * uses importType, the following ones APPEND.
	 */
	public Object importDataInBatches(String tableURI, String importType, File csvFile, Map params, int batchSize) throws IOException, ServerException, ParseException {
		List<Object> results = new ArrayList<>();
		CSVFormat format = CSVFormat.DEFAULT.builder().setRecordSeparator("\n").get();
		try (Reader reader = new FileReader(csvFile, StandardCharsets.UTF_8)) {
			List<CSVRecord> batch = new ArrayList<>();
			CSVRecord header = null;
			for (CSVRecord record : format.parse(reader)) {
				if (header == null) {
					header = record;
					continue;
				}
				batch.add(record);
				if (batch.size() == batchSize) {
					results.add(importBatch(tableURI, results.isEmpty() ? importType : "APPEND", csvFile.getName(), header, batch, params, format));
					batch.clear();
				}
			}
			if (!batch.isEmpty() || results.isEmpty()) {
				results.add(importBatch(tableURI, results.isEmpty() ? importType : "APPEND", csvFile.getName(), header, batch, params, format));
			}
		}
		return results;
	}

	private Object importBatch(String tableURI, String importType, String fileName, CSVRecord header, List<CSVRecord> rows, Map params, CSVFormat format) throws IOException, ServerException, ParseException {
		StringWriter csv = new StringWriter();
		try (CSVPrinter printer = new CSVPrinter(csv, format)) {
			if (header != null) {
				printer.printRecord(header.values());
			}
			for (CSVRecord row : rows) {
				printer.printRecord(row.values());
			}
		}
		PostMethod post = new PostMethod(ReportClientHelper.checkAndAppendQMark(tableURI)
				+ "&ZOHO_ACTION=IMPORT&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0");
		List<Part> parts = new ArrayList<>();
		parts.add(new StringPart("ZOHO_IMPORT_TYPE", importType, "UTF-8"));
		for (Object key : params.keySet()) {
			if (params.get(key) != null && !"ZOHO_IMPORT_TYPE".equals(key)) {
				parts.add(new StringPart(String.valueOf(key), String.valueOf(params.get(key)), "UTF-8"));
			}
		}
		parts.add(new FilePart("ZOHO_FILE", new ByteArrayPartSource(fileName, csv.toString().getBytes(StandardCharsets.UTF_8))));
		post.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), post.getParams()));
		return sendRequest(getClient(tableURI), post, "IMPORT", null);
	}

	/** Copies a database; returns the server's reply. */
	public Object copyDatabase(String dbURI, Map config) throws IOException, ServerException, ParseException {
		PostMethod post = new PostMethod(ReportClientHelper.checkAndAppendQMark(dbURI)
				+ "&ZOHO_ACTION=COPYDATABASE&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0");
		for (Object key : config.keySet()) {
			post.addParameter(String.valueOf(key), String.valueOf(config.get(key)));
		}
		return sendRequest(getClient(dbURI), post, "COPYDATABASE", null);
	}
}
