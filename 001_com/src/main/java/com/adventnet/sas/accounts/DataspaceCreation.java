/*
 * Records a dataspace-creation request as a DataspaceCreation row and, when no databases must be
 * made first, schedules a one-time job whose run reads that row back by id and carries it through
 * a status sequence. addDsCreationAndOTJ fills in any missing cluster, per-schema count and
 * database count. It then inserts the row, may submit the job, and sets the account-creation flag,
 * all inside one fresh transaction. The job side goes run → initialize (fills instance fields) →
 * invokeDsCreation → updateMsgAndStatus, which writes status and last message back to the row.
 * Database work switches the thread-local to the main database; the static helpers restore the
 * previous value afterwards.
 */
package com.adventnet.sas.accounts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import com.adventnet.sas.startup.SASStartup;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.RunnableJob;
import com.zoho.scheduler.SGSchedulePopulator;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One instance serves one scheduled run: initialize must fill the fields below before
 * invokeDsCreation or updateMsgAndStatus(String, Integer) use them.
 */
public class DataspaceCreation implements RunnableJob {
    protected static final Logger LOGGER = Logger.getLogger(DataspaceCreation.class.getName());    
    /**
     * Keys resolved to SQL text through QueryProvider; the key strings only have to match what
     * QueryProvider holds.
     */
    public static final String GET_GRID_CONF_DB_PROPVALUE = "com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue";
    public static final String AVAILABLE_DS_FOR_CREATION = "com.adventnet.sas.accounts.DataspaceCreation.AvailDsForCreation";
    public static final String GET_DATASPACE_CREATION_DETAILS = "com.adventnet.sas.accounts.DataspaceCreation.getDsCreationDetails";
    public static final String GET_IP_FROM_DB_MASTER_ID = "com.adventnet.sas.accounts.DataspaceCreation.getIPFromDBMasterID";
    public static final String GET_DB_MASTER_ID_FROM_CIP = "com.adventnet.sas.accounts.DataspaceCreation.getDBMasterIdFromCIP";
    public static final String GET_OFFLINE_DS_COUNT = "com.adventnet.sas.grid.util.GridUtil.GetOfflineAccountCount";
    
    public static final String DATASPACE_CREATION = "DataspaceCreation";
    public static final String STATUS = "STATUS";
    public static final String ID = "ID";
    public static final String INFO = "INFO";
    public static final String SUBSCRIPTION_TYPE = "1";
    
    public static final String EQUAL = " = ";
    public static final String LAST_MSG = "lastMsg";
    
    public static final String SHAREDDB="SHAREDDB";
    public static final String RDS="RDS";
    
    public static final String LEGACY_DB = "LEGACY_DB";
    
    /**
     * noOfDataspace holds the requested count already reduced by the offline count, kept as a
     * string because it is passed on as one.
     */
    private String  clusterIp;
    private String  noOfDataspace;
    private String  dataspacePerSchema;
    private boolean isDsCreationViaJdbc;
    private boolean isFlushAndLoadReq;
    private long id;
    private JSONObject info;
    private Integer status;
    
    @Override
    public void run (long jobID) throws Exception {
        
        SASThreadLocal.setToMainDatabase();
        // The scheduler's job id equals the row ID, because addDsCreationAndOTJ uses one sequence
        // value for both.
        String sql = QueryProvider.get(GET_DATASPACE_CREATION_DETAILS) + " AND ID" + EQUAL + jobID;
        // Six columns are read, in the order initialize indexes them: id, DB master id, dataspace
        // count, dataspaces per schema, info JSON, status.
        List<String> details = ((List<List<String>>)DBUtil.getResultAsList(sql, 6)).get(0);
        
        if (!details.isEmpty()) {
            initialize(details);
            
            LOGGER.info("Initialized");
            invokeDsCreation();
        }        
    }

