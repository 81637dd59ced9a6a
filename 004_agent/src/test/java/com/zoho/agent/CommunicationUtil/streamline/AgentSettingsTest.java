package com.zoho.agent.CommunicationUtil.streamline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.AgentHarness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AgentSettingsTest {

	@Test
	void settingsFileIsEncryptedAndTheClientReadsTheRefreshTokenFromIt() throws Exception {
		AgentHarness.server();
		String stored = Files.readString(Path.of(ServerAgentConstants.getAgentConfigFile()));
		assertTrue(stored.matches("[0-9a-f]+"), "hex of the encrypted settings");
		assertEquals("refresh1", ServerAgentConstants.getAgentConfigFromFile().getProperty("CUSTOMERID"));
		assertEquals("refresh1", ZSAgentCommunicationUtil.getInstance().getRefreshToken());
		assertEquals("client1", ZSAgentCommunicationUtil.getInstance().getClientID());
	}
}
