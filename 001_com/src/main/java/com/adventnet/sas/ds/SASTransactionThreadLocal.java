package com.adventnet.sas.ds;

import java.util.HashMap;
import java.util.Map;

/**
 * The transactions this thread has suspended and not yet resumed, each with an exception made at
 * suspension, whose stack tells where it was suspended.
 */
public class SASTransactionThreadLocal {

	private static final ThreadLocal<Map> SUSPENDED = new ThreadLocal<>();

	public static Map getThreadLocal() {
		return SUSPENDED.get();
	}

	public static void setThreadLocal(Map suspended) {
		SUSPENDED.set(suspended);
	}

	public static void addToThreadLocal(Object transaction) {
		Map map = SUSPENDED.get();
		if (map == null) {
			map = new HashMap();
			SUSPENDED.set(map);
		}
		map.put(transaction, new Exception("Transaction suspended here"));
	}

	public static void removeFromThreadLocal(Object transaction) {
		Map map = SUSPENDED.get();
		if (map != null) {
			map.remove(transaction);
		}
	}
}
