/*
 * Converts a QueuedJob to and from java.util.Properties that use numbered string keys, in two
 * formats. The server format reports a finished job, and the client format describes a job to run.
 * The numbering differs between the two formats, so each reader must match its writer key for key.
 * The keep-alive and inactive-session packets carry a single key "1".
 */
package com.zoho.scheduler;

import java.util.Properties;

public class QueuedJobMarshaller
{
    public static Properties getPropsToSendToServer(QueuedJob job)
    {
    	Properties property = new Properties();
    	// Key 10 is not written in the server format; getJobForServer reads up to key 12.
    	property.setProperty("1", ""+job.getQueueID());
    	property.setProperty("2", ""+job.getJobID());
    	property.setProperty("3", ""+job.getJobFinishTime());
    	property.setProperty("4", ""+job.getJobStartTime());
    	property.setProperty("5", ""+job.getExecutionStatus());
    	property.setProperty("6", ""+job.getCommisionStatus());
    	property.setProperty("7", ""+job.getSchema());
    	property.setProperty("8", ""+job.getUserID());
    	property.setProperty("9", ""+job.getRescheduleFlag());
    	property.setProperty("11", ""+job.getDispatchDelay());
    	property.setProperty("12", ""+job.getTimeOfExecution());
    	return property;
    }
    
    public static Properties getPropsToSendToClient(QueuedJob job)
    {
    	Properties property = new Properties();
    	property.setProperty("1", ""+job.getQueueID());
    	property.setProperty("2", ""+job.getJobID());
    	property.setProperty("3",""+ job.getTransactionTimeout());
    	property.setProperty("4",""+ job.getClassName());
    	property.setProperty("5",""+job.getSchema());
    	property.setProperty("6", ""+job.getTimeOfExecution());
    	property.setProperty("7", ""+job.getUserID());

    	// Properties rejects null values, so the key is left out instead. getJobForClient then
    	// reads it back as null.
    	String repName = job.getRepetitionName();
    	
    	// Only if repetition name is not null just add it to the properties.
    	if(repName != null)
    	{
    		property.setProperty("8", repName);
    	}
    	
    	property.setProperty("9", ""+job.getDispatchDelay());
    	return property;
    }
    
    public static QueuedJob getJobForServer(Properties prop)
    {
    	// Keys 1 to 8 must be present and valid numbers. A missing or malformed value throws
    	// NumberFormatException.
    	long queueID = new Long(prop.getProperty("1"));
    	long jobID = new Long(prop.getProperty("2"));
    	long jobFinishTime = new Long(prop.getProperty("3"));
    	long jobStartTime = new Long(prop.getProperty("4"));
    	boolean executionStatus = Boolean.valueOf(prop.getProperty("5"));
    	boolean adminStatus = Boolean.valueOf(prop.getProperty("6"));
    	Long schema = new Long(prop.getProperty("7"));
    	Long userId = new Long(prop.getProperty("8"));
    	// Missing keys take defaults: a reschedule flag of true, a dispatch delay of 0 and an
    	// execution time of 1. This lets senders leave these keys out.
    	boolean shouldReschedule= prop.getProperty("9")==null?true:Boolean.valueOf(prop.getProperty("9"));
    	long dispatchDelay = new Long(prop.getProperty("11")==null?"0":prop.getProperty("11"));
    	long timeOfExecution = new Long(prop.getProperty("12") == null?"1":prop.getProperty("12"));
    	QueuedJob job=new QueuedJob(jobID);
    	job.setQueueID(queueID);
    	job.setJobFinishTime(jobFinishTime);
    	job.setJobStartTime(jobStartTime);
    	job.setExecutionStatus(executionStatus);
    	job.setCommisionStatus(adminStatus);
    	job.setSchema(schema);
    	job.setUserID(userId);
    	job.setRescheduleFlag(shouldReschedule);
    	job.setDispatchDelay(dispatchDelay);
    	job.setTimeOfExecution(timeOfExecution);
    	
    	return job;
    }
    
    public static QueuedJob getJobForClient(Properties prop)
    {
    	long queueID = new Long(prop.getProperty("1"));
    	long jobID = new Long(prop.getProperty("2"));
    	// Key 3 holds the transaction timeout, which must fit in an int here.
    	int txtTime = new Integer(prop.getProperty("3"));
    	String className = prop.getProperty("4");
    	long schema = new Long(prop.getProperty("5"));
    	// Key 6 was written from getTimeOfExecution and is set back through setTimeOfExecution.
    	long startTime = new Long(prop.getProperty("6"));
    	long user_id = new Long(prop.getProperty("7"));
    	String repetitionName = prop.getProperty("8"); //can be null
    	long dispatchDelay = new Long(prop.getProperty("9")==null?"0":prop.getProperty("9"));
    	
    	QueuedJob job=new QueuedJob(jobID,className);
    	job.setTransactionTimeout(txtTime);
    	job.setSchema(schema);
    	job.setQueueID(queueID);
    	job.setTimeOfExecution(startTime);
    	job.setUserID(user_id);
    	job.setDispatchDelay(dispatchDelay);
    	if(repetitionName!=null)
    	{
    		job.setRepetitionName(repetitionName);
    	}
    	return job;
    }
    
    /**
     * Parses key 1 as a long. On the message from getKeepAliveProps, key 1 holds 1.
     */
    public static long getKeepAlivePacket(Properties prop)
    {
    	long queueID = new Long(prop.getProperty("1"));
    	return queueID;
    }
    
    public static Properties getKeepAliveProps()
    {
    	Properties property = new Properties();
    	property.setProperty("1",new String("1"));
    	return property;
    }
    
    /**
     * Same parsing as getKeepAlivePacket. getInactiveSessionProps writes 2 in key 1, which
     * separates the two packets.
     */
    public static long getInactiveSessionPacket(Properties prop)
    {
    	long queueID = new Long(prop.getProperty("1"));
    	return queueID;
    }
    
    public static Properties getInactiveSessionProps()
    {
    	Properties property = new Properties();
    	property.setProperty("1", new String("2"));
    	return property;
    }
}
