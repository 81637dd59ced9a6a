/*
 * Stand-in for the app framework's Range (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

/** Rows to fetch: the start index (1-based; 0 also means the first row) and how many. */
public class Range implements java.io.Serializable {

	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects) {
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}
}
