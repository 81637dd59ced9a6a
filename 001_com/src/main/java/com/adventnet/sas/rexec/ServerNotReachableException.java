/*
 * A checked exception that carries only a message, with no cause attached.
 */
package com.adventnet.sas.rexec;

public class ServerNotReachableException extends Exception {

	public ServerNotReachableException(String message) {
		super(message);
	}
}
