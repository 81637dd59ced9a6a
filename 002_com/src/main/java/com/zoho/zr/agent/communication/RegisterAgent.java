/*
 * Registers this agent with the server and, on success, stores the returned agent key and
 * schedules the configuration download. The key comes from the agentKey response entry. It is
 * written to the agent config as both AGENTUID and MONAGENTID, and to the AGENTID system property.
 * A missing key, or any exception, including one from the post-registration steps, ends the
 * process with status 0.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.zr.agent.AgentCommInterfaceUtil;

import java.util.HashMap;

class RegisterAgent extends AbstractAgentDataSender {
	
	private static String module = "AGENT";
	
	/*
	 * A constructor of this method specifies the details about the 
	 * RegisterAgent type.
	 */
	RegisterAgent() {
		super("REGISTERAGENT");
	}
	
	/*
	 * This method sends the registration details, retrieves 
	 * the agent registration id and checks for 
	 * success or failure of registration.
	 */
	@Override
	protected void transferData() throws Exception {
		try {
			paramValues = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getRegisterAgentParamsMap();
			headersPair  = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getHeadersPair();
			HashMap headerMap = AgentDSInterfaceUtil.getAgentDSInterface().getAgentClient().registerAgent(url, paramValues,headersPair);
			String agentuid = (String)headerMap.get("agentKey");
			if(agentuid != null) {
				EUMLog.log(module, "[ Registering Probe - Success ] ");
				postRegistrationActions(headerMap,agentuid);
			}else {
				EUMLog.log(module, "[ Registering Probe - Failed ] ");
				// Logs the header array before exiting, so a failed registration leaves a record
				// of what was sent.
				EUMLog.log(module, "[ Registering Probe Header- headersPair ] "+headersPair.toString());
				System.exit(0);
			}
		
		} catch (Exception e) {
			EUMLog.log(module, "[ Registering Probe - Failed In Exception Block ]");
			ZDBLoggerUtil.logErrorMessage(e);
			System.exit(0);
		}
	}
	
	private void postRegistrationActions(HashMap header,String agentuid) throws Exception{
		EUMLog.log(module, "[ ==== Post Registration Actions ==== ]");
		// Sets the server-agent time difference from the server's currenttime and tz entries.
		Util.setServerAgentTimeDiff((String)header.get("currenttime"),(String)header.get("tz"));
		ServerAgentConstants.getAgentConfig().setProperty("AGENTUID",agentuid);
		ServerAgentConstants.getAgentConfig().setProperty("MONAGENTID",agentuid);
		// The config object, now holding both ids, is passed back to ServerAgentConstants.
		ServerAgentConstants.setAgentConfig(ServerAgentConstants.getAgentConfig());
		System.setProperty("AGENTID",agentuid);
		// ConfigDataReceiver is created with updateConfig false, so its first successful fetch
		// starts WMS and the status check.
		ZRAgentCommunicationService.getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(), 1000, 0);
		AgentDSInterfaceUtil.getAgentDSInterface().getAgentCommunicationUtil().postRegistrationActions(header,agentuid);
		EUMLog.log(module, "[ ==== Post Registration Actions Completed ==== ]");
	}
	
}
