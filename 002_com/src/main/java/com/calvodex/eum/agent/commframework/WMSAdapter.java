/*
 * Receives batches of server messages and runs each one on a shared thread pool as a
 * MessageProcessor, and starts or restarts the message-service connection on background threads.
 * initialize must run before handleWmsEvent, because it creates the executor that handleWmsEvent
 * submits to.
 */
package com.calvodex.eum.agent.commframework;

import com.zoho.agent.logger.ZDBLoggerUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WMSAdapter {

    private static ThreadPoolExecutor taskExec = null;
    private static final String MODULE = "SYSOUT";

    public static void initialize() {
        try {
            ArrayBlockingQueue msgQ = new ArrayBlockingQueue(10);
            // Keeps 4 core threads and adds threads up to 10 only once the queue of 10 is full;
            // extra idle threads end after 20 seconds. With 10 running and 10 queued, execute
            // throws RejectedExecutionException, which handleWmsEvent logs per message.
            taskExec = new ThreadPoolExecutor(4, 10, 20, TimeUnit.SECONDS, msgQ);

            // The connection is started only after the pool exists, so incoming messages always
            // find an executor.
            initializeDMSConnection();
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(MODULE, "Error while initializing WMSAdapter : ", e);
        }
    }

    public static void processReconnectRequest(String msg) {
        ZDBLoggerUtil.logErrorMessage(MODULE, "[WMS ] [ PROCESS RECONNECT ] [" + msg + " ]");
        handleReconnect();
    }

    private static void handleReconnect() {
        // Each reconnect request starts a new thread, with no check for one already running, named
        // after the requesting thread's id.
        Thread thread = new Thread(() -> {
            try {
                DMSClient.handleDisconnect();
            } catch (Exception e) {
                ZDBLoggerUtil.logErrorMessage(MODULE, "[ WMS ] [ RE-REGISTERATION FAILED ]", e);
            }
        }, "ReconnectThread-" + Thread.currentThread().getId());
        thread.start();
    }

    private static void initializeDMSConnection() {
        Thread thread = new Thread(() -> {
            ZDBLoggerUtil.logErrorMessage(MODULE, "[ WMS ] [ CONNECT] [ GOING TO START DMS CONNECTIVITY ]");
            try {
                DMSClient.initializeConnectivity();
            } catch (Exception e) {
                ZDBLoggerUtil.logErrorMessage(MODULE, "[ WMS ] [ DMS CONNECTIVITY FAILED ]", e);
            }
        }, "DMSConnectionThread-" + Thread.currentThread().getId());
        thread.start();
    }

    /**
     * Each element should be a Hashtable holding a "msg" table with a "data" table. A bad cast, a
     * missing key or an uninitialised executor fails only that element, which is logged, and the
     * loop goes on to the rest.
     */
    public static void handleWmsEvent(ArrayList msgarr) throws Exception {

        Iterator it = msgarr.iterator();
        while (it.hasNext()) {
            try {
                Hashtable msg = (Hashtable) it.next();
                ZDBLoggerUtil.logErrorMessage(MODULE, "Received Msg :: " + msg);
                ZDBLoggerUtil.logErrorMessage(MODULE, "Processing WMS Data ");
                Hashtable msgTab = (Hashtable) msg.get("msg");
                Hashtable dataTab = (Hashtable) msgTab.get("data");
                MessageProcessor msgProc = MessageProcessor.getMessageProcessor(dataTab);
                taskExec.execute(msgProc);
            } catch (Exception exp) {
                ZDBLoggerUtil.logErrorMessage(MODULE, "Error while executing msg received from DMS : ", exp);
            }
        }
    }
}
