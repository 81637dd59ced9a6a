/*
 * Declares the server half of the scheduler exchange: jobs handed to the client and taken back
 * from it, per-queue session registration, keep-alives to the client, and recovery steps for
 * failed app servers and an unavailable scheduler.
 */
package com.zoho.scheduler;

import java.util.List;

/**
 * The scheduler server side: hands due jobs to the client and takes finished ones back.
 */
public interface IServer
{
	public void processJobFromClient(QueuedJob job) throws Exception;

	public void giveJobToClient(QueuedJob job) throws Exception;

	public void registerSession(Long queueID) throws Exception;

	public void deRegisterSession(Long queueID) throws Exception;

	public void initialize() throws Exception;

	public void handleAppServerFailOver(Long failedServerID, List runningAppServers) throws Exception;

	public boolean appServerCanBeRemoved(Long failedServerID) throws Exception;

	public void giveKeepAliveToClient() throws Exception;

	public void reassignTaskEngineGrid() throws Exception;

	public void handleSchedulerUnavailablity() throws Exception;
}
