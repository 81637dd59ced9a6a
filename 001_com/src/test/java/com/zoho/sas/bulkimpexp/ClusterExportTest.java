package com.zoho.sas.bulkimpexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.Starter;
import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.bulkimpexp.cluster.AbstractExpHandler;
import com.zoho.sas.bulkimpexp.cluster.ArchiveExportQueue;
import com.zoho.sas.bulkimpexp.cluster.InstallClusterSpecificMeta;
import com.zoho.sas.bulkimpexp.cluster.ProcessExport;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * G12 per-cluster export on a grid started in this JVM from a copy of the home (development mode, app main group) on an
 * empty test database (-Ddb.name, default gridexporttest): the main cluster's own dataspace with its export feature,
 * then an export that an application queues there, handed to its handler by the cluster's bulk export job.
 */
public class ClusterExportTest {

	/** An application's export handler: notes the exports it ran. */
	public static class NotingExport extends AbstractExpHandler {

		static final Set<Long> DONE = ConcurrentHashMap.newKeySet();

		@Override
		protected void export(long exportId) {
			DONE.add(exportId);
		}
	}

	private static int port;

	private static String action(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/login/GridAction?action=" + query).openConnection();
		assertEquals(200, c.getResponseCode(), query);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void queuedExportRunsOnTheClustersBulkExportJob() throws Exception {
		String db = System.getProperty("db.name", "gridexporttest");
		String address = System.getProperty("mariadb.address", "127.0.0.1:3306");
		Path home = TestGridHome.freshHome(db, address);
		Files.writeString(home.resolve("conf/configuration.properties"), "zcp.app.main.group=true\n", StandardOpenOption.APPEND);
		port = TestGridHome.freePort();
		System.setProperty("sas.http.port", String.valueOf(port));
		Starter.main(new String[] { home.toString() });
		TestGridHome.awaitHealth(port, () -> true);

		// the grid's periodic jobs list each cluster's monitoring and bulk export job
		String periodic = action("fetchperiodicschedules");
		assertTrue(periodic.contains("\"ClusterMonitoringSchedule [127.0.0.1]\"") && periodic.contains("\"BulkExportRepetition [127.0.0.1]\""), periodic);

		// the job that a new cluster gets (30 minutes on): the cluster's own dataspace, its export tables and feature
		SASThreadLocal.setToMainDatabase();
		new InstallClusterSpecificMeta().run(0);
		assertTrue(action("getfd").contains("[\"Export\",\"default_dummy\",\"Sas\",\"1\","), action("getfd"));
		action("updatefd&clusterIp=127.0.0.1&featureName=Export&threadPoolName=appdefault&appServerGrid=Sas&parallelCount=2");
		assertTrue(action("getfd").contains("[\"Export\",\"appdefault\",\"Sas\",\"2\","), action("getfd"));
		action("enadiscse&enable=true");

		// an application of user space 3 queues an export; the cluster's next bulk export run hands it to the handler
		Object user = SASThreadLocal.setThreadLocalForSQId(3L);
		ProcessExport.addExport(7001L, NotingExport.class.getName(), 1);
		SASThreadLocal.setThreadLocal(user);
		SASThreadLocal.setToMainDatabase();
		new BulkExportTask().run(DSParams.DBMASTERID);
		// handed on (no longer 10, added), so the next run does not hand it on again
		String status = DBUtil.getResult("select STATUS from ExportQueue where EXPORTID = 7001", 1);
		assertNotEquals("10", status);
		for (int i = 0; i < 60 && !"3".equals(status); i++) {
			Thread.sleep(500);
			status = DBUtil.getResult("select STATUS from ExportQueue where EXPORTID = 7001", 1);
		}
		assertEquals("3", status);
		assertTrue(NotingExport.DONE.contains(7001L));

		// the daily archive job takes exports that ended over a day ago off the queue
		DBUtil.executeUpdate("update ExportQueue set ENDTIME = ENDTIME - 2 * 86400000 where EXPORTID = 7001");
		new ArchiveExportQueue().run(0);
		assertEquals("0", DBUtil.getResult("select count(*) from ExportQueue where EXPORTID = 7001", 1));
	}

}
