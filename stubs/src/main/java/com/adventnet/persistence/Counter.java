/*
 * Stand-in for the app framework's Counter (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.LongSequenceGenerator;

/** Named counters kept in the database. */
public class Counter {

	public static long nextValue(String context) throws Exception {
		return LongSequenceGenerator.next("Counter:" + context);
	}
}
