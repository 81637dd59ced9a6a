/*
 * Loads an AgentCommInterface implementation by class name through reflection and creates a new
 * instance on each call.
 */
package com.zoho.zr.agent;

import com.zoho.agent.logger.ZDBLoggerUtil;

public class AgentCommInterfaceUtil {	

	static String module = "AGENT_COMM_INTERFACE";
	
	public static AgentCommInterface getAgentCommInterface() {
		
		try {
			String className = "com.zoho.zr.agent.streamline.ZSAgentInterfaceImpl";
			
			// Any failure to load, instantiate or cast the class is logged, and the JVM then exits
			// with status 1, so callers never receive the null below.
			Class interfaceClass = Class.forName(className);
			return (AgentCommInterface) interfaceClass.newInstance();
		}catch(Exception e) {
			ZDBLoggerUtil.logErrorMessage(module, "Can't get AgentInterfaceObject " + e.getMessage(), e);
			System.exit(1);
			return null;
		}
		
	}
}
