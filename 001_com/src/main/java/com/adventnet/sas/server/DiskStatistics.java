/*
 * An immutable, serializable pair of disk figures, set once in the constructor.
 */
package com.adventnet.sas.server;

/**
 * A node's disk: size and free space in megabytes.
 */
public class DiskStatistics implements java.io.Serializable {

	private final int diskSize;
	private final int freeDisk;

	public DiskStatistics(int diskSize, int freeDisk) {
		this.diskSize = diskSize;
		this.freeDisk = freeDisk;
	}

	public int getDiskSize() {
		return diskSize;
	}

	public int getFreeDisk() {
		return freeDisk;
	}

	@Override
	public String toString() {
		// Example: new DiskStatistics(1024, 300) gives "disk size 1024 MB, free 300 MB".
		return "disk size " + diskSize + " MB, free " + freeDisk + " MB";
	}
}
