/*
 * Tracks the registered server sessions and spreads jobs across them, counting running jobs
 * overall and per session. registerSession and deRegisterSession keep sessionList, sessionMap and
 * noOfServers in step. enQueueJob picks a session by job ID, sends the job and records it, and
 * deQueueJob undoes that bookkeeping when the job comes back. Total capacity is the per-server
 * thread count times the number of servers, and late or failed jobs are written to the job tracker
 * log. The list, map and server count are plain fields with no locking in these methods.
 */
package com.zoho.scheduler;

import com.zoho.scheduler.metrics.GlobalStats;
import com.zoho.scheduler.metrics.JobStats;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

class SessionDetails {
  
    private static final Logger LOGGER = Logger.getLogger(SessionDetails.class.getName());
    private static final TELogger TELOGGER = TELogger.getLogger();
    /**
     * Jobs currently dispatched across all sessions; raised in enQueueJob and lowered in
     * deQueueJob and deRegisterSession.
     */
    AtomicInteger runningSchedules = new AtomicInteger();
    int noOfServers = 0;
    /**
     * Order matters: getSession indexes this list by jobID modulo noOfServers.
     */
    List<Session> sessionList = new ArrayList<Session>();
    Map<Session,MetaInfo> sessionMap = new HashMap<Session,MetaInfo> ();
    /**
     * Delays in milliseconds at or above this value are written to the job tracker log, both at
     * dispatch and at completion.
     */
    private static final long DISPATCH_DELAY_THRESHOLD = 300000L;//5mins
    
    /**
     * A second registration of an equal session (same ID) is logged and ignored, leaving the count
     * unchanged.
     */
    void registerSession(Session session) throws Exception
    {
        if(sessionMap.containsKey(session)){
            LOGGER.log(Level.SEVERE, "already contains session");
            return;
        }
        ++noOfServers;
        sessionMap.put(session, new MetaInfo());
        sessionList.add(session);
    }

    /**
     * Returns a copy, so callers can iterate while sessions register or leave.
     */
    List<Session> getSessionList() {
        return new ArrayList<Session>(sessionList); 
    }
        
    /**
     * Returns the jobs still recorded against the session and subtracts their number from
     * runningSchedules, for example 10 running with 3 held here leaves 7; returns null for a
     * session that is not registered.
     */
    List<QueuedJob> deRegisterSession(Session session) throws Exception
    {
        if(!sessionMap.containsKey(session)) {
            LOGGER.log(Level.SEVERE, "already session : "+session+" deregistered");
            return null;
        }
        --noOfServers;
        MetaInfo info = sessionMap.remove(session);
        sessionList.remove(session);
        List<QueuedJob> list = info.jobList;
        int totalJobCount = runningSchedules.get();
        int updatedCount = totalJobCount - list.size();
        runningSchedules.compareAndSet(totalJobCount, updatedCount);
        
        return list;
    }
    
    /**
     * Threads per server, as reported by the queue manager proxy.
     */
    int getNoOfThreads() throws Exception
    {
        IQueueManager qm = ProxyFactory.getInstance().getIQueueManager();
        return qm.getNOOfThreads();
    }
    
    int getFreeThreadCount() throws Exception
    {
        return getMaxThreads() - runningSchedules.get();
    }
    
    /**
     * For example, 4 threads per server and 3 servers give 12; getFreeThreadCount then subtracts
     * running jobs, so 5 running leaves 7 free.
     */
    int getMaxThreads()throws Exception
    {
        return getNoOfThreads() * noOfServers;
    }
    
