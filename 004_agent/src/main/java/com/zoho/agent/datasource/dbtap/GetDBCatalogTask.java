/*
 * Runs a tap as a separate java process in discover mode for one agent task and reports its output
 * to the service. performTask writes the task config into a per-task folder and finds the tap
 * class in the tap-target config. It then launches the process with an OS-specific shell and
 * environment, saving stdout as the catalog file and stderr as the metrics file. Metrics are
 * uploaded first; the catalog is uploaded and linked to the connection only after a zero exit code
 * and a non-empty catalog. Failures become a FailureTaskResponse, and the folder is removed
 * afterwards outside development setups.
 */
package com.zoho.agent.datasource.dbtap;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.datasource.constants.ZDConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.uploader.ZSAgentResultUploader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 *	Agent task that runs the configured tap in discover mode and uploads the resulting catalog
 *	(and any metrics output) for a connection.
 */
public class GetDBCatalogTask extends AbstractDataPrepTask {

	/**
	 * Stores the connection id as a string param, which performTask parses back with
	 * Long.parseLong. A task built by the other constructors needs a message that already carries
	 * "connection"; otherwise parsing fails after the catalog upload and the task ends as
	 * UNKNOWN_ERROR.
	 */
	public GetDBCatalogTask(AgentTaskMessage taskMessage, long connectionId) {
		super(taskMessage);
		taskMessage.setParam("connection", String.valueOf(connectionId));
	}

	public GetDBCatalogTask(AgentTaskMessage taskMessage) {
		super(taskMessage);

	}

	protected GetDBCatalogTask(long agentId, AgentTask.TaskCategory taskCategory) throws ZRAgentException {
		super(agentId, taskCategory);
	}

