package com.zoho.sas.clustermigration;

import com.zoho.scheduler.RunnableJob;

/**
 * The scheduled job of a cluster migration (job id: the migration's id): each run carries the
 * migration on from the step it reached.
 */
public class Migrator implements RunnableJob {

	@Override
	public void run(long jobID) throws Exception {
		new MigrationJob(jobID).migrate();
	}
}
