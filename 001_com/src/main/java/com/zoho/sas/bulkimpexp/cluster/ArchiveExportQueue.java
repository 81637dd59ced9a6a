/*
 * Removes old finished exports from each DB cluster's ExportQueue. The run sets a cutoff one day
 * back and walks the cluster list, switching the thread to each cluster's dataspace in turn. In
 * each one it collects the mapping ids of completed rows that ended before the cutoff, deletes
 * their ExportContextMapping rows and then the queue rows, and restores the thread's previous
 * scope.
 */
package com.zoho.sas.bulkimpexp.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.scheduler.RunnableJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The grid's daily export archive job (calendar repetition ArchiveExportQueue at 01:00 on the app
 * default queue; job id: the grid setting export_archive_jobid, see InstallClusterSpecificMeta): in
 * the dataspace of each DB cluster whose cluster scope is reserved, the exports that ended more than
 * a day ago (ProcessExport weighs only the last day's) leave ExportQueue with their context mappings.
 */
public class ArchiveExportQueue implements RunnableJob {

	private static final Logger LOGGER = Logger.getLogger(ArchiveExportQueue.class.getName());

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	static final long ARCHIVE_AFTER_MILLIS = 24 * 60 * 60 * 1000L;

	@Override
	public void run(long jobId) throws Exception {
		if (SiteReplicationUtil.isSlaveGrid()) {
			LOGGER.info("Since its a slave grid (DR), do nothing from ArchiveExportQueue.");
			return;
		}
		// With now at 100,000,000 ms the cutoff is 13,600,000, and only rows whose ENDTIME is
		// strictly below it qualify.
		long endedBefore = System.currentTimeMillis() - ARCHIVE_AFTER_MILLIS;
		List<List> clusterDetails = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.share.CollaborationBean.GetDBClusterIDsAndType", 1), 3);
		// Element 0 of each row is read as the cluster id. An exception in any cluster ends the
		// whole run once the finally block has restored the scope.
		for (List cluster : clusterDetails) {
			Object tl = SASThreadLocal.setThreadLocalForDomain(Configuration.SAS_CLUSTER_SPACE + cluster.get(0));
			try {
				Criteria ended = new Criteria(new Column("ExportQueue", "STATUS"), new Integer[] {ProcessExport.EXPORT_EXECUTE_COMPLETE, ProcessExport.EXPORT_COMPLETE_INTIMATED}, QueryConstants.IN)
						.and(new Criteria(new Column("ExportQueue", "ENDTIME"), endedBefore, QueryConstants.LESS_THAN));
				SelectQuery sq = new SelectQueryImpl(new Table("ExportQueue"));
				sq.addSelectColumn(new Column("ExportQueue", "EXPORTID"));
				sq.addSelectColumn(new Column("ExportQueue", "EXPORT_MAPPING_ID"));
				sq.setCriteria(ended);
				DataObject exports = DataAccess.get(sq);
				List<Object> mappingIds = new ArrayList<>();
				for (Iterator it = exports.get("ExportQueue", "EXPORT_MAPPING_ID"); it.hasNext();) {
					mappingIds.add(it.next());
				}
				// When nothing matched, both deletes are skipped, so no IN criteria is built with
				// an empty value list.
				if (!mappingIds.isEmpty()) {
					DataAccess.delete(new Criteria(new Column("ExportContextMapping", "EXPORT_MAPPING_ID"), mappingIds.toArray(), QueryConstants.IN));
					// Queue rows are matched by mapping id, not by export id, so every queue row
					// that carries a collected mapping id is removed.
					DataAccess.delete(new Criteria(new Column("ExportQueue", "EXPORT_MAPPING_ID"), mappingIds.toArray(), QueryConstants.IN));
				}
				// The logged count is the number of mapping ids collected, one per matched row,
				// not a count of deleted rows.
				LOGGER.log(Level.INFO, "{0} ended exports archived from the queue of DB cluster {1}", new Object[] {mappingIds.size(), cluster.get(0)});
			} finally {
				SASThreadLocal.setThreadLocal(tl);
			}
		}
	}
}
