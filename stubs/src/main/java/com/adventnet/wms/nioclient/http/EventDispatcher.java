// Stand-in for the server-push client library's EventDispatcher: the JDK WebSocket client that
// WebSocketRequest uses runs its own threads, so there is nothing to size here.
package com.adventnet.wms.nioclient.http;

public class EventDispatcher {

	public static void initialize(int threads) {
	}
}
