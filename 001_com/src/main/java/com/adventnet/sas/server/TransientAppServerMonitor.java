/*
 * Watches database health from three timer threads, which start when the class is initialised
 * because the eagerly built singleton's constructor calls start. The heartbeat task runs a
 * configured query and, on success, stamps lastDbCheckTime. The hang-check task reads that
 * volatile stamp and, once it is older than three minutes, aborts connections to the main data
 * source and the main cluster. A third task opens a connection every minute and hands it to
 * Propagator.checkAndProcess. Each task has its own Timer, so a heartbeat stuck inside a hung
 * query does not stop the hang check from running.
 */
package com.adventnet.sas.server;

import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;

import java.sql.Connection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransientAppServerMonitor {
    private static final Logger LOGGER = Logger.getLogger(TransientAppServerMonitor.class.getName());

    private static final String CHECK_IF_DB_HANGING_QUERY_KEY = "com.adventnet.sas.server.TransientAppServerMonitor.checkIfDbHanging";

    /**
     * Zero means no heartbeat has succeeded yet, and the hang check then does nothing.
     */
    private static volatile long lastDbCheckTime = 0L;

    private static final long HANG_THRESHOLD_IN_MILLIS = TimeUnit.MINUTES.toMillis(3);

    private static Timer dbHangCheckTimer = null;
    private static Timer heartBeatTimer = null;

    private static Timer processPropagatorTimer = null;

    private static final TransientAppServerMonitor MONITOR = new TransientAppServerMonitor();

    private TransientAppServerMonitor() {
        //Prevent outside instantiation
        start();
    }

    public static TransientAppServerMonitor getInstance() {
        return MONITOR;
    }

    private void start() {
        dbHangCheckTimer = new Timer("DBHangCheck");
        heartBeatTimer = new Timer("HeartBeat");
        processPropagatorTimer = new Timer("ProcessPropagator");

        // Both values are in seconds and default to 30, so with the defaults the first heartbeat
        // and hang check run 30000 ms after start and then every 30000 ms. Fixed-rate scheduling
        // runs late executions back to back to catch up.
        int interval = Configuration.getInteger("transient.appserver.monitor.interval.seconds", 30);
        int delay    = Configuration.getInteger("transient.appserver.monitor.delay.seconds", 30);

        LOGGER.log(Level.INFO,"TransientAppServerMonitor startup delay in seconds: {0}", delay);
        LOGGER.log(Level.INFO,"TransientAppServerMonitor startup interval in seconds: {0}", interval);
        LOGGER.log(Level.INFO,"TransientAppServerMonitor executor started successfully.");

        dbHangCheckTimer.scheduleAtFixedRate(new DbHangCheck(), TimeUnit.SECONDS.toMillis(delay), TimeUnit.SECONDS.toMillis(interval));
        heartBeatTimer.scheduleAtFixedRate(new HeartBeat(), TimeUnit.SECONDS.toMillis(delay), TimeUnit.SECONDS.toMillis(interval));

        // The delay is 2 * 60 * 1000 = 120000 ms and the period is 60000 ms. Both are fixed here,
        // not read from configuration.
        processPropagatorTimer.scheduleAtFixedRate(new ProcessPropagator(), 2 * 60 * 1000, 60 * 1000);
        LOGGER.info("Enabled Transient App Server ProcessPropagator timer task.");
    }

    private static class DbHangCheck extends TimerTask {
        @Override
        public void run() {
            checkHealth();
        }

        private static void checkHealth() {
            // Goes on only when a heartbeat has succeeded at least once and the gap exceeds 180000
            // ms. For example, a last success at 1000000 with now at 1190000 gives a gap of
            // 190000, so connections are aborted; a gap of 170000 returns early.
            if (!(lastDbCheckTime != 0L && (System.currentTimeMillis() - lastDbCheckTime) > HANG_THRESHOLD_IN_MILLIS )) {
                return;
            }

            // Exceptions are caught in every task because an exception escaping a TimerTask ends
            // its Timer thread and cancels all later runs.
            try {
                abortConnectionsToMainCluster();
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occurred while aborting connections to main cluster:", e);
            }
        }

        private static void abortConnectionsToMainCluster() throws Exception {
            // The main data source is aborted first. If this call throws, the cluster plug-ins
            // below are skipped and checkHealth logs the exception.
            DataSourcePlugIn plugin = DataSourceHandler.getMainDataSourcePlugIn();
            plugin.abortAllConnections();
            LOGGER.log(Level.INFO, "Aborted Main DS connections");

            // Each of the cluster, sequence-generator and ISU plug-ins for DBMASTERID is aborted
            // only when present.
            plugin = DataSourceHandler.getDataSourcePlugIn(DSParams.DBMASTERID);
            DataSourcePlugIn sqgenPlugin = DataSourceHandler.getSeqgenDataSourcePlugIn(DSParams.DBMASTERID);
            DataSourcePlugIn isuPlugIn = DataSourceHandler.getIsuDataSourcePlugIn(DSParams.DBMASTERID);

            if(plugin != null){
                plugin.abortAllConnections();
                LOGGER.log(Level.INFO, "Aborted connections in main cluster");
            }

            if(sqgenPlugin != null){
                sqgenPlugin.abortAllConnections();
                LOGGER.log(Level.INFO, "Aborted Seqgen connections in main cluster");
            }

            if(isuPlugIn != null){
                isuPlugIn.abortAllConnections();
                LOGGER.log(Level.INFO, "Aborted ISU connections in main cluster");
            }
        }
    }

    private static class HeartBeat extends TimerTask {
        @Override
        public void run() {
            updateHealth();
        }

        private static void updateHealth() {
            try {
                String query = QueryProvider.get(CHECK_IF_DB_HANGING_QUERY_KEY);
                DBUtil.getResult(query, 1);
                // The stamp is set only after the query returns, so a query that hangs or fails
                // leaves the old time in place and lets the gap grow toward the threshold.
                lastDbCheckTime = System.currentTimeMillis();
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO,"Exception occurred while checking if DB is hanging:", e);
            }
        }
    }

    private static class ProcessPropagator extends TimerTask {
        @Override
        public void run() {
            // The try-with-resources block closes the connection after each run, including when
            // checkAndProcess throws.
            try (Connection connection = AppServerMonitor.getConnectionCreator().createConnectionWithTimeout(300000)) {
                Propagator.checkAndProcess(connection, SASInitializer.getProp("schemaname"));
            }
            catch (Exception excp) {
                LOGGER.log(Level.SEVERE,"Exception in Tansient App Server ProcessPropagator timer class :", excp);
            }
        }
    }
}
