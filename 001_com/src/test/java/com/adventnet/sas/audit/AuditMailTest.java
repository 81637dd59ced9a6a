/*
 * Checks that the audit monitor task mails the audits written since the stored mail times, over a
 * local GreenMail SMTP server, and that a later run sends nothing new. The set-up points the
 * grid's mail settings at that server and seeds GridConfiguration with the two mail times and the
 * three addresses. The test then writes one grid audit and one application audit on a separate
 * thread. It runs the task three times: with mail disabled, with mail enabled, and once more,
 * counting the messages received after each run.
 */
package com.adventnet.sas.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.APIFactory;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The scheduled audit mail: audits written since the last mail go out as HTML, then the mail time moves on. */
class AuditMailTest {

	/**
	 * GreenMail runs an in-memory SMTP server on its test port and records the messages it
	 * accepts; getReceivedMessages reads them back.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);

	@BeforeAll
	static void settings() throws Exception {
		TestGridHome.init();
		TestGridHome.set("sas.mail.smtp.server", "127.0.0.1");
		// The port comes from the same ServerSetupTest constant the extension listens on, so the
		// mailer reaches that server.
		TestGridHome.set("sas.mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		TestGridHome.set("com.zoho.sas.enabledappaudit", "true");
		TestGridHome.set("sas.legacy.secret", "webtest-secret");
		Configuration.initCrypto();
		// what the first start provisions: the id batch of the main space, mail times and addresses
		TestGridHome.mainIdBatch();
		String[][] conf = { { "GridAuditMailTime", "0" }, { "AppAuditMailTime", "0" }, { "zorro-mail-id", "grid-ops@localhost" },
				{ "zoho-mail-id", "app-ops@localhost" }, { "zoho-from-mail-id", "grid@localhost" } };
		for (String[] kv : conf) {
			// Any existing row for the key is deleted before it is added, so each key ends with
			// just the value given here.
			DataAccess.delete(new Criteria(new Column("GridConfiguration", "PROPNAME"), kv[0], 0));
			Configuration.addGridConfiguration(kv[0], kv[1]);
		}
	}

	@AfterAll
	static void restore() throws Exception {
		TestGridHome.restore();
	}

	@Test
	void auditsSinceTheLastMailAreMailed() throws Exception {
		// One second back, so both audits written below fall after the stored mail times and count
		// as new.
		long start = System.currentTimeMillis() - 1000;
		Configuration.set("GridAuditMailTime", String.valueOf(start));
		Configuration.set("AppAuditMailTime", String.valueOf(start));
		// audits are written by a thread of their own, as the grid's services do (the audit sequence is per thread)
		Thread writer = new Thread(() -> {
			try {
				AuditLocal audit = APIFactory.getAuditLocal();
				audit.audit("webtest cluster 10.1.1.1 reconnection failed", "10.1.1.1");
				audit.appAudit("webtest space imported", "DB", "Import", 7L, "space7");
			} catch (Exception e) {
				// A failure ends only the writer thread; it then shows up as missing mail in the
				// assertions below.
				throw new IllegalStateException(e);
			}
		});
		writer.start();
		// join waits until both audits are written before the task runs.
		writer.join();
		Thread.sleep(5);

		TestGridHome.set("sas.grid.audit.mail.disabled", "true");
		// The disabled run sends nothing, and it leaves the audits in place: the enabled run that
		// follows still mails them.
		new AuditMonitorTask().run(1L);
		assertEquals(0, smtp.getReceivedMessages().length);

		TestGridHome.set("sas.grid.audit.mail.disabled", "false");
		new AuditMonitorTask().run(1L);
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(2, got.length, Arrays.toString(got));
		// The two messages can arrive in either order, so the grid mail is picked by its first
		// recipient and the other one is the application mail.
		MimeMessage grid = got[0].getAllRecipients()[0].toString().startsWith("grid-ops") ? got[0] : got[1];
		MimeMessage app = grid == got[0] ? got[1] : got[0];
		assertTrue(grid.getSubject().endsWith("Grid Audit"), grid.getSubject());
		String body = grid.getContent().toString();
		// The HTML body must hold both the audit text and the ff0000 marker.
		assertTrue(body.contains("webtest cluster 10.1.1.1 reconnection failed") && body.contains("ff0000"), body);
		assertTrue(app.getContent().toString().contains("webtest space imported"));
		// The grid mail time has moved past start, which keeps the third run from mailing the same
		// audits.
		assertTrue(Long.parseLong(Configuration.get("GridAuditMailTime")) > start);

		new AuditMonitorTask().run(1L);
		// The count stays at two because the third run finds nothing newer than the advanced mail
		// times.
		assertEquals(2, smtp.getReceivedMessages().length, "audits mailed twice");
	}
}
