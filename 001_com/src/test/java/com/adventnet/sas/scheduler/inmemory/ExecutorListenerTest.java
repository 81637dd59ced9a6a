/*
 * Checks that a TaskExecutor, with the grid's ExecutorListener chosen through TestGridHome.set,
 * runs each submitted task with the submitting thread's SASThreadLocal values. The first test uses
 * SASExecutorListener under the main database's thread-local and reads the user id and the
 * worker's name inside the task. The second uses WrappedSASExecutorListener and reads the
 * instrumented request details for two users in turn. Each test restores the configuration and the
 * thread-local in its finally block.
 */
package com.adventnet.sas.scheduler.inmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.taskengine.inmemory.ExecutorListener;
import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.instrument.InstrumentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;

/** In-memory tasks run in the space of the thread that submitted them (the grid's executor listener). */
class ExecutorListenerTest {

	@Test
	void taskRunsInTheSubmittersSpace() throws Exception {
		TestGridHome.init();
		TestGridHome.set(ExecutorListener.class.getName(), SASExecutorListener.class.getName());
		TaskExecutor ex = TaskExecutor.newExecutor("webtest", 1, 10, new ThreadPoolExecutor.AbortPolicy());
		// The previous thread-local value is kept so that the finally block can put it back.
		Object old = SASThreadLocal.setToMainDatabase();
		try {
			String[] seen = ex.submit(() -> new String[] { String.valueOf(SASThreadLocal.getUserId()), Thread.currentThread().getName() }).get();
			assertEquals("1", seen[0]);
			// The worker thread's name starts with the submitter's user id, here "1 - ".
			assertTrue(seen[1].startsWith("1 - "), seen[1]);
		} finally {
			SASThreadLocal.setThreadLocal(old);
			TestGridHome.restore();
		}
	}

	@Test
	void instrumentedTaskRecordsTheSubmittersUser() throws Exception {
		TestGridHome.set(ExecutorListener.class.getName(), WrappedSASExecutorListener.class.getName());
		TaskExecutor ex = TaskExecutor.newExecutor("webtest2", 1, 10, new ThreadPoolExecutor.AbortPolicy());
		try {
			// Two different users on a one-thread pool: the second task must report its own user,
			// not the first's.
			for (long user : new long[] { 9000001L, 9000003L }) {
				Map<String, Object> tl = new HashMap<>();
				tl.put(SASThreadLocal.CUSTOMER_ID, 7L);
				tl.put(SASThreadLocal.USER_ID, user);
				SASThreadLocal.setThreadLocal(tl);
				// the one worker thread still holds the first task's space when the second runs
				String request = ex.submit(() -> InstrumentManager.getCurrentRequest().getDetailsForConnection()).get();
				assertTrue(request.endsWith(" user " + user), request);
			}
		} finally {
			// An empty map leaves this thread with no customer or user set.
			SASThreadLocal.setThreadLocal(new HashMap<>());
			TestGridHome.restore();
		}
	}
}
