/*
 * Turns an incoming server request into a runnable handler and carries it out. A request arrives
 * either as a Hashtable whose "content" holds JSON with a "RequestList" array, or as one JSON
 * request object. The static getMessageProcessor factories read its REQUEST_TYPE, look up a
 * handler class name in msgProcs and build that class reflectively, falling back to a plain
 * MessageProcessor. When run, handleMessage dispatches on requestCmd to suspend, activate or
 * remove monitors, enable or disable plugin modules, start updates, upload logs, reconnect or
 * change the customer id, reading its parameters from keyvaluemsg as set by the constructors.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.Response;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each class named in msgProcs is looked up through a constructor taking a Hashtable or one taking
 * a JSONObject, depending on which factory is used; if that constructor is absent the lookup
 * throws, is logged, and the base class is used instead.
 */
public class MessageProcessor implements Runnable {

    /**
     * Holds REQUEST_TYPE and stays null if constructor parsing fails; handleMessage then throws at
     * its first equals call, and its catch reports status SUSPEND_FAILED.
     */
    protected String requestCmd = null;
    /**
     * Only the Hashtable constructor builds this, as an empty document with a SERVER_MSG root
     * element; the JSONObject constructor leaves it null.
     */
    protected Document serverxml = null;
    /**
     * Either the first RequestList entry or the JSON object passed in directly; monid, mtype,
     * AGENT_KEY, PLUGIN_CODE, DFS_KEY, FILE_NAME, configuration and APIKEY are all read from it.
     */
    protected JSONObject keyvaluemsg = null;
    /**
     * Built once when the class is initialised, mapping each request type to a fully qualified
     * class name, with several types sharing one class; types absent here, such as "3", "4", "5"
     * or VIEW_LOGS, fall back to the base class.
     */
    private static Map<Object, String> msgProcs = loadMessageProcessors();

