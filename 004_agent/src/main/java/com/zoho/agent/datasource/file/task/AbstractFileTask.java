/*
 * Base of the file tasks. A task is either wrapped around a received message or built from an
 * agent id and a FileDataSource. The second constructor records the concrete subclass name as task
 * type, marks the request as an agent task and stores the source's JSON under DS_CREDENTIAL.
 * getFileDataSource builds a new FileDataSource from that JSON on each call.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.intrface.AbstractAgentTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

/**
 * A task over local files; the FileDataSource travels in the message under DS_CREDENTIAL.
 */
public abstract class AbstractFileTask extends AbstractAgentTask {

	protected AbstractFileTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	protected AbstractFileTask(long agentId, FileDataSource fileDataSource) throws Exception {
		super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
		taskMessage.setParam(TASK_TYPE, getClass().getName());
		taskMessage.setParam(REQUEST_TYPE, ZRAGENTTASK);
		taskMessage.setJSONObject(DS_CREDENTIAL, fileDataSource.getJSONObject());
	}

	public FileDataSource getFileDataSource() {
		return new FileDataSource(taskMessage.getJsonObject(DS_CREDENTIAL));
	}
}
