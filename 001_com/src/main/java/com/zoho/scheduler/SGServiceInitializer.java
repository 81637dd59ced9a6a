/*
 * Runs the scheduler service group's startup. It first computes the static grid flags and may
 * promote the local non-GAC group to main group. It then initializes HandShake and
 * SGSchedulePopulator, fills default schedules on a cold start, and claims the app default thread
 * pool steps. Last, it starts either a Client thread or the non-production IServer. The flags set
 * at the top of initialize are read later by updateSasAsMainGroupInCaseOfTE and startClient, so
 * initialize must run before them. Name/value rows in the TEConfiguration table, written by
 * setValue and read by getValue, serve as one-time markers.
 */
package com.zoho.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;

import jakarta.transaction.Status;
import jakarta.transaction.TransactionManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controls Service Group initializations.
 */
public class SGServiceInitializer {

    private static final Logger LOGGER = Logger.getLogger(SGServiceInitializer.class.getName());

    /**
     * Keeps its default of 60 until initialize overwrites it with 30 or 60.
     */
    public static int maxPeriodicity = 60;

    /**
     * HandShake status key; a non-null value means the app default thread pool step has already
     * been claimed.
     */
    public static final String APP_DEFAULT_TP_STATUS = "app-default-tp-created";
    
    // Status markers so that each app default initialization step is done only once, even if a later step fails.
    private static final String APP_DEF_TP_SCH_STATUS = "app-default-tp-sch-status";
    private static final String APP_DEF_TP_JOBS_STATUS = "app-default-tp-jobs-status";

    /**
     * TEConfiguration name; once its value is "true", updateSasAsMainGroupInCaseOfTE does nothing.
     */
    private static final String IS_MAIN_GROUP_UPDATED = "is-main-group-updated";
    
    /**
     * Set only by startClient(Long, boolean); it stays null when no client is started, e.g. in
     * non-production mode or when neither startClient condition holds.
     */
    private static Client client;
	/**
	 * Each flag requires the previous one, so isTEMasterGridGacGrp implies isTEMasterGrid, which
	 * implies isTEGrid.
	 */
	static boolean isTEGrid;
	static boolean isTEMasterGrid;
	static boolean isTEMasterGridGacGrp;

    public static void initialize() throws Exception {
        try {
        	// Computed first because updateSasAsMainGroupInCaseOfTE and startClient read these
        	// flags later in this call.
        	isTEGrid = checkIfTEGrid();
			isTEMasterGrid = isTEGrid && SiteReplicationUtil.isMasterGrid();
			isTEMasterGridGacGrp = isTEMasterGrid && isGACAppGroup();
        	
            boolean allowLessPeriodicity = Configuration.getBoolean("com.zoho.scheduler.repetition.allow30secs.periodicity", "false");
            // With production client mode and the allow30secs setting false, the result is 60; if
            // the setting is true or the server is not in production client mode, it is 30.
            maxPeriodicity = (allowLessPeriodicity || (!JobService.isInProductionClientMode)) ? 30 : 60;
            if (isTEMasterGrid) {
            	// Only on the master grid of a TE grid; this runs before the handshake and client
            	// start.
            	updateSasAsMainGroupInCaseOfTE();
            }
            HandShake.init();
            LOGGER.info("After handshake");
            SGSchedulePopulator.init();
            LOGGER.info("Populator initialized");
            // Only on a cold start: the SAS default queue gets its pool, repetitions and jobs. App
            // queues and schedules are added only on the master grid.
            if (SASPreProcessor.isColdStart) {
                populateSASSchedules(SGSchedulePopulator.getSASDefaultQueue());
                if(SiteReplicationUtil.isMasterGrid())
                {
                	populateAppSchedules();
                }
            }
            // Runs on every start; its per-step markers keep the work to one time.
            checkAndAddAppDefaultSchedules();
            // The client and the migration helpers run only when local server schedules are
            // enabled and the app is not read-only.
            if (!APIFactory.getGridRemote().isLocalServerSchedulesDisabled(true) && !com.adventnet.sas.provisioning.Configuration.isAppReadOnly) {
                startClient();
                MigrationUtil.removeAndAddRepetition();
                MigrationUtil.addRedisCategoryConfig();
            }
        } catch (Exception excp) {
            LOGGER.log(Level.SEVERE, "Exception during sg intialize is  : ", excp);
            // Rethrown after logging, so the caller sees the startup failure.
            throw excp;
        }
    }
    
    
    /**
     * Acts only while the marker is not "true" and a GAC row is main. If the local server's
     * category is not GAC, one transaction sets ISMAIN to 0 on GAC rows, sets it to 1 on the local
     * VERSIONID row and writes the marker. If the local category is GAC, nothing is written, so
     * the check repeats on the next start.
     */
    private static void updateSasAsMainGroupInCaseOfTE() throws Exception {
    	if(!(isMainGroupUpdatedForTE()) && isGACMainGrp()) {
        	TransactionManager tm = DataAccess.getTransactionManager();
    		try{
    	    	DataObject dObj = APIFactory.getGridRemote().getLocalServerVersionDetails();
        		Row row = dObj.getFirstRow("AppServerVersion");
        		Long versionId = row.getLong("VERSIONID");
        		String appCategory = (String) row.get("CATEGORY");
        		if(!appCategory.equals("GAC")) {
        			LOGGER.log(Level.INFO, "Updating Sas as main group in case of master grid and taskengine.");
        			tm.begin();
        			markGacAsNonMainGroup();
        			markSasAsMainGroup(versionId);
        			setValue("is-main-group-updated", "true");
        			tm.commit();
        		}
    		}
    		catch(Exception e) {
    			// An exception can occur before tm.begin, for example while reading version
    			// details; in that case there is no transaction to roll back.
    			if (tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
    				tm.rollback();
    			}
    			LOGGER.log(Level.INFO,"Exception occurred while updating the main group",e);
    			// Rethrown so initialize fails rather than going on with a half-made main group
    			// change.
    			throw e;
    		}
    		
    	}
    }

