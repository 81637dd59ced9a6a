/*
 * Stand-in for the app framework's ExecutorListener (com.adventnet.taskengine.inmemory), which can't be had.
 */
package com.adventnet.taskengine.inmemory;

import java.util.concurrent.Callable;

/** Wraps each task given to a TaskExecutor: preRun on the submitting thread, call on the worker. */
public class ExecutorListener<T> implements Callable<T> {

	private Callable<T> callable;

	@SuppressWarnings("unchecked")
	public Object preRun(Callable callable, String callerClassName) throws Exception {
		this.callable = callable;
		return this;
	}

	@Override
	public T call() throws Exception {
		return callable.call();
	}
}
