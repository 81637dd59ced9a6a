package com.calvodex.eum.agent.startup;

/**
 * A module of the agent, listed in conf/modules.conf and started by {@link Starter}.
 */
public interface ServerInterface {

	void startServer(String[] args) throws Exception;

	void shutDown();

	boolean isStarted();
}
