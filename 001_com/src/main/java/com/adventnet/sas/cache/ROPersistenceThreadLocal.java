package com.adventnet.sas.cache;

/**
 * Whether this thread's persistence request is read only (may go to a slave), whether a failed
 * slave connection may be retried on the master, and whether the last SQL error was fatal.
 */
public class ROPersistenceThreadLocal {

	private static final ThreadLocal<Details> TL = new ThreadLocal<>();

	private static class Details {
		boolean readOnly;
		boolean redirectToMaster;
		boolean fatalException;
	}

	private static Details details() {
		Details details = TL.get();
		if (details == null) {
			details = new Details();
			TL.set(details);
		}
		return details;
	}

	public static boolean isPersistenceRequestReadOnly() {
		Details details = TL.get();
		return details != null && details.readOnly;
	}

	public static void setRequestAsReadOnlyPersistence(boolean readOnly) {
		details().readOnly = readOnly;
	}

	public static void setShouldRedirectToMaster(boolean redirect) {
		details().redirectToMaster = redirect;
	}

	public static void setFatalException(boolean fatal) {
		details().fatalException = fatal;
	}

	/** A read-only request whose slave connection failed fatally, and that may go to the master instead. */
	public static boolean shouldGetAlternateConnection() {
		Details details = TL.get();
		return details != null && details.readOnly && details.redirectToMaster && details.fatalException;
	}

	public static Object getThreadLocalDetails() {
		return TL.get();
	}

	public static void setThreadLocal(Object details) {
		TL.set((Details) details);
	}

	public static void clearThreadLocal() {
		TL.remove();
	}
}
