/*
 * Stand-in for the app framework's QueryConstants (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

public interface QueryConstants {

	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int LIKE = 2;
	int NOT_LIKE = 3;
	int GREATER_EQUAL = 4;
	int GREATER_THAN = 5;
	int LESS_EQUAL = 6;
	int LESS_THAN = 7;
	int IN = 8;
	int NOT_IN = 9;
	int CONTAINS = 10;
	int NOT_CONTAINS = 11;
	int STARTS_WITH = 12;
	int ENDS_WITH = 13;
	int BETWEEN = 14;
	int NOT_BETWEEN = 15;

	/** Reserved id ranges: global (shared) rows and per-user rows. */
	interface SpaceRangeIDs {
		long GLOBAL_START_ID = 1L;
		long GLOBAL_END_ID = 999_999_999_999L;
		long USER_START_ID = 1_000_000_000_000L;
		long USER_END_ID = Long.MAX_VALUE;
	}
}
