/*
 * Stand-in for the app framework's PersistenceRequest (com.adventnet.persistence.interceptor), which can't be had.
 */
package com.adventnet.persistence.interceptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A persistence operation handed along a chain of interceptors. */
public abstract class PersistenceRequest {

	public static final int CREATE = 600;
	public static final int MODIFY = 601;
	public static final int DELETE = 602;
	public static final int RETRIEVE = 603;

	private final int operationType;
	private final Map<String, Object> requestProperty = new HashMap<>();

	protected PersistenceRequest(int operationType) {
		this.operationType = operationType;
	}

	public int getOperationType() {
		return operationType;
	}

	public Map<String, Object> getRequestProperty() {
		return requestProperty;
	}

	public abstract Set<String> getTableList();
}