    /**
     * The dispatch delay is how late the job leaves relative to its execution time, clamped to
     * zero if early. A job due at t and sent at t+360000 ms has a delay of 360000, which reaches
     * the threshold and is logged.
     */
    void enQueueJob(QueuedJob job) throws Exception
    {
        Session session = getSession(job.getJobID());
        if(session != null)
        {
                MetaInfo info =  sessionMap.get(session);
                long currentTime = System.currentTimeMillis();
                long dispatchDelay = currentTime - job.getTimeOfExecution();
                dispatchDelay = dispatchDelay < 0 ? 0 : dispatchDelay;
                job.setDispatchDelay(dispatchDelay);
                if(dispatchDelay >= DISPATCH_DELAY_THRESHOLD){
                        log (job, session, "Dispatched", dispatchDelay, true);
                }
                
                // The slot is reserved before sending and handed back if the send throws, so a
                // failed send leaves the session's count unchanged and the job is not recorded or
                // counted as running.
                info.giveJob();
                try {
                        session.submitJobToServer(job);
                } catch (Exception e) {
                        info.returnJob();
                        throw e;
                }
                info.putInList(job);

                int totalJobCount = runningSchedules.get();
                runningSchedules.compareAndSet(totalJobCount, totalJobCount + 1);
                TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.dispatch);
                JobService.globalMetrics.inc(GlobalStats.jobsDispatched);
        }
        else
        {
                // No session has spare capacity, so the job is taken out of the queue's running
                // set and put back on its job list.
                LOGGER.log(Level.FINE, "No Active session found for queue: {0}", TableNameHandler.getQueueName());
                QueuedData qd = TableNameHandler.getQueuedData();
                qd.removeFromRunningJob(job);
                qd.addInJobList(job);
        }
    }
    
    /**
     * Tries the sticky index first (jobID modulo server count, so job 17 with 3 servers picks
     * index 2), then the first session in list order that is active and has capacity. Returns null
     * when none qualifies.
     */
    private Session getSession(long jobID) throws Exception
    {
        int stickyValue = (int)(jobID % noOfServers);
        Session session = sessionList.get(stickyValue);
        MetaInfo info = sessionMap.get(session);
        if(info.isAvailable() && session.getActiveStatus()){
            return session;
        }
        for ( Iterator iterator = sessionList.iterator(); iterator.hasNext() ; )
        {
            session = (Session)iterator.next();
            info  = sessionMap.get(session);
            if(info.isAvailable() && session.getActiveStatus()){
                return session;
            }else{
                session = null;
            }
        }
        return session;
    }
    
    /**
     * Works on the session given by TableNameHandler.getSession and throws if it is no longer
     * registered. The slot and running count are freed only when the job was in that session's
     * list, and the job is logged when it failed or was dispatched late.
     */
    public boolean deQueueJob(QueuedJob job) throws Exception
    {
        Session session = TableNameHandler.getSession();
        MetaInfo info = sessionMap.get(session);
        if(info == null) 
        {
            throw new Exception("Session is already deregistered : "+session);
        }
        boolean isRemoved = info.removeFromList(job);
        if(isRemoved){
            info.returnJob();
            int jobCount = runningSchedules.get();
            runningSchedules.compareAndSet(jobCount, jobCount - 1);
        }
        long dispatchDelay = job.getDispatchDelay();
        if((dispatchDelay >= DISPATCH_DELAY_THRESHOLD) || !job.getExecutionStatus())
        {
                String status = job.getExecutionStatus()?"Finished":"Failed";
                log (job, session, status, dispatchDelay,false);
        }
        return isRemoved;
    }
    
    /**
     * Delay is turned into whole minutes by integer division, so 450000 ms becomes 7. Any failure
     * while building or writing the record is caught and logged at INFO, so logging never breaks
     * dispatch or completion.
     */
    private static void log (QueuedJob job, Session session, String message, long dispatchDelay, boolean isPreMessage) throws Exception {
        try
        {
                dispatchDelay = dispatchDelay/60000;
                DateFormat df = new SimpleDateFormat("dd-MM-yy HH:mm:ss z");
                String executionTime = df.format(new Date(job.getTimeOfExecution()));
                Map log = new HashMap();

                log.put(TELogger.JOB_ID, job.getJobID());
                log.put(TELogger.QUEUE_ID, job.getQueueID());
                log.put(TELogger.EXECUTION_TIME, executionTime);
                log.put(TELogger.DISPATCH_DELAY, dispatchDelay);
                log.put(TELogger.EXECUTION_STATUS, message);
                log.put(TELogger.ENQUEUED_SESSION, session.getString() );

                // At dispatch both times are blank; on completion a zero timestamp is simply left
                // out of the record.
                if (isPreMessage) {
                        log.put(TELogger.START_TIME, "");
                        log.put(TELogger.FINISH_TIME, "");
                } else {
                        long startTimeInMills = job.getJobStartTime();
                        long finishTimeInMills = job.getJobFinishTime();
                        if(startTimeInMills != 0){
                                String startTime = df.format(new Date(startTimeInMills));
                                log.put(TELogger.START_TIME, startTime);
                        }
                        if(finishTimeInMills != 0){
                                String finishTime = df.format(new Date(job.getJobFinishTime()));
                                log.put(TELogger.FINISH_TIME, finishTime);
                        }
                }
                TELOGGER.log(TELogger.LogType.jobtracker.name(), log);
        }
        catch(Exception e)
        {
                LOGGER.log(Level.INFO, "", e);
        }
    }
    
    /**
     * Per-session bookkeeping: jobsGiven counts reserved slots and jobList holds jobs sent and not
     * yet returned.
     */
    private class MetaInfo{
        
        int jobsGiven;
        List<QueuedJob> jobList = new ArrayList<QueuedJob>();
        
        void giveJob() throws Exception
        {
            ++jobsGiven;
        }
        void returnJob() throws Exception
        {
            --jobsGiven;
        }
        /**
         * Capacity left is the thread count from TableNameHandler minus slots given; isAvailable
         * needs at least one.
         */
        public int getRemaining() throws Exception
        {
            return TableNameHandler.getMaxThreads() - jobsGiven;
        }
        public void putInList(QueuedJob job )
        {
            jobList.add(job);
        }
        public boolean removeFromList(QueuedJob job )
        {
            return jobList.remove(job);
        }
        public boolean isAvailable() throws Exception
        {
            int remaining = getRemaining();
            if(remaining > 0 )
            {
                return true;
            }
            return false;
        }
    }
 }
