package com.adventnet.sas.startup;

/**
 * Told once the server answers its health check after start (see StartupChecker).
 */
public interface StartupNotifierInterface {

	public void notifyStartup() throws Exception;
}
