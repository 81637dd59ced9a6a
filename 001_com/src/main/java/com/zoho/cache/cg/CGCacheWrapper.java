/*
 * Defers cache version bumps to the end of the current JTA transaction. With no active transaction
 * the version is updated at once, and transactions already marked for rollback are skipped.
 * Otherwise one Synchronization is registered per transaction and key: it updates the version
 * before completion, updates it again after a commit, optionally drops the local GlobalCache
 * entry, and forgets the transaction. In this class the version methods do nothing and return null
 * or false.
 */
package com.zoho.cache.cg;

import com.adventnet.persistence.DataAccess;

import jakarta.transaction.Status;
import jakarta.transaction.Synchronization;
import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CGCacheWrapper {
	private static final Logger LOGGER = Logger.getLogger(CGCacheWrapper.class.getName());

	/**
	 * Records which keys already have a Synchronization on each transaction, so repeated calls
	 * within one transaction register only once; afterCompletion removes the entry.
	 */
	private Map<Transaction, Set<CacheKey>> txnVsCacheKeySet = new ConcurrentHashMap<Transaction, Set<CacheKey>>();

    void initialize() throws Exception {}

    public Long getCacheVersionNum(CacheKey key) { return null;}

    public Long addAndFetchCacheVersion(CacheKey key, long versionNum) throws Exception { return null; }

    public void updateCacheVersionNum(CacheKey key) throws Exception {}

    public boolean isCacheDBEnabled() { return false; }
	
	public static CGCacheWrapper getRedisWithDBWrapper() { return CacheHandler.dbCacheWrapper; }

	public static CGCacheWrapper getRedisWrapper() { return CacheHandler.redisWrapper; }

    String flushAll() throws Exception {
		throw new Exception("Flush db is NOT supported.");
	}

	/**
	 * Does version update outside the current txn
	 */
	Long addAndFetchCacheVersionNum(CacheKey key, long versionNum) throws Exception {
		// Getting the txn and suspending
		TransactionManager txnMgr = DataAccess.getTransactionManager();
		Transaction t = null;
		try {
			// Suspending detaches the transaction from the thread so the version call runs outside
			// it; suspend returns null when no transaction is active.
			t = txnMgr.suspend();
			return addAndFetchCacheVersion(key, versionNum);
		} finally {
			// Resuming the txn
			if (t != null) {
				// The finally block resumes the transaction even when the version call throws, so
				// the caller's transaction is always reattached.
				txnMgr.resume(t);
			}
		}
	}

	final void updateCacheVersionWithTxn(final CacheKey key) throws Exception {
	    // Defaults: an exception from the before-completion update propagates, and the local cache
	    // entry is dropped after completion.
	    updateCacheVersionWithTxn(key, Boolean.FALSE, Boolean.TRUE);
    }

	final void updateCacheVersionWithTxn(final CacheKey key, final Boolean swallowException, final Boolean shouldDropLocalCache) throws Exception {
		final TransactionManager txnMgr = DataAccess.getTransactionManager();
		final Transaction txn = txnMgr.getTransaction();

		if (txn == null) {
			// With no transaction there is nothing to defer to, so the version is bumped
			// immediately.
			updateCacheVersionNum(key);
			return;
		}

		int status = txn.getStatus();
		if (status == Status.STATUS_MARKED_ROLLBACK) {
			// Txn is already marked for rollback. So no need to invalidate the cache.
			return;
		}

		Set<CacheKey> cacheKeySet = txnVsCacheKeySet.get(txn);
		if (cacheKeySet == null) {
			cacheKeySet = new HashSet<CacheKey>();
			cacheKeySet.add(key);
			txnVsCacheKeySet.put(txn, cacheKeySet);
		} else {
			boolean hasRegistered = cacheKeySet.contains(key);
			if (hasRegistered) {
				// Synchronization is already registered for that.
				// So no need to register again.
				return;
			} else {
				cacheKeySet.add(key);
			}
		}

		txn.registerSynchronization(new Synchronization() {

			public void beforeCompletion() {
				CacheLogger.debug(LOGGER, "beforeCompletion called for {0}", key);
				// When swallowException is false, a failed update leaves beforeCompletion as a
				// RuntimeException thrown to the transaction manager.
				safeUpdateCacheVersion(key, swallowException);
			}

			public void afterCompletion(int status) {
				CacheLogger.debug(LOGGER, "afterCompletion called for {0} with status as {1}", key, status);
				if (status == Status.STATUS_COMMITTED) {
					// Updating the version again once the txn has committed
					safeUpdateCacheVersion(key, true);
				}
				if (shouldDropLocalCache) {
				    CacheLogger.debug(LOGGER, "Dropping local (cg) cache");
				    GlobalCache.remove(key);
                }
				// Removes the whole entry for the transaction, not just this key.
				txnVsCacheKeySet.remove(txn);
			}
		});
	}

	private void safeUpdateCacheVersion(CacheKey key, boolean swallowException) {
		CacheLogger.debug(LOGGER, "safeUpdateTime called with key:{0} swallow:{1}", key, swallowException);
		try {
			updateCacheVersionNum(key);
		} catch (Exception excp) {
			// Swallowed failures are logged at FINE; others are logged at INFO and then rethrown.
			Level loggingLevel = swallowException ? Level.FINE : Level.INFO;
			LOGGER.log(loggingLevel, "", excp);
			if (!swallowException) {
				throw new RuntimeException(excp);
			}
			LOGGER.log(Level.INFO,
					"An exception occurred while updating the cache version number." +
							" The exception has been swallowed as it is considered to not affect the operation.");
		}
	}
}
