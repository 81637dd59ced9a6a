package com.zoho.sas.bulkimpexp.cluster;

import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.zoho.scheduler.RunnableJob;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of an application's export handler: the one-time job that ProcessExport submits for a queued
 * export (job id: the export id, in the user's scope). The ExportQueue row (in the dataspace of the
 * user's DB cluster, see ProcessExport.addExport) is marked initiated with its start time, the
 * handler exports, and the row is marked complete with its end time.
 */
public abstract class AbstractExpHandler implements RunnableJob {

	/** Exports the given export of the user in the current scope. */
	protected abstract void export(long exportId) throws Exception;

	@Override
	public void run(long exportId) throws Exception {
		long userId = SASThreadLocal.getUserId();
		Map<String, Object> status = new HashMap<>();
		status.put("STATUS", ProcessExport.EXPORT_INITIATED);
		status.put("STARTTIME", System.currentTimeMillis());
		updateStatus(exportId, userId, status);
		export(exportId);
		status.clear();
		status.put("STATUS", ProcessExport.EXPORT_EXECUTE_COMPLETE);
		status.put("ENDTIME", System.currentTimeMillis());
		updateStatus(exportId, userId, status);
	}

	private static void updateStatus(long exportId, long userId, Map<String, Object> status) throws Exception {
		Object tl = SASThreadLocal.setThreadLocalForDomain(Configuration.SAS_CLUSTER_SPACE + SASThreadLocal.getDBMasterId());
		try {
			ProcessExport.updateExportQueueStatus(ProcessExport.getCriteria(exportId, userId), status, true);
		} finally {
			SASThreadLocal.setThreadLocal(tl);
		}
	}
}
