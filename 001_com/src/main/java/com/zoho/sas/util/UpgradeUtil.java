/*
 * Resets and reruns the data and metadata upgrade state for a customer, and wraps ServiceUpgrade
 * calls that start, revert, register and track upgrades. SQL text is looked up by key through
 * QueryProvider. It is usually written through updateDB, which by default commits each statement
 * in a fresh transaction apart from any transaction the caller holds. The reset methods read the
 * version of the current uncompleted upgrade, write it or a marker into the version tables, then
 * call ServiceUpgrade.doUpgrade. The data path passes a customer ID and type 2; the metadata path
 * passes the given id and type 1. The methods that return strings turn a caught exception into its
 * message instead of throwing it.
 */
package com.zoho.sas.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.upgrade.isu.ServiceUpgrade;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeUtil {

	private static final Logger LOGGER = Logger.getLogger(UpgradeUtil.class.getName());
	
	/**
	 * Writes 0 as the version through the UpdateUserDomainVersion query for this id, committed in
	 * its own transaction by updateDB.
	 */
	public static void ignoreDataUpgrade( Long id ) throws Exception {
		String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UpdateUserDomainVersion", 0L, id );
		updateDB( sql, true );
	}
	/**
	 * Same as ignoreDataUpgrade but writes 0 through the UpdateCustomerDatabaseVersion query.
	 */
	public static void ignoreMetaDataUpgrade( Long id ) throws Exception {
		String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UpdateCustomerDatabaseVersion", 0L, id );
		updateDB( sql, true );
	}
	
	
	/**
	 * Finds the customer and DB master for this id, then acts on versiontype: UpgradeOver or
	 * RevertOver stamp the current upgrade's data version, rerunUpgrade rewinds the version and
	 * reruns the data upgrade, and revert writes -1 and runs a revert; any other value does only
	 * the lookup.
	 */
	public static void resetDataUpgrade( Long id, String versiontype, String schema ) throws Exception {
		String sql = "";
		Long customerId;
		Long dbMasterId = null;
		DataObject dataObject = SASPersistenceUtil.getDataObject("CustomerDatabase", "SCHEMANAME", schema);
		// Several CustomerDatabase rows can share a schema name, so the row is then chosen by
		// joining UserDomains on CUSTOMERID and matching UserDomains.ID to id; with one row the
		// schema lookup alone decides.
		if(dataObject.size("CustomerDatabase")>1) {
			SelectQuery sq = new SelectQueryImpl(new Table("CustomerDatabase"));
        	sq.addSelectColumn(new Column("CustomerDatabase", "CUSTOMERID"));
        	sq.addSelectColumn(new Column("CustomerDatabase", "DBMASTERID"));
        	sq.addJoin(new Join("CustomerDatabase", "UserDomains", new String[]{"CUSTOMERID"}, new String[]{"CUSTOMERID"}, Join.INNER_JOIN));
        	Criteria c = new Criteria(new Column("UserDomains", "ID"), id, QueryConstants.EQUAL);
			sq.setCriteria(c);
			Row r =DataAccess.get(sq).getFirstRow("CustomerDatabase");
			customerId = (Long) r.get("CUSTOMERID");
			dbMasterId = (Long) r.get("DBMASTERID");
		}else {
			Row r =dataObject.getFirstRow("CustomerDatabase");
			customerId = (Long) r.get("CUSTOMERID");
			dbMasterId = (Long) r.get("DBMASTERID");
		}
		if( versiontype.equals("UpgradeOver") || versiontype.equals("RevertOver")) {
			Object tlObj = null;
			Long dbMasId = null;
			// The thread-local is switched to this id only long enough to read its DB master id,
			// and finally restores the previous value so the caller's thread context is unchanged
			// even if the read throws.
			try{
				tlObj = SASThreadLocal.setThreadLocalForSQId(id);
				dbMasId = SASThreadLocal.getDBMasterId();
			}finally{
				SASThreadLocal.setThreadLocal(tlObj);
			}
			Long currentUPGID = ServiceUpgrade.getUnCompletedUpgrade();
			sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.DataVersion", currentUPGID);
			Long currentDVersion = DBUtil.getResultSetAsLong(sql);
			// The flag is true only for RevertOver, and dbMasId from the thread-local is used
			// here, not the dbMasterId read from CustomerDatabase above.
			ServiceUpgrade.updateUserDomainVersion(id, currentDVersion, versiontype.equals("RevertOver"), -2L, dbMasId );
		}else {
			if ( versiontype.equals("rerunUpgrade") ) {
				Long revertToSupgid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.CheckRevertStatus", ServiceUpgrade.getUnCompletedUpgrade()));
				// A non-null, non-zero result names an upgrade to revert to, so the version
				// becomes that upgrade's data version; otherwise the rerun query is built from id
				// and dbMasterId.
				if(revertToSupgid!=null && revertToSupgid!=0){
					Long DVersion = DBUtil.getResultSetAsLong( QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.DataVersion", revertToSupgid) );
					sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UpdateUserDomainVersion", DVersion, id );
				}else {
					sql = QueryProvider.get("com.adventnet.sas.grid.util.UpgradeUtil.SetDataUpgradeToRerunUpgrade", id,dbMasterId);
				}
				try {
					DataAccess.getTransactionManager().begin();
					// Passing true makes updateDB suspend the transaction begun above and commit
					// the SQL by itself, so the version change stays even if doUpgrade fails and
					// the outer rollback runs.
					updateDB(sql, true);
					ServiceUpgrade.doUpgrade(customerId, false, 2, true);
					DataAccess.getTransactionManager().commit();
				}catch(Throwable ex) {
					DataAccess.getTransactionManager().rollback();
					throw new Exception(ex);
				}
			}else if( versiontype.equals("revert") ) {
				// -1 is committed first in its own transaction, and only then does doUpgrade run
				// with its revert flag set.
				updateDB( QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UpdateUserDomainVersion", -1L, id ), true );
				ServiceUpgrade.doUpgrade(customerId, true, 2, true);
			}
		}
	}
	
	/**
	 * Same flow as resetDataUpgrade for metadata, but id itself keys the version queries and
	 * doUpgrade, and the DB master id comes from the GetSourceMasterId query.
	 */
	public static void resetMetaDataUpgrade( Long id, String versiontype, String schema ) throws Exception {
		String sql = "";
		Long currentUPGID = ServiceUpgrade.getUnCompletedUpgrade();
		Long dbMasterId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetSourceMasterId", id));
		if( versiontype.equals("UpgradeOver") || versiontype.equals("RevertOver") ) {
			sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.MDVersion", currentUPGID);
			Long currentMDVersion = DBUtil.getResultSetAsLong(sql);
			ServiceUpgrade.updateCustomerDatabaseVersion( id, currentMDVersion, versiontype.equals("RevertOver"), -2L, dbMasterId );
		}
		else {
			if ( versiontype.equals("rerunUpgrade") ) {
				Long revertToSupgid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.CheckRevertStatus", ServiceUpgrade.getUnCompletedUpgrade()));
				if(revertToSupgid!=null && revertToSupgid!=0){
					Long MDVersion = DBUtil.getResultSetAsLong( QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.MDVersion", revertToSupgid) );
					sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UpdateCustomerDatabaseVersion", MDVersion, id );
				}else {
					sql = QueryProvider.get("com.adventnet.sas.grid.util.UpgradeUtil.SetMetaDataUpgradeToRerunUpgrade", id, dbMasterId);
				}
				try {
					// JTA timeouts are in seconds, so 60*10*60 = 36000 seconds gives this rerun up
					// to ten hours.
					DataAccess.getTransactionManager().setTransactionTimeout(60*10*60);
					SASPersistenceUtil.beginTransaction();
					updateDB(sql, true);
					ServiceUpgrade.doUpgrade( id, false, 1, true );
					SASPersistenceUtil.commitTransaction();
				}catch(Throwable ex) {
					SASPersistenceUtil.rollback();
					throw new Exception(ex);
				}finally {
					// 0 restores the transaction manager's default timeout for this thread.
					DataAccess.getTransactionManager().setTransactionTimeout(0);
				}
			}else if( versiontype.equals("revert") ) {
				updateDB( QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.UpdateCustomerDatabaseVersion", -1L, id ), true );
				ServiceUpgrade.doUpgrade( id, true, 1, true );
			}
		}
	}
	
	/**
	 * With isAll the customerId is never read; otherwise it is parsed as a Long, so a non-numeric
	 * id ends in the catch and its message is returned.
	 */
	public static String upgradeService(String customerId, boolean isRevert, boolean isAll) {
		try {
            if(isAll) {
                ServiceUpgrade.upgradeService();
            }
            else {
                ServiceUpgrade.doUpgrade(new Long(customerId), isRevert, 0, false);
            }
			return "Upgrade initiated";
		}
		catch (Exception e) {
			return e.getMessage();
		}
	}
	
	public static String upgraderevertAction() {
		try {
			ServiceUpgrade.revertAll();
			return "Revert initiated";
		}
		catch (Exception e) {
			return e.getMessage();
		}
	}
	
	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, so null or other lock or
	 * crefer text becomes false; a non-integer utype fails parseInt and its message is returned
	 * after logging.
	 */
	public static String addDBUpgrade(
					String className, String desc, String utype, String dfName, String dName,
					String lock, String order, String crefer, String creferval, int noOfThrds) {
		try {
			ServiceUpgrade.addServiceUpgrade(className, desc, Integer.parseInt(utype), dfName, dName, 
							Boolean.valueOf(lock), order, Boolean.valueOf(crefer), creferval, noOfThrds, null);
			return "DB Upgrade added successfully";
		}
		catch (Exception e) {
			LOGGER.log( Level.INFO, "Exception while adding db upgrade : ");
			LOGGER.log( Level.SEVERE, e.getMessage(), e);
			return e.getMessage();
		}
	}
	
	public static String updateDBUpgradeStatus(String upgId, String stat) throws Exception {
		try {
			// A parse failure on upgId or stat is caught with everything else, so the caller gets
			// the message back instead of an exception.
			ServiceUpgrade.updateStatus(Long.valueOf(Long.parseLong(upgId)), Integer.parseInt(stat));
			return "Status updated";
		}
		catch (Exception e) {
			return e.getMessage();
		}
	}
	public static boolean isInitiatedAppServer() throws Exception {
		try {
			// Each result row is a list whose first two entries are read as address and account
			// name.
			List outerList = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.grid.util.UpgradeUtil.GetDBUpgradeAppServer", ServiceUpgrade.getUnCompletedUpgrade()),2);
			if(outerList.size()<=0) {
				return false;
			}
			List innerList = (ArrayList) outerList.get(0);
			String address = (String) innerList.get(0);
			String accountName = (String) innerList.get(1);
			// True only when the first row matches both GridService.localAddress and the OS user
			// running this JVM; later rows are not checked.
			if(address.equals(GridService.localAddress) && accountName.equals(System.getProperty("user.name"))) {
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.log( Level.INFO, "Exception occurred while checking initiated app server in DB Upgrade :  ", e);
			// Logged at INFO and rethrown unchanged.
			throw e;
		}
	}
	/**
	 * With newTransaction the caller's transaction, if any, is suspended and the SQL is committed
	 * in a fresh one; a failure rolls back only that fresh transaction and is rethrown wrapped.
	 * Without it the SQL joins whatever transaction the thread already has.
	 */
	public static void updateDB( String sql, boolean newTransaction ) throws Exception {
		if(newTransaction) {
			TransactionManager tm = DataAccess.getTransactionManager();
			Transaction t = null;
			try {
				t = tm.suspend();
				tm.begin();
				DBUtil.executeUpdate( sql );
				tm.commit();
			}catch(Exception ex) {
				tm.rollback();
				throw new Exception(ex);
			}finally {
				// suspend returns null when the thread had no transaction, and then there is
				// nothing to resume.
				if( t != null ) {
					tm.resume(t);
				}
			}
		}else {
			DBUtil.executeUpdate(sql);
		}
	}
    public static int getUpgradeStatus() throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetUpgradeCount");
        // The first column of the first row is read as text, so a non-numeric count throws
        // NumberFormatException at the parse.
        List<String> val = (List) DBUtil.getResultAsList(sql,1).get(0);
        return Integer.parseInt(val.get(0));
    }
    public static String getUpgradeDetails() throws Exception {
        return DBUtil.getCSValue(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.UpgradeDetails"), 6);
    }
}
