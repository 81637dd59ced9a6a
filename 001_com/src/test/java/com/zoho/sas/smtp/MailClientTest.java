/*
 * Sends mail through MailClient to an in-process GreenMail SMTP server that requires a login, and
 * checks what arrives. A second test checks the message given when settings are missing.
 */
package com.zoho.sas.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class MailClientTest {

	/**
	 * GreenMail runs SMTP on its test port with one account, grid/secret, for MailClient to
	 * authenticate as.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP)
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("grid@localhost", "grid", "secret"));

	@Test
	void authenticatedMailReachesTheServer() throws Exception {
		MailClient client = new MailClient("127.0.0.1", smtp.getSmtp().getPort(), true, "grid", "secret", false);
		// Two comma-separated recipients produce two received messages, each with the same subject
		// and HTML body.
		client.sendMail("grid@localhost", "ops@localhost,dba@localhost", "Grid Audit", "<b>row</b>", "text/html");
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("Grid Audit", got[0].getSubject());
		assertTrue(GreenMailUtil.getBody(got[0]).contains("<b>row</b>"));
	}

	@Test
	void missingSettingsAreNamed() {
		// An empty host, a null port and the username text "null" are all reported, and the
		// message ends by naming the three.
		Exception e = assertThrows(Exception.class, () -> new MailClient("", null, true, "null", "x", false));
		assertTrue(e.getMessage().endsWith("Host,Port,Username is null or empty"), e.getMessage());
	}
}
