package com.zoho.dd.scheduler;

/**
 * Column names of the QueueDetails table, each paired with an index. The indexes run 1 to 12 in
 * declaration order, so adding a column in the middle means renumbering every later *_IDX.
 */
public final class QUEUEDETAILS {
    public static final String TABLE = "QueueDetails";


    /**
     * <p>Unique Identifier for the Queue</p>
     */
    public static final  String QUEUE_ID = "QUEUE_ID";
    /**
     * Indexes start at 1, not 0.
     */
    public static final  int QUEUE_ID_IDX = 1 ;

    /**
     * <p>Name of the Queue</p>
     */
    public static final  String QUEUE_NAME = "QUEUE_NAME";
    public static final  int QUEUE_NAME_IDX = 2 ;

    /**
     * <p>Successor table of the Queue</p>
     */
    public static final  String TABLENAME_SUCCESSOR = "TABLENAME_SUCCESSOR";
    public static final  int TABLENAME_SUCCESSOR_IDX = 3 ;

    /**
     * <p>Maximum threads allocated to Queue</p>
     */
    public static final  String MAXTHREADS = "MAXTHREADS";
    public static final  int MAXTHREADS_IDX = 4 ;

    /**
     * <p>Requests allocated to each thread iteration</p>
     */
    public static final  String TOLERANCE = "TOLERANCE";
    public static final  int TOLERANCE_IDX = 5 ;

    /**
     * <p>Refresh Time for the Queue</p>
     */
    public static final  String REFRESH_TIME = "REFRESH_TIME";
    public static final  int REFRESH_TIME_IDX = 6 ;

    /**
     * <p>Refresh Count for the Queue</p>
     */
    public static final  String REFRESH_COUNT = "REFRESH_COUNT";
    public static final  int REFRESH_COUNT_IDX = 7 ;

    /**
     * <p>Modulus for thread refresh</p>
     */
    public static final  String STICKY_MODULUS = "STICKY_MODULUS";
    public static final  int STICKY_MODULUS_IDX = 8 ;

    /**
     * <p>Denotes if Queue is active or not</p>
     */
    public static final  String ISACTIVE = "ISACTIVE";
    public static final  int ISACTIVE_IDX = 9 ;

    /**
     * <p>Planned/Delayed Notification Time for the Queue</p>
     */
    public static final  String DELAY_NOTIFICATION = "DELAY_NOTIFICATION";
    public static final  int DELAY_NOTIFICATION_IDX = 10 ;

    /**
     * <p>Id of the service</p>
     */
    public static final  String SERVICE_ID = "SERVICE_ID";
    public static final  int SERVICE_ID_IDX = 11 ;

    /**
     * <p>Refresh interval for the Queue</p>
     */
    public static final  String REFRESH_INTERVAL = "REFRESH_INTERVAL";
    public static final  int REFRESH_INTERVAL_IDX = 12 ;

    /**
     * Holds only constants, so it is never instantiated.
     */
    private QUEUEDETAILS(){
    }
}
