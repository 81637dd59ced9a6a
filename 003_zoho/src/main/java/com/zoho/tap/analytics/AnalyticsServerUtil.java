package com.zoho.tap.analytics;

import com.zoho.dpaas.storage.ZStorage;
import com.zoho.dpaas.storage.ZStorageFactory;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.util.TapUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides helper utilities while make a connection to zoho
 * analytics server.
 * 
 *
 */
public class AnalyticsServerUtil {

	/**
	 * This method is make a connection to given request url, method and access
	 * token.
	 * 
	 * @param requestUrl     {@link String} url to make connection.
	 * @param method         {@link String} GET or POST.
	 * @param accessToken
	 * @param endPoint       {@link String} name used for the timer metric.
	 * @param requestTimeOut {@link Integer}
	 * @return {@link HttpURLConnection}
	 * @throws IOException
	 * @throws TapException
	 */
	public static HttpURLConnection requestToServer(String requestUrl, String method, String accessToken, String endPoint, int requestTimeOut) throws IOException, TapException {

		URL url = new URL(requestUrl);

		long startTime	=	0;
		long endTime	=	0;
		HttpURLConnection httpsURLConnection = (HttpURLConnection) url.openConnection();

		httpsURLConnection.setDoOutput(true);
		httpsURLConnection.setUseCaches(false);
		// Redirects are not followed, so a 3xx reply is handled as a non-200 error.
		httpsURLConnection.setInstanceFollowRedirects(false);
		httpsURLConnection.setRequestMethod(method);
		httpsURLConnection.setReadTimeout(requestTimeOut);

		addAnalyticsConnProperty(httpsURLConnection, accessToken);

		// getResponseCode sends the request. The timed span ends when the status arrives and does
		// not include reading the body.
		startTime	=	System.currentTimeMillis();
		int status = httpsURLConnection.getResponseCode();
		endTime		=	System.currentTimeMillis();

		// Only 200 is success. Any other status, 201 and 204 included, throws
		// ANALYTICS_IMPORT_SERVER_ERROR with the status and error body as meta.
		if (status == HttpURLConnection.HTTP_OK) {
			// Integer division reports whole seconds, so 1999 ms is sent as 1.
			TapUtil.emitTimerMetric("http_request_duration", (endTime - startTime) / 1000, endPoint, null, status, "succeeded");
			return httpsURLConnection;
		}

		TapUtil.emitTimerMetric("http_request_duration", (endTime - startTime) / 1000, endPoint, null, status, "FAILED".toLowerCase());
		try {
			JSONObject error = new JSONObject();
			error.put("status_code", status);
			try (InputStream errorStream = httpsURLConnection.getErrorStream()) {
				error.put("response", errorStream == null ? "" : IOUtils.toString(errorStream, StandardCharsets.UTF_8));
			}
			throw new TapException(TapError.ANALYTICS_IMPORT_SERVER_ERROR, error);
		} catch (JSONException e) {
			throw new TapException(TapError.ANALYTICS_IMPORT_SERVER_ERROR);
		}
	}

	/**
	 * @param httpsURLConnection
	 */
	public static String writeDownloadedFileInTapDirectory(HttpURLConnection httpsURLConnection) throws IOException {
		// The millisecond prefix keeps repeated downloads of the same file name apart, e.g.
		// "<millis>_Sales.csv".
		String fileName = System.currentTimeMillis() + "_"
				+ getFilenameFromContentDisposition(httpsURLConnection.getHeaderField("Content-Disposition"));
		String fileDownloadPath = TapUtil.getFileDownloadPath() + fileName;
		ZStorage zStorage = ZStorageFactory.getStorageObject(fileDownloadPath, null);
		OutputStream outputStream = null;
		try (InputStream responseStream = new BufferedInputStream(httpsURLConnection.getInputStream())) {
			outputStream = zStorage.getOutputStream();

			IOUtils.copy(responseStream, outputStream);
		} finally {
			// Closed in finally so the storage stream is released even when the copy throws. This
			// runs after the response stream has closed.
			if (outputStream != null) {
				outputStream.close();
			}
		}
		// The caller passes this string back to ZStorageFactory.getStorageObject to read and later
		// delete the file, so it must work as a storage path.
		return zStorage.toString();
	}

	/**
	 * This methods returns the response of {@link HttpURLConnection} as {@link String}
	 * 
	 * @param conn
	 * @return
	 * @throws IOException
	 */
	public static String getHttpResponseAsString(HttpURLConnection conn) throws IOException {
		InputStream responseStream = new BufferedInputStream(conn.getInputStream());

		String line = "";

		StringBuilder stringBuilder = new StringBuilder();

		// InputStreamReader without a charset decodes with the platform default. Each line gets
		// "\n" appended, so "\r\n" endings become "\n" and the result ends with a newline.
		try (BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream))) {
			while ((line = responseStreamReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * This method Downloads a file from the given URL , then stores it on the tap's
	 * temp directory.
	 * 
	 * @param url             {@link String}
	 *                        @param method {@link String}
	 *                        @param accessToken {@link String}
	 * @param requestTimeOut  {@link Integer}
	 * @return {@link String} File Path.
	 * @throws TapException 
	 */
	public static String downloadFileFromServer(String url, String method, String accessToken, int requestTimeOut) throws TapException {
		try {
			HttpURLConnection httpsURLConnection = requestToServer(url, method, accessToken, "file_download_request", requestTimeOut);

			return writeDownloadedFileInTapDirectory(httpsURLConnection);
		} catch (IOException e) {
			throw new TapException(TapError.ANALYTICS_IMPORT_CONNECTION_ERROR, e);
		}

	}

	/**
	 * This method is to add Analytics connection property on the given
	 * {@link HttpURLConnection}.
	 * 
	 * @param conn        {@link HttpURLConnection} to add connection property.
	 * @param accessToken oauth token for the verification.
	 */
	public static void addAnalyticsConnProperty(HttpURLConnection conn, String accessToken) {
		conn.setRequestProperty("Authorization", "Zoho-oauthtoken " + accessToken); // No I18N
	}

	/**
	 * Case-insensitive; 'attachment; filename="Sales.csv"' gives "Sales.csv". If nothing matches,
	 * the whole header value is kept. getName then drops any directory part.
	 */
	private static String getFilenameFromContentDisposition(String contentDisposition) {
		return FilenameUtils.getName(contentDisposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1"));
	}

}
