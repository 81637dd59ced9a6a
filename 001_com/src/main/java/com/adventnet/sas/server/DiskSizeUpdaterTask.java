/*
 * Scheduled job that asks the grid remote API to refresh stored disk size details. On failure it
 * logs the error, records an audit entry and rethrows, so the scheduler still sees the job fail.
 */
package com.adventnet.sas.server;

import com.adventnet.sas.util.APIFactory;
import com.zoho.scheduler.RunnableJob;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DiskSizeUpdaterTask implements RunnableJob {

    private static final Logger LOGGER = Logger.getLogger(DiskSizeUpdaterTask.class.getName());

    public DiskSizeUpdaterTask() {
    }

    @Override
    public void run(long jobID) throws Exception {
        try {
            LOGGER.info("Updating hard disk size");  //NO I18N
            APIFactory.getGridRemote().updateDiskSizeDetails();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Disk size updater task failed " + e);  //NO I18N
            // A failure to audit is only logged, so it never hides the original exception rethrown
            // below.
            try {
                APIFactory.getAuditLocal().audit("Unable to update hard disk size. "+e.getMessage());  //NO I18N
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception occured while auditing the exception", ex);   //NO I18N
            }
            throw e;
        }
    }
}
