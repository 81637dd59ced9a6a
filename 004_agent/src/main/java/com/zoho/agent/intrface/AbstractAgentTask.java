/*
 * Base task whose getters all read from one AgentTaskMessage. A task is built either around a
 * received message or with a new message for an agent id and category. executeTask logs the task,
 * runs the subclass's performTask and then logs the outcome.
 */
package com.zoho.agent.intrface;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

/**
 * Base of every agent task: holds the task message and runs performTask.
 */
public abstract class AbstractAgentTask implements AgentTask {

	protected AgentTaskMessage taskMessage;

	protected AbstractAgentTask(AgentTaskMessage taskMessage) {
		this.taskMessage = taskMessage;
	}

	protected AbstractAgentTask(long agentId, TaskCategory taskCategory) throws ZRAgentException {
		this.taskMessage = new AgentTaskMessage(agentId, taskCategory.name());
	}

	protected abstract AgentTaskResponse performTask();

	@Override
	public AgentTaskResponse executeTask() {
		// Logs at error level through toString, which reads the task id and agent id back from the
		// message.
		ZDBLoggerUtil.logErrorMessage("AGENT", "Executing task " + this);
		AgentTaskResponse response = performTask();
		// A null response is logged as null instead of being dereferenced, and it is still
		// returned to the caller unchanged.
		ZDBLoggerUtil.logErrorMessage("AGENT", "Task " + getTaskId() + " done : " + (response == null ? null : response.getStatus()));
		return response;
	}

	/** NORMAL_TASK when the message names no category. */
	@Override
	public TaskCategory getTaskCategory() {
		String category = taskMessage.getParam(TASK_CATEGORY);
		// valueOf throws IllegalArgumentException when the message names a category that
		// TaskCategory does not have.
		return category == null ? TaskCategory.NORMAL_TASK : TaskCategory.valueOf(category);
	}

	@Override
	public long getAgentId() {
		String agentId = taskMessage.getParam(AGENT_ID);
		// A missing agent id gives 0; a value that is not a number makes parseLong throw
		// NumberFormatException.
		return agentId == null ? 0 : Long.parseLong(agentId);
	}

	@Override
	public String getTaskId() {
		return String.valueOf(taskMessage.getTaskId());
	}

	@Override
	public AgentTaskMessage getTaskMessage() {
		return taskMessage;
	}

	@Override
	public void setAgentTaskResponseHandler(String agentTaskResponseHandler) {
		taskMessage.setParam(AGENTRESPONSEHANDLER, agentTaskResponseHandler);
	}

	@Override
	public String getAgentTaskResponseHandler() {
		return taskMessage.getParam(AGENTRESPONSEHANDLER);
	}

	@Override
	public String getRequestType() {
		return taskMessage.getParam(REQUEST_TYPE);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[task " + getTaskId() + ", agent " + getAgentId() + "]";
	}
}
