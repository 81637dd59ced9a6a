/*
 * Callback that consumes a finished task's response and may throw any exception.
 */
package com.zoho.agent.task.intrface;

public interface AgentTaskResponseHandler {
	
	public void processAgentTaskResponse(AgentTaskResponse taskResponse) throws Exception;
}
