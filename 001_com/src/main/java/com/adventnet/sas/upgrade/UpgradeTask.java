/*
 * Scheduler job whose run, for any job id, only logs an info message and does no upgrade work.
 */
package com.adventnet.sas.upgrade;

import com.zoho.scheduler.RunnableJob;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeTask implements RunnableJob {

   private static final Logger LOGGER = Logger.getLogger(UpgradeTask.class.getName());

  @Override
  public void run(long jobID) throws Exception {
    LOGGER.log(Level.INFO, "Implementation of Upgrade Task is removed as App. Server Upgrade is being done through ZAC");
  }

}
