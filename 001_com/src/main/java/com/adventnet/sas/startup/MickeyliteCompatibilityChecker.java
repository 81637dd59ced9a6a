/*
 * Each check loads a class by name without initializing it and caches the answer in a static
 * Boolean, so later calls reuse it.
 */
package com.adventnet.sas.startup;

/**
 * Tells whether the running framework offers code blocks and the connection handler manager.
 */
public class MickeyliteCompatibilityChecker {

	private static Boolean codeBlock;
	private static Boolean conHndlrMngr;

	public static boolean isCodeBlockCompatible() {
		// Null means this flag has not been checked yet.
		if (codeBlock == null) {
			codeBlock = isPresent("com.zoho.mickey.api.CodeBlock");
		}
		return codeBlock;
	}

	public static boolean isConHndlrMngrCompatible() {
		if (conHndlrMngr == null) {
			conHndlrMngr = isPresent("com.zoho.mickey.connection.handler.ConnectionHandlerManager");
		}
		return conHndlrMngr;
	}

	private static boolean isPresent(String className) {
		try {
			// Passing false skips static initialization; only whether this class's loader can find
			// the class matters.
			Class.forName(className, false, MickeyliteCompatibilityChecker.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
