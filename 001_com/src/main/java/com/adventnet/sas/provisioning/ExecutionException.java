package com.adventnet.sas.provisioning;

/**
 * A remote command that failed; the exit code is the command's own (-1 when it never ran).
 */
public class ExecutionException extends Exception {

	private int exitCode = -1;

	public ExecutionException(String message) {
		super(message);
	}

	public ExecutionException(String message, int exitCode) {
		super(message);
		this.exitCode = exitCode;
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
}
