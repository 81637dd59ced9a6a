/*
 * Success response for a task, built from the task with SUCCESS status or from JSON.
 */
package com.zoho.agent.task;

import com.zoho.agent.task.intrface.AgentTask;

public class SuccessTaskResponse extends AbstractAgentTaskResponse {

	public SuccessTaskResponse(AgentTask agentTask) {
		super(agentTask,Status.SUCCESS);
	}

	public SuccessTaskResponse(String json) {
		super(json);
	}

}
