/*
 * Loads grid configuration, one shared "topup" database cluster with stats, its free-account count
 * and its service address, then runs checkAndAddAccounts once. The count it decides on is read
 * back from the dataspace-creation-count configuration row. CLEAN removes exactly the seeded rows
 * and configuration keys, and it runs both before seeding and after all tests.
 */
package com.adventnet.sas.signup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.GridTestHome;
import com.adventnet.sas.util.DBUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** G9 automatic top-up: a category below half its weekly rate of growth gets that half created. */
class CorporateAccountMonitoringTest {

	/**
	 * Each delete targets only the 72xx ids and the five configuration names that this test
	 * inserts.
	 */
	private static final String[] CLEAN = {"delete from DBCluster where DBCLUSTERID = 7201", "delete from ClusterStats where DBCLUSTERID = 7201",
			"delete from FreeAccountInfo where CUSTOMERID = 7231", "delete from GridServices where SERVICEID = 7201",
			"delete from GridAccount where ACCOUNTID = 7211", "delete from GridAddress where ADDRESSID = 7221",
			"delete from GridConfiguration where PROPNAME in ('max-dataspace-size-allowance', 'AccountCreation-Status', 'dataspace-creation-count', 'min-free-accounts', 'dataspace_creation_v2')"};

	@AfterAll
	static void clean() throws Exception {
		GridTestHome.sql(CLEAN);
	}

	@Test
	void categoryBelowHalfItsRateGetsHalfTheRate() throws Exception {
		GridTestHome.init();
		GridTestHome.sql(CLEAN);
		// dataspace-creation-count starts empty, so the "5" read afterwards was written by the
		// monitoring run. SeqState is seeded only when it has no row.
		GridTestHome.sql("insert into GridConfiguration (PROPNAME, PROPVAL) values ('max-dataspace-size-allowance', '80'), ('AccountCreation-Status', ''), ('dataspace-creation-count', ''), ('min-free-accounts', '500'), ('dataspace_creation_v2', 'true')",
				"insert into SeqState (ID) select 10 from dual where not exists (select 1 from SeqState)",
				"insert into DBCluster (DBCLUSTERID, DEDICATED, TYPE) values (7201, false, 'topup')",
				// 1 free dataspace against a weekly growth of 10: half of it (5) is required, and 5 are made
				"insert into FreeAccountInfo (CUSTOMERID, DBCLUSTERID, FREECOUNT) values (7231, 7201, 1)",
				"insert into ClusterStats (DBCLUSTERID, TOTALDATASPACE, USEDDATASPACE, TOTALDATABASE, MAXDATABASE, MAXDSPERSCHEMA, MAXDATASPACE, DATASPACESTATUS, DISKUSED, RATEOFGROWTH,"
						+ " CAPMAXDATASPACE, CAPMAXDATABASE, CAPEDDSFROMDSPERSCHEMA, CAPMAXDSPERSCHEMA) values (7201, 10, 9, 1, 700, 40, 1000, 1, 100, 10, -1, -1, -1, -1)",
				"insert into GridServices (SERVICEID, ACCOUNTID) values (7201, 7211)", "insert into GridAccount (ACCOUNTID, ADDRESSID) values (7211, 7221)",
				"insert into GridAddress (ADDRESSID, ADDRESS) values (7221, '127.0.22.44')");
		CorporateAccountMonitoring.checkAndAddAccounts();
		// With one free dataspace and a rate of 10, half the rate (5) is expected as the creation
		// count.
		assertEquals("5", DBUtil.getResult("select PROPVAL from GridConfiguration where PROPNAME = 'dataspace-creation-count'", 1));
	}
}