    /**
     * Defaults to false when the setting is absent.
     */
    public static boolean isAppMainGroupServer() {
        return Configuration.getBoolean("zcp.app.main.group", "false");
    }

    // Each step runs in its own transaction; the status row is claimed first so that only one server performs the step.
    private static void checkAndAddAppDefaultSchedules() {
        // Only app main group servers on a non-slave grid create the app default pool. Each step
        // does its work only when the upsert reports exactly one affected row; any other count
        // commits without doing the step.
        if (!isAppMainGroupServer()) {
            return;
        }
        if( SiteReplicationUtil.isSlaveGrid() ) {
            LOGGER.log(Level.INFO, "App is in RO mode; hence not creating appdefault thread pool");
            return;
        }
        LOGGER.info("Going to create app default threadpool.");
        try {
            TransactionManager tm = DataAccess.getTransactionManager();
            try {
                String appTPStatus = HandShake.getValue(APP_DEFAULT_TP_STATUS);
                if( appTPStatus == null )
                {
                    tm.begin();
                    int rowsAffected = HandShake.setValueOnDuplicateKeyUpdate(APP_DEFAULT_TP_STATUS, "true");
                    if( rowsAffected == 1 )
                    {
                        SGSchedulePopulator.createSASThreadPool(SGSchedulePopulator.getAppDefaultQueue());
                        LOGGER.info("App main group default thread pool created.");
                    }
                    tm.commit();
                }
            } catch (Exception e) {
                // Rolling back also undoes the marker upsert, so this step is attempted again on a
                // later start. The return leaves the later steps undone for now.
                tm.rollback();
                LOGGER.log(Level.INFO, "Exception while creating appdefault thread pool; ", e);
                return;
            }
            try {
                String appTPSchSts = HandShake.getValue(APP_DEF_TP_SCH_STATUS);
                if( appTPSchSts == null )
                {
                    tm.begin();
                    int rowsAffected = HandShake.setValueOnDuplicateKeyUpdate(APP_DEF_TP_SCH_STATUS, "true");
                    if( rowsAffected == 1 )
                    {
                        SGSchedulePopulator.populateSASSchedules(SGSchedulePopulator.getAppDefaultQueue());
                        LOGGER.info("Populated appdefault thread pool common repetitions");
                    }
                    tm.commit();
                }
            } catch (Exception e) {
                tm.rollback();
                LOGGER.log(Level.INFO, "Exception while creating appdefault thread pool common repetitions; ", e);
                return;
            }
            try {
                String appTPJobsSts = HandShake.getValue(APP_DEF_TP_JOBS_STATUS);
                if( appTPJobsSts == null )
                {
                    tm.begin();
                    int rowsAffected = HandShake.setValueOnDuplicateKeyUpdate(APP_DEF_TP_JOBS_STATUS, "true");
                    if( rowsAffected == 1 )
                    {
                        SGSchedulePopulator.populateSASJobs(SGSchedulePopulator.getAppDefaultQueue());
                        LOGGER.log(Level.INFO, "Populated appdefault thread pool jobs");
                    }
                    tm.commit();
                }
            } catch (Exception e) {
                tm.rollback();
                LOGGER.log(Level.INFO, "Exception while creating appdefault thread pool jobs; ", e);
                return;
            }
        } catch(Exception e) {
            // Catches failures outside the step blocks, such as getting the transaction manager or
            // a failed rollback. It only logs, so initialize carries on.
            LOGGER.log(Level.INFO, "Unable to add appdefault threadpool; ", e);
        }
    }

