package com.zoho.agent.intrface;

import com.zoho.agent.logger.ZDBLoggerUtil;

public class AgentDSInterfaceUtil {

	static String module = "AGENT_DS_INTERFACE";
	
	public static AgentDSInterface getAgentDSInterface() {

		Class<?> implClass;
		AgentDSInterface agentInterface = null;
		
		// The implementation is loaded by name, so it must be on the runtime classpath and have a
		// public no-argument constructor.
		String className = "com.zoho.agent.CommunicationUtil.streamline.ZSAgentDSImpl";
		try {
			implClass = Class.forName(className);
			agentInterface = (AgentDSInterface)implClass.newInstance();
		} catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(module, "Can't get AgentInterfaceObject " + e.getMessage(), e);
			// Any failure to load or construct it ends the JVM with status 1 once it has been
			// logged.
			System.exit(1);
		}
		
		return agentInterface;

	}
	
}