    private void invokeDsCreation () throws Exception {
        try {
            // getStatus gives null for an id outside the enum, and then nothing runs.
            DsCreationStatus dsStatus = DsCreationStatus.getStatus(status);
            if (Objects.nonNull(dsStatus)) {
                switch (dsStatus) {
                    // No break here: the row is first moved to DS_CREATION and control falls into
                    // the next case, so a row already at DS_CREATION goes straight to the creation
                    // call.
                    case DBS_CREATED:
                        // Picks up the DBs and creates the dataspaces
                        updateMsgAndStatus("Going to create dataspace", DsCreationStatus.DS_CREATION.getId());
                    case DS_CREATION:
                        AccountSizingUtil.createDataspaceViaJdbc(clusterIp, noOfDataspace, dataspacePerSchema, isDsCreationViaJdbc, isFlushAndLoadReq);
                        updateMsgAndStatus("Dataspace creation completed", DsCreationStatus.COMPLETED.getId());
                        break;
                    // DBS_TO_BE_CREATED, COMPLETED and FAILED reach this branch and only log.
                    default :
                        LOGGER.info("No operation for this status " + status);
                }
            }
        } catch (Exception ex) {
            String msg = "Error during dataspace creation. Ex: " + ex.getMessage();
            LOGGER.log(Level.SEVERE, msg);
            AccountSizingUtil.auditAndUpdateDataspaceStatus(noOfDataspace, clusterIp, msg);
            CorporateAccountMonitoring.sendFailureMail(String.valueOf(ex));
            // updating message and status
            updateMsgAndStatus(msg, DsCreationStatus.FAILED.getId());
        } 
    }
    
    public void initialize(List<String> details) throws Exception {
        id = Long.parseLong(details.get(0));
        Long dbMasterId = Long.parseLong(details.get(1));
        noOfDataspace = details.get(2);
        // Example: 100 requested with 30 offline gives 70; with 120 offline, max(-20, 0) gives 0.
        Long offlineDsCount = DBUtil.getResultSetAsLong(QueryProvider.get(GET_OFFLINE_DS_COUNT));
        noOfDataspace = String.valueOf(Math.max(Long.parseLong(noOfDataspace) - offlineDsCount, 0));
        dataspacePerSchema = details.get(3);
        
        LOGGER.info("INFO: "+Objects.isNull(details.get(4)));
        // A null or empty INFO column yields an empty object, so later puts of lastMsg always have
        // a target.
        info = !Objects.isNull(details.get(4)) && !Objects.equals("", details.get(4)) ? new JSONObject(details.get(4)) : new JSONObject();
        
        status =Integer.parseInt(details.get(5));
        
        // enable these two properties based on requirement
        isDsCreationViaJdbc = true;
        isFlushAndLoadReq = true;
        
        // The cluster IP is looked up from the DB master id, not stored on the row.
        clusterIp = DBUtil.getResult(QueryProvider.get(GET_IP_FROM_DB_MASTER_ID, dbMasterId), 1);
    }
    
    // updating message and status
    public void updateMsgAndStatus (String msg, Integer status) throws Exception {
        // A null message keeps the previous lastMsg; status is always replaced, both in this
        // object and on the row.
        if (Objects.nonNull(msg)) {
            info.put(LAST_MSG, msg);
        }
        this.status = status;
        updateMsgAndStatus(info, status, id);
    }
    
    /**
     * A null info or status leaves that column as it is. Every row matching the id is updated, so
     * no match means nothing changes. Failures are logged and rethrown wrapped. The thread-local
     * is restored only when setToMainDatabase returned a non-null previous value.
     */
    public static void updateMsgAndStatus (JSONObject info, Integer status, Long id) throws Exception {
        Object obj = null;
        try {
            obj = SASThreadLocal.setToMainDatabase();
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
            Criteria cr1 = new Criteria(new Column(DATASPACE_CREATION, ID), id, QueryConstants.EQUAL);
            DataObject d = per.get(DATASPACE_CREATION, cr1);
            Iterator rows = d.getRows(DATASPACE_CREATION);
            while(rows.hasNext()) { 
                Row row = (Row) rows.next();
                if (Objects.nonNull(info)) {
                    row.set(INFO, info.toString());
                }
                if (Objects.nonNull(status)) {
                    row.set(STATUS, status);
                }
                d.updateRow(row);
            }
            per.update(d);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to update dataspace creation message or status for id: " + id + " ,  Ex : ", ex);
            throw new Exception(ex);
        } finally {                        
            if (Objects.nonNull(obj)) {
                SASThreadLocal.setThreadLocal(obj);
            }
        }
    }
    
    // adding ds creation details and one time job for the cluster ip passed
    public static String addDsCreationAndOTJ(String clusterIp, Long noOfDs, Long dsPerSchema, Long dbToBeCreated, Long dbMasterId) throws Exception {
        // Passes a null cluster type, so a non-null clusterIp is expected here to skip the cluster
        // lookup.
        return addDsCreationAndOTJ(clusterIp, noOfDs, dsPerSchema, dbToBeCreated, null, dbMasterId);
    }
    
