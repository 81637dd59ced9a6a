/*
 * Launches a main class in a fresh JVM that uses this test JVM's java binary and class path. It
 * feeds stdin from a file and captures stdout and stderr to files in the given folder, then
 * returns the exit code and both texts. The trusted variant adds trust store properties for the
 * DataprepServer's certificate; lines() then parses the captured stdout as JSON lines.
 */
package com.zoho.rest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import stubs.dataprep.DataprepServer;
import stubs.rest.DataprepExportRoutes;

/** Runs a tap or target main in its own JVM, as the agent does, and keeps what it printed. */
public final class JobRun {

	public final int exit;
	public final String out;
	public final String err;

	private JobRun(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	public static JobRun run(File dir, String stdin, String mainClass, String... args) throws Exception {
		return run(dir, stdin, List.of(), mainClass, args);
	}

	/** Runs with the data-prep stand-in's certificate trusted. */
	public static JobRun run(File dir, String stdin, DataprepServer dataprep, String mainClass, String... args) throws Exception {
		return run(dir, stdin, List.of("-Djavax.net.ssl.trustStore=" + dataprep.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=" + DataprepServer.PASSWORD), mainClass, args);
	}

	private static JobRun run(File dir, String stdin, List<String> jvm, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(jvm);
		cmd.add(mainClass);
		cmd.addAll(List.of(args));
		File out = new File(dir, "out.txt");
		File err = new File(dir, "err.txt");
		File in = new File(dir, "in.txt");
		// A null stdin becomes an empty file, so the child always has an input it can read to its
		// end.
		Files.writeString(in.toPath(), stdin == null ? "" : stdin);
		// The child runs with the folder as its working directory; each run there overwrites
		// out.txt, err.txt and in.txt.
		Process process = new ProcessBuilder(cmd).directory(dir).redirectInput(in).redirectOutput(out).redirectError(err).start();
		// A child still running after 240 seconds is killed rather than left behind.
		if (!process.waitFor(240, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return new JobRun(process.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8), Files.readString(err.toPath(), StandardCharsets.UTF_8));
	}

	/** JSON lines of stdout whose "type" is the given one, ignoring case ("" for all). */
	public List<JSONObject> lines(String type) {
		List<JSONObject> list = new ArrayList<>();
		// Only lines starting with "{" are parsed and other printed lines are skipped; a line that
		// starts with a brace but is not JSON throws.
		for (String line : out.split("\n")) {
			if (line.startsWith("{")) {
				JSONObject json = new JSONObject(line);
				if (type.isEmpty() || type.equalsIgnoreCase(json.optString("type"))) {
					list.add(json);
				}
			}
		}
		return list;
	}

	/** The data-prep stand-in with its export routes, started on a free port. */
	public static DataprepExportRoutes dataprep(File dir) throws Exception {
		DataprepServer server = new DataprepServer(0, new File(dir, "dataprep"));
		// The routes are attached before start; callers stop the server through the returned
		// routes' server field.
		DataprepExportRoutes routes = new DataprepExportRoutes(server, null);
		server.start();
		return routes;
	}

	public static File write(File dir, String name, Object json) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), json.toString());
		return file;
	}
}
