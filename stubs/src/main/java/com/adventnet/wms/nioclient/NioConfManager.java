// Stand-in for the server-push client library's socket settings: the JDK WebSocket client
// keeps its own TCP settings.
package com.adventnet.wms.nioclient;

public class NioConfManager {

	public static void disableTcpNoDelay() {
	}
}
