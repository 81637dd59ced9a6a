/*
 * Implements the Collaboration operations that create, link, rename and disable data spaces. Each
 * method switches the thread's SASThreadLocal state to the main database, keeping the earlier
 * state, does its work there, and restores that state in a finally block, so callers keep their
 * own account context even when the operation throws. Reservations mark the thread with
 * SignupThreadLocal and delegate to SignupLocal.addAccount. Removals and renames go through
 * SecurityUtil and then clear cached space-name lookups through dropCacheForSpace.
 */
package com.adventnet.sas.share;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.persistence.DataObject;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SignupThreadLocal;
import com.adventnet.sas.ds.SpaceDetailCache;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.signup.SignupLocal;
import com.adventnet.sas.util.APIFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CollaborationBean implements Collaboration{
    private static final Logger LOGGER = Logger.getLogger(CollaborationBean.class.getName());
    
    /**
     * Uses "Default" as the account type. Java prefers the fixed-arity (String, String) overload
     * to the varargs ones, so reserveDataSpace("acme", "Trial") reaches the typed method below
     * rather than treating "Trial" as a parameter.
     */
    public void reserveDataSpace(String name) throws Exception {
        reserveDataSpace(name, "Default");
    }

    public void reserveDataSpace(String name, String type) throws Exception {
        // The returned value is the thread's earlier state. It must be passed back to
        // setThreadLocal, or the thread stays on the main database.
        Object threadLocal = SASThreadLocal.setToMainDatabase();
        try {
            // Set before addAccount so the signup code sees this thread as a signup. The finally
            // block restores only SASThreadLocal.
            SignupThreadLocal.set();
            SignupLocal sl = APIFactory.getSignupLocal();
            sl.addAccount(name, type);
        } finally {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }

    /**
     * Create a cluster proxy.
     * @param name Dataspace name.
     * @param dbMasterId dbMasterId of the account.
     * @param type Account type.
     * @throws Exception  if unable to create space.
     * @see Collaboration#reserveDataSpaceInCluster(String, Long, String)
     */
    @Override
    public void reserveDataSpaceInCluster(String name, Long dbMasterId, String type) throws Exception {
        Object threadLocal = SASThreadLocal.setToMainDatabase();
        try {
            SignupThreadLocal.set();
            SignupLocal sl = APIFactory.getSignupLocal();
            sl.addAccount(name, dbMasterId, type);
        } finally {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }
    
    public void reserveDataSpace(String name, String... params) throws Exception {
        // params is handed on as the varargs array of the typed overload.
        reserveDataSpace(name, "Default", params);
    }

    public void reserveDataSpace(String name, String type, String... params) throws Exception {
        Object threadLocal = SASThreadLocal.setToMainDatabase();
        try {
            SignupThreadLocal.set();
            SignupLocal sl = APIFactory.getSignupLocal();
            // null fills the slot where the DataObject overload passes its dao.
            sl.addAccount(name, null, type, params);
        } finally {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }
    public void reserveDataSpace(String name, DataObject dao, String... params) throws Exception {
        reserveDataSpace(name, dao, "Default", params);
    }

    public void reserveDataSpace(String name, DataObject dao, String type, String... params) throws Exception {
        Object threadLocal = SASThreadLocal.setToMainDatabase();
        try {
            SignupThreadLocal.set();
            SignupLocal sl = APIFactory.getSignupLocal();
            sl.addAccount(name, dao, type, params);
        } finally {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }

    @Override
    public void unreserveDataSpace(String name) throws Exception {
        // The admin guard runs before any thread-local switch, so a rejected call leaves the
        // thread untouched.
        if(name.equals("admin"))
            throw new IllegalArgumentException("Cannot unreserve admin dataspace.");
        Object threadLocal = SASThreadLocal.setToMainDatabase();
        try {
            // Unreserving only disables the space's jobs and drops its cached lookups; this method
            // deletes no record itself.
            SecurityUtil.disableJobs(name);
            dropCacheForSpace(name);
        } finally {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }
    
    public void unlinkDataSpace(String name) throws Exception {
        if(name.equals("admin"))
            throw new IllegalArgumentException("Cannot unlink admin dataspace.");
        Object threadLocal = SASThreadLocal.setToMainDatabase();
        try {
            // Unlinking runs before jobs are disabled. If unlinking throws, the jobs stay enabled
            // and the caches are not dropped.
            SecurityUtil.unlinkDataSpace(name);
            SecurityUtil.disableJobs(name);
            dropCacheForSpace(name);
        } finally {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }
    
    @Override
    public boolean dataSpaceExists(String name) throws Exception {
        Object threadLocal = SASThreadLocal.setToMainDatabase();
        try {
            return SecurityUtil.dataSpaceExists(name);
        } finally {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }
    
    public void associateDataSpaceName(String spaceName, String linkName, String... params) throws Exception {
            Object threadLocal = SASThreadLocal.setToMainDatabase();

            try {
                // The thread is switched to the shared space only to read its user id. It is then
                // moved back to the main database for the association. The finally block restores
                // the state saved at the start and discards the states in between.
                SASThreadLocal.setThreadLocalForDomain(spaceName);
                Long sqid = SASThreadLocal.getUserId(); 
                SASThreadLocal.setToMainDatabase();
                SecurityUtil.associateDataSpace(sqid, linkName, null, params);
            } finally {
                SASThreadLocal.setThreadLocal(threadLocal);
            }
    }
    
    public void associateDataSpaceName(String spaceName, String linkName, DataObject dao, String... params) throws Exception {
            Object threadLocal = SASThreadLocal.setToMainDatabase();

            try {
                SASThreadLocal.setThreadLocalForDomain(spaceName);
                Long sqid = SASThreadLocal.getUserId(); 
                SASThreadLocal.setToMainDatabase();
                SecurityUtil.associateDataSpace(sqid, linkName, dao, params);
            } finally {
                SASThreadLocal.setThreadLocal(threadLocal);
            }
    }
    
    public void updateDataSpaceName(String oldval, String newval)
            throws Exception {
        final Object threadLocal = SASThreadLocal.setToMainDatabase();
        try {
            SecurityUtil.updateDataSpaceName(oldval, newval);
            // Runs only after the rename succeeds, and removes cached entries under oldval only.
            dropCacheForSpace(oldval);
        } finally {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }

    /**
     * Propagate cache drop regarding unreserve, unlink and updateDataSpaceName methods.
     * @param spaceName : String
     */
    private static void dropCacheForSpace(String spaceName)
    {
        // Errors are logged and not rethrown, so a failed cache drop never fails a database change
        // that has already been made. The steps run in order, so a Redis failure also skips the
        // local removal and the propagation.
        try {
            RedisSpaceDetail.deleteKey(RedisSpaceDetail.StringType.LOGIN_NAME, spaceName);
            SpaceDetailCache.removeSpaceName(spaceName);
            Propagator.propagate(spaceName, Propagator.PropagationType.SPACENAME_THREADLOCAL_CACHE_PROPAGATION);
        }
        catch(Exception exc)
        {
            LOGGER.log(Level.INFO, "Exception while propagating cache drop of spaceName : "+spaceName, exc);
        }
    }
}
