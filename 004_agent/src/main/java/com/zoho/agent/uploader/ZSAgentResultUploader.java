/*
 * Uploads a file through one of two HTTP routes and then creates a dataset from the resulting
 * upload id. uploadCSVFile drives the flow. uploadFile picks the streamed upload when
 * use.zoho.sync is true and falls back to the multipart import if that throws.
 * pollForUploadCompletion then checks the upload record until its status is 1, and
 * createDatasetRequest posts the dataset request through sendRequestToService. Every request
 * builds its address from getBasePath, and most take their OAuth token from the shared client.
 * Failures are turned into ZRAgentException by getException.
 */
package com.zoho.agent.uploader;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.streamline.ZSAgentClient;
import com.zoho.agent.credential.DataSinkCredential;
import com.zoho.agent.credential.ZSCredential;
import com.zoho.agent.datasource.sql.util.CSVWriter;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.intrface.AgentTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ZSAgentResultUploader implements AgentResultUploader {

    public static final String URL = "url";
    public static final String HOST = "host";

    public static ZSAgentClient zsAgentClient = null;

    /**
     * Creates the client on the first call, keeps it in the public static field, and returns that
     * same instance on every later call.
     */
    public static ZSAgentClient getZsAgentClient() throws Exception {
        if (zsAgentClient == null) {
            zsAgentClient = ZSAgentClient.getInstance();
        }
        return zsAgentClient;
    }

    /**
     * Steps must run in this order: upload, wait for status 1, then create the dataset with that
     * upload id. Any exception is logged and rethrown as CSV_UPLOAD_ERROR, as CSVUpload does.
     */
    @Override
    public void uploadCSVFile(AgentTask agentTask, DataSinkCredential dataSinkCredential, File fileObj, CSVWriter csvWriter, Map<String, String> params) {
        ZSCredential credentialObj = new ZSCredential(dataSinkCredential.getMap());
        try {
            String uploadId = uploadFile(agentTask, fileObj);

            // This loop runs after either upload route, so it polls again even when the streamed
            // upload has already polled. It ends only when a poll returns true or throws.
            boolean isUploadComplete = pollForUploadCompletion(uploadId);
            // Polling loop to check file upload status
            while (!isUploadComplete) {
                Thread.sleep(1000); // Wait for 1 seconds before polling again
                isUploadComplete = pollForUploadCompletion(uploadId);
            }
            createDatasetRequest(params, uploadId);
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
            // String.valueOf turns a null message into the text "null", so the replace call never
            // sees null.
            throw new ZRAgentException(ZRAgentErrorCodes.CSV_UPLOAD_ERROR, new Object[] {String.valueOf(e.getMessage()).replace(",", "")}, e);
        }
    }

    public static String getZohoSyncUploadURL() {
        return ServerAgentConstants.getAgentConfig().getProperty("upload_path");
    }

    public static String uploadFile(AgentTask agentTask, File fileObj) throws Exception {
        // The flag defaults to "false" when the property is absent, so the multipart import is the
        // default route.
        String useZohoSync = ServerAgentConstants.getAgentConfig().getProperty("use.zoho.sync", "false");

        if (Boolean.parseBoolean(useZohoSync)) {
            try {
                return uploadFileToZohoSync(agentTask, fileObj);
            } catch (Exception e) {
                // If the streamed upload throws anything, including a failed status or a missing
                // header, the file is sent again through the multipart import.
                return uploadFileToDataPrep(agentTask, fileObj);
            }
        } else {
            return uploadFileToDataPrep(agentTask, fileObj);
        }

    }

    /**
     * Sends the raw file as the request body and returns the id from the x-uploadid response
     * header. It polls until the upload is complete before returning, unless a poll fails with an
     * IOException; the id is then returned all the same.
     */
    private static String uploadFileToZohoSync(AgentTask agentTask, File fileObj) throws Exception {
        URL url = null;
        String uploadId = null;

        url = new URL(getZohoSyncUploadURL());
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setRequestMethod("POST");
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true); // indicates POST method
        // sets the general request property
        httpConn.setRequestProperty("Connection", "Keep-Alive");
        httpConn.setRequestProperty("Cache-Control", "no-cache"); // sets the general ZService property
        httpConn.setRequestProperty("Content-Type", "text/csv"); // sets the ZService property to specify the entity of the request
        httpConn.setRequestProperty("x-streammode", "1"); // enable stream mode
        // The upload-id header is built from the task id, for example "agent_" plus task 42 gives
        // "agent_42". The id actually used afterwards comes from the x-uploadid response header.
        httpConn.setRequestProperty("upload-id", "agent_" + agentTask.getTaskMessage().getTaskId());
        httpConn.setRequestProperty("Content-Length", String.valueOf(fileObj.length()));
        httpConn.setRequestProperty("entity_type", "0");
        httpConn.setRequestProperty("portalName", ServerAgentConstants.getAgentConfig().getProperty("portal_name"));
        httpConn.setRequestProperty("filename", fileObj.getName());
        httpConn.setRequestProperty("x-service", ServerAgentConstants.getAgentConfig().getProperty("upload_service_name"));
        httpConn.setRequestProperty("input_data", new JSONObject().put("entity_type", 0).toString());
        httpConn.setRequestProperty("extension", "." + FilenameUtils.getExtension(fileObj.getName()));
        httpConn.setRequestProperty("Authorization", "Zoho-oauthtoken " + getZsAgentClient().getOAuthAccessToken());

        DataOutputStream dataOutputStream = new DataOutputStream(httpConn.getOutputStream());
        // The whole file is read into memory before it is written, so memory use grows with the
        // file size. Content-Length above is taken from the same file's length.
        byte[] bytes = Files.readAllBytes(fileObj.toPath());
        try {
            dataOutputStream.write(bytes);
        } finally {
            dataOutputStream.close();
        }
        EUMLog.log("AGENT", "CONNECTION STARTED");
        int status = httpConn.getResponseCode();
        EUMLog.log("AGENT", "RESPONSE CODE : " + status);

        if (status == HttpURLConnection.HTTP_OK) {
            String response = getHttpResponseAsString(httpConn);
            // Only the first value of the x-uploadid header is used.
            uploadId = httpConn.getHeaderFields().get("x-uploadid").get(0);
            httpConn.disconnect();
            // checking for pending state
            try {
                boolean isUploadComplete = pollForUploadCompletion(uploadId);

                // Polling loop to check file upload status
                while (!isUploadComplete) {
                    Thread.sleep(1000); // Wait for 1 second before polling again
                    isUploadComplete = pollForUploadCompletion(uploadId);
                }
            } catch (IOException e) {
                // The file is already uploaded, so it is not sent again through the fallback.
                ZDBLoggerUtil.logErrorMessage(e);
            }
        } else {
            // Any status other than 200 fails here and is caught by uploadFile, which then falls
            // back to the multipart import.
            throw getException(httpConn.getURL().toString(), status, null);
        }
        return uploadId;
    }

    public static String getFileExtension(String filePath) throws URISyntaxException {
        // Spaces are swapped for underscores because the URI constructor rejects them. For
        // example, "my file.csv" becomes "my_file.csv" and gives "csv". A query after "?" is not
        // part of getPath, so it never affects the extension.
        URI uri = new URI(filePath.replaceAll(" ", "_"));
        String path = uri.getPath();
        return FilenameUtils.getExtension(path);
    }

    private static String uploadFileToDataPrep(AgentTask agentTask, File fileObj) throws Exception {
        // A new client is made for each call, and the finally block shuts down its connection
        // manager.
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(getBasePath() + "uploads/import");
        request.setHeader("Authorization", "Zoho-oauthtoken " + getZsAgentClient().getOAuthAccessToken());
        request.setHeader("Accept", "v3+json");
        HttpParams params = new BasicHttpParams();
        // When the task has a project parameter, input_data is
        // {"entity_type":1,"entity_id":<project>}. Otherwise it is {"entity_type":0}.
        String projectId = agentTask.getTaskMessage().getParam("project");
        if (projectId != null) {
            params.setParameter("input_data", new JSONObject().put("entity_type", 1).put("entity_id", projectId));
        } else {
            params.setParameter("input_data", new JSONObject().put("entity_type", 0));
        }

        request.setParams(params); // Attach the parameters
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("filename", new FileBody(fileObj));
        // The same input_data JSON is also sent as a multipart form part, next to the file part
        // named "filename".
        entity.addPart("input_data", new StringBody(params.getParameter("input_data").toString(), StandardCharsets.UTF_8));
        request.setEntity(entity);
        try {
            HttpResponse response = client.execute(request);
            try {
                HttpEntity httpEntity = response.getEntity();
                // The id is read from upload.id in the JSON reply, whatever the HTTP status is. A
                // reply without that field fails in this block.
                String responseString = EntityUtils.toString(httpEntity, "UTF-8");
                JSONObject jsonObject = new JSONObject(responseString);
                JSONObject uploadDetails = jsonObject.getJSONObject("upload");
                return uploadDetails.get("id").toString();
            } catch (Exception e) {
                // Only failures in reading or parsing the reply are wrapped, with status -1 so
                // that no status code is added. An exception from execute itself passes through
                // unwrapped.
                throw getException(request.getURI().toURL().toString(), -1, e);
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }


    /**
     * Sends one GET for the upload record and returns true when its status is 1 and false while it
     * is 0. Any other status, or a non-200 reply, throws IOException. The connection is cast to
     * HttpsURLConnection, so host.url must be https.
     */
    public static boolean pollForUploadCompletion(String uploadId) throws Exception {

        URL url = null;

        // Each poll opens a new connection to base path + "uploads/<id>".
        url = new URL(getBasePath() + "uploads/" + uploadId);
        HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

        // sets the general request property
        httpConn.setUseCaches(false);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("GET");
        addDataPrepConnProperty(httpConn);

        int status = httpConn.getResponseCode();
        int fileUploadStatus = -1; // Default status is unknown

        if (status == HttpURLConnection.HTTP_OK) {
            String response = getHttpResponseAsString(httpConn);
            JSONObject jsonObject = new JSONObject(response);
            JSONObject uploadDetails = jsonObject.getJSONObject("upload");
            fileUploadStatus = uploadDetails.getInt("status");
            httpConn.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }

        if (fileUploadStatus == 1) {

            return true;
        } else if (fileUploadStatus == 0) {
            return false;
        } else {
            throw new IOException("Upload failed with status: " + fileUploadStatus);
        }

    }

    public String createDatasetRequest(Map<String, String> params, String uploadId) throws Exception {
        // ZOHO_INPUT_DATA must hold a JSON object text. For example, {"name":"t"} is sent as
        // {"name":"t","upload_id":"<id>"}.
        JSONObject inputData = new JSONObject(params.get("ZOHO_INPUT_DATA"));
        inputData.put("upload_id", uploadId);
        // create dataset
        return sendRequestToService(getBasePath() + "datasets/create", inputData, "POST");
    }

    /**
     * Shared by the poll GET and by sendRequestToService. The form-encoded Content-Type matches
     * the "input_data=" body that sendRequestToService writes.
     */
    public static void addDataPrepConnProperty(HttpURLConnection httpConn) throws Exception {
        httpConn.setRequestProperty("Accept", "v3+json");
        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpConn.setRequestProperty("charset", "utf-8");
        httpConn.setRequestProperty("Authorization", "Zoho-oauthtoken " + getZsAgentClient().getOAuthAccessToken());
    }

    /**
     * Each line gets a trailing "\n", including the last one. The bytes are decoded with the
     * platform default charset, because no charset is given to the reader.
     */
    public static String getHttpResponseAsString(HttpURLConnection connection) throws IOException {
        InputStream responseStream = new BufferedInputStream(connection.getInputStream());
        String line = "";
        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream))) {
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        }
        return stringBuilder.toString();
    }

    public static String getBasePath() {
        // Reads three config properties. For example, host.url "H", portal_name "P" and scope_name
        // "S" give "H/workspace/P/S/". The trailing slash lets callers append paths such as
        // "uploads/import".
        return ServerAgentConstants.getAgentConfig().getProperty("host.url") + "/workspace/" + ServerAgentConstants.getAgentConfig().getProperty("portal_name") + "/" + ServerAgentConstants.getAgentConfig().getProperty("scope_name") + "/";
    }

    @Override
    public String sendRequestToService(String urlPath, JSONObject inputData, String requestMethod) throws Exception {
        URL url = new URL(urlPath);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setDoOutput(true);
        // Redirects are not followed, so a 3xx reply falls outside the 2xx range below and throws.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(requestMethod);
        addDataPrepConnProperty(conn);
        conn.setUseCaches(false);

        // A body is written only when inputData has keys. It is sent as "input_data=" followed
        // by the URL-encoded JSON string.
        if (inputData != null && inputData.length() > 0) {
            String urlParameters = "input_data=" + URLEncoder.encode(inputData.toString(), "UTF-8");
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                wr.write(postData);
            }
        }

        int status = conn.getResponseCode();
        // Any 2xx status counts as success and returns the body as text. All other statuses throw
        // with the status code in the message.
        if (status >= 200 && status <= 299) {
            String response = getHttpResponseAsString(conn);
            conn.disconnect();
            return response;
        } else {
            throw getException(urlPath, status, null);
        }
    }

    public static ZRAgentException getException(String url, int status, Throwable throwable) {
        // For example, url U with status 404 gives "Error Occured while trying to connect :
        // U\nStatus Error Code : 404". Status -1 leaves out the second line.
        StringBuilder errorMsg = new StringBuilder("Error Occured while trying to connect : ");
        errorMsg.append(url);
        if (status != -1) {
            errorMsg.append("\nStatus Error Code : ");
            errorMsg.append(status);
        }

        if (throwable != null) {
            return new ZRAgentException(ZRAgentErrorCodes.WHILE_REQUEST_TO_SERVICE_EXCEPTION, new Object[]{errorMsg}, throwable);
        }

        return new ZRAgentException(ZRAgentErrorCodes.WHILE_REQUEST_TO_SERVICE_EXCEPTION, new Object[]{errorMsg}, null);

    }
}
