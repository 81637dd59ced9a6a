/*
 * Tests the event filters, rows of SASDataEventsFilter, and what DataqueEventHandler makes of data
 * changes. The setup starts a stub queue server on a free port and routes writes through the event
 * interceptor with this handler. It then replaces any webtest filters with two: webtest-any, on
 * SASDataEventsFilter with no criteria, and webtest-mail, on GridConfiguration rows whose PROPNAME
 * is mail-server. match() asks a new handler which filter a request hits. The delivery tests write
 * through persistence as the webtest-owner account and read back what the stub received for that
 * owner and filter.
 */
package com.zoho.dataque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sas.TestGridHome;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceRequest;

import com.adventnet.sas.ds.SASThreadLocal;

import jakarta.transaction.TransactionManager;

import java.util.List;

import stubs.dataque.DataqueServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Which data changes the event filters (SASDataEventsFilter rows) select for the event queue. */
class DataqueEventTest {

	static final String TABLE = "GridConfiguration";
	static DataqueServer queue;

	@BeforeAll
	static void schema() throws Exception {
		// Port 0 lets the stub take any free port; getPort() then gives the URL for
		// dataque.server.domain.
		queue = new DataqueServer(0);
		TestGridHome.set("dataque.server.domain", "http://127.0.0.1:" + queue.getPort());
		// writes pass the event interceptor, as the grid settings say
		TestGridHome.set("persistence.interceptors", "com.adventnet.sas.persistence.event.interceptor.SASDataEventInterceptor");
		// The handler is registered as the interceptor's first event handler.
		TestGridHome.set("persistence.interceptor.SASDataEventInterceptor.SASDataEventHandler1", DataqueEventHandler.class.getName());
		TestGridHome.init();
		// filter ids come from the per-space generator
		TestGridHome.mainIdBatch();
		// Removes any webtest filters an earlier run left behind before the two filters are added
		// again.
		DataAccess.delete(new Criteria(new Column("SASDataEventsFilter", "FILTERNAME"), "webtest*", 2));
		filter("webtest-any", "SASDataEventsFilter", null);
		// This is the only filter with criteria, so only GridConfiguration rows whose PROPNAME
		// compares to mail-server reach it.
		filter("webtest-mail", TABLE, new JSONObject().put("tablename", TABLE).put("columnname", "PROPNAME").put("value", "mail-server").put("comparator", 0));
	}

	@AfterAll
	static void clean() throws Exception {
		queue.stop();
		DataAccess.delete(new Criteria(new Column("SASDataEventsFilter", "FILTERNAME"), "webtest*", 2));
		TestGridHome.restore();
	}

	static void filter(String name, String table, JSONObject criteria) throws Exception {
		DataObject d = new WritableDataObject();
		Row r = new Row("SASDataEventsFilter");
		r.set("MODULENAME", "SAS");
		r.set("TABLENAME", table);
		r.set("FILTERNAME", name);
		// A null criteria column makes a filter that matches every change on its table, deletes
		// included.
		r.set("COMPOSITECRITERIA", criteria == null ? null : criteria.toString());
		d.addRow(r);
		DataAccess.add(d);
	}

	static String match(PersistenceRequest req) throws Exception {
		// Each call builds a new handler on an empty data object. The row from forEvent counts
		// only when hasReaction() is true; otherwise the result is null.
		DataqueEventHandler h = new DataqueEventHandler(new WritableDataObject());
		Row f = h.forEvent(req);
		return h.hasReaction() ? (String) f.get("FILTERNAME") : null;
	}

	static PersistenceRequest insert(String table, String prop) throws Exception {
		DataObject d = new WritableDataObject();
		Row r = new Row(table);
		r.set("PROPNAME", prop);
		// Both PROPNAME and FILTERNAME are set, so the same helper builds a row for either table.
		r.set("FILTERNAME", prop);
		d.addRow(r);
		return new CreatePersistenceRequest(d);
	}

	@Test
	void filtersSelectTheChangesTheyName() throws Exception {
		// An insert into SASDataEventsFilter hits webtest-any, and mail-server hits webtest-mail.
		// Another PROPNAME and a table with no filter both hit nothing.
		assertEquals("webtest-any", match(insert("SASDataEventsFilter", "x")));
		assertEquals("webtest-mail", match(insert(TABLE, "mail-server")));
		assertEquals(null, match(insert(TABLE, "zoho-mail-id")));
		assertEquals(null, match(insert("GridApiAuthKey", "x")));
	}

