/*
 * Stand-in for the app framework's TaskExecutor (com.adventnet.taskengine.inmemory), which can't be had.
 */
package com.adventnet.taskengine.inmemory;

import com.zoho.conf.Configuration;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Named in-memory thread pools. Each task goes through a listener of the class named by the
 * configuration key "com.adventnet.taskengine.inmemory.ExecutorListener" (default ExecutorListener).
 */
public class TaskExecutor {

	private static final Map<String, TaskExecutor> EXECUTORS = new ConcurrentHashMap<>();

	private final ThreadPoolExecutor pool;

	private TaskExecutor(String name, int threads, int queueSize, RejectedExecutionHandler policy) {
		pool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueSize), r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		}, policy);
	}

	public static TaskExecutor newExecutor(String name, int threads, int queueSize, RejectedExecutionHandler policy) {
		return EXECUTORS.computeIfAbsent(name, n -> new TaskExecutor(n, threads, queueSize, policy));
	}

	public static TaskExecutor getExecutor(String name) {
		return EXECUTORS.get(name);
	}

	@SuppressWarnings("unchecked")
	public <T> Future<T> submit(Callable<T> task) throws Exception {
		String cls = Configuration.getString(ExecutorListener.class.getName(), ExecutorListener.class.getName());
		ExecutorListener<T> l = (ExecutorListener<T>) Class.forName(cls).getDeclaredConstructor().newInstance();
		String caller = new Throwable().getStackTrace().length > 1 ? new Throwable().getStackTrace()[1].getClassName() : null;
		return pool.submit((Callable<T>) l.preRun(task, caller));
	}

	public Future<Object> submit(Runnable task) throws Exception {
		return submit(Executors.callable(task));
	}

	public void shutdown() {
		pool.shutdown();
	}
}
