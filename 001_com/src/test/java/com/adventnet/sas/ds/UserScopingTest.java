/*
 * Fills the per-thread map that SASThreadLocal reads with customer 7, schema cust7 and a chosen
 * user id, account status and schema status. It then checks how SASUserScopingEngine replaces the
 * sas_start_id and sas_end_id placeholders, how a generated id is tested against the user's range,
 * which statuses count as active, and that disabling scoping on another thread leaves this thread
 * scoped.
 */
package com.adventnet.sas.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A thread set to a user reaches only that user's id block; inactive accounts are gated. */
class UserScopingTest {

	private static void setUser(long userId, Integer accountStatus, Integer schemaStatus) throws Exception {
		Map<String, Object> tl = new HashMap<>();
		tl.put(SASThreadLocal.CUSTOMER_ID, 7L);
		tl.put(SASThreadLocal.SCHEMA_NAME, "cust7");
		tl.put(SASThreadLocal.USER_ID, userId);
		tl.put(SASThreadLocal.ACCOUNT_STATUS, accountStatus);
		tl.put(SASThreadLocal.SCHEMA_STATUS, schemaStatus);
		SASThreadLocal.setThreadLocal(tl);
	}

	/**
	 * Resetting to an empty map keeps one test's user from carrying over to the next test on the
	 * same thread.
	 */
	@AfterEach
	void clear() throws Exception {
		SASThreadLocal.setThreadLocal(new HashMap<>());
	}

	@Test
	void queriesAreScopedToTheUsersBlock() throws Exception {
		String sql = "select ID from Orders where ID between sas_start_id and sas_end_id";
		setUser(9000001L, DSParams.ACCOUNTACTIVE, 1);
		// User 9000001 maps to ids 0 to 999999999999, and user 9000003 to 2000000000000 to
		// 2999999999999: blocks of 10^12 ids, chosen by the user's offset from 9000001.
		assertEquals("select ID from Orders where ID between 0 and 999999999999", SASUserScopingEngine.scopeQuery(sql));
		assertTrue(SASUserScopingEngine.checkIfGenIdInUserRange(5L));
		setUser(9000003L, DSParams.ACCOUNTACTIVE, 1);
		assertEquals("select ID from Orders where ID between 2000000000000 and 2999999999999", SASUserScopingEngine.scopeQuery(sql));
		// Id 5 is in the first block, outside the range of user 9000003.
		assertFalse(SASUserScopingEngine.checkIfGenIdInUserRange(5L));
		assertTrue(SASUserScopingEngine.checkIfGenIdInUserRange(2000000000001L));
	}

	@Test
	void onlyActiveAccountsOnActiveSchemasPass() throws Exception {
		setUser(9000001L, DSParams.ACCOUNTACTIVE, 1);
		assertTrue(SASThreadLocal.isAccountActive());
		setUser(9000001L, DSParams.ACCOUNTDEACTIVATED, 1);
		assertFalse(SASThreadLocal.isAccountActive());
		setUser(9000001L, DSParams.ACCOUNTEXPIRED, 1);
		assertFalse(SASThreadLocal.isAccountActive());
		setUser(9000001L, DSParams.ACCOUNTACTIVE, 2);
		// Schema status 2 alone makes the account inactive, even though the account status is
		// active.
		assertFalse(SASThreadLocal.isAccountActive());
		assertFalse(SASThreadLocal.isSchemaActive());
	}

	@Test
	void scopingTurnedOffOnAChildThreadStaysOnIt() throws Exception {
		setUser(9000003L, DSParams.ACCOUNTACTIVE, 1);
		// A one-element array lets the lambda hand its result back to the test thread.
		boolean[] childScoped = { true };
		Thread child = new Thread(() -> {
			try {
				SASThreadLocal.disableScoping();
				childScoped[0] = SASThreadLocal.isScoped();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		child.start();
		child.join();
		assertFalse(childScoped[0]);
		// disableScoping affected only the thread that called it.
		assertTrue(SASThreadLocal.isScoped());
	}
}
