/*
 * Supplies the agent's report client, communication utility and result uploader; the first two are
 * shared instances, while a new uploader is created on each call.
 */
package com.zoho.agent.CommunicationUtil;

import com.zoho.agent.intrface.AgentDSInterface;
import com.zoho.agent.uploader.AgentResultUploader;
import com.zoho.agent.uploader.ZRAgentResultUploader;

public class ZRAgentDSImpl
  implements AgentDSInterface
{
  @Override
  public ZRAgentReportClient getAgentClient()
    throws Exception
  {
    return ZRAgentReportClient.getInstance();
  }

  @Override
  public ZRAgentCommunicationUtil getAgentCommunicationUtil()
  {
    return ZRAgentCommunicationUtil.getInstance();
  }

  @Override
  public AgentResultUploader getAgentResultUploader()
  {
    // Each call returns a fresh uploader, unlike the two shared instances above.
    return new ZRAgentResultUploader();
  }
}
