/*
 * In-process IServer. It routes each returned job to its queue's IQueueProcessor, hands new jobs
 * to the local client, and registers a session for every QueueDetails row when initialize is
 * called. The failover, keep-alive and grid-reassignment hooks do nothing.
 * handleSchedulerUnavailablity raises a NO_SERVER_TO_RUN_TE_JOBS event for each category whose
 * version has no running app server available for schedules.
 */
package com.zoho.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.zoho.instrument.event.Event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalServer
  implements IServer
{
  private static final Logger LOGGER = Logger.getLogger(LocalServer.class.getName());

  private static final String EVENT_NAME = "NO_SERVER_TO_RUN_TE_JOBS";

  public void processJobFromClient(QueuedJob job)
    throws Exception
  {
    // The queue processor both accepts the finished job and moves on to that queue's next job.
    IQueueProcessor queueProcessor = ProxyFactory.getInstance().getIQueueProcessor(job.getQueueID());
    queueProcessor.submitAndProcessNextJob(job);
  }

  public void giveJobToClient(QueuedJob job) throws Exception {
    IClient client = ProxyFactory.getInstance().getIClient();
    client.processJobFromServer(job);
  }

  public void registerSession(Long queueID)
    throws Exception
  {
    IQueueProcessor queueProcessor = ProxyFactory.getInstance().getIQueueProcessor(queueID);
    queueProcessor.registerSession();
  }

  public void deRegisterSession(Long queueID) throws Exception
  {
    IQueueProcessor queueProcessor = ProxyFactory.getInstance().getIQueueProcessor(queueID);
    queueProcessor.deRegisterSession();
  }

  public void initialize() throws Exception
  {
    LOGGER.info("server initialized");
    // The refresh threads must run before a session asks for its first refresh.
    RefreshManager.init();
    // Every QUEUE_ID in QueueDetails; an empty table gives an empty list and no sessions.
    List<Long> queueList = getQueueList();
    for (Long queueID : queueList)
    {
                           // An exception stops the loop, so later queues stay unregistered and
                           // initialize throws.
                           registerSession(queueID);
    }
  }

  protected List<Long> getQueueList() throws Exception
  {
    SelectQuery sq = new SelectQueryImpl(new Table("QueueDetails"));
    sq.addSelectColumn(Column.getColumn("QueueDetails", "QUEUE_ID"));
    // Reads through the PurePersistenceLite bean.
    Persistence persistence = (Persistence)BeanUtil.lookup("PurePersistenceLite");
    DataObject dobj = persistence.get(sq);
    Iterator it = dobj.getRows("QueueDetails");
    List<Long> list = new ArrayList();
    while (it.hasNext())
    {
      Row row = (Row)it.next();
      Long queueID = (Long)row.get("QUEUE_ID");
      list.add(queueID);
    }
    return list;
  }

  public void handleAppServerFailOver(Long failedServerID, List runningAppServers)
    throws Exception
  {
  }

  public boolean appServerCanBeRemoved(Long failedServerID)
    throws Exception
  {
    // Always allows removal, because this server keeps no per-server state to hand over.
    return true;
  }

  public void giveKeepAliveToClient()
    throws Exception
  {
  }

  public void reassignTaskEngineGrid()
    throws Exception
  {
  }

  public void handleSchedulerUnavailablity()
    throws Exception
  {
    String serviceID = HandShake.getServiceIDAsString();
    String categoryList = HTTPRequestInvoker.getCategoryList(serviceID);
    // A result of "0" means no categories; otherwise the result is a comma-separated list of
    // category ids.
    if (!categoryList.equals("0"))
    {
      String[] array = categoryList.split(",");
      Long mainVersionID = APIFactory.getGridRemote().getMainGridVersionID();
      for (String categoryID : array)
      {
        String version = HandShake.getName(categoryID);
        LOGGER.log(Level.FINE, "ScheduleResourceTimer categoryID is : {0} version is : {1}", new Object[] { categoryID, version });
        if (version != null)
        {
          // For example, "sub-grid-12" becomes version 12. Names containing "sasdefault" use the
          // main grid version, and any other non-numeric name throws, ending the loop.
          String newVersion = version.replaceFirst("sub-grid-", "");
          Long versionID = mainVersionID;
          if (!newVersion.contains("sasdefault"))
          {
            versionID = Long.valueOf(newVersion);
          }
          List<Long> appServerList = APIFactory.getGridRemote().getRunningAppServersAvailableForSchedules(versionID);
          // Category label used in the event message and as the event's source.
          String Version = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.getAppServerCategory", versionID), 1);
          if (appServerList.size() == 0)
          {
            LOGGER.log(Level.INFO, "event can be raised for version : {0}", new Object[] { versionID });
            String ip = getIPForRaisingEvent(versionID, mainVersionID);
            Event.createEvent("NO_SERVER_TO_RUN_TE_JOBS", "Schedule Running AppServers are not available for the App.Server Group :" + Version, Version, "TE_EVENT", ip, Event.EventScope.SERVICE);
          }

        }

      }

    }

  }

  /**
   * Falls back to the main version's running servers and uses the first one's coordinator IP. If
   * both lists are empty, get(0) throws.
   */
  private String getIPForRaisingEvent(Long versionID, Long mainVersionID)
    throws Exception
  {
    List<Long> appServerList = APIFactory.getGridRemote().getRunningAppServers(versionID);
    if (appServerList.isEmpty())
    {
      appServerList = APIFactory.getGridRemote().getRunningAppServers(mainVersionID);
    }
    Long appServerID = appServerList.get(0);
    return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.server.AppServerMonitor.DisplayCoordinatorIP",appServerID), 1);
  }
}
