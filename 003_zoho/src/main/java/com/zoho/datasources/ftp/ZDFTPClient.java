package com.zoho.datasources.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.zoho.datasources.ftp.log.ZDFTPClientLogger;
import com.zoho.datasources.schema.ZDFileCatalog;
import com.zoho.datasources.schema.ZDFileCatalogUtil;
import com.zoho.datasources.schema.ZDFileProperty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds either an FTP client or an SFTP session and channel, chosen by the configured FTP type.
 * Each connection is opened on first use and then reused until closeConnection.
 */
public class ZDFTPClient {

    private FTPClient ftpClient = null;
    private ChannelSftp channelSftp = null;
    private Session session = null;
    private FTPConfig ftpConfig;
    private boolean isLoggerEnabled;
    private ZDFTPClientLogger zdftpClientLogger;

    /**
     * Create a FTP client object, initialize it with {@link FTPConfig} values
     * 
     * @param jsonObject
     * @throws JSONException
     */
    public ZDFTPClient(JSONObject jsonObject) throws JSONException {
        this(new FTPConfig(jsonObject));
    }

    /**
     * Create a FTP client object, initialize it with {@link FTPConfig} values
     * 
     * @param ftpConfig
     */
    public ZDFTPClient(FTPConfig ftpConfig) {
        setFtpConfig(ftpConfig);
    }

    /**
     * Create a FTP client object, initialize it with {@link FTPConfig} values and
     * FTP operation logger
     * 
     * @param jsonObject
     * @param zdftpClientLogger
     * @throws JSONException
     */
    public ZDFTPClient(JSONObject jsonObject, ZDFTPClientLogger zdftpClientLogger) throws JSONException {
        this(new FTPConfig(jsonObject), zdftpClientLogger);
    }

    /**
     * Create a FTP client object, initialize it with {@link FTPConfig} values and
     * FTP operation logger
     * 
     * @param ftpConfig
     * @param zdftpClientLogger
     */
    public ZDFTPClient(FTPConfig ftpConfig, ZDFTPClientLogger zdftpClientLogger) {
        setFtpConfig(ftpConfig);
        setZdftpClientLogger(zdftpClientLogger);
    }

    /**
     * Set the value for FTP operation logger
     * 
     * @param zdftpClientLogger
     */
    public void setZdftpClientLogger(ZDFTPClientLogger zdftpClientLogger) {
        // Logging is switched on whenever a logger is set, even a null one, and the null is then
        // passed on to FTPUtil.
        setLoggerEnabled(true);
        this.zdftpClientLogger = zdftpClientLogger;
    }

    /**
     * Get FTP client connection using configured FTP values
     * 
     * @return FTPClient
     */
    public FTPClient getFtpClient() throws Exception {
        // Opened once and reused. closeConnection does not clear this field, so a later call
        // returns the same instance.
        if (ftpClient == null) {
            if(isLoggerEnabled()){
                setFtpClient(FTPUtil.getFtpClientConnection(getFtpConfig(), true,getZdftpClientLogger()));
            }
            else{
                setFtpClient(FTPUtil.getFtpClientConnection(getFtpConfig()));
            }
        }
        return ftpClient;
    }

    /**
     * Get SFTP session using configured FTP values
     * 
     * @return Session
     */
    public Session getSession() throws Exception {
        if (session == null) {
            if(isLoggerEnabled()){
                setSession(FTPUtil.getSftpClientConnection(getFtpConfig(), true, getZdftpClientLogger()));
            }
            else{
                setSession(FTPUtil.getSftpClientConnection(getFtpConfig()));
            }
            
        }
        return session;
    }

    /**
     * Get SFTP Session's Channel using configured FTP values
     * 
     * @return ChannelSftp
     */
    public ChannelSftp getChannelSftp() throws Exception{
        // The session is opened first if needed. The channel connect uses the configured
        // connection timeout.
        session = getSession();
        if (channelSftp == null) {
            Channel channel = session.openChannel("sftp");
            channel.connect(ftpConfig.getConnectionTimeOut());
            channelSftp = (ChannelSftp) channel;
        }
        return channelSftp;
    }

