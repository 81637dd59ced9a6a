/*
 * Stand-in for the monitoring agent's InstrumentManager (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

/** The Request of each thread, from startInstrumentation() to finishInstrumentation(). */
public class InstrumentManager {

	private static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();
	private static final HistogramDispatcher HISTOGRAMS = new HistogramDispatcher();
	private static volatile ConfConsumer confConsumer;

	public static void startInstrumentation() {
		CURRENT.set(new Request());
	}

	public static Request getCurrentRequest() {
		return CURRENT.get();
	}

	public static void finishInstrumentation() {
		Request r = CURRENT.get();
		CURRENT.remove();
		if (r != null) {
			r.complete();
		}
	}

	public static HistogramDispatcher getHistDispatcher() {
		return HISTOGRAMS;
	}

	public static void setConfConsumer(ConfConsumer consumer) {
		confConsumer = consumer;
	}

	public static ConfConsumer getConfConsumer() {
		return confConsumer;
	}
}
