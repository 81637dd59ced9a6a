/*
 * Drives BinlogParser and MysqlMoveDataspace against a MariaDB server, which the set-up script
 * starts when none answers. Each replay test builds mvsrc and mvdest and stores a binlog file and
 * position for the job in MoveDsBinlogPos. It then makes a parser for that job and registers
 * tables through the parser's private systemTables and userTables fields. Reading starts through
 * the private readBinlog method, and the test writes to the source and polls the destination until
 * the rows appear. The binlog client is disconnected in a finally block. The third test calls the
 * private checkBinlogLag and expects a FatalException.
 */
package com.adventnet.sas.moveds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.signup.CriteriaProvider;
import com.adventnet.sas.util.DBUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The binlog replay of a dataspace move, read from a second MariaDB with ROW binlog (home/bin/binlog-mariadb.sh on
 * -Dbinlog.address, default 127.0.0.2, port 3306, TLS, started here when not up; the destination schema is on the
 * same server): only rows of the source schema, of included tables, whose criteria hold for the moved space reach
 * the destination, with the DDL, and the binlog position is committed with them.
 */
class BinlogFilterTest {

	private static final String SRC = System.getProperty("binlog.address", "127.0.0.2");
	/**
	 * SPACE is the moved space and START the first id of its block, the same 2000000000000 that
	 * user 9000003 gets in UserScopingTest; REF suffixes the move's table names and JOB keys the
	 * stored position.
	 */
	private static final long SPACE = 9000003L, START = 2000000000000L, REF = 77, JOB = 4711;
	private static final Path DIR = Path.of("/tmp/binlog-mariadb-test");
	/**
	 * Set only when this class started the server, so stop kills only a server it started.
	 */
	private static boolean started;

	@BeforeAll
	static void servers() throws Exception {
		System.setProperty("testgrid.routing", "true");
		TestGridHome.init();
		// Node connections fill the host, port and schema into the main database's url.
		Properties url = new Properties();
		url.setProperty("url", "jdbc:mysql://$host:$port/$dbName?permitMysqlScheme");
		SASInitializer.appendMainDSProperties(url);
		// The server's certificate is self-signed.
		System.setProperty("db.additional.properties", "trustServerCertificate=true");
		try {
			// A successful connect means a server is already up, and the script is not run.
			DriverManager.getConnection("jdbc:mariadb://" + SRC + ":3306/", "root", "").close();
		} catch (Exception notUp) {
			// The script is given host, port and data directory; inheritIO shows its output in the
			// test log, and a non-zero exit fails the set-up.
			Process p = new ProcessBuilder("sh", "001_com/home/bin/binlog-mariadb.sh", SRC, "3306", DIR.toString()).inheritIO().start();
			assertEquals(0, p.waitFor());
			started = true;
		}
	}

	@AfterAll
	static void stop() throws Exception {
		if (started) {
			// The server's pid is read from mariadb.pid in DIR.
			new ProcessBuilder("kill", Files.readString(DIR.resolve("mariadb.pid")).trim()).start().waitFor();
		}
	}

