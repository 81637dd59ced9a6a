/*
 * Wraps another JTA TransactionManager and passes each call through to it, while keeping a
 * registry of open transactions. The registry is a static map shared by every instance. On begin,
 * the transaction is stored with an Exception whose stack trace records where it started. Commit
 * and rollback remove the entry only after the delegate returns. getTransaction hands out
 * SASTransaction wrappers, and those wrappers are the registry keys. suspend and resume keep
 * SASTransactionThreadLocal in step, and dumpActiveTransaction writes the registry to a text file
 * under the app home.
 */
package com.adventnet.sas.ds;

import com.zoho.conf.Configuration;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.InvalidTransactionException;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;
import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SASTransactionManager implements TransactionManager {
    
    TransactionManager txnMgr = null;
    
    /**
     * Keys are the wrappers returned by getTransaction; values are the Exceptions created at
     * begin. A ConcurrentHashMap lets threads beginning and ending transactions at the same time
     * update it without extra locking.
     */
    static Map activeTxns = new ConcurrentHashMap(50);

    public SASTransactionManager(TransactionManager txnMgr) {
        this.txnMgr = txnMgr;
    }

    @Override
    public void begin() throws NotSupportedException, SystemException {
        // Delegate first, so getTransaction below finds the newly started transaction associated
        // with this thread.
        this.txnMgr.begin();
        Transaction txn = getTransaction();
        // The Exception is never thrown; it only captures the current call stack for
        // dumpActiveTransaction. getTransaction builds a new wrapper on each call, so removal in
        // commit and rollback finds this entry only if SASTransaction instances compare equal for
        // the same underlying transaction.
        activeTxns.put(txn, new Exception());
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
        // Read before delegating, because once a JTA commit completes the thread is no longer
        // associated with a transaction.
        Transaction txn = getTransaction();
        this.txnMgr.commit();
        // Reached only when commit returns normally; if it throws, the entry stays in the
        // registry.
        activeTxns.remove(txn);
    }

    @Override
    public void rollback() throws IllegalStateException, SecurityException, SystemException{
        // Captured before rollback for the same reason as in commit.
        Transaction txn = getTransaction();
        this.txnMgr.rollback();
        activeTxns.remove(txn);
    }

    @Override
    public void setRollbackOnly() throws IllegalStateException, SystemException {
        this.txnMgr.setRollbackOnly();
    }

    @Override
    public int getStatus() throws SystemException {
        return this.txnMgr.getStatus();
    }

    @Override
    public Transaction getTransaction() throws SystemException {
        // The delegate returns null when the thread has no transaction, and that null is passed
        // straight through unwrapped.
        Transaction txn = this.txnMgr.getTransaction();
        if(txn != null){
            return new SASTransaction(txn);
        }
        return txn;
    }

    @Override
    public void setTransactionTimeout(int i) throws SystemException {
        this.txnMgr.setTransactionTimeout(i);
    }

    @Override
    public Transaction suspend() throws SystemException {
        Transaction txn = this.txnMgr.suspend();
        if (txn != null)
        {
            // The delegate's own transaction object is recorded, not a SASTransaction wrapper.
            SASTransactionThreadLocal.addToThreadLocal(txn);
        }
        return txn;
    }

    @Override
    public void resume(Transaction tobj) throws InvalidTransactionException, IllegalStateException, SystemException {
        // Wrappers are unwrapped because the delegate can only resume transaction objects it
        // created itself.
        if(tobj instanceof SASTransaction){
            this.txnMgr.resume(((SASTransaction)tobj).getTransaction());
        }
        else
        {
            this.txnMgr.resume(tobj);
        }
        // Removes the object exactly as the caller passed it in, whether wrapper or raw.
        SASTransactionThreadLocal.removeFromThreadLocal(tobj);
    }

    public static Map getActiveTransactions() {
        return activeTxns;
    }

    public static void dumpActiveTransaction() throws Exception {
        // The file is deleted and recreated on every call, so after the call it exists even when
        // no transaction is open.
        File activeTransactions = new File(Configuration.getString("app.home")+File.separator+"activeTransactions.txt");
        if(activeTransactions.exists()) {
            activeTransactions.delete();
        }
        activeTransactions.createNewFile();
        int size = activeTxns.size();
        // Only a non-empty registry gets written; otherwise the file is left empty.
        if(size > 0) {
            FileWriter fw = new FileWriter(activeTransactions);
            PrintWriter writer = new PrintWriter(fw); 
            // keys() gives a weakly consistent view, so transactions that begin or end during the
            // dump may or may not appear in it.
            Enumeration en = ((ConcurrentHashMap)activeTxns).keys();
            try {
                while(en.hasMoreElements()) {
                    Transaction t = (Transaction)en.nextElement();
                    writer.write("*************************************");
                    writer.write(t+"");
                    // get can return null if the transaction was committed or rolled back after
                    // the key was read; in that case no stack trace is written.
                    Exception exception = (Exception)activeTxns.get(t);
                    if(exception != null) {
                        exception.printStackTrace(writer);
                    }
                    writer.write("*************************************");
                }
            } finally {
                // Runs even if writing fails, so the file handle is always released.
                fw.flush();
                fw.close();
            }
        }
    }
}
