/*
 * HTTP helpers for talking to the remote server: requestToServer opens an HTTPS request with auth
 * headers, checks for status 200 and records a timing metric. downloadFileFromServer chains that
 * request with writeDownloadedFileInTapDirectory, which saves the body under a name taken from
 * Content-Disposition. The other methods build connections with the same headers and read
 * responses as text or JSON. Headers must be set before the response code or a stream is
 * requested, because that is when the request is sent.
 */
package com.zoho.tap.util;

import com.zoho.dpaas.storage.ZStorage;
import com.zoho.dpaas.storage.ZStorageFactory;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DataprepServerConnector {

	/**
	 * Creates a Https Connection object and initates the data fetch request to the
	 * dataprep server
	 * 
	 * @param requestUrl
	 * @param inputData
	 * @throws TapException
	 */
	public static HttpsURLConnection requestToServer(String requestUrl, JSONObject inputData, String accessToken, String method, String endPoint, int httpConnectionsTimeout) throws TapException {
		try {
			if (inputData != null && inputData.length() > 0) {
				// Starts a query string with "?", so requestUrl is expected to carry none already.
				// The JSON is URL-encoded as UTF-8 to survive as one parameter.
				requestUrl += "?input_data=" + URLEncoder.encode(inputData.toString(), "UTF-8");
			}
			URL url = new URL(requestUrl);
			// The cast means only https URLs work here. Any other scheme throws
			// ClassCastException, which is not caught.
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setDoOutput(true);

			// Setting read timeout
			httpsURLConnection.setReadTimeout(httpConnectionsTimeout);

			httpsURLConnection.setUseCaches(false);
			// With redirects off, a 3xx response is returned as is and therefore counts as a
			// failure below.
			httpsURLConnection.setInstanceFollowRedirects(false);

			// Set request method
			httpsURLConnection.setRequestMethod(method);
			
			// Adding headers and fetching the response
			addDataPrepHeaders(httpsURLConnection, accessToken);
			long startTime = System.currentTimeMillis(); // fetch starting time
			// Calling getResponseCode sends the request and waits for the status. Only the read
			// timeout applies, since no connect timeout is set.
			int status = httpsURLConnection.getResponseCode();
			long endTime = System.currentTimeMillis();
			if (status != HttpsURLConnection.HTTP_OK) {
				// The duration is in whole seconds by integer division: 1999 ms is reported as 1.
				// Any status other than 200, including other 2xx codes, is recorded as failed
				// before the exception.
				TapUtil.emitTimerMetric("http_request_duration", (endTime - startTime) / 1000, endPoint, null, status, "FAILED".toLowerCase());
				try {
					throw new TapException(TapError.SERVER_CONNECT_FAILED, new JSONObject().put("status_code", status));
				} catch (JSONException e) {
					// Reached only if the status object itself cannot be built, so the error is
					// still raised without its detail.
					throw new TapException(TapError.SERVER_CONNECT_FAILED);
				}
			}
			TapUtil.emitTimerMetric("http_request_duration", (endTime - startTime) / 1000, endPoint, null, status, "succeeded");

			return httpsURLConnection;
		}  catch(UnsupportedEncodingException e) {
			throw new TapException(TapError.ENCODING_TYPE_NOT_SUPPORTED, e);
		} catch (IOException e) {
			throw new TapException(TapError.HTTPS_CONNECTION_EXCEPTION, e);
		}
	}

	public static String writeDownloadedFileInTapDirectory(HttpsURLConnection httpsURLConnection) throws TapException {
		OutputStream outputStream = null;
		ZStorage zStorage;
		try ( InputStream responseStream = new BufferedInputStream(httpsURLConnection.getInputStream()); ){
			// Prefixing the current milliseconds keeps repeated downloads of the same file from
			// overwriting each other. A header naming "data.csv" becomes something like
			// "123_data.csv".
			String fileName = System.currentTimeMillis() + "_" + getFilenameFromContentDisposition(httpsURLConnection.getHeaderField("Content-Disposition"));
			String fileDownloadPath = TapUtil.getFileDownloadPath() + fileName;
			zStorage = ZStorageFactory.getStorageObject(fileDownloadPath, null);
			outputStream = zStorage.getOutputStream();
			IOUtils.copy(responseStream, outputStream);

		} catch (IOException e) {
			throw new TapException(TapError.INPUT_OUTPUT_STREAM_EXCEPTION, e);
		}  finally {
			// The output stream is closed here by hand, while the input stream is closed by
			// try-with-resources. A failure while closing is also reported as
			// INPUT_OUTPUT_STREAM_EXCEPTION.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					throw new TapException(TapError.INPUT_OUTPUT_STREAM_EXCEPTION, e);
				}
			}
		}
		return zStorage.toString();
	}

	private static String getFilenameFromContentDisposition(String contentDisposition) {
		// Captures the value after filename=, with or without quotes, and then drops any directory
		// part. So 'attachment; filename="dir/report.csv"' gives "report.csv". A header without
		// filename= passes through unchanged apart from that path stripping, and a null header
		// throws NullPointerException.
		return FilenameUtils.getName(contentDisposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1"));
	}
	
	/**
	 * Decodes as UTF-8. Every line, the last one included, ends with
	 * "\n".
	 */
	public static String getHttpResponseAsString(HttpURLConnection conn) throws TapException{
		try(InputStream responseStream = new BufferedInputStream(conn.getInputStream())) {
			BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
			String line = "";
			StringBuilder stringBuilder = new StringBuilder();

			// readLine strips "\r\n" as well as "\n", so CRLF line endings come back as "\n".
			while ((line = responseStreamReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			return stringBuilder.toString();
		} catch (IOException e) {
			throw new TapException(TapError.INPUT_OUTPUT_STREAM_EXCEPTION, e);
		}
	}

	/**
	 * A 2xx body is parsed as JSON, and a parse error is rethrown as an IOException. Any other
	 * status throws an IOException whose message is the error body, or the status without one.
	 */
	public static JSONObject parseResponse(HttpURLConnection connection) throws IOException, JSONException {
		int responseCode = connection.getResponseCode();
		if (responseCode >= 200 && responseCode < 300) {
            try (InputStream inputStream = connection.getInputStream()){
                return new JSONObject(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }
			
		} else {
            try (InputStream inputStream = connection.getErrorStream()){
                throw new IOException(inputStream == null ? "ResponseCode : " + responseCode : IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            }
		}
	}
	
	/**
	 * The timeout becomes the read timeout of the request, and "file_download_request" labels its
	 * timing metric. Returns the storage object's string form for the saved file.
	 */
	public static String downloadFileFromServer(String url, JSONObject inputData, String method, String accessToken, int uploadDownloadTimeout) throws TapException {
		HttpsURLConnection httpsURLConnection = requestToServer(url, inputData, accessToken,method, "file_download_request", uploadDownloadTimeout);
		return writeDownloadedFileInTapDirectory(httpsURLConnection);
	}

	/**
	 * Must run before the request is sent. Once the connection is open, setRequestProperty throws
	 * IllegalStateException. The token is sent in the Authorization header after a fixed scheme
	 * prefix.
	 */
	public static void addDataPrepHeaders(HttpURLConnection conn, String accessToken) {
		conn.setRequestProperty("Accept", "v3+json");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("charset", "utf-8");
		conn.setRequestProperty("Authorization", "Zoho-oauthtoken " + accessToken);
	}

	/**
	 * Only configures the connection with both timeouts and the auth headers. Nothing is sent
	 * until a stream or the response code is requested.
	 */
	public static HttpURLConnection getConnectionInstance(String hostUrl, String httpMethod, String accessToken, int requestTimeout) throws IOException {
		HttpURLConnection toReturn = (HttpURLConnection) new URL(hostUrl).openConnection();
		toReturn.setRequestMethod(httpMethod);
		toReturn.setConnectTimeout(requestTimeout);
		toReturn.setReadTimeout(requestTimeout);
		toReturn.setDoOutput(true);
		addDataPrepHeaders(toReturn, accessToken);
		return toReturn;
	}
}
