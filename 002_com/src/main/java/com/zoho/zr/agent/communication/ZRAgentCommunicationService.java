/*
 * Starts agent communication by scheduling a first outbound task on a static ScheduleManager,
 * sized from the configured maximum pool size. When the monitor agent ID is "ZOHOREPORTS", it
 * schedules agent registration; otherwise it schedules a config-data fetch. A constructor must run
 * before getCommunicationScheduler returns a scheduler.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.DMSClient;
import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.agent.startup.AMUtilsTrayIcon;
import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.logger.ZDBLoggerUtil;

public class ZRAgentCommunicationService implements ServerInterface {

	/**
	 * Static and replaced by each constructor call, so all callers see the most recently created
	 * scheduler.
	 */
	static ScheduleManager scheduler =null;
	private static final int COMMSERVICE_MAX_THREAD = ServerAgentConstants.getMaxPoolSize();

	private static String module= "AGENT";

	public boolean isStarted = false;

	public ZRAgentCommunicationService(){
		scheduler = new ScheduleManager(COMMSERVICE_MAX_THREAD);
	}

	public static ScheduleManager getCommunicationScheduler(){
		return scheduler;
	}

	public static void updateDmsDomains() throws Exception{
			new UpdateDmsDomains().transferData();
			// Reached only when transferData returns normally; an exception leaves the retry count
			// unchanged.
			DMSClient.retryCount = 0; 
	}
	
	public void startServer(String[] strings) throws Exception {

		if ("ZOHOREPORTS".equals(ServerAgentConstants.getMonAgentID())) {
			ZRAgentCommunicationService.getCommunicationScheduler().scheduleTask(new RegisterAgent(), 1000, 0);
		}else {
			EUMLog.log(module,"[ Getting config Data - Called ]");
			getConfigData(1);
		}
		// Set as soon as the task is scheduled, not when it has run.
		isStarted = true;
	}

	public void shutDown() {
		EUMLog.log("ServerCommunicationServcie : Shutdown Called ..................");
		try {
			AMUtilsTrayIcon.sendMessageToTray("shutdown");
		} catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		EUMLog.log(module,"ServerCommunicationServcie : Shutdown Message Sent to Server ..................");
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * delayInSecs is converted to milliseconds, so 1 becomes 1000; scheduling errors are logged,
	 * not thrown.
	 */
	public void getConfigData(int delayInSecs) {
		try {
			ZRAgentCommunicationService.getCommunicationScheduler().scheduleTask(new ConfigDataReceiver(), delayInSecs*1000,0);
		} catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
	}
}
