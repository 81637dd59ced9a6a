// Stand-in for the server-push client library's SelectorPoolFactory: the JDK WebSocket client that
// WebSocketRequest uses runs its own threads, so there is nothing to size here.
package com.adventnet.wms.nioclient.http;

public class SelectorPoolFactory {

	public static void init(int port, int selectors, int maxConnections, int timeout) {
	}
}
