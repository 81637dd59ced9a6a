/*
 * Checks the agent settings after the harness has written them. One test expects the settings file
 * to hold only lowercase hex, reading it back to give the harness's refresh token, and the
 * communication util to report that token and the client id. The other turns the proxy on with an
 * empty port and expects both client getInstance methods to throw NumberFormatException on
 * repeated calls.
 */
package com.zoho.agent.CommunicationUtil.streamline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.AgentHarness;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AgentSettingsTest {

	@Test
	void settingsFileIsEncryptedAndTheClientReadsTheRefreshTokenFromIt() throws Exception {
		AgentHarness.server();
		String stored = Files.readString(Path.of(ServerAgentConstants.getAgentConfigFile()));
		// Only lowercase hex digits may appear, so a settings file stored as plain properties text
		// would fail this match.
		assertTrue(stored.matches("[0-9a-f]+"), "hex of the encrypted settings");
		assertEquals("refresh1", ServerAgentConstants.getAgentConfigFromFile().getProperty("CUSTOMERID"));
		assertEquals("refresh1", ZSAgentCommunicationUtil.getInstance().getRefreshToken());
		assertEquals("client1", ZSAgentCommunicationUtil.getInstance().getClientID());
	}

	@Test
	void clientsAreNotKeptWithoutTheProxyWhenItsPortIsLeftEmpty() throws Exception {
		AgentHarness.server();
		System.setProperty("PROXY", "true");
		System.setProperty("PROXY_PORT", "");
		try {
			// every call fails alike: no client that bypasses the proxy is cached by the first
			assertThrows(NumberFormatException.class, ZSAgentClient::getInstance);
			assertThrows(NumberFormatException.class, ZSAgentClient::getInstance);
			assertThrows(NumberFormatException.class, ZRAgentReportClient::getInstance);
			assertThrows(NumberFormatException.class, ZRAgentReportClient::getInstance);
		} finally {
			System.clearProperty("PROXY");
			System.clearProperty("PROXY_PORT");
		}
	}
}
