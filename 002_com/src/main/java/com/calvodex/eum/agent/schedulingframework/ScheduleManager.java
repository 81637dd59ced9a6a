package com.calvodex.eum.agent.schedulingframework;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of threads that runs tasks after a delay, once or repeatedly.
 */
public class ScheduleManager {

	private final ScheduledThreadPoolExecutor executor;

	public ScheduleManager(int threads) {
		executor = new ScheduledThreadPoolExecutor(Math.max(1, threads));
	}

	/**
	 * Runs the task after delay ms; with a period above 0 it runs again every period ms.
	 */
	public ScheduledFuture<?> scheduleTask(Runnable task, long delay, long period) {
		if (period > 0) {
			return executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
		}
		return executor.schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
