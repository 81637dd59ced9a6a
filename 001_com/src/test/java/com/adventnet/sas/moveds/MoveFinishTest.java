package com.adventnet.sas.moveds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.TestGridHome;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A move's finish: the source cluster gives up the moved dataspaces and the destination counts them, in its latest usage sample too. */
class MoveFinishTest {

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("mariadb.address", "127.0.0.1:3306") + "/"
				+ System.getProperty("db.name", "gridwebtest"), "root", "");
	}

	private static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
			}
		}
		return rows;
	}

	@Test
	void movesTheDataspaceCountsToTheDestination() throws Exception {
		TestGridHome.init();
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.execute("delete from ClusterStats where DBCLUSTERID in (9201, 9202)");
			s.execute("delete from UsageStats where DBCLUSTERID = 9202");
			s.execute("insert into ClusterStats (DBCLUSTERID, TOTALDATASPACE, USEDDATASPACE) values (9201, 5, 4), (9202, 1, 1)");
			s.execute("insert into UsageStats (DBCLUSTERID, ADDEDTIME, USEDDATASPACE) values (9202, 1000, 1), (9202, 2000, 1)");
		}
		MysqlMoveDataspace move = new MysqlMoveDataspace();
		move.srcMasterID = 9201L;
		move.destMasterID = 9202L;
		move.userDomainIds.addAll(List.of(9211L, 9212L));
		move.updateClusterAndUsageStats();
		assertEquals(List.of("9201 3 2", "9202 3 3"), rows("select DBCLUSTERID, TOTALDATASPACE, USEDDATASPACE from ClusterStats where DBCLUSTERID in (9201, 9202) order by 1"));
		assertEquals(List.of("9202 1000 1", "9202 2000 3"), rows("select DBCLUSTERID, ADDEDTIME, USEDDATASPACE from UsageStats where DBCLUSTERID = 9202 order by 2"));
	}
}
