/*
 * Exercises named thread pools that WMSTPExecutorFactory builds on a BufferedQueue spilling to a
 * temporary directory, and that WMSThreadPoolExecutorInventory controls by name. The tests cover
 * pause and play, blocking, a bounded queue dropping events, growing and shrinking the pool, and
 * an event that arrives while the pool shuts down. Handlers that wait on a CountDownLatch keep a
 * worker busy for as long as a test needs it.
 */
package com.zoho.wms.servercommon.components.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WMSTPExecutorFactoryTest
{
	@TempDir
	Path dir;

	interface Check
	{
		boolean get() throws Exception;
	}

	/**
	 * Polls the condition every 10 ms and fails the test once 10 seconds have passed without it
	 * holding.
	 */
	static void await(Check condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.get())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}

	@Test
	void pausedPoolSpillsEventsAndHandlesThemInOrderOnPlay() throws Exception
	{
		List<Object> handled = new CopyOnWriteArrayList<>();
		BufferedQueue queue = new BufferedQueue(dir.toString(), "orders", 4);
		assertTrue(WMSTPExecutorFactory.createNewExecutor("orders", 1, 1, 1000, handled::add, 1, queue));
		WMSTPExecutorFactory.execute("orders", 0);
		await(() -> handled.size() == 1);
		// The pool is paused only after the first event is handled, so the next 19 events pile up
		// and the queue's in-memory limit of 4 forces spill files.
		WMSThreadPoolExecutorInventory.pause("orders");
		for (int i = 1; i < 20; i++)
		{
			WMSTPExecutorFactory.execute("orders", i);
		}
		Thread.sleep(100);
		// a worker already waiting takes at most the event it is woken for, then waits for play
		assertTrue(handled.size() <= 2);
		assertTrue(new File(dir.toString()).list((d, name) -> name.endsWith(".dmp")).length >= 3);
		WMSThreadPoolExecutorInventory.play("orders");
		await(() -> handled.size() == 20);
		for (int i = 0; i < 20; i++)
		{
			// Order survives the spill: events are handled as 0 to 19, exactly as they were sent.
			assertEquals(i, handled.get(i));
		}
		assertEquals(20, WMSTPExecutorFactory.getCompletedTaskCount("orders"));
		WMSTPExecutorFactory.shutdown("orders");
	}

	@Test
	void blockedPoolAndFullQueueDropEvents() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		BufferedQueue queue = new BufferedQueue(dir.toString(), "drops", 4);
		assertTrue(WMSTPExecutorFactory.createNewExecutor("drops", 1, 1, 1000, event -> release.await(), 1, queue, 2));
		// While blocked, execute drops the event without counting it, so the total task count
		// stays 0.
		WMSThreadPoolExecutorInventory.block("drops");
		WMSTPExecutorFactory.execute("drops", "x");
		assertEquals(0, WMSTPExecutorFactory.getTotalTaskCount("drops"));
		WMSThreadPoolExecutorInventory.unblock("drops");
		// one event is taken by the worker, then the queue may grow to one past its limit of 2
		WMSTPExecutorFactory.execute("drops", "busy");
		await(() -> WMSTPExecutorFactory.getActivePoolSize("drops") == 1);
		for (int i = 0; i < 5; i++)
		{
			// The worker is held by "busy", so these five events go to the queue, and only three
			// fit.
			WMSTPExecutorFactory.execute("drops", i);
		}
		assertEquals(3, WMSTPExecutorFactory.getQueueSize("drops"));
		// BlockedCount adds the event dropped while blocked to the two of the five that did not
		// fit: 1 + 2 = 3.
		assertEquals("3", WMSThreadPoolExecutorInventory.getStats("drops").get("BlockedCount"));
		release.countDown();
		// Completed tasks are "busy" plus the three queued events, 4 in all; the dropped ones
		// never run.
		await(() -> WMSTPExecutorFactory.getCompletedTaskCount("drops") == 4);
		WMSTPExecutorFactory.shutdown("drops");
	}

	@Test
	void resizingGrowsAndShrinksThePool() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		BufferedQueue queue = new BufferedQueue(dir.toString(), "resize", 10);
		assertTrue(WMSTPExecutorFactory.createNewExecutor("resize", 1, 1, 100, event -> release.await(), 1, queue));
		WMSTPExecutorFactory.execute("resize", "busy");
		await(() -> WMSTPExecutorFactory.getActivePoolSize("resize") == 1);
		// growing the maximum starts the new workers at once; two of them are promoted to core
		assertTrue(WMSTPExecutorFactory.updateExecutor("resize", 3, 5, 100, 0));
		// Right after the update the pool holds all five workers, the busy one included.
		assertEquals(5, WMSThreadPoolExecutorInventory.getCurrentPoolSize("resize"));
		// idle non-core workers retire after the keep-alive time
		await(() -> WMSThreadPoolExecutorInventory.getCurrentPoolSize("resize") == 3);
		WMSThreadPoolExecutorInventory.setPoolSize("resize", 1, 1);
		assertEquals(1, WMSThreadPoolExecutorInventory.getCorePoolSize("resize"));
		assertEquals(1, WMSThreadPoolExecutorInventory.getMaximumPoolSize("resize"));
		// the idle surplus worker stops now, the busy one after its event
		await(() -> WMSThreadPoolExecutorInventory.getCurrentPoolSize("resize") == 2);
		release.countDown();
		// Once released, the busy worker finishes its event and stops, leaving the single worker
		// the new sizes allow.
		await(() -> WMSThreadPoolExecutorInventory.getCurrentPoolSize("resize") == 1);
		assertEquals(1, WMSTPExecutorFactory.getCompletedTaskCount("resize"));
		WMSTPExecutorFactory.shutdown("resize");
	}

	@Test
	void raisingTheCoreSizeKeepsTheWorkersStartedForTheNewMaximum() throws Exception
	{
		BufferedQueue queue = new BufferedQueue(dir.toString(), "grow", 10);
		assertTrue(WMSTPExecutorFactory.createNewExecutor("grow", 2, 2, 100, event -> {}, 1, queue));
		// growing the maximum starts workers 3 and 4 at once; raising the core size promotes both
		assertTrue(WMSTPExecutorFactory.updateExecutor("grow", 4, 4, 100, 0));
		// The handler returns at once and no event is sent; the half-second wait lets the pool
		// settle before its sizes are checked.
		Thread.sleep(500);
		assertEquals(2, WMSThreadPoolExecutorInventory.getCurrentPoolSize("grow"));
		assertEquals(2, WMSThreadPoolExecutorInventory.getLargestPoolSize("grow"));
		WMSTPExecutorFactory.shutdown("grow");
	}

	@Test
	void eventQueuedWhileShuttingDownStartsNoWorker() throws Exception
	{
		List<Object> handled = new CopyOnWriteArrayList<>();
		CountDownLatch release = new CountDownLatch(1);
		BufferedQueue queue = new BufferedQueue(dir.toString(), "late", 10);
		// each event waits for release, through the shutdown's interrupt too
		assertTrue(WMSTPExecutorFactory.createNewExecutor("late", 2, 2, 1000, event -> {
			handled.add(event);
			while (release.getCount() > 0)
			{
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
				}
			}
		}, 1, queue));
		WMSTPExecutorFactory.execute("late", "busy");
		await(() -> WMSTPExecutorFactory.getActivePoolSize("late") == 1);
		Thread stopper = new Thread(() -> {
			try
			{
				// Shutdown runs on its own thread because it waits for the busy worker, which in
				// turn waits for the latch.
				WMSTPExecutorFactory.shutdown("late");
			}
			catch (Exception e)
			{
			}
		});
		stopper.start();
		// getStats() with no argument maps each pool name to a status text; the test waits until
		// the one for "late" says it is shutting down.
		await(() -> WMSThreadPoolExecutorInventory.getStats().get("late").contains("Shutting down"));
		// the pool is below its core size, so this event waits for the shutdown to add a worker
		Thread late = new Thread(() -> WMSTPExecutorFactory.execute("late", "x"));
		late.start();
		// The WAITING state shows that execute is parked, neither finished nor dropped.
		await(() -> late.getState() == Thread.State.WAITING);
		release.countDown();
		stopper.join();
		late.join();
		// The pause gives a wrongly started worker time to handle "x" before the list is checked.
		Thread.sleep(300);
		assertEquals(List.of("busy"), handled);
	}
}
