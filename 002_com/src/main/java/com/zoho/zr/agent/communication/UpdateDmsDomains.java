/*
 * Looks up the DMS server domains through the agent client and stores them on DMSClient as the
 * primary server and, when given, the secondary server. The reply's "dms_domain" entry is parsed
 * as a JSON array, and only its first object is read. In that object, "primarydc" and
 * "secondarydc" each hold the name of another key, and that key's value is the server.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.DMSClient;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.zr.agent.AgentCommInterfaceUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class UpdateDmsDomains extends AbstractAgentDataSender {

	private static String module= "AGENT";

	public UpdateDmsDomains(){
		super("DMSDOMAIN");
	}
	@Override
	protected void transferData() throws Exception {
		try{
			headersPair = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getHeadersPair();
			HashMap headerMap = AgentDSInterfaceUtil.getAgentDSInterface().getAgentClient().getDmsDomains(url, paramValues, headersPair);
			JSONArray dmsDomains = new JSONArray(String.valueOf(headerMap.get("dms_domain")));
			JSONObject servers = dmsDomains.getJSONObject(0);
			// Two lookups: if primarydc holds "x", the primary server is the string stored under
			// key "x".
			DMSClient.primaryServer = servers.getString(servers.getString("primarydc"));
			// If secondarydc is absent, the earlier DMSClient.secondaryServer value is left as it
			// was.
			if(servers.has("secondarydc")){
				DMSClient.secondaryServer = servers.getString(servers.getString("secondarydc"));
			}
		}catch (Exception ex){
			EUMLog.log(module,"[ Registering Probe - Failed In Exception Block ]");
			ZDBLoggerUtil.logErrorMessage(ex);
			// Any failure fetching or parsing the domains is passed on to the caller.
			throw ex;
		}
	}
}