	private static void sql(String schema, String... statements) throws Exception {
		// An empty schema connects with no default database, for statements that name their
		// schemas.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + SRC + ":3306/" + schema, "root", ""); Statement s = c.createStatement()) {
			for (String st : statements) {
				s.execute(st);
			}
		}
	}

	private static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + SRC + ":3306/mvdest", "root", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// Columns are joined with commas and SQL NULL appends as null, so a row 1, a, NULL
				// reads 1,a,null.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/**
	 * Reads a private field of the parser by reflection; the tests use it to register tables and
	 * to reach the binlog client.
	 */
	private static Object field(BinlogParser parser, String name) throws Exception {
		Field f = BinlogParser.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(parser);
	}

	/** A parser of mvsrc into mvdest for space3, from the position stored for JOB, with no table criteria. */
	private static BinlogParser parser() throws Exception {
		// The JSON gives the source and destination hosts and schemas, empty root passwords, the
		// reference id, the job id and the source customer; the two lists give the space's name
		// and its id.
		BinlogParser parser = new BinlogParser(new JSONObject().put("destSchema", "mvdest").put("destClusterIP", SRC).put("srcNodeIP", SRC).put("srcSchema", "mvsrc")
				.put("srcRootPassword", "").put("destRootPassword", "").put("refZacId", REF).put("JOBID", JOB).put("fromCustomerId", 1), Arrays.asList("space3"), Arrays.asList(SPACE));
		// The stub supplies no criteria and includes no table by name, so the tests choose the
		// replayed tables only through systemTables and userTables.
		parser.criteriaprovider = new CriteriaProvider() {
			public Criteria getCriteriaForTable(String lookupName, String tableName) {
				return null;
			}

			public List<String> getTablesToBeIncluded(String loginName) {
				return new ArrayList<>();
			}

			public boolean isTableToBeIncluded(String tableName, String loginName) {
				return false;
			}
		};
		return parser;
	}

	private static void readBinlog(BinlogParser parser) throws Exception {
		// readBinlog is private, so it is called by reflection; it returns before the writes below
		// are made, which is why the tests poll.
		Method read = BinlogParser.class.getDeclaredMethod("readBinlog");
		read.setAccessible(true);
		read.invoke(parser);
	}

	@Test
	void replaysOnlyTheMovedSpacesRowsOfTheSourceSchema() throws Exception {
		String table = "create table %s.%s (ID bigint primary key, STARTID bigint, BATCHNUMBER int)";
		sql("", "drop database if exists mvsrc", "drop database if exists mvother", "create database mvsrc", "create database mvother",
				String.format(table, "mvsrc", "SQGeneration"), String.format(table, "mvother", "SQGeneration"),
				"create table mvsrc.Orders (ID bigint primary key, NAME varchar(20))", "create table mvsrc.Skipped (ID bigint primary key)");
		// The file and position are taken after the source tables exist, so replay starts with the
		// writes this test makes next.
		String[] master = new String[2];
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + SRC + ":3306/", "root", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("show master status")) {
			rs.next();
			master[0] = rs.getString(1);
			master[1] = rs.getString(2);
		}
		// The destination gets the same tables, MoveDsBinlogPos with the job's start position, and
		// an empty MoveDsInclTables.
		sql("", "drop database if exists mvdest", "create database mvdest", String.format(table, "mvdest", "SQGeneration"),
				"create table mvdest.Orders (ID bigint primary key, NAME varchar(20))", "create table mvdest.Skipped (ID bigint primary key)",
				"create table mvdest.MoveDsBinlogPos_" + REF + " (JOBID bigint primary key, fileName varchar(255), position bigint)",
				"create table mvdest.MoveDsInclTables_" + REF + " (TABLENAME varchar(255) not null, TYPE int not null, COLUMNS text, ID bigint not null, primary key (ID, TABLENAME))",
				"insert into mvdest.MoveDsBinlogPos_" + REF + " values (" + JOB + ", '" + master[0] + "', " + master[1] + ")");

		BinlogParser parser = parser();
		((List<String>) field(parser, "systemTables")).add("SQGeneration");
		((Map<String, String>) field(parser, "userTables")).put("Orders", String.valueOf(SPACE));
		// SQGeneration is registered as a system table and Orders as a user table of SPACE;
		// Skipped is in neither.
		readBinlog(parser);
		try {
			// Expected: row 1 of SQGeneration, whose STARTID is START, arrives with BATCHNUMBER
			// updated to 5, while row 2 (STARTID 0) and row 3 of mvother do not. Orders keeps 1
			// once 2 is deleted, gains NOTE through the ALTER, then gets row 3. Skipped gets
			// nothing.
			sql("mvsrc", "insert into SQGeneration values (1, " + START + ", 0), (2, 0, 0)", "insert into mvother.SQGeneration values (3, " + START + ", 0)",
					"update SQGeneration set BATCHNUMBER = 5", "insert into Orders values (1, 'a'), (2, 'b')", "delete from Orders where ID = 2",
					"insert into Skipped values (1)", "alter table Orders add column NOTE varchar(10)", "insert into Orders values (3, 'c', 'n')");
			// Polls up to 100 times at 100 ms, about ten seconds, until row 3, the last write,
			// shows up in the destination.
			for (int i = 0; i < 100 && !rows("select ID from Orders").contains("3"); i++) {
				Thread.sleep(100);
			}
			// Replay failures are reported through getBinlogParserException rather than thrown
			// here; null means there were none.
			assertNull(parser.getBinlogParserException());
			assertEquals(Arrays.asList("1," + START + ",5"), rows("select * from SQGeneration"));
			// Row 1 was written before the ALTER, so its NOTE is NULL and prints as null.
			assertEquals(Arrays.asList("1,a,null", "3,c,n"), rows("select * from Orders order by ID"));
			assertEquals(new ArrayList<>(), rows("select * from Skipped"));
			// The stored position is no longer the start value, so the parser advanced it while
			// replaying.
			assertNotEquals(master[1], rows("select position from MoveDsBinlogPos_" + REF).get(0));
		} finally {
			((com.github.shyiko.mysql.binlog.BinaryLogClient) field(parser, "client")).disconnect();
		}
	}

	@Test
	void replaysFractionalSecondsOfTemporalColumns() throws Exception {
		// Datetime, timestamp and time columns, each with six fractional digits.
		String table = " (ID bigint primary key, DT datetime(6), TS timestamp(6) null, T time(6))";
		sql("", "drop database if exists mvsrc", "create database mvsrc", "create table mvsrc.Stamps" + table,
				"drop database if exists mvdest", "create database mvdest", "create table mvdest.Stamps" + table,
				"create table mvdest.MoveDsBinlogPos_" + REF + " (JOBID bigint primary key, fileName varchar(255), position bigint)",
				"create table mvdest.MoveDsInclTables_" + REF + " (TABLENAME varchar(255) not null, TYPE int not null, COLUMNS text, ID bigint not null, primary key (ID, TABLENAME))");
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + SRC + ":3306/", "root", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("show master status")) {
			rs.next();
			sql("mvdest", "insert into MoveDsBinlogPos_" + REF + " values (" + JOB + ", '" + rs.getString(1) + "', " + rs.getString(2) + ")");
		}
		BinlogParser parser = parser();
		((Map<String, String>) field(parser, "userTables")).put("Stamps", String.valueOf(SPACE));
		readBinlog(parser);
		try {
			// .050000 has a leading zero and .000500 has digits below a millisecond; both must
			// reach the destination exactly.
			sql("mvsrc", "insert into Stamps values (1, '2024-03-15 10:30:45.050000', '2024-03-15 10:30:45.000500', '10:30:45.050000')");
			// Polls until the row arrives, for at most about ten seconds.
			for (int i = 0; i < 100 && rows("select ID from Stamps").isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertNull(parser.getBinlogParserException());
			// Casting to char reads the stored text back with all six digits, whatever the driver
			// does when formatting temporal values.
			assertEquals(Arrays.asList("2024-03-15 10:30:45.050000,2024-03-15 10:30:45.000500,10:30:45.050000"), rows("select cast(DT as char), cast(TS as char), cast(T as char) from Stamps"));
		} finally {
			((com.github.shyiko.mysql.binlog.BinaryLogClient) field(parser, "client")).disconnect();
		}
	}

	@Test
	void aDestinationNoLongerReplicatingFromTheIntermediateNodeFailsTheCatchUp() throws Exception {
		// the nodes' root password as the start data ships it; the server replicates from no host, so not from the intermediate node either
		DBUtil.executeUpdate("delete from GridConfiguration where PROPNAME = 'mysql-root-password'");
		DBUtil.executeUpdate("insert into GridConfiguration (PROPNAME, PROPVAL) values ('mysql-root-password', '')");
		MysqlMoveDataspace move = new MysqlMoveDataspace();
		move.srcNodeIP = SRC;
		move.destClusterIP = SRC;
		// A host the server does not replicate from; the lag check must detect this.
		move.intermediateNodeIp = "127.0.0.9";
		move.rootPassword = "";
		move.jobID = JOB;
		move.blRead = parser();
		move.userDomainIds.add(SPACE);
		// The source node of SPACE is given the master role.
		move.idVsInfo = Map.of(SPACE, new JSONObject().put("srcNodeRole", "master"));
		Method lag = MysqlMoveDataspace.class.getDeclaredMethod("checkBinlogLag");
		lag.setAccessible(true);
		// Reflection wraps the thrown exception, so its cause is what must be a FatalException.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> lag.invoke(move));
		assertInstanceOf(AbstractMoveDataspace.FatalException.class, e.getCause());
	}
}
