package com.adventnet.sas.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.GridTestHome;
import com.adventnet.sas.util.DBUtil;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** G9 dataspace creation for a category: which cluster gets the dataspaces, how many per schema and how many new schemas. */
class DataspaceCreationTest {

	private static final String[] CLEAN = {"delete from DataspaceCreation where DBMASTERID in (7101, 7102)", "delete from DBCluster where DBCLUSTERID in (7101, 7102)",
			"delete from ClusterStats where DBCLUSTERID in (7101, 7102, 7104)", "delete from GridServices where SERVICEID in (7101, 7102)",
			"delete from GridAccount where ACCOUNTID in (7111, 7112)", "delete from GridAddress where ADDRESSID in (7121, 7122)",
			"delete from CustomerDatabase where CUSTOMERID in (7131, 7134)", "delete from UserDomains where CUSTOMERID in (7131, 7134)",
			"delete from GridConfiguration where PROPNAME in ('max-dataspace-size-allowance', 'AccountCreation-Status', 'dataspace-creation-count')",
			"delete from OffLineAccountDetails where DBCOUNT in (7160, 7170)", "delete from SQGeneration where ID in (7161, 7162, 7163, 7171, 7172)"};

	@BeforeAll
	static void clusters() throws Exception {
		GridTestHome.init();
		// the grid database's kind (MySQL), as the grid's settings give it
		System.setProperty("db.url", GridTestHome.URL);
		GridTestHome.sql(CLEAN);
		GridTestHome.shippedConf("AccountCreation-Status", "dataspace-creation-count");
		GridTestHome.sql("insert into GridConfiguration (PROPNAME, PROPVAL) values ('max-dataspace-size-allowance', '80')",
				"insert into SeqState (ID) select 10 from dual where not exists (select 1 from SeqState)",
				"insert into DBCluster (DBCLUSTERID, DEDICATED, TYPE) values (7101, false, 'dsrule'), (7102, false, 'dsrule')",
				// 7101 has fewer dataspaces but room for only 10 more; 7102 has room, 40 per schema, 2 of 700 schemas, little disk used
				"insert into ClusterStats (DBCLUSTERID, TOTALDATASPACE, USEDDATASPACE, TOTALDATABASE, MAXDATABASE, MAXDSPERSCHEMA, MAXDATASPACE, DATASPACESTATUS, DISKUSED,"
						+ " CAPMAXDATASPACE, CAPMAXDATABASE, CAPEDDSFROMDSPERSCHEMA, CAPMAXDSPERSCHEMA) values (7101, 10, 10, 1, 700, 40, 20, 1, 100, -1, -1, -1, -1),"
						+ " (7102, 100, 90, 2, 700, 40, 1000, 1, 100, -1, -1, -1, -1)",
				"insert into GridServices (SERVICEID, ACCOUNTID) values (7101, 7111), (7102, 7112)",
				"insert into GridAccount (ACCOUNTID, ADDRESSID) values (7111, 7121), (7112, 7122)",
				"insert into GridAddress (ADDRESSID, ADDRESS) values (7121, '127.0.22.41'), (7122, '127.0.22.42')",
				// a schema of 7102 that holds 10 spaces
				"insert into CustomerDatabase (CUSTOMERID, DBMASTERID, SCHEMANAME, SUBSCRIPTIONSCHEMATYPE) values (7131, 7102, 'dsrule1', 1)",
				"insert into UserDomains (CUSTOMERID, ID) values (7131, 7141), (7131, 7142), (7131, 7143), (7131, 7144), (7131, 7145), (7131, 7146), (7131, 7147), (7131, 7148), (7131, 7149), (7131, 7150)");
	}

	@AfterAll
	static void clean() throws Exception {
		GridTestHome.sql(CLEAN);
	}

	@Test
	void categoryCreationPicksClusterWithRoomAndCountsSchemas() throws Exception {
		assertEquals("Dataspace creation initiated", DataspaceCreation.addDsCreationAndOTJ("dsrule", 30L));
		// 7101 cannot take 30 more; on 7102, 40 per schema is halved to 20 (disk under 51200, schemas to spare);
		// the schema with 10 spaces takes 10 of the 30, the other 20 need one new schema; the row waits for it
		assertEquals(List.of("7102", "30", "20", "1", "1"),
				DBUtil.getResultAsList("select DBMASTERID, DSCOUNT, DSPERSCHEMA, DBTOBECREATED, STATUS from DataspaceCreation where DBMASTERID in (7101, 7102)", 5).get(0));
		assertEquals("Account Creation", DBUtil.getResult("select PROPVAL from GridConfiguration where PROPNAME = 'AccountCreation-Status'", 1));
	}

	@Test
	void commitAfterAnUnfinishedCreationAddsTheSpacesMade() throws Exception {
		// a creation of 2 spaces in schema dsrule4 of cluster 7104 made them (marker rows) and stopped before committing them
		GridTestHome.sql("delete from OffLineAccountDetails where DBCOUNT = 7160", "insert into ClusterStats (DBCLUSTERID) values (7104)",
				"insert into CustomerDatabase (CUSTOMERID, DBMASTERID, SCHEMANAME, SUBSCRIPTIONSCHEMATYPE) values (7134, 7104, 'dsrule4', 1)", "update GridConfiguration set PROPVAL = 'Account Creation' where PROPNAME = 'AccountCreation-Status'",
				"update GridConfiguration set PROPVAL = '2' where PROPNAME = 'dataspace-creation-count'",
				"insert into OffLineAccountDetails (DBCOUNT, DBNAME, BATCHNUMBER, ADDRESS, SUBSCRIPTIONSCHEMATYPE, STATUS, GRIDNUMBER, CLUSTERID) values (7170, 'dsrule4', 10, '127.0.22.44', 1, 2, 1, 7104)",
				"insert into SQGeneration (ID, BATCHNUMBER) values (7171, 7170), (7172, 7170)");
		assertEquals("200", GridTestHome.action("action=commitDs")[0]);
		assertEquals(List.of("7171", "7172"), DBUtil.getResults("select ID from UserDomains where CUSTOMERID = 7134 order by ID", 1));
		assertEquals("", DBUtil.getResult("select PROPVAL from GridConfiguration where PROPNAME = 'AccountCreation-Status'", 1));
	}

	@Test
	void offlineCountTakesOnlyTheNewSchemasMarkerRows() throws Exception {
		int before = AccountSizingUtil.getOfflineAccountCount();
		// schema 7160 made two offline dataspaces; a user's generator row (with its id block) is at batch 7160 too
		GridTestHome.sql("insert into OffLineAccountDetails (DBCOUNT, DBNAME, BATCHNUMBER, ADDRESS, SUBSCRIPTIONSCHEMATYPE, STATUS, GRIDNUMBER, CLUSTERID) values (7160, 'db7160odb', 10, '127.0.22.42', 1, 1, 1, 7102)",
				"insert into SQGeneration (ID, BATCHNUMBER) values (7161, 7160), (7162, 7160)", "insert into SQGeneration (ID, STARTID, BATCHNUMBER) values (7163, 7162000000000000, 7160)");
		assertEquals(before + 2, AccountSizingUtil.getOfflineAccountCount());
	}
}
