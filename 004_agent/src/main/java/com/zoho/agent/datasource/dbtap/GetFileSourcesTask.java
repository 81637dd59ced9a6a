/*
 * Lists a file source's files and folders or uploads a sync's batch files, depending on the mode
 * named in the task message's "mode" parameter. In DISCOVER mode the catalog is written to
 * catalog.txt under the per-task folder, uploaded, and registered with the server through the
 * dataprep client. In SYNC mode each stream in the catalog is written as batch files, every batch
 * is uploaded and reported with its index and a last-batch flag, and then the source log is sent.
 * On failure a stack trace plus an "ERROR : " line is uploaded as the metrics file. The per-task
 * folder is deleted at the end unless the agent runs in a development environment.
 */
package com.zoho.agent.datasource.dbtap;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.datasource.constants.ZDConstants;
import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.filesources.FileSource;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.uploader.ZDUploaderUtil;
import com.zoho.agent.uploader.ZSAgentResultUploader;
import com.zoho.dataprep.client.DataprepRestClient;
import com.zoho.datasources.schema.ZDFileCatalog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class GetFileSourcesTask extends AbstractDataPrepTask{
	
	/**
	 * These fields are filled from the message parameters inside performTask, so a constructor's
	 * values only count through the parameters it writes.
	 */
	private Long datasourceAuditId;
	private Long connectionId;
	private ZDBTapUtil.MODE mode;
	public GetFileSourcesTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	protected GetFileSourcesTask(long agentId, AgentTask.TaskCategory taskCategory) throws ZRAgentException {
		super(agentId, taskCategory);
	}
	
	/**
	 * Writes the audit id and mode into the message parameters, because performTask reads those
	 * parameters and not the fields.
	 */
	public GetFileSourcesTask(AgentTaskMessage taskMessage, Long datasourceAuditId, ZDBTapUtil.MODE mode) {
		super(taskMessage);
		this.datasourceAuditId = datasourceAuditId;
		this.mode = mode;
		taskMessage.setParam("datasourceaudit", String.valueOf(datasourceAuditId));
		taskMessage.setParam("mode", mode.name());
	}
	
	/**
	 * Same as the audit constructor, but records the connection id that DISCOVER mode parses back
	 * out of the "connection" parameter.
	 */
	public GetFileSourcesTask(Long connectionId, ZDBTapUtil.MODE mode, AgentTaskMessage taskMessage) {
		super(taskMessage);
		this.connectionId = connectionId;
		this.mode = mode;
		taskMessage.setParam("connection", String.valueOf(connectionId));
		taskMessage.setParam("mode", mode.name());
	}
	@Override
	protected AgentTaskResponse performTask() {
		Long agentTaskId = taskMessage.getTaskId();
		String basePath = ZDConstants.TAP_DATA_PATH + agentTaskId;
		String metricFilePath = basePath + File.separator + "metric.txt";
		AgentTaskResponse attResponse = null;
		try {
			JSONObject config = taskMessage.getJsonObject("config");
			int type = config.getInt("type");
			// The mode is read again from the parameter. If the mode is neither DISCOVER nor SYNC,
			// no branch runs and a success with an empty response is returned.
			mode = ZDBTapUtil.MODE.getMode(taskMessage.getParam("mode"));
			// Defaults to -1 when the config has no "connectioncatalogaudit" key.
			Long connectionCatalogAuditId = config.optLong("connectioncatalogaudit", -1);
			JSONObject response = new JSONObject();
			
			if(ZDBTapUtil.MODE.DISCOVER.equals(mode)) {
				JSONObject catalog = taskMessage.getJsonObject("catalog");
				String catalogPath = basePath + File.separator + "catalog.txt";
				connectionId = Long.parseLong(taskMessage.getParam("connection"));
				FileSource fileSource = ZDBTapUtil.getFileSourceForCatalog(type,config,connectionId);
				ZDFileCatalog zdFileCatalog = fileSource.getListOfFilesAndFolders(config,catalog); 
				ZDBTapUtil.writeInputStreamInASingleFile(new ByteArrayInputStream(zdFileCatalog.toString().getBytes()), catalogPath);
				File catalogFileObj = new File(catalogPath);
				// An empty catalog file is neither uploaded nor registered.
				if(catalogFileObj.length() > 0) {
					String catalogUploadId = ZSAgentResultUploader.uploadFile(this, catalogFileObj);
					DataprepRestClient client = new DataprepRestClient(ServerAgentConstants.getAgentConfig().getProperty( "PORTAL_NAME".toLowerCase()), ZSAgentResultUploader.getZsAgentClient().getOAuthAccessToken(), ServerAgentConstants.getAgentConfig().getProperty("host.url"));
					client.addConnectionCatalog(catalogUploadId, connectionCatalogAuditId);
				}
			}else if(ZDBTapUtil.MODE.SYNC.equals(mode)) {
				datasourceAuditId = Long.parseLong(taskMessage.getParam("datasourceaudit"));
				String dataPath = basePath + File.separator + datasourceAuditId;
				JSONObject streamsCatalog = taskMessage.getJsonObject("catalog");
				JSONObject sourceAuditLog = taskMessage.getJsonObject("sourceAuditLog");
				JSONObject dataIntervalConfig = taskMessage.getJsonObject("dataIntervalConfig");
				FileSource fileSource = ZDBTapUtil.getFileSource(type,config,datasourceAuditId);
				// A HashMap gives no order across datasets, so uploads across datasets follow map
				// order. Within one dataset, batches keep the order writeBatchFiles returned.
				Map<Long,List<String>> rawdatasetVsBatchFilePaths = new HashMap<Long,List<String>>();
				for(Iterator<String> keys = streamsCatalog.keys();keys.hasNext();) {
					String streamId = keys.next();
					// The key is skipped whatever its case. Every other key must parse as a long,
					// or Long.valueOf fails before any batch is written for it.
					if(streamId.equalsIgnoreCase("catalog_stream_id") ) 
						continue;
					JSONObject streamCatalog = streamsCatalog.getJSONObject(streamId);
					// Entries in the stream's audit log are merged into its catalog before its
					// batches are written.
					if(sourceAuditLog != null && sourceAuditLog.has(streamId)) {
						JSONObject streamLog = sourceAuditLog.getJSONObject(streamId);
						streamCatalog = ZDBTapUtil.mergeCatalog(streamCatalog, streamLog);
					}
					List<String> batchPaths = fileSource.writeBatchFiles(dataPath, streamCatalog,dataIntervalConfig, Long.valueOf(streamId));
					rawdatasetVsBatchFilePaths.put(Long.valueOf(streamId), batchPaths); 
				}
				EUMLog.log("AGENT", "SYNC DATA");
				Set<Long> rawdatasetIds = rawdatasetVsBatchFilePaths.keySet();
				for(Long rawdatasetId : rawdatasetIds) {
					int batchIndex = 0;
					List<String> batchPaths = rawdatasetVsBatchFilePaths.get(rawdatasetId);
					for (String path : batchPaths) {
						// With three paths, indices 0, 1 and 2 give false, false, true. A single
						// path is both first and last, and an empty list uploads nothing for that
						// dataset.
						boolean isLastIndex = batchPaths.size()-1 == batchIndex; 
						String uploadId = ZSAgentResultUploader.uploadFile(this,new File(path));
						EUMLog.log("AGENT", "UPLOAD_ID :"+ uploadId);
						ZDUploaderUtil.UploadBatchFile(datasourceAuditId, uploadId, rawdatasetId, batchIndex,isLastIndex);
						batchIndex++;
					}
				}
				// Runs only after every batch of every dataset has uploaded. An upload failure
				// skips it and goes to the catch block.
				ZDUploaderUtil.addSourceAuditLogFile(datasourceAuditId, new JSONObject().put("batches", fileSource.getSourceLog()));
			}
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			successTaskResponse.setResponse(response);
			attResponse = successTaskResponse;
		}catch (Exception e) {
			// A generic UNKNOWN_ERROR failure is set first, so it is returned even if the metrics
			// steps below throw. The two agent exception types replace it with their own failure.
			attResponse = new FailureTaskResponse(this,new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,new Object[] {e.getMessage()},e));
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			ZDBLoggerUtil.logErrorMessage("AGENT",e);
			try {
				StringBuilder toReturn = new StringBuilder(sw.toString());
				toReturn.append("\n");
				JSONObject errorOgj = new JSONObject();
				errorOgj.put("type", e.getClass().getSimpleName());
				if(e instanceof ZRAgentException ) {
					ZRAgentException zrAgentException = (ZRAgentException)e;
					toReturn.append("error".toUpperCase()).append(" ").append(":").append(" ").append(zrAgentException.toString());
					attResponse = new FailureTaskResponse(this, zrAgentException);
				}else if(e instanceof ZDAgentException) {
					ZDAgentException zdAgentException = (ZDAgentException) e;
					toReturn.append("error".toUpperCase()).append(" ").append(":").append(" ").append(zdAgentException.toString());
					attResponse = new FailureTaskResponse(this, (ZDAgentException)e);
				}else {
					// Other exceptions are reported as a JSON object holding the exception's
					// simple class name and an internal error code.
					errorOgj.put("error_code", ZDAgentError.UNKONWN_INTERNAL_ERROR.errorCode());
					toReturn.append("error".toUpperCase()).append(" ").append(":").append(" ").append(errorOgj);
				}
				// Uses the same "ERROR : " line format that SyncDBTablesTask scans its metrics
				// file for.
				ZDBTapUtil.writeInputStreamInASingleFile(IOUtils.toInputStream(toReturn.toString()),metricFilePath);
				String metricsUploadId = ZSAgentResultUploader.uploadFile(this, new File(metricFilePath));
				String urlPath = ZSAgentResultUploader.getBasePath()+"agenttasks/"+ taskMessage.getTaskId()+"/addmetricsfile";
				AgentDSInterfaceUtil.getAgentDSInterface().getAgentResultUploader().sendRequestToService(urlPath, new JSONObject().put("metrics", metricsUploadId), "POST");
			}catch(Exception e1) {
				// the failure response is returned even if the metrics upload fails
			}
		}finally {
			// Integer division truncates the time, so 2999 ms is logged as 2 seconds.
			ZDBLoggerUtil.logErrorMessage("AGENT", "[Table Fetch]"+" == "
					+ "Agent task completed, Task Id : "+ agentTaskId + "\nTime Taken to Complete Agent Task : "
					+ (System.currentTimeMillis() - startTime) / 1000 + "seconds");
			// The folder is kept only when DEVELOPMENT_ENVIRONMENT parses as true. A missing
			// property defaults to "false", and any value other than "true" in some case deletes
			// it.
			if(!Boolean.parseBoolean(ServerAgentConstants.getAgentConfig().getProperty("DEVELOPMENT_ENVIRONMENT",false+""))) {
				ZDBTapUtil.deleteFolder(new File(basePath));
			}
		}
		return attResponse;
	}
}