    // adding ds creation details and one time job. Type can be Shareddb, LegacyDB, Rds
    public static String addDsCreationAndOTJ(String clusterType, Long noOfDs) throws Exception {
        // A null IP forces the cluster lookup. A null per-schema count takes the lookup's value,
        // and -1 databases asks for the count to be computed.
        return addDsCreationAndOTJ(null, noOfDs, null, -1L, clusterType, null);
    }
    
    public static String addDsCreationAndOTJ(String clusterIp, Long noOfDs, Long dsPerSchema, Long dbToBeCreated, String clusterType, Long dbMasterId) throws Exception {
        Object tlObj = null;
        try {
            tlObj = SASThreadLocal.setToMainDatabase();
            if (Objects.isNull(clusterIp)) {
                List<Object> cIPAndDsPerDb = getCIPAndDsPerSchema(clusterType, noOfDs);
                clusterIp = (String) cIPAndDsPerDb.get(0);
                // An explicit per-schema count other than null or -1 wins over the cluster's
                // value.
                dsPerSchema = !Objects.isNull(dsPerSchema) && !Objects.equals(dsPerSchema, -1L) ? dsPerSchema : (Long) cIPAndDsPerDb.get(1);
                dbMasterId = DBUtil.getResultSetAsLong(QueryProvider.get(GET_DB_MASTER_ID_FROM_CIP, clusterIp));
            }
            
            // -1 is the marker for "compute it"; any other value, including null, is used as
            // given.
            if (Objects.equals(dbToBeCreated, -1L)) {
                dbToBeCreated = getDBsToBeCreated (dbToBeCreated, dsPerSchema, noOfDs, dbMasterId);    
            }
            
            // This one value becomes both the DataspaceCreation ID and the one-time job id, which
            // is how run later finds its row.
            Long jId = SASPersistenceUtil.getNextSequenceValue();
            TransactionManager tm = DataAccess.getTransactionManager();
            Transaction t = null;
            try {
                // Any caller transaction is suspended so the row, job, configuration value and
                // flag commit or roll back together on their own; the finally block resumes it
                // either way.
                t = tm.suspend();
                tm.begin();
                // SELECT … FOR UPDATE locks the AccountCreation-Status property row until commit,
                // so concurrent callers pass through this block one at a time.
                DBUtil.getResult(QueryProvider.get(GET_GRID_CONF_DB_PROPVALUE, "AccountCreation-Status") + " FOR UPDATE", 1);
                addDsCreationEntry(jId, dbMasterId, noOfDs, dsPerSchema, dbToBeCreated);
                // Same condition as in addDsCreationEntry: the job is scheduled only when the row
                // starts at DBS_CREATED; otherwise the row waits at DBS_TO_BE_CREATED with no job.
                if (Objects.equals(dbToBeCreated, 0L) || Configuration.getBoolean("sas.standalone.public.deployment", "false")) { //NO I18N
                    addOneTimeJob(jId, DataspaceCreation.class.getName(), SGSchedulePopulator.getSASDefaultQueue());
                    LOGGER.info("Added a one time job for the dataspace creation of job id " + jId + " for clusterIP: "+clusterIp);
                }
                com.adventnet.sas.provisioning.Configuration.set("dataspace-creation-count", noOfDs.toString()); //No I18N
                setAccCreationStatus(true);
                tm.commit();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while adding dataspace creation one time job for clusterIP: "+clusterIp +", Ex: " + e.getMessage(), e);
                // Rollback undoes the row and configuration writes before the exception is
                // rethrown.
                tm.rollback();
                throw e;
            } finally {                        
                if (t != null) {
                    tm.resume(t);
                }
            }
        } finally {                        
            if (Objects.nonNull(tlObj)) {
                SASThreadLocal.setThreadLocal(tlObj);
            }
        }
        return "Dataspace creation initiated";
    }
    
