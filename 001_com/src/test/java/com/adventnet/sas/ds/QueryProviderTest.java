/*
 * Checks that QueryProvider.get fills a named SQL template with its arguments. Strings become
 * quoted literals with quotes and backslashes doubled, null becomes NULL, and numbers, booleans
 * and a list fragment go in as they stand. A missing argument or an unknown key throws
 * IllegalArgumentException.
 */
package com.adventnet.sas.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QueryProviderTest {

	@Test
	void valuesBecomeEscapedLiterals() {
		String sql = QueryProvider.get("com.adventnet.sas.provisioning.ReplacementPreference.SetStatusForAccount", "10.0.0.1", "o'brien\\x", 2);
		assertTrue(sql.contains("GridAddress.ADDRESS = '10.0.0.1'"), sql);
		// Example: o'brien\x becomes 'o''brien\\x', with the quote doubled and the backslash
		// doubled.
		assertTrue(sql.contains("GridAccount.USERNAME = 'o''brien\\\\x'"), sql);
		assertTrue(sql.startsWith("update GridReplacementPref set REPLACEMENTSTATUS = 2 "), sql);
		assertEquals("update GridAccount set SHOULDREPLACE = NULL where ACCOUNTID = 5",
				QueryProvider.get("com.adventnet.sas.provisioning.ReplacementPreference.SetShouldReplaceForAccount", 5L, null));
		String injected = QueryProvider.get("com.adventnet.sas.server.GridNode.GetGridAddrId", "x' or '1'='1");
		// Every quote in the injected value is doubled, so the whole input stays a single string
		// literal.
		assertEquals("select ADDRESSID from GridAddress where ADDRESS = 'x'' or ''1''=''1'", injected);
	}

	@Test
	void fragmentsArePastedAndMistakesRefused() {
		assertEquals("update CustomerDatabase set DEDICATEDDATABASE = true where CUSTOMERID in (3,7,9)",
				QueryProvider.get("com.adventnet.sas.startup.StartupNotification.UpdateCustomerDatabase", true, "3,7,9"));
		// GetGridAddrId takes one value, so a call with none is refused.
		assertThrows(IllegalArgumentException.class, () -> QueryProvider.get("com.adventnet.sas.server.GridNode.GetGridAddrId"));
		assertThrows(IllegalArgumentException.class, () -> QueryProvider.get("no.such.Key", 1));
	}
}
