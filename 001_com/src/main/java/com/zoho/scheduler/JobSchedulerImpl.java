/*
 * Stores, reads and changes scheduled jobs in the per-queue Jobs tables, along with the task rows
 * (class names) and schedule rows that jobs point to. Most table names are resolved through
 * TableNameHandler, so a call acts on whichever queue is current there; overloads that take queue
 * IDs or a service ID set each queue in turn and then call the single-queue overload. Submissions
 * collect new Jobs rows, and task rows for unknown class names, in one DataObject, persist them
 * with a single add, and then hand the earliest execution time to RefreshManager. Reads rebuild
 * OneTimeJob or RepetitiveJob objects depending on whether SCHEDULE_ID is set, while updates copy
 * only the fields recorded in each job's value store onto the stored rows. Bulk schema and status
 * changes run as plain SQL in batches of 10000 rows with one transaction per batch, and migrateJob
 * copies one class's rows between two queues' tables in a single transaction.
 */
package com.zoho.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sas.util.DBUtil;

import jakarta.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class JobSchedulerImpl implements IJobScheduler {

    private static final Logger LOGGER = Logger.getLogger(JobSchedulerImpl.class.getName());
    /**
     * Persistence service set by the constructor; every DataObject read, add, update and delete in
     * this class goes through it, while the batch and migration methods use raw JDBC connections.
     */
    private Persistence persistence = null;

    // Explicit projection of the Jobs table columns, shared by all queries on the Jobs table.
    private static final String[] JOBS_COLUMNS_WITHOUT_CF = {
            "JOB_ID", "SCHEDULE_ID", "TASK_ID", "SCHEMAID", "TRANSACTION_TIME",
            "SCHEDULED_TIME", "ADMIN_STATUS", "IS_COMMISIONED", "RETRY_SCHEDULE_ID",
            "AUDIT_FLAG", "USER_ID"
    };

    /**
     * Builds a DAL SelectQuery selecting the explicit Jobs column list against
     * {@code jobsTable}, optionally with the given criteria.
     */
    private static SelectQuery createJobsSelectQuery(String jobsTable, Criteria criteria) {
        // The column order in JOBS_COLUMNS_WITHOUT_CF is the same order as the numeric Row indexes
        // used throughout this class: 1 JOB_ID, 2 SCHEDULE_ID, 3 TASK_ID, 4 SCHEMAID, 5
        // TRANSACTION_TIME, 6 SCHEDULED_TIME, 7 ADMIN_STATUS, 8 IS_COMMISIONED, 9
        // RETRY_SCHEDULE_ID, 10 AUDIT_FLAG, 11 USER_ID.
        SelectQuery sq = new SelectQueryImpl(Table.getTable(jobsTable));
        for (String col : JOBS_COLUMNS_WITHOUT_CF) {
            sq.addSelectColumn(Column.getColumn(jobsTable, col));
        }
        // A null criteria leaves the query unfiltered, so it would return every row of the current
        // queue's Jobs table.
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        return sq;
    }

    /**
     * Adds the explicit Jobs column list to an existing SelectQuery.
     */
    private static void addJobsSelectColumns(SelectQuery sq, String jobsTable) {
        for (String col : JOBS_COLUMNS_WITHOUT_CF) {
            sq.addSelectColumn(Column.getColumn(jobsTable, col));
        }
    }

    JobSchedulerImpl() throws Exception {
            // The persistence bean is resolved by name through BeanUtil, and a failed lookup
            // surfaces as the constructor's exception, so no instance is created without a
            // persistence service.
            persistence = (Persistence) BeanUtil.lookup("PurePersistenceLite");
    }

    /**
     * Builds an unsaved task row that holds only CLASS_NAME at index 2; TASK_ID at index 1 is read
     * back from the row once persistence has added it, as addTask does.
     */
    private Row getNewTaskRow(String className) throws Exception {
        Row taskRow = new Row(TableNameHandler.getTableName("TaskEngine_Task"));
        taskRow.set(2, className);
        return taskRow;
    }

    /**
     * Returns the task row for the class name in the current queue's task table, or null when no
     * such row exists; both submit methods test for null to decide whether a new task row must be
     * created.
     */
    private Row getTaskRow(String className) throws Exception {
        String taskTable = TableNameHandler.getTableName("TaskEngine_Task");
        Criteria c = new Criteria(Column.getColumn(taskTable, "CLASS_NAME"), className, QueryConstants.EQUAL);
        DataObject taskDO = persistence.get(taskTable, c);
        return taskDO.getRow(taskTable);
    }

    /**
     * Adds the onetime job into persistance
     * 
     * @param otj a onetime job
     * @throws Exception if the persistance of job fails.
     */
    @Override
    public void submitOneTimeJob(OneTimeJob otj) throws Exception {
        // Wraps the single job in a one-element list so that single and bulk submissions share the
        // same row building and refresh notification.
        List list = new ArrayList(1);
        list.add(otj);
        submitOneTimeJob(list);
    }
    
    /**
     * Adds the list of onetime jobs into persistance
     * 
     * @param list a list of onetime job
     * @throws Exception if the persistance of job fails.
     */
    @Override
    public void submitOneTimeJob(List<OneTimeJob> list) throws Exception {
        // Job and task rows for the whole list are gathered into one DataObject and written by a
        // single persistence.add, so rows from one call are persisted together rather than one job
        // at a time.
        String jobsTable = TableNameHandler.getTableName("Jobs");
        DataObject jobDO = new WritableDataObject();
        // Holds the earliest requested execution time over the list; 0 means no time has been seen
        // yet, and it stays 0 for an empty list, which skips the refresh notification.
        long timeOfExecution = 0;
        long currentTime = System.currentTimeMillis();
        // Task rows are cached per class name for this call, so a task row added to jobDO earlier
        // in the same list is reused instead of being added again.
        Map<String, Row> classNameVsTaskRow = new HashMap<>();
        for(OneTimeJob otj : list)
        {
            Row jobRow = new Row(jobsTable);
            jobRow.set(1, otj.getJobID());
            Row taskRow = classNameVsTaskRow.get(otj.getClassName());
            if (taskRow == null) {
                // A class name not yet cached is looked up in the database first, and a new task
                // row is created and queued in jobDO only when that lookup finds nothing.
                taskRow = getTaskRow(otj.getClassName());
                if (taskRow == null) {
                    taskRow = getNewTaskRow(otj.getClassName());
                    jobDO.addRow(taskRow);
                }
                // Caching the row, whether found or new, means a second job with the same class in
                // this list neither repeats the lookup nor adds a duplicate task row.
                classNameVsTaskRow.put(otj.getClassName(), taskRow);
            }
            if(otj.getRetryRepetition() != null){
                // A retry repetition name is turned into its schedule ID through IRepetitionConfig
                // for the job's user and schema and stored at index 9 (RETRY_SCHEDULE_ID).
                jobRow.set(9, getScheduleID(otj.getRetryRepetition(),otj.getUserID(),otj.getSchema()));
            }
            // TASK_ID is copied from index 1 of the task row, which is the same row object that
            // goes into jobDO when the task is new, so job and task rows are added together by the
            // one add call.
            jobRow.set(3, taskRow.get(1));
            jobRow.set(4, otj.getSchema());
            jobRow.set(5, otj.getTransactionTimeout());
            // Times already in the past are moved up to the moment the method started; for
            // example, with currentTime 10000, a requested 8000 is stored as 10000 and a requested
            // 12000 is kept.
            long scheduledTime = otj.getTimeOfExecution() < currentTime ? currentTime : otj.getTimeOfExecution();
            jobRow.set(6, scheduledTime);
            jobRow.set(7, otj.getAdminStatus());
            jobRow.set(8, otj.getCommisionStatus());
            jobRow.set(10, otj.getAuditFlag());
            jobRow.set(11, otj.getUserID());
            jobDO.addRow(jobRow);
            // Keeps the minimum of the raw requested times, not the clamped ones; for requested
            // times 5000, 3000 and 7000 the value goes 5000, then 3000, and stays 3000.
            timeOfExecution = timeOfExecution == 0 ? otj.getTimeOfExecution() : (timeOfExecution > otj.getTimeOfExecution() ? otj
                .getTimeOfExecution() : timeOfExecution);
        }
        // One add persists every queued task row and job row for the list.
        persistence.add(jobDO);
        if(timeOfExecution != 0)
        {
            // RefreshManager is given the current queue ID and the earliest time seen, and decides
            // whether the queue must be refreshed.
            RefreshManager.checkAndNotifyRefresh(TableNameHandler.getQueueID(), timeOfExecution);
        }
    }

    /**
     * Adds the repetitive job into persistance
     * 
     * @param rj a repetitive job
     * @throws Exception if the persistance of job fails.
     */
    @Override
    public void submitRepetitiveJob(RepetitiveJob rj) throws Exception {
        // Delegates to the list form with a one-element list.
        List list = new ArrayList(1);
        list.add(rj);
        submitRepetitiveJob(list);
    }
    
    /**
     * Resolves a repetition by name for the given user and schema through a fresh
     * RepetitionConfigImpl, unlike getScheduleID, which goes through the proxy's
     * IRepetitionConfig.
     */
    Repetition getRepetition(String repetitionName, long userID, long schemaID) throws Exception {
        RepetitionConfigImpl repConfigImpl = new RepetitionConfigImpl();
        return repConfigImpl.getRepetition(repetitionName, userID, schemaID);
    }

    /**
     * Adds the list of repetitive jobs into persistance
     * 
     * @param list a list of repetitive job
     * @throws Exception if the persistance of job fails.
     */
    @Override
    public void submitRepetitiveJob(List<RepetitiveJob> list) throws Exception {
        // Works like the one-time submit but also resolves the repetition and the retry repetition
        // of each job, and computes the first run time from the repetition when no explicit time
        // is given.
        String jobsTable = TableNameHandler.getTableName("Jobs");
        DataObject jobDO = new WritableDataObject();
        long timeOfExecution = 0;
        long currentTime = System.currentTimeMillis();
        // Caches Repetition objects by name for this call; main and retry repetitions share the
        // map, so a name used in both roles is resolved only once.
        Map<String, Repetition> scheduleNameVsObject = new HashMap<>();
        // Caches task IDs by class name for this call, so repeated class names cost one lookup and
        // at most one new task row.
        Map<String, Object> taskNameVsId = new HashMap<>();

        for(RepetitiveJob rj : list)
        {
            Row jobRow = new Row(jobsTable);
            jobRow.set(1, rj.getJobID());
            String className = rj.getClassName();
            Object taskId = taskNameVsId.get(className);
            if (taskId == null) {
                Row taskRow = getTaskRow(className);
                if(taskRow == null)
                {
                    taskRow = getNewTaskRow(className);
                    jobDO.addRow(taskRow);
                }
                // Reading TASK_ID by name gives the same column that the one-time submit reads
                // through index 1.
                taskId = taskRow.get("TASK_ID");
                taskNameVsId.put(className, taskId);
            }
            jobRow.set("TASK_ID", taskId);
            if(rj.getRepetition() != null)
            {
                if(!scheduleNameVsObject.containsKey(rj.getRepetition()))
                {
                    Repetition rep = getRepetition(rj.getRepetition(), rj.getUserID(), rj.getSchema());
                    scheduleNameVsObject.put(rj.getRepetition(), rep);
                }
                Repetition rep = scheduleNameVsObject.get(rj.getRepetition());
                // SCHEDULE_ID (index 2) comes from the cached Repetition; a job without a
                // repetition name leaves it unset.
                jobRow.set(2, rep.getScheduleID());
            }

            if(rj.getRetryRepetition() != null)
            {
                if(!scheduleNameVsObject.containsKey(rj.getRetryRepetition()))
                {
                    Repetition rep = getRepetition(rj.getRetryRepetition(), rj.getUserID(), rj.getSchema());
                    scheduleNameVsObject.put(rj.getRetryRepetition(), rep);
                }
                Repetition rep = scheduleNameVsObject.get(rj.getRetryRepetition());
                // RETRY_SCHEDULE_ID (index 9) is filled in the same way from the retry repetition.
                jobRow.set(9, rep.getScheduleID());
            }

            jobRow.set(4, rj.getSchema());
            jobRow.set(5, rj.getTransactionTimeout());
            // Looked up again here because the first run time below needs the main repetition; it
            // is null when the job has no repetition name.
            Repetition rep = scheduleNameVsObject.get(rj.getRepetition());
            // An explicit time is used unless it is 0 or -1, which both mean the first run time of
            // the repetition should be computed by Rescheduler.getFirstScheduleTime.
            long scheduledTime = rj.getTimeOfExecution() != 0 && rj.getTimeOfExecution() != -1 ? rj.getTimeOfExecution() : Rescheduler.getFirstScheduleTime(rep);
            // The result is then moved up to currentTime if it is already past, whether it was
            // given or computed.
            if(scheduledTime < currentTime)
                scheduledTime = currentTime;
            jobRow.set(6, scheduledTime);
            jobRow.set(7, rj.getAdminStatus());
            jobRow.set(8, rj.getCommisionStatus());
            jobRow.set(10, rj.getAuditFlag());
            jobRow.set(11, rj.getUserID());
            jobDO.addRow(jobRow);
            // Unlike the one-time submit, the earliest time here is taken from the clamped
            // scheduledTime; for clamped times 10000 and 15000 the refresh is notified with 10000.
            timeOfExecution = timeOfExecution == 0 ? scheduledTime : (timeOfExecution > scheduledTime ? scheduledTime : timeOfExecution);
        }
        persistence.add(jobDO);
        if(timeOfExecution != 0)
        {
            RefreshManager.checkAndNotifyRefresh(TableNameHandler.getQueueID(), timeOfExecution);
        }
    }

    /**
     * Resolves a task ID through IJobExecutionHelper; when no task exists, addIfNotExists decides
     * between creating one through addTask and returning null.
     */
    private Long getTaskID(String className, boolean addIfNotExists) throws Exception {
        IJobExecutionHelper helper = ProxyFactory.getInstance().getIJobExecutionHelper();
        Long taskID = helper.getTaskID(className);
        if(taskID == null)
        {
            return addIfNotExists ? addTask(className) : null;
        }
        return taskID;
    }

    /**
     * Persists a new task row for the class name on its own and returns the TASK_ID read back from
     * index 1 of that row after the add.
     */
    private Long addTask(String className) throws Exception {
        DataObject data = new WritableDataObject();
        data.addRow(getNewTaskRow(className));
        persistence.add(data);
        return (Long) data.getRow(TableNameHandler.getTableName("TaskEngine_Task")).get(1);
    }

    /**
     * Update the onetime job into persistance
     *
     * @param otj a onetime job
     * @throws Exception if the persistance of job fails.
     */
    @Override
    public void updateOneTimeJob(OneTimeJob otj) throws Exception {
        // Delegates to the list form with a one-element list.
        List<OneTimeJob> otjs = new ArrayList<>(1);
        otjs.add(otj);
        updateOneTimeJob(otjs);
    }

    /**
     * Resolves the schedule ID of a repetition name for a user and schema through the proxy's
     * IRepetitionConfig.
     */
    private Long getScheduleID(String scheduleName, long userID, long schemaID) throws Exception {
        IRepetitionConfig repConfig = ProxyFactory.getInstance().getIRepetitionConfig();
        return repConfig.getScheduleID(scheduleName, userID, schemaID);
    }


    /**
     * Update the repetitive job into persistance
     *
     * @param job a repetitive job
     * @throws Exception if the persistance of job fails.
     */
    @Override
    public void updateRepetitiveJob(RepetitiveJob job) throws Exception {
        // Delegates to the list form with a one-element list.
        List<RepetitiveJob> jobs = new ArrayList<>();
        jobs.add(job);
        updateRepetitiveJob(jobs);
    }

    /**
     * Sets rj's next run time when a job is being enabled without an explicit time. The stored job
     * is read first because rj may carry only changed fields, and its SCHEDULE_ID selects the
     * repetition.
     */
    private void setNextTimeForJob(RepetitiveJob rj) throws Exception {
        RepetitiveJob job = fetchRepetitiveJob(rj.getJobID(), rj.getSchema());
        Repetition rep = ProxyFactory.getInstance().getIRepetitionConfig().getRepetition(job.getScheduleID());
        long currentTime = System.currentTimeMillis();
        if(rep instanceof CalendarRepetition)
        {
            // For a calendar repetition the next occurrence comes from Rescheduler; a result of -1
            // returns early and leaves rj's time untouched.
            long nextScheduleTime = Rescheduler.getNextExecutionTime((CalendarRepetition)rep, -1);
            if(nextScheduleTime == -1)
                return;
            rj.setTimeOfExecution(nextScheduleTime);
        }
        else if( rep instanceof PeriodicRepetition && job.getTimeOfExecution() < currentTime)
        {
            // For a periodic repetition the time moves to now only when the stored time is already
            // past; a future stored time is left as it is.
            rj.setTimeOfExecution(currentTime);
        }
    }

    /**
     * Deletes the job with the ID.
     * 
     * @param jobID
     * 
     * @throws Exception if the job is not deleted properly.
     */
    @Override
    public void delete(long jobID, long schemaID) throws Exception {
        // The SCHEMAID condition limits the delete to the given schema, so a matching JOB_ID under
        // another schema is not removed.
        String jobsTable = TableNameHandler.getTableName("Jobs");
        Criteria c = new Criteria(Column.getColumn(jobsTable, "JOB_ID"), jobID, QueryConstants.EQUAL);
        Criteria c1 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
        Criteria criteria = c.and(c1);
        persistence.delete(criteria);
    }

    @Override
    public void delete(List<Long> jobIDs, long schemaID) throws Exception {
        String jobsTable = TableNameHandler.getTableName("Jobs");
        // Deletes every listed job ID that belongs to the given schema in a single statement; IDs
        // under other schemas are left alone.
        Criteria c = new Criteria(Column.getColumn(jobsTable, "JOB_ID"), jobIDs.toArray(), QueryConstants.IN);
        Criteria c1 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
        Criteria criteria = c.and(c1);
        persistence.delete(criteria);
    }

    /**
     * Fills the shared Job fields from a Jobs row by numeric index and then runs one more query on
     * the task table to get the class name (index 2), so each call costs an extra query.
     */
    void setJobAttributes(Job job, Row jobRow) throws Exception {
            job.setTaskID((Long) jobRow.get(3));
            job.setAdminStatus((Boolean) jobRow.get(7));
            job.setAuditFlag((Boolean) jobRow.get(10));
            job.setSchema((Long) jobRow.get(4));
            job.setUserID((Long) jobRow.get(11));
            job.setTransactionTimeout((Integer) jobRow.get(5));
            String taskTable = TableNameHandler.getTableName("TaskEngine_Task");
            DataObject taskDO = persistence.get(taskTable,
                new Criteria(Column.getColumn(taskTable, "TASK_ID"), job.getTaskID(), QueryConstants.EQUAL));
            job.setClassName((String) taskDO.getRow(taskTable).get(2));
    }
    
    OneTimeJob getOneTimeJob(Row jobRow) throws Exception {
        // A row with a SCHEDULE_ID belongs to a repetitive job, so it is refused here rather than
        // turned into a one-time job.
        if(jobRow.get("SCHEDULE_ID") != null)
        {
            throw new Exception("The job [ "+jobRow.get("JOB_ID")+" ] is not a onetime job ");
        }
        OneTimeJob job = new OneTimeJob((Long)jobRow.get(1));
        setJobAttributes(job, jobRow);
        job.setTimeOfExecution((Long)jobRow.get(6));
        return job;
    }

    RepetitiveJob getRepetitiveJob(Row jobRow) throws Exception {
        // A row without a SCHEDULE_ID is a one-time job and is refused here.
        if(jobRow.get("SCHEDULE_ID") == null)
        {
            throw new Exception("The job [ "+jobRow.get("JOB_ID")+" ] is not a repetitive job ");
        }
        IRepetitionConfig config = ProxyFactory.getInstance().getIRepetitionConfig();
        RepetitiveJob job = new RepetitiveJob((Long)jobRow.get(1));
        setJobAttributes(job, jobRow);
        job.setTimeOfExecution((Long)jobRow.get(6));
        job.setScheduleID((Long)jobRow.get(2));
        // Schedule and retry schedule names are read back from IRepetitionConfig by ID, because
        // the Jobs row stores only the IDs.
        job.setRepetition(config.getScheduleName((Long) jobRow.get(2)));
        if(jobRow.get("RETRY_SCHEDULE_ID") != null)
        {
            job.setRetryScheduleID((Long)jobRow.get("RETRY_SCHEDULE_ID"));
            job.setRetryRepetition(config.getScheduleName((Long) jobRow.get(9)));
        }
        // Clearing changedValues after all the setters have run returns a job with no pending
        // changes recorded from its own construction.
        job.valueStore.changedValues.clear();
        return job;
    }

    /**
     *
     * @param jobID
     *          Id of the job which need to be fetched.
     *
     * @param schemaID schema id
     *
     * @return
     *          instance of the one-time job
     *
     * @throws Exception if the job is not found
     *
     */
    @Override
    public OneTimeJob fetchOneTimeJob(long jobID, long schemaID) throws Exception {
        // Looks up a job by ID within a schema; a missing row throws, and a row that turns out to
        // be repetitive throws from getOneTimeJob.
        String jobsTable = TableNameHandler.getTableName("Jobs");
        Criteria criteria1 = new Criteria(Column.getColumn(jobsTable, "JOB_ID"), jobID, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
        Criteria criteria = criteria1.and(criteria2);
        DataObject jobDO = persistence.get(createJobsSelectQuery(jobsTable, criteria));
        Row jobRow = jobDO.getRow(jobsTable);
        if(jobRow == null) {
            throw new Exception("No job with job id [ "+jobID+" ] is present");
        }
        return getOneTimeJob(jobRow);
    }

    /**
     *
     * @param jobID
     *          Id of the job.
     *
     * @param schemaID schema id
     *
     * @return
     *          instance of the repetitive job
     *
     * @throws Exception if the job is not found
     */
    @Override
    public RepetitiveJob fetchRepetitiveJob(long jobID, long schemaID) throws Exception {
        // Same lookup as fetchOneTimeJob, but it logs the resolved table name at FINE before
        // throwing for a missing job, and it rejects one-time rows through getRepetitiveJob.
        String jobsTable = TableNameHandler.getTableName("Jobs");
        Criteria criteria1 = new Criteria(Column.getColumn(jobsTable, "JOB_ID"), jobID, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
        Criteria criteria = criteria1.and(criteria2);
        DataObject jobDO = persistence.get(createJobsSelectQuery(jobsTable, criteria));
        Row jobRow = jobDO.getRow(jobsTable);
        if(jobRow == null)
        {
            LOGGER.log(Level.FINE,"Job id is : "+jobID+" table name is : "+jobsTable);
            throw new Exception("No job with job id [ "+jobID+" ] is present");
        }
        return getRepetitiveJob(jobRow);
    }

    /**
     *
     * @param jobID
     *          Id of the job.
     *
     * @param schemaID schema id
     *
     *
     */
    @Override
    public Job fetchJob(long jobID, long schemaID) throws Exception {
        String jobsTable = TableNameHandler.getTableName("Jobs");
        Criteria criteria1 = new Criteria(Column.getColumn(jobsTable, "JOB_ID"), jobID, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
        Criteria criteria = criteria1.and(criteria2);
        DataObject jobDO = persistence.get(createJobsSelectQuery(jobsTable, criteria));
        Row jobRow = jobDO.getRow(jobsTable);
        if(jobRow == null) {
            throw new Exception("No job with job id [ "+jobID+" ] is present");
        }
        // The job type is chosen by SCHEDULE_ID at index 2: set gives a RepetitiveJob and null
        // gives a OneTimeJob.
        if(jobRow.get(2) != null)
            return getRepetitiveJob(jobRow);
        else
            return getOneTimeJob(jobRow);
    }

    /**
     *
     * @param schemaID Id of the schema which needs to be checked if a job is present	
     * @return
     * 			<code>true</code> if the <code>schemaID</code> is available in the database	
     * 			<code>false</code> otherwise
     * @throws Exception
     */
    @Override
    public boolean isSchemaJobPresent(Long schemaID) throws Exception {
        // Checks only jobs whose USER_ID is 1; jobs of other users in the same schema do not make
        // this return true.
        boolean isSchemaJobPresent = false;
        String jobsTable = TableNameHandler.getTableName("Jobs");
        Criteria criteria1 = new Criteria(Column.getColumn(jobsTable, "USER_ID"), new Long(1L), QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
        Criteria criteria = criteria1.and(criteria2);

        SelectQuery sq = new SelectQueryImpl(Table.getTable(jobsTable));
        sq.addSelectColumn(Column.getColumn(jobsTable, "JOB_ID"));

        sq.setCriteria(criteria);

        // The range stops after one row, since one JOB_ID is enough to answer the question.
        Range range = new Range(1, 1);
        sq.setRange(range);

        DataObject dobj = persistence.get(sq);

        // The returned DataObject contains the Jobs table only when at least one row matched.
        if (dobj.containsTable(jobsTable)) {
            isSchemaJobPresent = true;
        }
        return isSchemaJobPresent;
    }

    /**
     *
     * @param sqid   User Id
     * @param schemaID  Schema Id
     * @throws Exception
     */
    @Override
    public void deleteJobsForAccount(long sqid, long schemaID) throws Exception {
        // Deletes every job of one user in one schema in the current queue only; the queue-list
        // overload below repeats this per queue.
        String tableName = TableNameHandler.getTableName("Jobs");
        Criteria criteria1 = new Criteria(Column.getColumn(tableName, "USER_ID"), new Long(sqid), QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(tableName, "SCHEMAID"), new Long(schemaID), QueryConstants.EQUAL);
        Criteria criteria = criteria1.and(criteria2);
        persistence.delete(criteria);
    }

    /**
     * this method is used to update the commission status of jobs for an account
     * @param sqid User Id.
     * @param schemaID Schema Id.
     * @param status Commission Status.
     * @throws Exception If the updation fails.
     */
    @Override
    public void updateJobsCommisionStatusForAccount(long sqid, long schemaID, Integer status) throws Exception {
        // Only a status of exactly 1 means commissioned and any other value means not
        // commissioned; a null status throws a NullPointerException when it is unboxed.
        Boolean commisionStatus = status == 1 ? true : false;
        String tableName = TableNameHandler.getTableName("Jobs");
        UpdateQuery uq = new UpdateQueryImpl(tableName);
        uq.setUpdateColumn("IS_COMMISIONED", commisionStatus);
        Criteria criteria1 = new Criteria(Column.getColumn(tableName, "USER_ID"), new Long(sqid), QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(tableName, "SCHEMAID"), new Long(schemaID), QueryConstants.EQUAL);
        Criteria criteria = criteria1.and(criteria2);
        uq.setCriteria(criteria);
        // The update query is logged at FINE before it runs.
        LOGGER.log(Level.FINE, "Update commision status : " + uq.toString());
        persistence.update(uq);
    }

    /**
     * Returns the job set for the particular repetitionName for the user
     * @param scheduleName Schedule name
     * @param sqid User ID
     * @param schemaID Schema ID
     * @return {@code Job} for the {@code repetitionName}
     * @throws Exception If the job is not fetched properly.
     */
    @Override
    public Job fetchJob(String scheduleName, long sqid, long schemaID) throws Exception {
        // Finds the single job of a user and schema whose schedule has the given name, joining
        // Jobs to Schedule on SCHEDULE_ID.
        String jobTableName = TableNameHandler.getTableName("Jobs");
        String scheduleTable = TableNameHandler.getTableName("Schedule");
        Criteria criteria1 = new Criteria(Column.getColumn(jobTableName, "USER_ID"), new Long(sqid), QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(jobTableName, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
        Criteria criteria3 = new Criteria(Column.getColumn(scheduleTable, "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);

        Criteria criteria = criteria1.and(criteria2).and(criteria3);

        SelectQuery sq = createJobsSelectQuery(jobTableName, criteria);
        sq.addSelectColumn(Column.getColumn(scheduleTable, "*"));

        // The inner join leaves out one-time jobs, because they have no SCHEDULE_ID to match.
        Join joinSchedule = new Join(jobTableName, scheduleTable,
                new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" },
                Join.INNER_JOIN);
        sq.addJoin(joinSchedule);

        // At most two rows are fetched, which is enough to tell one match from several without
        // loading them all.
        Range range = new Range(1, 2);
        sq.setRange(range);

        DataObject dobj = persistence.get(sq);
        // Two rows mean the name is ambiguous, so an exception is thrown instead of picking one.
        if (dobj.size(jobTableName) > 1) {
            throw new Exception(
                    "There is more than one job for repetition name [ " + scheduleName + " ]");
        }
        Row jobRow = dobj.getRow(jobTableName);
        if (jobRow == null) {
            throw new Exception("There is no job for repetition name [ " + scheduleName + " ]");
        }
        return getRepetitiveJob(jobRow);
    }

    /**
     * Recomputes the scheduled time of all enabled and commissioned jobs that
     * use the given repetition.
     *
     * @throws Exception
     */
    @Override
    public void resetScheduleTimeForAllJobs(Repetition r) throws Exception {
        // Every matching job gets the same new SCHEDULED_TIME, computed once from r rather than
        // from each row's own state; only jobs that are enabled (ADMIN_STATUS) and commissioned
        // are touched.
        String scheduleTable = TableNameHandler.getTableName("Schedule");
        String jobsTable = TableNameHandler.getTableName("Jobs");
        Criteria c = new Criteria(Column.getColumn(scheduleTable, "SCHEDULE_NAME"), r.getRepetitionName(),
                QueryConstants.EQUAL);
        // The schedule is matched by name, user and schema of r, so a schedule with the same name
        // under another user or schema is not affected.
        c = c.and(new Criteria(Column.getColumn(scheduleTable, "USER_ID"), r.getUserID(), QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn(scheduleTable, "SCHEMAID"), r.getSchemaID(), QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn(jobsTable, "ADMIN_STATUS"), Boolean.TRUE, QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn(jobsTable, "IS_COMMISIONED"), Boolean.TRUE, QueryConstants.EQUAL));
        SelectQuery sq = createJobsSelectQuery(jobsTable, c);
        sq.addJoin(new Join(jobsTable, scheduleTable, new String[]{"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn(scheduleTable, "*"));
        DataObject jobsDO = persistence.get(sq);
        Iterator<Row> iterator = jobsDO.getRows(jobsTable);
        while (iterator.hasNext()) {
            Row jobRow = iterator.next();
            // A PeriodicRepetition uses the periodic Rescheduler overload, and any other
            // Repetition is cast to CalendarRepetition.
            if (r instanceof PeriodicRepetition) {
                jobRow.set(6, Rescheduler.getNextExecutionTime((PeriodicRepetition) r, -1));
            } else {
                jobRow.set(6, Rescheduler.getNextExecutionTime((CalendarRepetition) r, -1));
            }
            // Each changed row is marked updated in the DataObject, and a single
            // persistence.update after the loop writes them all.
            jobsDO.updateRow(jobRow);
        }
        persistence.update(jobsDO);
    }

    /**
     *
     * @param userID userID whose schemaID needs to be updated
     * @param oldSchemaID oldschemaID
     * @param newSchemaID newSchemaID
     * @throws Exception
     */
    @Override
    public void updateSchemaIDForUser(Long userID, Long oldSchemaID, Long newSchemaID, long serviceID) throws Exception {
        // Runs the single-queue update once for each queue of the service, setting the queue on
        // TableNameHandler before each call so the Jobs table resolved inside belongs to that
        // queue.
        List queueIDs = getQueueIDsForService(serviceID);

        for (Iterator itr = queueIDs.iterator(); itr.hasNext();) {
            Long queueID = (Long) itr.next();
            TableNameHandler.set(queueID);
            updateSchemaIDForUser(userID, oldSchemaID, newSchemaID);
        }
    }


    /**
     *
     * @param oldSchemaID oldschemaID
     * @param newSchemaID newSchemaID
     * @throws Exception
     */
    @Override
    public void updateSchemaID(Long oldSchemaID, Long newSchemaID, long serviceID) throws Exception {
        // Same per-queue loop as above, but moves all jobs of the old schema regardless of user.
        List queueIDs = getQueueIDsForService(serviceID);

        for (Iterator itr = queueIDs.iterator(); itr.hasNext();) {
            Long queueID = (Long) itr.next();
            TableNameHandler.set(queueID);
            updateSchemaID(oldSchemaID, newSchemaID);
        }
    }


    /**
     *
     * @param userID userID whose schemaID needs to be updated
     * @param oldSchemaID oldschemaID
     * @param newSchemaID newSchemaID
     * @throws Exception
     */
    @Override
    public void updateSchemaIDForUser(Long userID, Long oldSchemaID, Long newSchemaID) throws Exception {
        // Moves one user's jobs from the old schema to the new one with a single UPDATE in the
        // current queue.
        String tableName = TableNameHandler.getTableName("Jobs");
        UpdateQuery uq = new UpdateQueryImpl(tableName);
        Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_ID"), userID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SCHEMAID"), oldSchemaID, QueryConstants.EQUAL));
        uq.setCriteria(criteria);
        uq.setUpdateColumn("SCHEMAID", newSchemaID);
        persistence.update(uq);
    }


    /**
     *
     * @param oldSchemaID oldschemaID
     * @param newSchemaID newSchemaID
     * @throws Exception
     */
    @Override
    public void updateSchemaID(Long oldSchemaID, Long newSchemaID) throws Exception {
        // Moves every job of the old schema to the new one in the current queue, for all users,
        // with one UPDATE.
        String tableName = TableNameHandler.getTableName("Jobs");
        UpdateQuery uq = new UpdateQueryImpl(tableName);
        Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEMAID"), oldSchemaID, QueryConstants.EQUAL);
        uq.setCriteria(criteria);
        uq.setUpdateColumn("SCHEMAID", newSchemaID);
        persistence.update(uq);
    }

    /**
     * this method is used to update the commission status of jobs for an schema
     * @param schemaID Schema Id.
     * @param status Commission Status.
     * @throws Exception If the updation fails.
     */
    @Override
    public void updateJobsCommisionStatusForSchema(long schemaID, Integer status) throws Exception {
        // Sets IS_COMMISIONED for all jobs of a schema in the current queue; as in the account
        // variant, only status 1 means true.
        Boolean commisionStatus = status == 1 ? true : false;
        String tableName = TableNameHandler.getTableName("Jobs");
        UpdateQuery uq = new UpdateQueryImpl(tableName);
        uq.setUpdateColumn("IS_COMMISIONED", commisionStatus);
        Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEMAID"), new Long(schemaID), QueryConstants.EQUAL);
        uq.setCriteria(criteria);
        LOGGER.log(Level.FINE, "Update commision status : " + uq.toString());
        persistence.update(uq);
    }


    @Override
    public void updateJobsCommisionStatusForSchema(long schemaID, boolean isCommisionedStatus, String className) throws Exception {
        // Limits the update to jobs of one class name, for USER_ID 1 in the given schema.
        String jobsTableName = TableNameHandler.getTableName("Jobs");
        UpdateQuery uq = new UpdateQueryImpl(jobsTableName);
        uq.setUpdateColumn("IS_COMMISIONED", isCommisionedStatus);

        // The task IDs of the class are collected first and then used in an IN condition on
        // TASK_ID.
        List<Long> taskIDs = fetchTaskIDsForName(className);
        Criteria c1 = new Criteria(Column.getColumn(jobsTableName,"TASK_ID"), taskIDs.toArray(), QueryConstants.IN);
        c1 = c1.and(new Criteria(Column.getColumn(jobsTableName,"SCHEMAID"), schemaID, QueryConstants.EQUAL));
        c1 = c1.and(new Criteria(Column.getColumn(jobsTableName,"USER_ID"), Integer.valueOf(1), QueryConstants.EQUAL));
        uq.setCriteria(c1);
        persistence.update(uq);
    }

    /**
     * Reads every TASK_ID and CLASS_NAME row of the current queue's task table and then filters by
     * class name in memory through the DataObject, returning the matching TASK_IDs from index 1.
     */
    List<Long> fetchTaskIDsForName(String className) throws Exception {
        List<Long> taskIDs = new ArrayList<>();
        String taskEngineTaskTableName = TableNameHandler.getTableName("TaskEngine_Task");

        SelectQuery sq = new SelectQueryImpl(Table.getTable(taskEngineTaskTableName));
        sq.addSelectColumn(Column.getColumn(taskEngineTaskTableName, "TASK_ID"));
        sq.addSelectColumn(Column.getColumn(taskEngineTaskTableName, "CLASS_NAME"));

        DataObject dObj = persistence.get(sq);

        Criteria c = new Criteria(Column.getColumn(taskEngineTaskTableName, "CLASS_NAME"), className, QueryConstants.EQUAL);

        Iterator it = dObj.getRows(taskEngineTaskTableName, c);

        while(it.hasNext()) {
            Row row = (Row)it.next();
            taskIDs.add((Long)row.get(1));
        }
        return taskIDs;
    }


    @Override
    public void updateJobsCommisionStatusForAccount(long sqid, long schemaID, List<Long> queueIDs, Integer isCommisionStatus) throws Exception {
        // Sets each queue on TableNameHandler and runs the single-queue account update for it.
        Iterator itr = queueIDs.iterator();
        while (itr.hasNext()) {
            Long queueID = (Long) itr.next();
            TableNameHandler.set(queueID);
            updateJobsCommisionStatusForAccount(sqid, schemaID, isCommisionStatus);
        }
    }

    @Override
    public void updateJobsCommisionStatusForSchema(long schemaID, List<Long> queueIDs, Integer isCommisionStatus) throws Exception {
        // Sets each queue on TableNameHandler and runs the single-queue schema update for it.
        Iterator itr = queueIDs.iterator();
        while (itr.hasNext()) {
            Long queueID = (Long) itr.next();
            TableNameHandler.set(queueID);
            updateJobsCommisionStatusForSchema(schemaID, isCommisionStatus);
        }
    }

    /**
     * Update repetitive job into persistance
     *
     * @param rjs list of repetitive jobs
     * @throws Exception if the persistance of job fails.
     */
    @Override
    public void updateRepetitiveJob(List<RepetitiveJob> rjs) throws Exception {
        // Updates stored repetitive jobs with only the fields recorded in each job's value store.
        // The schema and user of the first job are used to resolve names and to filter the stored
        // rows for the whole list, and an empty list throws from get(0).
        Map<Long,RepetitiveJob> jobIDvsJob = new HashMap<>();
        Object[] jobIds = null;
        Long schemaId = rjs.get(0).getSchema();
        Long userId = rjs.get(0).getUserID();
        for (Iterator itr = rjs.iterator(); itr.hasNext(); ) {
            RepetitiveJob r  =  (RepetitiveJob)itr.next();
            // A changed class name is turned into a TASK_ID, and a new task is created when the
            // class is unknown in this queue.
            if(r.valueStore.values.keySet().contains("CLASS_NAME"))
                r.setTaskID(getTaskID(r.getClassName(), true));
    
            // Changed schedule and retry schedule names are turned into IDs under the first job's
            // user and schema.
            if(r.valueStore.values.keySet().contains("SCHEDULE_NAME"))
                r.setScheduleID(getScheduleID(r.getRepetition(),userId,schemaId));
    
            if(r.valueStore.values.keySet().contains("RETRY_SCHEDULE_NAME"))
                r.setRetryScheduleID(getScheduleID(r.getRetryRepetition(),userId,schemaId));

            // ADMIN_STATUS counts as enabling only when the caller set it in this update and its
            // value is true.
            boolean isAdminStatusEnabled = r.valueStore.values.keySet().contains("ADMIN_STATUS") ? (boolean)r.valueStore.values.get("ADMIN_STATUS") : false;
            // When enabling without a new time, the next run time is derived from the job's
            // repetition through setNextTimeForJob.
            if(isAdminStatusEnabled && !r.valueStore.values.keySet().contains("SCHEDULED_TIME")) {
                setNextTimeForJob(r);
            } else if(isAdminStatusEnabled && (r.valueStore.values.keySet().contains("SCHEDULED_TIME") && r.getTimeOfExecution() < System.currentTimeMillis())) {
                r.setTimeOfExecution(System.currentTimeMillis());
            }
            Long jobId = r.getJobID();
            // Keyed by job ID, so when the same ID appears twice in the list only the later job is
            // applied.
            jobIDvsJob.put(jobId, r);
        }
        jobIds = jobIDvsJob.keySet().toArray();
        String jobsTable = TableNameHandler.getTableName("Jobs");
        // The rows are loaded with JOB_ID, SCHEMAID and USER_ID conditions, so listed jobs stored
        // under a different schema or user are not found and not changed.
        Criteria cr1 = new Criteria(Column.getColumn(jobsTable, "JOB_ID"), jobIds, QueryConstants.IN);
        Criteria cr2 = cr1.and(new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaId, QueryConstants.EQUAL));
        Criteria cr = cr2.and(new Criteria(Column.getColumn(jobsTable, "USER_ID"), userId, QueryConstants.EQUAL));
        SelectQuery sq = createJobsSelectQuery(jobsTable, cr);
        DataObject dob = persistence.get(sq);
        Iterator rows = dob.getRows(jobsTable);
        while(rows.hasNext()) {
            Row row = (Row)rows.next();
            Long jobid = (Long)row.get("JOB_ID");
            RepetitiveJob re = jobIDvsJob.get(jobid);
            // Removing keys through this key set view also removes them from the job's value
            // store; these name-type keys and USER_ID are not written back as Jobs columns.
            Set<String> modifiedKeys = re.valueStore.values.keySet();
            modifiedKeys.remove("CLASS_NAME");
            modifiedKeys.remove("SCHEDULE_NAME");
            modifiedKeys.remove("RETRY_SCHEDULE_NAME");
            modifiedKeys.remove("USER_ID");
            // Every remaining key is used directly as a Jobs column name; a row is marked updated
            // only when at least one such key remains.
            if(modifiedKeys.size() > 0) {
                for (String key: modifiedKeys) {
                    row.set(key, re.valueStore.values.get(key));
                }
                dob.updateRow(row);
            }
        }
        // A single persistence.update writes all changed rows of the list.
        persistence.update(dob);
    }

    /**
     * Update onetime job into persistance
     *
     * @param otjs list of onetime jobs
     * @throws Exception if the persistance of job fails.
     */
    @Override
    public void updateOneTimeJob(List<OneTimeJob> otjs) throws Exception {
        // Same field-wise update as the repetitive version, minus schedule names; the first job's
        // schema and user again apply to the whole list, and an empty list throws from get(0).
        Map<Long,OneTimeJob> jobIDvsJob = new HashMap<>();
        Object[] jobIds = null;
        Long schemaId = otjs.get(0).getSchema();
        Long userId = otjs.get(0).getUserID();
        for (Iterator itr = otjs.iterator(); itr.hasNext(); ) {
            OneTimeJob otj  =  (OneTimeJob)itr.next();
            // A changed class name becomes a TASK_ID, and a missing task is created on the spot.
            if(otj.valueStore.values.containsKey("CLASS_NAME"))
                otj.setTaskID(getTaskID(otj.getClassName(), true));
    
                
            // A changed retry repetition name becomes a RETRY_SCHEDULE_ID under the first job's
            // user and schema.
            if (otj.valueStore.values.keySet().contains("RETRY_SCHEDULE_NAME")) {
                otj.setRetryScheduleID(getScheduleID(otj.getRetryRepetition(), userId, schemaId));
            }
    
            boolean isAdminStatusEnabled = otj.valueStore.values.keySet().contains("ADMIN_STATUS") ? (boolean)otj.valueStore.values.get("ADMIN_STATUS") : false;
            // The stored job is fetched to compare its current time below; this also throws when
            // the job is missing from the schema or is repetitive.
            OneTimeJob job = fetchOneTimeJob(otj.getJobID(), schemaId);
             // When enabling, the time becomes now if the new time, or the stored time when no new
             // time is given, is in the past. For example, a stored time an hour ago plus a new
             // time an hour ahead keeps the new time.
             if(
                isAdminStatusEnabled && 
                    (otj.valueStore.values.keySet().contains("SCHEDULED_TIME") ? otj.getTimeOfExecution() < System.currentTimeMillis()
                        :
                     job.getTimeOfExecution() < System.currentTimeMillis())
                 ){
                otj.setTimeOfExecution(System.currentTimeMillis());
            }
            Long jobId = otj.getJobID();
            // Keyed by job ID, so a duplicate ID in the list keeps only the later job.
            jobIDvsJob.put(jobId, otj);
        }
        jobIds = jobIDvsJob.keySet().toArray();
        String jobsTable = TableNameHandler.getTableName("Jobs");
        Criteria cr1 = new Criteria(Column.getColumn(jobsTable, "JOB_ID"), jobIds, QueryConstants.IN);
        Criteria cr2 = cr1.and(new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaId, QueryConstants.EQUAL));
        Criteria cr = cr2.and(new Criteria(Column.getColumn(jobsTable, "USER_ID"), userId, QueryConstants.EQUAL));
        SelectQuery sq = createJobsSelectQuery(jobsTable, cr);
        DataObject dob = persistence.get(sq);
        Iterator rows = dob.getRows(jobsTable);
        while(rows.hasNext()) {
            Row row = (Row)rows.next();
            Long jobid = (Long)row.get("JOB_ID");
            OneTimeJob ot = jobIDvsJob.get(jobid);
            // Removing keys through the key set view drops them from the job's value store too, so
            // only real Jobs column names are written.
            Set<String> modifiedKeys = ot.valueStore.values.keySet();
            modifiedKeys.remove("CLASS_NAME");
            modifiedKeys.remove("SCHEDULE_NAME");
            modifiedKeys.remove("RETRY_SCHEDULE_NAME");
            modifiedKeys.remove("USER_ID");
            // The remaining keys are copied as column values, and untouched rows are not marked
            // for update.
            if(modifiedKeys.size() > 0) {
                for (String key: modifiedKeys) {
                    row.set(key, ot.valueStore.values.get(key));
                }
                dob.updateRow(row);
            }
        }
        // All changed rows are written by one persistence.update call.
        persistence.update(dob);
    }

    /**
     * Fills a job from rows that are already loaded, reading columns by name, so unlike the
     * two-argument version it needs no extra query; it also sets the time of execution.
     */
    void setJobAttributes(Job job, Row jobRow, Row taskRow, Row schRow) throws Exception {
            job.setTaskID((Long) jobRow.get("TASK_ID"));
            job.setAdminStatus((Boolean) jobRow.get("ADMIN_STATUS"));
            job.setAuditFlag((Boolean) jobRow.get("AUDIT_FLAG"));
            job.setSchema((Long) jobRow.get("SCHEMAID"));
            job.setUserID((Long) jobRow.get("USER_ID"));
            job.setTransactionTimeout((Integer) jobRow.get("TRANSACTION_TIME"));
            job.setClassName((String) taskRow.get("CLASS_NAME"));
            job.setTimeOfExecution((Long) jobRow.get("SCHEDULED_TIME"));
    }

    /**
     * List of jobIDs has to be used while fetching
     *
     * @param userID
     * @param schemaID
     * @param jobIDs
     *
     * @return Jobs for the particular user in the schema separated by onetime and repetitive
     * @throws Exception
     *
     */
    @Override
    public List<Job> fetchJob(long userID, long schemaID, List<Long> jobIDs) throws Exception {
        // Loads a user's jobs in a schema, optionally only the listed IDs, with their task and
        // schedule rows in one joined query, then fetches retry schedule names in a second query.
        // An empty result throws instead of returning an empty list.
        List<Job> jobs = null;
        Map<Long, List<Job>> retrySchIDvsJob = new HashMap<>();
        String jobsTable = TableNameHandler.getTableName("Jobs");
        String taskTable = TableNameHandler.getTableName("TaskEngine_Task");
        String scheduleTable = TableNameHandler.getTableName("Schedule");

        Criteria criteria1 = new Criteria(Column.getColumn(jobsTable, "USER_ID"), userID, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
        Criteria criteria = criteria1.and(criteria2);
        // A null jobIDs list means all jobs of the user in the schema; fetchJobsForCurrentUser
        // relies on this.
        if(jobIDs != null)
        {
            criteria = criteria.and(new Criteria(Column.getColumn(jobsTable, "JOB_ID"), jobIDs.toArray(), QueryConstants.IN));
        }

        List<String> tableNames = new ArrayList<>();
        tableNames.add(jobsTable);
        tableNames.add(taskTable);
        tableNames.add(scheduleTable);

        List<String> optionalTables = new ArrayList<>();
        optionalTables.add(scheduleTable);

        SelectQuery fetchSq = new SelectQueryImpl(Table.getTable(jobsTable));
        addJobsSelectColumns(fetchSq, jobsTable);
        fetchSq.addSelectColumn(Column.getColumn(taskTable, "*"));
        fetchSq.addSelectColumn(Column.getColumn(scheduleTable, "*"));

        // The inner task join leaves out jobs that have no matching task row.
        Join taskJoin = new Join(jobsTable, taskTable, new String[]{"TASK_ID"},
            new String[]{"TASK_ID"}, Join.INNER_JOIN);
        // The schedule join is a left join, so one-time jobs without a SCHEDULE_ID still appear
        // with no schedule row.
        Join schedJoin = new Join(jobsTable, scheduleTable, new String[]{"SCHEDULE_ID"},
            new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);

        fetchSq.addJoin(taskJoin);
        fetchSq.addJoin(schedJoin);
        fetchSq.setCriteria(criteria);

        DataObject dob = persistence.get(fetchSq);

        Iterator itr = dob.getRows(jobsTable);
        if(itr.hasNext()) {
                jobs = new ArrayList<>();
                while(itr.hasNext())
                {
                    Row jobRow = (Row) itr.next();
                    // Related task and schedule rows are picked out of the same DataObject by the
                    // join to this job row.
                    Row taskRow = dob.getRow(taskTable, jobRow);
                    Row schRow = dob.getRow(scheduleTable, jobRow);
                    Job job = null;
                    Long jobId = (Long) jobRow.get("JOB_ID");

                    // SCHEDULE_ID decides the type: repetitive jobs also get their schedule ID,
                    // schedule name and retry schedule ID from the joined rows.
                    if (jobRow.get("SCHEDULE_ID") != null) {
                        RepetitiveJob repJob = new RepetitiveJob(jobId);
                        repJob.setScheduleID((Long) jobRow.get("SCHEDULE_ID"));
                        repJob.setRepetition((String) schRow.get("SCHEDULE_NAME"));
                        Long retrySchID = (Long) jobRow.get("RETRY_SCHEDULE_ID");
                        repJob.setRetryScheduleID(retrySchID);
                        job = repJob;
                        // Repetitive jobs are grouped by retry schedule ID so each retry name can
                        // be applied to all jobs sharing it; a job without a retry ID goes into a
                        // fresh list that is never stored.
                        List<Job> jbs = retrySchIDvsJob.get(retrySchID);
                        if (jbs == null) {
                            jbs = new ArrayList<>();
                        }
                        jbs.add(job);
                        if (retrySchID != null) {
                            retrySchIDvsJob.put(retrySchID, jbs);
                        }
                    } else {
                        job = new OneTimeJob(jobId);
                    }
                    setJobAttributes(job, jobRow, taskRow, schRow);
                    jobs.add(job);
                }
                // Retry schedule names are not in the joined result, because the schedule join is
                // on SCHEDULE_ID, so they are fetched together with one IN query.
                Set<Long> retrySchIDs = retrySchIDvsJob.keySet();
                if (retrySchIDs.size() != 0) {
                    Criteria cr = new Criteria(new Column(scheduleTable,
                            "SCHEDULE_ID"), retrySchIDs.toArray(), QueryConstants.IN);
                    DataObject rdob = persistence.get(scheduleTable, cr);
                    Iterator schItr = rdob.getRows(scheduleTable);
                    while (schItr.hasNext()) {
                        Row sRow = (Row) schItr.next();
                        Long schId = (Long) sRow.get("SCHEDULE_ID");
                        String schName = (String) sRow.get("SCHEDULE_NAME");
                        // Every returned schedule ID came from the map's keys, so its list of jobs
                        // is present.
                        Iterator job_itr = retrySchIDvsJob.get(schId).iterator();
                        while (job_itr.hasNext()) {
                            Job job = (Job) job_itr.next();
                            job.setRetryRepetition(schName);
                        }
                    }
                }
        }
        else{
            throw new Exception("No jobs were present");
        }
        return jobs;
    }
    
    /**
     * @param userID and schemaID
     *
     * @return Jobs for the particular user in the schema separated by onetime and repetitive
     *
     */
    @Override
    public List<Job> fetchJobsForCurrentUser(long userID, long schemaID) throws Exception {
        // Passing null for jobIDs returns all jobs of the user in the schema.
        return fetchJob(userID, schemaID, null);
    }


    /**
     * Checks if tasks with the given classname are present for any jobs whose schemaId are in the given <code>schemaIds</code>
     * @param schemaIds List of schema table
     * @throws Exception
     */
    @Override
    public List<Long> isSchemaJobPresent(List<Long> schemaIds, String className) throws Exception {
        // Returns the distinct schema IDs, in first-seen order, that have at least one enabled and
        // commissioned job of the class with USER_ID 1.
        List<Long> ids = new ArrayList<>(schemaIds.size());
        String[] taskId = { "TASK_ID" };
        String jobsTable = TableNameHandler.getTableName("Jobs");
        String taskTable = TableNameHandler.getTableName("TaskEngine_Task");
        SelectQuery sq = new SelectQueryImpl(Table.getTable(jobsTable));
        sq.addSelectColumn(new Column(jobsTable, "JOB_ID"));
        sq.addSelectColumn(new Column(jobsTable, "SCHEMAID"));
        // The inner join to the task table is what allows the CLASS_NAME condition.
        sq.addJoin(new Join(jobsTable, taskTable, taskId, taskId, Join.INNER_JOIN));

        Criteria criteria1 = new Criteria(Column.getColumn(jobsTable, "USER_ID"), new Long(1L), QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaIds.toArray(), QueryConstants.IN);
        Criteria criteria3 = new Criteria(Column.getColumn(jobsTable, "IS_COMMISIONED"), true, QueryConstants.EQUAL);
        Criteria criteria4 = new Criteria(Column.getColumn(jobsTable, "ADMIN_STATUS"), true, QueryConstants.EQUAL);
        Criteria criteria5 = new Criteria(Column.getColumn(taskTable, "CLASS_NAME"), className, QueryConstants.EQUAL);

        Criteria c = criteria1.and(criteria2).and(criteria3).and(criteria4).and(criteria5);
        sq.setCriteria(c);

        DataObject dob = persistence.get(sq);
        Iterator itr = dob.getRows(jobsTable);

        while(itr.hasNext()) {
            Row row = (Row) itr.next();
            Long schemaID = (Long) row.get("SCHEMAID");
            // Several jobs can share a schema, so a schema ID is added only the first time it
            // appears.
            if(!ids.contains(schemaID)) {
                ids.add(schemaID);
            }
        }
        return ids;
    }

    // Escapes a value for use inside a single-quoted SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // A null value is returned unchanged.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first and single quotes after; for example O'Neil\x becomes
        // O''Neil\\x, which stays inside a quoted literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * moves a job from the source threadpool to the specified destination threadpool
     * @param className classname of the task job
     * @param destThreadPool thread pool name to which we need to migrate the job
     * @param serviceId service ID of the threadpools involved
     * @throws Exception
     */
    @Override
    public void migrateJob(String className, String destThreadPool, String serviceId) throws Exception{
        // Copies all jobs of one class from the current queue to the named queue of the same
        // service, with their task rows and any schedule rows not already present in the
        // destination, then deletes the source task rows, all in one transaction.
        String sourceThreadPool = TableNameHandler.getQueueName();
        // The query returns, for active queues of the service with either name, the queue name
        // mapped to its TABLENAME_SUCCESSOR, which is the suffix of that queue's physical table
        // names.
        String tableSuccessorSql = "select QUEUE_NAME, TABLENAME_SUCCESSOR from QueueDetails inner join QueueRelationship using(QUEUE_ID) inner join " +
            "ServiceCategoryDetails using(CATEGORY_ID) inner join ServiceDetails on ServiceCategoryDetails.SERVICE_ID = ServiceDetails.SERVICE_ID " +
            "where ServiceDetails.SERVICE_ID='"+escapeSqlLiteral(serviceId) + "' and QUEUE_NAME in ('"+escapeSqlLiteral(sourceThreadPool)+"', '" + escapeSqlLiteral(destThreadPool)+"') and ISACTIVE = 1";
        HashMap<String,String> queueNameVsTableSuccessor = (HashMap<String,String>)DBUtil.getResultSetAsMap(tableSuccessorSql);
        String successor1 = queueNameVsTableSuccessor.get(sourceThreadPool);
        String successor2 = queueNameVsTableSuccessor.get(destThreadPool);
        // A missing or empty suffix means the queue is inactive, belongs to another service, or
        // does not exist; either queue failing stops the migration before anything is written.
        if(successor1 == null || successor1.equals("")) {
            throw new Exception("Threadpool "+sourceThreadPool + " is either inactive or doesn't exist");
        }
        if(successor2 == null || successor2.equals("")) {
            throw new Exception("Threadpool "+ destThreadPool + " is either inactive or doesn't exist");
        }

        // Lists the schedule, retry schedule and task IDs of the class's jobs in the source queue;
        // no rows means there is nothing to migrate.
        String sql1 = "select SCHEDULE_ID, RETRY_SCHEDULE_ID, TASK_ID from Jobs_"+successor1+" inner join TaskEngine_Task_"+successor1+
            " using(TASK_ID) where CLASS_NAME= '"+ escapeSqlLiteral(className) + "'";
            
        List<List<String>> rows = DBUtil.getResultAsList(sql1, 3);
        if(rows.size() == 0) {
            throw new Exception("No job is associated with the class name - "+className);
        }
        boolean updateScheduleTable = true;
        Set scheduleIDSet = new HashSet();
        Set taskIDSet = new HashSet();
        // The result values arrive as strings, and null or empty entries are skipped, which covers
        // one-time jobs with no schedule and jobs with no retry schedule.
        for(List row : rows){
            String scheduleId = (String) row.get(0);
            String retryId = (String) row.get(1);
            String taskId = (String) row.get(2);
            if(scheduleId != null && !scheduleId.equals(""))
                scheduleIDSet.add(new Long(scheduleId));
            if(retryId != null && !retryId.equals(""))
                scheduleIDSet.add(new Long(retryId));
            if(taskId != null && !taskId.equals(""))
                taskIDSet.add(new Long(taskId));
        }
        // Set.toString with its brackets stripped gives an SQL IN list; for example [12, 15]
        // becomes "12, 15".
        String taskIds = taskIDSet.toString().replaceAll("\\[|\\]","");
        String scheduleIds = scheduleIDSet.toString().replaceAll("\\[|\\]","");
        String sql2 = "select SCHEDULE_ID from Schedule_"+successor2+" where SCHEDULE_ID in ("+scheduleIds+")";
        // The destination is asked which schedule IDs it already has; the query is skipped when
        // there are no schedule IDs at all, and then no schedule rows are copied.
        List<Long> existingScheduleIds = scheduleIDSet.isEmpty() ? new ArrayList<Long>() : DBUtil.getResultsAsLong(sql2,1);
        if(scheduleIDSet.isEmpty())
            updateScheduleTable = false;
        // Schedules that already exist in the destination are dropped from the copy list; if none
        // remain, schedule copying is turned off, and otherwise the IN list is rebuilt from what
        // is left.
        if(existingScheduleIds.size() > 0){
             scheduleIDSet.removeAll(existingScheduleIds);
             if(scheduleIDSet.isEmpty())
                updateScheduleTable = false;
             else
                scheduleIds = scheduleIDSet.toString().replaceAll("\\[|\\]","");
        }
        String scheduleTableFields = "SCHEDULE_ID, SCHEDULE_NAME, IS_COMMON, USER_ID, SCHEMAID";
		String periodicTableFields = "SCHEDULE_ID, START_DATE, END_DATE, TIME_PERIOD, SCHEDULE_MODE";
		String calendarTableFields = "SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, DAY_OF_WEEK, WEEK, DATE_OF_MONTH, MONTH_OF_YEAR, YEAR_OF_DECADE, TZ, SKIP_FREQUENCY, USE_DATE_IN_REVERSE, FIRST_DAY_OF_WEEK, RUN_ONCE";
		String taskTableFields = "TASK_ID, CLASS_NAME";
        String jobsTableFields = "JOB_ID, SCHEDULE_ID, TASK_ID, SCHEMAID, TRANSACTION_TIME, SCHEDULED_TIME, ADMIN_STATUS, IS_COMMISIONED, RETRY_SCHEDULE_ID, AUDIT_FLAG, USER_ID";
        String scheduleTableSql = "";
        String periodicTableSql = "";
        String calendarTableSql = "";
        // Schedule, periodic and calendar rows are copied by the same ID list; each insert copies
        // only the rows that exist in its source table.
        if(updateScheduleTable){
            scheduleTableSql = "insert into Schedule_"+successor2+" (" + scheduleTableFields + ") select "+scheduleTableFields+
                " from Schedule_"+successor1 + " where SCHEDULE_ID in (" + scheduleIds + ")";
            periodicTableSql = "insert into Periodic_"+successor2+" (" + periodicTableFields + ") select "+periodicTableFields+
                " from Periodic_"+successor1 + " where SCHEDULE_ID in (" + scheduleIds + ")";
            calendarTableSql = "insert into Calendar_"+successor2+" (" + calendarTableFields + ") select "+calendarTableFields+
                " from Calendar_"+successor1 + " where SCHEDULE_ID in (" + scheduleIds + ")";
        }
        String taskTableSql = "insert into TaskEngine_Task_"+successor2+" (" + taskTableFields + ") select "+taskTableFields+
            " from TaskEngine_Task_"+successor1 + " where TASK_ID in (" + taskIds + ")"; 
        // Job rows are copied for the class's task IDs; the join on the source task table keeps
        // the copy to jobs that still have a task row.
        String jobTableSql = "insert into Jobs_"+successor2+" (" + jobsTableFields + ") select "+jobsTableFields+
            " from Jobs_"+successor1 + " inner join TaskEngine_Task_" + successor1 + " using(TASK_ID) where TASK_ID in (" + taskIds + ")"; 
            
        // The source task rows are removed after the copies, inside the same transaction.
        String deleteTaskSql = "delete from TaskEngine_Task_"+successor1+" where TASK_ID in ("+taskIds+")";
        String message = "Jobs with class name were ["+className+"] migrated from thread pool "+sourceThreadPool+ " to "+ destThreadPool;
        TransactionManager tm = DataAccess.getTransactionManager();
        Connection con = null;
        Statement stmt = null;
        try{
            // Schedules are inserted before tasks and jobs, and the source tasks are deleted last,
            // all under one transaction, so a failure at any step rolls back every statement.
            tm.begin();
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            if(updateScheduleTable){
                stmt.executeUpdate(scheduleTableSql);
                stmt.executeUpdate(periodicTableSql);
                stmt.executeUpdate(calendarTableSql);
            }
            stmt.executeUpdate(taskTableSql);
            stmt.executeUpdate(jobTableSql);
            stmt.executeUpdate(deleteTaskSql);
            tm.commit();
            LOGGER.log(Level.INFO, message);
        }catch(Exception e){
            // On any failure the transaction is rolled back, the error is logged, and the same
            // exception is rethrown to the caller.
            tm.rollback();
            LOGGER.log(Level.INFO, "Exception while migrating job ",e);   
            throw e; 
        }
        finally{
            // Statement and connection are closed whether the migration succeeded or failed.
            DBUtil.safeClose(null, stmt, con);
        }
    }

    @Override
    public void updateJobsCommisionStatusForSchema(List<Long> schemaIds, boolean status, String className) throws Exception {
        // Sets IS_COMMISIONED in one UPDATE joined to the task table, for jobs of the class with
        // USER_ID 1 in any of the listed schemas.
        String jobsTableName = TableNameHandler.getTableName("Jobs");
        String taskTableName = TableNameHandler.getTableName("TaskEngine_Task");
        UpdateQuery uq = new UpdateQueryImpl(jobsTableName);
        uq.setUpdateColumn("IS_COMMISIONED", status);
        String[] taskID = {"TASK_ID"};
        uq.addJoin(new Join(jobsTableName, taskTableName, taskID, taskID, Join.INNER_JOIN));
        Criteria c1 = new Criteria(Column.getColumn(taskTableName, "CLASS_NAME"), className, QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn(jobsTableName, "USER_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
        Criteria c3 = new Criteria(Column.getColumn(jobsTableName, "SCHEMAID"), schemaIds.toArray(), QueryConstants.IN);
        Criteria c = c1.and(c2).and(c3);
        uq.setCriteria(c);
        persistence.update(uq);
    }

    /**
     * Delete jobs for the particular user account in each of the given queues
     * @param sqid 
     * @param queueIDs 
     * @param schemaID
     * @throws Exception
     */
    @Override
    public void deleteJobsForAccount(long sqid, List<Long> queueIDs, long schemaID) throws Exception {
        // Sets each queue on TableNameHandler and deletes the account's jobs in it.
        for(Iterator itr = queueIDs.iterator(); itr.hasNext();) {
            Long queueID = (Long) itr.next();
            TableNameHandler.set(queueID);
            deleteJobsForAccount(sqid, schemaID);
        }
    }

    @Override
    public void updateJobsCommisionStatusForSchema(long schemaID, long serviceID, Integer isCommisionStatus) throws Exception {
        // Runs the schema commission update in every queue of the service except its "-sasdefault"
        // queue.
        List queueIDs = getQueueIDsForService(serviceID);

        for (Iterator itr = queueIDs.iterator(); itr.hasNext();) {
            Long queueID = (Long) itr.next();
            TableNameHandler.set(queueID);
            updateJobsCommisionStatusForSchema(schemaID, isCommisionStatus);
        }
    }

    @Override
    public void updateJobsCommisionStatusForAccount(long sqid, long schemaID, long serviceID, Integer isCommisionStatus) throws Exception {
        // Runs the account commission update in every queue of the service except its
        // "-sasdefault" queue.
        List queueIDs = getQueueIDsForService(serviceID);

        for (Iterator itr = queueIDs.iterator(); itr.hasNext();) {
            Long queueID = (Long) itr.next();
            TableNameHandler.set(queueID);
            updateJobsCommisionStatusForAccount(sqid, schemaID, isCommisionStatus);
        }
    }

    /**
     * Returns the IDs of all queues linked to the service through its categories, leaving out the
     * queue named after the service ID plus "-sasdefault"; for service 7 that is "7-sasdefault".
     */
    static List getQueueIDsForService(long serviceId) throws Exception {
        String sasQueueName = serviceId+"-sasdefault";
        String getAllQueueIDSql = "select QueueDetails.QUEUE_ID from QueueDetails inner join QueueRelationship on QueueDetails.QUEUE_ID = QueueRelationship.QUEUE_ID inner join ServiceCategoryDetails on QueueRelationship.CATEGORY_ID = ServiceCategoryDetails.CATEGORY_ID where ServiceCategoryDetails.SERVICE_ID ="+serviceId + " and QueueDetails.QUEUE_NAME !='"+sasQueueName+"'";
        return DBUtil.getResultsAsLong(getAllQueueIDSql, 1);
    }
    
    /**
    *
    * @param oldClassName if its exists in the given queue, we will update it
    * @param newClassName new classname will used to update the entry
    * @throws Exception
    */
    @Override
    public void updateClassName(String oldClassName, String newClassName) throws Exception {
        // Renames a task class in the current queue only after checking that the old name exists
        // and the new name is not taken, so two task rows never end up sharing the new name.
        String taskTableName = TableNameHandler.getTableName("TaskEngine_Task");
        String queueName = TableNameHandler.getQueueName();
        
        Criteria oldCriteria = new Criteria(Column.getColumn(taskTableName, "CLASS_NAME"), oldClassName, QueryConstants.EQUAL);
        DataObject oldTaskDO = persistence.get(taskTableName, oldCriteria);
        
        // An unknown old class name throws before anything is changed.
        if(oldTaskDO.isEmpty()) {
            throw new Exception("No task is associated with the class name - "+oldClassName);
        }
        
        Criteria newCriteria = new Criteria(Column.getColumn(taskTableName, "CLASS_NAME"), newClassName, QueryConstants.EQUAL);
        DataObject newTaskDO = persistence.get(taskTableName, newCriteria);
        
        // An existing task with the new name throws, and the message names the current queue.
        if(!newTaskDO.isEmpty())
            throw new Exception("A task with class name "+newClassName+" already exists in thread pool "+queueName);
            
        // Every task row with the old name gets the new name.
        UpdateQuery uq = new UpdateQueryImpl(taskTableName);
        uq.setUpdateColumn("CLASS_NAME", newClassName);
        uq.setCriteria(new Criteria(Column.getColumn(taskTableName, "CLASS_NAME"), oldClassName, QueryConstants.EQUAL));
        persistence.update(uq);
    }


    /**
     * this method is used to update adminstatus of the jobs for a service
     * @param schemaIds list of schemaIDs of the users
     * @param status job admin state
     * @param className className of the TaskEngine task
     * @throws Exception If the updation fails.
     */
     @Override
     public void updateAdminStatusForSchemaJob(List<Long> schemaIds, boolean status, String className) throws Exception {
        // Sets ADMIN_STATUS in one joined UPDATE for jobs of the class with USER_ID 1 in any of
        // the listed schemas.
        String jobsTableName = TableNameHandler.getTableName("Jobs");
        String taskTableName = TableNameHandler.getTableName("TaskEngine_Task");
        UpdateQuery uq = new UpdateQueryImpl(jobsTableName);
        uq.setUpdateColumn("ADMIN_STATUS", status);
        String[] taskID = {"TASK_ID"};
        uq.addJoin(new Join(jobsTableName, taskTableName, taskID, taskID, Join.INNER_JOIN));

        Criteria c1 = new Criteria(Column.getColumn(taskTableName, "CLASS_NAME"), className, QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn(jobsTableName, "USER_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
        Criteria c3 = new Criteria(Column.getColumn(jobsTableName, "SCHEMAID"), schemaIds.toArray(), QueryConstants.IN);
        Criteria c = c1.and(c2).and(c3);
        uq.setCriteria(c);
        persistence.update(uq);
     }

    /**
     * Delete jobs for the particular classname
     * @param schemaIds
     * @param className
     * @throws Exception
     */
    @Override
    public void deleteSchemaJob(List<Long> schemaIds, String className) throws Exception {
        // Deletes, in one joined DELETE, the jobs of the class with USER_ID 1 in any of the listed
        // schemas; task rows are not deleted.
        String jobsTable = TableNameHandler.getTableName("Jobs");
        String taskTable = TableNameHandler.getTableName("TaskEngine_Task");

        String[] taskID = {"TASK_ID"};
        DeleteQuery dq = new DeleteQueryImpl(jobsTable);
        dq.addJoin(new Join(jobsTable, taskTable, taskID, taskID, Join.INNER_JOIN));
        Criteria c1 = new Criteria(Column.getColumn(jobsTable, "USER_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaIds.toArray(), QueryConstants.IN);
        Criteria c3 = new Criteria(Column.getColumn(taskTable, "CLASS_NAME"), className, QueryConstants.EQUAL);
        Criteria criteria = c1.and(c2).and(c3);
        dq.setCriteria(criteria);
        persistence.delete(dq);
    }

    /**
     * Change the job repetition for the particular classname
     * @param schemaIds list of schemaIDs of the users
     * @param className
     * @param repetitionName
     * @throws Exception
     */
    @Override
    public void updateSchemaJobRepetition(List<Long> schemaIds, String className, String repetitionName) throws Exception {
        // The repetition is resolved with user ID 0 and schema ID 0, and its schedule ID is
        // applied to every matching job.
        Repetition rep = getRepetition(repetitionName,0l,0l);
        Long scheduleId = rep.getScheduleID();

        String jobsTableName = TableNameHandler.getTableName("Jobs");
        String taskTableName = TableNameHandler.getTableName("TaskEngine_Task");
        UpdateQuery uq = new UpdateQueryImpl(jobsTableName);
        // Only SCHEDULE_ID changes; scheduled times are not recomputed for the new repetition.
        uq.setUpdateColumn("SCHEDULE_ID", scheduleId);
        String[] taskID = {"TASK_ID"};
        uq.addJoin(new Join(jobsTableName, taskTableName, taskID, taskID, Join.INNER_JOIN));

        Criteria c1 = new Criteria(Column.getColumn(taskTableName, "CLASS_NAME"), className, QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn(jobsTableName, "USER_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
        Criteria c3 = new Criteria(Column.getColumn(jobsTableName, "SCHEMAID"), schemaIds.toArray(), QueryConstants.IN);
        Criteria c = c1.and(c2).and(c3);
        uq.setCriteria(c);
        persistence.update(uq);
    }

    /**
     * Update the given schema_id for the given user in the given schema_id of a queue.
     * @param userID
     * @param oldSchemaID
     * @param newSchemaID
     *
     * @throws Exception
     */
    @Override
    public void updateSchemaIDForAccount(Long userID, Long oldSchemaID, Long newSchemaID) throws Exception {
        // Moves one user's jobs from the old schema to the new one with plain SQL: it counts the
        // matching rows first, then updates them in batches that each commit on their own.
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        TransactionManager tm = null;
        Long jobCount = 0L;
        ResultSet result = null;
        Long queueID = TableNameHandler.getQueueID();

        try {
            // Step 1: Get the number of rows to be updated

            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            String tableName = TableNameHandler.getTableName("Jobs");

            // Counts the rows still on the old schema for this user; the count fixes how many
            // batches will run.
            String countQuery = String.format("select COUNT(*) as count from %s WHERE SCHEMAID = ? AND USER_ID = ? ", tableName);
            stmt1 = conn.prepareStatement(countQuery);
            stmt1.setLong(1, oldSchemaID);
            stmt1.setLong(2, userID);
            result = stmt1.executeQuery();

            if (result.next()) {
                jobCount = result.getLong("count");
            }
            LOGGER.log(Level.INFO,"Number of Jobs- {0}",jobCount);
            // With nothing to move, the method returns before a transaction manager is even
            // obtained.
            if (jobCount == 0) {
                LOGGER.log(Level.FINE, "No jobs present for account [userId: {0}, schemaId: {1}] in queue {2}", new Object[]{userID, oldSchemaID, queueID});
                return;
            }

            // Step 2: Update in batches of 'limit' rows, one transaction per batch

            int iteration = 0;
            int limit = 10000;
            // The number of batches is the ceiling of count divided by 10000; for example 25000
            // rows give 3 batches of 10000, 10000 and 5000.
            int totalIterations = (int) Math.ceil((double) jobCount / (double) limit);
            int rowsAffected = 0;
            int totalRowsUpdated = 0;
            tm = DataAccess.getTransactionManager();
            LOGGER.log(Level.INFO, "Schema ID to be updated for for account [userId: {0}, schemaId: {1}] in queue {2}", new Object[]{userID, oldSchemaID, queueID});

            while (iteration < totalIterations) {
                try {
                    tm.begin();

                    // updating schema IDs in the column
                    String updateQuery = String.format("UPDATE %s SET SCHEMAID = ? WHERE SCHEMAID = ? AND USER_ID = ? LIMIT %d", tableName, limit);
                    // The previous batch's statement is closed before a new one is prepared on the
                    // same connection.
                    if (stmt2 != null) {
                        stmt2.close();
                    }
                    stmt2 = conn.prepareStatement(updateQuery);
                    stmt2.setLong(1, newSchemaID);
                    stmt2.setLong(2, oldSchemaID);
                    stmt2.setLong(3, userID);

                    // Updated rows no longer match SCHEMAID = old, so each LIMIT batch picks up
                    // rows not yet moved.
                    rowsAffected = stmt2.executeUpdate();
                    totalRowsUpdated += rowsAffected;
                    LOGGER.log(Level.FINE, "Rows Updated : {0}", rowsAffected);

                    tm.commit();
                    iteration++;
                } catch (Exception e) {
                    // A failed batch is rolled back and the exception rethrown; batches that
                    // already committed stay committed.
                    tm.rollback();
                    throw e;
                }
            }

            LOGGER.log(Level.INFO, "New Schema ID : {0} changed for jobs in account [userId: {1}, schemaId: {2}] in queue {3}. Total jobs updated : {4}", new Object[]{newSchemaID, userID, oldSchemaID, queueID, totalRowsUpdated});
        } finally {
            // Both statements and the shared connection are closed through DBUtil.safeClose
            // whether the update finished, returned early or failed.
            DBUtil.safeClose(result, stmt1, conn);
            DBUtil.safeClose(null, stmt2, conn);
        }
    }

    /**
     * Update the given schema_id for all the users in the given schema_id of a queue.
     * @param oldSchemaID
     * @param newSchemaID
     *
     * @throws Exception
     */
    @Override
    public void updateSchemaIDForJobs(Long oldSchemaID, Long newSchemaID) throws Exception {
        // Same counted, batched update as updateSchemaIDForAccount, but for every job on the old
        // schema regardless of user.
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        TransactionManager tm = null;
        Long jobCount = 0L;
        ResultSet result = null;
        Long queueID = TableNameHandler.getQueueID();

        try {
            // Step 1: Get the number of rows to be updated

            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            String tableName = TableNameHandler.getTableName("Jobs");

            // Counts all rows of the old schema in the current queue's Jobs table.
            String countQuery = String.format("select COUNT(*) as count from %s WHERE SCHEMAID = ?", tableName);
            stmt1 = conn.prepareStatement(countQuery);
            stmt1.setLong(1, oldSchemaID);
            result = stmt1.executeQuery();

            if (result.next()) {
                jobCount = result.getLong("count");
            }
            LOGGER.log(Level.INFO,"Number of Jobs- {0}",jobCount);
            if (jobCount == 0) {
                LOGGER.log(Level.FINE, "No jobs present for Schema [schemaId: {0}] in queue {1}", new Object[]{oldSchemaID, queueID});
                return;
            }

            // Step 2: Update in batches of 'limit' rows, one transaction per batch

            int iteration = 0;
            int limit = 10000;
            // For example 10001 rows give 2 batches, the second updating one row.
            int totalIterations = (int) Math.ceil((double) jobCount / (double) limit);
            int rowsAffected = 0;
            int totalRowsUpdated = 0;
            tm = DataAccess.getTransactionManager();
            LOGGER.log(Level.INFO, "Schema ID to be updated for all jobs in Schema [schemaId: {0}] in queue {1}", new Object[]{oldSchemaID, queueID});

            while (iteration < totalIterations) {
                try {
                    tm.begin();

                    // updating schema IDs in the column
                    String updateQuery = String.format("UPDATE %s SET SCHEMAID = ? WHERE SCHEMAID = ? LIMIT %d", tableName, limit);
                    if (stmt2 != null) {
                        stmt2.close();
                    }
                    stmt2 = conn.prepareStatement(updateQuery);
                    stmt2.setLong(1, newSchemaID);
                    stmt2.setLong(2, oldSchemaID);

                    // Moved rows stop matching the old schema, so the next LIMIT batch takes the
                    // next unmoved rows.
                    rowsAffected = stmt2.executeUpdate();
                    totalRowsUpdated += rowsAffected;
                    LOGGER.log(Level.FINE, "Rows Updated : {0}", rowsAffected);

                    tm.commit();
                    iteration++;
                } catch (Exception e) {
                    // A failing batch is rolled back and rethrown; earlier committed batches are
                    // kept.
                    tm.rollback();
                    throw e;
                }
            }

            LOGGER.log(Level.INFO, "New Schema ID : {0} changed for jobs in schema [schemaId: {1}] in queue {2}. Total jobs updated : {3}", new Object[]{newSchemaID, oldSchemaID, queueID, totalRowsUpdated});
        } finally {
            DBUtil.safeClose(result, stmt1, conn);
            DBUtil.safeClose(null, stmt2, conn);
        }
    }

    /**
     * Enable/disable the all jobs in the Schema
     * @param schemaID
     * @param status
     *
     * @throws Exception
     */
    @Override
    public void updateJobsStatusForSchema(long schemaID, Integer status) throws Exception {
        // Sets IS_COMMISIONED for all jobs of a schema, where status 1 means true and anything
        // else false; only rows not already at the target value are counted and updated.
        Boolean commisionStatus = status == 1;
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        TransactionManager tm = null;
        Long jobCount = 0L;
        ResultSet result = null;
        Long queueID = TableNameHandler.getQueueID();

        try {
            // Step 1: Get the number of rows to be updated

            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            String tableName = TableNameHandler.getTableName("Jobs");

            // The != condition leaves out rows already at the target value, so a second call with
            // the same status finds 0 rows and returns early.
            String countQuery = String.format("select COUNT(*) as count from %s WHERE IS_COMMISIONED != ? AND SCHEMAID = ?", tableName);
            stmt1 = conn.prepareStatement(countQuery);
            stmt1.setBoolean(1, commisionStatus);
            stmt1.setLong(2, schemaID);
            result = stmt1.executeQuery();

            if (result.next()) {
                jobCount = result.getLong("count");
            }
            LOGGER.log(Level.INFO,"Number of Jobs- {0}",jobCount);
            if (jobCount == 0) {
                LOGGER.log(Level.FINE, "No jobs present for Schema [schemaId: {0}] in queue {1}", new Object[]{schemaID, queueID});
                return;
            }

            // Step 2: Update in batches of 'limit' rows, one transaction per batch

            int iteration = 0;
            int limit = 10000;
            int totalIterations = (int) Math.ceil((double) jobCount / (double) limit);
            int rowsUpdated = 0;
            int totalRowsUpdated = 0;
            tm = DataAccess.getTransactionManager();
            String sts = status == 1 ? "enable" : "disable";
            LOGGER.log(Level.INFO, "Going to {0} jobs for all jobs in Schema [schemaId: {1}] in queue {2}", new Object[]{sts, schemaID, queueID});

            while (iteration < totalIterations) {
                try {
                    tm.begin();

                    // The same != condition makes each batch skip rows set by earlier batches.
                    String updateQuery = String.format("UPDATE %s SET IS_COMMISIONED = ? WHERE IS_COMMISIONED != ? AND SCHEMAID = ? LIMIT %d", tableName, limit);
                    if (stmt2 != null) {
                        stmt2.close();
                    }
                    stmt2 = conn.prepareStatement(updateQuery);
                    stmt2.setBoolean(1, commisionStatus);
                    stmt2.setBoolean(2, commisionStatus);
                    stmt2.setLong(3, schemaID);

                    rowsUpdated = stmt2.executeUpdate();
                    totalRowsUpdated += rowsUpdated;
                    LOGGER.log(Level.FINE, "Rows Updated : {0}", rowsUpdated);

                    tm.commit();
                    iteration++;
                } catch (Exception e) {
                    // A failing batch is rolled back and rethrown, leaving earlier batches
                    // committed.
                    tm.rollback();
                    throw e;
                }
            }

            sts = status == 1 ? "enabled" : "disabled";
            LOGGER.log(Level.INFO, "{0} jobs {1} for all jobs in Schema [schemaID : {2}] in queue {3}", new Object[]{totalRowsUpdated, sts, schemaID, queueID});
        } finally {
            DBUtil.safeClose(result, stmt1, conn);
            DBUtil.safeClose(null, stmt2, conn);
        }
    }

    /**
     * Enable/disable the Account Jobs in the Schema
     * @param sqid
     * @param schemaID
     * @param status
     *
     * @throws Exception
     */
    @Override
    public void updateJobsStatusForAccount(long sqid, long schemaID, Integer status) throws Exception {
        // Same batched commission change as updateJobsStatusForSchema, narrowed to one user in the
        // schema.
        Boolean commisionStatus = status == 1;
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        TransactionManager tm = null;
        Long jobCount = 0L;
        int totalRowsUpdated = 0;
        ResultSet result = null;
        Long queueID = TableNameHandler.getQueueID();

        try {
            // Step 1: Get the number of rows to be updated

            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            String tableName = TableNameHandler.getTableName("Jobs");

            // Counts this user's jobs in the schema whose IS_COMMISIONED differs from the target
            // value.
            String countQuery = String.format("select COUNT(*) as count from %s WHERE IS_COMMISIONED != ? AND USER_ID = ? AND SCHEMAID = ?", tableName);
            stmt1 = conn.prepareStatement(countQuery);
            stmt1.setBoolean(1, commisionStatus);
            stmt1.setLong(2, sqid);
            stmt1.setLong(3, schemaID);
            result = stmt1.executeQuery();

            if (result.next()) {
                jobCount = result.getLong("count");
            }
            LOGGER.log(Level.INFO,"Number of Jobs- {0}",jobCount);
            if (jobCount == 0) {
                LOGGER.log(Level.FINE, "No jobs present for Account [userId : {0}, SchemaId: {1}] in queue {2}", new Object[]{sqid, schemaID, queueID});
                return;
            }

            // Step 2: Update in batches of 'limit' rows, one transaction per batch

            int iteration = 0;
            int limit = 10000;
            int totalIterations = (int) Math.ceil((double) jobCount / (double) limit);
            int rowsAffected = 0;
            tm = DataAccess.getTransactionManager();
            String sts = status == 1 ? "enable" : "disable";
            LOGGER.log(Level.INFO, "Going to {0} jobs for account [userId: {1}, schemaId: {2}] in queue {3}", new Object[]{sts, sqid, schemaID, queueID});

            while (iteration < totalIterations) {
                try {
                    tm.begin();

                    // Updated rows stop matching IS_COMMISIONED != target, so each batch works on
                    // rows not yet changed.
                    String updateQuery = String.format("UPDATE %s SET IS_COMMISIONED = ? WHERE IS_COMMISIONED != ? AND USER_ID = ? AND SCHEMAID = ? LIMIT %d", tableName, limit);
                    if (stmt2 != null) {
                        stmt2.close();
                    }
                    stmt2 = conn.prepareStatement(updateQuery);
                    stmt2.setBoolean(1, commisionStatus);
                    stmt2.setBoolean(2, commisionStatus);
                    stmt2.setLong(3, sqid);
                    stmt2.setLong(4, schemaID);

                    rowsAffected = stmt2.executeUpdate();
                    totalRowsUpdated += rowsAffected;
                    LOGGER.log(Level.FINE, "Rows Updated : {0}", rowsAffected);

                    tm.commit();
                    iteration++;
                } catch (Exception e) {
                    // A failing batch is rolled back and rethrown; committed batches stay as they
                    // are.
                    tm.rollback();
                    throw e;
                }
            }

            sts = status == 1 ? "enabled" : "disabled";
            LOGGER.log(Level.INFO, "{0} Jobs {1} for account [userId: {2}, schemaId: {3}] in queue: {4}", new Object[]{totalRowsUpdated, sts, sqid, schemaID, queueID});
        } finally {
            DBUtil.safeClose(result, stmt1, conn);
            DBUtil.safeClose(null, stmt2, conn);
        }
    }

    /**
     * Getting jobs count for current user
     * @param userID
     * @param schemaID
     *
     */
    @Override
    public int getJobsCountForCurrentUser(Long userID, Long schemaID) throws Exception {
        // Counts a user's jobs in a schema with a COUNT(*) select run on its own connection,
        // returning 0 when none match.
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        int jobCount = 0;
        Long queueID = TableNameHandler.getQueueID();
        String jobTable = TableNameHandler.getTableName("Jobs");

        DataSet ds = null;

        try {
            conn = relAPI.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable(jobTable));

            Criteria criteria1 = new Criteria(Column.getColumn(jobTable, "USER_ID"), userID, QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn(jobTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
            query.setCriteria(criteria1.and(criteria2));

            // The count column is typed as INTEGER so that the value can be cast to int below.
            Column column = Column.getColumn(null, "*").count();
            column.setType(Types.INTEGER);
            query.addSelectColumn(column);

            ds = relAPI.executeQuery(query, conn);

            // The count query yields one row, so the loop leaves jobCount at that row's value.
            while (ds.next()) {
                jobCount = (int) ds.getValue(1);
            }

            LOGGER.log(Level.FINE, "Number of Jobs- {0}", jobCount);
            if (jobCount == 0) {
                LOGGER.log(Level.FINE, "No jobs found for account [userId: {0}, schemaId: {1}] in queue {2}", new Object[]{userID, schemaID, queueID});
            }
        } finally {
            // The connection and the data set are closed whether the query succeeded or failed.
            if (conn != null) {
                conn.close();
            }
            if (ds != null) {
                ds.close();
            }
        }

        return jobCount;
    }

    /**
     * Returns the jobs set for limiting the result to the user
     * @param userID
     * @param schemaID
     * @param limit
     * @param offset
     * @return list of jobs of the current user with the specified limit
     * @throws Exception
     */
    @Override
    public List<Job> fetchJobsForCurrentUser(Long userID, Long schemaID, int limit, int offset) throws Exception {
        // Pages are limited to 1000 jobs, and larger requests throw before any query runs.
        if(limit > 1000)
            throw new Exception("Number of jobs to be fetched can't be higher than 1000.");
        List<Job> jobs = null;
        Map<Long, List<Job>> retrySchIDvsJob = new HashMap<>();
        String jobsTable = TableNameHandler.getTableName("Jobs");
        String taskTable = TableNameHandler.getTableName("TaskEngine_Task");
        String scheduleTable = TableNameHandler.getTableName("Schedule");

        SelectQuery batchQuery = new SelectQueryImpl(Table.getTable(jobsTable));
        // Unlike fetchJob, the task table is left-joined here, so jobs are not dropped for lacking
        // a task row.
        Join taskTableJoin= new Join(jobsTable, taskTable, new String[]{"TASK_ID"},
                new String[]{"TASK_ID"}, Join.LEFT_JOIN);
        batchQuery.addJoin(taskTableJoin);
        Join scheduleJoin = new Join(jobsTable, scheduleTable, new String[]{"SCHEDULE_ID"},
                new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
        batchQuery.addJoin(scheduleJoin);

        Criteria criteria1 = new Criteria(Column.getColumn(jobsTable, "USER_ID"), userID, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(jobsTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
        Criteria criteria = criteria1.and(criteria2);

        batchQuery.setCriteria(criteria);

        // Sorting on JOB_ID gives a fixed order, so consecutive offset and limit values page
        // through the same sequence.
        SortColumn sortColumn = new SortColumn(Column.getColumn(jobsTable, "JOB_ID"), true);
        addJobsSelectColumns(batchQuery, jobsTable);
        batchQuery.addSelectColumn(Column.getColumn(scheduleTable, "*"));
        batchQuery.addSelectColumn(Column.getColumn(taskTable, "*"));
        batchQuery.addSortColumn(sortColumn);

        // Other queries in this class pass 1 as the first Range argument for the first row, so an
        // offset of 1 starts the page at the first job.
        Range range = new Range(offset, limit);
        batchQuery.setRange(range);

        DataObject dob = persistence.get(batchQuery);

        Iterator itr = dob.getRows(jobsTable);
        if(itr.hasNext()) {
            jobs = new ArrayList<>();
            while(itr.hasNext())
            {
                Row jobRow = (Row) itr.next();
                Row taskRow = dob.getRow(taskTable, jobRow);
                Row schRow = dob.getRow(scheduleTable, jobRow);
                Job job = null;
                Long jobId = (Long) jobRow.get("JOB_ID");

                // Job building, grouping by retry schedule and retry name lookup below work as in
                // fetchJob.
                if (jobRow.get("SCHEDULE_ID") != null) {
                    RepetitiveJob repJob = new RepetitiveJob(jobId);
                    repJob.setScheduleID((Long) jobRow.get("SCHEDULE_ID"));
                    repJob.setRepetition((String) schRow.get("SCHEDULE_NAME"));
                    Long retrySchID = (Long) jobRow.get("RETRY_SCHEDULE_ID");
                    repJob.setRetryScheduleID(retrySchID);
                    job = repJob;
                    List<Job> jbs = retrySchIDvsJob.get(retrySchID);
                    if (jbs == null) {
                        jbs = new ArrayList<>();
                    }
                    jbs.add(job);
                    if (retrySchID != null) {
                        retrySchIDvsJob.put(retrySchID, jbs);
                    }
                } else {
                    job = new OneTimeJob(jobId);
                }
                setJobAttributes(job, jobRow, taskRow, schRow);
                jobs.add(job);
            }
            // Retry names are fetched only for retry schedule IDs seen on this page.
            Set<Long> retrySchIDs = retrySchIDvsJob.keySet();
            if (retrySchIDs.size() != 0) {
                Criteria cr = new Criteria(new Column(scheduleTable,
                        "SCHEDULE_ID"), retrySchIDs.toArray(), QueryConstants.IN);
                DataObject rdob = persistence.get(scheduleTable, cr);
                Iterator schItr = rdob.getRows(scheduleTable);
                while (schItr.hasNext()) {
                    Row sRow = (Row) schItr.next();
                    Long schId = (Long) sRow.get("SCHEDULE_ID");
                    String schName = (String) sRow.get("SCHEDULE_NAME");
                    Iterator job_itr = retrySchIDvsJob.get(schId).iterator();
                    while (job_itr.hasNext()) {
                        Job job = (Job) job_itr.next();
                        job.setRetryRepetition(schName);
                    }
                }
            }
        }
        else{
            // A page with no rows throws instead of returning an empty list, including when the
            // offset is past the last job.
            throw new Exception("No jobs were present");
        }
        return jobs;
    }
}
