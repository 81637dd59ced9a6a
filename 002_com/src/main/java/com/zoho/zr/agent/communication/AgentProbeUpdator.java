/*
 * Downloads and extracts the latest probe package through DataDownloader, then runs the Windows or
 * Linux update routine inherited from ProbeUpdator. If the download fails, nothing is updated and
 * the failure is logged.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.agent.logger.ZDBLoggerUtil;

public class AgentProbeUpdator extends ProbeUpdator{
	
	public static void updateAgent(String action){
		boolean downloadSuccess = downloadProbe(action);
		if(downloadSuccess){
			if(Util.isWindows())
				updateWinAgent();
			else
				updateLinuxAgent();
		}else{
			EUMLog.log("AGENT","Problem in downloading Latest Probe Agent - Update Agent Failed ");
		}
		
	}
	
	public static boolean downloadProbe(String action){
		try{
			// The true flag makes DataDownloader extract the archive. Any download or extraction
			// error makes this method return false.
			DataDownloader download = new DataDownloader(action,true);
			download.transferData();
			return true;
		}catch (Exception e) {
			EUMLog.log("AGENT","Problem in downloading Latest Probe Agent");
			ZDBLoggerUtil.logErrorMessage(e);
			return false;
		}
	}
}
