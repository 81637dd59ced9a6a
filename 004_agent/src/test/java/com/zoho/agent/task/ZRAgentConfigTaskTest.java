/*
 * Runs the config task twice through AgentHarness with the same message. The first run carries
 * INITIAL_PROPS, and its support mail id must then be returned by ZRConf. The second run has no
 * INITIAL_PROPS and must fail with the INITIAL_PROPS_NULL error code.
 */
package com.zoho.agent.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.agent.AgentHarness;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.util.ZRConf;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ZRAgentConfigTaskTest {

	@Test
	void initialPropsBecomeTheAgentConfAndTheirAbsenceFails() throws Exception {
		JSONObject message = new JSONObject().put("I", 91).put("T", ZRAgentConfigTask.class.getName()).put("AGENT_ID", AgentHarness.AGENT_ID)
				.put("INITIAL_PROPS", new JSONObject().put("SUPPORT_MAIL_ID", "help@localhost"));
		assertEquals("SUCCESS", AgentHarness.run(message).getString("S"));
		assertEquals("help@localhost", ZRConf.getSupportMailId());

		message.remove("INITIAL_PROPS");
		// Task id 92 keeps the second run separate from the first.
		JSONObject failed = AgentHarness.run(message.put("I", 92));
		assertEquals("FAILURE", failed.getString("S"));
		assertEquals(ZRAgentErrorCodes.INITIAL_PROPS_NULL.errorCode, failed.getInt("errCode"));
	}
}
