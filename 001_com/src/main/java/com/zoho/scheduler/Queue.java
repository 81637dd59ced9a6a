package com.zoho.scheduler;

import java.util.Map;

/**
 * Holds queue settings as named entries in a ValueStore. Getters unbox the stored value directly,
 * so an entry that was never set gives a NullPointerException, except DELAY_NOTIFICATION.
 */
public class Queue {

    private static final int DEFAULT_TOLERANCE =2000;
    private static final int DEFAULT_REFRESH_COUNT =3;
    private static final int DEFAULT_REFRESH_TIME =30;
    private static final int DEFAULT_MAXTHREADS =2;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour.
     */
    private static final long DEFAULT_DELAY_NOTIFICATION = 1000*60*60;
    private static final int IDLE_REFRESH_INTERVAL = 30;
    
        ValueStore valueStore = new ValueStore();
        
        /**
         * Every entry is copied into both values and changedValues. Value types must match the
         * getters' casts, e.g. QUEUE_ID a Long and MAXTHREADS an Integer.
         */
        Queue(Map<String,Object> map)
        {
            valueStore.values.putAll(map);
            valueStore.changedValues.putAll(map);
        }
        
        /**
         * Creates a Queue object.
         * @param queueId The (long) QueueId of the Queue
         * @param maxThreads The maximum threads of the Queue
         * @param refreshMultiple The refresh multiple
         * @param refreshInterval The refresh interval
         */
        public  Queue(Long queueId,int maxThreads,int refreshMultiple,int refreshInterval)
        {
            // TOLERANCE, REFRESH_TIME and ISACTIVE are not set here, so their getters throw until
            // the setters are called.
            valueStore.set("QUEUE_ID",queueId);
            valueStore.set("MAXTHREADS",maxThreads);
            valueStore.set("REFRESH_COUNT",refreshMultiple);
            valueStore.set("REFRESH_INTERVAL",refreshInterval);
        }

        /**
         * Creates a Queue object with default settings.
         * @param queueName Name of the queue
         */
        public Queue(String queueName) {
            // QUEUE_ID is not set here; getQueueID returns null until setQueueID is called.
            // ISACTIVE is also unset.
            valueStore.set("QUEUE_NAME", queueName);
            valueStore.set("TOLERANCE",DEFAULT_TOLERANCE);
            valueStore.set("REFRESH_COUNT",DEFAULT_REFRESH_COUNT);
            valueStore.set("REFRESH_TIME",DEFAULT_REFRESH_TIME);
            valueStore.set("MAXTHREADS",DEFAULT_MAXTHREADS);
            valueStore.set("DELAY_NOTIFICATION",DEFAULT_DELAY_NOTIFICATION);
            valueStore.set("REFRESH_INTERVAL",IDLE_REFRESH_INTERVAL);
        }
        
        
        /**
         * 
         * @param delayNotification Delay in millis at which notification should be sent to client on the jobs posted to the queue
         * 
         */
        public void setDelayNotification(long delayNotification) {
            valueStore.set("DELAY_NOTIFICATION",delayNotification);
        }
        
        
        /**
         * 
         * @return long value of the delay after which a delay exceeded notification to be send to client
         * 
         */
        public long getDelayNotification() {
            Object delayNotification=valueStore.get("DELAY_NOTIFICATION");
            // Falls back to one hour when the entry is missing. A non-Long stored value, e.g. an
            // Integer from the map constructor, gives a ClassCastException.
            return delayNotification!=null?(Long)delayNotification:DEFAULT_DELAY_NOTIFICATION;
        }
        
        
        
	/**
	 * Returns the name of the queue
	 * @return String
	 */
	public String getQueueName() {
            return (String)valueStore.get("QUEUE_NAME");
	}

	/**
	 * Sets the MaxThread value for the queue
	 * @param maxThreads int value of the max thread of the queue
	 */
	public void setMaxThreads(int maxThreads)
	{
            valueStore.set("MAXTHREADS",maxThreads);
	}

	/**
	 * Returns the MaxThread value for the queue
	 * @return int max thread of the queue
	 */
	public int getMaxThreads()
	{
            // A missing entry casts to a null Integer and then throws NullPointerException when
            // unboxed to int.
            return (Integer) valueStore.get("MAXTHREADS");
	}

	/**
	 * Sets the Tolerance value for the queue
	 * @param tolerance int tolerance of the queue
	 */
	public void setTolerance(int tolerance)
	{
            valueStore.set("TOLERANCE",tolerance);
	}

	/**
	 * Returns the Tolerance value for the queue
	 * @return int tolerance of the queue
	 */
	public int getTolerance()
	{
            // Casting Object to int goes through Integer. A missing entry throws
            // NullPointerException, and a value of another type throws ClassCastException.
            return (int) valueStore.get( "TOLERANCE");
	}

	/**
	 * Sets the Refresh Time value for the queue
	 * @param refreshTime int refresh time of the queue
	 */
	public void setRefreshTime(int refreshTime)
	{
            valueStore.set("REFRESH_TIME",refreshTime);
	}

	/**
	 * Returns the RefreshTime of the queue
	 * @return int refresh time of the queue
	 */
	public int getRefreshTime()
	{
            return (int) valueStore.get( "REFRESH_TIME");
	}

	/**
	 * Sets the Refresh Count (Refresh Multiple) of the queue
	 * @param refreshCount int value of the refresh count
	 */
	public void setRefreshCount(int refreshCount)
	{
            valueStore.set("REFRESH_COUNT",refreshCount);
	}

	/**
	 * Returns the Refresh Count (Refresh Multiple) of the queue
	 * @return int refresh count of the queue
	 */
	public int getRefreshCount()
	{
            return (int) valueStore.get( "REFRESH_COUNT");
	}

        /**
	 * Sets the QueueID of the queue
	 * @param id Long queueID
	 */
	void setQueueID(Long id)
	{
            valueStore.set("QUEUE_ID",id);
	}

	/**
	 * Returns the QueueID of the queue
	 * @return long queueID
	 */
	Long getQueueID()
	{
            return (Long) valueStore.get("QUEUE_ID");	
	}

	/**
	 * Sets the current status of the queue.
	 * @param isActive boolean value about the queue status
	 */
	void setISActive(boolean isActive)
	{
            valueStore.set("ISACTIVE",isActive);	
	}

	/**
	 * Returns current status of the queue.
	 * @return boolean value about the queue status
	 * @see #setISActive(boolean isactive)
	 */
	boolean getISActive()
	{
            // Unboxed through Boolean, so this throws until setISActive has been called.
            return (boolean) valueStore.get("ISACTIVE");	
	
	}

	
	/**
	 * To get the service id
	 * 
	 * @return serviceId long value of the service id
	 */
	public Long getServiceId() {
            return (Long) valueStore.get("SERVICE_ID");	
	}

	/**
	 * To Sets the service id of the queue
	 * 
	 * @param serviceId long value of the service id
	 */
	public void setServiceId(Long serviceId) {
            valueStore.set("SERVICE_ID",serviceId);	
	}
        
        /**
	 * Sets the Refresh Interval value for the queue
	 * @param interval int refresh interval of the queue
	 */
	public void setRefreshInterval(int interval)
	{
            valueStore.set("REFRESH_INTERVAL",interval);	
	}
        
        /**
	 * Returns the Refresh Interval value for the queue
	 * @return int refresh interval of the queue
	 */
	public int getRefreshInterval()
	{
            return (int) valueStore.get("REFRESH_INTERVAL");
	}

    @Override
    public String toString() {
        return valueStore.toString();
    }
        
}
