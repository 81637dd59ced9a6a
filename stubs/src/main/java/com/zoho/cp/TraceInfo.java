/*
 * Stand-in for the connection pool's TraceInfo (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

/** What a traced connection was taken for: thread, start time and request details. */
public class TraceInfo implements Comparable<TraceInfo> {

	public static final String NEWLINE = System.lineSeparator();

	/** Adds application details to a trace. */
	public interface TraceInfoMetaData {
		String getMetaData();
	}

	private final String threadName = Thread.currentThread().getName();
	private final long startTime = System.currentTimeMillis();
	private final String metaData;
	private final java.util.Map<String, Object> reqParams;

	public TraceInfo(String metaData, java.util.Map<String, Object> reqParams) {
		this.metaData = metaData;
		this.reqParams = reqParams;
	}

	public String getThreadName() {
		return threadName;
	}

	public long getDuration() {
		return System.currentTimeMillis() - startTime;
	}

	public String getStartTimeString() {
		return new java.util.Date(startTime).toString();
	}

	public String getMetaData() {
		return metaData;
	}

	public java.util.Map<String, Object> getReqParamsForDump() {
		return reqParams;
	}

	@Override
	public int compareTo(TraceInfo o) {
		return Long.compare(startTime, o.startTime);
	}
}