	@Override
	protected AgentTaskResponse performTask() {
		Long agentTaskId = taskMessage.getTaskId();
		JSONObject config = taskMessage.getJsonObject(ZDConstants.CONFIG);
		String tap = taskMessage.getParam(ZDConstants.TAP);
		// Per-task folder that holds the config, catalog and metrics files; the finally block
		// deletes the whole folder.
		String basePath = ZDConstants.TAP_DATA_PATH + agentTaskId;
		try {
			EUMLog.log("AGENT", "[Catalog Fetch] == Agent task initialised, Task Id : " + agentTaskId);
			String configFilePath = basePath + File.separator + "tapconfig.json";
			ZDBTapUtil.writeInputStreamInASingleFile(new ByteArrayInputStream(config.toString().getBytes()),
					configFilePath);

			// Walks the tap-target JSON as tap, then the tap param, then classpath. A missing
			// entry makes getJSONObject or getString throw, and the task ends as UNKNOWN_ERROR.
			final String tapClass = ZDBTapUtil.loadAsJsonObject(ZDConstants.TAP_TARGET_CONFIG_FPATH)
					.getJSONObject(ZDConstants.TAP).getJSONObject(tap).getString(ZDConstants.CLASSPATH);
			String catalogFile = ZDConstants.TAP_DATA_PATH + taskMessage.getTaskId() + File.separator
					+ ZDConstants.CATALOG + ZDConstants.TXT;
			String metricsFile = ZDConstants.TAP_DATA_PATH + taskMessage.getTaskId() + File.separator + ZDConstants.METRIC
					+ ZDConstants.TXT;

			String classPath = "." + File.pathSeparatorChar + ZDConstants.SOURCE_PATH + "lib" + File.separator + "jars"
					+ File.separator + "*";
			String command = ZDBTapUtil.getTapTargetCommand(classPath, tapClass, ZDConstants.CONFIG_PREFIX,
					configFilePath, ZDConstants.DISCOVER, null, null);
			ProcessBuilder processBuilder;
			Map<String, String> envVariables = System.getenv();
			// Windows runs the command through cmd /C, with JAVA_HOME set to the bundled relative
			// path and .\jre\bin placed first on Path. Other systems run it through /bin/sh -c,
			// with JAVA_HOME/bin placed first on PATH. There JAVA_HOME must be set, because the
			// process environment map throws NullPointerException on a null value.
			if (System.getProperty("os.name").toLowerCase().contains("win")) {
				processBuilder = new ProcessBuilder("cmd", "/C", command); // NO I18N
				processBuilder.environment().putAll(envVariables);
				String javaHome = ZDConstants.JAVA_HOME_VALUE;
				processBuilder.environment().put(ZDConstants.JAVA_HOME, javaHome);
				String path = ZDConstants.JAVA_PATH_VALUE + ZDConstants.PATH_SEPERATOR
						+ envVariables.get(ZDConstants.PATH);
				processBuilder.environment().put(ZDConstants.PATH, path);
			} else if (System.getProperty("os.name").toLowerCase().contains("mac")
					|| System.getProperty("os.name").toLowerCase().contains("lin")) {
				processBuilder = new ProcessBuilder("/bin/sh", "-c", command); // NO I18N
				processBuilder.environment().putAll(envVariables);
				String javaHome = envVariables.get(ZDConstants.JAVA_HOME);
				processBuilder.environment().put(ZDConstants.JAVA_HOME, javaHome);
				String path = javaHome + "/bin" + File.pathSeparatorChar
						+ envVariables.get(ZDConstants.PATH.toUpperCase());
				processBuilder.environment().put(ZDConstants.PATH.toUpperCase(), path);
			} else {
				processBuilder = new ProcessBuilder("/bin/sh", "-c", command); // NO I18N
				processBuilder.environment().putAll(envVariables);
				String javaHome = envVariables.get(ZDConstants.JAVA_HOME);
				processBuilder.environment().put(ZDConstants.JAVA_HOME, javaHome);
				String path = javaHome + "/bin" + File.pathSeparatorChar
						+ envVariables.get(ZDConstants.PATH.toUpperCase());
				processBuilder.environment().put(ZDConstants.PATH.toUpperCase(), path);
			}
			// Makes eum.home the working directory, so the "." classpath entry and the Windows
			// .\jre\bin paths resolve inside it.
			processBuilder.directory(new File(ZDConstants.SOURCE_PATH));
			// stdout becomes the catalog and stderr the metrics. stderr goes straight to its file,
			// so the tap never blocks on it while stdout is read.
			processBuilder.redirectError(new File(metricsFile));
			Process javaTapProcess = processBuilder.start();
			ZDBTapUtil.writeInputStreamInASingleFile(javaTapProcess.getInputStream(), catalogFile);
			// Waiting after stdout closes makes exitValue below return instead of throwing.
			javaTapProcess.waitFor();

			JSONObject response = new JSONObject();

			// Metrics are uploaded before the exit code is checked, so a failed run still reports
			// them; an empty stderr sends nothing. The upload id is also posted to
			// agenttasks/<task id>/addmetricsfile.
			if (new File(metricsFile).length() > 0) {
				String metricsUploadId = ZSAgentResultUploader.uploadFile(this, new File(metricsFile));
				response.put(ZDConstants.METRICS, metricsUploadId);
				String urlPath = ZSAgentResultUploader.getBasePath() + ZDConstants.AGENT_TASK_ENTITY_URL + "/"
						+ taskMessage.getTaskId() + "/" + ZDConstants.ADD_METRICS_FILE;
				AgentDSInterfaceUtil.getAgentDSInterface().getAgentResultUploader().sendRequestToService(urlPath,
						new JSONObject().put(ZDConstants.METRICS, metricsUploadId), ZDConstants.POST_METHOD);
			}
			// Any nonzero exit code fails here; exit code 0 falls through, and an empty catalog then
			// fails instead.
			if (javaTapProcess.exitValue() != 0) {
				throw new ZRAgentException(ZRAgentErrorCodes.PIPELINE_FAILED_EXCEPTION);
			}
			File catalogFileObj = new File(catalogFile);
			// On success, the response holds catalog (the upload id) and connection (the string
			// returned by updateCatalogFileForConnection), plus metrics when stderr had output.
			if (catalogFileObj.length() > 0) {
				String catalogUploadId = ZSAgentResultUploader.uploadFile(this, catalogFileObj);
				response.put(ZDConstants.CATALOG, catalogUploadId);
				response.put(ZDConstants.CONNECTION_ENTITY,
						updateCatalogFileForConnection(catalogUploadId, Long.parseLong(taskMessage.getParam("connection")),
								taskMessage.getTaskId()));
			} else {
				throw new ZRAgentException(ZRAgentErrorCodes.PIPELINE_FAILED_EXCEPTION);
			}
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			successTaskResponse.setResponse(response);
			return successTaskResponse;
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			EUMLog.log("AGENT", sw.toString());
			if (e instanceof ZRAgentException) {
				return new FailureTaskResponse(this, (ZRAgentException) e);
			}
			return new FailureTaskResponse(this,
					new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, new Object[] { e.getMessage() }, e));
		}
		finally {
			// Runs on every outcome. Elapsed time counts from task construction, and integer
			// division truncates it to whole seconds, so 2999 ms logs as 2. The folder is kept
			// only when DEVELOPMENT_ENVIRONMENT parses as true, which Boolean.parseBoolean accepts
			// in any letter case.
			EUMLog.log("AGENT", "[Catalog Fetch] == Agent task completed, Task Id : " + agentTaskId
					+ "\nTime Taken to Complete Agent Task : " + (System.currentTimeMillis() - startTime) / 1000 + "seconds"); 
			if(!Boolean.parseBoolean(ServerAgentConstants.getAgentConfig().getProperty("DEVELOPMENT_ENVIRONMENT", "false"))) {
			ZDBTapUtil.deleteFolder(new File(basePath));
			}
		}
	}

	/**
	 * Posts the catalog upload id and connection id to agenttasks/<task id>/addconnectioncatalog
	 * and returns the string from sendRequestToService, which performTask stores under connection.
	 */
	private String updateCatalogFileForConnection(String uploadId, long connectionId, long agentTaskId) throws Exception {
		JSONObject inputData = new JSONObject();
		inputData.put(ZDConstants.UPLOAD_ID, uploadId);
		inputData.put(ZDConstants.CONNECTION_ENTITY, connectionId);
		String urlPath = ZSAgentResultUploader.getBasePath() + ZDConstants.AGENT_TASK_ENTITY_URL + "/" + agentTaskId
				+ "/" + ZDConstants.ADD_CONNECTION_CATALOG;
		return AgentDSInterfaceUtil.getAgentDSInterface().getAgentResultUploader().sendRequestToService(urlPath,
				inputData, ZDConstants.POST_METHOD);
	}

}
