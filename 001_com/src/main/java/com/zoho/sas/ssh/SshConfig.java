package com.zoho.sas.ssh;

import com.zoho.conf.Configuration;

/**
 * Where and how SshExecutor connects: host, user, password, and either a command or a local and a
 * remote file to copy. The timeout is in seconds (0: none); the port comes from "sas.ssh.port" (22).
 */
public class SshConfig {

	private final String host;
	private final String userName;
	private final String password;
	private String cmd;
	private String localFile;
	private String remoteFile;
	private int timeout = 300;
	private final int port = Configuration.getInteger("sas.ssh.port", 22);

	public SshConfig(String host, String userName, String password, String cmd) {
		this.host = host;
		this.userName = userName;
		this.password = password;
		this.cmd = cmd;
	}

	public SshConfig(String host, String userName, String password, String localFile, String remoteFile) {
		this(host, userName, password, null);
		this.localFile = localFile;
		this.remoteFile = remoteFile;
	}

	public String getHost() {
		return host;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getLocalFile() {
		return localFile;
	}

	public String getRemoteFile() {
		return remoteFile;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
