/*
 * Stand-in for the monitoring agent's Request (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/** What is known about one request (or job) of a thread while it runs. */
public class Request {

	private static final Logger LOGGER = Logger.getLogger(Request.class.getName());
	private static final AtomicLong IDS = new AtomicLong();

	public enum requestType {
		WEB_REQUEST, JOB, THREAD, SCHEDULE_REQUEST, INMEMORY_REQUEST
	}

	public boolean hasCrossedSF;
	private final long logId = IDS.incrementAndGet();
	private final long threadId = Thread.currentThread().getId();
	private final long start = System.currentTimeMillis();
	private int type;
	private boolean canBeInstrumented = true;
	private boolean sendURLMetrics = true;
	private String url;
	private String urlGroupName;
	private String loginName;
	private String customString;
	private String reqChain;
	private Long userId;
	private Long orgId;
	private Long iamId;
	private Long customFieldId;
	private long customField2;
	private int responseStatus;
	private int failed;
	private boolean completed;
	private int txnTimedOut;
	private Long currentTxnId;
	private final AtomicLong txnIds = new AtomicLong();
	private int connectionsReturned;
	private int connectionsTaken;

	public void setRequestType(int type) {
		this.type = type;
	}

	public int getRequestType() {
		return type;
	}

	public void canBeInstrumented(boolean can) {
		this.canBeInstrumented = can;
	}

	public boolean hasCrossedSF() {
		return hasCrossedSF;
	}

	public long getLogId() {
		return logId;
	}

	public long getThreadID() {
		return threadId;
	}

	public long getTxnId() {
		return txnIds.incrementAndGet();
	}

	public void setCurrentTxnId(Long txnId) {
		this.currentTxnId = txnId;
	}

	public Long getCurrentTxnId() {
		return currentTxnId;
	}

	public void startTransaction(long txnId) {
		this.currentTxnId = txnId;
	}

	public void finishTransaction(long txnId, int status) {
		if (currentTxnId != null && currentTxnId == txnId) {
			currentTxnId = null;
		}
	}

	/** An id for a connection taken by this request. */
	public int getConnectionId(ConnectionInfo info) {
		return ++connectionsTaken;
	}

	public void connectionReturned(Integer connectionId) {
		connectionsReturned++;
	}

	public String getDetailsForConnection() {
		return "request " + logId + " " + (url == null ? "" : url) + " user " + userId;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public int getURLHashCode() {
		return url == null ? 0 : url.hashCode();
	}

	public void setUrlGroupName(String name) {
		this.urlGroupName = name;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setIAMId(Long iamId) {
		this.iamId = iamId;
	}

	public void setCustomFieldID(Long id) {
		this.customFieldId = id;
	}

	public void setCustomField2(long value) {
		this.customField2 = value;
	}

	public void setCustomString(String s) {
		this.customString = s;
	}

	public void setReqChain(String chain) {
		this.reqChain = chain;
	}

	public void setResponseStatus(int status) {
		this.responseStatus = status;
	}

	public void setISFailed(int failed) {
		this.failed = failed;
	}

	public void setTxnTimedOut(int timedOut) {
		this.txnTimedOut = timedOut;
	}

	public void setSendURLMetrics(boolean send) {
		this.sendURLMetrics = send;
	}

	public void complete() {
		complete(null);
	}

	/** Logs the request at FINE (with its error, if any), once: finishInstrumentation() completes a request the web filter already completed. */
	public void complete(Throwable error) {
		if (completed) {
			return;
		}
		completed = true;
		if (canBeInstrumented && LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "request {0} {1} user {2} status {3} took {4} ms", new Object[] { logId, url, userId, responseStatus, System.currentTimeMillis() - start });
		}
		if (error != null) {
			failed = 1;
		}
	}
}
