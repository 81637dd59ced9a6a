/*
 * Stand-in for the connection pool's Metrics (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

/** Figures of a pool, by the constants of an enum. */
public class Metrics<E extends Enum<E>> extends com.zoho.metrics.Metrics<E> {

	public Metrics(Class<E> type) {
		super(type);
	}
}
