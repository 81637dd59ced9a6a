/*
 * Helpers that switch a customer's whole schema, or a single user's account, between locked and
 * unlocked. Each lock or unlock suspends an active caller transaction, commits its database update
 * in a fresh one, then refreshes the Redis entry, propagates the thread-local cache change and
 * updates scheduled app jobs; the finally block resumes the caller's transaction. The lock methods
 * then sleep two minutes. updateDB runs an update in the caller's transaction or a new one, and
 * the last two methods adjust scheduler entries for a user.
 */
package com.adventnet.sas.signup;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SpaceDetailCache;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.scheduler.ProxyFactory;
import com.zoho.scheduler.SGSchedulePopulator;

import jakarta.transaction.Status;
import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportExportUtil {
    private static final Logger LOGGER = Logger.getLogger(ImportExportUtil.class.getName());
    /**
     * 120000 ms, two minutes, slept by the lock methods after jobs are locked.
     */
    private static final long SLEEPINTERVAL = 120000;
    /**
     * Passed to the scheduler as the lock flag; the customer lock query gets the same number 0,
     * and UNLOCK pairs with 1.
     */
    private static final Integer LOCK = new Integer(0) ;
    private static final Integer UNLOCK = new Integer(1) ;

    public static void logOffUserAndlockAccounts(Long customerID) throws Exception {
	TransactionManager tm = null;
	Transaction t = null;
	try {
	    tm = SASPersistenceUtil.getTransactionManager();
	    int status = tm.getStatus();
            // Only an active transaction is suspended; in any other state the new one begins
            // directly and nothing is resumed later.
            if(status == Status.STATUS_ACTIVE) { t = tm.suspend(); }
	    tm.begin();
	    String update1Sql = QueryProvider.get("com.adventnet.sas.signup.ImportExportUtil.CustomerDatabase", 0, customerID);
            LOGGER.info("logOffUserAndlockAccounts sql1 " + update1Sql);
	    DBUtil.executeUpdate(update1Sql);
	    // Committed before caches and jobs are touched, so a later failure there cannot roll back
	    // the lock; the catch only rolls back while this inner transaction is still active or
	    // marked for rollback.
	    tm.commit();
	    RedisSpaceDetail.putSchemaDetail(customerID);
            Propagator.propagate(customerID, Propagator.PropagationType.SCHEMA_THREADLOCAL_CACHE_PROPAGATION);

            SGSchedulePopulator.checkAndParseDefaultAppXMLForAccCreation();
            SGSchedulePopulator.updateAppJobs(customerID.longValue(),LOCK);
	    // Blocks the calling thread, delaying the status write and the dump that follow in
	    // DBImportExport.
	    Thread.sleep(SLEEPINTERVAL);
	} catch (Exception e) {
	    if(tm.getStatus() == Status.STATUS_ACTIVE || tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
		tm.rollback();
	    }
	    throw e;
	} finally {
	    if (t != null) {
		try {
		    // A failed resume is logged rather than thrown, so it cannot replace the exception
		    // from the try block.
		    tm.resume(t);
		} catch (Exception ex) {
		    LOGGER.log(Level.SEVERE,"Exception occured while resuming the transaction",ex);
		}
	    }
	}
    }


    /**
     * Same flow as logOffUserAndlockAccounts with value 1, but it also refreshes SpaceDetailCache
     * and does not sleep.
     */
    public static void unlockAccounts(Long customerID) throws Exception {
	TransactionManager tm = null;
	Transaction t = null;
	try {
            tm = SASPersistenceUtil.getTransactionManager();
            int status = tm.getStatus();
            if(status == Status.STATUS_ACTIVE) { t = tm.suspend(); }
	    tm.begin();
	    String update1Sql = QueryProvider.get("com.adventnet.sas.signup.ImportExportUtil.CustomerDatabase", 1, customerID);
            LOGGER.info("unlockAccounts sql1 " + update1Sql);
	    DBUtil.executeUpdate(update1Sql);
	    tm.commit();
	    RedisSpaceDetail.putSchemaDetail(customerID);
            Propagator.propagate(customerID, Propagator.PropagationType.SCHEMA_THREADLOCAL_CACHE_PROPAGATION);
		SpaceDetailCache.updateSchemaDetail(customerID);
            SGSchedulePopulator.checkAndParseDefaultAppXMLForAccCreation();
            SGSchedulePopulator.updateAppJobs(customerID.longValue(),UNLOCK);
        } catch(Exception e) {
            if(tm.getStatus() == Status.STATUS_ACTIVE || tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) { tm.rollback(); }
            throw e;
        } finally {
	    if (t != null) {
	    	try {
		    tm.resume(t);
		} catch (Exception ex) {
		    LOGGER.log(Level.SEVERE,"Exception occured while resuming the transaction",ex);
		}
	    }
	}


    }

    /**
     * Locks one user by setting ACCOUNTSTATUS 3 on the UserDomains row with this ID; that row's
     * CUSTOMERID is then used with the ID to lock the user's jobs.
     */
    public static void logOffUserAndlockAccount(Long id) throws Exception {
        TransactionManager tm = null;
        Transaction t = null;
        Long customerId;
        try {
            tm = SASPersistenceUtil.getTransactionManager();
            int status = tm.getStatus();
            if(status == Status.STATUS_ACTIVE) { t = tm.suspend(); }
            tm.begin();
            Row r = new Row("UserDomains");
            r.set("ID", id+"");
            DataObject userDomains = DataAccess.get("UserDomains", r);
            Row userDomainsRow = userDomains.getFirstRow("UserDomains");
            customerId = (Long)userDomainsRow.get("CUSTOMERID");

            userDomainsRow.set("ACCOUNTSTATUS", new Integer(3));
            userDomains.updateRow(userDomainsRow);
            userDomains = SASPersistenceUtil.getPersistence().update(userDomains);
            LOGGER.info("logOffUserAndlockAccount ---> "+userDomains);
            tm.commit();
            RedisSpaceDetail.putSpaceDetail(id);
            Propagator.propagate(id, Propagator.PropagationType.USER_THREADLOCAL_CACHE_PROPAGATION);

            LOGGER.log(Level.INFO,"Job Lock details for user id {0} , customerID {1}",new Object[]{id, customerId});
			SGSchedulePopulator.updateAppJobs(id.longValue(),customerId.longValue(),LOCK);
            Thread.sleep(SLEEPINTERVAL);
        } catch (Exception e) {
            if(tm.getStatus() == Status.STATUS_ACTIVE || tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                tm.rollback();
            }
            throw e;
        } finally {
            if (t != null) {
                try {
                    tm.resume(t);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,"Exception occured while resuming the transaction",ex);
                }
            }
        }
    }


    /**
     * Sets ACCOUNTSTATUS back to 1 and unlocks jobs using the customer ID read from the row.
     */
    public static void unLockAccount(Long id,Long fromCustomerId) throws Exception {
        TransactionManager tm = null;
        Transaction t = null;
        Long customerID;
        try {
            tm = SASPersistenceUtil.getTransactionManager();
            int status = tm.getStatus();
            if(status == Status.STATUS_ACTIVE) { t = tm.suspend(); }
            tm.begin();
            Row r = new Row("UserDomains");
            r.set("ID", id+"");
            DataObject userDomains = DataAccess.get("UserDomains", r);
            Row userDomainsRow = userDomains.getFirstRow("UserDomains");
            customerID = (Long)userDomainsRow.get("CUSTOMERID");
            userDomainsRow.set("ACCOUNTSTATUS", new Integer(1));
            userDomains.updateRow(userDomainsRow);
            SASPersistenceUtil.getPersistence().update(userDomains);
            tm.commit();
            RedisSpaceDetail.putSpaceDetail(id);
            Propagator.propagate(id, Propagator.PropagationType.USER_THREADLOCAL_CACHE_PROPAGATION);
			SpaceDetailCache.updateSpaceDetail(id);
            LOGGER.log(Level.INFO,"Job unlock details for user id {0} , customerID {1}",new Object[]{id, customerID});
            SGSchedulePopulator.updateAppJobs(id.longValue(),customerID.longValue(),UNLOCK);
        } catch(Exception e) {
            if(tm.getStatus() == Status.STATUS_ACTIVE || tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) { tm.rollback(); }
            throw e;
        } finally {
            if (t != null) {
                try {
                    tm.resume(t);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,"Exception occured while resuming the transaction",ex);
                }
            }
        }
    }



    /**
     * Returns the count from DBUtil.executeUpdate. With newTransaction the caller's transaction is
     * suspended unconditionally, the update commits on its own, and a failure is rolled back and
     * rethrown wrapped; otherwise the update joins the current transaction.
     */
    public static int updateDB(String sql,boolean newTransaction) throws Exception {
	int rowsUpdated;
	if(newTransaction) {	
	TransactionManager tm = DataAccess.getTransactionManager();
	Transaction t = null;
	try {
	    t = tm.suspend();
	    tm.begin();
	    rowsUpdated = DBUtil.executeUpdate(sql);
	    tm.commit();
	} catch(Exception ex) {
	    tm.rollback();
	    throw new Exception(ex);
	} finally {
	    if(t != null) {
		tm.resume(t);
	    }
	}
	} else {
	    rowsUpdated = DBUtil.executeUpdate(sql);
	}
	return rowsUpdated;
    }

    /**
     * Only logins starting with sas_cluster_space_ have the schema ID of their job scheduler and
     * repetition entries on the SAS default queue changed from fromCustomerId to toCustomerId;
     * other logins are left alone.
     */
    public static void remapSasDefaultQueue(Long id,Long fromCustomerId,Long toCustomerId) throws  Exception{
        String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.getLoginName",id);
        String loginName = DBUtil.getResult(sql,1);
        if(loginName.startsWith("sas_cluster_space_")) {
            ProxyFactory.getInstance().getIJobScheduler(SGSchedulePopulator.getSASDefaultQueue()).updateSchemaIDForUser(id,fromCustomerId,toCustomerId);
            ProxyFactory.getInstance().getIRepetitionConfig(SGSchedulePopulator.getSASDefaultQueue()).updateSchemaIDForUser(id,fromCustomerId,toCustomerId);
        }
    }

	/**
	 * Uses the user and customer IDs held in SASThreadLocal, so it must run on a thread where both
	 * are set.
	 */
	static void updateTaskInput(Integer isCommisioned) throws Exception {
		long sqid = SASThreadLocal.getUserId();
		long customerId = SASThreadLocal.getCustomerId();
		SGSchedulePopulator.updateAppJobs(sqid,customerId,isCommisioned);
	}
}
