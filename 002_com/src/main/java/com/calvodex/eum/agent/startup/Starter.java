package com.calvodex.eum.agent.startup;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's start: reads the module list (conf/modules.conf under eum.home, one
 * name=ServerInterface class per line) and starts each module. A shutdown hook stops them.
 */
public class Starter {

	private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());
	private static final Map<String, ServerInterface> STARTED = new LinkedHashMap<>();
	private static String[] startArgs = new String[0];

	public static void main(String[] args) {
		if (System.getProperty("eum.home") == null) {
			System.setProperty("eum.home", "./");
		}
		startArgs = args;
		EUMLog.initializeLog();
		writePid();
		Runtime.getRuntime().addShutdownHook(new Thread(Starter::shutdownModules, "AgentShutdown"));
		for (String moduleName : ObjectHolder.getModules().stringPropertyNames()) {
			startModules(moduleName);
		}
	}

	/** logs/agent.pid names the running agent for StopServer, also after a restart. */
	private static void writePid() {
		File pid = new File(System.getProperty("eum.home"), "logs" + File.separator + "agent.pid");
		pid.getParentFile().mkdirs();
		try {
			Files.write(pid.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot write " + pid, e);
		}
	}

	/**
	 * Starts the named module from the module list, if it is not running yet.
	 */
	public static void startModules(String moduleName) {
		String className = ObjectHolder.getModules().getProperty(moduleName);
		ServerInterface module = null;
		try {
			synchronized (STARTED) {
				if (STARTED.containsKey(moduleName)) {
					return;
				}
				LOGGER.info("Starting module " + moduleName + " : " + className);
				module = (ServerInterface) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
				STARTED.put(moduleName, module);
			}
			// A module may block here (a desktop window runs until it is closed).
			module.startServer(startArgs);
		} catch (Exception e) {
			synchronized (STARTED) {
				STARTED.remove(moduleName, module);
			}
			LOGGER.log(Level.SEVERE, "Module " + moduleName + " not started", e);
		}
	}

	public static void shutdownModule(String moduleName) {
		ServerInterface module;
		synchronized (STARTED) {
			module = STARTED.remove(moduleName);
		}
		if (module != null) {
			LOGGER.info("Stopping module " + moduleName);
			module.shutDown();
		}
	}

	private static void shutdownModules() {
		String[] names;
		synchronized (STARTED) {
			names = STARTED.keySet().toArray(new String[0]);
		}
		for (String moduleName : names) {
			shutdownModule(moduleName);
		}
	}
}
