/*
 * Stand-in for the connection pool's Txn (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.Synchronization;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAResource;

/** A local transaction over the JDBC connections taken from pools while it is active. */
public class Txn implements Transaction {

	private final long deadline;
	private int status = Status.STATUS_ACTIVE;
	private final Map<Object, Connection> connections = new LinkedHashMap<>();
	private final List<Synchronization> synchronizations = new ArrayList<>();

	public Txn(int transactionTimeout) {
		this.deadline = transactionTimeout > 0 ? System.currentTimeMillis() + transactionTimeout * 1000L : Long.MAX_VALUE;
	}

	public boolean timedOut() {
		return System.currentTimeMillis() > deadline;
	}

	/** The connection of this transaction for a pool, or null. */
	Connection getConnection(Object pool) {
		return connections.get(pool);
	}

	void putConnection(Object pool, Connection conn) {
		connections.put(pool, conn);
	}

	@Override
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException {
		if (status == Status.STATUS_MARKED_ROLLBACK || timedOut()) {
			rollback();
			throw new RollbackException(timedOut() ? "Transaction timed out" : "Transaction marked for rollback");
		}
		for (Synchronization s : synchronizations) {
			s.beforeCompletion();
		}
		status = Status.STATUS_COMMITTING;
		try {
			for (Connection c : connections.values()) {
				c.commit();
			}
			status = Status.STATUS_COMMITTED;
		} catch (SQLException e) {
			rollback();
			RollbackException re = new RollbackException(e.getMessage());
			re.initCause(e);
			throw re;
		} finally {
			finish();
		}
	}

	@Override
	public void rollback() throws IllegalStateException, SystemException {
		status = Status.STATUS_ROLLING_BACK;
		for (Connection c : connections.values()) {
			try {
				c.rollback();
			} catch (SQLException e) {
				// the connection is closed below
			}
		}
		status = Status.STATUS_ROLLEDBACK;
		finish();
	}

	private void finish() {
		for (Connection c : connections.values()) {
			try {
				c.setAutoCommit(true);
				c.close();
			} catch (SQLException e) {
				// already closed
			}
		}
		connections.clear();
		for (Synchronization s : synchronizations) {
			s.afterCompletion(status);
		}
	}

	@Override
	public boolean delistResource(XAResource xaRes, int flag) {
		return true;
	}

	/**
	 * The XA resource is ignored and true is returned without enlisting it, whereas the
	 * Transaction interface has this method add the resource to the transaction's work.
	 */
	@Override
	public boolean enlistResource(XAResource xaRes) {
		return true;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void registerSynchronization(Synchronization sync) {
		synchronizations.add(sync);
	}

	@Override
	public void setRollbackOnly() {
		status = Status.STATUS_MARKED_ROLLBACK;
	}
}
