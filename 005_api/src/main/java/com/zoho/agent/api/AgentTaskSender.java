/*
 * Collects AgentTask objects per agent id in a process-wide singleton so they can later be drained
 * with getFailedTasks. Both methods synchronize on the instance, so an append and a drain never
 * interleave.
 */
package com.zoho.agent.api;

import com.zoho.agent.task.intrface.AgentTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentTaskSender {
	
	private static AgentTaskSender agentTaskSender = null;
	private Map<Long, List<AgentTask>> agentTaskMap = new ConcurrentHashMap<Long, List<AgentTask>> ();
	
	public static synchronized AgentTaskSender getInstance() {
		if(agentTaskSender == null) {
			agentTaskSender = new AgentTaskSender();
		}
		return agentTaskSender;
	}
	
	public synchronized void sendTask(AgentTask agentTask) {
		if(agentTask != null) {
			long agentId = agentTask.getAgentId();
			List<AgentTask> agentTaskList = null;
			// The first task for an agent starts a list with capacity 5; later tasks append to
			// that list.
			if(agentTaskMap.containsKey(agentId)) {
				agentTaskList = agentTaskMap.get(agentId);
			}
			else {
				agentTaskList = new ArrayList<AgentTask>(5);
			}
			agentTaskList.add(agentTask);
			agentTaskMap.put(agentId, agentTaskList);
		}
	}
	
	public synchronized List<AgentTask> getFailedTasks(long agentId) {
		// Removes the whole list, so a second call returns null until new tasks arrive.
		return agentTaskMap.remove(agentId);
	}
}
