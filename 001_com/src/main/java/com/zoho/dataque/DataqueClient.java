package com.zoho.dataque;

import com.adventnet.sas.ds.SASThreadLocal;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Static HTTP client for the event server. Each call opens its own connection and returns the
 * reply body as a string.
 */
public class DataqueClient {
    private static final Logger LOGGER =
            Logger.getLogger(DataqueClient.class.getName());

    /**
     * 
     * This method will be used to append the metaInfo to the json object 
     *
     * @param jsonMeta : JSONObject, contains the events meta details
     * @throws Exception : throws while fetching the userName or login id from 
     * thread  
     */
    private static void appendMetaInfo(JSONObject jsonMeta) throws Exception {
        String schemaName = SASThreadLocal.getSchemaName();

        // The key joins schema name and user id with "_", so schema "db1" and user 42 give
        // "db1_42".
        jsonMeta.put(DataqueConstants.ENQUEUE_DATA_KEY,
                schemaName + "_" + SASThreadLocal.getUserId());
        jsonMeta.put(DataqueConstants.ENQUEUE_DATA_TIMESTAMP,
                System.currentTimeMillis());
        jsonMeta.put(DataqueConstants.ENQUEUE_DATA_SCHEMA_NAME, schemaName);
        jsonMeta.put(DataqueConstants.ENQUEUE_DATA_SOURCE_CLUSTER,
                SASThreadLocal.getClusterIp());
        jsonMeta.put(DataqueConstants.ENQUEUE_DATA_SOURCE_LOGIN,
                SASThreadLocal.getUserId());

    }

    /**
     * This method will be used to produce the event to the dataque 
     * Event server using the HTTPUrlConnection
     *
     * @param   jsonData    : JSONObject, contains the events meta and data details
     * @param topicName String, topic to which the event is produced; the
     * default topic is used when null
     * @param sharedBy String, login name the event is shared by
     * @return the ack offset returned by the server
     * @throws Exception,if an IO or NULL pointer exception occurs
     */
    protected static int produceEvent(JSONObject jsonData,
            String topicName, String sharedBy) throws Exception {
        JSONObject resobj = null;
        int ackOffset;
        // A null topic falls back to the configured default topic.
        String topicNameStr = (topicName != null) ? topicName
                : DataqueConstants.ENQUEUE_SERVER_TOPIC;

        // Builds domain/sharedBy/produceEvent/topic. sharedBy and topic are inserted unencoded, so
        // a '/' in either changes the path.
        String urlStr = DataqueConstants.ENQUEUE_SERVER_DOMAIN + "/"
                + sharedBy
                + DataqueConstants.ENQUEUE_SERVER_PRODUCE
                + topicNameStr;
        // postRequest also returns the body of non-200 replies, so that body is parsed here too.
        // org.json throws if it is not JSON or has no "ackOffset" key, and the cast fails if the
        // value is not an Integer.
        resobj = new JSONObject(postRequest(urlStr, jsonData));
        ackOffset = (resobj != null) ? (Integer) resobj.get("ackOffset") : null;
        return ackOffset;
    }

    protected static JSONObject ackEvent(int ackOffset, String topicName, String sharedBy)
            throws Exception {
        JSONObject resobj = null;
        String topicNameStr = (topicName != null) ? topicName
                : DataqueConstants.ENQUEUE_SERVER_TOPIC;
        // The path ends in topic/offset, so offset 42 on the default topic gives
        // .../ackEvent/TestTopic/42.
        String urlStr = DataqueConstants.ENQUEUE_SERVER_DOMAIN + "/"
                + sharedBy 
                + DataqueConstants.ENQUEUE_SERVER_ACK +
                topicNameStr+"/"+ackOffset;
        resobj = new JSONObject(postRequest(urlStr, null));
        return resobj;
    }

    protected static JSONObject consumeEvent(Long lastSeenAck, String topicName, int records, String sharedBy)
            throws Exception {
        JSONObject resobj = null;

        String topicNameStr = (topicName != null) ? topicName
                : DataqueConstants.ENQUEUE_SERVER_TOPIC;

        // The path ends in topic/records/lastSeenAck. A null lastSeenAck is written as the text
        // "null".
        String urlStr = DataqueConstants.ENQUEUE_SERVER_DOMAIN + "/"
                + sharedBy
                + DataqueConstants.ENQUEUE_SERVER_CONSUME +
                topicNameStr + "/" + records + "/" + lastSeenAck;
        resobj = new JSONObject(postRequest(urlStr, null));
        return resobj;
    }

    /**
     * This method will be used make a post request for the event publish
     * to the dataque Event server
     *
     * @param urlStr : String , Formed based the operation to be done
     * @param eventData : JSONObject, contains the json which is to be published
     * @throws Exception,if an IO or NULL pointer exception occurs
     */
    private static String postRequest(String urlStr, JSONObject eventData)
            throws Exception {

        HttpURLConnection httpURLConnection = null;
        StringBuilder sb = new StringBuilder();
        int responseCode;

        LOGGER.fine("URL String in postRequest :: " + urlStr);
        LOGGER.fine("eventData in postRequest :: " + ((eventData != null) ? eventData.toString() : "ACK_EVENT"));

        try {
            httpURLConnection = (HttpURLConnection) new URL(urlStr)
                    .openConnection();
            httpURLConnection.setRequestProperty("connection", "keep-alive");
            // Requesting output makes HttpURLConnection send a POST. The stream is opened even
            // with no data, so ack and consume post an empty body.
            httpURLConnection.setDoOutput(true);
            try (OutputStream os1 = httpURLConnection.getOutputStream()) {
                if (eventData != null) {
                    os1.write(eventData.toString().getBytes());
                }
            }
            // The request is sent here. Any code other than 200, including other 2xx codes, is
            // logged and its error body is returned to the caller rather than thrown.
            responseCode = httpURLConnection.getResponseCode();
            if (responseCode != 200) {
                LOGGER.severe(
                        "DataqueUtil:: Internal error occured with Dataque server, Response code :: "
                                + responseCode);
                // getErrorStream can return null. The reader then fails, the catch below logs it,
                // and whatever was read so far, possibly an empty string, is returned.
                try (InputStreamReader isr1 = new InputStreamReader(
                        httpURLConnection.getErrorStream());
                        BufferedReader br1 = new BufferedReader(isr1);) {
                    String line = null;
                    while ((line = br1.readLine()) != null) {
                        // Lines are joined without separators.
                        sb.append(line);
                    }
                    LOGGER.severe("DataqueUtil:: ErrorStream:" + sb.toString());
                } catch (Exception exp) {
                    LOGGER.severe("DataqueUtil:: Error occured while reading the errorstream from dataque" 
                            );
                }
            } else {
                try (InputStream response = httpURLConnection
                        .getInputStream();
                        BufferedReader rd1 = new BufferedReader(
                                new InputStreamReader(response));) {
                    String line = "";
                    while ((line = rd1.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (Exception exp) {
                    // On a 200 reply, read failures go to the caller instead of being swallowed.
                    throw exp;
                }
            }
        } catch (Exception exp) {
            // Thrown to the upper level caller
            throw exp;
        }
        LOGGER.fine("Response is :: + " + sb.toString());
        return sb.toString();
    }

}