	@Test
	void committedRowChangeIsDeliveredAndAcknowledged() throws Exception {
		Object old = null;
		try {
			// asOwner returns the previous thread context, which the finally block restores.
			old = asOwner();

			TransactionManager tm = DataAccess.getTransactionManager();
			// Inside an explicit transaction the add must not reach the queue before commit; the
			// assertion checks exactly that.
			tm.begin();
			DataObject change = new WritableDataObject();
			Row c = new Row(TABLE);
			c.set("PROPNAME", "mail-server");
			c.set("PROPVAL", "smtp.example");
			change.addRow(c);
			DataAccess.add(change);
			assertEquals(0, queue.events("webtest-owner", "webtest-mail").size(), "event sent before commit");
			tm.commit();

			List<DataqueServer.Event> got = queue.events("webtest-owner", "webtest-mail");
			assertEquals(1, got.size());
			assertEquals(TABLE, got.get(0).body.getString("TABLENAME"));
			assertTrue(got.get(0).body.toString().contains("smtp.example"));
			// Waits up to 50 × 100 ms, about 5 s, for the stub to record the acknowledgement.
			for (int i = 0; i < 50 && !got.get(0).acked; i++) {
				Thread.sleep(100);
			}
			assertTrue(got.get(0).acked, "committed event not acknowledged");
		} finally {
			SASThreadLocal.setThreadLocal(old);
			DataAccess.delete(new Criteria(new Column(TABLE, "PROPNAME"), "mail-server", 0));
			DataAccess.delete(new Criteria(new Column("SASAccounts", "LOGINNAME"), "webtest-owner", 0));
		}
	}

	@Test
	void writesWithNoTransactionAreDeliveredOnTheirOwnCommit() throws Exception {
		// the filter servlet adds and removes filter rows with no transaction of its own
		Object old = null;
		try {
			old = asOwner();

			// Adding and then deleting a filter row changes SASDataEventsFilter itself, which
			// webtest-any watches, so two events are expected.
			filter("webtest-new", TABLE, null);
			DeleteQueryImpl dq = new DeleteQueryImpl("SASDataEventsFilter");
			dq.setCriteria(new Criteria(new Column("SASDataEventsFilter", "FILTERNAME"), "webtest-new", 0));
			DataAccess.delete(dq);

			List<DataqueServer.Event> got = queue.events("webtest-owner", "webtest-any");
			assertEquals(2, got.size());
			// The first event is the add (600) and carries the row. The second is the delete
			// (602), whose data holds the delete query text instead of a row.
			assertEquals(600, got.get(0).body.getInt("OPERATIONTYPE"));
			assertTrue(got.get(0).body.toString().contains("webtest-new"));
			assertEquals(602, got.get(1).body.getInt("OPERATIONTYPE"));
			assertTrue(got.get(1).body.getJSONObject("data").getString("Query").contains("webtest-new"), got.get(1).body.toString());
		} finally {
			SASThreadLocal.setThreadLocal(old);
			DataAccess.delete(new Criteria(new Column("SASAccounts", "LOGINNAME"), "webtest-owner", 0));
		}
	}

	@Test
	void deletesReactOnlyToFiltersWithoutCriteria() throws Exception {
		// A delete on SASDataEventsFilter hits webtest-any, which has no criteria. A delete on
		// GridConfiguration does not hit webtest-mail, even though its query names mail-server.
		DeleteQueryImpl dq = new DeleteQueryImpl("SASDataEventsFilter");
		dq.setCriteria(new Criteria(new Column("SASDataEventsFilter", "FILTERNAME"), "x", 0));
		assertEquals("webtest-any", match(new DeletePersistenceRequest(dq)));
		dq = new DeleteQueryImpl(TABLE);
		dq.setCriteria(new Criteria(new Column(TABLE, "PROPNAME"), "mail-server", 0));
		assertEquals(null, match(new DeletePersistenceRequest(dq)));
	}

	/** Adds the owner account of the filters as user 1 (the main database context) and sets the thread to it; returns the old thread context. */
	private static Object asOwner() throws Exception {
		// Deleting first keeps a rerun from adding a second owner row.
		DataAccess.delete(new Criteria(new Column("SASAccounts", "LOGINNAME"), "webtest-owner", 0));
		DataObject acc = new WritableDataObject();
		Row r = new Row("SASAccounts");
		r.set("ID", 1L);
		r.set("LOGINNAME", "webtest-owner");
		acc.addRow(r);
		DataAccess.add(acc);
		return SASThreadLocal.setToMainDatabase();
	}
}