    /*
  Function : loadMessageProcessors
     */
    public static Map<Object, String> loadMessageProcessors() {
        Map<Object, String> msgProcs = new HashMap<>();
        msgProcs.put("HOST_DISCOVERY", "com.calvodex.eum.servermonitor.datacollection.HostDiscovery");
        msgProcs.put("DISCOVER_PROCESSES_AND_SERVICES", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
        msgProcs.put("UPDATE_SERVICE_AND_PROCESS_DETAILS", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
        msgProcs.put("KILL_PROCESS", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
        msgProcs.put("DISCOVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("RESET", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("ADDMONITOR", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("POLL_NOW", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("RESTART", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("DISABLE_AGENT_SERVICE", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("MODIFY_FAILED_DATA_LIMIT", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("CLEAR_FAILED_DATA_LIMIT", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("1800", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("1900", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("ADDAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
        msgProcs.put("REMOVEAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
        msgProcs.put("MODAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");

        msgProcs.put("MOD_TIMEZONE", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");

        msgProcs.put("ADDCREDENTIAL", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDDEVICE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDNETWORK", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("UPDATESITE24X7ID", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("DELETEDEVICE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("UPDATEDEVICESTATUS", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("LISTPERFORMANCEMONITOR", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDPERFORMANCEMONITOR", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("DELETEPERFORMANCEMONITOR", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDDEVICETEMPLATE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ASSOCIATEDEVICETEMPLATE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("BULKACTION", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("NEWNETWORKCALL", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("ZRAGENTTASK", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        msgProcs.put("TESTWMS", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        msgProcs.put("MODIFY_THREADPOOL", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        msgProcs.put("DOWNLOAD_LOGS", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        msgProcs.put("INITIATE_AGENT_UPGRADE", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        msgProcs.put("MODIFY_STATUS_UPDATE_TIME", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        return msgProcs;
    }

    /*
     Function : getMessageProcessor With message on Hashtable
     */
    public static MessageProcessor getMessageProcessor(Hashtable message) {
        try {
            // A missing "content" entry throws NullPointerException, which the JSONException
            // handler below does not catch, so it propagates to the caller.
            String content = message.get("content").toString();
            JSONObject jsonmsg = new JSONObject(content);
            JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
            // Only index 0 of RequestList is used and later entries are ignored; an empty array
            // throws JSONException and leads to the fallback at the end.
            JSONObject keyvaluemsg = jsonarr.getJSONObject(0);
            String requestCmd = keyvaluemsg.getString("REQUEST_TYPE");
            ZDBLoggerUtil.logErrorMessage("SYSOUT", "WMS Req Type : " + requestCmd);
            String msgProcClz = msgProcs.get(requestCmd);
            // The request id is registered before the handler class is chosen, so unmapped types
            // are recorded too; a missing or non-numeric AGENT_REQUEST_ID skips straight to the
            // fallback.
            int reqid = keyvaluemsg.getInt("AGENT_REQUEST_ID");
            ObjectHolder.getInstance().addRequestIds(reqid);
            if (msgProcClz != null) {
                try {
                    // A class that cannot be found, lacks the constructor or throws while being
                    // built is logged here, and control continues to the base-class fallback.
                    Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz);
                    Constructor<MessageProcessor> msgCon = msgClz.getDeclaredConstructor(Hashtable.class);

                    // The whole Hashtable is handed on, so the subclass constructor parses
                    // "content" again itself.
                    return msgCon.newInstance(message);
                } catch (Exception e) {
                    ZDBLoggerUtil.logErrorMessage(e);
                }
            }
        } catch (JSONException e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
        // Reached for unmapped types, reflection failures and JSON errors; the base handleMessage
        // then serves whichever types it recognises.
        return new MessageProcessor(message);
    }

    /*
     
     Function : getMessageProcessor With message on Json String i.e serevr msg
     */
    public static MessageProcessor getMessageProcessor(JSONObject js) {
        // Unlike the Hashtable form, this one registers no request id and expects REQUEST_TYPE at
        // the top level of the object.
        try {
            String requestCmd = js.getString("REQUEST_TYPE");
            ZDBLoggerUtil.logErrorMessage("UPLOAD", "====== Failed WMS Req Type ====== " + requestCmd);
            String msgProcClz = msgProcs.get(requestCmd);
            if (msgProcClz != null) {
                try {
                    Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz);
                    Constructor<MessageProcessor> msgCon = msgClz.getDeclaredConstructor(JSONObject.class);

                    return msgCon.newInstance(js);
                } catch (Exception e) {
                    ZDBLoggerUtil.logErrorMessage(e);
                }
            }
        } catch (JSONException e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
        return new MessageProcessor(js);
    }

    /**
     * "content" is read before the try, so a missing entry throws out of the constructor, while
     * JSON or parser failures are only logged. For example, if REQUEST_TYPE is absent, keyvaluemsg
     * is set but requestCmd and serverxml stay null.
     */
    protected MessageProcessor(Hashtable message) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        String content = message.get("content").toString();
        try {
            JSONObject jsonmsg = new JSONObject(content);
            JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
            keyvaluemsg = jsonarr.getJSONObject(0);
            requestCmd = keyvaluemsg.getString("REQUEST_TYPE");
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            serverxml = docBuilder.newDocument();
            Element root = serverxml.createElement("SERVER_MSG");
            serverxml.appendChild(root);
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
    }

    /**
     * Stores the object as given; if REQUEST_TYPE is missing, requestCmd stays null.
     */
    public MessageProcessor(JSONObject js) {
        try {
            keyvaluemsg = js;
            requestCmd = js.getString("REQUEST_TYPE");
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
    }

    /**
     * Compares requestCmd against each branch in turn, so the first match wins, and an unknown
     * type returns empty Properties. DISABLE_AGENT_SERVICE both suspends the monid target and
     * disables the OPM module with a shutdown, while "1500" registers OPM without starting it and
     * then runs the updater.
     */
    protected Properties handleMessage() {
        Properties response = new Properties();
        FileUploader uploader = null;
        try {
            if (requestCmd.equals("DISABLE_AGENT_SERVICE")) {
                suspendMonitor();
                enableOrDisableModule("DISABLE_MODULE", "OPM", true);
            } else if (requestCmd.equals("5")) {
                suspendMonitor();
            } else if (requestCmd.equals("4")) {
                activateMonitor();
            } else if (requestCmd.equals("3")) {
                removeMonitor();
            } else if (requestCmd.equals("ENABLE_MODULE") || requestCmd.equals("DISABLE_MODULE")) {
                enableOrDisableModule(requestCmd);
            } else if (requestCmd.equals("INITIATE_AGENT_UPGRADE")) {
                ProbeUpdator.updateAgent("INITIATE_AGENT_UPGRADE");
            } else if (requestCmd.equals("VIEW_LOGS")) {
                // DFS_KEY and FILE_NAME are optional; a non-string value throws
                // ClassCastException, which lands in the catch below.
                String token = keyvaluemsg.has("DFS_KEY") ? (String) keyvaluemsg.get("DFS_KEY") : null;
                String nameOfFile = keyvaluemsg.has("FILE_NAME") ? (String) keyvaluemsg.get("FILE_NAME") : null;
                // With a file name the two-argument uploader is used; otherwise only the token is
                // passed, and it may be null.
                uploader = nameOfFile != null ? new FileUploader(token, nameOfFile) : new FileUploader(token);
                uploader.remoteConnection();
            } else if (requestCmd.equals("DOWNLOAD_LOGS")) {
                uploader = new FileUploader();
                uploader.remoteConnection();
            } else if (requestCmd.equals("PATCH_UPDATE_PROBE")) {
                ProbeUpdator.updateAgent("PATCH_UPDATE_PROBE");
            } else if (requestCmd.equals("1500")) {
                enableOrDisableModule("ENABLE_MODULE", "OPM",false);
                ProbeUpdator.updateAgent("1500");
            } else if (requestCmd.equals("1600")) {
                ProbeUpdator.updateAgent("1600");
            } else if (requestCmd.equals("WMS_REINITIALIZE")) {
                ZDBLoggerUtil.logErrorMessage("Reinitializing WMS Connectivity");
                 WMSAdapter.processReconnectRequest("WMS_REINITIALIZE");
            } else if (requestCmd.equals("TESTWMS")) {
                // The returned properties are discarded by run, so this value reaches only direct
                // callers of handleMessage.
                response.setProperty("TEST", "SUCCESS");

            }
            else if ("CHANGE_APIKEY".equals(requestCmd)) {
				// Reads the agent config, replaces CUSTOMERID with the request's APIKEY and writes
				// it back; a missing APIKEY throws JSONException before anything is saved.
				Properties props = ServerAgentConstants.getAgentConfig();
				props.put("CUSTOMERID", keyvaluemsg.get("APIKEY"));
				ServerAgentConstants.setAgentConfig(props);
			}
        } catch (Exception exc) {
            // Set for an exception from any branch, not only a suspend; work finished before the
            // throw is left in place.
            response.setProperty("status", "SUSPEND_FAILED");
        }
        return response;
    }

    /**
     * Takes the plugin code from the request's PLUGIN_CODE and always starts or shuts down the
     * module.
     */
    private void enableOrDisableModule(String requestCmd) {
    	enableOrDisableModule(requestCmd, null,true);
    }
    /**
     * Resolves the plugin code to a module name and class through the "<code>.moduleName" and
     * "<code>.moduleClass" entries of the plugin table. If the code has no entry, moduleName is
     * null and the Properties lookup throws NullPointerException; all errors are logged and not
     * rethrown.
     */
    private void enableOrDisableModule(String requestCmd, String pluginCode, boolean action) {
        String moduleClass = "";
        String moduleName = "";
        try {
        	pluginCode = (pluginCode == null ? this.keyvaluemsg.getString("PLUGIN_CODE") : pluginCode);
            moduleName = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleName");
            moduleClass = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleClass");
            ZDBLoggerUtil.logErrorMessage(" [ENABLE - DISABLE Modle] moduleName : " + moduleName +", class : "+moduleClass+", action : "+action);
            Properties moduleProps = ObjectHolder.getModules();
            if (requestCmd.equals("ENABLE_MODULE")) {
                if (!moduleProps.containsKey(moduleName)) {
                    // An already-registered module keeps its existing class value.
                    moduleProps.put(moduleName, moduleClass);
                }
                ObjectHolder.setModules(moduleProps);
                // With action false the module is only registered in the saved configuration, not
                // started.
                if(action) {
                	Starter.startModules(moduleName);
                }
                // Runs on every enable, whether or not the module was started.
                ServerCommunicationService.initiatePluginsUpdater();
            } else if (requestCmd.equals("DISABLE_MODULE")) {
                if (moduleProps.containsKey(moduleName)) {
                    moduleProps.remove(moduleName);
                }
                ObjectHolder.setModules(moduleProps);
                if(action) {
                	 Starter.shutdownModule(moduleName);
                }
                ScheduledFuture<?> sch = ObjectHolder.getInstance().getPluginTask();
                if (sch != null) {
                    // cancel(false) lets a run already in progress finish and stops later runs.
                    sch.cancel(false);
                }
            }
            ZDBLoggerUtil.logErrorMessage(" [ENABLE - DISABLE Modle] modules.conf updated successfully");
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(" [ENABLE - DISABLE Modle] Some error occurred : " + moduleName, e);
        }
    }

    private void suspendMonitor() throws Exception {
        // A monid that is a suffix of the agent's unique id targets the agent itself, so all probe
        // data collection is suspended; otherwise only the task under the derived monitor key is
        // suspended.
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            ObjectHolder.getInstance().getMonitorConfDetails().suspendProbeDC();
        } else {
            String monitorkey = getMonitorConfigKey();
            ZDBLoggerUtil.logErrorMessage(" SUSPEND MONITOR " + monitorkey);
            ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
        }
    }

    private void activateMonitor() throws Exception {
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            ObjectHolder.getInstance().getMonitorConfDetails().activateProbeDC();
        } else {
            String monitorkey = getMonitorConfigKey();
            ZDBLoggerUtil.logErrorMessage("SYSOUT", " ACTIVATE MONITOR " + monitorkey);
            // A supplied configuration is stored in the cache under the monitor key, marked with
            // wmsupdate=true, before activation, so the activated task picks up the new settings.
            if(keyvaluemsg.has("configuration"))
             {
                 JSONObject jsconf = keyvaluemsg.getJSONObject("configuration");
                 Hashtable<String,Object> conf = WMSMessageProcessor.getUtilMap(jsconf);
                 conf.put("wmsupdate", "true");
                 ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(monitorkey,conf);
             }
            ObjectHolder.getInstance().getMonitorConfDetails().activateTask(monitorkey);
        }
    }

    private void removeMonitor() throws Exception {
        // For the agent itself, the id entries are rewritten and saved, and then System.exit(0)
        // ends the JVM, so no response is returned. For any other monitor the task is only
        // suspended.
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            ZDBLoggerUtil.logErrorMessage("SYSOUT", "Delete Command from Server. So Going to Stop the Agent............. ");
            Properties prop = ServerAgentConstants.getAgentConfig();
            prop.put("MONAGENTID", "ZOHOREPORTS");
            prop.put("AGENTUID", "ZOHOREPORTS");
            ServerAgentConstants.setAgentConfig(prop);
            ZDBLoggerUtil.logErrorMessage("SYSOUT", "Delete Command from Server. So Going to Stop the Agent [ DONE ][Shutting Down......]");
            System.exit(0);
        } else {
            String monitorkey = getMonitorConfigKey();
            ZDBLoggerUtil.logErrorMessage("SYSOUT", "SUSPEND MONITOR " + monitorkey);
            ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
        }
    }

    protected void handleResponse(Response resp) {
    	resp.toString();
    }

    @Override
    public void run() {
        try {
            handleMessage();
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
    }

    /**
     * Uses AGENT_KEY when present, otherwise the agent's own unique id. For example, AGENT_KEY
     * "ak", mtype "URL" and monid "42" give the fixed prefix followed by "ak___URL_42"; a missing
     * mtype or monid throws JSONException.
     */
    protected String getMonitorConfigKey() throws JSONException {
        String probekey = "";
        if (keyvaluemsg.has("AGENT_KEY")) {
            probekey = keyvaluemsg.getString("AGENT_KEY");
        } else {
            probekey = ServerAgentConstants.getAgentUniqueID();
        }

        String mt = keyvaluemsg.getString("mtype");
        String monuid = keyvaluemsg.getString("monid");
        return "s24x7+_" + probekey + "___" + mt + "_" + monuid;
    }

    /**
     * Runs a sample VIEW_LOGS request synchronously on the calling thread. Since VIEW_LOGS is not
     * in msgProcs, the base class handles it and builds a FileUploader with a null token.
     */
    public static void main(String args[]) {
        String samplejson = "{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"2\",\"ACTION_TO_CALL\":\"false\",\"AGENT_KEY\":\"YOUR_AGENT_KEY\",\"RESPONSE_NEEDED\":\"YES\",\"REQUEST_TYPE\":\"VIEW_LOGS\"}]}";
        Hashtable testdata = new Hashtable();
        testdata.put("content", samplejson);
        MessageProcessor msgTest = MessageProcessor.getMessageProcessor(testdata);
        msgTest.run();
    }

}
