/*
 * Queues propagations through the admin action and directly through Propagator.propagate. It
 * registers one recording handler per type and calls checkAndProcess on a persistence connection,
 * then checks which handlers got which values. Setup empties Propagation and leaves one heartbeat
 * row for server 1. That row's PROPAGATE_ID is expected to match the newest Propagation ID once
 * rows are added. The cleanup test runs PropagationCleanupTask over rows with made-up request
 * times.
 */
package com.adventnet.sas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.GridTestHome;
import com.adventnet.sas.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** G8 propagation across servers, reached through the admin action addPropagation (G4). */
class PropagationTest {

	@BeforeAll
	static void home() throws Exception {
		System.setProperty("propagation.table.cleanup", "true");
		GridTestHome.init();
		// With one heartbeat row, the single-value PROPAGATE_ID query later reads this server's
		// row.
		GridTestHome.sql("delete from Propagation", "delete from AppServerHeartbeat", "insert into AppServerHeartbeat (APP_SERVER_ID) values (1)");
	}

	private static int get(String query) throws Exception {
		// The first element of the action result is parsed as the HTTP status, so a non-numeric
		// first element would throw.
		return Integer.parseInt(GridTestHome.action(query)[0]);
	}

	@Test
	void adminActionPropagatesAndTasksRunInOrderOnce() throws Exception {
		// An unknown action name is refused with 400 before any propagation is added.
		assertEquals(400, get("action=nosuchaction"));
		Propagator.initializeCounter();
		assertEquals(200, get("action=addPropagation&type=TOPOLOGY_CHANGE_PROPAGATION&strWork=10.0.0.5"));
		assertEquals(200, get("action=addPropagation&type=DB_MAXCONNECTIONS_PROPAGATION&longWork=42"));
		assertEquals(200, get("action=addPropagation&type=TOPOLOGY_CHANGE_PROPAGATION&strWork=10.0.0.6"));
		assertEquals("3", DBUtil.getResult("select count(*) from Propagation", 1));
		assertEquals(DBUtil.getResult("select max(ID) from Propagation", 1), DBUtil.getResult("select PROPAGATE_ID from AppServerHeartbeat", 1));

		List<String> seen = new ArrayList<>();
		// Handlers get two lists: the long values and the string values of the batched rows.
		Propagator.register(Propagator.PropagationType.TOPOLOGY_CHANGE_PROPAGATION, (l, s) -> seen.add("topology" + s));
		Propagator.register(Propagator.PropagationType.DB_MAXCONNECTIONS_PROPAGATION, (l, s) -> seen.add("maxconn" + l));
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			Propagator.checkAndProcess(c, c.getCatalog());
			// The second call runs no handler again, so each queued row reaches its handler once.
			Propagator.checkAndProcess(c, c.getCatalog());
		}
		// maxconn comes before topology, and both topology rows arrive as one list in the order
		// they were added.
		assertEquals(List.of("maxconn[42]", "topology[10.0.0.5, 10.0.0.6]"), seen);
	}

	@Test
	void aMissingOrFailingTaskLeavesTheLaterTypesToRun() throws Exception {
		Propagator.initializeCounter();
		try {
			// read in type order: 6 has no task in the grid, 7 fails, 9 runs
			Propagator.propagate(1L, Propagator.PropagationType.CLEAN_ALL_SPACEDETAILCACHE);
			Propagator.propagate(2L, Propagator.PropagationType.ABORT_SLAVE_DATASOURCE);
			Propagator.propagate(3L, Propagator.PropagationType.CATEGORY_CHANGE_PROPAGATION);
			List<Long> seen = new ArrayList<>();
			// This handler throws, yet the later type's handler still runs.
			Propagator.register(Propagator.PropagationType.ABORT_SLAVE_DATASOURCE, (l, s) -> { throw new IllegalStateException("slave down"); });
			Propagator.register(Propagator.PropagationType.CATEGORY_CHANGE_PROPAGATION, (l, s) -> seen.addAll(l));
			try (Connection c = RelationalAPI.getInstance().getConnection()) {
				Propagator.checkAndProcess(c, c.getCatalog());
			}
			assertEquals(List.of(3L), seen);
		} finally {
			// The rows are removed in finally, so later tests do not see types 6, 7 and 9.
			GridTestHome.sql("delete from Propagation where REQUESTED_TYPE in ('6', '7', '9')");
		}
	}

	@Test
	void cleanupRemovesRowsOlderThanAWeek() throws Exception {
		// A day is 86,400,000 ms. The long literal keeps products such as 8 * day in long
		// arithmetic.
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		// Row 900 is eight days old and row 901 six, so only 900 is past a week.
		GridTestHome.sql("insert into Propagation (ID, REQUESTED_TIME, REQUESTED_TYPE) values (900, " + (now - 8 * day) + ", '8'), (901, " + (now - 6 * day) + ", '8')");
		new PropagationCleanupTask().run(1L);
		assertEquals(null, DBUtil.getResult("select ID from Propagation where ID = 900", 1));
		assertEquals("901", DBUtil.getResult("select ID from Propagation where ID = 901", 1));
	}
}
