/*
 * Reports the agent's status to the server and runs any tasks the reply carries. transferData
 * posts the status-check parameters with the standard headers. A reply with an "agentKey" header
 * counts as success and sets the config property "status" to true. When AGENT_TASK_AVALABLE also
 * equals the string "true", the AGENTSTATUSCHECK payload goes to processTask, which deserializes
 * it into a list and hands it to WMSAdapter.
 */
package com.zoho.zr.agent.communication;

import com.adventnet.wms.common.HttpDataWraper;
import com.calvodex.eum.agent.commframework.WMSAdapter;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.zr.agent.AgentCommInterfaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

class ZRAgentStatusCheck extends AbstractAgentDataSender {
	public ZRAgentStatusCheck(){
		super("AGENTSTATUSCHECK");
	}
	@Override
	protected void transferData() throws Exception {
		paramValues = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getZRAgentStatusCheckParamsMap();
		headersPair = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getHeadersPair();
		HashMap headerMap = AgentDSInterfaceUtil.getAgentDSInterface().getAgentClient().agentStatusCheck(url, paramValues, headersPair);
		// No agentKey means the check failed, and the config and tasks are left untouched.
		String agentuid = (String)headerMap.get("agentKey");
		if(agentuid != null) {
			EUMLog.log("Agent Status successfully updated");
			Properties agentProps = ServerAgentConstants.getAgentConfig();
			agentProps.setProperty("status", String.valueOf(true));
			ServerAgentConstants.setAgentConfig(agentProps);
			String rspDataString = (String)headerMap.get("AGENTSTATUSCHECK");
			// The flag is compared as the string "true", so any other value or a missing header
			// skips the tasks.
			if(headerMap.get("AGENT_TASK_AVALABLE") != null && headerMap.get("AGENT_TASK_AVALABLE").equals("true")) {
				processTask(rspDataString);
			}
		}
		else{
			EUMLog.log("AGENT","[ ZRAgent Status Check ] [ FAILED ] agentuid is NULL");
		}
	}

    public static void processTask(String rspDataString) {
        EUMLog.log("AGENT","processing task from status check");
        // Deserialization runs outside the try, so its errors, including a failed cast, reach the
        // caller; only handleWmsEvent failures are logged here.
        ArrayList response = (ArrayList)HttpDataWraper.getObject(rspDataString);
        try {
            WMSAdapter.handleWmsEvent(response);
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
    }
}
