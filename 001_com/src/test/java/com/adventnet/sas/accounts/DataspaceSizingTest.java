package com.adventnet.sas.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.GridTestHome;
import com.adventnet.sas.util.DBUtil;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** G9 dataspace sizing: limits of a cluster from its disk, memory and table counts, and the admin action that caps them. */
class DataspaceSizingTest {

	@BeforeAll
	static void cluster() throws Exception {
		GridTestHome.init();
		GridTestHome.sql("delete from GridConfiguration where PROPNAME in ('avg-user-specific-tables', 'static-table-count', 'max-files-per-schema', 'max-dataspace-size-allowance')",
				"insert into GridConfiguration (PROPNAME, PROPVAL) values ('avg-user-specific-tables', '50'), ('static-table-count', '500'), ('max-files-per-schema', '40000'), ('max-dataspace-size-allowance', '80')",
				"delete from DBCluster where DBCLUSTERID = 7001", "insert into DBCluster (DBCLUSTERID, DEDICATED) values (7001, false)",
				"delete from ClusterStats where DBCLUSTERID = 7001", "insert into ClusterStats (DBCLUSTERID, TOTALDATASPACE, USEDDATASPACE, TOTALDATABASE, MAXDATABASE, MAXDSPERSCHEMA, MAXDATASPACE, DATASPACESTATUS,"
						+ " DATASIZEPERUSER, CAPMAXDATASPACE, CAPMAXDATABASE, CAPMAXDSPERSCHEMA) values (7001, 300, 1000, 6, 5, 0, 0, 1, 100, -1, -1, 0)",
				"delete from GridServices where SERVICEID = 7001", "insert into GridServices (SERVICEID, ACCOUNTID) values (7001, 7002)",
				"delete from GridVirtualNode where VIRTUALNODEID = 7003", "insert into GridVirtualNode (VIRTUALNODEID, MASTERID, CLUSTERID) values (7003, 7004, 7002)",
				"delete from GridNodes where NODEID = 7004", "insert into GridNodes (NODEID, DISKSIZE, FREEDISK) values (7004, 1000, 500)");
	}

	private static List<?> stats() throws Exception {
		return (List<?>) DBUtil.getResultAsList("select MAXDATASPACE, MAXDSPERSCHEMA, MAXDSDERIVEDFROM, CAPEDDSFROMDSPERSCHEMA from ClusterStats where DBCLUSTERID = 7001", 4).get(0);
	}

	@Test
	void limitsFollowDiskMemoryAndCaps() throws Exception {
		// disk 1,024,000 of which 80 % is 819,200, less 412,000 used by other data: 4072 dataspaces of 100;
		// open files allow 4072*50*2/(40000-1000) = 10 schemas, memory 20: 203 per schema, 4060 in all;
		// 203 per schema is above the cap 50, so 14 free schemas * 50 + 300 existing = 1000
		AccountSizingUtil.updateDataspaceDetails(20, 0, 100, 7001, false, -1, -1, 6, 300, 50, 1000);
		assertEquals(List.of("4060", "203", "recDSFromMaxDB", "1000"), stats());

		// the admin action caps the cluster at 1000 dataspaces and recomputes from the stored figures:
		// memory allows only 5 schemas, open files 10: 407 per schema, 5*407 = 2035 in all;
		// the cap of 1000 dataspaces gives 200 per schema; no per-schema cap
		assertEquals("200", GridTestHome.action("action=capMaxDataspace&dbClusterId=7001&capMaxDB=-1&capMaxDS=1000")[0]);
		assertEquals("1000", DBUtil.getResult("select CAPMAXDATASPACE from ClusterStats where DBCLUSTERID = 7001", 1));
		assertEquals(List.of("2035", "200", "recDSFromUST", "-1"), stats());

		// a cap of 0 schemas is a cap like the others: the limits are recomputed, one dataspace per schema
		assertEquals("200", GridTestHome.action("action=capMaxDatabase&dbClusterId=7001&capMaxDB=0&capMaxDS=-1")[0]);
		assertEquals("1", stats().get(1));
	}
}
