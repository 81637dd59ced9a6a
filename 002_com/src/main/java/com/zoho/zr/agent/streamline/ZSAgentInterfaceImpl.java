/*
 * Hands callers of the agent communication interface the shared streamline communication helper.
 */
package com.zoho.zr.agent.streamline;

import com.calvodex.eum.agent.util.ZReportsAgentCommunicationUtil;
import com.zoho.zr.agent.AgentCommInterface;

public class ZSAgentInterfaceImpl implements AgentCommInterface {

    @Override
    public ZReportsAgentCommunicationUtil getReportsAgentCommunicationUtil() {
        return ZStreamlineCommunicationUtil.getInstance();
    }
}
