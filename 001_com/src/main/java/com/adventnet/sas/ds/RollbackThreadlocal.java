package com.adventnet.sas.ds;

/**
 * Whether the transaction this thread is ending by a rollback is to be audited.
 */
public class RollbackThreadlocal {

	private static final ThreadLocal<Boolean> ROLLBACK_AUDIT = new ThreadLocal<>();

	public static void setRollbackAuditReq(boolean required) {
		ROLLBACK_AUDIT.set(required);
	}

	public static boolean isRollbackAuditReq() {
		return Boolean.TRUE.equals(ROLLBACK_AUDIT.get());
	}
}
