/*
 * Specialises the agent communication helper for a workspace-based server API. getInstance hands
 * out one lazily built instance. That instance supplies the HTTP headers, the request parameters
 * and the URL path for each agent action. Each value is read from ServerAgentConstants at call
 * time, so headers, parameters and paths follow the current agent id and config.
 */
package com.zoho.zr.agent.streamline;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

public class ZStreamlineCommunicationUtil extends ZReportsAgentCommunicationUtil {

    public static final String MODULE = "ZStreamlineCommunicationUtil";
    /**
     * Stays null until the first getInstance call, which creates it; later calls return the same
     * object.
     */
    private static ZStreamlineCommunicationUtil commUtil = null;

    public static ZStreamlineCommunicationUtil getInstance() {
        if(commUtil == null) {
            commUtil = new ZStreamlineCommunicationUtil();
        }
        return commUtil;
    }

    @Override
    public NameValuePair[] getHeadersPair() {
        try {
            // headersNV is a field of the superclass. It is rebuilt on every call, so the
            // agentUniqueID header always carries the current MonAgentID. If an exception occurs,
            // the partly filled array is returned.
            headersNV = new NameValuePair[5];
            headersNV[0] = new NameValuePair("Pragma","no-cache");
            headersNV[1] = new NameValuePair("Connection","Keep-Alive");
            headersNV[2] = new NameValuePair("Accept-Language","en-us");
            headersNV[3] = new NameValuePair("agentUniqueID",ServerAgentConstants.getMonAgentID());
            // The Accept header asks for the v3 JSON form of responses.
            headersNV[4] = new NameValuePair("Accept","v3+json");
        }
        catch(Exception ex){
            ZDBLoggerUtil.logErrorMessage(MODULE,ex);
        }
        return headersNV;
    }

    @Override
    public Map getAgentCommunicationParamsMap(String requestType)
    {
        // paramValues is the inherited field, replaced by a new map on each call. A null
        // requestType returns it empty.
        paramValues = new HashMap();
        JSONObject inputData = new JSONObject();
        {
            try{
                if(requestType != null){
                    if(!requestType.equals("RegisterZRAgent")){
                        inputData.put("id", ServerAgentConstants.getAgentUniqueID());
                    }else{
                        // Registration sends the OS code, the JVM's os.arch value, time zone,
                        // host, display name, status, IP, OS details and agent version.
                        inputData.put("platform", Integer.toString(AgentOS.getOS()));
                        inputData.put("bitsize", System.getProperty("os.arch"));
                        // When no agent time zone is configured, the JVM default zone's short
                        // standard-time name is used.
                        inputData.put("timezone", ServerAgentConstants.getAgentTimeZone() == null ? Calendar.getInstance().getTimeZone().getDisplayName(false,TimeZone.SHORT) : ServerAgentConstants.getAgentTimeZone());
                        inputData.put("hostname", ServerAgentConstants.getHostName());
                        // The display name comes from the config key displayname and falls back to
                        // the host name when that key is absent.
                        inputData.put("displayname",ServerAgentConstants.getAgentConfig().getProperty("displayname") == null ? ServerAgentConstants.getHostName() : ServerAgentConstants.getAgentConfig().getProperty("displayname"));
                        inputData.put("status", 1);
                        inputData.put("ipaddress", ServerAgentConstants.getLocalIpAddr());
                        inputData.put("osdetails", ServerAgentConstants.getAgentOSDetails());
                        inputData.put("version", ServerAgentConstants.getAgentVersion());
                        // The agent object is wrapped as {"agent": {...}} and sent as a JSON
                        // string under input_data.
                        paramValues.put("input_data",new JSONObject().put("agent",inputData).toString());
                    }
                }
            }
            catch(Exception e){
                ZDBLoggerUtil.logErrorMessage(MODULE,e);
            }
        }
        return paramValues;
    }

    @Override
    public String  getAgentCommunicationServletPath(String action){
        String servletPath = "";
        // The key looked up is the lowercase "portal_name".
        String portalName = ServerAgentConstants.getAgentConfig().getProperty("PORTAL_NAME".toLowerCase());
        String scopeName = ServerAgentConstants.getAgentConfig().getProperty("scope_name");
        // Every path begins /workspace/<portal>/<scope>/. For example, portal p, scope s, action
        // AGENTSTATUSCHECK and agent id 42 give /workspace/p/s/agents/42/update_status.
        servletPath = "/workspace/"+portalName+"/"+scopeName+"/";

        // Action names are matched exactly and case-sensitively. An unknown or null action returns
        // only the /workspace/<portal>/<scope>/ prefix.
        if("REGISTERAGENT".equals(action))
            servletPath += "agents";
        else if("CONFIGDATARECEIVER".equals(action))
            servletPath += "agents/"+ServerAgentConstants.getAgentUniqueID()+"/config";
        else if("AGENTSTATUSCHECK".equals(action))
            servletPath += "agents/"+ServerAgentConstants.getAgentUniqueID()+"/update_status";
        else if("TASKDATASENDER".equals(action))
            servletPath += "agents/"+ServerAgentConstants.getAgentUniqueID()+"/update_task";
        else if("LOGFILEUPLOADER".equals(action))
            servletPath += "agents/"+ServerAgentConstants.getAgentUniqueID()+"/logs";
        else if("UPDATEDOWNLOADER".equals(action))
            servletPath += "agents/"+ServerAgentConstants.getAgentUniqueID()+"/get_patch_url";
        else if("DMSDOMAIN".equals(action))
            servletPath += "agents/dms_domain";
        return servletPath;
    }

}
