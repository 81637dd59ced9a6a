/*
 * Subclass of Txn that reports its outcome to the instrumentation request that was current when it
 * was constructed. commit, rollback and a detected timeout each call finishTransaction with the id
 * set by WrappedTxMgr.begin and the matching TxnVO status ordinal.
 */
package com.zoho.cp.instrument;

import com.zoho.cp.Txn;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.TxnVO;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;

public class WrappedTxn extends Txn {
  /**
   * Captured once at construction rather than looked up at finish time; null disables all
   * reporting.
   */
  private Request request =  InstrumentManager.getCurrentRequest();
  /**
   * Stays 0 when no request existed at begin, since setTxnId is then never called.
   */
  private long txnId;

  public WrappedTxn(int transactionTimeout) {
    super(transactionTimeout);
  }

  @Override
  public boolean timedOut() {
    // The timeout is recorded on the request only when super reports the transaction timed out.
    boolean timedOut = super.timedOut();
    if (timedOut && request != null) {
      request.setTxnTimedOut(1);
      // The status is sent as an ordinal, so the reported value depends on the declaration order
      // of TxnVO.transactionStatus.
      request.finishTransaction(txnId, TxnVO.transactionStatus.TIMEDOUT.ordinal());
    }
    return timedOut;
  }

  public long getTxnId() {
    return txnId;
  }

  public void setTxnId(long txnId) {
    this.txnId = txnId;
  }

  @Override
  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException {
    try {
      // SUCCESSFULL is reported only if super.commit returns normally; if it throws, the status
      // report is skipped, but the finally block still clears the current id.
      super.commit();
      if(request != null)
    	  request.finishTransaction(txnId, TxnVO.transactionStatus.SUCCESSFULL.ordinal());
    } finally {
      if(request != null)
    	  request.setCurrentTxnId(null);
    }
  }
  
  @Override
  public void rollback() throws IllegalStateException, SystemException {
    try {
      // As with commit, ROLLBACK is reported only after super.rollback succeeds, while the current
      // id is cleared either way.
      super.rollback();
      if(request != null)
    	  request.finishTransaction(txnId, TxnVO.transactionStatus.ROLLBACK.ordinal());
    } finally {
      if(request != null)
    	  request.setCurrentTxnId(null);
    }
  }
}