    /**
     * Get list of folders and files for the given folder path
     * 
     * @param folderPath
     * @return {@link ZDFileCatalog}
     * @throws Exception
     */
    public ZDFileCatalog getListOfFilesAndFolders(String folderPath) throws Exception {
        ZDFileCatalog.ZDFileCatalogBuilder zdFileCatalog = ZDFileCatalog.builder();
        // Every type other than SSH goes through FTPClient.
        if (!ftpConfig.getFtpType().equals(FTPUtil.FTPTYPE.SSH)) {
            FTPClient ftpClient = getFtpClient();
            FTPFile[] files = ftpClient.listFiles(folderPath);
            return zdFileCatalog.fileProperties(getZDFilePropertiesForFTPFiles(folderPath, files)).build();
        } else {
            ChannelSftp channelSftp = getChannelSftp();
            java.util.Vector filelist = channelSftp.ls(folderPath);
            return zdFileCatalog.fileProperties(getZDFilePropertiesForVector(folderPath, filelist)).build();
        }
    }

    /**
     * Get list of {@link ZDFileProperty} for the given FTPFiles basic details
     * 
     * @param folderPath
     * @param files
     * @return List of {@link ZDFileProperty}
     */
    public List<ZDFileProperty> getZDFilePropertiesForFTPFiles(String folderPath, FTPFile[] files) {
        List<ZDFileProperty> zdFileProperties = new ArrayList<>();
        for (FTPFile ftpFile : files) {
            zdFileProperties.add(getFilePropertyForFTPFile(folderPath, ftpFile));
        }
        return zdFileProperties;
    }

    /**
     * Get {@link ZDFileProperty} for the given FTPFile basic details
     * 
     * @param folderPath
     * @param ftpFile
     * @return {@link ZDFileProperty}
     */
    private ZDFileProperty getFilePropertyForFTPFile(String folderPath, FTPFile ftpFile) {
        ZDFileProperty.ZDFilePropertyBuilder zdFilePropertyBuilder = ZDFileProperty.builder();
        // The folder is joined with "/" only when it is non-empty, so "in" and "a.csv" give
        // "in/a.csv", while null or "" gives "a.csv".
        String filePath = folderPath != null && folderPath.length() > 0 ? folderPath + "/" + ftpFile.getName()
                : ftpFile.getName();
        zdFilePropertyBuilder.isFile(ftpFile.isFile()).name(ftpFile.getName()).isDirectory(ftpFile.isDirectory())
                .path(filePath).absPath(filePath).size(ftpFile.getSize())
                .lastModifiedTime(ftpFile.getTimestamp().getTimeInMillis()).parent(new File(filePath).getParent());
        return zdFilePropertyBuilder.build();
    }

    /**
     * Get list of {@link ZDFileProperty} for the given Vector LsEntry basic details,
     * skipping entries whose name starts with "."
     * 
     * @param folderPath
     * @param vector
     * @return List of {@link ZDFileProperty}
     */
    private List<ZDFileProperty> getZDFilePropertiesForVector(String folderPath, Vector vector) {
        List<ZDFileProperty> zdFileProperties = new ArrayList<>();
        for (int i = 0; i < vector.size(); i++) {
            ChannelSftp.LsEntry ftpFile = (ChannelSftp.LsEntry) vector.get(i);
            ZDFileProperty fileProperty = getFilePropertyForVector(folderPath, ftpFile);
            // Any name starting with "." is dropped, so "." and ".." never appear, and neither do
            // hidden files. The FTP mapping does no such filtering.
            if (!fileProperty.getName().startsWith(".")) {
                zdFileProperties.add(fileProperty);
            }
        }
        return zdFileProperties;
    }

