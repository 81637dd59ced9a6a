/*
 * Starts a main class in a new java process using the test class path. The process reads stdin
 * from an optional file, writes stdout to a file and shares this JVM's stderr. When a data-prep
 * server is given, it also gets that server's trust store and password. run returns the exit code,
 * or kills the process and fails after 120 seconds. write saves UTF-8 text to a file and returns
 * it.
 */
package com.zoho.target.dataprep;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.dataprep.DataprepServer;

/** Runs a tap or target main in its own JVM, as the agent's pipe does, reading stdin from a file and writing stdout to one. */
public class PipeRunner {

	public static int run(DataprepServer server, File in, File out, String main, String... args) throws Exception {
		// Prefers the class path Surefire reports for tests, and falls back to java.class.path
		// when that property is unset.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		if (server != null) {
			command.add("-Djavax.net.ssl.trustStore=" + server.getTrustStore());
			command.add("-Djavax.net.ssl.trustStorePassword=" + DataprepServer.PASSWORD);
		}
		command.add(main);
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT);
		if (in != null) {
			pb.redirectInput(in);
		}
		Process process = pb.start();
		// Killing the process on timeout keeps a hung tap or target from blocking the test run.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError(main + " did not end");
		}
		return process.exitValue();
	}

	public static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		// Replaces any file of the same name.
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		return file;
	}
}
