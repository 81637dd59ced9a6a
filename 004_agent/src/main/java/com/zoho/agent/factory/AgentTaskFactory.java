/*
 * Builds an AgentTask by reflection from the fully qualified class name carried in the task
 * message, and passes that message to the class's constructor. Every failure, including a null
 * name, is logged where it is caught and then surfaces as IllegalArgumentException.
 */
package com.zoho.agent.factory;

import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

import java.lang.reflect.Constructor;

/**
 * <h1> Class responsibility: </h1> <br> The {@code AgentTaskFactory}.<br>This is
 * the Class creation done by Factory Pattern.
 */

public class AgentTaskFactory {
	
	public static AgentTask getAgentTask(AgentTaskMessage agentTaskMessage) {
		String className = agentTaskMessage.getTaskType();
		if(className != null) {
			try {
				// Loads the class without running static initializers, so none of its code
				// executes until the type check passes and an instance is constructed.
				Class<?> loadedClass = Class.forName(className, false, AgentTaskFactory.class.getClassLoader());
				if (!AgentTask.class.isAssignableFrom(loadedClass)) {
					throw new IllegalArgumentException("Class is not an Agent Task: " + className);
				}
				Class<? extends AgentTask> taskClass = loadedClass.asSubclass(AgentTask.class);
				// The task class must declare a constructor that takes exactly one
				// AgentTaskMessage; if it is missing or cannot be invoked, the generic catch below
				// logs and rethrows.
				Constructor<? extends AgentTask> constructor = taskClass.getDeclaredConstructor(AgentTaskMessage.class);
				return constructor.newInstance(agentTaskMessage);
			}catch (ClassNotFoundException e) {
				ZDBLoggerUtil.logErrorMessage(e);
				EUMLog.log("AGENT","THE FOLLOWING CLASS IS NOT FOUND, AGENT_TASK:"+className);
				throw new IllegalArgumentException("Invalid Agent Task Message passed as an argument", e);
			}catch (Exception e) {
				ZDBLoggerUtil.logErrorMessage(e);
				EUMLog.log("AGENT","ERROR IN CREATING INSTANCE FOR THE CLASS:"+className);
				throw new IllegalArgumentException("Invalid Agent Task Message passed as an argument ", e);
			}
		}
		throw new IllegalArgumentException("Invalid Agent Task Message passed as an argument", new NullPointerException("Agent Task class name is null"));
	}
}