    /**
     * In production, a default-category server in the "/grid" context starts a grid-schedules
     * client (isDefault true). Otherwise an app client starts either on a master grid for a
     * non-main, non-"/grid" server, or on a main group server when
     * taskengine.run.app.schedules.in.main.group is true. Outside production, the ProxyFactory
     * IServer is initialized instead.
     */
    private static void startClient() throws Exception {
        if (Configuration.getBoolean("production")) {
            String categoryName = SGSchedulePopulator.getCategoryName();
            boolean isMainGrp = APIFactory.getGridRemote().isMainAppGridAppServer();
            if(isTEMasterGridGacGrp)
            {
            	// A GAC group on a TE master grid is treated as non-main, so it can take the app
            	// client branch.
            	isMainGrp = false;
            }
            boolean runAppThreadpoolsInMainGroup = Configuration.getBoolean("taskengine.run.app.schedules.in.main.group","false");
            boolean isGridWar = "/grid".equals(Configuration.getString("app.context"));
            
            if (categoryName.equals(SGSchedulePopulator.getDefaultCategoryName()) && isGridWar) {
                LOGGER.info("Starting task engine client to process SAS schedules");
                startClient(HandShake.getGridSchedulesCategoryID(), true);
            } else if( (SiteReplicationUtil.isMasterGrid() && !isMainGrp && !isGridWar) || (isMainGrp && runAppThreadpoolsInMainGroup) ) {
            	LOGGER.info("Starting task engine client to process App schedules");
                startClient(HandShake.getCategoryID(), false);
            }
        } else {
            IServer server = ProxyFactory.getInstance().getIServer();
            server.initialize();
        }
    }

    /**
     * Replaces the static client reference and runs the client on a new thread; the method returns
     * without waiting for it.
     */
    private static void startClient(Long categoryID, boolean isDefault) throws Exception {
        client = new Client(categoryID, isDefault);
        Thread thread = new Thread(client);
        thread.start();
    }

    public static Client getClient() {
        return client;
    }

	/**
	 * Order matters: the thread pool is created before its repetitions and jobs are added to the
	 * queue.
	 */
	private static void populateSASSchedules(String queueName) throws Exception {
        SGSchedulePopulator.createSASThreadPool(queueName);
        LOGGER.log(Level.INFO, "{0} thread pool created", queueName);
        SGSchedulePopulator.populateSASSchedules(queueName);
        LOGGER.log(Level.INFO, "{0} thread pool's common repetitions created.", queueName);
        SGSchedulePopulator.populateSASJobs(queueName);
        LOGGER.log(Level.INFO, "{0} thread pool's jobs created", queueName);
    }

    private static void populateAppSchedules() throws Exception {
        SGSchedulePopulator.createAppQueues();
        SGSchedulePopulator.populateAppSchedules();
    }
    
    /**
     * Always inserts a new row; it never updates an existing name.
     */
    private static void setValue(String name, String value) throws Exception {
        String sql = "insert into TEConfiguration values('" + name + "','" + value +"')";
        DBUtil.executeUpdate(sql);
    }
    
    /**
     * The value is read from the first column of the query result.
     */
    public static String getValue(String name) throws Exception {
        String sql = "select VALUE from TEConfiguration where NAME='" + name +"'";
        return DBUtil.getResult(sql, 1);
    }
    
