package com.zoho.sas.bulkimpexp;

import com.zoho.sas.bulkimpexp.cluster.ProcessExport;

/**
 * The bulk export job of a DB cluster (job id: the cluster id), scheduled on BulkExportRepetition:
 * each run hands queued exports of the cluster to their handlers (see ProcessExport).
 */
public class BulkExportTask extends ProcessExport {
}
