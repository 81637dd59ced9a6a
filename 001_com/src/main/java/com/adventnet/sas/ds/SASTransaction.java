/*
 * Passes each Transaction call through to a wrapped container transaction. Commit and rollback
 * also drop this wrapper from SASTransactionManager's active set once the wrapped call returns,
 * and rollback can record an audit first. equals and hashCode follow the wrapped transaction, so
 * two wrappers around one transaction count as the same entry.
 */
package com.adventnet.sas.ds;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Synchronization;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;

import javax.transaction.xa.XAResource;

/**
 * This wraps a container transaction so that commit and rollback also maintain
 * SASTransactionManager's active set. The set is keyed by the wrapper instances.
 */
public class SASTransaction implements Transaction {

    private Transaction txn = null;

    SASTransaction(Transaction txn) {
        this.txn = txn;
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException {
        // The wrapper leaves the active set only after commit returns; if commit throws, it stays
        // in the set.
        txn.commit();
        SASTransactionManager.getActiveTransactions().remove(this);
    }

    @Override
    public void rollback() throws IllegalStateException, SystemException {
        // A fresh exception is passed so the audit can record the stack of the rollback call.
        if(RollbackThreadlocal.isRollbackAuditReq()){
            SASDSUtil.auditRollback(new Exception());
        }
        // As with commit, removal happens only when the wrapped rollback returns normally.
        txn.rollback();
        SASTransactionManager.getActiveTransactions().remove(this);
    }

    @Override
    public void setRollbackOnly() throws IllegalStateException, SystemException {
        txn.setRollbackOnly();
    }

    @Override
    public int getStatus() throws SystemException {
        return txn.getStatus();
    }

    @Override
    public boolean enlistResource(XAResource xaRes) throws RollbackException, IllegalStateException, SystemException {
        return txn.enlistResource(xaRes);
    }

    @Override
    public boolean delistResource(XAResource xaRes, int flag) throws IllegalStateException, SystemException {
        return txn.delistResource(xaRes, flag);
    }

    @Override
    public void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException, SystemException {
        txn.registerSynchronization(sync);
    }

    /**
     * Gives package code access to the wrapped container transaction.
     */
    Transaction getTransaction() {
        return txn;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares by the wrapped transaction so that the result agrees with hashCode below.
        return txn.equals(((SASTransaction) obj).txn);
    }
    @Override
    public int hashCode(){
        return txn.hashCode();
    }
}
