package com.adventnet.sas.share;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.DataObject;
import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.ds.SASThreadLocal;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The sharing bean hands the caller's thread back in the space it was in, also when a call fails. */
class CollaborationBeanTest {

	@AfterEach
	void clear() throws Exception {
		SASThreadLocal.setToMainDatabase();
	}

	@Test
	void associatingWithAnUnknownSpaceNameKeepsTheCallersSpace() throws Exception {
		TestGridHome.init();
		Map<String, Object> caller = new HashMap<>();
		caller.put(SASThreadLocal.CUSTOMER_ID, 7L);
		caller.put(SASThreadLocal.SCHEMA_NAME, "cust7");
		SASThreadLocal.setThreadLocal(caller);
		assertThrows(Exception.class, () -> new CollaborationBean().associateDataSpaceName("no-such-space-9301", "link"));
		assertSame(caller, SASThreadLocal.getThreadLocal());
		// the overload with a data object
		assertThrows(Exception.class, () -> new CollaborationBean().associateDataSpaceName("no-such-space-9302", "link", (DataObject) null));
		assertSame(caller, SASThreadLocal.getThreadLocal());
	}
}
