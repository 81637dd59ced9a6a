/*
 * Fetches agent configuration from the server with retries. On success it may start the WMS
 * connection and a recurring status check. Each attempt first reports the agent version, and a 403
 * from that report ends the process. The response map must contain agentKey, and the entry keyed
 * by the action name holds the response body. If UPDATEPROP is "true", the startup step is
 * skipped. If AGENT_TASK_AVALABLE is "true", the body is passed to ZRAgentStatusCheck.processTask.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.databridge.desktop.controls.GeneralUtil;
import com.zoho.zr.agent.AgentCommInterfaceUtil;

import java.util.HashMap;

import org.json.JSONObject;

class ConfigDataReceiver extends AbstractAgentDataSender {
	
	private static String module = "AGENT";
	/**
	 * When true, a successful fetch starts neither WMSAdapter nor the status updater.
	 */
	public boolean updateConfig = false;
	
	/**
	* A constructor of this method specifies the 
	* details about the DataReceiver type.
	*/
	ConfigDataReceiver() {
		super("CONFIGDATARECEIVER");
	}
	
	ConfigDataReceiver(boolean action) {
		super("CONFIGDATARECEIVER");
		updateConfig = action;
	}
	
	/**
	* This method send the probe id and probe version 
	* and retrieves the probe id status information. 
	*/
	@Override
	protected void transferData() throws Exception {
		EUMLog.log(module, "[ ConfigDataReceiver ] Configuration - Started ]");
		long startTime = System.currentTimeMillis();
		// Retries every 30 seconds until an attempt succeeds. After each failure, the loop gives
		// up once more than two hours (7,200,000 ms) have passed since startTime. Example: an
		// attempt that fails at 1h59m50s sleeps 30 s, the check then sees 2h00m20s, and the loop
		// ends.
		while(true) {
			try {
				processConfigData();
				break;
			}catch(Exception e) {
				String msg = e.getMessage();
				EUMLog.log(module,"ConfigDataReceiver processConfigData failed. Exception: "+msg+". Retrying after 30 sec.");
				// Messages that contain status 401 or 422 end the process immediately instead of
				// retrying.
				if(msg != null && (msg.contains("HttpStatusCode 401") || msg.contains("HttpStatusCode 422"))) {
					EUMLog.log("AGENT","ConfigDataReceiver processConfigData received responseCode: 401/422. Going to shutdown the agent");
					System.exit(0);
				}else {
					Thread.sleep(30 * 1000);
				}
				if(System.currentTimeMillis()- startTime > 2 * 60 * 60 * 1000) {
					break;
				}
			}
		}
	}
	
	private void processConfigData() throws Exception {
		/*
		 * Update agent status first
		 * and proceed
		 */
		int status = GeneralUtil.updateAgentStatus(new JSONObject().put("version", ServerAgentConstants.getAgentVersion()));
		// A 403 from the status update exits with -1 before any configuration request is sent.
		if(status == 403) {
			System.exit(-1);
		}
		paramValues = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getConfigDataReceiverParamsMap();
		headersPair = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getHeadersPair();
		ZRAgentReportClient rcObj = AgentDSInterfaceUtil.getAgentDSInterface().getAgentClient();
		// A null headerMap makes the next line throw. The catch in transferData treats that like
		// any other failure and retries.
		HashMap headerMap = rcObj.configDataReceiver(url,paramValues,headersPair);
		String agentuid = (String)headerMap.get("agentKey");
		if(agentuid != null) {
            // The body is read under the action name CONFIGDATARECEIVER. If it is missing,
            // length() throws and the attempt is retried.
            String rspDataString = (String)headerMap.get(this.action);
            EUMLog.log(module, "[ ConfigDataReceiver ] Configuration - Success "
                        + "] Response String Length : "+ rspDataString.length());
			EUMLog.log(module, "[ ConfigDataReceiver ] From updateConfig : "+updateConfig+"]");
			String updateProp = (String) headerMap.get("UPDATEPROP");
			if(updateProp!=null && updateProp.equals("true")) {
				EUMLog.log(module, "[ ConfigDataReceiver ] UPDATEPROP : "+updateProp+"]");
			}
			else if(!updateConfig) {
				EUMLog.log("SYSOUT", "[ ConfigDataReceiver ][ Starting WMS Connection ]");
				WMSAdapter.initialize();
				initiateStatusUpdater();
			}
			// Task processing runs whether or not the startup branch above ran.
			if(headerMap.get("AGENT_TASK_AVALABLE") != null && headerMap.get("AGENT_TASK_AVALABLE").equals("true")) {
				ZRAgentStatusCheck.processTask(rspDataString);
			}
		}else {
			// Caught by transferData, which retries after 30 seconds.
			throw new Exception("Agentuid is null.");
		}
	}
	
	public void initiateStatusUpdater(){			
        try {
        	 // A scheduling failure is only logged, and the configuration fetch still counts as
        	 // successful.
        	 ObjectHolder.getInstance().getStatusUpdateScheduleManager().scheduleTask(new ZRAgentStatusCheck(), 0,ServerAgentConstants.PROBE_STATUS_UPDATE_TIME);
        }catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
	}
	
}
