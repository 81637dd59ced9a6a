/*
 * Stand-in for the monitoring agent's TrackerDataStore (com.zoho.instrument.ma), which can't be had:
 * it keeps what was tracked in memory instead of sending it to a monitoring server.
 */
package com.zoho.instrument.ma;

import java.util.ArrayList;
import java.util.List;

/** Uses of tracked features, kept until they are taken. */
public class TrackerDataStore {

	private static final List<TrackerData> DATA = new ArrayList<>();

	public static synchronized void addTrackerData(TrackerData data) {
		DATA.add(data);
	}

	/** Everything tracked since the last call. */
	public static synchronized List<TrackerData> takeAll() {
		List<TrackerData> l = new ArrayList<>(DATA);
		DATA.clear();
		return l;
	}
}
