/*
 * Builds the request headers, parameter maps and servlet paths the agent sends to its server. One
 * shared instance comes from getInstance. Each builder method creates a new array or map, stores
 * it in an instance field and returns it, so a later call replaces the field but leaves earlier
 * results alone. The short getters each pick a requestType for getAgentCommunicationParamsMap, and
 * AgentOS supplies the numeric platform code.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.url.httpclient.NVPair;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang3.SystemUtils;

public class ZReportsAgentCommunicationUtil {
	
	protected NVPair[] headersPair = null;		
	protected NameValuePair[] headersNV = null;
	protected StringBuilder params = null;		
	protected HashMap<String,String> paramValues = null;
	private static ZReportsAgentCommunicationUtil commUtil = null;
	
	/**
	 * The instance is created lazily on the first call and reused after that.
	 */
	public static ZReportsAgentCommunicationUtil getInstance(){
		
		if(commUtil == null){
			commUtil = new ZReportsAgentCommunicationUtil();
		}
		return commUtil;
	}
	
	public NameValuePair[] getHeadersPair(){
		
		try{
			// If reading the agent ID throws, the error is logged and the array comes back with
			// its last slot still null.
			headersNV 		= new NameValuePair[4];									
			headersNV[0] 	= new NameValuePair("Pragma", "no-cache");
			headersNV[1] 	= new NameValuePair("Connection","Keep-Alive");
			headersNV[2] 	= new NameValuePair("Accept-Language","en-us");
			headersNV[3] 	= new NameValuePair("agentUniqueID", ServerAgentConstants.getMonAgentID());
		}catch(Exception ex){
			ZDBLoggerUtil.logErrorMessage(ex);
		}		
		return headersNV;
	}
	
	public Map getAgentCommunicationParamsMap(String requestType){
		
		// agentUniqueID is always present, so a null requestType yields a map with only that key,
		// as getZRAgentStatusCheckParamsMap relies on.
		paramValues = new HashMap<String,String>();	
		paramValues.put("agentUniqueID", ServerAgentConstants.getAgentUniqueID());
		
		if(requestType != null){					
			// Only these three request types send platform and bitsize; platform is the AgentOS
			// code, 0 to 3.
			if("RegisterZRAgent".equals(requestType) || "UpdateAgent".equals(requestType) || "TaskDataReceiver".equals(requestType)){
				paramValues.put("platform", Integer.toString(AgentOS.getOS()));		
				paramValues.put("bitsize", System.getProperty("os.arch"));
				if("RegisterZRAgent".equals(requestType)) {
					// With no configured zone, the JVM default zone's short standard-time name is
					// sent, since daylight is passed as false.
					paramValues.put("timezone",ServerAgentConstants.getAgentTimeZone()==null?(Calendar.getInstance()).getTimeZone().getDisplayName(false, Calendar.SHORT):ServerAgentConstants.getAgentTimeZone());
					paramValues.put("authtoken", ServerAgentConstants.getRefreshToken());					
				}
				if("UpdateAgent".equals(requestType)){
					paramValues.put("t", "updateprobe");	
				}
					
			}
			// Every non-null requestType gets these five fields. For example, "LOGFILEUPLOADER"
			// gives agentUniqueID plus these five, but no platform or bitsize.
			paramValues.put("requestType", requestType);
			paramValues.put("monagentDNS", ServerAgentConstants.getHostName());
			paramValues.put("IpAddress", ServerAgentConstants.getLocalIpAddr());		
			paramValues.put("agentdetails", ServerAgentConstants.getAgentOSDetails());
			paramValues.put("agentVersion", ServerAgentConstants.getAgentVersion());	
		}
		
		return paramValues;
	}	
	
	/**
	 * Matching is exact and case-sensitive; an unknown or null action returns null.
	 */
	public String getAgentCommunicationServletPath(String action){
		
		String servletPath = null;
		
		if("REGISTERAGENT".equals(action)){			
			servletPath = ServerAgentConstants.ra_url;						
		}else if("CONFIGDATARECEIVER".equals(action)){
			servletPath = ServerAgentConstants.pcr_url;			
		}else if("AGENTSTATUSCHECK".equals(action)){
			servletPath = "/servlets/ZRAgentServlet/ZRAgentStatusCheck";		
		}else if("TASKDATASENDER".equals(action)){			
			servletPath = ServerAgentConstants.tah_url;				
		}else if("LOGFILEUPLOADER".equals(action)){
			servletPath = ServerAgentConstants.dah_url;			
		}else if("UPDATEDOWNLOADER".equals(action)){
			servletPath = ServerAgentConstants.dr_url;			
		}
		return servletPath;
	}
		
	/**
	 * Builds a separate three-key map for reporting a task result. It replaces the shared
	 * paramValues field.
	 */
	public Map getAgentTaskDataSenderParamMap(String action,String responseString){
			
		paramValues = new HashMap<String,String>();		
		paramValues.put("action", action);	
		paramValues.put("result", responseString);		
		paramValues.put("agentUniqueID", ServerAgentConstants.getAgentUniqueID());
		
		return paramValues;
	}
		
	public Map getRegisterAgentParamsMap(){		
		return getAgentCommunicationParamsMap("RegisterZRAgent");		
	}
	
	public Map getConfigDataReceiverParamsMap(){		
		return getAgentCommunicationParamsMap("TaskDataReceiver");		
	}
	
	public Map getZRAgentStatusCheckParamsMap(){		
		return getAgentCommunicationParamsMap(null);		
	}
	
	public Map getZRAgentDataDownloaderParamsMap(){		
		return getAgentCommunicationParamsMap("UpdateAgent");		
	}
	
	public Map getFileUploaderParamsMap(){
		return getAgentCommunicationParamsMap("LOGFILEUPLOADER");
	}
	
	/**
	 * Each constant pairs the code sent as platform with a flag computed once from SystemUtils
	 * when the enum loads.
	 */
	public enum AgentOS{
		Windows(0,SystemUtils.IS_OS_WINDOWS),
		Linux(1,SystemUtils.IS_OS_LINUX),
		Mac(2,SystemUtils.IS_OS_MAC),
		Unknown(3,(!SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC))
		;
		boolean isIt;
		
		int osInt;
		AgentOS(int os,boolean isIt){
			osInt = os;
			this.isIt = isIt;
		}
		/**
		 * Constants are checked in declaration order, so Windows is found before Linux and Linux
		 * before Mac. Unknown's flag is true only when the other three are false.
		 */
		public static int getOS() {
		for (AgentOS os : AgentOS.values()) {
			if (os.isIt) {
				return os.osInt;
			}
		}
		return AgentOS.Unknown.osInt;
	}
}
}
