/*
 * Stand-in for the app framework's BeanProxy (com.adventnet.mfw.bean), which can't be had.
 */
package com.adventnet.mfw.bean;

import jakarta.transaction.Status;
import jakarta.transaction.TransactionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a bean for a client: with txn REQUIRED (1) a call outside a transaction runs in a new one,
 * committed on return and rolled back on an exception.
 */
public class BeanProxy implements InvocationHandler {

	public static final int TXN_SUPPORTS = 0;
	public static final int TXN_REQUIRED = 1;

	protected Object bean;
	protected int txn;

	public void setParams(Object obj, int txn, Object dist, int operation) throws Exception {
		this.bean = obj;
		this.txn = txn;
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		TransactionManager tm = txn == TXN_REQUIRED ? com.adventnet.persistence.DataAccess.getTransactionManager() : null;
		boolean own = tm != null && tm.getStatus() == Status.STATUS_NO_TRANSACTION;
		if (own) {
			tm.begin();
		}
		try {
			Object result = m.invoke(bean, args);
			if (own) {
				tm.commit();
			}
			return result;
		} catch (InvocationTargetException e) {
			if (own) {
				tm.rollback();
			}
			throw e.getCause();
		}
	}
}
