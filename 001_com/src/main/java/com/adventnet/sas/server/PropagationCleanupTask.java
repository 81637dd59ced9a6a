/*
 * Scheduled job that, when the propagation.table.cleanup setting is true, deletes Propagation rows
 * by comparing REQUESTED_TIME with a cutoff one week before the run; otherwise it does nothing.
 */
package com.adventnet.sas.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.zoho.conf.Configuration;
import com.zoho.scheduler.RunnableJob;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task responsible for removing stale entries from Propagation Table
 */
public class PropagationCleanupTask implements RunnableJob {

    private static final Logger LOGGER = Logger.getLogger(PropagationCleanupTask.class.getName());
    /**
     * 7 days × 24 × 60 × 60 × 1000 = 604,800,000 ms; the trailing long literal makes the final
     * multiplication long.
     */
    private static final long WEEK_IN_MILLI_SEC = 1 * 7 * 24 * 60 * 60 * 1000l;
    /**
     * Read once when the class loads, defaulting to false, so later changes to the setting are not
     * seen by runs of this loaded class.
     */
    private static final boolean PROPGATION_CLEANUP_ENABLED = Configuration.getBoolean("propagation.table.cleanup", "false");

    public PropagationCleanupTask() {
    }

    @Override
    public void run(long jobID) throws Exception {
        try {
            if(PROPGATION_CLEANUP_ENABLED){
                Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
                DeleteQuery deleteQuery = new DeleteQueryImpl("Propagation");
                long currentMillSec = System.currentTimeMillis();
                // The cutoff is computed on each run, e.g. a run at 1,000,000,000,000 ms compares
                // with 999,395,200,000.
                Criteria condition = new Criteria(new Column("Propagation","REQUESTED_TIME"), Long.valueOf(currentMillSec - WEEK_IN_MILLI_SEC), 6);
                deleteQuery.setCriteria(condition);
                pers.delete(deleteQuery);
            }
        } catch (Exception excp) {
            String exceptionMsg = "Exception occured while removing stale entries in Propagation table";
            LOGGER.log(Level.INFO, exceptionMsg, excp);
            // Logged and rethrown so the scheduler records the failure.
            throw excp;
        }
    }
}
