/*
 * Adapts the FTP client's logger interface to agent logging: both overloads forward the message to
 * ZDBLoggerUtil.logErrorMessage under module AGENT, and the level argument is never read.
 */
package com.zoho.agent.filesources.ftp.Logger;

import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.datasources.ftp.log.ZDFTPClientLogger;

public class FTPLogger implements ZDFTPClientLogger {
	
    public static final String MODULE = "AGENT";

	@Override
	public void log(String message) {
		ZDBLoggerUtil.logErrorMessage(MODULE, message);
	}

	@Override
	public void log(int level, String message) {
		ZDBLoggerUtil.logErrorMessage(MODULE, message);
	}

}
