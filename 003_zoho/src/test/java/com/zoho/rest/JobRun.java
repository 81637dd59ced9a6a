package com.zoho.rest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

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
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(List.of(args));
		File out = new File(dir, "out.txt");
		File err = new File(dir, "err.txt");
		File in = new File(dir, "in.txt");
		Files.writeString(in.toPath(), stdin == null ? "" : stdin);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectInput(in).redirectOutput(out).redirectError(err).start();
		if (!p.waitFor(240, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return new JobRun(p.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8), Files.readString(err.toPath(), StandardCharsets.UTF_8));
	}

	/** JSON lines of stdout whose "type" is the given one, ignoring case ("" for all). */
	public List<JSONObject> lines(String type) {
		List<JSONObject> list = new ArrayList<>();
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

	public static File write(File dir, String name, Object json) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), json.toString());
		return f;
	}
}
