/*
 * Holds upgrade progress counters for one customer domain and renders them as an HTML-fragment
 * report. fillValues runs the customer-database and user-domain version count queries and stores
 * each count as the metadata or data failure count. It clears upgradeCompleted when their sum is
 * positive and creates empty failure maps, and toString reads these fields together with the
 * pending queues.
 */
package com.adventnet.sas.upgrade.isu;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *This class handles the upgrade status the customer domain
 *
 **/
public class UpgradeStatusTracker {
    /**
     * Starts true and is only cleared by fillValues, never set back to true in this class.
     */
    public AtomicBoolean upgradeCompleted = new AtomicBoolean(true);
    public AtomicInteger metadataUpgradeFailureCount = new AtomicInteger();
    public AtomicInteger metadataUpgradeCompletedCount = new AtomicInteger();
    public AtomicInteger dataUpgradeFailureCount = new AtomicInteger();
    public AtomicInteger dataUpgradeCompletedCount = new AtomicInteger();

    /**
     * Pending upgrade items; nothing in this class adds to or drains these queues.
     */
    public ConcurrentLinkedQueue metadataUpgrades = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue dataUpgrades = new ConcurrentLinkedQueue();

    /**
     * Null until fillValues runs, so toString called earlier prints "null" for both maps.
     */
    public ConcurrentMap<String,String> metadataFailures;
    public ConcurrentMap<String,String> dataFailures;
    /**
	 * This method fill the value for upgrade status
	 * @throws Exception 
	 */
    public void fillValues() throws Exception {
        String csql =  QueryProvider.get("com.adventnet.sas.upgrade.isu.UpgradeStatusTracker.CustomerDatabaseVersion"); 
        String usql = QueryProvider.get("com.adventnet.sas.upgrade.isu.UpgradeStatusTracker.UserDomainVersion");
        DBUtil.RS rs1 = null;
        DBUtil.RS rs2 = null;
        try {
            rs1 = DBUtil.executeQuery(csql);
            // Only the first column of the first row is read from each query.
            rs1.result.next();
            int ccount = rs1.result.getInt(1);
            metadataUpgradeFailureCount.getAndSet(ccount);

            rs2 = DBUtil.executeQuery(usql);
            rs2.result.next();
            int ucount = rs2.result.getInt(1);
            dataUpgradeFailureCount.getAndSet(ucount);

            // A positive value in either result marks the upgrade incomplete.
            int acount = ccount + ucount;
            // Example: counts 0 and 3 sum to 3, so the upgrade is marked incomplete; counts 0 and
            // 0 leave the flag unchanged.
            if (acount > 0) {
                upgradeCompleted.set(false);
            }
            // Each call replaces both maps, discarding any failures recorded earlier.
            metadataFailures = new ConcurrentHashMap<String, String>();
            dataFailures = new ConcurrentHashMap<String, String>();
        } finally {
            // Both result sets are closed even if the second query or a read fails.
            if (rs1!=null) {
                rs1.close();
            }
            if (rs2!=null) {
                rs2.close();
            }
        }
    }
    /**
     * This method return the string representation of upgrade status failure count and pending queue
     */
    public String toString() {
        // ServiceUpgrade.NEWLINE and <BR> tags separate the entries; the maps and queues print
        // through their own toString.
        return "MetaData Upgrade Failure Count : "+metadataUpgradeFailureCount.get()+ServiceUpgrade.NEWLINE+"<BR> MetaData Upgrades Pending : "+metadataUpgrades+ServiceUpgrade.NEWLINE+
        "<BR> Data Upgrade Failure Count : "+dataUpgradeFailureCount.get()+ServiceUpgrade.NEWLINE+"<BR> Data Upgrades Pending : "+dataUpgrades+ServiceUpgrade.NEWLINE+
        "<BR><BR><b> MetaData Failures : </b>"+metadataFailures+ServiceUpgrade.NEWLINE+"<BR><BR><b> Data Failures : </b>"+dataFailures+ServiceUpgrade.NEWLINE;
    }
}
