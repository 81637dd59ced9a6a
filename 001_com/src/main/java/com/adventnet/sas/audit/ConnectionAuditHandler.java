/*
 * Reacts to a data source running out of managed connections, acting fully only on the first
 * failure of a burst. handleNoManagedConnection removes the trace and warning text from the
 * plugin's properties, logs the rest with the password masked, and counts failures per plugin in
 * errorMap. The count resets after ten quiet minutes. On a count of one it logs the trace; in
 * production it also writes the trace to a per-host file and runs a copy script. If enabled, it
 * then mails the configured recipients through AuditMonitorTask.sendPlainTextMail. Later failures
 * in the same burst only raise the count.
 */
package com.adventnet.sas.audit;

import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.APIFactory;
import com.zoho.conf.Configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConnectionAuditHandler {

    private static final Logger LOGGER = Logger.getLogger(ConnectionAuditHandler.class.getName());
    /**
     * Maps each DataSourcePlugIn to its ErrorDetail. Because the map is concurrent, putIfAbsent
     * leaves exactly one detail per plugin even when several threads fail together.
     */
    private static Map errorMap = new ConcurrentHashMap();
    /**
     * The %s is filled with the host plus the dbflag text, giving one log file per cluster or
     * node.
     */
    private static final String NO_MANAGED_CONNECTIONS_LOG_FILE = System.getProperty("user.home") + File.separator + "dad" + File.separator + "AdventNet" + File.separator + "Sas" + File.separator + "bin" + File.separator + "db-connection-%s.log";
    public static final String MI_COPY_FILES_SCRIPT_FILE = System.getProperty("user.home") + File.separator + "dad" + File.separator + "AdventNet" + File.separator + "Sas" + File.separator + "bin" + File.separator + "mi_copy_files.sh";
    /**
     * These addresses start null. While both recipient fields are null or empty, sendMail ends up
     * sending nothing.
     */
    public static String fromZohoMailID = null;
    public static String zohoMailID = null;
    public static String zorroMailID = null;
    /**
     * Read once when the class loads, so changing the setting affects the mail body only after a
     * restart.
     */
    private static final Boolean ENABLE_TRACING = Configuration.getBoolean("com.zoho.sas.db.tracing","false");

    public static boolean handleNoManagedConnection(DataSourcePlugIn plugin) throws Exception {
        Properties prop = plugin.getInitProperties();

        // remove takes trace and warning out of the plugin's own properties. This keeps them out
        // of the logged string below, and a later call sees them only if they are set again.
        String trace = (String) prop.remove("trace");
        String warningMessage = (String) prop.remove("warning");
        String propsLogMessage = prop.toString();
        boolean isMailSent = false;
        String msg;
        String password = prop.getProperty("password");
        // Masks every occurrence of the password text in the log string only; the properties
        // themselves still hold the password.
        if (password != null && !password.isEmpty()) {
            propsLogMessage = propsLogMessage.replace(password, "**%**");
        }

        msg = "handleNoManagedConnection called with: " + propsLogMessage;
        LOGGER.info(msg);

        String ip = prop.getProperty("host") + prop.getProperty("dbflag", "");
        errorMap.putIfAbsent(plugin, new ErrorDetail());
        ErrorDetail detail = (ErrorDetail) errorMap.get(plugin);
        long time = System.currentTimeMillis();
        // The ten minutes are measured from the last failure, because prevErrorTime is updated on
        // every call. Failures at minutes 0, 5 and 12 give counts 1, 2 and 3 with one mail. A
        // failure at minute 23, eleven minutes after the last, resets the count to 0 and
        // increments it to 1, so a new dump and mail follow.
        if (detail.prevErrorTime + (10 * 60 * 1000) < time) {
            String logMessage = "setting NoManagedConnection errCount of " + ip + " to " + 0;
            LOGGER.info(logMessage);
            detail.errCount.set(0);
        }

        detail.prevErrorTime = time;
        long count = detail.errCount.incrementAndGet();
        if (count == 1) {
            LOGGER.severe("Dumping Data Cluster Connection leak traces ...");
            LOGGER.severe(trace);
            if(Configuration.getBoolean("production", "true")) {
                dumpTraceToFile(trace, ip);
                copyFilesForMI();
            }
        }

        // Exceptions from sendMail are caught and logged here, and isMailSent is set true once the
        // send has been attempted.
        if (count == 1 && Configuration.getBoolean("com.adventnet.sas.nomanagedconnections.sendemail", "true")) {
            try {
                LOGGER.info("Sending mail.... NoManagedConnection errcount of " + ip + " is " + count);
                sendMail(ip, warningMessage, trace);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while sending DB connection exhaustion mail..", e);
            }
            isMailSent = true;
        } else {
            LOGGER.info("Not sending mail.... Just increment NoManagedConnection errcount of " + ip + " to " + count);
        }
        return isMailSent;
    }

    private static void copyFilesForMI() throws Exception {

       // When the restart flag is true, the script is skipped.
       if (Configuration.getBoolean("com.adventnet.sas.nomanagedconnections.restart", "false") == true) {
            return;
        }

        Process p = null;
        // waitFor blocks the calling thread until the script exits; the exit code is only logged.
        p = Runtime.getRuntime().exec("sh " + MI_COPY_FILES_SCRIPT_FILE);
        int exitCode = p.waitFor();
        LOGGER.info("Executed mi_copy_files.sh. Exit code:" + exitCode);
    }

    private static void dumpTraceToFile(String trace, String clusterIp) {
        // FileWriter without append overwrites the previous dump for the same host. Write errors
        // are logged and not rethrown.
        String fileName = String.format(NO_MANAGED_CONNECTIONS_LOG_FILE, clusterIp);
        String logMsg = "";
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName))) {
            bw.write(trace == null ? "" : trace);
            logMsg = "Dumped the connection vs trace info in " + fileName;
            LOGGER.info(logMsg);
        } catch (IOException e) {
            logMsg = "Exception occurred while dumping the connection vs trace info in " + fileName;
            LOGGER.log(Level.INFO, logMsg, e);
        }
    }

    private static void sendMail(String clusterIP, String warningMessage, String trace) throws Exception {
        String localIP = GridService.USERNAME + "@" + APIFactory.getGridRemote().getLocalServerAddress();
        StringBuilder sb = new StringBuilder();
        sb.append("Database connections exhausted!\n\n");
        sb.append("Application Server: ").append(localIP).append("\n");
        if (GridService.appServerGroupName != null) {
            sb.append("Group name : ").append(GridService.appServerGroupName).append("\n");
        }
        sb.append("Cluster / Node IP   : ").append(clusterIP).append("\n\n");

        if (!ENABLE_TRACING) {
            sb.append("Tracing is disabled. Set 'com.zoho.sas.db.tracing=true' to enable it.\n\n");
        } else if (trace != null) {
            if (warningMessage != null && !warningMessage.isEmpty()) {
                sb.append("WARNING : ").append(warningMessage).append("\n\n");
            }
            sb.append(trace);
        }

        String message = sb.toString();
        String subject = "DB Connections exhausted";
        // Joins the non-empty recipients with commas. When none remain the string is empty, and
        // sendPlainTextMail logs and skips the send.
        String toAddresses = Stream.of(zohoMailID, zorroMailID).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining(","));
        AuditMonitorTask.sendPlainTextMail(message, subject, toAddresses, fromZohoMailID);
    }

    private static class ErrorDetail {

        AtomicLong errCount;
        long prevErrorTime;

        /**
         * Setting prevErrorTime to the creation time stops the first call from triggering the
         * reset, so the count goes from 0 to 1.
         */
        public ErrorDetail() {
            errCount = new AtomicLong(0);
            prevErrorTime = System.currentTimeMillis();
        }
    }
}
