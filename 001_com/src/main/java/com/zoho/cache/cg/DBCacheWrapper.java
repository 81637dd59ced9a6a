/*
 * Stores a version number for each user and segment in the tables CacheSegments and CacheVersion.
 * Reads use named queries from QueryProvider. Writes are formatted SQL in MySQL or Postgres
 * dialect, chosen per thread by SASThreadLocal, and their inserts skip rows that already exist.
 * addAndFetchCacheVersion ensures a segment row exists, inserts the version row and re-reads it.
 * updateCacheVersionNum increments the version outside the caller's transaction on the user's
 * database. db_metrics counts each outcome.
 */
package com.zoho.cache.cg;

import com.adventnet.persistence.Counter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;
import com.zoho.metrics.Metrics;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public  class DBCacheWrapper extends CGCacheWrapper {
	
	 private static final Logger LOGGER = Logger.getLogger(DBCacheWrapper.class.getName());
	 private static final String FETCH_CACHE_VERSION_NO = "com.zoho.cache.cg.DBCacheWrapper.fetchCacheVersionNum";
	 /**
	  * Because existing rows are skipped, adding a segment or version that is already present
	  * leaves the stored row unchanged.
	  */
	 private static final String ADD_SEGMENT_MYSQL_QRY = "insert ignore into CacheSegments values (%s, '%s')";
	 private static final String ADD_SEGMENT_POSTGRES_QRY = "insert into CacheSegments values (%s, '%s') on conflict do nothing";
	 private static final String ADD_CACHE_VERSION_MYSQL_QRY = "insert ignore into CacheVersion values (%s, %s, %s)";
	 private static final String ADD_CACHE_VERSION_POSTGRES_QRY = "insert into CacheVersion values (%s, %s, %s) on conflict do nothing";
	 /**
	  * Matches the segment by name through the join; when no version row exists yet, nothing is
	  * updated and no error is raised.
	  */
	 private static final String UPDATE_CACHE_VERSION_NO_MYSQL_QRY = "update CacheVersion join CacheSegments on CacheVersion.SEGMENT_ID = CacheSegments.SEGMENT_ID "
	 		+ "set VERSION_NO = VERSION_NO + 1 "
	 		+ " where USER_ID=%s and SEGMENT_NAME='%s'";
	 private static final String UPDATE_CACHE_VERSION_NO_POSTGRES_QRY = "update cacheversion as cv set version_no = version_no +1 from cachesegments as cs "
	 		+ "where cv.segment_id = cs.segment_id and USER_ID=%s and SEGMENT_NAME='%s'";
	 private static final String FETCH_SEGMENT_ID = "com.zoho.cache.cg.DBCacheWrapper.fetchSegmentID";
	 enum DBStats {
		 version_get,
		 version_update,
		 version_add,
		 failed_get,
		 failed_update,
		 segment_add
	 }
	 static Metrics<DBStats> db_metrics = new Metrics<>(DBStats.class);

	// escapes single quotes so the value can be placed inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// Example: O'Brien becomes O''Brien; only segment names pass through here, while numeric
		// values are formatted directly.
		return value == null ? null : value.replace("'", "''");
	}
	@Override
	public Long getCacheVersionNum(CacheKey key) {
		// Returns null both when no row is found and when the query fails; failures are counted as
		// failed_get and are not rethrown.
		Long versionNum = null;
		try {
			String sql = QueryProvider.get(FETCH_CACHE_VERSION_NO, key.getUserID(), key.getSegmentName());
			versionNum = DBUtil.getResultSetAsLong(sql);
			db_metrics.inc(DBStats.version_get);
		}
		catch(Exception excp) {// if exception is thrown while getting from db,don't do anything
			db_metrics.inc(DBStats.failed_get);
			CacheLogger.debug(LOGGER,"Exception while fetching cache version number from db - ",excp);
		}
		return versionNum;
	}
	private Long addSegment(String segmentName) throws Exception {
		Long segmentID = null;
        // The ID comes from a counter named by schema plus "SEGMENT_ID"; if the name was inserted
        // concurrently, this ID may go unused.
        segmentID = Counter.nextValue(SASThreadLocal.getSchemaName() + "SEGMENT_ID");
        String sql="";
        if(SASThreadLocal.isMysqlDBThread()) {
        		sql = String.format(ADD_SEGMENT_MYSQL_QRY,segmentID,escapeSqlLiteral(segmentName));
        }
        else {
        		sql = String.format(ADD_SEGMENT_POSTGRES_QRY,segmentID,escapeSqlLiteral(segmentName));
        }
        DBUtil.executeUpdate(sql);
        CacheLogger.debug(LOGGER,"added segment "+segmentName+" with id - "+segmentID);
        db_metrics.inc(DBStats.segment_add);
		return segmentID;
	}
	private Long querySegmentID(String segmentName) throws Exception {
		return DBUtil.getResultSetAsLong(QueryProvider.get(FETCH_SEGMENT_ID, segmentName));
	}
	/**
	 * Unlike querySegmentID, this method swallows query exceptions and returns null.
	 */
	public Long fetchSegmentIDForName(String segmentName) {
		Long segmentID = null;
		try {
			String sql = QueryProvider.get(FETCH_SEGMENT_ID, segmentName);
			segmentID = DBUtil.getResultSetAsLong(sql);
		}catch(Exception e) {
			CacheLogger.debug(LOGGER,"Exception while fetching segment ID for "+segmentName+" - "+e);
		}
		return segmentID;
	}
	@Override
	public Long addAndFetchCacheVersion(CacheKey key,long versionNum) throws Exception {
		String segmentName = key.getSegmentName();
		Long segmentID = querySegmentID(segmentName);
		if(segmentID == null) {
			// add segment
			addSegment(segmentName);			
			// Re-queries instead of using addSegment's result, because the insert may have been
			// skipped in favour of an existing row with a different ID.
			segmentID = querySegmentID(segmentName);
		}
		String sql="";
		if(SASThreadLocal.isMysqlDBThread()) {
			sql = String.format(ADD_CACHE_VERSION_MYSQL_QRY,key.getUserID(),segmentID,versionNum);
		}
		else {
			sql = String.format(ADD_CACHE_VERSION_POSTGRES_QRY,key.getUserID(),segmentID,versionNum);
		}
		DBUtil.executeUpdate(sql);
		db_metrics.inc(DBStats.version_add);
		// Returns the stored version, which is versionNum only if no row existed; it may be null,
		// since getCacheVersionNum swallows errors.
		return getCacheVersionNum(key);		
	}
	@Override
	public void updateCacheVersionNum(CacheKey key) throws Exception{
		TransactionManager txnMgr = DataAccess.getTransactionManager();
		// Suspends any active transaction so the increment is not part of the caller's
		// transaction; the outer finally resumes it.
		Transaction t = (txnMgr.getTransaction() != null)? txnMgr.suspend(): null;
		try {	
			// Points the thread at the user's database; the inner finally restores the previous
			// value, or the main database when there was none.
			Object oldCustomerId = SASThreadLocal.setThreadLocalForSQId(key.getUserID());
			try {
			   String sql="";
			   if(SASThreadLocal.isMysqlDBThread()) {
				   sql = String.format(UPDATE_CACHE_VERSION_NO_MYSQL_QRY,key.getUserID(),escapeSqlLiteral(key.getSegmentName()));
			   }
			   else {
				   sql = String.format(UPDATE_CACHE_VERSION_NO_POSTGRES_QRY,key.getUserID(),escapeSqlLiteral(key.getSegmentName()));
			   }		
			    DBUtil.executeUpdate(sql);
			    db_metrics.inc(DBStats.version_update);
			} catch(Exception excp) {// if any exception is thrown while updating in db,throw exception
				db_metrics.inc(DBStats.failed_update);
				LOGGER.log(Level.SEVERE,"Exception while updating cache version number in db - ",excp);
				// Rethrown after counting and logging so the caller sees the failure.
				throw excp;
			} finally {
			if(oldCustomerId != null) {
				SASThreadLocal.setThreadLocal(oldCustomerId);
			}
			else {
				SASThreadLocal.setToMainDatabase();
			}
			}
		}finally {
			if(t != null) {
				txnMgr.resume(t);
			}
		}
		
	}
}
