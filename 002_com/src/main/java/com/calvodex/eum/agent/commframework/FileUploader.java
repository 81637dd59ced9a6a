/*
 * Uploads either one named file or a zip of the agent's logs to the server's log upload route.
 * Without a file name it first packs all logs into data.zip. If that archive passes the size cap,
 * it packs again into custom-logs.zip with only the newest logs and sends that. The target is
 * host.url from the agent config plus the servlet path, and params, headers and client come from
 * the shared communication utilities.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.zr.agent.AgentCommInterfaceUtil;
import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the agent's logs, or one named file under eum.home, to the server's log route. A token
 * given by the server (DFS_KEY) travels with the upload.
 */
public class FileUploader {

	private static final String MODULE = "AGENT";
	private final String token;
	private final String fileName;

	public FileUploader() {
		this(null, null);
	}

	public FileUploader(String token) {
		this(token, null);
	}

	public FileUploader(String token, String fileName) {
		this.token = token;
		this.fileName = fileName;
	}

	public void remoteConnection() {
		try {
			String home = System.getProperty("eum.home", ".");
			File file;
			if (fileName != null) {
				file = new File(home, fileName);
			} else {
				// viewlogs(false) writes data.zip and returns its size in MB; for example, 14.2 MB
				// is above 10 and switches to the custom archive.
				boolean custom = ProbeUpdator.viewlogs(false, home) > ProbeUpdator.MAX_LOG_ZIP_MB;
				if (custom) {
					ProbeUpdator.viewlogs(true, home);
				}
				file = new File(home, custom ? "custom-logs.zip" : "data.zip");
			}
			ZReportsAgentCommunicationUtil commUtil = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil();
			Map params = commUtil.getFileUploaderParamsMap();
			// The token is added only when one was given.
			if (token != null) {
				params.put("token", token);
			}
			String url = ServerAgentConstants.getAgentConfig().getProperty("host.url") + commUtil.getAgentCommunicationServletPath("LOGFILEUPLOADER");
			HashMap result = AgentDSInterfaceUtil.getAgentDSInterface().getAgentClient().logFileUploader(url, params, commUtil.getHeadersPair(), file);
			ZDBLoggerUtil.logErrorMessage(MODULE, "[ Log upload ] " + file + " : " + result);
		} catch (Exception e) {
			// Any failure is logged here and not passed on, so callers get no signal.
			ZDBLoggerUtil.logErrorMessage(MODULE, e);
		}
	}
}
