/*
 * Exercises the job-status updates of AbstractMoveDataspace against a MariaDB schema. The test
 * first clears rows 901 to 903 of AccImportExport and adds them again through
 * addAccImportExportDetails. It then calls the update methods and compares each row as rows()
 * reads it back: id, job, step, status and last message. Rows 901 and 902 belong to job 50 and row
 * 903 to job 51, so an unchanged 903 shows that each update stays within the job it is given.
 */
package com.adventnet.sas.moveds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.TestGridHome;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A move job's rows in AccImportExport: each update sets only the step, status and messages it is given, for that job. */
class MoveStatusTest {

	/**
	 * Reads the three test rows in ID order, each as one space-joined string. MESSAGE is parsed as
	 * a JSON object and only its lastMsg key is kept, so a MESSAGE that is not a JSON object makes
	 * this throw.
	 */
	private static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		// The server address and schema come from the mariadb.address and db.name system
		// properties, with local defaults, the same as in the test below.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("mariadb.address", "127.0.0.1:3306") + "/"
				+ System.getProperty("db.name", "gridwebtest"), "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select ID, JOBID, STEP, STATUS, MESSAGE from AccImportExport where ID in (901, 902, 903) order by ID")) {
			while (rs.next()) {
				rows.add(rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + new JSONObject(rs.getString(5)).optString("lastMsg"));
			}
		}
		return rows;
	}

	@Test
	void updatesOnlyTheGivenFieldsOfTheJobsRows() throws Exception {
		TestGridHome.init();
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("mariadb.address", "127.0.0.1:3306") + "/"
				+ System.getProperty("db.name", "gridwebtest"), "root", ""); Statement s = c.createStatement()) {
			// Clears rows left by an earlier run so that the adds below start from a known state.
			s.execute("delete from AccImportExport where ID in (901, 902, 903)");
		}
		for (long id = 901; id <= 903; id++) {
			// Row 903 gets job 51 and the others job 50, and each starts with lastMsg "added". The
			// first assertion shows that a fresh row reads step 1 and status 1.
			AbstractMoveDataspace.addAccImportExportDetails(id, "1", "2", "space" + id, id == 903 ? 51L : 50L, 7L, "127.0.0.2", new JSONObject().put("lastMsg", "added"));
		}
		Map<Long, JSONObject> info = new HashMap<>();
		info.put(901L, new JSONObject().put("lastMsg", "dumped"));
		// Only 901 has a message in info, so 902 keeps "added" while both of job 50's rows move to
		// step 3.
		AbstractMoveDataspace.updateMsgAndStep(info, 50L, 3);
		AbstractMoveDataspace.updateStatus(2, 50L);
		assertEquals(List.of("901 50 3 2 dumped", "902 50 3 2 added", "903 51 1 1 added"), rows());
		// info still holds 901's entry, so the next call writes 901's message again and also sets
		// 902's.
		info.put(902L, new JSONObject().put("lastMsg", "synced"));
		AbstractMoveDataspace.updateMsgAndStatus(info, 4, 50L);
		assertEquals(List.of("901 50 3 4 dumped", "902 50 3 4 synced", "903 51 1 1 added"), rows());
	}
}
