/*
 * Callback contract invoked with the id of an app server that failed.
 */
package com.adventnet.sas.server;

public interface AppServerFailoverHandler
{
	public void handleFailover(Long failedAppSrvId) throws Exception;
}
