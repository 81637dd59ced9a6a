/*
 * Stand-in for the connection pool's TxMgr (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.InvalidTransactionException;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

/** Binds one Txn to the calling thread. */
public class TxMgr implements TransactionManager {

	private static final TxMgr INSTANCE = new TxMgr();
	private static final ThreadLocal<Txn> CURRENT = new ThreadLocal<>();
	private static final ThreadLocal<Integer> TIMEOUT = new ThreadLocal<>();
	private static volatile int defaultTxnTimeout = 300;

	public static TransactionManager getInstance() {
		return INSTANCE;
	}

	public static Txn currentTxn() {
		return CURRENT.get();
	}

	public void setDefaultTxnTimeout(int seconds) {
		defaultTxnTimeout = seconds;
	}

	protected int getCurrentTxnTimeout() {
		Integer t = TIMEOUT.get();
		return t != null ? t : defaultTxnTimeout;
	}

	/** Replaces the transaction begun on this thread (by a subclass). */
	protected void setWrappedTxn(Txn txn) {
		CURRENT.set(txn);
	}

	@Override
	public void begin() throws NotSupportedException, SystemException {
		if (CURRENT.get() != null) {
			throw new NotSupportedException("Nested transactions are not supported");
		}
		CURRENT.set(new Txn(getCurrentTxnTimeout()));
	}

	@Override
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
		Txn t = current();
		CURRENT.remove();
		t.commit();
	}

	@Override
	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		Txn t = current();
		CURRENT.remove();
		t.rollback();
	}

	private Txn current() {
		Txn t = CURRENT.get();
		if (t == null) {
			throw new IllegalStateException("No transaction on this thread");
		}
		return t;
	}

	@Override
	public int getStatus() {
		Txn t = CURRENT.get();
		return t == null ? Status.STATUS_NO_TRANSACTION : t.getStatus();
	}

	@Override
	public Transaction getTransaction() {
		return CURRENT.get();
	}

	@Override
	public void resume(Transaction tobj) throws InvalidTransactionException, IllegalStateException, SystemException {
		if (!(tobj instanceof Txn)) {
			throw new InvalidTransactionException("Not a transaction of this manager");
		}
		CURRENT.set((Txn) tobj);
	}

	@Override
	public Transaction suspend() throws SystemException {
		Txn t = CURRENT.get();
		CURRENT.remove();
		return t;
	}

	@Override
	public void setRollbackOnly() {
		current().setRollbackOnly();
	}

	@Override
	public void setTransactionTimeout(int seconds) {
		if (seconds <= 0) {
			TIMEOUT.remove();
		} else {
			TIMEOUT.set(seconds);
		}
	}
}
