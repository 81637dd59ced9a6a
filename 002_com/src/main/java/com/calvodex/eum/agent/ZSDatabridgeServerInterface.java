package com.calvodex.eum.agent;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.databridge.desktop.ZSDesktopUIService;
import com.zoho.databridge.desktop.controls.GeneralUtil;
import com.zoho.databridge.desktop.ui.DesktopMain;
import com.zoho.zr.agent.communication.ZRAgentCommunicationService;

import org.json.JSONObject;

/**
 * Forwards every call to a ServerInterface chosen on first use. This class adds desktop
 * initialization and the default exception handler at start, and an agent-status update before
 * shutdown.
 */
public class ZSDatabridgeServerInterface implements ServerInterface {

    public static String module="AGENT";

    // Volatile keyword ensures visibility across threads
    private static volatile ServerInterface serverInterface;

    // Lazily creates the server interface matching the installation mode
    private static ServerInterface getServerInterface() {

        // Check if instance is already created to avoid unnecessary synchronization overhead
        if (serverInterface == null) {

            // Synchronize the block so that only one thread can execute this block at a time
            synchronized (ZSDatabridgeServerInterface.class) {

                // Double-check to see if the instance is still null (thread-safe)
                if (serverInterface == null) {
                    // Starts as false so that a failure reading the flag selects the desktop
                    // service instead of leaving the field null.
                    boolean isSilentInstall = false;
                    try {
                        isSilentInstall = ServerAgentConstants.IsSilentInstallation();
                    } catch (Exception e) {
                        ZDBLoggerUtil.logErrorMessage(module,"[ ZSDatabridgeServerInterface ] Failed to read silent installation flag. Falling back to desktop mode.");
                        ZDBLoggerUtil.logErrorMessage(module,e);
                    }
                    // Silent installations use the agent communication service, otherwise the desktop UI service
                    serverInterface = isSilentInstall ? new ZRAgentCommunicationService() : new ZSDesktopUIService();
                }
            }
        }
        // Return the singleton instance
        return serverInterface;
    }

    @Override
    public void startServer(String [] args) throws Exception{
        // DesktopMain is initialized before the delegate is created or started.
        DesktopMain.initialize();
        // Installed before the delegate starts, so threads without their own handler that fail
        // during startup already report here.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        getServerInterface().startServer(args);
    }

    @Override
    public void shutDown() {
        try {
            // Status -1 is sent before the delegate shuts down. A failure here is only logged, and
            // the delegate's shutDown still runs.
            GeneralUtil.updateAgentStatus(new JSONObject().put("status", -1));
        }catch (Exception e){
            ZDBLoggerUtil.logErrorMessage(module,"Error while shutting down..");
            ZDBLoggerUtil.logErrorMessage(module,e);
        }
        getServerInterface().shutDown();
    }

    @Override
    public boolean isStarted() {
        return getServerInterface().isStarted();
    }

    /**
     *   Logs uncaught exceptions of all threads and exits the process
     *   on the first OutOfMemoryError.
     */

    static class UncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
        /**
         * Per-instance flag. startServer installs one instance for the whole process.
         */
        boolean updated = false;

        public UncaughtExceptionHandler() {}

        public void uncaughtException(java.lang.Thread th, java.lang.Throwable ex) {
            ZDBLoggerUtil.logErrorMessage(module,"[ ZSDatabridgeServerInterface ] Exception caught on UncaughtExceptionHandler.");
            // The handler runs on the dying thread, so the current thread name is normally th's
            // name.
            ZDBLoggerUtil.logErrorMessage(module,"[ ZSDatabridgeServerInterface ] Thread Name : " + Thread.currentThread().getName(),ex);
            // The match is on text, so any throwable whose string form contains this class name
            // takes the exit path.
            if (ex.toString().contains("java.lang.OutOfMemoryError")) {
                EUMLog.log(module,"[ ZSDatabridgeServerInterface ] [ Out Of Memory exception Caught ] ");
                // Only the first out-of-memory report calls exit. Later reports, for example from
                // other threads while the JVM shuts down, are only logged.
                if (this.updated) {
                    ZDBLoggerUtil.logErrorMessage(module, "[ ZSDatabridgeServerInterface ] [ Out of Memory Error already Updated ]");
                } else {
                    this.updated = true;
                    java.lang.Runtime.getRuntime().exit(104);
                }
            } else {
                ZDBLoggerUtil.logErrorMessage(module,"[ ZSDatabridgeServerInterface ] You crashed thread " + th.getName());
                ZDBLoggerUtil.logErrorMessage(module,"[ ZSDatabridgeServerInterface ] Exception was: " + ex);
            }
        }

    }

}
