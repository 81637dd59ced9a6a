package com.adventnet.sas.ds;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This server's DB connection tracing settings: on or off, how many stack frames a trace keeps,
 * and a filter (filter type IncludedPackages, ExcludedPackages or NONE with comma-separated
 * packages, or Depth with a frame count), plus the cluster IPs whose pools are traced.
 */
public class ConnectionTracer {

	private static volatile boolean tracing = false;
	private static volatile int traceDepth = 0;
	private static volatile String filterType = "NONE";
	private static volatile String filterValue = "NONE";
	private static final Set<String> clusterIPs = ConcurrentHashMap.newKeySet();

	/** Turns tracing on; depth 0 keeps the whole stack. */
	public static void enableTracing(int depth) {
		traceDepth = depth;
		tracing = true;
	}

	public static void disableTracing() {
		tracing = false;
	}

	public static boolean getTracingStatus() {
		return tracing;
	}

	public static void setValuesInMemory(String type, String value) {
		filterType = type == null ? "NONE" : type;
		filterValue = value == null ? "NONE" : value;
		if ("Depth".equals(filterType)) {
			traceDepth = Integer.parseInt(filterValue.trim());
		}
	}

	public static String getFilterType() {
		return filterType;
	}

	public static String getFilterPackages() {
		return filterValue;
	}

	public static int getTraceDepth() {
		return traceDepth;
	}

	public static void addNewClusterIP(String clusterIP) {
		clusterIPs.add(clusterIP);
	}

	public static Set<String> getClusterIPs() {
		return clusterIPs;
	}
}
