package com.adventnet.sas.upgrade.isu;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *This class handles the customer and user domain upgrades.
 *
 **/
public class ISUSchemaHandler {
    
    private static final Logger LOGGER = Logger.getLogger(ISUSchemaHandler.class.getName());
    
    /**
   	 * This method fetches the customer id and the list of organizations in the shard and does the upgrade
     * @param className
     * @param isRevert whether the handler reverts its upgrade
     * @throws Exception the exceptions 
     */
    public static void upgradeAll(String className, boolean isRevert) throws Exception {
    	// Orgs are listed from the main database and then upgraded one at a time. The first
    	// failure stops the loop and leaves the remaining orgs untouched.
    	List<Long> orgList = fetchOrgList(SASThreadLocal.getCustomerId());
    	
    	for (Long orgId : orgList) {
    		doUpgradeForOrg(className, orgId, isRevert);
		}
    	
    	LOGGER.log(Level.INFO, "Upgrade completed for schema: {0} for class: {1}", new Object[]{SASThreadLocal.getSchemaName(), className});
    }
 
    /**
   	 * This method runs the upgrade handler for a single organization
     * @param className
     * @param orgId for specific orgId
     * @param isRevert whether the handler reverts its upgrade
     * @throws Exception the exceptions 
     */
	private static void doUpgradeForOrg(String className, Long orgId, boolean isRevert) throws Exception {
    	Object tl = null;
    	try {
    		// tl holds the previous thread-local state. It is restored in finally, even on
    		// failure.
    		tl = SASThreadLocal.setThreadLocalForSQId(orgId);
        	// A fresh handler per org, so no handler state carries over from one org to the next.
        	UpgradeHandler handler = createNewInstance(className);
        	handler.handleCustomerDataUpdates(0L, isRevert);
    	} catch (Exception e) {
			LOGGER.log(Level.SEVERE, String.format("Exception occurred during the upgrade for the org id: %d with class: %s", orgId, className), e);
			throw e;
		} finally {
    		SASThreadLocal.setThreadLocal(tl);
    	}
	}

    /**
   	 * This method create instance for the class of upgrade handler
     * @param className
     * @return the upgrade handler 
     * @throws Exception the exceptions 
     */
    private static UpgradeHandler createNewInstance(String className) throws Exception{
        // Loaded through the context class loader. The class must implement UpgradeHandler and
        // have a no-arg constructor reachable from here.
        Class<?> c = Thread.currentThread().getContextClassLoader().loadClass(className);
        return (UpgradeHandler)c.getDeclaredConstructor().newInstance();
    }
    /**
   	 * This method fetch the list of organizations in the shard 
     * @param customerId
     * @return the list of long
     * @throws Exception the exceptions 
     */
	private static List<Long> fetchOrgList(Long customerId) throws Exception{
		Object tl = null;
		try {
			// The org lookup has to run against the main database. The caller's thread-local is
			// restored afterwards.
			tl = SASThreadLocal.setToMainDatabase();
	    	String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.fetchUserDomainIDForSchema", customerId);
	    	return DBUtil.getResultsAsLong(sql, 1);
		} finally {
			SASThreadLocal.setThreadLocal(tl);
		}
	}
}
