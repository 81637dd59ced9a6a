package com.zoho.datasources.ftp.log;

/**
 * Interface for FTP Operations logger
 */
public interface ZDFTPClientLogger {

    /**
     * Receives JSch log levels along with SSH messages.
     */
    void log(int level, String message);

    /**
     * Receives FTP protocol commands and replies, which carry no level.
     */
    void log(String message);
    
}