	/**
	 * True when the LocalServer setting exists; otherwise true when the provisioning value
	 * switchdc_spl_handling is non-null. Any exception from that lookup is logged and the method
	 * returns false.
	 */
	public static boolean checkIfTEGrid() {
		boolean isTEGrid = false;
		if (Configuration.getString("com.zoho.scheduler.LocalServer") != null) {
			isTEGrid = true;
		} else {
			try {
				isTEGrid = com.adventnet.sas.provisioning.Configuration.get("switchdc_spl_handling") != null;
				LOGGER.log(Level.INFO, "TE property present in DB");
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}", e.getMessage());
			}
		}
		return isTEGrid;
	}

	/**
	 * True only when the local server's AppServerVersion CATEGORY equals "GAC"; any exception,
	 * such as a missing row, is logged and gives false.
	 */
	public static boolean isGACAppGroup(){
		try {
			DataObject dObj= APIFactory.getGridRemote().getLocalServerVersionDetails();
			Row row = dObj.getFirstRow("AppServerVersion");
			String appCategory= (String)row.get("CATEGORY");
			if(!(appCategory.equals("GAC"))) {
		        return false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to check app group, ", e);
			return false;
		}
		return true;
	}

	private static boolean isMainGroupUpdatedForTE() throws Exception {
		// Boolean.parseBoolean returns false for null or for any value other than "true"
		// (case-insensitive), so an absent marker reads as not updated.
		return Boolean.parseBoolean(getValue(IS_MAIN_GROUP_UPDATED));
	}
	
	/**
	 * Selects the GAC rows of AppServerVersion through PurePersistenceLite and looks only at the
	 * first one. When there are no GAC rows, or ISMAIN is not 1, it writes the marker so the
	 * promotion is never tried again, and returns false.
	 */
	private static boolean isGACMainGrp()throws Exception{
		LOGGER.log(Level.INFO, "Checking If main group is updated from GAC to Sas in case of TaskEngine");
		
        Persistence persistence=(Persistence)BeanUtil.lookup("PurePersistenceLite");
        String tableName = "AppServerVersion";
        Table table = Table.getTable(tableName);
        SelectQuery query = new SelectQueryImpl(table);
        query.addSelectColumn(Column.getColumn("AppServerVersion", "*"));
        Criteria criteria = new Criteria(Column.getColumn("AppServerVersion", "CATEGORY"), "GAC", QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dobj =persistence.get(query);
        if (!dobj.containsTable(tableName)) {
        	setValue("is-main-group-updated", "true");
        	return false;
		}
        Long isMain = (Long)dobj.getFirstRow("AppServerVersion").get("ISMAIN");
		if (isMain == 1L) {
			return true;
		}
		else {
			setValue("is-main-group-updated", "true");
			return false;
		}
	}
	
	/**
	 * Sets ISMAIN to 1 on rows whose VERSIONID equals the given id.
	 */
	private static void markSasAsMainGroup(Long appServerCategoryId) throws Exception{
    	LOGGER.log(Level.INFO, "Marking the group with ID {0} as main group",appServerCategoryId);
    	
		Persistence persistence=(Persistence)BeanUtil.lookup("PurePersistenceLite");
    	UpdateQuery uq = new UpdateQueryImpl("AppServerVersion");
    	uq.setUpdateColumn("ISMAIN", 1);
    	uq.setCriteria(new Criteria(Column.getColumn("AppServerVersion", "VERSIONID"),appServerCategoryId,QueryConstants.EQUAL));
    	persistence.update(uq);
    }
	
	/**
	 * Sets ISMAIN to 0 on every GAC row; updateSasAsMainGroupInCaseOfTE calls it before
	 * markSasAsMainGroup, inside the same transaction.
	 */
	private static void markGacAsNonMainGroup() throws Exception{
    	LOGGER.log(Level.INFO, "Marking GAC as non main group");
    	
		Persistence persistence=(Persistence)BeanUtil.lookup("PurePersistenceLite");
    	UpdateQuery uq = new UpdateQueryImpl("AppServerVersion");
    	uq.setUpdateColumn("ISMAIN", 0);
    	uq.setCriteria(new Criteria(Column.getColumn("AppServerVersion", "CATEGORY"),"GAC",QueryConstants.EQUAL));
    	persistence.update(uq);
    }
	
}
