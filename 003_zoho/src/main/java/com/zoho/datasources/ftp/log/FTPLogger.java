package com.zoho.datasources.ftp.log;

import com.zoho.datasources.ftp.FTPUtil;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

/**
 * Implements the ProtocolCommandListener to log the ftp client calls and its results
 */
public class FTPLogger implements ProtocolCommandListener {

    private final ZDFTPClientLogger zdftpClientLogger;

    /**
     * Constructs an FTP logger
     * @param zdftpClientLogger
     */
    public FTPLogger(ZDFTPClientLogger zdftpClientLogger) {
        this.zdftpClientLogger = zdftpClientLogger;
    }

    @Override
    public void protocolCommandSent(ProtocolCommandEvent protocolCommandEvent) {
        // Outgoing commands and incoming replies are both formatted by FTPUtil and sent to the
        // single-argument log, because commons-net events carry no level.
        zdftpClientLogger.log(FTPUtil.formattLogMessage(protocolCommandEvent.getMessage()));
    }

    @Override
    public void protocolReplyReceived(ProtocolCommandEvent protocolCommandEvent) {
        zdftpClientLogger.log(FTPUtil.formattLogMessage(protocolCommandEvent.getMessage()));
    }

    
}
