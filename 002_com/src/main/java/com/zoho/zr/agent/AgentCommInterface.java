/*
 * Hands callers the agent communication utility through an implementation chosen at runtime.
 */
package com.zoho.zr.agent;

import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;

public interface AgentCommInterface {

	public ZReportsAgentCommunicationUtil getReportsAgentCommunicationUtil();
}
