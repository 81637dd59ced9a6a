/*
 * Runs one queued scheduler job on the calling thread and then hands it back through
 * IClient.submitJobToServer. run first binds the SAS thread-local context, either per user or per
 * customer schema, and checks the account status. If that binding fails or the account is
 * inactive, the user's jobs are disabled and the job is returned without running. Otherwise
 * executeJob loads the job class and runs it through invokeRunnableJob, usually inside a JTA
 * transaction, and records completion or failure metrics. All wrappers share static state: the
 * queue-name cache, the sendTEStats switch, the listener list that receives start and complete
 * callbacks, and one transaction manager.
 */
package com.zoho.scheduler;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.audit.TransactionAudit;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.security.util.SecurityUtil;
import com.zoho.instrument.HistogramDispatcher;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.TimeSeries;

import jakarta.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobWrapper implements Runnable
{

    private static final Logger LOGGER = Logger.getLogger(JobWrapper.class.getName());
    /**
     * Queue id to queue name cache filled by getQueueName; putIfAbsent keeps the first name stored
     * when two threads look up the same queue at once.
     */
    private static ConcurrentHashMap<Long,String> queueIDVsQueueName = new ConcurrentHashMap();
    /**
     * Starts true and is set false the first time a queue name cannot be resolved. From then on no
     * completion or failure metrics are sent, and getQueueName stops asking the server.
     */
    private static boolean sendTEStats = true;
    /**
     * Filled by addListener; when it is empty, initializeScheduleInfo leaves scJob null and no
     * listener callbacks happen.
     */
    private static List<ScheduleListener> listenerList = new ArrayList<ScheduleListener>();
    /**
     * Must stay sorted ascending because isAccountActive looks codes up with Arrays.binarySearch.
     */
    private static final int[] ACCOUNT_INACTIVE_CODES = { 4, 5 };
    private QueuedJob job = null;
    /**
     * Snapshot passed to listeners; it stays null unless at least one listener is registered, and
     * the notify methods return early on null.
     */
    private ScheduleJob scJob;
    private static TransactionManager tManager = null;
    static
    {
        // Fetched once at class load and shared by every wrapper and thread. setTransactionTimeout
        // and begin act on the calling thread's transaction.
        tManager = DataAccess.getTransactionManager();
    }

    public JobWrapper(QueuedJob job)
    {
        this.job = job;
    }

    public void run()
    {
        // Context that was bound before this job. The finally block puts it back, or switches to
        // the main database when it stays null, for example when setThreadLocal throws.
        Object oldTl = null;
        try
        {
            Long jobID = job.getJobID();
            Long schemaID = job.getSchema();
            Long userID = job.getUserID();
            Long queueID = job.getQueueID();

            // A job in the main DB id range that belongs to a non-main customer is a schema job
            boolean isSchemaJob = SASThreadLocal.isIdInMainDBRange(jobID) && !(schemaID.equals(DSParams.MAIN_CUSTOMER_ID));
            try
            {
                oldTl = setThreadLocal();
            }
            catch (Exception e)
            {
                LOGGER.log(Level.INFO, "Error while setting threadlocal for job - " + jobID + "  with queueID - " + queueID + ". User details : user ID - " + userID + "customer ID - " +  schemaID + ".Job cannot be executed because - ", e);
                // The job never ran, but it is still given a finish time before it is sent back.
                job.setJobFinishTime(System.currentTimeMillis());
                try
                {                   
                    // Only non-schema jobs are checked. The dataspace lookup runs against the main
                    // database, and the jobs are disabled only when the user's dataspace is gone.
                    if (!isSchemaJob && !doesDataspaceExists(userID))
                    {
                        LOGGER.log(Level.INFO, "Account does not exist, so disabling jobs for the user: {0}", userID);
                        disableJobsForAccount(userID, schemaID);
                    }
                }
                catch (Exception excp)
                {
                    LOGGER.log(Level.SEVERE, "Exception while checking dataspace/schema existence userId: {0} schemaId: {1}; {2}", new Object[] { userID, schemaID, excp });
                }
                // Whether or not the account check succeeded, the unexecuted job is still passed
                // back to the server side.
                IClient client = ProxyFactory.getInstance().getIClient();
                client.submitJobToServer(job);
                return;
            }
            LOGGER.log(Level.FINE, "job id : {0} user id is : {1}", new Object[] { job.getJobID(), SASThreadLocal.getUserId() });
            // Reads the account status from the map that setThreadLocal just bound, so this must
            // follow a successful setThreadLocal.
            if (!isAccountActive())
            {
                String msg = "Account is no longer active, so disabling jobs for the user - " + userID;
                LOGGER.log(Level.INFO, msg);
                disableJobsForAccount(userID, schemaID);

                IClient client = ProxyFactory.getInstance().getIClient();
                client.submitJobToServer(job);
                return;
            }
            // Must run after the context is bound because it reads the user id from
            // SASThreadLocal.
            initializeScheduleInfo();
            String repetitionName = job.getRepetitionName();
            if (repetitionName != null)
            {
                // TEThreadLocal is set only for jobs with a repetition name, and the finally block
                // clears it for every job.
                TEThreadLocal.set(job.getUserID(), job.getSchema(), repetitionName);
            }
            // executeJob returns false only when the client's reader is already closed; in that
            // case the job is not submitted back. Job failures still return true.
            boolean sendStatus = executeJob();
            // Reads the reschedule decision that the job may have left in TEThreadLocal, so it
            // must run before the finally block clears it.
            checkTEThreadLocalAndSetProp(job);
            if(sendStatus){
                IClient client = ProxyFactory.getInstance().getIClient();
                client.submitJobToServer(job);
                LOGGER.log(Level.FINE, "Job : {0} submited to client after execution",job.getJobID().getClass());
            }
            // Completion metrics are sent only for jobs whose execution status is true; failures
            // are counted inside executeJob.
            if (sendTEStats && job.getExecutionStatus())
            {
                sendTEStats(job);
            }
        }
        catch (Throwable excp)
        {
            LOGGER.log(Level.SEVERE, "Exception in executing task (JobId : " + job.getJobID() + ") : ", excp);
        }
        finally
        {
            // Cleared before the SAS context is restored, so the next job on this thread starts
            // with no repetition data.
            TEThreadLocal.clear();
            try
            {
                if (oldTl != null)
                {
                    SASThreadLocal.setThreadLocal(oldTl);
                }
                else
                {
                    SASThreadLocal.setToMainDatabase();
                }
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Unable to unset SASThreadLocal ", e);
            }

        }
    }

    /**
     * Sets the app jobs of a whole schema to status 0; failures are logged and not rethrown.
     */
    private void disableJobsForSchema(Long schemaID)
    {
        try
        {
            SGSchedulePopulator.updateAppJobs(schemaID.longValue(), Integer.valueOf(0));

            LOGGER.log(Level.INFO, "Jobs disabled for schema: {0}", schemaID);
        }
        catch (Exception e)
        {
            String message = "Exception while disabling jobs for the schema: " + schemaID;
            LOGGER.log(Level.SEVERE, message, e);
        }
    }



    /**
     * The check runs against the main database, and the previous context is put back even when the
     * check throws.
     */
    private boolean doesSchemaExists(Long schemaID)
            throws Exception
    {
        Object oldTL = SASThreadLocal.setToMainDatabase();
        try
        {
            return SecurityUtil.doesSchemaExists(schemaID);
        }
        finally
        {
            SASThreadLocal.setThreadLocal(oldTL);
        }
    }


    /**
     * Returns true when the status is missing or not in ACCOUNT_INACTIVE_CODES, and false when no
     * map is bound. For example, status 4 is found at index 0, so the method returns false; status
     * 3 gives a negative index, so it returns true.
     */
    private boolean isAccountActive()
            throws Exception
    {
        Map map = (Map)SASThreadLocal.getThreadLocal();
        if (map != null)
        {
            Integer accountStatus = (Integer)map.get("account_status");
            if (accountStatus == null)
            {
                return true;
            }
            int index = Arrays.binarySearch(ACCOUNT_INACTIVE_CODES, accountStatus.intValue());
            if (index < 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only on the closed-reader path. Exceptions from loading or running the job are
     * logged and still return true, and execution status is set true only when the task finished
     * normally.
     */
    private boolean executeJob()
    {
        String originalThreadName = Thread.currentThread().getName();
        String className = "";
        try
        {
            // The thread is renamed to queueId-jobId-schemaName while the job runs, and the
            // finally block restores the original name.
            String threadName = job.getQueueID() + "-" + job.getJobID() + "-" + SASThreadLocal.getSchemaName();
            Thread.currentThread().setName(threadName);
            long jobStartTime = job.getTimeOfExecution();
            // Waits until the scheduled time; a job due 1500 ms from now sleeps 1500 ms, and a
            // late job starts at once.
            long timeDiff = jobStartTime - System.currentTimeMillis();
            if (timeDiff > 0L)
            {
                Thread.sleep(timeDiff);
            }
            Client client = SGServiceInitializer.getClient();
            // Checked before the start time is set, so an unstarted job carries no start time.
            if ((client != null) && (client.isReaderClosed()))
            {
                return false;
            }
            this.job.setJobStartTime(System.currentTimeMillis());
            className = this.job.getClassName();
            // Needs a public no-arg constructor. A class that does not implement RunnableJob
            // throws, and the catch below treats that as an ordinary job failure.
            Object jobClass = Class.forName(className).newInstance();
            if (!(jobClass instanceof RunnableJob))
            {
                throw new IllegalArgumentException("The given job class doesn't implements com.zoho.scheduler.RunnableJob interface.");
            }
            RunnableJob task = (RunnableJob)jobClass;
            String beforeExecutionMsg = "Job to get executed now. Job Id: " + this.job.getJobID() + " ClassName : " + this.job.getClassName() + " QueueID : " + this.job.getQueueID() + " scheduled time : " + this.job.getTimeOfExecution()
                    + " userId: " + this.job.getUserID() + " schemaId: " + this.job.getSchema();
            LOGGER.log(Level.INFO, beforeExecutionMsg);
            invokeRunnableJob(task);
            this.job.setJobFinishTime(System.currentTimeMillis());
            this.job.setExecutionStatus(true);
            String postExecutionMsg = "Job : " + this.job.getJobID() + " ClassName : " + this.job.getClassName() + " QueueID : " + this.job.getQueueID() + " schemaID : " + this.job.getSchema() + " userID : "
                    + SASThreadLocal.getUserId() + " scheduled time : " + this.job.getTimeOfExecution() + " finish time : " + this.job.getJobFinishTime() + " start time :" + this.job.getJobStartTime()
                    + " executed for : " + (this.job.getJobFinishTime() - this.job.getJobStartTime()) + " milliseconds Job execution status: " + this.job.getExecutionStatus();

            LOGGER.log(Level.FINE, postExecutionMsg);
            if (this.scJob != null)
            {
                this.scJob.setExecutionStatus(true);
            }
        }
        catch (Throwable excp)
        {
            // Only the finish time is updated on failure, so execution status stays unset and
            // sendTEStats in run is skipped for this job.
            this.job.setJobFinishTime(System.currentTimeMillis());
            String message = "Exception while executing job: JobId : " + this.job.getJobID() + " ClassName : " + this.job.getClassName() + " QueueID : " + this.job.getQueueID() + " schemaID : " + this.job.getSchema()
                    + " userID : " + this.job.getUserID() + " jobFinishTime : " + this.job.getJobFinishTime();
            LOGGER.log(Level.SEVERE, message, excp);

            if (sendTEStats) {
                sendJobFailureStats(job);
            }
        }
        finally
        {
            Thread.currentThread().setName(originalThreadName);
        }
        return true;
    }

    /**
     * Binds per user through setThreadLocalForSQId when own sequence generation is off and the job
     * id is outside the main DB range or the customer is the main one. Otherwise it binds the
     * customer schema and turns scoping off. Either way it returns the context that was bound
     * before.
     */
    private Object setThreadLocal()
            throws Exception
    {
        Long jobId = this.job.getJobID();
        Long customerId = this.job.getSchema();
        Long userId = this.job.getUserID();

        LOGGER.log(Level.FINE, "customerId {0}", customerId);

        Object oldTl = null;
        if ( (!JobProcessor.isOwnSeqGeneration()) && ((!SASThreadLocal.isIdInMainDBRange(jobId)) || (customerId.equals(DSParams.MAIN_CUSTOMER_ID))) )
        {
            LOGGER.log(Level.FINE, "setting threadlocal for user id:{0}", userId);
            oldTl = SASThreadLocal.setThreadLocalForSQId(userId);
        }
        else
        {
            LOGGER.log(Level.FINE, "setting threadlocal for schema id:{0}", jobId);
            oldTl = SASThreadLocal.setThreadLocal(customerId);
            SASThreadLocal.disableScoping();// No I18N
        }
        return oldTl;
    }



    /**
     * Same pattern as doesSchemaExists: checks against the main database and restores the caller's
     * context in finally.
     */
    private boolean doesDataspaceExists(Long userID)
            throws Exception
    {
        Object threadLocal = SASThreadLocal.setToMainDatabase();
        try
        {
            return SecurityUtil.dataSpaceExists(userID);
        }
        finally
        {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }

    /**
     * Sets the user's app jobs to status 0. Failures are only logged, so the caller still submits
     * the job back.
     */
    private void disableJobsForAccount(long userID, long schemaID)
    {
        try
        {
            SGSchedulePopulator.updateAppJobs(userID, schemaID, Integer.valueOf(0));
            LOGGER.log(Level.INFO, "Jobs are disabled for the user : {0}", Long.valueOf(userID));
        }
        catch (Exception excp)
        {
            LOGGER.log(Level.SEVERE, "Exception while disabling jobs for the user - " + userID + " : ", excp);
        }
    }

    /**
     * Listeners get start before the transaction begins and always get complete afterwards. A
     * timeout of -1 runs the task with no transaction. A positive timeout replaces the configured
     * TransactionTimeOut, and 0 or any other negative value uses the configured one: for example,
     * 300 gives a 300-second transaction and 0 gives the configured value.
     */
    protected void invokeRunnableJob(RunnableJob task) throws Throwable
    {
        try
        {
            notifyStartToListeners(scJob);
            // The configured value is applied on every call, so a positive timeout left by a
            // previous job on this thread does not carry over.
            tManager.setTransactionTimeout(Integer.parseInt(PersistenceInitializer.getConfigurationValue("TransactionTimeOut")));
            if(job.getTransactionTimeout() > 0) {
                tManager.setTransactionTimeout(job.getTransactionTimeout());
            }

            if (job.getTransactionTimeout() == -1)
            {
                task.run(job.getJobID());
            }
            else
            {
                try
                {

                    tManager.begin();
                    task.run(job.getJobID());
                    tManager.commit();
                }
                catch (Throwable excp)
                {
                    // Rolls back and rethrows the original Throwable so executeJob logs it as a
                    // failure.
                    tManager.rollback();
                    throw excp;
                }
                finally
                {
                    // Runs after both commit and rollback.
                    TransactionAudit.handleJob(tManager);
                }
            }
        }
        finally
        {
            notifyCompleteToListeners(scJob,this.job.getJobStartTime());
        }
    }

    /**
     * Adds 1 to the failed-jobs series of the job's queue; an unknown queue name switches all
     * metrics off instead.
     */
    private static void sendJobFailureStats(QueuedJob job)
    {
        try
        {
            String queueName = getQueueName(job.getQueueID());
            if (queueName == null)
            {
                sendTEStats = false;
                return;
            }
            ParamVO vo = new ParamVO("Jvm-Parameters", "Failed jobs", "TaskEngine", queueName, System.currentTimeMillis(), 1L);
            TimeSeries.sum(vo);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in sending TE failure Stats", e);
        }
    }

    /**
     * Always counts the completion when the queue name resolves. Jobs that start more than 5000 ms
     * after their scheduled time are also counted as delayed, with the delay averaged: scheduled
     * 10000 and started 16200 gives a 6200 ms delay. When a dispatcher exists, every job's delay
     * and run time go to the histogram, and run time is also averaged.
     */
    private static void sendTEStats(QueuedJob job)
    {
        try
        {
            String queueName = getQueueName(job.getQueueID());
            if (queueName == null)
            {
                sendTEStats = false;
                return;
            }
            ParamVO vo = new ParamVO("Jvm-Parameters", "Completed jobs", "TaskEngine", queueName, System.currentTimeMillis(), 1L);
            TimeSeries.sum(vo);
            HistogramDispatcher dispatcher = InstrumentManager.getHistDispatcher();
            if (job.getJobStartTime() - job.getTimeOfExecution() > 5000L)
            {
                vo = new ParamVO("Jvm-Parameters", "Dispatch delayed jobs", "TaskEngine", queueName, System.currentTimeMillis(), 1L);
                TimeSeries.sum(vo);
                vo = new ParamVO("Jvm-Parameters", "Avg dispatch delay time", "TaskEngine", queueName, System.currentTimeMillis(), 1L);
                vo.setValue(job.getJobStartTime() - job.getTimeOfExecution());
                vo.setCount(1);
                TimeSeries.avg(vo);
            }
            vo = new ParamVO("Jvm-Parameters", "Avg dispatch delay time", "TaskEngine", queueName, System.currentTimeMillis(), 1L);
            vo.setValue(job.getJobStartTime() - job.getTimeOfExecution());
            vo.setCount(1);
            if (dispatcher != null)
            {
                dispatcher.add(vo);
            }
            vo = new ParamVO("Jvm-Parameters", "Avg job execution time", "TaskEngine", queueName, System.currentTimeMillis(), 1L);
            vo.setValue(job.getJobFinishTime() - job.getJobStartTime());
            vo.setCount(1);
            if (dispatcher != null)
            {
                dispatcher.add(vo);
            }
            TimeSeries.avg(vo);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in sending TE Stats", e);
        }
    }

    /**
     * Returns the cached name when present. On a cache miss while metrics are still on, it asks
     * the server through ProxyFactory. Any lookup error is logged, and the result is read from the
     * cache, so null means the name was neither cached nor stored.
     */
    public static String getQueueName(Long queueID)
    {
        try
        {
            String queueName = queueIDVsQueueName.get(queueID);
            if ((queueName == null) && (sendTEStats))
            {
                queueName = ProxyFactory.getInstance().getQueueName(queueID + "");
                queueIDVsQueueName.putIfAbsent(queueID, queueName);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Unable To fetch queueName:", e);
        }
        return queueIDVsQueueName.get(queueID);
    }

    /**
     * Loads the class by name with its no-arg constructor. Classes that are not ScheduleListener,
     * and any loading error, are only logged.
     */
    static void addListener(String className)
    {
        try
        {
            Class cl = Class.forName(className);
            Object obj = cl.newInstance();
            if ((obj instanceof ScheduleListener))
            {
                listenerList.add((ScheduleListener)obj);
            }
            else
            {
                LOGGER.log(Level.INFO, "Configured Listener class: " + className + " is not an instance of ScheduleListener");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception during listener addition for " + className, e);
        }
    }

    /**
     * Builds the listener snapshot only when listeners exist. The user id comes from the bound
     * context, and the queue name may be null. An exception leaves scJob filled only as far as it
     * got.
     */
    private void initializeScheduleInfo()
    {
        try
        {
            if (listenerList.size() > 0)
            {
                scJob = new ScheduleJob(job.getJobID(), job.getClassName());
                scJob.setSchema(job.getSchema());
                scJob.setUserID(SASThreadLocal.getUserId());
                scJob.setTimeOfExecution(job.getTimeOfExecution());
                scJob.setScheduleID(job.getScheduleID());
                scJob.setQueueName(getQueueName(job.getQueueID()));
                scJob.setTransactionTimeout(job.getTransactionTimeout());
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception during Schedule info initialization ", e);
        }

    }

    /**
     * Each listener's Throwable is caught, so one failing listener does not stop the others.
     */
    private static void notifyStartToListeners(ScheduleJob job)
    {
        if (job == null)
        {
            return;
        }

        for (int i = 0; i < listenerList.size(); i++)
        {
            try
            {
                listenerList.get(i).start(job);
            }
            catch (Throwable e)
            {
                LOGGER.log(Level.SEVERE, "Exception during notify start to listener " + listenerList.get(i).getClass().getName(), e);
            }

        }
    }

    private static void notifyCompleteToListeners(ScheduleJob job, Long startTime)
    {
        if (job == null)
        {
            return;
        }

        // The start time is added just before complete because it is only known after executeJob
        // sets it.
        job.setStartTime(startTime);

        for (int i = 0; i < listenerList.size(); i++)
        {
            try
            {
                listenerList.get(i).complete(job);
            }
            catch (Throwable e)
            {
                LOGGER.log(Level.SEVERE, "Exception during notify complete to listener " + listenerList.get(i).getClass().getName(), e);
            }
        }
    }

   /**
    * Clears the reschedule flag only when the job succeeded and TEThreadLocal does not ask for a
    * reschedule; otherwise the flag is left unchanged.
    */
   private static void checkTEThreadLocalAndSetProp(QueuedJob job){
       if(!TEThreadLocal.shouldRescheduleJob() && job.getExecutionStatus() )
          job.setRescheduleFlag(false);
   }
}
