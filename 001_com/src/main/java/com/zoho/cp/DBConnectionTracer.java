/*
 * Reports database connection usage for the cluster data source plugins, either as on-demand text
 * or through a timer task that logs, and can mail, when usage passes a percentage threshold. The
 * plugin map, the threshold and the mail flag are static and are read once when the class loads,
 * and both the report and the monitor walk the same map. For each ClusterDSPlugin, the used count
 * is the size of its sorted trace set when tracing is on, and the plugin's in-use count otherwise.
 * The private getTraceMessage formats each plugin's traces. Nothing is monitored until
 * startDBConnectionMonitor is called.
 */
package com.zoho.cp;

import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.APIFactory;
import com.zoho.conf.Configuration;
import com.zoho.instrument.InstrumentInitializer;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnectionTracer {

    private static final Logger LOGGER = Logger.getLogger(DBConnectionTracer.class.getName());
    /**
     * Outer key is the plugin type, printed as the Node Type column. Each value maps an id to a
     * DataSourcePlugIn, and since the maps are raw, values are cast on read.
     */
    private static Map<String, Map> plugins;
    /**
     * Threshold percentage, default 75. The check is a strict greater-than, so usage of exactly
     * 75% does not count as crossing.
     */
    private static int dbConnThreshold = Configuration.getInteger("com.zoho.sas.useddbconn.threshold", 75);
    /**
     * When false, the monitor still logs each crossing but builds no mail content and sends
     * nothing.
     */
    private static boolean sendMail = Configuration.getBoolean("com.zoho.sas.useddbconn.violation.sendmail", "true");

    static {
        // Loaded once at class initialization, and both the report and the monitor iterate this
        // same map object on every call.
        plugins = DataSourceHandler.getPluginsForTracing();
    }

    /**
     * Method which fetches db connection trace info for all the data sources configured.
     */
    public static String getTraceMessageForAllDS() {

        // Each cluster plugin adds a header row and a data row, followed by either its trace block
        // or a notice that tracing is disabled.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Map> entry : plugins.entrySet()) {
            String pluginType = entry.getKey();
            Map idVsDataSourcePlugin = entry.getValue();
            if (idVsDataSourcePlugin.isEmpty()) {
                continue;
            }
            Iterator dsPlugins = idVsDataSourcePlugin.keySet().iterator();
            while (dsPlugins.hasNext()) {
                Object obj = dsPlugins.next();
                DataSourcePlugIn dsp = (DataSourcePlugIn) idVsDataSourcePlugin.get(obj);
                // Plugins that are not ClusterDSPlugin are skipped without any output.
                if (dsp instanceof ClusterDSPlugin) {
                    ClusterDSPlugin plugin = (ClusterDSPlugin) dsp;
                    String cip = "";
                    try {
                        cip = plugin.getInitProperties().getProperty("host");
                        TreeSet<TraceInfo> traceInfo = plugin.getSortedTraces();
                        int max = dsp.getMaxSize();
                        int used = 0;
                        // With tracing on, each trace in the sorted set counts as one used
                        // connection, and a null set counts as 0.
                        if (ClusterDSPlugin.ENABLE_TRACING) {
                            used = traceInfo != null ? traceInfo.size() : 0;
                        } else {
                            used = plugin.getInUseConnectionCount();
                        }
                        sb.append(String.format("%-20s :: %s :: %s :: %s %n", "Cluster/Node IP", "Node Type", "Used Connections", "Max Connections"));
                        // Field widths 16 and 15 match the lengths of the header labels "Used
                        // Connections" and "Max Connections", so the numbers line up under them.
                        sb.append(String.format("%-21s :: %1s :: %16d :: %15d %n", cip, pluginType, used, max));
                        if (ClusterDSPlugin.ENABLE_TRACING) {
                            sb.append(getTraceMessage(traceInfo, cip));
                        } else {
                            sb.append(TraceInfo.NEWLINE);
                            sb.append("Tracing is disabled for " + cip + ". Set 'com.zoho.sas.db.tracing=true' to enable it.").append(TraceInfo.NEWLINE).append(TraceInfo.NEWLINE);
                        }
                    } catch (Exception e) {
                        String msg = "Exception while fetching trace for  " + (cip.isEmpty() ? dsPlugins : cip) + " : ";
                        // A failure for one plugin is logged and the loop moves to the next one.
                        // Any rows already appended for the failing plugin stay in the report.
                        LOGGER.log(Level.INFO, msg, e);
                    }
                }
            }
        }
        // Empty when no ClusterDSPlugin is registered.
        return sb.toString();
    }

    /**
     * Used for a null or empty trace set, so the block keeps the same separator and IP line with a
     * count of 0.
     */
    private static String getDetaultTraceMessage(String clusterIP) {
        StringBuffer sb = new StringBuffer();
        sb.append("----------------------------------------------------------------------------------------------").append(com.adventnet.sas.ds.TraceInfo.NEWLINE);
        sb.append("IP: ").append(clusterIP).append(", 0 trace(s)").append(com.adventnet.sas.ds.TraceInfo.NEWLINE);
        return sb.toString();
    }

    /**
     * Detail lines are written first because the trace count in the header is only known after the
     * loop. The header, summary table and DETAILS label are then inserted in front, and a closing
     * separator is appended.
     */
    private static String getTraceMessage(TreeSet<com.zoho.cp.TraceInfo> traceInfo, String clusterIP) {

        if (traceInfo == null || traceInfo.isEmpty()) {
            return getDetaultTraceMessage(clusterIP);
        }
        int counter = 0;
        // Read once so that the summary header and every row use the same set of columns.
        boolean isInstrumentEnabled = InstrumentInitializer.instrumentEnabled;
        StringBuffer sbSummary = new StringBuffer();
        sbSummary.append("Connection Dump Summary :-").append(com.adventnet.sas.ds.TraceInfo.NEWLINE);
        if (isInstrumentEnabled) {
            sbSummary.append(String.format("%-2s | %-35s | %-30s | %-15s | %-30s | %-19s | %s %n", "#", "Metadata", "Start Time", "Duration (ms)", "Thread", "IAM_ID", "Url"));
        } else {
            sbSummary.append(String.format("%-2s | %-35s | %-30s | %-15s | %s %n", "#", "Metadata", "Start Time", "Duration (ms)", "Thread"));
        }
        StringBuffer sb = new StringBuffer();
        Iterator<com.zoho.cp.TraceInfo> traceIterator = traceInfo.iterator();
        while (traceIterator.hasNext()) {
            com.zoho.cp.TraceInfo ti = traceIterator.next();
            // Pre-increment numbers traces from 1, and the same counter fills the %02d column of
            // the summary, so the third trace shows as 03.
            sb.append(com.adventnet.sas.ds.TraceInfo.NEWLINE).append("  Trace Info ").append(++counter).append(": ").append(ti).append(com.adventnet.sas.ds.TraceInfo.NEWLINE);

            if (isInstrumentEnabled) {
                Map<String, Object> reqParams = ti.getReqParamsForDump();
                Long zuid = null;
                String url = null;
                // With no request params, zuid and url stay null, and the formatter prints "null"
                // in those columns. The casts expect IAM_ID to be a Long and URL a String.
                if (reqParams != null) {
                    zuid = (Long) reqParams.get("IAM_ID");
                    url = (String) reqParams.get("URL");
                }
                sbSummary.append(String.format("%02d | %-35s | %-30s | %-15d | %-30s | %-19d | %s %n", counter, ti.getMetaData(), ti.getStartTimeString(), ti.getDuration(), ti.getThreadName(), zuid, url));
            } else {
                sbSummary.append(String.format("%02d | %-35s | %-30s | %-15d | %s %n", counter, ti.getMetaData(), ti.getStartTimeString(), ti.getDuration(), ti.getThreadName()));
            }
        }
        StringBuffer sbPrefix = new StringBuffer();
        sbPrefix.append("----------------------------------------------------------------------------------------------").append(com.adventnet.sas.ds.TraceInfo.NEWLINE);
        // After the loop, counter equals the number of traces in the set.
        sbPrefix.append("IP: ").append(clusterIP).append(", ").append(counter).append(" trace(s)").append(com.adventnet.sas.ds.TraceInfo.NEWLINE);

        sbPrefix.append(com.adventnet.sas.ds.TraceInfo.NEWLINE).append(sbSummary).append(com.adventnet.sas.ds.TraceInfo.NEWLINE).append("DETAILS").append(com.adventnet.sas.ds.TraceInfo.NEWLINE);
        // Inserting at position 0 puts the header and summary ahead of the detail lines already in
        // sb.
        sb.insert(0, sbPrefix);
        sb.append("----------------------------------------------------------------------------------------------").append(com.adventnet.sas.ds.TraceInfo.NEWLINE).append(com.adventnet.sas.ds.TraceInfo.NEWLINE);

        return sb.toString();
    }

    /**
     * Returns null, after logging, if reading the host or the traces throws, so callers must
     * handle null.
     */
    public static String getTraceMessage(ClusterDSPlugin dsp) {
        String cip = "";
        try {
            cip = dsp.getInitProperties().getProperty("host");
            TreeSet<TraceInfo> traceInfo = dsp.getSortedTraces();
            return getTraceMessage(traceInfo, cip);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while fetching connection traces for plugin ", e);
        }
        return null;
    }

    /**
     * Each run scans every cluster plugin, logs each one above the threshold, and sends one
     * combined mail per run only if at least one crossed and sendMail is true.
     */
    private static class DBConnectionMonitor extends java.util.TimerTask {

        @Override
        public void run() {
            boolean isCrossed = false;
            try {

                // The summary text is built on every run, even when no mail ends up being sent.
                StringBuilder mailSummary = new StringBuilder("Used database connections crossed threshold (> ");
                mailSummary.append(dbConnThreshold).append("%)").append(com.adventnet.sas.ds.TraceInfo.NEWLINE);

                final String userName = GridService.USERNAME;
                final String localServerAddress = APIFactory.getGridRemote().getLocalServerAddress();
                // The user@address form identifies this server in both the log line and the mail.
                String localIP = userName + "@" + localServerAddress;

                mailSummary.append("Application Server : ").append(localIP).append(com.adventnet.sas.ds.TraceInfo.NEWLINE);
                if (GridService.appServerGroupName != null) {
                    mailSummary.append("Group name : ").append(GridService.appServerGroupName).append(com.adventnet.sas.ds.TraceInfo.NEWLINE);
                }
                mailSummary.append(com.adventnet.sas.ds.TraceInfo.NEWLINE);
                StringBuilder mailContent = new StringBuilder();
                for (Map.Entry<String, Map> entry : plugins.entrySet()) {
                    String pluginType = entry.getKey();
                    Map idVsDataSourcePlugin = entry.getValue();
                    if (idVsDataSourcePlugin.isEmpty()) {
                        continue;
                    }
                    Iterator dsPlugins = idVsDataSourcePlugin.keySet().iterator();
                    while (dsPlugins.hasNext()) {
                        Object obj = dsPlugins.next();
                        DataSourcePlugIn dsp = (DataSourcePlugIn) idVsDataSourcePlugin.get(obj);
                        if (dsp instanceof ClusterDSPlugin) {
                            ClusterDSPlugin plugin = (ClusterDSPlugin) dsp;
                            TreeSet<TraceInfo> traceInfo = plugin.getSortedTraces();
                            // Unlike the report method, there is no per-plugin catch here, so an
                            // exception from any plugin ends the whole run.
                            String cip = dsp.getInitProperties().getProperty("host");
                            int max = dsp.getMaxSize();
                            int used = 0;
                            if (ClusterDSPlugin.ENABLE_TRACING) {
                                used = traceInfo != null ? traceInfo.size() : 0;
                            } else {
                                used = plugin.getInUseConnectionCount();
                            }
                            // Integer division truncates the percentage. Used 76 of max 100 gives
                            // 76, which is over 75. Used 151 of max 200 gives 75 (from 75.5),
                            // which is not over.
                            int usedConnectionInPercentage = (used * 100) / (max);
                            if (usedConnectionInPercentage > dbConnThreshold) {
                                String logMessage = "Used database connections crossed threshold (AppServer: "+localIP+", Cluster IP: "+cip+", Used: "+used+", Threshold: "+dbConnThreshold+"%, Max: "+max+")";
                                LOGGER.log(Level.INFO, logMessage);
                                isCrossed = true;
                                if (sendMail) {

                                    mailContent.append(String.format("%-20s :: %s :: %s :: %s %n", "Cluster/Node IP", "Node Type", "Used Connections", "Max Connections"));
                                    mailContent.append(String.format("%-20s :: %1s :: %16d :: %15d %n", cip, pluginType, used, max));
                                    if (ClusterDSPlugin.ENABLE_TRACING) {
                                        mailContent.append(getTraceMessage(traceInfo, cip));
                                    } else {
                                        mailContent.append(TraceInfo.NEWLINE);
                                        mailContent.append("Tracing is disabled. Set 'com.zoho.sas.db.tracing=true' to enable it.");
                                    }
                                    mailContent.append(TraceInfo.NEWLINE);
                                }
                            }
                        }
                    }
                }
                // The mail body is the summary followed by the per-plugin blocks of every plugin
                // that crossed.
                if (isCrossed && sendMail) {
                    mailSummary.append(mailContent).append(TraceInfo.NEWLINE);
                    sendDBConnIntimationMail(mailSummary.toString());
                }
            } catch (Exception e) {
                // Catching everything keeps the Timer thread alive, because an exception escaping
                // run would cancel the Timer and stop all later runs.
                LOGGER.log(Level.INFO, "Exception in db connection monitor ", e);
            }
        }

        private void sendDBConnIntimationMail(String content) throws Exception {
            // A value from Configuration wins, with the provisioning configuration value as the
            // default for both the recipient and the sender.
            String to = Configuration.getString("zoho-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id"));
            String from = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
            String subject = "Used database connections crossed threshold!!";
            // Mail failures propagate to the catch in run.
            AuditMonitorTask.sendPlainTextMail(content, subject, to, from);
        }
    }

    /**
     * Every call creates a new Timer thread and task, so calling it twice runs two monitors.
     */
    public static void startDBConnectionMonitor() {
        try {
            // The interval is in minutes and comes from a system property, default 10, giving
            // 600000 ms. The first run starts 1 second after scheduling. new Timer(String) makes a
            // non-daemon thread.
            long period = Long.getLong("com.zoho.sas.useddbconncnt.violation.mailinterval", 10L) * 60 * 1000;
            java.util.Timer timer = new java.util.Timer("DBConnectionMonitor");
            DBConnectionMonitor dbc = new DBConnectionMonitor();
            timer.scheduleAtFixedRate(dbc, 1000, period);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while starting db connection monitor : {0}", e);
        }
    }
}
