/*
 * Stand-in for the data-access library's ConnectionHandlerManager (com.zoho.mickey.connection.handler), which can't be had.
 */
package com.zoho.mickey.connection.handler;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Actions run on each connection a pool hands out. */
public class ConnectionHandlerManager {

	private final List<Consumer<Connection>> handlers = new CopyOnWriteArrayList<>();

	public void addHandler(Consumer<Connection> handler) {
		handlers.add(handler);
	}

	public void handle(Connection conn) {
		for (Consumer<Connection> h : handlers) {
			h.accept(conn);
		}
	}
}
