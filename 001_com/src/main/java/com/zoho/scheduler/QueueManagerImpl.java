/*
 * Manages thread-pool queues stored in the QueueDetails table and fetches due jobs for the current
 * queue. create registers a queue under a name and service id, then builds that queue's own table
 * instances. Most other methods act on the queue whose id TableNameHandler holds, reading or
 * updating its QueueDetails row. refresh is the main runtime path: it reads the ids of jobs
 * already queued in memory under a shared lock, and getNextJobList queries the queue's Jobs table
 * for due jobs not among them. refresh then records timing metrics and optional per-weekday
 * QueueStats totals, and hands the list to the queue's IRefresh. Database access goes through
 * persistence beans looked up by name, through DataAccess, or through raw SQL on a connection from
 * RelationalAPI.
 */
package com.zoho.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Counter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.TimeSeries;
import com.zoho.scheduler.metrics.GlobalStats;
import com.zoho.scheduler.metrics.JobStats;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueManagerImpl implements IQueueManager
{

	 int interval=120000;
	 
	 private static final Logger LOGGER= Logger.getLogger("com.zoho.scheduler");

	
	/**
	 * creates a new queue and if the name already exists an exception is thrown
	 * @param queue the queue details
	 * @return a unique Queue ID
	 * @throws Exception
	 */
	@Override
	public Long create(Queue queue)  throws Exception
	{
		// Queue names are limited to 50 characters
		if(queue.getQueueName().length() > 50){
			throw new IllegalArgumentException("Threadpool name's length cannot be greater than 50 characters. Shorten the threadpool name.");
		}
		 // The existing-row check matches on both name and service id, so one name can exist once
		 // per service id; a match skips the insert and reaches the exception at the end.
		 SelectQuery sq =new SelectQueryImpl(new Table("QueueDetails"));
        sq.addSelectColumn(Column.getColumn("QueueDetails", "QUEUE_ID"));
        Criteria c1=new Criteria(new Column("QueueDetails", "QUEUE_NAME"),queue.getQueueName(),QueryConstants.EQUAL);
        Criteria c2 = new Criteria(new Column("QueueDetails","SERVICE_ID"),queue.getServiceId(),QueryConstants.EQUAL);
        sq.setCriteria(c1.and(c2));
		Persistence persistence = 
			(Persistence) 
			BeanUtil.lookup("PurePersistenceLite");		
		DataObject dobj = persistence.get(sq);
		if(!dobj.containsTable("QueueDetails"))
		{
				dobj = persistence.constructDataObject();
				Row row = new Row("QueueDetails");
				row.set("QUEUE_NAME", queue.getQueueName());
				row.set("MAXTHREADS",new Integer(queue.getMaxThreads()));
				// TABLENAME_SUCCESSOR comes from a persistence counter and becomes the instance
				// name passed to createTableInstance below, giving each queue its own set of table
				// instances.
				row.set("TABLENAME_SUCCESSOR",new Integer(getTableNameSuccessor()));
				row.set("TOLERANCE",new Integer(queue.getTolerance()));
				row.set("REFRESH_TIME",new Integer(queue.getRefreshTime()));
				row.set("REFRESH_COUNT",queue.getRefreshCount());
				row.set("DELAY_NOTIFICATION",queue.getDelayNotification());
				row.set("SERVICE_ID",queue.getServiceId());
				row.set("REFRESH_INTERVAL",queue.getRefreshInterval());
				dobj.addRow(row);
				persistence.add(dobj);				
				String[] tableNames = {	"Schedule", "Periodic",
										"Calendar","TaskEngine_Task","Working_Hours","Calendar_Periodicity","Jobs"};
	
				// The successor number is turned into a string and used as the instance name for
				// all seven template tables, e.g. successor 12 yields instance "12" for Schedule,
				// Periodic, Jobs and the rest.
				String templateInstanceName = ((Integer)dobj.getFirstRow("QueueDetails").get("TABLENAME_SUCCESSOR")).intValue()+"";
				
				for(String tableName : tableNames)
				{
					DataAccess.createTableInstance(tableName, templateInstanceName , null);
				}
				
				// QUEUE_ID and TABLENAME_SUCCESSOR are read back from dobj after persistence.add,
				// so the insert must come before these reads.
				Long queueID = (Long)dobj.getFirstRow("QueueDetails").get("QUEUE_ID");
								
				return queueID;
		}
		throw new Exception("Threadpool name "+queue.getQueueName()+" already exists");
	}
	
	/**
	 * Registers a common periodic repetition named TriggerRepetition on the named queue's
	 * RepetitionManager with periodicity 24*60*60 = 86400; any failure is logged and not rethrown.
	 */
	private void addTriggeredRepetition(String queueName)
	{
		try
		{
			PeriodicRepetition p = new PeriodicRepetition("TriggerRepetition");
			int time = 24*60*60;
			p.setPeriodicity(time);
			p.setIsCommon(true);
			RepetitionManager.getInstance(queueName).addPeriodic(p);
		}catch(Exception excp)
		{
			LOGGER.log(Level.SEVERE, "Error while adding triggered repetition for queue "+queueName);
		}

	}
	
	private int getTableNameSuccessor() throws Exception
	{
		// Takes the next value of the QueueDetails.TABLENAME_SUCCESSOR counter and narrows it from
		// long to int.
		long val = Counter.nextValue("QueueDetails.TABLENAME_SUCCESSOR");

		int successor = new Long(val).intValue();
		return successor;
	}
	@Override
	public boolean isQueueActive()  throws Exception
	{
        // Fetches the queue's details through the IQueueManager from ProxyFactory and returns only
        // its active flag.
        IQueueManager qm = ProxyFactory.getInstance().getIQueueManager();

		Queue queue = qm.getQueueDetails();
		return queue.getISActive();
	}
	// lockless; the thread count is re-read from the DB on every fifth call, otherwise the in-memory value is used
	@Override
	public int getNOOfThreads() throws Exception
	{
		// The DB is read only once the incremented fetch counter reaches 5. The counter is reset
		// only after a successful read, and a failed read falls back to the cached thread count.
		if(TableNameHandler.incrAndGetMaxThreadsFetchCounter() >= 5) {
             IQueueManager qm = ProxyFactory.getInstance().getIQueueManager();
		     try {
		         int maxThreads = qm.getQueueDetails().getMaxThreads();
		         TableNameHandler.setMaxThreads(maxThreads);
		         TableNameHandler.resetMaxThreadsFetchCounter();
		         return maxThreads;
		     } catch(Exception ex) {
		         LOGGER.log(Level.FINE, "Exception while fetching thread count from DB. So using in-memory thread count.\nException :", ex);
		         return TableNameHandler.getMaxThreads();
		     }
		} else {
		     return TableNameHandler.getMaxThreads();
		}
	}

	@Override
	public int getTolerance() throws Exception
	{
        IQueueManager qm = ProxyFactory.getInstance().getIQueueManager();

		Queue queue = qm.getQueueDetails();
		return queue.getTolerance();
	}
	@Override
	public void updateTolerance() throws Exception
	{
	}
	public void deActivateQueue()  throws Exception
	{
		// Sets ISACTIVE to false for the queue whose id TableNameHandler holds; the row itself
		// stays in QueueDetails.
		Long queueID = TableNameHandler.getQueueID();
		UpdateQuery updateQuery=new UpdateQueryImpl("QueueDetails");
		Criteria cri=new Criteria(Column.getColumn("QueueDetails","QUEUE_ID"),queueID,QueryConstants.EQUAL);
		updateQuery.setCriteria(cri);
		updateQuery.setUpdateColumn("ISACTIVE",false);
		DataAccess.update(updateQuery);
	}
	@Override
	public Queue getQueueDetails() throws Exception
	{
		Long queueID = TableNameHandler.getQueueID();
		SelectQuery sq =new SelectQueryImpl(new Table("QueueDetails"));
		sq.addSelectColumn(Column.getColumn("QueueDetails", "QUEUE_ID"));
        sq.addSelectColumn(Column.getColumn("QueueDetails", "ISACTIVE"));
        sq.addSelectColumn(Column.getColumn("QueueDetails", "TOLERANCE"));
        sq.addSelectColumn(Column.getColumn("QueueDetails", "MAXTHREADS"));
        sq.addSelectColumn(Column.getColumn("QueueDetails", "REFRESH_COUNT"));
        sq.addSelectColumn(Column.getColumn("QueueDetails", "REFRESH_TIME"));
        sq.addSelectColumn(Column.getColumn("QueueDetails", "QUEUE_NAME"));
        sq.addSelectColumn(Column.getColumn("QueueDetails", "SERVICE_ID"));
		sq.addSelectColumn(Column.getColumn("QueueDetails", "REFRESH_INTERVAL"));
        Criteria criteria=new Criteria(new Column("QueueDetails","QUEUE_ID"),queueID,QueryConstants.EQUAL);
        sq.setCriteria(criteria);
		// Unlike the other lookups here, this read goes through the TEPersistence bean rather than
		// PurePersistenceLite.
		Persistence persistence = (Persistence) 
		BeanUtil.lookup("TEPersistence");
		DataObject dobj=persistence.get(sq);
		return createQueue(dobj);
	}

	private Queue createQueue(DataObject dobj) throws Exception
	{
		// Only the columns selected in getQueueDetails are copied into the Queue;
		// DELAY_NOTIFICATION is neither selected nor set here.
		Row row = dobj.getFirstRow("QueueDetails");
		Queue queue = new Queue((String)row.get("QUEUE_NAME"));
		queue.setMaxThreads((Integer)row.get("MAXTHREADS"));  
		queue.setRefreshCount((Integer)row.get("REFRESH_COUNT"));
		queue.setRefreshTime((Integer)row.get("REFRESH_TIME"));
		queue.setQueueID((Long)row.get("QUEUE_ID"));   
		queue.setTolerance((Integer)row.get("TOLERANCE")); 
		queue.setISActive((Boolean)row.get("ISACTIVE"));
		queue.setServiceId(row.getLong("SERVICE_ID"));
		queue.setRefreshInterval(row.getInt("REFRESH_INTERVAL"));
		return queue;
	}

	@Override
	public void stopQueue() throws Exception{
		// Stopping only clears the active flag through deActivateQueue.
		deActivateQueue();
	}

	@Override
	public void update(Map map) throws Exception
	{
		//to update the schedule time of the batched jobs
		String tableName = TableNameHandler.getTableName("Jobs");
		// Each key is a batch time and each value a list of builders holding SQL condition text.
		// Every builder becomes one UPDATE, e.g. key 5000 with builder "JOB_ID=1 or JOB_ID=2"
		// gives update <Jobs table> set SCHEDULED_TIME=5000 where ( JOB_ID=1 or JOB_ID=2 ). A null
		// map does nothing.
		if(map!=null){
			Set set = map.keySet();
			Iterator itr = set.iterator();
			while(itr.hasNext())
			{
				// Keys must be Long and values List<StringBuilder>, or these casts throw.
				Long timeInBatch = (Long) itr.next();
				List<StringBuilder> jobList = (List<StringBuilder>)map.get(timeInBatch);
                for(StringBuilder builder : jobList){
					String query="update "+tableName+" set SCHEDULED_TIME="+(timeInBatch)+" where ( " + builder.toString() + " )";
					LOGGER.log(Level.FINE,"update query is : "+query);
					DBUtil.executeUpdate(query); 
				}
			}
		}
		
	}

	@Override
	public void refresh(Queue queue, boolean isNewJobAdded,long time)  throws Exception
	{
		Long queueID = TableNameHandler.getQueueID();
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.refreshExecuted);
		JobService.globalMetrics.inc(GlobalStats.jobsRefreshed);
		Long pickupTime = System.currentTimeMillis();
		// pickupDelay is the gap between the time passed in and the start of this refresh, e.g. a
		// time 1000 ms in the past gives 1000.
		long pickupDelay = pickupTime- time;
		//pickup delay
		ParamVO vo = new ParamVO("Jvm-Parameters","Avg Refresh Pickup Delay","TaskEngine",TableNameHandler.getQueueName(),System.currentTimeMillis(),pickupDelay);
		vo.setCount(1);
		TimeSeries.avg(vo);



		List<Long> jobsToBeExcluded = new ArrayList<Long>();
		// The ids of jobs already held in QueuedData are read while holding TableNameHandler's
		// lock object. They are then passed to the query as exclusions, so jobs already queued in
		// memory are not fetched again.
		Object mutex =TableNameHandler.getLockObject();
		synchronized(mutex){
			QueuedData queuedData = TableNameHandler.getQueuedData();
			jobsToBeExcluded = queuedData.getAllJobs();
		}


		List<QueuedJob> list = getNextJobList(queue, jobsToBeExcluded);

		if(!list.isEmpty()){
			TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.noOfJobsQueried,list.size());
		}
		Long executionFinishTime = System.currentTimeMillis();
		//time taken for the complete execution of the refresh call.
		vo = new ParamVO("Jvm-Parameters","Total Refresh Time","TaskEngine",TableNameHandler.getQueueName(),System.currentTimeMillis(),(executionFinishTime-time));
		vo.setCount(1);
		TimeSeries.avg(vo);

		// Three timings are recorded: pickup delay (start minus time), total refresh time (finish
		// minus time) and query execution time (finish minus start), e.g. time=0, start=200,
		// finish=500 gives 200, 500 and 300.
		Long queryExecutionTime = executionFinishTime - pickupTime;
		int jobsQueried = list.size();
		// Per-weekday stats are written only when both production and te.enable.queueStats are
		// true, and each call counts as one refresh.
		if(Configuration.getBoolean("production") && Configuration.getBoolean("te.enable.queueStats",false)) {
			updateQueueStats(jobsQueried,(executionFinishTime-time),1,pickupDelay);
		}
		//execution delay
		vo = new ParamVO("Jvm-Parameters","Avg Refresh Execution Delay","TaskEngine",TableNameHandler.getQueueName(),System.currentTimeMillis(),queryExecutionTime);
		vo.setCount(1);
		TimeSeries.avg(vo);
       
		// The fetched list, possibly empty, is passed to fillQueuedData on the IRefresh for this
		// queue id.
		IRefresh refresh = ProxyFactory.getInstance().getIRefresh(queueID);
		refresh.fillQueuedData(list, isNewJobAdded, queue );

	}

	/**
	 * Keeps one QueueStats row per queue and weekday slot. If the row's LAST_UPDATED_DATE is
	 * today, the new values are added to its totals. Otherwise, for instance when the row was last
	 * written on the same weekday a week earlier or has no date, the totals are overwritten with
	 * this refresh's values. Exceptions are logged and not rethrown.
	 */
	private void updateQueueStats(long jobsQueried,long timeTaken,long refreshCount,long pickupDelay) {
		try {
			long queueId = TableNameHandler.getQueueID();
			int daySlot = getDaySlot();
			Date today = Date.valueOf(LocalDate.now());
			Row qr = getQueueRow(queueId,daySlot);
			// With no row yet for this queue and slot, one is inserted holding this refresh's
			// values as the starting totals.
			if(qr == null) {
				InsertQueryImpl insertQuery = new InsertQueryImpl("QueueStats",1);
				qr = new Row("QueueStats");
				qr.set("QUEUE_ID",queueId);
				qr.set("DAY_SLOT",daySlot);
				qr.set("TOTAL_JOBS",jobsQueried);
				qr.set("TOTAL_REFRESH_TIME",timeTaken);
				qr.set("TOTAL_REFRESH_COUNT",refreshCount);
				qr.set("TOTAL_PICKUP_DELAY",pickupDelay);
				qr.set("LAST_UPDATED_DATE", today);
				insertQuery.addRow(qr);
				Persistence persistence =
						(Persistence)
								BeanUtil.lookup("PurePersistenceLite");
				persistence.add(insertQuery);
			} else {
				Date last = qr.getDate("LAST_UPDATED_DATE");
				if(last != null){
					if(last.equals(today)){
						jobsQueried = jobsQueried + qr.getLong("TOTAL_JOBS");
						timeTaken = timeTaken + qr.getLong("TOTAL_REFRESH_TIME");
						refreshCount = refreshCount + qr.getLong("TOTAL_REFRESH_COUNT");
						pickupDelay = pickupDelay + qr.getLong("TOTAL_PICKUP_DELAY");
					}
				}
				updateStats(queueId,daySlot,jobsQueried,timeTaken,refreshCount,pickupDelay,today);
			}

		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Unable to update queue stats",e);
		}
	}

	/**
	 * Overwrites the four totals of the row matching queue id and day slot. The date is set only
	 * when given, and the one caller here passes today's date.
	 */
	private void updateStats(long queueId,int daySlot,long jobsQueried,long timeTaken,long refreshCount,long pickupDelay,Date lastUpdatedDate) throws Exception{
		UpdateQuery uq = new UpdateQueryImpl("QueueStats");
		uq.setUpdateColumn("TOTAL_JOBS",jobsQueried);
		uq.setUpdateColumn("TOTAL_REFRESH_TIME",timeTaken);
		uq.setUpdateColumn("TOTAL_REFRESH_COUNT",refreshCount);
		uq.setUpdateColumn("TOTAL_PICKUP_DELAY",pickupDelay);
		if(lastUpdatedDate != null)
			uq.setUpdateColumn("LAST_UPDATED_DATE",lastUpdatedDate);
		Criteria c1 = new Criteria(Column.getColumn("QueueStats","QUEUE_ID"),queueId, QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("QueueStats","DAY_SLOT"),daySlot, QueryConstants.EQUAL);
		uq.setCriteria(c1.and(c2));

		Persistence persistence =
				(Persistence)
						BeanUtil.lookup("PurePersistenceLite");
		persistence.update(uq);

	}

	/**
	 * Returns the stored stats row for the queue and slot, or null when none exists.
	 */
	private Row getQueueRow(long queueId,int daySlot) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("QueueStats"));
		sq.addSelectColumn(Column.getColumn("QueueStats","QUEUE_ID"));
		sq.addSelectColumn(Column.getColumn("QueueStats","DAY_SLOT"));
		sq.addSelectColumn(Column.getColumn("QueueStats","TOTAL_JOBS"));
		sq.addSelectColumn(Column.getColumn("QueueStats","TOTAL_REFRESH_TIME"));
		sq.addSelectColumn(Column.getColumn("QueueStats","TOTAL_REFRESH_COUNT"));
		sq.addSelectColumn(Column.getColumn("QueueStats","TOTAL_PICKUP_DELAY"));
		sq.addSelectColumn(Column.getColumn("QueueStats","LAST_UPDATED_DATE"));
		Criteria c1 = new Criteria(Column.getColumn("QueueStats","QUEUE_ID"),queueId, QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("QueueStats","DAY_SLOT"),daySlot, QueryConstants.EQUAL);
		sq.setCriteria(c1.and(c2));
		Persistence persistence =
				(Persistence)
						BeanUtil.lookup("PurePersistenceLite");
		DataObject dobj = persistence.get(sq);
		if(!dobj.containsTable("QueueStats"))
			return null;
		return dobj.getFirstRow("QueueStats");
	}


	private int getDaySlot(){
		// DayOfWeek numbers Monday 1 to Sunday 7; day%7+1 maps Saturday (6%7+1) to 7 and Sunday
		// (7%7+1) to 1, keeping slots in 1 to 7.
		DayOfWeek dow = LocalDate.now().getDayOfWeek();
		int day = dow.getValue(); // value ranges from 1 to 7
		return (day%7)+1; //sunday - 1 ,monday -2 ,tuesday -3 etc
	}

	/**
	 * Joins the elements' string forms with commas and no spaces, e.g. [4, 9, 15] gives "4,9,15",
	 * and a null or empty collection gives an empty string. The separator starts empty, so no
	 * leading comma is written.
	 */
	public static String convertToCommaSeparatedString(Collection c)
	{
		if(c != null && !c.isEmpty())
		{
			String separator = "";
			StringBuffer string = new StringBuffer(c.size()*2);
			for(Object val : c)
			{
				string.append(separator).append(val);
				separator = ",";
			}
			return string.toString();
		}
		return "";
	}

	private List<QueuedJob> getNextJobList(Queue queue,List<Long> jobsForExclusion) throws Exception
	{
		List<QueuedJob> list = new ArrayList<QueuedJob>();
		Connection connection = null;
		Statement stmt=null;
		ResultSet result=null;
		try
		{
			String tableName = TableNameHandler.getTableName("Jobs");
			String scheduleTableName=TableNameHandler.getTableName("Schedule");
			LOGGER.log(Level.FINE,"table name is "+tableName);

			int defaultRefreshCount = Configuration.getInteger("scheduler.default.refresh.count", 2000);
			int maxCount = Configuration.getInteger("scheduler.max.refresh.count", 40000);
			// Jobs are eligible up to now plus the queue's refresh time; the *1000 scales it to
			// milliseconds, e.g. refresh time 30 gives now + 30000.
			long time = System.currentTimeMillis()+(queue.getRefreshTime()*1000);
			SessionDetails details = TableNameHandler.getSessionDetails();
			int noOfThreads = details.getMaxThreads();

			int multiple = queue.getRefreshCount(); // how many times thread count value multiple number of jobs should be fetched.
			int count = noOfThreads*multiple;
			// The fetch size is threads times the refresh count, clamped between the default and
			// the max, e.g. 10×50=500 rises to 2000, 100×500=50000 drops to 40000, and 20×150=3000
			// stays 3000.
			count = count > maxCount ? maxCount : defaultRefreshCount > count ? defaultRefreshCount : count;
			String condition = "";
			// The NOT IN clause is added only for a non-empty exclusion list, since an empty IN
			// list is not valid SQL.
			if(jobsForExclusion.size() != 0){
				condition=" and JOB_ID not in ("+ convertToCommaSeparatedString(jobsForExclusion) +") ";
			}
			// QueryProvider builds the SQL from the named template. The loop relies on its column
			// order: job id, schedule id, task id, schema, transaction time, execution time, retry
			// schedule id, audit flag, user id, schedule name.
			String query = QueryProvider.get("com.zoho.scheduler.QueueManagerImpl.getNextJobList", tableName, time, condition, count,scheduleTableName);
			LOGGER.log(Level.FINE,"Refresh query is : "+query);
			connection = RelationalAPI.getInstance().getConnection();
			stmt = connection.createStatement();
			result =  stmt.executeQuery(query);
			while(result.next())
			{
				long jobID = result.getLong(1);
				long scheduleID=result.getLong(2);
				long taskID = result.getLong(3);
				long schema = result.getLong(4);
				int txnTime = result.getInt(5);

				long executionTime = result.getLong(6);

				// getObject is checked first because getLong turns SQL NULL into 0, so a missing
				// retry schedule stays null instead.
				Long retryScheduleID = result.getObject(7) == null ? null : (Long)result.getObject(7);
				boolean auditFlag = result.getBoolean(8);
				long userId = result.getLong(9);
				QueuedJob job = new QueuedJob(queue.getQueueID(),executionTime,jobID,scheduleID,taskID,schema,txnTime,retryScheduleID,auditFlag);
				job.setUserID(userId);
				// A schedule id of 0, which getLong also returns for NULL, is treated as no
				// schedule, so the name column is read only otherwise.
				if(scheduleID!=0){
					String scheduleName = result.getString(10);
					job.setRepetitionName(scheduleName);
				}
				// The task's class name is looked up once per fetched row through the job
				// execution helper.
				IJobExecutionHelper helper  = ProxyFactory.getInstance().getIJobExecutionHelper();
				String className = helper.getClassName(new Long(taskID));
				job.setClassName(className);
				list.add(job);	

			}



		}catch(Exception excp)
		{

			// On failure the jobs built before the error are returned instead of an exception; the
			// finally block below still closes the JDBC objects.
			LOGGER.log(Level.SEVERE,"Exception while fetching next job list from db for Queue - "+queue.getQueueName()+" - "+excp);
            return list;
		}finally {
            // Nested finally blocks make each close run even if an earlier close throws.
            try {
                if(result != null) {
                    result.close();
                }
            } finally {
                try {
                    if(stmt != null) {
                        stmt.close();
                    }
                } finally {
                    if(connection != null) {
                        connection.close();
                    }
                }
            }
        }
		return list;

	}

	
	@Override
	public Long getQueueID(String queueName,String serviceId) throws Exception
	{
		String tableName = "QueueDetails";
		Table table = new Table(tableName);
		SelectQuery query = new SelectQueryImpl(table);
		query.addSelectColumn(Column.getColumn(tableName,"QUEUE_ID"));
		Criteria c1 = new Criteria(Column.getColumn(tableName,"QUEUE_NAME"),queueName,QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn(tableName,"SERVICE_ID"),serviceId,QueryConstants.EQUAL);
		query.setCriteria(c1.and(c2));
		DataObject dobj = ((Persistence)BeanUtil.lookup("PurePersistenceLite")).get(query);
		// No row for the given name and service id pair raises an exception naming the pool.
		if(dobj.isEmpty()){
			throw new Exception(String.format("Thread pool '%s' does not exist",queueName));
		}
		return (Long)dobj.getFirstRow(tableName).get("QUEUE_ID");
	}

	
	@Override
	public String getQueueName(String queueID) throws Exception
	{
		String tableName = "QueueDetails";
		Table table = new Table(tableName);
		SelectQuery query = new SelectQueryImpl(table);
		query.addSelectColumn(Column.getColumn(tableName,"QUEUE_NAME"));
		query.addSelectColumn(Column.getColumn(tableName,"QUEUE_ID"));
		Criteria criteria=new Criteria(Column.getColumn(tableName,"QUEUE_ID"),queueID,QueryConstants.EQUAL);
		query.setCriteria(criteria);
		DataObject dobj = ((Persistence)BeanUtil.lookup("PurePersistenceLite")).get(query);
		return (String)dobj.getFirstRow(tableName).get("QUEUE_NAME");
	}

	//gets Queue List
	public List<Long> getQueueList() throws Exception{
		// Reads every QUEUE_ID in QueueDetails, with no filter by service id or active flag.
		SelectQuery sq = new SelectQueryImpl(new Table("QueueDetails"));
		sq.addSelectColumn(Column.getColumn("QueueDetails", "QUEUE_ID"));
		Persistence persistence =
				(Persistence) BeanUtil.lookup("PurePersistenceLite");
		DataObject dobj = persistence.get(sq);
		Iterator it = dobj.getRows("QueueDetails");
		List<Long> list = new ArrayList<Long>();
		while(it.hasNext()){
			Row row = (Row) it.next();
			Long queueID = (Long) row.get("QUEUE_ID");
			list.add(queueID);
		}
		return list;
	}

	
}
