package com.calvodex.eum.agent.commframework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Agent upgrade, restart and log packing. The agent's own updater (AgentProbeUpdator) downloads
 * update/update.zip, which is extracted over the agent home; the agent then restarts itself.
 */
public class ProbeUpdator {

	private static final Logger LOGGER = Logger.getLogger(ProbeUpdator.class.getName());
	/** Log archives larger than this many MB are cut down to the newest files. */
	public static final double MAX_LOG_ZIP_MB = 10D;

	/**
	 * Applies an update already downloaded to update/update.zip, then restarts the agent.
	 */
	public static void updateAgent(String action) {
		LOGGER.info("Update requested : " + action);
		File zip = new File("update" + File.separator + "update.zip");
		if (!zip.exists()) {
			LOGGER.warning("No update package at " + zip.getAbsolutePath());
			return;
		}
		if (!extractFiles(zip.getPath(), ".")) {
			LOGGER.warning("Update not applied, agent not restarted");
			return;
		}
		if (File.separatorChar == '\\') {
			updateWinAgent();
		} else {
			updateLinuxAgent();
		}
	}

	/** The package is already extracted over the agent home; a restart loads the new files. */
	protected static void updateWinAgent() {
		restartAgent();
	}

	protected static void updateLinuxAgent() {
		for (File script : new File(".").listFiles((d, n) -> n.endsWith(".sh"))) {
			script.setExecutable(true);
		}
		restartAgent();
	}

	/**
	 * Starts this agent again with the same command line and ends the running one.
	 */
	public static void restartAgent() {
		LOGGER.info("Restarting agent");
		try {
			List<String> cmd = new ArrayList<>();
			cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
			cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			cmd.add("-cp");
			cmd.add(System.getProperty("java.class.path"));
			cmd.addAll(Arrays.asList(System.getProperty("sun.java.command").split(" ")));
			new ProcessBuilder(cmd).inheritIO().start();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Restart failed", e);
		}
		System.exit(0);
	}

	/**
	 * Extracts a zip file into the given folder, replacing files that exist.
	 * @return false if extraction failed
	 */
	public static boolean extractFiles(String zipFile, String destDir) {
		File dest = new File(destDir);
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				if (!out.getCanonicalPath().startsWith(dest.getCanonicalPath())) {
					throw new IOException("Entry outside target folder : " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					Files.copy(zin, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
			LOGGER.info("Extracted " + zipFile + " to " + dest.getAbsolutePath());
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Extracting " + zipFile + " failed", e);
			return false;
		}
	}

	/**
	 * Packs the logs folder under homeDir. With custom false all logs go to data.zip; with custom
	 * true only the newest logs that fit in 10 MB go to custom-logs.zip.
	 * @return size of the archive in MB
	 */
	public static double viewlogs(boolean custom, String homeDir) {
		File zip = new File(homeDir, custom ? "custom-logs.zip" : "data.zip");
		File[] logs = new File(homeDir, "logs").listFiles(File::isFile);
		if (logs == null) {
			logs = new File[0];
		}
		Arrays.sort(logs, Comparator.comparingLong(File::lastModified).reversed());
		long budget = (long) (MAX_LOG_ZIP_MB * 1024 * 1024);
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File log : logs) {
				if (custom && (budget -= log.length()) < 0) {
					break;
				}
				zout.putNextEntry(new ZipEntry("logs/" + log.getName()));
				try (InputStream in = new FileInputStream(log)) {
					in.transferTo(zout);
				}
				zout.closeEntry();
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Packing logs failed", e);
		}
		return zip.length() / (1024D * 1024D);
	}
}