    // gives cluster ip to create ds and ds per schema based on the cluster type
    public static List<Object> getCIPAndDsPerSchema(String type, Long noOfDs) throws Exception {
        String clusterIp = null;
        List<Object> cIPAndDsPerDb = new ArrayList<Object>();
        // Three properties are fetched, but only max-dataspace-size-allowance is used below.
        Map<String, String> propVsValue = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getGridConfValues",
                               "'max-dataspace-size-allowance','min-free-accounts','disable-upgrade-alert-mail'")); //No I18N

        long maxDiskUsagePercentage = Integer.parseInt(propVsValue.get("max-dataspace-size-allowance"));
        List data = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.AddAccounts", type, maxDiskUsagePercentage, noOfDs), 8);
        // On RDS the first query's result is discarded and replaced by this one: the first
        // non-dedicated cluster of the given type with DATASPACESTATUS '1'.
        if ((SASStartup.SAS_DB_TYPE).equals(RDS)) {
            // quotes in the type are doubled so it stays inside the SQL literal
            String escapedType = String.valueOf(type).replace("'", "''");
            data = DBUtil.getResultAsList("select GridAddress.ADDRESS,ClusterStats.MAXDSPERSCHEMA,ClusterStats.TOTALDATASPACE,CASE WHEN ( CAPMAXDATABASE >= 0  and CAPMAXDATABASE < ClusterStats.MAXDATABASE) THEN CAPMAXDATABASE ELSE ClusterStats.MAXDATABASE END as MAXDB,ClusterStats.TOTALDATABASE,ClusterStats.DISKUSED,CAPEDDSFROMDSPERSCHEMA, CAPMAXDSPERSCHEMA from ClusterStats inner join DBCluster on DBCluster.DBCLUSTERID = ClusterStats.DBCLUSTERID inner join GridServices on GridServices.SERVICEID = ClusterStats.DBCLUSTERID inner join GridAccount on GridAccount.ACCOUNTID = GridServices.ACCOUNTID inner join GridAddress on GridAddress.ADDRESSID = GridAccount.ADDRESSID where DBCluster.TYPE ='"+escapedType+"' and DBCluster.DEDICATED=false and DATASPACESTATUS='1' limit 1", 8);
        }
        if (data.isEmpty()) {
            LOGGER.log(Level.SEVERE, "No cluster to create dataspace for category {0}", type);
            throw new Exception("No cluster to create dataspace for category " + type);
        }
        // Indexes read below follow the RDS select: 0 address, 1 max per schema, 3 max databases
        // (CAPMAXDATABASE when it is non-negative and smaller), 4 total databases, 5 disk used, 7
        // cap on per-schema count.
        List<String> details = (List<String>) data.get(0);
        clusterIp = details.get(0);
        cIPAndDsPerDb.add(clusterIp);
        
        Long dataspacePerSchema = Long.parseLong(details.get(1));
        long maxDB = Long.parseLong(details.get(3)), usedDB = Long.parseLong(details.get(4));
        long systemUsedSize = Long.parseLong(details.get(5));
        long capMaxDsPerSchema = Long.parseLong(details.get(7));
        // The cap applies only when positive and lower; e.g. 500 with a cap of 200 becomes 200,
        // while a cap of 0 leaves 500.
        if (capMaxDsPerSchema > 0 && capMaxDsPerSchema < dataspacePerSchema) {
            dataspacePerSchema = capMaxDsPerSchema;
        }
        
        // When disk used is under 51200 and more than 50 database slots remain, the count is
        // halved and clamped to 1..1000: 3000→1500→1000, 600→300, 1→0→1.
        if ((systemUsedSize < 51200) && (usedDB < (maxDB - 50))) {
            dataspacePerSchema /= 2;
            dataspacePerSchema = dataspacePerSchema > 1000 ? 1000 : (dataspacePerSchema > 0 ? dataspacePerSchema : 1);
        }
        cIPAndDsPerDb.add(dataspacePerSchema);
        return cIPAndDsPerDb;
    }
    
    // creating the dataspace creation entry 
    public static void addDsCreationEntry(Long jobID, Long dbMasterId, Long noOfDs, Long dsPerSchema, Long dbToBeCreated) throws Exception {
        // Builds a single DataspaceCreation row and adds it through the shared persistence, inside
        // whatever transaction the caller holds.
        DataObject dObj = DataAccess.constructDataObject();
        Row r = new Row(DATASPACE_CREATION);
        r.set(ID, jobID);
        r.set("DBMASTERID", dbMasterId);
        r.set("DSCOUNT", noOfDs);
        r.set("DSPERSCHEMA", dsPerSchema);
        r.set("DBTOBECREATED", dbToBeCreated);
        r.set("ADDED_TIME", System.currentTimeMillis());
        // Starts at DBS_TO_BE_CREATED only when databases are still needed and this is not a
        // standalone public deployment; otherwise DBS_CREATED, which run handles directly.
        Integer status = !Objects.equals(dbToBeCreated, 0L) && !Configuration.getBoolean("sas.standalone.public.deployment", "false") ? DsCreationStatus.DBS_TO_BE_CREATED.getId() : DsCreationStatus.DBS_CREATED.getId();
        r.set(STATUS, status);

        dObj.addRow(r);

        SASPersistenceUtil.getPersistence().add(dObj);
        LOGGER.info("Added DataspaceCreation entery for id : " + jobID);
    }
    
    // calculates number of DB's to be created
    private static Long getDBsToBeCreated (Long dbToBeCreated, Long dsPerSchema, Long noOfDs, Long dbMasterId) throws Exception {
        Long seqId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));  // accounts already created

        // Beyond the 8000000 mark creation stops with a mail and an exception, unless the JVM
        // system property allowDSCreationBeyondThreshold is true or multi-grid is on.
        if (!Boolean.getBoolean("allowDSCreationBeyondThreshold") && seqId > 8000000 && !DSParams.is_multi_grid) {
            AccountSizingUtil.sendMailToEnableMultiGrid();
            throw new Exception("No. of Dataspaces in the system has reached more than 8000000. Kindly contact sas team to enable multi-grid option, until then unable to create dataspaces.");
        }
        
        String result = DBUtil.getResult(QueryProvider.get(AVAILABLE_DS_FOR_CREATION, dbMasterId, dsPerSchema, "1"), 1); //NO I18N
        // A null result counts as no free dataspace slots.
        Long availDsForCreation = Objects.nonNull(result) ? Long.parseLong(result) : 0L ;
        
        // Example with multi-grid on: seqId 17,999,950 gives dsInGrid 8,999,950 and availDsInGrid
        // 49.
        Long dsInGrid = seqId % 9000000;
        Long availDsInGrid = 9000000 - dsInGrid - 1;
        
        // Continuing: 100 requested makes 9,000,050 > 9,000,000, so only the 49 left count; with
        // 10 free and 20 per schema, ceil(39/20) = 2 databases.
        if ((dsInGrid + noOfDs) > 9000000) {
            dbToBeCreated = availDsForCreation < ((9000000 - dsInGrid) - 1) ? (long)Math.ceil(((double)(availDsInGrid - availDsForCreation) / (double)dsPerSchema)) : 0;
            
        } else {
            // Example: 500 requested, 100 free, 150 per schema gives ceil(400/150) = 3; with 500
            // or more free, 0.
            dbToBeCreated = (availDsForCreation < noOfDs) ? (long)Math.ceil(((double)(noOfDs - availDsForCreation) / (double)dsPerSchema)) : 0;
        }
        return dbToBeCreated;
        
    }
    
    /**
     * true passes "Account Creation" then an empty string, false the reverse; addDsCreationAndOTJ
     * calls it only with true.
     */
    public static void setAccCreationStatus(boolean isSetAccCreationStatus) throws Exception {
        if (isSetAccCreationStatus) {
            com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "Account Creation", ""); //NO I18N
        } else {
            com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "", "Account Creation"); //NO I18N
        }
    }

    public static void addOneTimeJob(Long jId, String className, String threadPoolName) throws Exception {
        // The job carries jId, so the scheduler's run(jobID) receives the DataspaceCreation row
        // id.
        OneTimeJob otj = new OneTimeJob(jId,className,1);  //NO I18N
        otj.setTransactionTimeout(-1);
        // Scheduled about one second after submission.
        otj.setTimeOfExecution(System.currentTimeMillis() + 1000);
        JobScheduler.getInstance(threadPoolName).submitOneTimeJob(otj);
    }
    
    // constants for Dataspace creation status
    public enum DsCreationStatus {
        DBS_TO_BE_CREATED(1),
        DBS_CREATED(2),
        DS_CREATION(3),
        COMPLETED(4),
        FAILED(5);
        
        private int id;
        
        DsCreationStatus(int id)  {
            this.id = id;
        }        
   
        public int getId() {
            return id;
        }
        
        /**
         * Linear scan over the constants; an unknown id returns null rather than throwing.
         */
        public static DsCreationStatus getStatus(int id) {
            for (DsCreationStatus status : DsCreationStatus.values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return null;
        }   
    }
}
