/*
 * Shared static helpers for the target. They read a JSON config from a storage location, a local
 * file or the argument text itself, and set the request headers for Dataprep API calls. They also
 * write timer and counter metrics as JSON lines through DPIOUtil. Small function fields drive the
 * input-reading loop and stream handling, using ZDPDemuxer, Scanner, Stream and Batch.
 */
package com.zoho.target.util;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.taptarget.storage.ZDTTStorage;
import com.zoho.taptarget.storage.ZDTTStorageUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetUtil {

    /**
     * Appends a single "s" with no other rule, so "table" becomes "tables" and "category" becomes
     * "categorys"; a null argument yields "nulls".
     */
    public static String getPluralName(String singularName) {
        return singularName + "s";
    }

    /**
     * Sets the Accept, form-encoded Content-Type, charset and OAuth headers. It must run before
     * the connection is opened, since HttpURLConnection refuses request properties once connected.
     * A null token is sent as the text "Zoho-oauthtoken null".
     */
    public static void addDataPrepConnProperty(HttpURLConnection conn, String accessToken) {
        conn.setRequestProperty("Accept", "v3+json");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("Authorization", "Zoho-oauthtoken " + accessToken);
    }

    /**
     * Reads JSON from the path; if reading fails with an IOException, it parses the path string
     * itself as JSON, so a config can be given either as a location or inline. For example
     * "{\"a\":1}" fails to open as a file and is then returned as that object. Any other failure,
     * including file content that is not valid JSON, becomes INVALID_CONFIG_PASSED.
     */
    public static JSONObject loadASJSONObject(String path) throws TargetException {
        InputStream is = null;
        try {
            // With the use.dfs system property set to true, every path goes through ZDTTStorage;
            // otherwise only paths with a scheme separator do, and the rest are opened as local
            // files.
            if (Boolean.parseBoolean(System.getProperty("use.dfs", Boolean.FALSE.toString()))) {
                ZDTTStorage zdttStorage = ZDTTStorageUtil.getZDTTStorage(path);
                is = zdttStorage.getInputStream();
            } else if (path.contains("://")) {
                is = ZDTTStorageUtil.getZDTTStorage(path).getInputStream();
            } else {
                is = new FileInputStream(path);
            }
            String jsonTxt = IOUtils.toString(is);
            return new JSONObject(jsonTxt);
        } catch (IOException ioe) {
            // Not a readable location; treat the argument itself as JSON text
            try {
                return new JSONObject(path);
            } catch (JSONException e) {
                throw new TargetException(TargetError.INVALID_CONFIG_PASSED, e);
            }
        } catch (Exception e) {
            throw new TargetException(TargetError.INVALID_CONFIG_PASSED, e);
        } finally {
            // The stream is closed on every exit path, and a failure while closing is ignored so
            // it cannot replace the result or the error already on its way out.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Writes one line of the form "INFO METRIC: {type:timer, metric, value, tags}", leaving out
     * the http_status_code and job_type tags when they are null. A JSON error, such as a NaN or
     * infinite value that org.json rejects, is logged as TIMER_ERROR instead of thrown, so a
     * metric never interrupts the caller.
     */
    public static void emitTimerMetric(String metricName, double value, String endPoint, String jobType, Integer statusCode, String status) {
        JSONObject timer = new JSONObject();
        JSONObject tags = new JSONObject();
        try {
            tags.put("endpoint", endPoint);
            if (statusCode != null) {
                tags.put("http_status_code", statusCode);
            }
            if (jobType != null) {
                tags.put("job_type", jobType);
            }
            tags.put("status", status);
            timer.put("type", "timer");
            timer.put("metric", metricName);
            timer.put("value", value);
            timer.put("tags", tags);
            DPIOUtil.writeData("INFO METRIC: " + timer.toString());
        } catch (JSONException e) {
            DPIOUtil.logError(new TargetException(TargetError.TIMER_ERROR, e).getMessage());
        }

    }

    /**
     * Uses the same line format as the timer metric, with type counter and only the endpoint and
     * optional job_type tags; JSON errors are logged as COUNTER_ERROR rather than thrown.
     */
    public static void emitCounterMetric(String metricName, double value, String endPoint, String jobType) {
        JSONObject counter = new JSONObject();
        JSONObject tags = new JSONObject();
        try {
            tags.put("endpoint", endPoint);
            if (jobType != null) {
                tags.put("job_type", jobType);
            }
            counter.put("type", "counter");
            counter.put("metric", metricName);
            counter.put("value", value);
            counter.put("tags", tags);
            DPIOUtil.writeData("INFO METRIC: " + counter.toString());
        } catch (JSONException e) {
            DPIOUtil.logError(new TargetException(TargetError.COUNTER_ERROR, e).getMessage());
        }

    }

    /**
     * Wraps the checked IOException and TargetException in a RuntimeException, so closing can be
     * passed where a Consumer is required, such as forEach over the demuxer's streams; the
     * original error stays as the cause.
     */
    public static Consumer<Stream> closeStream = (stream) -> {
        try {
            stream.closeCurrentStream();
        } catch (IOException | TargetException e) {
            throw new RuntimeException(e);
        }
    };

    /**
     * True while more stream ids are configured than streams have been created, or while input
     * lines remain. For example, with two configured names and one stream created, it stays true
     * even after the scanner is exhausted.
     */
    public static BiFunction<ZDPDemuxer, Scanner, Boolean> streamSizeCheckOrScannerHasNextLine = (demuxer, scanner) -> (demuxer.getStreams().size() < demuxer.getStreamNameVsIdMap().size() || scanner.hasNextLine());

    /**
     * Compares with batchState as the receiver, so a batch whose state is null gives false, while
     * batchState itself must not be null.
     */
    public static BiFunction<Batch, Batch.BatchState, Boolean> isBatchStateEqual = (batch, batchState) -> batchState.equals(batch.getBatchState());

    /**
     * A literal "null" in any case counts as no line, as do an empty line and the end of input.
     * The last line of the input (usually the final STATE) counts like any other.
     */
    public static BiFunction<Scanner, String, Boolean> newLineNullCheck = (scanner, newLine) -> (newLine != null && !newLine.isEmpty() && !newLine.equalsIgnoreCase("null"));

    /**
     * Returns null at end of input instead of throwing NoSuchElementException, and
     * newLineNullCheck then treats that null as no line.
     */
    public static Function<Scanner, String> getNextLine = (scanner) -> (scanner.hasNextLine() ? scanner.nextLine() : null);
}
