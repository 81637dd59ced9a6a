package com.adventnet.sas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.GridTestHome;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The load status an app server runs with (TagUtil): only 2, schedules only, turns its web requests
 * off, which a production start reads to disable the health answer and requests.
 */
class GridBeanLoadStatusTest {

	@Test
	void webRequestsOffOnlyForSchedulesOnly() throws Exception {
		GridTestHome.init();
		GridTestHome.sql("delete from ApplicationServer where APPLICATIONSERVERID between 8150 and 8152", "delete from GridServices where SERVICEID between 8150 and 8152",
				"insert into ApplicationServer (APPLICATIONSERVERID) values (8150), (8151), (8152)",
				"insert into GridServices (LOADSTATUS, SERVICEID) values (0, 8150), (1, 8151), (2, 8152)");
		Field id = com.adventnet.sas.startup.StartupNotification.class.getDeclaredField("appServerID");
		id.setAccessible(true);
		try {
			for (long server = 8150; server <= 8152; server++) {
				id.set(null, server);
				assertEquals(server == 8152, new GridBean().isLocalServerWebRequestsDisabled(), "load status " + (server - 8150));
			}
		} finally {
			id.set(null, null);
		}
	}
}
