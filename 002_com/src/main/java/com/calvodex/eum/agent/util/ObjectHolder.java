/*
 * Holds process-wide agent state in one eagerly built instance, plus static helpers for properties
 * files under eum.home/conf. Module lists are read from disk on every call, so changes to the
 * files show up without a restart. Other classes read and set the plugin task slot and share the
 * lazily built status-update scheduler.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.schedulingframework.ScheduleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide agent state: the module lists (conf/modules.conf, conf/pluginmodules.conf under
 * eum.home), ids of server requests seen, monitor task states and the shared schedulers.
 */
public class ObjectHolder {

	private static final Logger LOGGER = Logger.getLogger(ObjectHolder.class.getName());
	private static final int MAX_REQUEST_IDS = 1000;
	private static final ObjectHolder INSTANCE = new ObjectHolder();

	private final Set<Integer> requestIds = Collections.synchronizedSet(new LinkedHashSet<>());
	private final MonitorConfDetails monitorConfDetails = new MonitorConfDetails();
	private ScheduleManager statusUpdateScheduleManager;
	private ScheduledFuture<?> pluginTask;

	public static ObjectHolder getInstance() {
		return INSTANCE;
	}

	/** Remembers the id of a request from the server; the oldest ids are dropped past 1000. */
	public void addRequestIds(int requestId) {
		// Locking the synchronized set's own monitor makes add, size check and eviction one step.
		// When the 1001st distinct id arrives, the earliest inserted id goes. Adding an id already
		// present does not move it to the end.
		synchronized (requestIds) {
			requestIds.add(requestId);
			if (requestIds.size() > MAX_REQUEST_IDS) {
				requestIds.remove(requestIds.iterator().next());
			}
		}
	}

	public boolean hasRequestId(int requestId) {
		return requestIds.contains(requestId);
	}

	public MonitorConfDetails getMonitorConfDetails() {
		return monitorConfDetails;
	}

	/**
	 * Synchronized so that concurrent first calls share one ScheduleManager.
	 */
	public synchronized ScheduleManager getStatusUpdateScheduleManager() {
		if (statusUpdateScheduleManager == null) {
			statusUpdateScheduleManager = new ScheduleManager(1);
		}
		return statusUpdateScheduleManager;
	}

	public ScheduledFuture<?> getPluginTask() {
		return pluginTask;
	}

	public void setPluginTask(ScheduledFuture<?> pluginTask) {
		this.pluginTask = pluginTask;
	}

	public static Properties getModules() {
		return load("modules.conf");
	}

	public static void setModules(Properties modules) {
		File file = confFile("modules.conf");
		try (OutputStream out = new FileOutputStream(file)) {
			// Replaces the whole file with the given properties; Properties.store writes them in
			// no fixed order.
			modules.store(out, "agent modules: name=ServerInterface class");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot write " + file, e);
		}
	}

	/** Modules that can be enabled from the server: CODE.moduleName and CODE.moduleClass. */
	public static Properties getpluginModules() {
		return load("pluginmodules.conf");
	}

	private static File confFile(String name) {
		return new File(new File(System.getProperty("eum.home", "."), "conf"), name);
	}

	/**
	 * A missing file gives empty properties. On a read error it logs and returns whatever was
	 * loaded before the failure.
	 */
	private static Properties load(String name) {
		Properties props = new Properties();
		File file = confFile(name);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Cannot read " + file, e);
			}
		}
		return props;
	}

	/**
	 * Which monitor tasks run: data collection of the whole probe, or single tasks by key, and
	 * the configuration cached for each task.
	 */
	public static class MonitorConfDetails {

		/**
		 * Volatile so a change made on one thread is seen by monitor task threads.
		 */
		private volatile boolean probeDCSuspended = false;
		private final Set<String> suspendedTasks = Collections.synchronizedSet(new LinkedHashSet<>());
		private final Hashtable<String, Hashtable> cacheConfiguration = new Hashtable<>();

		public void suspendProbeDC() {
			probeDCSuspended = true;
		}

		public void activateProbeDC() {
			probeDCSuspended = false;
		}

		public boolean isProbeDCSuspended() {
			return probeDCSuspended;
		}

		public void suspendTask(String key) {
			suspendedTasks.add(key);
		}

		public void activateTask(String key) {
			suspendedTasks.remove(key);
		}

		public boolean isTaskSuspended(String key) {
			// The probe-wide flag overrides per-task state, so activateTask does not resume a task
			// while the whole probe is suspended.
			return probeDCSuspended || suspendedTasks.contains(key);
		}

		/**
		 * Returns the live table; callers read and change it in place.
		 */
		public Hashtable<String, Hashtable> getCacheConfiguration() {
			return cacheConfiguration;
		}
	}
}
