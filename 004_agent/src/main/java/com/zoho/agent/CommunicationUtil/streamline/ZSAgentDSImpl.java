package com.zoho.agent.CommunicationUtil.streamline;

import com.zoho.agent.CommunicationUtil.ZRAgentCommunicationUtil;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;
import com.zoho.agent.intrface.AgentDSInterface;
import com.zoho.agent.uploader.AgentResultUploader;
import com.zoho.agent.uploader.ZSAgentResultUploader;

public class ZSAgentDSImpl implements AgentDSInterface{

	/**
	 * It will return agent client.
	 * */

	@Override
	public ZRAgentReportClient getAgentClient() throws Exception{
		// Shared singleton; on a JSONException during building, the process exits.
		return ZSAgentClient.getInstance();
	}

	
	/**
	 * It will return agent communication util instance.
	 * */
	
	
	@Override
	public ZRAgentCommunicationUtil getAgentCommunicationUtil(){
		return ZSAgentCommunicationUtil.getInstance();
	}
	
	/**
	 * It will return agent result uploader.
	 * */
	
	@Override
	public AgentResultUploader getAgentResultUploader(){
		// A new uploader on each call, unlike the client and util, which are shared.
		return new ZSAgentResultUploader();
	}

}
