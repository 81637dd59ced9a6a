/*
 * Stand-in for the connection pool's TxDataSource (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connections of a pool that join the thread's transaction (TxMgr): inside a transaction every
 * call gets the same connection, with auto-commit off, closed when the transaction ends.
 */
public class TxDataSource extends NonTxDataSource {

	public TxDataSource(ConnectionPool pool) {
		super(pool);
	}

	@Override
	public Connection getConnection() throws SQLException {
		Txn txn = TxMgr.currentTxn();
		if (txn == null) {
			return pool.getConnection();
		}
		Connection c = txn.getConnection(pool);
		if (c == null) {
			c = pool.getConnection();
			c.setAutoCommit(false);
			txn.putConnection(pool, c);
		}
		Connection shared = c;
		return (Connection) Proxy.newProxyInstance(LogicalConnection.class.getClassLoader(), new Class<?>[] { LogicalConnection.class }, (proxy, m, args) -> {
			if (m.getName().equals("close")) {
				return null;
			}
			try {
				return m.invoke(shared, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
