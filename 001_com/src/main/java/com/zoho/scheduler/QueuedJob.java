/*
 * Adds queue dispatch state to Job: queue and schedule IDs, start and finish times, execution
 * status, reschedule flag, dispatch delay and owning session. Equality uses only job ID and
 * schema, so a copy rebuilt from a message still finds its entry in QueuedData's hash maps.
 */
package com.zoho.scheduler;

public class QueuedJob extends Job {

	long queueID;
    long scheduleID;
    long jobFinishTime;
    boolean status = false;
    long jobStartTime;
    String repetitionName;
    long dispatchDelay;
    /**
     * Defaults to true, so a job is rescheduled unless told otherwise. QueuedJobMarshaller uses
     * the same default when the key is missing.
     */
    boolean rescheduleFlag = true;
    Long sessionID;

	public QueuedJob(long queueID, long timeOfExec, long jobID,
			long scheduleID, long taskID, long schema, int txtTime, Long retryScheduleID, boolean auditFlag) {
		super(jobID);
		this.queueID = queueID;
		this.setExecutionTime(timeOfExec);
		this.scheduleID = scheduleID;
		this.setTaskID(taskID);
		this.setSchema(schema);
		this.setTransactionTimeout(txtTime);
		this.setRetryScheduleID(retryScheduleID);
		this.setAuditFlag(auditFlag);
	}

	public QueuedJob(long jobID)
	{
		super(jobID);
	}
	
	public QueuedJob(long jobID,String className){
		super(jobID,className);
	}
	
	void setExecutionTime(long timeOfExec)
	{
		// The execution time is kept in the inherited valueStore under this key, not in a field of
		// this class.
		valueStore.set("SCHEDULED_TIME", timeOfExec);
	}

    public void setQueueID(long queueID)
    {
    	this.queueID = queueID;
    }
    
    public void setJobStartTime(long time)
    {
    	jobStartTime = time;
    }
    
    public long getJobStartTime()
    {
    	return jobStartTime;
    }
    
    public long getQueueID()
    {
    	return queueID;
    }
    
    public long getJobFinishTime()
    {
    	return jobFinishTime;
    }
    
    public void setJobFinishTime(long jobFinishTime)
    {
    	this.jobFinishTime = jobFinishTime;
    }
    
    public void setExecutionStatus(boolean status)
    {
    	this.status = status;
    }
    
    public boolean getExecutionStatus()
    {
    	return status;
    }
    
    public long getScheduleID()
    {
    	return this.scheduleID;
    }
    
    void setScheduleID(long scheduleID)
    {
    	this.scheduleID = scheduleID;
    }
    
    /**
     * @return the repetitionName
     */
    public String getRepetitionName() {
		return repetitionName;
	}


	/**
	 * @param repetitionName the repetitionName to set
	 */
	public void setRepetitionName(String repetitionName) {
		this.repetitionName = repetitionName;
	}

	public boolean getRescheduleFlag() {
        return rescheduleFlag;
    }
    
    public void setRescheduleFlag(boolean rescheduleFlag) {
        this.rescheduleFlag = rescheduleFlag;
    }
	
    public long getDispatchDelay(){
    	return dispatchDelay;
    }
    
    public void setDispatchDelay(long milliSeconds){
    	this.dispatchDelay = milliSeconds;
    }
    
	public Long getSessionID()
	{
		return this.sessionID;
	}
	
	public void setSessionID(Long sessionID)
	{
		this.sessionID = sessionID;
	}
	
	
	/**
	 * All other fields are ignored, so two copies of one job with different times or status are
	 * equal. The casts assume the argument is a QueuedJob.
	 */
	@Override
	public boolean equals(Object obj){
		QueuedJob element = (QueuedJob)obj;
		return this.getJobID().equals(element.getJobID()) && this.getSchema().equals(element.getSchema()) ;
	}
	
	@Override
	public int hashCode(){
		// Consistent with equals. Job 12 with schema 3 and job 1 with schema 23 both hash "123";
		// equals still tells them apart.
		return ("" + this.getJobID() + this.getSchema()).hashCode(); 
	}

}
