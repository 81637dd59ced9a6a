/*
 * Stand-in for the circuit breaker library's CircuitBreakerConfig (com.zoho.zcp.cb), which can't be had.
 */
package com.zoho.zcp.cb;

import java.time.Duration;

/** When a circuit opens (failure rate over a window), how long it stays open, and how it closes. */
public class CircuitBreakerConfig {

	private int failureRateThreshold = 50;
	private int failureRateMinCalls = 10;
	private Duration failureRateWindow = Duration.ofSeconds(10);
	private Duration delay = Duration.ofSeconds(10);
	private int successThreshold = 5;

	public CircuitBreakerConfig withFailureRateThreshold(int threshold, int minCalls, Duration window) {
		this.failureRateThreshold = threshold;
		this.failureRateMinCalls = minCalls;
		this.failureRateWindow = window;
		return this;
	}

	public CircuitBreakerConfig withDelay(Duration delay) {
		this.delay = delay;
		return this;
	}

	public CircuitBreakerConfig withSuccessThreshold(int successThreshold) {
		this.successThreshold = successThreshold;
		return this;
	}

	public int getFailureRateThreshold() {
		return failureRateThreshold;
	}

	public int getFailureRateMinCalls() {
		return failureRateMinCalls;
	}

	public Duration getFailureRateWindow() {
		return failureRateWindow;
	}

	public Duration getDelay() {
		return delay;
	}

	public int getSuccessThreshold() {
		return successThreshold;
	}
}
