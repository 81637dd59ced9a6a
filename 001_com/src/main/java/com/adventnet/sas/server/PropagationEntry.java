/*
 * Holds one parsed line of the propagation file: its time, its type, the numeric and text values
 * split from its third field, and the raw line. The watcher service fills it and compares the raw
 * line with the last one it handled. Propagator.invokeTask passes the two lists to the registered
 * task.
 */
package com.adventnet.sas.server;

import java.util.List;

public class PropagationEntry {

	private long addedTime;

	private Propagator.PropagationType propagationType;

	/**
	 * Stays null when the line has no all-digit value, so the task gets null rather than an empty
	 * list; stringWorks behaves the same way.
	 */
	private List<Long> longWorks;

	private List<String> stringWorks;

	private String entry;

	public long getAddedTime() {
		return addedTime;
	}

	public void setAddedTime(long addedTime) {
		this.addedTime = addedTime;
	}

	public Propagator.PropagationType getPropagationType() {
		return propagationType;
	}

	public void setPropagationType(Propagator.PropagationType propagationType) {
		this.propagationType = propagationType;
	}

	public List<Long> getLongWorks() {
		return longWorks;
	}

	public void setLongWorks(List<Long> longWorks) {
		this.longWorks = longWorks;
	}

	public List<String> getStringWorks() {
		return stringWorks;
	}

	public void setStringWorks(List<String> stringWorks) {
		this.stringWorks = stringWorks;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	@Override
	public String toString() {
		return "PropagationEntry [addedTime=" + addedTime + ", propagationType=" + propagationType + ", longWorks="
				+ longWorks + ", stringWorks=" + stringWorks + "]";
	}
}
