/*
 * Stand-in for the app framework's MessageListener (com.adventnet.mfw.message), which can't be had.
 */
package com.adventnet.mfw.message;

public interface MessageListener {

	void onMessage(Object message);
}
