/*
 * Stand-in for the app framework's ConsoleOut (com.adventnet.mfw), which can't be had.
 */
package com.adventnet.mfw;

/** Messages for the operator's console. */
public class ConsoleOut {

	public static void println(String message) {
		System.out.println(message);
	}
}
