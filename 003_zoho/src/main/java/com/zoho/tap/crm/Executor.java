/*
 * Wraps a thread pool that starts with no threads, grows up to maxPoolSize daemon threads and
 * drops threads idle for 60 seconds; tasks are handed to it through DPIOUtil.
 */
package com.zoho.tap.crm;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.config.DPIOUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Executor {
	public ExecutorService executorService;

	public Executor(String executorName, int maxPoolSize) {
		ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat(executorName).setDaemon(true).build();
		// The fair SynchronousQueue holds no tasks, so each submission needs a free or new thread
		// at once.
		executorService = new ThreadPoolExecutor(0, maxPoolSize, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(true), namedThreadFactory);
	}

	public void submitTask(Runnable task) {
		DPIOUtil.submitRunnable(executorService, task);
	}
}
