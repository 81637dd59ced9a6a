/*
 * Checks BufferedQueue, which holds a few elements in memory and spills the rest to numbered .dmp
 * files, reading them back in order, across close and reopen too. The tests also cover
 * unserializable elements being dropped on a spill, a drop count that reaches past the spilled
 * files into memory, and an add waking a timed poll.
 */
package com.zoho.wms.servercommon.components.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferedQueueTest
{
	@TempDir
	Path dir;

	static List<Object> drain(BufferedQueue queue)
	{
		List<Object> out = new ArrayList<>();
		// drain polls with a 10 ms timeout until isEmpty, skipping the nulls that timed-out polls
		// return.
		while (!queue.isEmpty())
		{
			Object obj = queue.poll(10);
			if (obj != null)
			{
				out.add(obj);
			}
		}
		return out;
	}

	List<String> dumpFiles()
	{
		String[] names = new File(dir.toString()).list((d, name) -> name.endsWith(".dmp") || name.endsWith(".mem"));
		// Sorting makes the assertions independent of the order File.list returns names in.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	void spillsPastTheBufferAndReloadsInOrderAfterRestart()
	{
		BufferedQueue queue = new BufferedQueue(dir.toString(), "events", 3);
		AtomicInteger added = new AtomicInteger();
		AtomicInteger removed = new AtomicInteger();
		queue.setQueueListener(new QueueListener()
		{
			public void onAdd()
			{
				added.incrementAndGet();
			}

			public void onRemove()
			{
				removed.incrementAndGet();
			}
		});
		for (int i = 0; i < 10; i++)
		{
			assertTrue(queue.add("e" + i));
		}
		// Ten adds with a buffer of 3 leave e0 to e8 in three full files and e9 in memory.
		assertEquals(List.of("events-0.dmp", "events-1.dmp", "events-2.dmp"), dumpFiles());
		assertEquals("e0", queue.poll(10));
		assertEquals("e1", queue.poll(10));
		assertEquals(10, added.get());
		// The listener counts every add and every poll that returned an element.
		assertEquals(2, removed.get());
		queue.close();
		// the rest of the buffer read from file 0 goes to .mem, the in buffer to the next file
		assertEquals(List.of("events-1.dmp", "events-2.dmp", "events-3.dmp", "events.mem"), dumpFiles());

		BufferedQueue reopened = new BufferedQueue(dir.toString(), "events", 3);
		assertEquals(List.of("e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9"), drain(reopened));
		// Draining the reopened queue also deletes every file it read, the .mem file included.
		assertEquals(List.of(), dumpFiles());
	}

	static class NotSerializable
	{
	}

	@Test
	void unserializableElementsAreDroppedWhenSpilling()
	{
		BufferedQueue queue = new BufferedQueue(dir.toString(), "mixed", 3);
		queue.add("a");
		queue.add(new NotSerializable());
		queue.add("b");
		queue.add("c");
		assertEquals(List.of("mixed-0.dmp"), dumpFiles());
		// The NotSerializable element was dropped when its batch spilled, so only the three
		// strings come back.
		assertEquals(List.of("a", "b", "c"), drain(queue));
	}

	@Test
	void dropOfMoreThanThePendingFilesHoldTakesTheRestFromMemory()
	{
		BufferedQueue queue = new BufferedQueue(dir.toString(), "drop", 3);
		for (int i = 0; i < 5; i++)
		{
			queue.add("e" + i);
		}
		// e0 to e2 spill to a file, which this poll reads back: e1, e2, e3 and e4 stay, none on disk
		assertEquals("e0", queue.poll(10));
		// drop(3) removes e1, e2 and e3; with no file pending, all three come from memory.
		assertTrue(queue.drop(3));
		assertEquals(List.of("e4"), drain(queue));
	}

	@Test
	void interruptedPollDoesNotKeepAddFromWakingATimedPoll() throws Exception
	{
		BufferedQueue queue = new BufferedQueue(dir.toString(), "wake", 3);
		// A poll with no timeout is left waiting and then interrupted, to check that the
		// interrupted wait does no lasting harm.
		Thread waiting = new Thread(() -> queue.poll());
		waiting.start();
		Thread.sleep(100);
		waiting.interrupt();
		waiting.join();
		// poll(10000) waits in slices of 2 s; the add 200 ms in must wake it
		new Thread(() -> {
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
			}
			queue.add("e0");
		}).start();
		long start = System.currentTimeMillis();
		assertEquals("e0", queue.poll(10000));
		// The 1500 ms bound is below the 2 s wait slice, so the test passes only if the add woke
		// the poll.
		assertTrue(System.currentTimeMillis() - start < 1500);
	}
}
