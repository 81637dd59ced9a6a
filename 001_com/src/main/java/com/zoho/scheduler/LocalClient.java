/*
 * In-process IClient: returned jobs go straight to the IServer from ProxyFactory, and jobs from
 * the server go to JobProcessor. Queue id and name lookups use the IQueueManager, while
 * createQueue builds a QueueManagerImpl directly.
 */
package com.zoho.scheduler;

public class LocalClient
  implements IClient
{
  public static Long sessionID = null;


  public void submitJobToServer(QueuedJob job)
    throws Exception
  {
    IServer server = ProxyFactory.getInstance().getIServer();
    server.processJobFromClient(job);
  }

  public void processJobFromServer(QueuedJob job) throws Exception
  {
    JobProcessor.getInstance().submitJob(job);
  }

  public void createQueue(Queue queue) throws Exception
  {
    QueueManagerImpl impl = new QueueManagerImpl();
    impl.create(queue);
  }

  public Long getQueueIDFromServer(String queueName) throws Exception
  {
    IQueueManager qm = ProxyFactory.getInstance().getIQueueManager(null);
    return qm.getQueueID(queueName, HandShake.getServiceIDAsString());
  }

  public String getQueueNameFromServer(String queueID)
    throws Exception
  {
    IQueueManager qm = ProxyFactory.getInstance().getIQueueManager(null);
    return qm.getQueueName(queueID);
  }
}
