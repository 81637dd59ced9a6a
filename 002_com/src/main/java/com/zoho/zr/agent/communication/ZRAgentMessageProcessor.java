/*
 * Handles commands from the server by dispatching on requestCmd. Agent tasks are deserialized from
 * the "MSG" entry, reported to DMS, run once per task ID, and their response is posted back
 * through the inner TaskDataSender. TESTWMS replies with a fixed success response without running
 * the task. Other commands upload logs, start an upgrade, or rewrite a setting and restart the
 * agent. Two static maps shared by all instances track task IDs: one marks running or recently
 * finished tasks, and the other records finish times so entries can be purged after an hour.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.DMSClient;
import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.agent.factory.AgentTaskFactory;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.zr.agent.AgentCommInterfaceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZRAgentMessageProcessor extends MessageProcessor{

    private static final String AGENT = "AGENT";
    private static final String STATUS = "status";
    private static final String TESTWMS = "TESTWMS";
    private static final String MODIFY_THREADPOOL = "MODIFY_THREADPOOL";
    private static final String MODIFY_STATUS_UPDATE_TIME = "MODIFY_STATUS_UPDATE_TIME";
    /**
     * Maps a task ID to a running flag: true while executing, false once finished. Any present
     * key, with either value, blocks another run of that ID.
     */
    private static final ConcurrentHashMap<String, Boolean> TASK_MAP = new ConcurrentHashMap<>();
    /**
     * Finish time in epoch milliseconds per task ID; manageTask uses it to expire entries from
     * both maps.
     */
    private static final ConcurrentHashMap<String, Long> TASK_COMPLETED_TIME_MAP = new ConcurrentHashMap<>();
    public static final Long ONE_HOUR_IN_MILLISECONMDS = (60 * 60 * 1000L);

    public ZRAgentMessageProcessor(Hashtable message) {
        super(message);
    }
    AgentTask task = null;

    @Override
    public Properties handleMessage() {
        FileUploader uploader = null;
        if("ZRAGENTTASK".equals(requestCmd)) {
            //Need to update the Status values for the corresponding agentId from AgentTaskMessage totask  
            AgentTaskResponse response = null;
            try {

                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                // Status is sent before the duplicate check, so a repeated task ID is still
                // reported even though it is not run again.
                updateTaskStatus(task.getTaskMessage());
                String agentTaskId = String.valueOf(task.getTaskMessage().getTaskId());
                boolean isTaskInExecution = isTaskInExecution(agentTaskId);
                ZDBLoggerUtil.logErrorMessage(AGENT, task.toString());
                if(!isTaskInExecution) {
                    // The finally block marks the task finished and purges old entries even when
                    // executeTask throws, so a failed task also blocks reruns for an hour.
                    try {
                        response = task.executeTask();
                    }finally {
                        updateCompletedTask(agentTaskId);
                        manageTask();
                    }
                }
            } catch(Exception e) {
                //TODO : Need to wrap error in response object and send to portal
                ZDBLoggerUtil.logErrorMessage(e);
            }
            // Null when the task was a duplicate or failed, and then nothing is sent back.
            if(response != null) {
                TaskDataSender msgTransfer = new TaskDataSender(response);
                msgTransfer.run();
            }
        } else if(TESTWMS.equals(requestCmd)){
            try{
                AgentTaskMessage taskMsg = AgentTaskMessage.deserializeTaskMessage(keyvaluemsg.get("MSG").toString());
                task = AgentTaskFactory.getAgentTask(taskMsg);
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
                // The JSON parser accepts the unquoted name and value here, giving key TESTWMS
                // with the string SUCCESS.
                successTaskResponse.setResponse(new JSONObject("{TESTWMS:SUCCESS}"));
                TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
                msgTransfer.run();
            } catch(JSONException e) {
                ZDBLoggerUtil.logErrorMessage(e);
            }

        }      
        else if (requestCmd.equals("DOWNLOAD_LOGS")) {
            uploader = new FileUploader();
            uploader.run();
        }else if (requestCmd.equals("INITIATE_AGENT_UPGRADE")){
            AgentProbeUpdator.updateAgent("INITIATE_AGENT_UPGRADE");
        }else if(MODIFY_THREADPOOL.equals(requestCmd))
        {
            try {
                // THREAD_SIZE arrives as a string; a missing or non-numeric value is caught and
                // logged.
                modifyThreadPoolSize(Integer.parseInt((String)keyvaluemsg.get("THREAD_SIZE")));
            } catch (Exception e) {
                ZDBLoggerUtil.logErrorMessage(e);
            }
        }else if(MODIFY_STATUS_UPDATE_TIME.equals(requestCmd))
        {
            try {
                modifyUpdateStatusTime(Integer.parseInt((String)keyvaluemsg.get("STATUS_TIME")));
            } catch (Exception e) {
                ZDBLoggerUtil.logErrorMessage(e);
            }
        }
        // All branches end here with null; results travel back through the senders instead.
        return null;
    }

    /**
     * True when the ID was already in TASK_MAP; otherwise this call also registers it as running.
     */
    private Boolean isTaskInExecution(String agentTaskId) {
        return !addTasKMap(agentTaskId);
    }
    private static boolean addTasKMap(String agentTaskId) {
        try {
            // putIfAbsent is atomic, so when two messages with the same ID arrive together, only
            // one gets true and executes.
            if (TASK_MAP.putIfAbsent(agentTaskId, true) != null) {
                return false;
            }
            ZDBLoggerUtil.logErrorMessage(AGENT, "Agent Task Id " + agentTaskId + " which has been added to map.");
            return true;
        }catch(Exception e) {
            return false;
        }
    }
    private void updateCompletedTask(String agentTaskId) {
        TASK_COMPLETED_TIME_MAP.put(agentTaskId,System.currentTimeMillis());
        // The entry is kept with false rather than removed, so the ID stays blocked until
        // manageTask expires it.
        TASK_MAP.put(agentTaskId,false);
        ZDBLoggerUtil.logErrorMessage(AGENT, "Agent Task Id " + agentTaskId + ", has been completed at " + System.currentTimeMillis());
    }

    /**
     * Removes IDs whose finish time is at least one hour old: an ID finished at 10,000 ms is
     * purged by a check at 3,610,000 ms or later. Removing keys during the keySet loop is allowed
     * on a ConcurrentHashMap. This sweep runs only after a task finishes.
     */
    private void manageTask() {
        for(String key: TASK_COMPLETED_TIME_MAP.keySet()) {
            Long expiryTime = TASK_COMPLETED_TIME_MAP.get(key);
            if((System.currentTimeMillis() - expiryTime) >= ONE_HOUR_IN_MILLISECONMDS) {
                TASK_COMPLETED_TIME_MAP.remove(key);
                TASK_MAP.remove(key);
                ZDBLoggerUtil.logErrorMessage(AGENT, "Agent Task Id " + key + " which has been managed.");
            }
        }
    }

    private static void updateTaskStatus(AgentTaskMessage taskMessage){

        try{
            JSONObject data = new JSONObject().put("TASK_ID", taskMessage.getTaskId());
            // The portal name is read from the config under the lower-case key "portal_name".
            data.put("PORTAL_NAME", ServerAgentConstants.getAgentConfig().getProperty("PORTAL_NAME".toLowerCase()));
            data.put("ZUID",taskMessage.getZUID());
            DMSClient.sendDataToServer(data.toString());
        }
        catch (JSONException e){
            // Only JSON errors are caught here; other exceptions from sending reach
            // handleMessage's catch, and the task is then not run.
            EUMLog.log("AGENT WMS ERROR MESSAGE", String.valueOf(e.getStackTrace()));
        }
    }

    class TaskDataSender extends AbstractAgentDataSender
    {
        String responseString = "";
        public TaskDataSender(AgentTaskResponse taskResponse) {
            super("TASKDATASENDER");
            responseString = taskResponse.toString();
        }

        @Override
        protected void transferData() throws Exception {
            // Wraps the task response string as the "taskresponse" parameter and posts it; a
            // missing status header is logged as a failure.
            ZReportsAgentCommunicationUtil commUtil = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil();
            paramValues = commUtil.getAgentTaskDataSenderParamMap("taskresponse", responseString);
            headersPair = commUtil.getHeadersPair();
            HashMap resHeader = AgentDSInterfaceUtil.getAgentDSInterface().getAgentClient().taskDataSender(url, paramValues, headersPair);
            String status = (String)resHeader.get(STATUS);
            EUMLog.log(AGENT,"MESSAGE SENDER STATUSCODE " + status);
            if(status != null){
                EUMLog.log(AGENT,"DATA SENDER status " + status);
            }
            else{
                EUMLog.log(AGENT,"MESSAGE SENDER failed " + status );
            }
        }

    }
    public static Properties modifyThreadPoolSize(Object object) {
        try {
            EUMLog.log("Received Command to Increase Thread Pool Size");
            // Reads conf/EUMServer.properties under the eum.home system property, sets
            // agent.threadpoolsize and writes the file back.
            Properties props =Util.getFileAsProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+ "EUMServer.properties");
            if(props!=null){
                props.setProperty("agent.threadpoolsize",String.valueOf((Integer)object));
            }
            Util.updatePropertyFile(System.getProperty("eum.home")+File.separator+"conf"+File.separator+ "EUMServer.properties", props);
            // Blocks the calling thread for 30 seconds before the restart.
            Thread.sleep(30000);
            EUMLog.log("Thread Pool Size modified and set to "+(Integer)object);
            AgentProbeUpdator.restartAgent();
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
        return null;
    }
    /**
     * Changes STATUSUPDATETIME in the agent config held by ServerAgentConstants rather than in
     * EUMServer.properties, then waits 30 seconds and restarts the agent. A non-Integer argument
     * throws ClassCastException, which is logged.
     */
    public static void modifyUpdateStatusTime(Object object) {
        try {
            EUMLog.log("Received Command to Change Status Update Time");
            Properties tmpagentConfig = ServerAgentConstants.getAgentConfig();
            tmpagentConfig.setProperty("STATUSUPDATETIME",String.valueOf((Integer)object) );
            ServerAgentConstants.setAgentConfig(tmpagentConfig);
            Thread.sleep(30000);
            EUMLog.log("Status Update Time modified and set to "+(Integer)object);
            AgentProbeUpdator.restartAgent();
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
    }
}
