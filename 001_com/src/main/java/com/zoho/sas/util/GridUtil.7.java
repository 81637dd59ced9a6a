package com.zoho.sas.util;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.startup.SASStartup;
import com.adventnet.sas.util.DBConnectionUtil;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.scheduler.CalendarRepetition;
import com.zoho.scheduler.Job;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.PeriodicRepetition;
import com.zoho.scheduler.RepetitionManager;
import com.zoho.scheduler.RepetitiveJob;
import com.zoho.scheduler.SGSchedulePopulator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridUtil {
    
    public static String removeCategoryLevelComponentConfig(String type , String category, String config ,String versionId) throws Exception {
        String categResult = fetchCategoryComponentConfig(type, category, versionId); 
        // With no stored category config nothing is written, and "{}" is returned instead of the
        // input.
        if(Objects.nonNull(categResult)){
            // The stored row is overwritten with what remains after removal, and that same result
            // is returned.
            config = removeComponentConfiguration(categResult, config);
            DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.updateCategoryLevelComponentConfiguration",config,type,category,versionId));
        } else {
            config = "{}";
        }
        return config;
    }

    public static  String addOrUpdateClusterLevelComponentConfig(String clusterIp, String config, String versionId) throws Exception{
        String clusterResult = fetchClusterComponentConfig(clusterIp, versionId);
        // The account is resolved from the cluster IP together with the configured server
        // username. It keys both the insert and the update.
        Long accID = GridNode.getAccountID(clusterIp, com.adventnet.sas.provisioning.Configuration.get("server-username")); 
        if(Objects.nonNull(clusterResult)){
            // The incoming config is merged over the stored one. With no stored row, the input is
            // inserted unchanged.
            config = GridUtil.mergeJsonObject(new JSONObject(clusterResult), config).toString();
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.updateClusterLevelComponentConfig",accID, config,versionId));
        } else {
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.addClusterLevelComponentConfig",accID,config,versionId));
        }
        return config;
    }
    
    public static String removeClusterLevelComponentConfig( String clusterIp, String config, String versionId)  throws Exception{
        String clusterResult = fetchClusterComponentConfig( clusterIp, versionId);
        if(Objects.nonNull(clusterResult)){
            config = removeComponentConfiguration(clusterResult, config);
            // The account is looked up only when a stored config exists to update.
            Long accID = GridNode.getAccountID(clusterIp, com.adventnet.sas.provisioning.Configuration.get("server-username")); 
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.updateClusterLevelComponentConfig",accID,config,versionId));
        } else {
            // Nothing is written when the cluster has no stored config.
            config = "{}";
        }
        return config;
    }

    private static boolean isNullOrEmpty(final String[] param) {
        return Objects.isNull(param) || Objects.isNull(param[0]) || param[0].trim().isEmpty() || param[0].trim().equalsIgnoreCase("null") ? true : false;
    }

    public static String getClusterIdVsMaxConn(Map<String, String[]> paramVsValue) throws Exception{
        // The request parameters are not read.
        JSONObject jObj = new JSONObject(DataSourceHandler.getMaxConnectionCountForAllCluster());
        return jObj.toString();
    }
    public static String getClusterDetails(Map<String,String []> paramVsValue) throws Exception{
    	List<Map<String,String>> clusterDetails = new ArrayList<>() ;
    	 String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetClusterDetails");
    	 // Four columns are fetched, but the third is not used.
    	 List<List<String>> clusterDetailsFromDB = DBUtil.getResultAsList(sql,4);
    	 for(List<String> row : clusterDetailsFromDB){
    		 Map<String,String> cluster = new HashMap<String,String>();
    		 cluster.put("isMain",row.get(0));
    		 cluster.put("clusterIp",row.get(1));
    		 cluster.put("clusterId",row.get(3));
    		 clusterDetails.add(cluster);
    	 }
    	 // This is Map.toString output in the form "[{isMain=..., clusterIp=...}]", not JSON.
    	 return clusterDetails.toString();
    }
    public static String updateDBConnCount(Map<String, String[]> paramVsValue) throws Exception {
        // A missing maxConn throws before the transaction starts, and so does a non-numeric value.
        int maxConnCount = Integer.parseInt(paramVsValue.get("maxConn")[0]);
        String [] clusterIdParam = paramVsValue.get("clusterId");
        // A missing or empty clusterId array means the count is applied to all DB clusters.
        Long dbClusterId = clusterIdParam != null && clusterIdParam.length >0 ? Long.valueOf(clusterIdParam[0]) : null;
        String status = "failed";
        try{
            SASPersistenceUtil.beginTransaction();
            String sql = "";
            String propName = "MAXCONNECTIONS";
                if(dbClusterId != null)
                    sql = QueryProvider.get("com.zoho.sas.util.GridUtil.UpdateDBClusterConfigPropertyForClusterId",maxConnCount,propName,dbClusterId);
                else 
                    sql = QueryProvider.get("com.zoho.sas.util.GridUtil.UpdateDBClusterConfigProperty",maxConnCount,propName);
            int result = DBUtil.executeUpdate(sql);
            // When no row is updated, the transaction still commits and "failed" is returned.
            if( result > 0){
                if(dbClusterId != null) {
                    RedisSpaceDetail.putDataSourceDetail(dbClusterId);
                }
                else {
                    // The cached detail is refreshed for every DB cluster, because the unscoped
                    // update touched them all.
                    List dbClusterIds = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetDBClusterIDs"), 1);
                    for(int i=0;i<dbClusterIds.size();i++) {
                        List data = (List)dbClusterIds.get(i);
                        RedisSpaceDetail.putDataSourceDetail(Long.valueOf(data.get(0).toString()));
                    }
                }
                // A null cluster ID is passed through when every cluster was updated. This runs
                // before the commit, so a failure here rolls back the count change as well.
                Propagator.propagate(new Long(maxConnCount),dbClusterId != null ? dbClusterId.toString() : null,Propagator.PropagationType.DB_MAXCONNECTIONS_PROPAGATION);
                status="updated";
            }
            SASPersistenceUtil.commitTransaction();
        }catch(Exception exc){
            SASPersistenceUtil.rollback();
            throw exc;
        }
        // This runs only after a successful commit. It is also reached when no row changed, but it
        // is skipped when an exception is rethrown.
        DBConnectionUtil.checkMaxConn();
        return status;
    }

    public static void updateSchedule(Map<String, String[]> paramVsValue) throws Exception {
        String jobId = paramVsValue.get("jobid")[0];
        String action = paramVsValue.get("status")[0];
        // Only "1" enables the job, and any other value disables it.
        boolean status = action.equals(1+"");
        String threadPool = SGSchedulePopulator.getSASDefaultQueue();
        // A fresh job carrying only the ID and admin status is sent to the scheduler. A
        // non-numeric ID throws NumberFormatException.
        RepetitiveJob job = new RepetitiveJob(new Long(jobId) );
        job.setAdminStatus(status);
        ((JobScheduler.getInstance(threadPool))).updateRepetitiveJob(job);
    }
    
    public static String getCalendar(Map<String,String []> paramVsValue) throws Exception{
        JSONArray jsonArr = new JSONArray();
        String queueName = SGSchedulePopulator.getSASDefaultQueue();
        List<RepetitiveJob> repetitiveJob = SGSchedulePopulator.getSASRepetitiveJobList();
        for (RepetitiveJob job : repetitiveJob) {
            if (RepetitionManager.getInstance(queueName).getRepetition(job.getRepetition()) instanceof CalendarRepetition) {
                CalendarRepetition repetition = RepetitionManager.getInstance(queueName).getCalendar(job.getRepetition());
                // The job is looked up by its repetition name, not by job ID.
                Job jobInServer = JobScheduler.getInstance(queueName).fetchJob(job.getRepetition());
                JSONObject jObj = formCalendarJArray(repetition,jobInServer);
                jObj.put("repetitionname",job.getRepetition());
                jsonArr.put(jObj);
            }
        }
        // Compact deployments list only the calendar jobs from the SAS job list. The per-IP
        // dataspace and MySQL jobs are left out.
        if(SASStartup.IS_COMPACT_DEPLOYMENT) {
            return jsonArr.toString();
        }
        Map<Long, String> dsmJobIdVsIp = getDataspaceMonitoringJobs();
        CalendarRepetition repetition = RepetitionManager.getInstance(queueName).getCalendar("DataspaceMonitoringSchedule");
        List<Long> dsmJobIds = new ArrayList<>(dsmJobIdVsIp.keySet());
        List<Job> dataSpaceMontioringJobs = JobScheduler.getInstance(queueName).fetchJob(dsmJobIds);
        for (Job job : dataSpaceMontioringJobs) {
            // Fetched jobs are assumed to be RepetitiveJob, and any other type throws
            // ClassCastException.
            RepetitiveJob rJob = (RepetitiveJob)job;
            Long jobId = rJob.getJobID();
            JSONObject jObj = formCalendarJArray(repetition,job);
            // The label reads "name [ip]". It shows "[null]" when the job ID has no entry in the
            // map.
            jObj.put("repetitionname",rJob.getRepetition()+" ["+dsmJobIdVsIp.get(jobId)+"]");
            jsonArr.put(jObj);
        }
        Map<Long,String> mssJobIdVsIp = getMysqlSarStatsJobs();
        CalendarRepetition mysqlRepetition = RepetitionManager.getInstance(queueName).getCalendar("MysqlSarStatsSchedule");
        List<Long> mssJobIds = new ArrayList<Long>(mssJobIdVsIp.keySet());
        List<Job> mssJobs = JobScheduler.getInstance(queueName).fetchJob(mssJobIds);
        for(Job job : mssJobs){
            RepetitiveJob rJob = (RepetitiveJob)job;
            Long jobId = rJob.getJobID();
            JSONObject jObj = formCalendarJArray(mysqlRepetition,rJob);
            jObj.put("repetitionname",rJob.getRepetition()+" ["+mssJobIdVsIp.get(jobId)+"]");
            jsonArr.put(jObj);
        }
        return jsonArr.toString();
    }

    public static String getPeriodic(Map<String, String[]> paramVsValue) throws Exception {
        JSONArray jsonArr = new JSONArray();
        String queueName = SGSchedulePopulator.getSASDefaultQueue();
        List<RepetitiveJob> repetitiveJob = SGSchedulePopulator.getSASRepetitiveJobList();
        for (RepetitiveJob job : repetitiveJob) {
            if (RepetitionManager.getInstance(queueName).getRepetition(job.getRepetition()) instanceof PeriodicRepetition) {
                PeriodicRepetition repetition = RepetitionManager.getInstance(queueName).getPeriodic(job.getRepetition());
                Job jobInServer = JobScheduler.getInstance(queueName).fetchJob(job.getRepetition());
                JSONObject obj =  formPeriodicJArray(repetition, jobInServer);
                obj.put("repetitionname",job.getRepetition());
                jsonArr.put(obj);
           }
        }
        // Cluster monitoring jobs are listed only when the datasource is not predeployed.
        if(!SASPreProcessor.isPredeployedDatasource) {
            Map<Long,String> clusterMonitoringJobs = getClusterMonitoringJobs();
            List<Long> cmsJobIds = new ArrayList<Long>(clusterMonitoringJobs.keySet());
            PeriodicRepetition repetition = RepetitionManager.getInstance(queueName).getPeriodic("ClusterMonitoringSchedule");
            List<Job> jobs = JobScheduler.getInstance(queueName).fetchJob(cmsJobIds);
            for (Job job : jobs) {
                long jobId = job.getJobID();
                RepetitiveJob rJob = (RepetitiveJob) job;
                JSONObject obj =  formPeriodicJArray(repetition, rJob);
                obj.put("repetitionname",rJob.getRepetition()+" ["+clusterMonitoringJobs.get(jobId)+"]");
                jsonArr.put(obj);
            }
        }
        // Redis monitoring jobs are skipped in compact deployments and when none are found.
        if(!SASStartup.IS_COMPACT_DEPLOYMENT) {
        Map<Long,String> redisClusterMonitoringJobs = getRedisClusterMonitoringJobs();
        if(!redisClusterMonitoringJobs.isEmpty()) {
            List<Long> redisJobIds = new ArrayList<Long>(redisClusterMonitoringJobs.keySet());
            PeriodicRepetition redisRepetition = RepetitionManager.getInstance(queueName).getPeriodic("RedisClusterMonitoringSchedule");
            List<Job> redisJobs = JobScheduler.getInstance(queueName).fetchJob(redisJobIds);
            for (Job job : redisJobs) {
                long jobId = job.getJobID();
                RepetitiveJob rJob = (RepetitiveJob) job;
                JSONObject obj =  formPeriodicJArray(redisRepetition, rJob);
                obj.put("repetitionname",rJob.getRepetition()+" ["+redisClusterMonitoringJobs.get(jobId)+"]");
                jsonArr.put(obj);
            }
            }
        }
        Map<Long,String> bulkExportJobsMap = getBulkExportJobs();
        if(!bulkExportJobsMap.isEmpty()){
            List<Long> bulkExportJobIds = new ArrayList<Long>(bulkExportJobsMap.keySet());
            PeriodicRepetition bulkExportRepetition = RepetitionManager.getInstance(queueName).getPeriodic("BulkExportRepetition");
            List<Job> bulkExportJobs = JobScheduler.getInstance(queueName).fetchJob(bulkExportJobIds);
            for(Job job : bulkExportJobs){
                long jobId = job.getJobID();
                RepetitiveJob rJob = (RepetitiveJob)job;
                JSONObject obj = formPeriodicJArray(bulkExportRepetition, rJob);
                obj.put("repetitionname",rJob.getRepetition()+" ["+bulkExportJobsMap.get(jobId)+"]");
                jsonArr.put(obj);
            }
        }
        return jsonArr.toString();
    }


    private static Map<Long, String> getDataspaceMonitoringJobs() throws Exception{
        return getResultAsMap("com.adventnet.sas.grid.util.GridUtil.GetAllMysqlSarStatsJobIds", "DataspaceMonitoringSchedule");
    }

    private static Map<Long, String> getMysqlSarStatsJobs() throws Exception
    {
        return getResultAsMap("com.adventnet.sas.grid.util.GridUtil.GetAllMysqlSarStatsJobIds", "MysqlSarStatsSchedule");
    }

    private static JSONObject formCalendarJArray(CalendarRepetition repetition, Job job) throws Exception{
        // When admin status is off, "executiontime" is the literal string "null".
        String status = job.getAdminStatus() ? "1" : "0";
        JSONObject oneJobList = new JSONObject();
        DateFormat pattern = new SimpleDateFormat("MMM dd HH:mm");
        Date date = new Date(job.getTimeOfExecution());
        String execTime="null";
        if (job.getAdminStatus())
        {
            execTime = pattern.format(date) +  " ("+getRemainingTimeRelatively(job.getTimeOfExecution(), 4)+")";
        }
        oneJobList.put("executiontime", execTime);
        CalendarRepetition.RepetitionType schType = repetition.getRepetitionType();
        // Any repetition type that is not weekly, monthly or yearly is reported as DAILY.
        String repeatFrequency = "DAILY";
          
        if (schType == CalendarRepetition.RepetitionType.WEEKLY) {
            repeatFrequency = "WEEKLY";
        } else if(schType == CalendarRepetition.RepetitionType.MONTHLY) {
            repeatFrequency = "MONTHLY";
        } else if(schType == CalendarRepetition.RepetitionType.YEARLY)
        {
            repeatFrequency =  "YEARLY";
        }
        oneJobList.put("repeatfrequency", repeatFrequency);
        oneJobList.put("status", status);
        oneJobList.put("jobid", "" + job.getJobID());
        return oneJobList;
    }

    private static JSONObject formPeriodicJArray( PeriodicRepetition repetition, Job job) throws Exception
    {
        String status = job.getAdminStatus() ? "1" : "0";
        JSONObject oneJobList = new JSONObject();
        oneJobList.put("status", status);
        oneJobList.put("jobid", "" + job.getJobID());
        // The periodicity is cut to int and read as seconds. With one place only the largest
        // non-zero unit shows, so 5400 becomes "1 hour".
        Long periodicity = (long)(repetition.getPeriodicity().intValue());
        oneJobList.put("periodicity", "" + getTime(periodicity, 1));
        DateFormat pattern = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
        Date date = new Date(job.getTimeOfExecution());
        String execTime="null";
        if (job.getAdminStatus())
        {
            execTime = pattern.format(date) +  " ("+getRemainingTimeRelatively(job.getTimeOfExecution(), 4)+")";
        }
        oneJobList.put("executiontime", execTime);
        return oneJobList;
    }

    private static Map<Long, String> getClusterMonitoringJobs() throws Exception {
        return getResultAsMap("com.adventnet.sas.grid.util.GridUtil.GetClusterMonitoringJobs");
    }
    
    private static Map<Long,String> getRedisClusterMonitoringJobs() throws Exception {
        Map<Long, String> redisCIDVSIPMap = getResultAsMap("com.adventnet.sas.grid.util.GridUtil.GetRedisClusterMonitoringJobs");
        return redisCIDVSIPMap;
    }
    
    private static Map<Long, String> getBulkExportJobs() throws Exception {
        Map<Long, String> clustIDVSIPMap = new HashMap<Long, String>();
        String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetClusterDetails");
        DBUtil.RS resultSet = DBUtil.executeQuery(sql);
        try
        {
            while(resultSet.result.next()){
                // The fourth column must come back as a Long or the cast throws. The map is keyed
                // by cluster ID with the second column as its IP, and getPeriodic passes these
                // keys to fetchJob as job IDs.
                Long clusterID = (Long)resultSet.result.getObject(4);
                String ip = resultSet.result.getString(2);
                clustIDVSIPMap.put(clusterID, ip);
            }
        }
        finally
        {
            resultSet.close();
        }
        return clustIDVSIPMap;
    }

    
    // Maps the first result column (id) to the second (ip).
    private static Map<Long, String> getResultAsMap(String queryKey, Object... params) throws Exception {
        String sql = null;
        Map<Long,String> map = new HashMap<Long,String>();
        // With no params, the overload without arguments is used to build the query.
        if (params.length == 0) {
            sql = QueryProvider.get(queryKey);
        } else {
            sql = QueryProvider.get(queryKey, params);
        }
        DBUtil.RS resultSet = DBUtil.executeQuery(sql);
        try
        {
            while(resultSet.result.next()){
                Long clusterID = (Long)resultSet.result.getObject(1);
                String ip = resultSet.result.getString(2);
                // When IDs repeat, the later row replaces the earlier IP.
                map.put(clusterID, ip);
            }
        }
        finally
        {
            resultSet.close();
        }
        return map;
    }

    private static String getRemainingTimeRelatively(long futureTime, int noOfPlaces) throws Exception {
        // A zero or negative place count would never match the counter in getTime, so it is
        // rejected here.
        if (noOfPlaces <= 0) {
            throw new IllegalArgumentException("Number of places should be greater than zero: " + noOfPlaces);
        }
        long currentTime = System.currentTimeMillis();
        // Integer division truncates, so a time less than one second ahead gives 0 and returns
        // null. The callers then embed the text "(null)" in the execution time.
        long diffInSecs = (futureTime - currentTime) / 1000;
        if (diffInSecs <= 0) {
            return null;
        }
        return getTime(diffInSecs, noOfPlaces);
    }

    // Formats a duration in seconds as days/hours/mins/secs, stopping after noOfPlaces non-zero units.
    private static String getTime(long secs, int noOfPlaces) throws Exception {
        String remainingTime = "";
        long dayInSecs = 24 * 60 * 60;
        long hourInSecs = 60 * 60;
        long minInSecs = 60;

        int flag = 0;
        long day = 0;
        long hour = 0;
        long min = 0;
        long sec = 0;

        if ((day = (secs / dayInSecs)) > 0) {
            remainingTime += day + (day > 1 ? " days" : " day");
            if (++flag == noOfPlaces) {
                return remainingTime;
            }
            secs = secs % dayInSecs;
        }

        if ((hour = (secs / hourInSecs)) > 0) {
            if (!remainingTime.equals("")) {
                remainingTime += " ";
            }
            remainingTime += hour + (hour > 1 ? " hours" : " hour");
            if (++flag == noOfPlaces) {
                return remainingTime;
            }
            secs = secs % hourInSecs;
        }

        if ((min = (secs / minInSecs)) > 0) {
            if (!remainingTime.equals("")) {
                remainingTime += " ";
            }
            remainingTime += min + (min > 1 ? " mins" : " min");
            if (++flag == noOfPlaces) {
                return remainingTime;
            }
            secs = secs % minInSecs;
        }

        sec = secs;
        if (!remainingTime.equals("")) {
            remainingTime += " ";
        }
        remainingTime += sec + (sec > 1 ? " secs" : " sec");
        return remainingTime;
    }
    
}
