/*
 * Implements AgentCommInterface by returning whatever ZReportsAgentCommunicationUtil.getInstance()
 * provides.
 */
package com.zoho.zr.agent;

import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;

public class ZRAgentInterfaceImpl implements AgentCommInterface {

	@Override
	public ZReportsAgentCommunicationUtil getReportsAgentCommunicationUtil() {
		return ZReportsAgentCommunicationUtil.getInstance();
	}

}
