/*
 * Keeps one repeating task that starts at once and runs every 60 s. Each run walks the module list
 * and hands each module to Starter.startModules on a cached thread pool. The last start future per
 * module is kept, so a module whose start is still running, which may block, is not submitted
 * again. The method is synchronized and returns while a stored task is still live, so repeated
 * calls keep a single task.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.schedulingframework.ScheduleManager;
import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Logger;

/**
 * Keeps the running modules in line with the module list: modules enabled by the server are
 * started by a task that runs every minute.
 */
public class ServerCommunicationService {

	private static final Logger LOGGER = Logger.getLogger(ServerCommunicationService.class.getName());
	private static final long PLUGIN_CHECK_PERIOD = 60 * 1000L;
	private static final ScheduleManager SCHEDULER = new ScheduleManager(1);
	private static final ExecutorService MODULE_STARTER = Executors.newCachedThreadPool();
	/**
	 * Read and written only inside the scheduled task, whose single thread runs one execution at a
	 * time.
	 */
	private static final Map<String, Future<?>> MODULE_STARTS = new HashMap<>();

	public static synchronized void initiatePluginsUpdater() {
		ScheduledFuture<?> task = ObjectHolder.getInstance().getPluginTask();
		if (task != null && !task.isDone()) {
			return;
		}
		LOGGER.info("Starting plugins updater");
		ObjectHolder.getInstance().setPluginTask(SCHEDULER.scheduleTask(() -> {
			for (String moduleName : ObjectHolder.getModules().stringPropertyNames()) {
				Future<?> running = MODULE_STARTS.get(moduleName);
				if (running == null || running.isDone()) {
					MODULE_STARTS.put(moduleName, MODULE_STARTER.submit(() -> Starter.startModules(moduleName)));
				}
			}
		}, 0, PLUGIN_CHECK_PERIOD));
	}
}
