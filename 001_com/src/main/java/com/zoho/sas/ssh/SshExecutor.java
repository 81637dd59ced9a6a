/*
 * Each public method opens its own JSch session with password login and closes it in a finally
 * block, whatever the outcome. Commands run on an exec channel whose stdout and stderr are
 * buffered in memory and polled until the channel closes or the deadline passes; file copies go
 * through an sftp channel. The SshConfig timeout, in seconds, is used both as the connect timeout
 * and as the command deadline.
 */
package com.zoho.sas.ssh;

import com.adventnet.sas.provisioning.ExecutionException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Runs commands and copies files on a remote host over SSH (password login). A command that
 * exits non-zero throws ExecutionException with its exit code and output.
 */
public class SshExecutor {

	private static final Logger LOGGER = Logger.getLogger(SshExecutor.class.getName());

	/** Runs the command line as given. */
	public static String executeCommand(SshConfig config) throws Exception {
		return run(config, config.getCmd(), null);
	}

	/** Runs the command text as a shell script, so it may hold several lines. */
	public static String executeScriptFile(SshConfig config) throws Exception {
		// The script is fed to "bash -s" on standard input instead of being sent as the command,
		// so multi-line text runs as one script.
		return run(config, "bash -s", config.getCmd());
	}

	public static void copyLocalFileToRemoteHost(SshConfig config) throws Exception {
		Session session = open(config);
		try {
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			// The timeout is in seconds and JSch takes milliseconds, so the default 300 becomes
			// 300000.
			sftp.connect(config.getTimeout() * 1000);
			try {
				sftp.put(config.getLocalFile(), config.getRemoteFile());
			} finally {
				sftp.disconnect();
			}
		} finally {
			session.disconnect();
		}
	}

	private static Session open(SshConfig config) throws Exception {
		Session session = new JSch().getSession(config.getUserName(), config.getHost(), config.getPort());
		session.setPassword(config.getPassword());
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(config.getTimeout() * 1000);
		return session;
	}

	private static String run(SshConfig config, String command, String script) throws Exception {
		Session session = open(config);
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			channel.setCommand(command);
			channel.setOutputStream(out);
			channel.setErrStream(err);
			if (script != null) {
				// The script bytes are UTF-8 encoded and become the remote shell's standard input.
				channel.setInputStream(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
			}
			channel.connect(config.getTimeout() * 1000);
			// A positive timeout sets the deadline to now plus timeout*1000L, in long arithmetic;
			// 0 or less waits forever. For example, 300 puts the deadline 300000 ms away.
			long end = config.getTimeout() > 0 ? System.currentTimeMillis() + config.getTimeout() * 1000L : Long.MAX_VALUE;
			// This loop polls every 20 ms because the exit status is only available once the
			// channel has closed.
			while (!channel.isClosed()) {
				if (System.currentTimeMillis() > end) {
					channel.disconnect();
					throw new ExecutionException("command timed out on " + config.getHost());
				}
				Thread.sleep(20);
			}
			int exit = channel.getExitStatus();
			channel.disconnect();
			String output = out.toString(StandardCharsets.UTF_8);
			if (exit != 0) {
				LOGGER.fine("exit " + exit + " on " + config.getHost());
				// The exception message joins stdout and stderr, stdout first, and carries the
				// exit code.
				throw new ExecutionException(output + err.toString(StandardCharsets.UTF_8), exit);
			}
			return output;
		} finally {
			// This runs on every path, including a timeout and a non-zero exit, so no session is
			// left connected.
			session.disconnect();
		}
	}
}
