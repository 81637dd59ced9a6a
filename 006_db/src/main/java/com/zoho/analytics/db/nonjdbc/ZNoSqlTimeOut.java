/*
 * Mutable holder for the four timeout values used when opening a store connection with limits.
 */
package com.zoho.analytics.db.nonjdbc;

public class ZNoSqlTimeOut {

	/**
	 * Milliseconds a caller may wait for a pooled connection; must be non-null when passed to the
	 * timed Mongo settings.
	 */
	private Long maxWaitTime;
	/**
	 * Milliseconds a pooled connection may live before the pool retires it; must be non-null when
	 * applied.
	 */
	private Long maxConnectionLifeTime;
	/**
	 * Socket connect timeout in milliseconds, narrowed to int when applied, so it must fit an int
	 * and be non-null.
	 */
	private Long socketConnectTimeout;
	/**
	 * Socket read timeout in milliseconds, with the same int narrowing and non-null rule as the
	 * connect timeout.
	 */
	private Long socketReadTimeout;

	public ZNoSqlTimeOut(Long maxWaitTime, Long maxConnectionLifeTime, Long socketConnectTimeout, Long socketReadTimeout) {
		this.maxWaitTime = maxWaitTime;
		this.maxConnectionLifeTime = maxConnectionLifeTime;
		this.socketConnectTimeout = socketConnectTimeout;
		this.socketReadTimeout = socketReadTimeout;
	}

	public Long getMaxWaitTime() {
		return maxWaitTime;
	}

	public void setMaxWaitTime(Long maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}

	public Long getMaxConnectionLifeTime() {
		return maxConnectionLifeTime;
	}

	public void setMaxConnectionLifeTime(Long maxConnectionLifeTime) {
		this.maxConnectionLifeTime = maxConnectionLifeTime;
	}

	public Long getSocketConnectTimeout() {
		return socketConnectTimeout;
	}

	public void setSocketConnectTimeout(Long socketConnectTimeout) {
		this.socketConnectTimeout = socketConnectTimeout;
	}

	public Long getSocketReadTimeout() {
		return socketReadTimeout;
	}

	public void setSocketReadTimeout(Long socketReadTimeout) {
		this.socketReadTimeout = socketReadTimeout;
	}

}
