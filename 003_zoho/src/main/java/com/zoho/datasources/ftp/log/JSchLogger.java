package com.zoho.datasources.ftp.log;

import com.jcraft.jsch.Logger;
import com.zoho.datasources.ftp.FTPUtil;

/**
 * Implements the JSch Logger to log the ssh client calls and its results
 */
public class JSchLogger implements Logger {

    private final ZDFTPClientLogger zdftpClientLogger;

    /**
     * Constructs a JSch logger
     * @param zdftpClientLogger
     */
    public JSchLogger(ZDFTPClientLogger zdftpClientLogger) {
        this.zdftpClientLogger = zdftpClientLogger;
    }

    @Override
    public boolean isEnabled(int level) {
        // Returns true for every level, so JSch emits all messages. Any filtering is left to
        // ZDFTPClientLogger, which receives the JSch level.
        return true;
    }

    @Override
    public void log(int logLevel, String logMsg) {
        zdftpClientLogger.log(logLevel,FTPUtil.formattLogMessage(logMsg));
    }
    
}
