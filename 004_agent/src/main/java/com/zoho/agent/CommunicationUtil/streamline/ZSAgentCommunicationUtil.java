/*
 * Supplies the communication settings used by ZSAgentClient: client id, secret and refresh token
 * taken from the agent config, URLs left unchanged, and registration results written back to the
 * config.
 */
package com.zoho.agent.CommunicationUtil.streamline;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.CommunicationUtil.ZRAgentCommunicationUtil;

import java.io.IOException;
import java.util.HashMap;

public class ZSAgentCommunicationUtil extends ZRAgentCommunicationUtil {

	private static ZSAgentCommunicationUtil agentCommUtil = null;
	
	/**
	 * Creates the single instance lazily on first use.
	 */
	public static ZSAgentCommunicationUtil getInstance() {
		if(agentCommUtil == null) {
			agentCommUtil = new ZSAgentCommunicationUtil();
		}
		return agentCommUtil;
	}
	@Override
	protected String addQueryParams(String url, String exportFormat) throws IOException {
		return url;
	}
	
	@Override
	public void postRegistrationActions(HashMap header,String agentuid){
		// Copies email_id, zuid and displayname from the registration map; String.valueOf turns a
		// missing entry into "null". It then marks status true and saves the config.
		ServerAgentConstants.getAgentConfig().setProperty("email_id", String.valueOf(header.get("email_id")));
		ServerAgentConstants.getAgentConfig().setProperty("zuid", String.valueOf(header.get("zuid")));
		ServerAgentConstants.getAgentConfig().setProperty("displayname", String.valueOf(header.get("displayname")));
		ServerAgentConstants.getAgentConfig().setProperty("status", String.valueOf(true));
		ServerAgentConstants.setAgentConfig(ServerAgentConstants.getAgentConfig());
	}
	
	
	
	@Override
	public String getClientID(){
		// Trims the configured value; an absent CLIENTID property throws NullPointerException
		// here.
		return ServerAgentConstants.getAgentConfig().getProperty("CLIENTID").trim();
	}
	
	@Override
	public String getRefreshToken(){
		// The refresh token is kept under CUSTOMERID in the agent configuration.
		return ServerAgentConstants.getRefreshToken();
	}

	@Override
	public String getClientSecret(){
		return ServerAgentConstants.getAgentConfig().getProperty("CLIENTSECRETID").trim();
	}

}