    /**
     * Get {@link ZDFileProperty} for the given LsEntry basic details
     * 
     * @param folderPath
     * @param lsEntry
     * @return {@link ZDFileProperty}
     */
    private ZDFileProperty getFilePropertyForVector(String folderPath, ChannelSftp.LsEntry lsEntry) {
        ZDFileProperty.ZDFilePropertyBuilder zdFilePropertyBuilder = ZDFileProperty.builder();
        String fileName;
        try {
            fileName = lsEntry.getFilename();
        } catch (Exception e) {
            // fall back to the name column of the long listing
            fileName = lsEntry.getLongname().split("\\s+")[8];
        }
        String filePath = folderPath != null && folderPath.length() > 0 ? folderPath + "/" + fileName : fileName;
        zdFilePropertyBuilder.isFile(!lsEntry.getAttrs().isDir()).name(lsEntry.getFilename())
                .isDirectory(lsEntry.getAttrs().isDir()).path(filePath).absPath(filePath).size(lsEntry.getAttrs().getSize())
                .lastModifiedTime(lsEntry.getAttrs().getMTime() * 1000l).parent(new File(filePath).getParent());
        return zdFilePropertyBuilder.build();
    }

    /**
     * Get the list of ZDFileProperty for the given details
     * 
     * @param fromTime              Files and folders modified after this time
     * @param toTime                Files and folders modified until this time
     * @param folderPath            Base folder path
     * @param fileNamePattern       File pattern, need only files should match the
     *                              pattern
     * @param includeSubDirectories should the sub folders be considered
     * @param sortDesc              whether the result is sorted in descending order
     * @return {@link ZDFileProperty}
     * @throws Exception
     */
    public List<ZDFileProperty> getFilesCreatedAfterSpecificTime(Long fromTime, Long toTime, String folderPath,
            String fileNamePattern, boolean includeSubDirectories, boolean sortDesc) throws Exception {
        List<ZDFileProperty> toReturn = new ArrayList<>();
        List<ZDFileProperty> primaryZDFileProperties;
        if (!ftpConfig.getFtpType().equals(FTPUtil.FTPTYPE.SSH)) {
            // An existing client is reused rather than reconnecting.
            if (ftpClient == null) {
                ftpClient = getFtpClient();
            }
            FTPFileFilter ftpFileFilter = new FTPFileFilter() {

                @Override
                public boolean accept(FTPFile ftpFile) {
                    // On FTP, a null or empty pattern rejects every entry, including directories.
                    // Names must match the whole pattern, and the pattern is compiled once per
                    // entry.
                    return ftpFile.getTimestamp().getTimeInMillis() > fromTime
                            && ftpFile.getTimestamp().getTimeInMillis() <= toTime && fileNamePattern != null
                            && !fileNamePattern.isEmpty()
                            && (ftpFile.isDirectory() || (ftpFile.isFile() && Pattern.compile(fileNamePattern).matcher(ftpFile.getName()).matches()));
                }
            };
            FTPFile[] files = ftpClient.listFiles(folderPath, ftpFileFilter);
            primaryZDFileProperties = getZDFilePropertiesForFTPFiles(folderPath, files);
        } else {
            // Only opens a channel when either the session or the channel is missing.
            if (session == null || channelSftp == null) {
                channelSftp = getChannelSftp();
            }
            java.util.Vector filelist = channelSftp.ls(folderPath);
            // On SFTP, directories in the window pass even when the pattern is null or empty. Only
            // files are rejected in that case.
            primaryZDFileProperties = getFilePropertiesForPattern(fromTime, toTime, fileNamePattern,
                    getZDFilePropertiesForVector(folderPath, filelist));
        }
        for (ZDFileProperty zdFileProperty : primaryZDFileProperties) {
            if (zdFileProperty.isDirectory() && includeSubDirectories) {
                // Each recursive call lists one folder over the same connection and sorts its own
                // result before it is merged here.
                toReturn.addAll(getFilesCreatedAfterSpecificTime(fromTime, toTime, zdFileProperty.getPath(),
                        fileNamePattern, true, sortDesc));
            } else if (zdFileProperty.isFile()) {
                toReturn.add(zdFileProperty);
            }
        }
        // The merged list is sorted once more, so the final order covers all levels.
        return ZDFileCatalogUtil.getSortedZDFileProperties(toReturn, sortDesc);
    }

