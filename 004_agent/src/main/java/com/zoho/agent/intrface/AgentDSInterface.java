/*
 * Contract through which a data-source implementation supplies the agent's report client,
 * communication utility and result uploader; only getAgentClient declares a checked exception.
 */
package com.zoho.agent.intrface;

import com.zoho.agent.CommunicationUtil.ZRAgentCommunicationUtil;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;
import com.zoho.agent.uploader.AgentResultUploader;

public interface AgentDSInterface {

	public ZRAgentReportClient getAgentClient() throws Exception ;
	
	public ZRAgentCommunicationUtil getAgentCommunicationUtil();
	
	public AgentResultUploader getAgentResultUploader();
	
}
