/*
 * Extends TxMgr so that begin, suspend and resume also keep the current instrumentation Request in
 * step, whenever InstrumentManager reports one. begin creates a WrappedTxn and gives it the
 * request's transaction id. suspend clears the request's current id, and resume restores it from
 * the resumed transaction.
 */
package com.zoho.cp.instrument;

import com.zoho.cp.TxMgr;
import com.zoho.cp.Txn;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import jakarta.transaction.InvalidTransactionException;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

public class WrappedTxMgr extends TxMgr {
	/**
	 * One shared manager, created eagerly and handed out by getInstance.
	 */
	private static WrappedTxMgr txnManager = new WrappedTxMgr();
	public static TransactionManager getInstance(){
		return txnManager;
	}
	  
	  @Override
	  public void begin() throws NotSupportedException, SystemException {    
	    // super.begin runs first, so if it throws, the request is never marked as started.
	    super.begin();
	    // The new WrappedTxn captures the current request itself when it is constructed.
	    Txn txn = new WrappedTxn(getCurrentTxnTimeout());
	    Request request = InstrumentManager.getCurrentRequest();
	    if(request != null) {
	    	long txnId = request.getTxnId();
	    	request.setCurrentTxnId(txnId);
	    	request.startTransaction(txnId);
	    	((WrappedTxn) txn).setTxnId(txnId);
	    }
	    setWrappedTxn(txn);
	  }


	  
	  @Override
	  public Transaction suspend() throws SystemException {
		Transaction transaction =  super.suspend();
		Request request = InstrumentManager.getCurrentRequest();
		if(request != null)
			request.setCurrentTxnId(null);
	    return transaction;
	  }

	  @Override
	  public void resume(Transaction transaction) throws InvalidTransactionException, IllegalStateException, SystemException {
	    super.resume(transaction);
	    Request request = InstrumentManager.getCurrentRequest();
	    // When a request exists, the resumed transaction must be a WrappedTxn, because its id is
	    // read back through this cast.
	    if(request != null)
	    	request.setCurrentTxnId( ((WrappedTxn)transaction).getTxnId());
	  }
	  
}
