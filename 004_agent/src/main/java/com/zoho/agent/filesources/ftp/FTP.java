/*
 * Lists and downloads files from an FTP or SFTP server through one ZDFTPClient, created lazily
 * from the connection config and shared by the instance's calls. Listing hands a validated path to
 * the client. The batch writer fetches each catalogued file as a stream, over an SFTP channel for
 * SSH connections or the FTP client otherwise, and copies it into the batch directory. Both public
 * operations close the connection in a finally block, and failures pass through one translator
 * that maps them to agent error codes.
 */
package com.zoho.agent.filesources.ftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.zoho.agent.datasource.dbtap.ZDBTapUtil;
import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;
import com.zoho.agent.filesources.AbstractFileSources;
import com.zoho.agent.filesources.ftp.Logger.FTPLogger;
import com.zoho.datasources.ftp.FTPConfig;
import com.zoho.datasources.ftp.FTPUtil;
import com.zoho.datasources.ftp.ZDFTPClient;
import com.zoho.datasources.schema.ZDFileCatalog;
import com.zoho.datasources.schema.ZDFileProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FTP extends AbstractFileSources {

	private ZDFTPClient zdftpClient;
	
	public FTP(JSONObject connectionConfiguration, Long datasourceAuditRawDSId) {
		super(connectionConfiguration, datasourceAuditRawDSId);
	}

	@Override
	public void setDirectoryPath() {
		setDirectoryPath("");
	}

	public FTP(Long connectionId, JSONObject scheduleConfig) {
		super(connectionId, scheduleConfig);
	}
	/**
	 * Replaces any existing client, whereas zdftpClient() reuses the cached one and builds one
	 * only when none exists yet.
	 */
	public void setZdftpClient() throws JSONException{
		this.zdftpClient = new ZDFTPClient(this.getConfig(), new FTPLogger());
	}
	public ZDFTPClient zdftpClient() throws JSONException {
		return zdftpClient == null ? zdftpClient = new ZDFTPClient(this.getConfig(), new FTPLogger()) : zdftpClient;
	}

	public Session getSession() throws Exception{
		return zdftpClient().getSession();
	}
	
	public FTPClient getFtpClient() throws Exception{
		return zdftpClient().getFtpClient();
	}
	
	@Override
	public ZDFileCatalog getListOfFilesAndFolders(JSONObject config, JSONObject catalogConfig) throws Exception
	{
		try {
			ZDFileCatalog.ZDFileCatalogBuilder zdFileCatalogBuilder = ZDFileCatalog.builder();
			// Listing ignores any time bounds in the catalog config and takes files modified
			// between -1 and now. Path defaults to "/", and missing subfolder or sort flags read
			// as false.
			List<ZDFileProperty> files = getFilesCreatedAfterSpecificTime(-1L, System.currentTimeMillis(), FTPUtil.validatePath(catalogConfig.optString("path", "/")),
					catalogConfig.optString("pattern", ".*"),
					catalogConfig.optBoolean("include_subfolders"),
					catalogConfig.optBoolean("sort")
			);
			zdFileCatalogBuilder.fileProperties(files);
			return zdFileCatalogBuilder.build();
		}
		catch(Exception e) {
			throw returnSpecificException(e);
		} finally {
			// closeConnection goes through zdftpClient(), so it builds a client first if none
			// exists yet.
			closeConnection();
		}

	}


	public static ZDAgentException returnSpecificException(Exception e) {
		// SSLException is a subclass of IOException, so it must be tested first or TLS failures
		// would be reported as FTP_SERVER_ERROR.
		if(e instanceof SSLException) {
			return new ZDAgentException(e, ZDAgentError.FTP_SSL_EXCEPTION, new Object[] {e.getMessage()});
		} else if(e instanceof JSchException) {
			// Only the exact JSch message "Auth fail" maps to incorrect credentials. Any other
			// JSch failure becomes an SFTP connection error carrying its message.
			if("Auth fail".equals(e.getMessage())) {
				return new ZDAgentException(e, ZDAgentError.FTP_INCORRECT_CREDENTIALS);
			}
			return new ZDAgentException(e, ZDAgentError.SFTP_CONNECTION_EXCEPTION, new Object[] {e.getMessage()});
		} else if(e instanceof IOException) {
			return new ZDAgentException(e, ZDAgentError.FTP_SERVER_ERROR, new Object[] {e.getMessage()});
		} else if(e instanceof JSONException) {
			return new ZDAgentException(e, ZDAgentError.INVALID_JSON_FORMAT, new Object[] {e.getMessage()});
		} else if(e instanceof ZDAgentException) {
			// Already translated exceptions pass through unchanged, so translating twice, as when
			// a nested call has already translated, keeps the first error code.
			return (ZDAgentException) e;
		}
		return new ZDAgentException(e, ZDAgentError.FTP_CONNECTION_EXCEPTION, new Object[] {e.getMessage()});
	}

	private ChannelSftp getChannelSftp() throws Exception{
		return zdftpClient().getChannelSftp();
	}

	@Override
	public List<String> writeBatchFiles(String batchTransformedFilesDir, JSONObject groupCatalog, JSONObject iterationConfig, Long rawdatasetId) throws Exception
	{
		List<String> filePaths = new ArrayList<>();
		try {
			FTPConfig config = new FTPConfig(this.getConfig());
			ZDFileCatalog zdFileCatalog = this.getCatalog(groupCatalog, iterationConfig);
			List<ZDFileProperty> zdFileProperties = zdFileCatalog.getFileProperties();
			long maxFileSize = groupCatalog.getLong("max_allowed_file_size");
			int i = 0;
			for(ZDFileProperty zdFileProperty : zdFileProperties)
			{
				// The limit is checked before the file is fetched and is reported in whole
				// megabytes.
				if(zdFileProperty.getSize() > (maxFileSize))
				{
					throw new ZDAgentException(ZDAgentError.EXCEEDS_MAX_ALLOWED_IMPORT_FILE_SIZE, new Object[] {maxFileSize / (1024 * 1024)});
				}
				String path = zdFileProperty.getPath();
				String fileExtension = FilenameUtils.getExtension(zdFileProperty.getName());

				InputStream in;
				// SSH connections read through the SFTP channel. Any other FTP type uses
				// retrieveFileStream, which leaves a transfer command pending on the server.
				if(config.getFtpType().equals(FTPUtil.FTPTYPE.SSH)) {
					ChannelSftp channelSftp = this.getChannelSftp();
					in = channelSftp.get(path);
				} else {
					FTPClient ftpClient = this.getFtpClient();
					in = ftpClient.retrieveFileStream(path);
				}
				String filePath = batchTransformedFilesDir + File.separator + rawdatasetId + "_" + i++ + "." + fileExtension;
				ZDBTapUtil.writeInputStreamInASingleFile(in, filePath);
				// For plain FTP the data stream must be closed before completePendingCommand
				// finishes the transfer. Without that call, the control connection stays waiting
				// and the next retrieval fails.
				in.close();
				if(!config.getFtpType().equals(FTPUtil.FTPTYPE.SSH)) {
					this.getFtpClient().completePendingCommand();
				}
				filePaths.add(filePath);
				String fileName = zdFileProperty.getName();
				String pathPrefix = zdFileProperty.getName();
				long lastUpdatedTime = zdFileProperty.getLastModifiedTime();
				String rawdsId = String.valueOf(rawdatasetId);
				this.setSourceAuditLog(rawdsId,fileName, pathPrefix, lastUpdatedTime);
			}
		} catch (Exception e) {
			throw returnSpecificException(e);
		} finally {
			closeConnection();
		}
		return filePaths;
	}

	@Override
	public List<ZDFileProperty> getFilesCreatedAfterSpecificTime(Long fromTime, Long toTime, String directory, String pattern,
			boolean getFilesFromSubFolder, boolean sortRequired) throws Exception {
		try {
			// The directory is normalised here as well, so callers may pass it unvalidated.
			return this.zdftpClient().getFilesCreatedAfterSpecificTime(fromTime, toTime, FTPUtil.validatePath(directory), pattern, getFilesFromSubFolder, sortRequired);
		} catch(Exception e) {
			throw returnSpecificException(e);
		}
	}
	

	private void closeConnection() throws JSONException {
		zdftpClient().closeConnection();
	}
	
	@Override
	public JSONArray getSourceLog(){
		return this.getSourceAuditlog();
	}
}
