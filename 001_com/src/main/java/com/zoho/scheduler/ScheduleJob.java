/*
 * A Job that also carries a start time, schedule ID, queue name and an execution-status flag. Its
 * package-private setters leave filling it to the scheduler package, and toString joins these with
 * the inherited Job fields into one log line.
 */
package com.zoho.scheduler;

public class ScheduleJob extends Job {

    private long startTime;
    private long scheduleID;
    private String queueName;
    
    /**
     * Stays false until setExecutionStatus is called.
     */
    boolean status = false;
    public ScheduleJob(long jobId, String className) {
        super(jobId, className);
    }

    public String getQueueName() {
        return queueName;
    }

    void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * Needs a non-null argument, because unboxing null throws NullPointerException; when never
     * set, getStartTime returns 0.
     */
    void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    void setScheduleID(Long scheduleID) {
        this.scheduleID = scheduleID;
    }

    public Long getScheduleID() {
        return scheduleID;
    }

    public void setExecutionStatus(boolean status) {
    	this.status = status;
    }

    public boolean getExecutionStatus() {
    	return status;
    }
    
    @Override
    public String toString() {
        return "JobId:" + getJobID() + ",UserID:" + getUserID() + ",SchemaId:" + getSchema() + ",ScheduleID:" + getScheduleID() + ",ClassName:" + getClassName() + ",QueueName:" + getQueueName() + ",Job Execution Time:" + getTimeOfExecution() + ",Job Start Time:" + getStartTime() + ", Job Execution Status: " + getExecutionStatus();
    }

}
