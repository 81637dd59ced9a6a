package com.adventnet.sas.ds;

import com.zoho.conf.Configuration;

/**
 * Holds process-wide settings as public statics. Several of them are not final and can be
 * reassigned by any caller.
 */
public class DSParams
{

	public static String MAIN_CUSTOMER_NAME;

	public static Long MAIN_CUSTOMER_ID;

	public static String DB_NAME;

	public static String SCHEMA_NAME;

	public static Long DBMASTERID;

	public static int NO_OF_RETRIES = 0;

	public static long TIME_INTERVAL = 0;

	/**
	 * <code>MAX_PERSONAL_ACCOUNT</code>
	 * Maximum number of personal accounts per grid.
	 */
	public static int MAX_PERSONAL_ACCOUNT = 500;

	/**
	 * The (long) cast makes the whole product long arithmetic. The result, 10^12, does not fit in
	 * an int and would overflow without it. This field is not final, yet the threshold and maximum
	 * batch numbers are computed from it once, at class initialisation. Reassigning it later does
	 * not change them, and they must stay declared below it.
	 */
	static public long SQ_BLOCK_SIZE = (long) 1 * 1000 * 1000 * 1000 * 1000; //1 trillion sequence numbers for each globalId

	/**
	 * With the default threshold of 10%, a block holds 10^9 full batches. The threshold batch is
	 * 10^9 * 10 / 100 = 100,000,000, which consumes 10^11 numbers. The remaining 9 * 10^11 numbers
	 * are split into batches of 10, giving MAX_BATCH_NUMBER = 100,000,000 + 90,000,000,000 =
	 * 90,100,000,000.
	 */
	static public final long SQ_BATCH_SIZE = 1000L; //each globalId is handout to appln in batches of 1000 sequence numbers

	public static boolean IS_SCOPING_ENABLED = true;

	public final static String DATABASE_NAME_GEN = "SAS.DBNAME"; //NO I18N

	public final static String PUBLIC_ORG_NAME_GEN = "SAS.PUBLIC_ORG"; //NO I18N

	public final static String UK_MODULES = "ukmodules"; //NO I18N

	/**
	 * <code>CORPORATESCHEMA</code>
	 * Denotes that the schema is Corporate Schema. Type 1 for Corporate Schema.
	 */
	public final static int CORPORATESCHEMA = 1;

	/**
	 * <code>PERSONALSCHEMA</code>
	 * Denotes that the schema is Personal Schema. Type 2 for Personal Schema.
	 */
	public final static int PERSONALSCHEMA = 2;

	/**
	 * <code>UNSUBSCRIBED</code>
	 * This refers to status check of subscriptions.
	 */
	public final static int UNSUBSCRIBED = 0;

	/**
	 * <code>SUBSCRIBED</code>
	 * This refers to status check of subscriptions.
	 */
	public final static int SUBSCRIBED = 1;

	public final static int ACCOUNTACTIVE = 1;//DO NOT MODIFY

	public final static int ACCOUNTDEACTIVATED = 2;  //DO NOT MODIFY

	public final static int ACCOUNTEXPIRED = 3; //DO NOT MODIFY

	/**
	 * <code>SCOPING_ENABLED</code>
	 * Scoping boolean property key
	 */
	public static final String SCOPING_ENABLED = "scoping_enabled";

	/**
	 * <code>DB_CLUSTER_TYPE</code>
	 * Cluster type property key
	 */
	public static final String DB_CLUSTER_TYPE = "db_cluster_type";

	/**
	 * <code>DEFAULT_CLUSTER_TYPE</code>
	 * Default cluster type
	 */
	public static final String DEFAULT_CLUSTER_TYPE = "Default";


	/**
	 * <code>LAST_FREEACCOUNTINFO_POPULATION</code>
	 * Records the time of the last population of the freeaccountInfo table.
	 */
	public static long LAST_FREEACCOUNTINFO_POPULATION = 0;

	/**
	 * <code>FREEACCOUNTINFO_POPULATION_WAITTIME</code>
	 * The time interval for next population of freeaccountInfo table is set here, to prevent populating the table again and again.
	 */
	public static long FREEACCOUNTINFO_POPULATION_WAITTIME = 5;
	/**
	 * <code>REDUCED_SQ_BATCH_SIZE</code>
	 * Batch size used above the threshold batch number.
	 */
	static public final long REDUCED_SQ_BATCH_SIZE = 10;
	/**
	 * <code>THRESHOLD_BATCH_PERCENTAGE</code>
	 * The threshold percentage will determine from which part of the block prefetched batches can be generated.
	 */
	private static final int THRESHOLD_BATCH_PERCENT_FROM_CONFIG = Configuration.getInteger("com.zoho.sas.seqgen.thresholdBatchPercentage",10);
	
	// Configured percentage, capped at 40
	private static final int THRESHOLD_BATCH_PERCENTAGE = (THRESHOLD_BATCH_PERCENT_FROM_CONFIG > 40) ? 40 : THRESHOLD_BATCH_PERCENT_FROM_CONFIG;
	
	/**
	 * <code>THRESHOLD_BATCH_NUMBER</code>
	 * Above the <code>THRESHOLD_BATCH_NUMBER</code>, prefetched batches are generated.
	 */
	public static final long THRESHOLD_BATCH_NUMBER = ((SQ_BLOCK_SIZE/SQ_BATCH_SIZE)*THRESHOLD_BATCH_PERCENTAGE)/100;

	/**
	 * The maximum batchnumber we can have.
	 * Batches up to <code>THRESHOLD_BATCH_NUMBER</code> have a batch size of <code>SQ_BATCH_SIZE</code>, anything above that batch Size will be <code>REDUCED_SQ_BATCH_SIZE</code>.
	 */

	public static final long MAX_BATCH_NUMBER = THRESHOLD_BATCH_NUMBER + ((SQ_BLOCK_SIZE-(THRESHOLD_BATCH_NUMBER*SQ_BATCH_SIZE))/REDUCED_SQ_BATCH_SIZE);
	
	/** 
	 * No of times update of lastPrefetchBlockBatch should be tried.
	 */
	public static final int MAX_BATCH_UPDATE_RETRY_CNT = Configuration.getInteger("com.zoho.sas.seqgen.BatchUpdateRetryCnt",5); //NO18N
/**
 * Warning and error thresholds on the batch number.
 */
	public static final long WARNING_BATCHNUMBER_1 = (75*MAX_BATCH_NUMBER)/100; //after 75% of batches are consumed.
	/**
	 * With the default threshold, the warning levels are 67,575,000,000 (75%) and 76,585,000,000
	 * (85%).
	 */
	public static final long WARNING_BATCHNUMBER_2 = (85*MAX_BATCH_NUMBER)/100; //after 85% of batches are consumed.
	/**
	 * With the default threshold this is 81,090,000,000. The largest product, 90 times
	 * MAX_BATCH_NUMBER, is about 8.1 * 10^12 and stays within long range.
	 */
	public static final long ERROR_BATCHNUMBER = (90*MAX_BATCH_NUMBER)/100; //after 90% of batches are consumed.
	/**
	 * The maximum number of globalid given to a single grid
	 */
	public static final long GRID_SIZE = 9000000;
	public static final String MULTI_GRID = "multiGrid";
	public static boolean is_multi_grid = false;
        public static final String DS_CREATION_STATUS  = "dataspaceCreationStatus";
	


}
