/*
 * Runs a tap-to-target sync as an external shell pipeline. performTask writes the tap's config,
 * catalog (with any data interval config) and optional state as JSON into a per-task folder.
 * persistTargetConfig then writes the target's config there, and a tap command is piped into the
 * dataprep target command. The pipeline's stderr goes to metric.txt, which is uploaded and posted
 * to the server before the exit status is checked. A nonzero exit or a line starting with "ERROR"
 * then fails the task. performTask must set the static tap field before calling
 * persistTargetConfig, which reads it, and the folder is removed at the end unless in development
 * mode.
 */
package com.zoho.agent.datasource.dbtap;

import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.streamline.ZSAgentClient;
import com.zoho.agent.datasource.constants.ZDConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.uploader.ZSAgentResultUploader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncDBTablesTask extends AbstractDataPrepTask {

	/**
	 * Instance initializers run once super(...) returns, so they see taskMessage as it stands
	 * then. basePath is the per-task working folder that the finally block deletes.
	 */
	Long agentTaskId = taskMessage.getTaskId();
	String classPath = "." + File.pathSeparatorChar + ZDConstants.SOURCE_PATH + "lib" + File.separator +
			"jars" + File.separator +"*" ;
	String basePath = ZDConstants.TAP_DATA_PATH+agentTaskId;
	String targetConfigPath = basePath + File.separator+"targetconfig.json";
	private static final String DATAPREPTARGET = "com/zoho/target/dataprep/DataprepTarget";
	/**
	 * Static, so it is shared by all instances. It is set in performTask and read by
	 * persistTargetConfig to look up "is_collection".
	 */
	private static String tap;
	private static final String MODULE = "AGENT";


	public SyncDBTablesTask(AgentTaskMessage taskMessage, long dataSourceAuditId) {
		super(taskMessage);
		taskMessage.setParam("datasourceaudit",String.valueOf(dataSourceAuditId) );
	}

	public SyncDBTablesTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	protected SyncDBTablesTask(long agentId, AgentTask.TaskCategory taskCategory)
			throws ZRAgentException
	{
		super(agentId, taskCategory);
	}

	@Override
	protected AgentTaskResponse performTask() {
		try {
			JSONObject config = taskMessage.getJsonObject("config");
			JSONObject catalog = taskMessage.getJsonObject("catalog");
			JSONObject state = taskMessage.getJsonObject("state");
			JSONObject stream = taskMessage.getJsonObject("stream");
			JSONObject dataIntervalConfig = taskMessage.getJsonObject("dataIntervalConfig");
			SyncDBTablesTask.tap = taskMessage.getParam("tap");
			// The local copy is used for the class lookup below, and the static copy is used for
			// the target config.
			String tap = taskMessage.getParam("tap");
			EUMLog.log(MODULE, "[Table Fetch]"+" == "
					+ "Agent task initialised, Task Id : "+ agentTaskId);
			String tapConfigFilePath = basePath + File.separator+"tapconfig.json";
			String catalogFilePath = basePath + File.separator+"catalog.json";
			if(dataIntervalConfig!=null) {
				// The interval config travels to the tap inside catalog.json, not as a separate
				// file.
				catalog.put("dataIntervalConfig", dataIntervalConfig);
			}
			ZDBTapUtil.writeInputStreamInASingleFile(new ByteArrayInputStream(config.toString().getBytes()), tapConfigFilePath);
			ZDBTapUtil.writeInputStreamInASingleFile(new ByteArrayInputStream(catalog.toString().getBytes()), catalogFilePath);
			// Stays null when the message has no state, and the null is passed on to the command
			// builder.
			String stateJsonFilePath = null;
			if(state!=null) {
				stateJsonFilePath = basePath + File.separator+"state.json";
				ZDBTapUtil.writeInputStreamInASingleFile(new ByteArrayInputStream(state.toString().getBytes()), stateJsonFilePath);
			}
			// Looks up tap.<tap>.classpath in the tap/target config file. An unknown tap name
			// makes getJSONObject throw JSONException, which ends as an UNKNOWN_ERROR failure.
			String tapClass = ZDBTapUtil.loadAsJsonObject(ZDConstants.TAP_TARGET_CONFIG_FPATH).getJSONObject("tap").getJSONObject(tap).getString("classpath");
			long datasourceAuditId = Long.parseLong(taskMessage.getParam("datasourceaudit"));
			// Must run before the process starts, since targetConfigPath is handed to the target
			// command.
			persistTargetConfig(datasourceAuditId,stream);
			String metricsFile =  ZDConstants.TAP_DATA_PATH + taskMessage.getTaskId()+File.separator+"metric.txt";
			String tapCommand = ZDBTapUtil.getTapTargetCommand(classPath,tapClass,"--config",tapConfigFilePath,"sync",catalogFilePath,stateJsonFilePath);
			String targetCommand = ZDBTapUtil.getTapTargetCommand(classPath,DATAPREPTARGET,null,targetConfigPath, "sync",null, null);
			// the tap's output is piped into the dataprep target
			String command = tapCommand +" | "+targetCommand;
			Map<String, String> envVariables =   System.getenv();
			ProcessBuilder processBuilder;
			// On Windows, JAVA_HOME is set to a relative bundled jre path and its bin is put
			// before Path. The relative paths point inside the working directory set below.
			if(System.getProperty("os.name").toLowerCase().contains("win")){ 
				 processBuilder = new ProcessBuilder("cmd","/C",command);
				 processBuilder.environment().putAll(envVariables);
				 String javaHome = ".\\jre\\bin\\java";
				 processBuilder.environment().put("JAVA_HOME",javaHome);
				 String path = ".\\jre\\bin;"+envVariables.get("Path");
				 processBuilder.environment().put("Path",path);
			 }
			 else { if(System.getProperty("os.name").toLowerCase().contains("mac")  || System.getProperty("os.name").toLowerCase().contains("lin")){
				 processBuilder = new ProcessBuilder("/bin/sh","-c",command);
				 processBuilder.environment().putAll(envVariables);
				 String javaHome = envVariables.get("JAVA_HOME");
				 processBuilder.environment().put("JAVA_HOME",javaHome);
				 String path = javaHome+"/bin"+File.pathSeparatorChar+envVariables.get("Path".toUpperCase());
				 processBuilder.environment().put("Path".toUpperCase(),path);
			 }else {
				 processBuilder = new ProcessBuilder("/bin/sh","-c",command);
				 processBuilder.environment().putAll(envVariables);
				 String javaHome = envVariables.get("JAVA_HOME");
				 processBuilder.environment().put("JAVA_HOME",javaHome);
				 String path = javaHome+"/bin"+File.pathSeparatorChar+envVariables.get("Path".toUpperCase());
				 processBuilder.environment().put("Path".toUpperCase(),path);
			 }
			}
			processBuilder.directory(new File(ZDConstants.SOURCE_PATH));
			// Stderr from the shell, and so from both piped commands, overwrites metric.txt.
			// Stdout (the target's output) goes to targetoutput.txt.
			processBuilder.redirectError(new File(metricsFile));
			processBuilder.redirectOutput(new File(basePath + File.separator + "targetoutput.txt"));
			Process javaTapProcess = processBuilder.start(); 
			// Blocks with no timeout until the whole pipeline ends.
			javaTapProcess.waitFor();
			JSONObject response = new JSONObject();
			// The metrics are uploaded before the exit check, so the server gets them on failure
			// too. The upload id must parse as a long, or NumberFormatException ends as
			// UNKNOWN_ERROR.
			long metricsUploadId = Long.parseLong(ZSAgentResultUploader.uploadFile(this, new File(metricsFile)));
			response.put("metrics", metricsUploadId);
			String urlPath = ZSAgentResultUploader.getBasePath()+"agenttasks/"+ taskMessage.getTaskId()+"/addmetricsfile";
			AgentDSInterfaceUtil.getAgentDSInterface().getAgentResultUploader().sendRequestToService(urlPath, new JSONObject().put("metrics", metricsUploadId), "POST");
			// With a pipe, the shell reports the last command's status, which is the target's.
			// Any nonzero exit code fails here; exit code 0 falls through to the stderr scan.
			if(javaTapProcess.exitValue() != 0) {
				throw new ZRAgentException(ZRAgentErrorCodes.PIPELINE_FAILED_EXCEPTION);
			}else {
				// The match is case-sensitive and only at the start of a line, so "ERROR : x"
				// fails the task while "error: x" or "  ERROR" does not.
				if(new File(metricsFile).length() > 0 ) {
					try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(metricsFile)))){
						String line = reader.readLine();
						while(line!=null) {
							if(line.startsWith("error".toUpperCase())) {
								throw new ZRAgentException(ZRAgentErrorCodes.PIPELINE_FAILED_EXCEPTION);
							}
							line = reader.readLine();
						}
					}
				}
			}
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			successTaskResponse.setResponse(response);
			return successTaskResponse;
		}catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(MODULE,e);
			if(e instanceof ZRAgentException ) {
				return new FailureTaskResponse(this, (ZRAgentException)e);
			}
			return new FailureTaskResponse(this,new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,new Object[] {e.getMessage()},e));
		}finally {
			EUMLog.log(MODULE, "[Table Fetch]"+" == "
					+ "Agent task completed, Task Id : "+ agentTaskId + "\nTime Taken to Complete Agent Task : "
					+ (System.currentTimeMillis() - startTime) / 1000 + "seconds");
			if(!Boolean.parseBoolean(ServerAgentConstants.getAgentConfig().getProperty("DEVELOPMENT_ENVIRONMENT",false+""))) {
				ZDBTapUtil.deleteFolder(new File(basePath));
			}
		}
	}

	private void persistTargetConfig(long datasourceAuditId, JSONObject stream){
		JSONObject config = new JSONObject();
		try {
			config.put("server_url" , "https://"+ServerAgentConstants.getServerHost()+":"+ServerAgentConstants.getServerPort());
			config.put("portal", ServerAgentConstants.getAgentConfig().getProperty( "PORTAL_NAME".toLowerCase()));
			config.put("storage.classname","com.zoho.taptarget.storage.ZDFileStorage");
			config.put("storage.base.path",basePath+File.separator);
			config.put("datasourceaudit",datasourceAuditId);
			// The token is regenerated only when syncdbtask.token.force.regenerate parses as true.
			// Otherwise the call gets false.
			config.put("accessToken",ZSAgentClient.getInstance().getOAuthAccessToken(Boolean.parseBoolean(ServerAgentConstants.getAgentConfig().getProperty("syncdbtask.token.force.regenerate",false+""))));
			config.put("stream", stream);
			// The upload service name and path are added only when use.zoho.sync is "true". If it
			// is absent, the defaulted "false" leaves them out.
			if(Boolean.parseBoolean(ServerAgentConstants.getAgentConfig().getProperty("use.zoho.sync",false+""))) {
				config.put("use.zoho.sync",ServerAgentConstants.getAgentConfig().getProperty("use.zoho.sync",false+""));
				config.put("servicename",ServerAgentConstants.getAgentConfig().getProperty("upload_service_name"));
				config.put("upload_path",ServerAgentConstants.getAgentConfig().getProperty("upload_path"));
			}
			config.put("is_collection", ZDBTapUtil.loadAsJsonObject(ZDConstants.TAP_TARGET_CONFIG_FPATH).getJSONObject("tap").getJSONObject(tap).getBoolean("is_collection"));
			ZDBTapUtil.writeInputStreamInASingleFile(new ByteArrayInputStream(config.toString().getBytes()),targetConfigPath);
		}catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(MODULE,e);
			if(e instanceof JSONException) {
				throw new ZRAgentException(ZRAgentErrorCodes.UNABLE_TO_CONSTRUCT_TARGET_CONFIG,null,e,new Object[] {null});
			}else if (e instanceof ServerException || e instanceof IOException){
				throw new ZRAgentException(ZRAgentErrorCodes.UNABLE_TO_GENERATE_OAUTH_TOKEN,null,e,new Object[] {null});
			}else {
				throw new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,null,e,new Object[] {null});
			}
		}
	}

}