    /**
     * Close FTP client disconnect inner connections.
     */
    public void closeConnection() {
        // Only one transport is closed. A session takes precedence over an FTP client. Fields stay
        // set afterwards.
        if (session != null) {
            if (channelSftp != null) {
                channelSftp.disconnect();
            }
            session.disconnect();
        } else if (ftpClient != null) {
            try {
                // If logout throws, the IOException is discarded and disconnect still runs.
                ftpClient.logout();
            } catch (IOException e) {
            } finally {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Match files for the given pattern and check for file modified time
     * 
     * @param fromTime
     * @param toTime
     * @param fileNamePattern
     * @param filePropertyList
     * @return
     */
    private List<ZDFileProperty> getFilePropertiesForPattern(Long fromTime, Long toTime, String fileNamePattern,
            List<ZDFileProperty> filePropertyList) {
        List<ZDFileProperty> toReturn = new ArrayList<>();
        for (ZDFileProperty zdFileProperty : filePropertyList) {
            // Same window as the FTP filter: after fromTime, up to and including toTime.
            if (zdFileProperty.getLastModifiedTime() > fromTime && zdFileProperty.getLastModifiedTime() <= toTime) {
                if (zdFileProperty.isFile() && fileNamePattern != null && fileNamePattern.length() > 0
                        && Pattern.compile(fileNamePattern).matcher(zdFileProperty.getName()).matches()) {
                    toReturn.add(zdFileProperty);
                } else if (zdFileProperty.isDirectory()) {
                    toReturn.add(zdFileProperty);
                }
            }
        }
        return toReturn;
    }

    /**
     * Initiate the connection with the given configuration
     * 
     * @throws Exception
     */
    public void authenticate() throws Exception {
        // For SSH, only the session is opened here. The sftp channel opens on the first listing.
        if (!ftpConfig.getFtpType().equals(FTPUtil.FTPTYPE.SSH)) {
            getFtpClient();
        } else {
            getSession();
        }
    }

    /**
     * Sets the FTP client
     * 
     * @param ftpClient
     */
    public void setFtpClient(FTPClient ftpClient) {
        this.ftpClient = ftpClient;
    }

    /**
     * Sets the channel SFTP client
     * 
     * @param channelSftp
     */
    public void setChannelSftp(ChannelSftp channelSftp) {
        this.channelSftp = channelSftp;
    }

    /**
     * Sets the SFTP session
     * 
     * @param session
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Sets the FTP config
     * 
     * @param ftpConfig
     */
    public void setFtpConfig(FTPConfig ftpConfig) {
        this.ftpConfig = ftpConfig;
    }

    /**
     * Sets the boolean to know whether the FTP operation logger is enabled
     * 
     * @param isLoggerEnabled
     */
    public void setLoggerEnabled(boolean isLoggerEnabled) {
        this.isLoggerEnabled = isLoggerEnabled;
    }

    /*
     * Getters
     */

    /**
     * Returns the FTP config
     * 
     * @return ftpConfig
     */
    public FTPConfig getFtpConfig() {
        return ftpConfig;
    }

    /**
     * Returns whether the logger is enabled for the current FTP client operation
     * 
     * @return isLoggerEnabled
     */
    public boolean isLoggerEnabled() {
        return isLoggerEnabled;
    }

    /**
     * Returns the current FTP client operation logger
     * 
     * @return zdftpClientLogger
     */
    public ZDFTPClientLogger getZdftpClientLogger() {
        return zdftpClientLogger;
    }

}
