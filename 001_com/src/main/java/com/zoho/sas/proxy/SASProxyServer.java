package com.zoho.sas.proxy;

import java.net.Proxy;

/**
 * One outbound proxy of SASProxySelector with its failure count, the time of its last failure
 * (milliseconds) and whether it is the one in use.
 */
class SASProxyServer {

	private Proxy proxy = Proxy.NO_PROXY;
	private int failCount;
	private long failureTime;
	private boolean actingProxy;

	Proxy getProxy() {
		return proxy;
	}

	void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	int getFailCount() {
		return failCount;
	}

	void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	long getFailureTime() {
		return failureTime;
	}

	void setFailureTime(long failureTime) {
		this.failureTime = failureTime;
	}

	boolean isActingProxy() {
		return actingProxy;
	}

	void setActingProxy(boolean actingProxy) {
		this.actingProxy = actingProxy;
	}
}
