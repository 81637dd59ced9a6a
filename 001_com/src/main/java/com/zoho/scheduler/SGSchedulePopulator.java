package com.zoho.scheduler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SignupThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Loads schedule definitions from the SAS xml and the app jobs.xml files into static scanners, and
 * pushes queues, repetitions and jobs from them to the scheduler. Each populate method does
 * nothing when its xml was not found.
 */
public class SGSchedulePopulator
{
    /**
     * These flags are set only after a scan has succeeded, and the populate methods use them to
     * decide whether a scanner exists.
     */
    private static boolean isSASXmlPresent = false;
    private static boolean isAppXmlPresent = false;
    private static boolean isAppXmlParsedForAccCreation = false;
    
    private static String serviceName = null;
    private static String categoryName = null;
    
    private static ScheduleScanner sasScheduleScanner = null;
    private static ScheduleScanner appScheduleScanner = null;
    
    private static final String FETCH_TOTAL_SCHEMAS = "com.zoho.scheduler.JobScheduler.fetchTotalSchemas";
    private static final String FETCH_SCHEMA_IDS = "com.zoho.scheduler.JobScheduler.fetchSchemaIds";
    private static final String QRY_KEY_FETCH_APPGROUP_VS_VERSION = "com.zoho.scheduler.SGSchedulePopulator.fetchAppGroupNameVsVersionId";
    private static final String QRY_KEY_FETCH_APPGROUPVERSION_VS_APPGROUPID = "com.zoho.scheduler.SGSchedulePopulator.fetchAppGroupVersionIdVsAppGroupId";

    private static final Logger LOGGER= Logger.getLogger(SGSchedulePopulator.class.getName());
    
    /**
     * Inits app with the default SAS conf xml and, on the master grid
     * when the app is not read only, with the default app xmls.
     *
     * @return Server Service Name
     * @throws Exception
     */
    public static String init() throws Exception
    {
        // The SAS xml is always parsed. App xmls are parsed only on the master grid when the app
        // is not read only.
        checkAndParseDefaultSASXML();

        /* Call parseDefaultAppXML only if isMaster is true and isAppReadOnly is set to false in configuration */
        if(SiteReplicationUtil.isMasterGrid() && !Configuration.isAppReadOnly)
        {
            checkAndParseDefaultAppXML();
        }

        return getServiceName();
    }

    /**
     * Returns the service name which is configured in the grid conf
     */
    public static String getServiceName() throws Exception
    {
        // The service name is read once and cached. A null value from configuration is looked up
        // again on the next call.
        if(serviceName == null)
        {
            serviceName = Configuration.get("service_name");
            LOGGER.log(Level.INFO, "Service name is "+serviceName);
        }
        return serviceName;
    }

    /**
     * Returns the domain name configured in the app;
     * which redirects the request to SG Server
     */
    public static String getSGDomainName() throws Exception
    {
        String roDomainName = Configuration.get("sg-lvs-ro-ip");
        boolean hasDomainName = ((roDomainName != null) && !roDomainName.trim().equals(""));
        // The read-only address is used only when the app is read only and that address is
        // non-blank. In every other case sg-lvs-ip is returned.
        String sgDomainName = ((Configuration.isAppReadOnly) && hasDomainName ? Configuration.get("sg-lvs-ro-ip") : Configuration.get("sg-lvs-ip"));
        return sgDomainName;
    }

    /**
     * Returns the SG Sub grid property name by appending
     * the Server category id in dynamic mode
     */
    public static String getSubGridPropName() throws Exception
    {
        Long appServerVersionID = APIFactory.getGridRemote().getLocalServerCategoryID();
        // A category id of 7 gives "sub-grid-7".
        return "sub-grid-"+appServerVersionID;
    }

    /**
     * Returns the SG Sub Grid property name by appending 
     * the passed appServerVersionID
     *
     * @param appServerVersionID Server Category ID
     */
    public static String getSubGridPropName(String appServerVersionID) throws Exception
    {
        return "sub-grid-"+appServerVersionID;
    }

    /**
     * Parses the default SAS xml.
     * @throws Exception
     */

    private static void checkAndParseDefaultSASXML() throws Exception
    {
        parseDefaultSASXML();
    }

    /**
     * While in readonly mode this method not be called
     * while registering service at master
     *
     * @throws Exception
     */

    private static void checkAndParseDefaultAppXML() throws Exception
    {
        parseDefaultAppXML(com.zoho.conf.Configuration.getString("app.home") + "/" + "conf");
    }

    /**
     * This method parses conf_root jobs.xmls only for grid wars.
     * This parsing is done once, while creating account.
     *
     * @throws Exception
     */

    public static void checkAndParseDefaultAppXMLForAccCreation() throws Exception
    {
        // Once set, later calls return at once. The flag is set only when no exception was thrown,
        // so a failed parse is tried again on the next call. A context other than "/grid" also
        // sets it.
        if(isAppXmlParsedForAccCreation)
        {
            return;
        }
        try
        {
            if ("/grid".equals(com.zoho.conf.Configuration.getString("app.context")))
            {
                // Adds conf_root modules to the same app scanner that parseDefaultAppXML may
                // already have filled from conf.
                parseDefaultAppXML(com.zoho.conf.Configuration.getString("app.home") + "/" + "conf_root" );
                LOGGER.info("This is grid war. so jobs.xmls under conf_root dir is parsed..");
            }
            else
            {
                LOGGER.info("This is not a grid war. so jobs.xmls under conf_root will not parsed.");
            }
        }
        catch (Exception exc)
        {
            LOGGER.log(Level.INFO, "Exception while parsing jobs.xml during acc creation", exc);
            throw exc;
        }
        isAppXmlParsedForAccCreation = true;
    }

    /**
     * Parses default SAS xml and renames its default queues
     */
    public static void parseDefaultSASXML() throws Exception
    {
        File f = new File( com.zoho.conf.Configuration.getString("app.home") + "/" + "conf/SAS/sas-schedule-job.xml");
        if(f.exists())
        {
            URL url = f.toURL();
            ScheduleScanner sh = new ScheduleScanner();
            sh.scan(url);
            sasScheduleScanner = sh;
            // Queue names from the xml are renamed right after the scan. In production they carry
            // the service id, for example "42-sasdefault", and otherwise they stay "sasdefault"
            // and "appdefault". The present flag is set last, so it is true only after a
            // successful scan and rename.
            sasScheduleScanner.renameQueue("default", getSASDefaultQueue());
            sasScheduleScanner.renameQueue("appdefault", getAppDefaultQueue());
            isSASXmlPresent = true;
        }
    }

    /**
     * Parses the jobs.xml of every module listed in module.xml under the given path.
     * @throws Exception
     */

    private static void parseDefaultAppXML(String path) throws Exception
    {
        Iterator it = getModuleIterator(path);
        while(it.hasNext())
        {
            String moduleName = (String)it.next();
            String fileName = path + "/" + moduleName + "/" + "jobs.xml";
            File f = new File(fileName);
            if(f.exists())
            {
                URL url = f.toURL();
                // One scanner gathers every module's jobs.xml across all calls. A module without
                // the file is skipped. The flag becomes true once any file has been scanned.
                if(appScheduleScanner == null)
                {
                    appScheduleScanner = new ScheduleScanner();
                }
                appScheduleScanner.scan(url);
                isAppXmlPresent = true;
            }
        }
    }

    private static Iterator getModuleIterator(String path) throws Exception
    {
        String fileName = path + "/" + "module.xml";
        // module.xml is required under the given path, and its MODULENAME values give the module
        // directories to read.
        DataObject module = Xml2DoConverter.transform( new File(fileName).toURL());
        return module.get("Module", "MODULENAME");
    }

    /**
     * Returns the category Name for Grid Schedule
     * Category name is same for all the servers
     *
     * @throws Exception if Service name is not available
     */
    public static String getDefaultGridSchedulesCategory() throws Exception
    {
        return getServiceName() + ".gridschedulescategory";
    }

    /**
     * Returns the category name for server specific
     * the category name is serviceName.defaultcategory
     *
     * @throws Exception
     */
    public static String getDefaultCategoryName() throws Exception
    {
        return getServiceName() + ".defaultcategory";
    }

    /**
     * Returns the category name for application specific.
     * the category name is servicename.Subgridname.category
     *
     * @throws Exception
     */
    public static String getAppCategoryName(String subGridName) throws Exception
    {
        // There is no dot between the sub grid name and "category".
        return getServiceName() + "." + subGridName +"category";
    }

    /**
     * Returns the default queue name for SAS
     *
     * @throws Exception
     */
    public static String getSASDefaultQueue() throws Exception
    {
        String queueName = com.zoho.conf.Configuration.getBoolean("production") ? getSASQueueName() : "sasdefault";
        return queueName;
    }

    /**
     * Returns the default application queue name
     *
     * @throws Exception
     */
    public static String getAppDefaultQueue() throws Exception
    {
        String queueName = com.zoho.conf.Configuration.getBoolean("production") ? getAppDefaultQueueName() : "appdefault";
        return queueName;
    }

    /**
     * Returns the Server Specific category Name by fetching it from the DB only once.
     * All the calls after the first call are pulled from the in-memory
     *
     * @throws Exception
     */
    public static String getCategoryName() throws Exception
    {
        // Computed once from the database and then reused for the life of the class.
        if(categoryName == null)
        {
            categoryName = getCategoryNamefromDB();
        }
        return categoryName;
    }

    /**
     * Fetches the server specific category name from the DB.
     * If the category is of master then, default category name is returned instead of
     * the server specific name.
     *
     * @throws Exception
     */
    static String getCategoryNamefromDB() throws Exception
    {
        String categoryName = null;
        DataObject dObj = APIFactory.getGridRemote().getLocalServerVersionDetails();
        Row row = dObj.getFirstRow("AppServerVersion");
        // ISMAIN equal to 1 gives the service default category. Any other value builds the name
        // from CATEGORY, for example service "crm" with category "sub1" gives "crm.sub1category",
        // with no dot before "category".
        long isMain = (Long)row.get("ISMAIN");
        String appCategory = (String)row.get("CATEGORY");
        if(isMain == 1)
        {
            categoryName = getDefaultCategoryName();
        }
        else
        {
            categoryName = getAppCategoryName(appCategory);
        }

        return categoryName;
    }

    /**
     * Get default SAS queue name
     *
     * @return default SAS queue name
     * @throws Exception
     */
    private static String getSASQueueName() throws Exception
    {
        String serviceID = HandShake.getServiceIDAsString();
        return serviceID + "-sasdefault";
    }

    /**
     * Get Default application queue name
     *
     * @return default application queue name
     * @throws Exception
     */
    private static String getAppDefaultQueueName() throws Exception
    {
        String serviceId = HandShake.getServiceIDAsString();
        return serviceId + "-appdefault";
    }

    /**
     * Populates all the default system level schedules from sas schedule xml.
     * The schedules will be populated to the specified queue.
     *
     * @param queueName
     * @throws Exception
     */
    public static void populateSASSchedules(String queueName) throws Exception
    {
        if(isSASXmlPresent)
        {
            ScheduleScanner sh = getSASScheduleScanner();
            // Only common repetitions from the SAS xml are populated, into the given queue.
            List<PeriodicRepetition> periodicList = sh.getCommonPeriodicRepetition(queueName);
            List<CalendarRepetition> calendarList = sh.getCommonCalendarRepetition(queueName);
            addPeriodicSchedule(queueName,periodicList);
            addCalendarSchedule(queueName,calendarList);
        }
    }

    /**
     * Returns a list of Periodic repetition from the sas-schedule-job xml for the default SAS queue.
     *
     * @return List of PeriodicRepetition maintained in the sas-schedule-job xml
     * @throws Exception
     */
    public static List<PeriodicRepetition> getSASPeriodicRepetitionList() throws Exception
    {
        if(isSASXmlPresent)
        {
            ScheduleScanner sh = getSASScheduleScanner();
            String queueName = getSASDefaultQueue();
            return sh.getCommonPeriodicRepetition(queueName);
        }
        // Returns null rather than an empty list when the SAS xml was not found.
        return null;
    }

    /**
     * Returns a list of Repetitive Jobs from the sas-schedule-job xml for the default SAS queue.
     * 
     * @return List of RepetitiveJob maintained in the sas-schedule-job xml
     * @throws Exception
     */
    public static List<RepetitiveJob> getSASRepetitiveJobList() throws Exception
    {
        if(isSASXmlPresent)
        {
            ScheduleScanner sh = getSASScheduleScanner();
            String queueName = getSASDefaultQueue();
            return sh.getRepetitiveJobList(queueName);
        }
        return null;
    }

    /**
     * Populates sas jobs from sas-schedule-job xml
     *
     * @param queueName queue in which the job to be added
     * @throws Exception
     */
    public static void populateSASJobs(String queueName) throws Exception
    {
        if(isSASXmlPresent)
        {
            ScheduleScanner sh = getSASScheduleScanner();
            List<RepetitiveJob> repetitiveJobs = sh.getRepetitiveJobs(queueName);
            addJob(queueName,repetitiveJobs);
        }
    }

    /**
     * Returns the ScheduleScanner object for SAS
     */
    public static ScheduleScanner getSASScheduleScanner() throws Exception
    {
        return sasScheduleScanner;
    }

    private static void addJob(String queueName,List<RepetitiveJob> repetitiveJobs) throws Exception
    {
        // Empty lists are not sent to the scheduler, and the same holds for the two methods below.
        if(repetitiveJobs.size() == 0)
        {
            return;
        }
       
        JobScheduler.getInstance(queueName).submitRepetitiveJob(repetitiveJobs);
    }

    private static void addPeriodicSchedule(String queueName,List<PeriodicRepetition> periodicList) throws Exception
    {
        if(periodicList.size() == 0)
        {
            return;
        }
        RepetitionManager.getInstance(queueName).addPeriodic(periodicList);
    }

    private static void addCalendarSchedule(String queueName,List<CalendarRepetition> calendarList) throws Exception
    {
        if(calendarList.size() == 0)
        {
            return;
        }
        RepetitionManager.getInstance(queueName).addCalendar(calendarList);
    }

    /**
     * Updates the schemaID in the record for the specified UserID.
     *
     * @param userID
     * @param oldSchemaID
     * @param newSchemaID
     * @throws Exception
     */
    public static void updateSchemaIDForUser(Long userID,Long oldSchemaID,Long newSchemaID) throws Exception
    {
        try
        {
            DomainThreadLocal.setUseDomain();
            // Updates happen only in production client mode. Otherwise the method does nothing
            // beyond setting and clearing the domain thread local.
            if(SASPreProcessor.isProduction && JobService.isInProductionClientMode)
            {
                long serviceID = HandShake.getServiceID();
                // A non-null user limits the update to that account's jobs and repetitions. Null
                // updates every job and repetition that has the old schema id.
                if(userID != null)
                {
                    JSONArray queueIDList = HTTPRequestInvoker.getQueueIDsForService(serviceID);
                    if(queueIDList.length() == 0)
                    {
                        // With no queues registered for the service there is nothing to update.
                        // The finally block still clears the domain flag.
                        return;
                    }
                    for(int i = 0;i < queueIDList.length();i++)
                    {
                        ProxyFactory.getInstance().getIJobScheduler(queueIDList.getLong(i)).updateSchemaIDForAccount(userID,oldSchemaID,newSchemaID);
                        ProxyFactory.getInstance().getIRepetitionConfig(queueIDList.getLong(i)).updateNewSchemaIDForAccount(userID,oldSchemaID,newSchemaID);
                    }
                }
                else
                {
                    JSONArray queueIDList = HTTPRequestInvoker.getQueueIDsForService(serviceID);
                    if(queueIDList.length() == 0)
                    {
                        return;
                    }
                    for(int i = 0;i < queueIDList.length();i++)
                    {
                        ProxyFactory.getInstance().getIJobScheduler(queueIDList.getLong(i)).updateSchemaIDForJobs(oldSchemaID,newSchemaID);
                        ProxyFactory.getInstance().getIRepetitionConfig(queueIDList.getLong(i)).updateNewSchemaIDForRepetitions(oldSchemaID,newSchemaID);
                    }
                }
            }
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }

    /**
     * @see SGSchedulePopulator#updateSchemaIDForUser(Long, Long, Long)
     */
    public static void updateSchemaID(Long oldSchemaID,Long newSchemaID) throws Exception
    {
        updateSchemaIDForUser(null,oldSchemaID,newSchemaID);
    }

    public static void populateAppSchedules() throws Exception
    {
        populateAppSchedules(true);
    }

    /**
     * Populates Application Schedules from jobs.xmls
     *
     * @param isCommon true for common repetitions and false for user specific repetitions
     * @throws Exception
     */
    public static void populateAppSchedules(boolean isCommon) throws Exception
    {
        if(isAppXmlPresent)
        {
            ScheduleScanner sh = appScheduleScanner;
            Set<String> queueSet = sh.getQueueSet();
            Iterator it = queueSet.iterator();
            while(it.hasNext())
            {
                String queueName = (String)it.next();
                // isCommon selects between common and user-level repetitions of each queue
                // declared in the app xmls.
                List<PeriodicRepetition> periodicList = isCommon ? sh.getCommonPeriodicRepetition(queueName) : sh.getUserPeriodicRepetition(queueName);
                List<CalendarRepetition> calendarList = isCommon ? sh.getCommonCalendarRepetition(queueName) : sh.getUserCalendarRepetition(queueName);
                addPeriodicSchedule(queueName,periodicList);
                addCalendarSchedule(queueName,calendarList);
            }
        }
    }

    public static void populateAppJobs(Long schemaID) throws Exception
    {
        if(isAppXmlPresent)
        {
            Iterator it = getQueueIterator();
            ScheduleScanner sh = appScheduleScanner;
            while(it.hasNext())
            {
                String queueName = (String)it.next();
                // Submits the repetitive jobs of every app queue.
                List<RepetitiveJob> repetitiveJobs = sh.getRepetitiveJobs(queueName);
                addJob(queueName,repetitiveJobs);
            }
        }
    }

    public static void populateAppSchemaJobs(Long schemaId) throws Exception
    {
        if(isAppXmlPresent)
        {
            Iterator it = getQueueIterator();
            ScheduleScanner sh = appScheduleScanner;
            while(it.hasNext())
            {
                String queueName = (String)it.next();
                LOGGER.fine("Adding schema jobs for Q: " +queueName);
                LOGGER.fine("Adding schema jobs for customerId: " +schemaId);
                List<RepetitiveJob> schemaJobs = sh.getSchemaJobs(queueName);
                setEnvAndAddSchemaJobs(schemaJobs,queueName,schemaId);
            }
        }
    }

    /**
     * Looks up the schema-job entry whose CLASS_NAME matches the given class name, and returns
     * null when no entry matches.
     */
    public static Map getSchemaJobDetails(String queueName,String className) throws Exception
    {
        ScheduleScanner ss = null;
        if(queueName.equals(getSASDefaultQueue()))
        {
            if(isSASXmlPresent)
            {
                ss = sasScheduleScanner;
            }
        }
        else
        {
            if(isAppXmlPresent)
            {
                ss = appScheduleScanner;
            }
        }
        // Takes the holder for this queue from the scanner chosen above: the SAS scanner for the
        // default SAS queue, and the app scanner for any other queue.
        ScheduleScanner.ScheduleHolder sh = ss == null ? null : ss.queueVsSchTask.get(queueName);
        if(sh == null)
        {
            return null;
        }
        List<Map> jobDetails = sh.schemaJobs;
        for(Iterator itr=jobDetails.iterator(); itr.hasNext();)
        {
            Map hm = (HashMap) itr.next();
            String taskName = (String) hm.get("CLASS_NAME");
            if(taskName.equals(className))
            {
                    // Returns a shallow copy, so a caller that puts JOB_ID into the result does
                    // not change the map held by the scanner.
                    HashMap map = new HashMap();
                    map.putAll(hm);
                    return map;
            }
        }
        return null;
    }

    /**
     * All jobs are validated before the single batch submit, so one invalid job stops the whole
     * batch from being sent.
     */
    private static void setEnvAndAddSchemaJobs(List<RepetitiveJob> schemaJobs,String queueName,Long schemaID) throws Exception
    {
        if(schemaJobs.isEmpty())
        {
            return;
        }
        try
        {
            DomainThreadLocal.setUseDomain();
            for(RepetitiveJob job : schemaJobs)
            {
                job.setSchema(schemaID);
                job.setUserID(new Long(1)); // admin user id is 1
                job.validateForAdd();
            }
            ProxyFactory.getInstance().getIJobScheduler(queueName).submitRepetitiveJob(schemaJobs);
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }

    public static void populateSchemaJobsWhileSchemaCreation(Long schemaId) throws Exception
    {
        if(isAppXmlPresent)
        {
            Iterator it = getQueueIterator();
            ScheduleScanner sh = appScheduleScanner;
            while(it.hasNext())
            {
                String queueName = (String)it.next();
                List<RepetitiveJob> schemaJobs = sh.getSchemaJobs(queueName);
                addSchemaJobs(schemaJobs,queueName,schemaId);
            }
        }
    }

    /**
     * Submits the jobs one at a time, so each job can recover from a missing repetition.
     * setEnvAndAddSchemaJobs submits them all in one call instead.
     */
    private static void addSchemaJobs(List<RepetitiveJob> schemaJobs,String queueName,Long schemaID) throws Exception
    {
        if(schemaJobs.isEmpty())
        {
            return;
        }
        try
        {
            DomainThreadLocal.setUseDomain();
            for(RepetitiveJob job : schemaJobs)
            {
                job.setSchema(schemaID);
                job.setUserID(new Long(1));
                job.validateForAdd();
                submitJobWithRepetitionFallback(job,queueName,schemaID);
            }
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }

    /**
     * Tries to add the job; if no repetition found,
     * adds the repetition from memory and then adds the job.
     */
    private static void submitJobWithRepetitionFallback(RepetitiveJob job,String queueName,Long schemaID) throws Exception
    {
        try
        {
            IJobScheduler jobScheduler = ProxyFactory.getInstance().getIJobScheduler(queueName);
            jobScheduler.submitRepetitiveJob(job);
        }
        catch(IllegalArgumentException iaEx)
        {
            String message = iaEx.getMessage();
            // Only a missing-repetition failure is retried, once. Any other
            // IllegalArgumentException, or a repetition that cannot be found in memory, is
            // rethrown unchanged.
            if(message == null || !message.contains("No repetition with name"))
            {
                throw iaEx;
            }
            String repetitionName = job.getRepetition();
            boolean added = addMissingRepetitionFromMemory(repetitionName,queueName);
            if(!added)
            {
                throw iaEx;
            }
            // The repetition has just been added to this queue, so the second submit is expected
            // to pass its lookup.
            IJobScheduler jobScheduler = ProxyFactory.getInstance().getIJobScheduler(queueName);
            jobScheduler.submitRepetitiveJob(job);
        }
    }

    /**
     * Finds the repetition in this queue or in other queues and adds it on this queue
     */
    private static boolean addMissingRepetitionFromMemory(String repetitionName,String queueName) throws Exception
    {
        // Search order is the periodic repetitions of this queue, then its calendar repetitions,
        // then the same two lists for every other app queue. The first name that matches is added
        // to the target queue, and the search stops.
        if(appScheduleScanner == null || repetitionName == null)
        {
            return false;
        }

        List<PeriodicRepetition> periodicList = appScheduleScanner.getCommonPeriodicRepetition(queueName);
        for(PeriodicRepetition rep : periodicList)
        {
            if(repetitionName.equals(rep.getRepetitionName()))
            {
                RepetitionManager.getInstance(queueName).addPeriodic(rep);
                return true;
            }
        }

        List<CalendarRepetition> calendarList = appScheduleScanner.getCommonCalendarRepetition(queueName);
        for(CalendarRepetition rep : calendarList)
        {
            if(repetitionName.equals(rep.getRepetitionName()))
            {
                RepetitionManager.getInstance(queueName).addCalendar(rep);
                return true;
            }
        }

        Iterator it = getQueueIterator();
        while(it.hasNext())
        {
            String otherQueue = (String)it.next();
            if(otherQueue.equals(queueName))
            {
                continue;
            }

            List<PeriodicRepetition> otherPeriodicList = appScheduleScanner.getCommonPeriodicRepetition(otherQueue);
            for(PeriodicRepetition rep : otherPeriodicList)
            {
                if(repetitionName.equals(rep.getRepetitionName()))
                {
                    RepetitionManager.getInstance(queueName).addPeriodic(rep);
                    return true;
                }
            }

            List<CalendarRepetition> otherCalendarList = appScheduleScanner.getCommonCalendarRepetition(otherQueue);
            for(CalendarRepetition rep : otherCalendarList)
            {
                if(repetitionName.equals(rep.getRepetitionName()))
                {
                    RepetitionManager.getInstance(queueName).addCalendar(rep);
                    return true;
                }
            }
        }
        return false;
    }

    public void updateJobsCommisionStatusForSchema(long schemaID,boolean status, String className , String threadPoolName) throws Exception
    {
        // Job.validate() runs before the remote update is made.
        Job.validate();
        ProxyFactory.getInstance().getIJobScheduler(threadPoolName).updateJobsCommisionStatusForSchema(schemaID, status,className);
    }

    /**
     * Creates the queues as specified in the job.xml for the current service.
     *
     * @throws Exception
     */
    public static void createAppQueues() throws Exception
    {
        if(isAppXmlPresent)
        {
            ScheduleScanner sh = appScheduleScanner;
            createQueues(sh);
        }
    }
    
    /**
     * Creates queues with the provided configurations.
     * <br/>
     * If a thread pool name already exists, a message is logged and that thread pool is skipped.
     * If no thread count is given for a thread pool, a default count of 5 is used.
     *  
     * @param appGroupVsThreadpool
     *        A map containing the names of the App Groups (as the key) to register the thread pools. 
     *        The provided App Group Names should be present in ZDCM before 
     *        creating the thread pools. The value of the map contains the list of thread pool 
     *        configurations with the thread pool name (as key) and the maximum number of threads (as the value). 
     * 
     * @throws Exception
     *         If the creation of thread pool as failed due to any of the following reasons:
     *         <ul>
     *         <li>App group vs thread pool map is null/empty.</li>
     *         <li>Thread pool creation via this API is not allowed.</li>
     *         <li>Any one or more of the provided App group(s) has no thread pools.</li>
     *         <li>Any one or more of the provided App group(s) is not registered in ZDCM.</li>
     *         <li>Any one or more of the provided App group(s) is not registered with TE.</li>
     *         <li>Any other exception occurs</li>
     *         </ul>
     */
    public static void createThreadPools(Map<String, List<Map<String, Integer>>>appGroupVsThreadpool) throws Exception
    {
        // A null or empty map is rejected, and so is the whole call unless thread pool creation is
        // allowed by configuration. Both checks run before any database access.
        if(appGroupVsThreadpool != null && !appGroupVsThreadpool.isEmpty())
        {
            boolean createAppQueues = com.zoho.conf.Configuration.getBoolean("com.zoho.scheduler.shouldAllowThreadPoolCreation", "false");
            if(!createAppQueues)
            {
                throw new Exception("Unable to add threadpools; Kindly add threadpools via ZDCM");
            }
            // Every app group must list at least one thread pool. This is checked before the
            // thread local is switched, so a failure here needs no restore.
            validateAppGroupVsThreadpoolMap(appGroupVsThreadpool);
            //Get App group name vs version ID map
            Object oldTl = SASThreadLocal.setToMainDatabase();
            try
            {
                Set<String> appGroups =  appGroupVsThreadpool.keySet();
                // Resolves group name to version id, then version id to group id. The second
                // lookup prefixes each version id with "sub-grid-", the same form
                // getSubGridPropName produces.
                String teConfigCatNames = getCommaSeparatedAppGroupNames(appGroups, "");
                String appGrpVsVersionIdQuery = QueryProvider.get(QRY_KEY_FETCH_APPGROUP_VS_VERSION, teConfigCatNames);
                Map<String,String> appGroupNameVsVersionId = DBUtil.getResultSetAsMap(appGrpVsVersionIdQuery);
                validateAppGroupNameVsAppGroupVersionIdMap(appGroupNameVsVersionId, appGroups);

                // Version ids are placed in a set, so several groups sharing one version are
                // queried only once.
                Set<String> versionIds = new HashSet(appGroupNameVsVersionId.values());
                String modifiedAppGroupNames = getCommaSeparatedAppGroupNames(versionIds, "sub-grid-");
                String appGroupNameVsIdQuery = QueryProvider.get(QRY_KEY_FETCH_APPGROUPVERSION_VS_APPGROUPID, modifiedAppGroupNames);
                Map<String,String> appGrpVerIdVsAppGrpId = DBUtil.getResultSetAsMap(appGroupNameVsIdQuery);
                validateAppGroupVersionVsAppGroupIdMap(appGrpVerIdVsAppGrpId, versionIds, appGroupNameVsVersionId);

                Iterator appGroupItr = appGroups.iterator();
                while(appGroupItr.hasNext())
                {
                    List<String> createdThreadPools = new ArrayList<>();
                    String appGroup = (String) appGroupItr.next();
                    String appGroupVersionId = appGroupNameVsVersionId.get(appGroup);
                    String appGroupId = appGrpVerIdVsAppGrpId.get(appGroupVersionId);
                    List<Map<String,Integer>> threadPoolsList = appGroupVsThreadpool.get(appGroup);

                    // Each list element may carry several pool names, and each name is created on
                    // its own.
                    for(Map threadpoolNameVsCount : threadPoolsList)
                    {
                        Iterator tpItr = threadpoolNameVsCount.keySet().iterator();
                        while(tpItr.hasNext())
                        {
                            String threadPoolName = (String) tpItr.next();
                            Integer threadCount = (Integer) threadpoolNameVsCount.get(threadPoolName);
                            if(threadCount == null)
                            {
                                String msg = "No.of threads is null for threadpool " + threadPoolName + ". Adding with default thread count: 5" ;
                                LOGGER.log(Level.INFO, msg);
                                // A pool that has no count is created with 5 threads.
                                threadCount = 5;
                            }
                            Queue queue = new Queue(threadPoolName);
                            queue.setMaxThreads(threadCount);

                            try
                            {
                                String delayNotification = String.valueOf(queue.getDelayNotification());
                                // The TE configuration is registered before the queue is created
                                // remotely. If the queue already exists, this registration has
                                // still been made.
                                com.zoho.instrument.Configuration.addTEConf(queue.getQueueName(),Integer.valueOf(delayNotification));
                                HTTPRequestInvoker.createQueue(queue,appGroupId);
                                createdThreadPools.add(threadPoolName);
                            }
                            catch(Exception e)
                            {
                                String expMes = e.getMessage();
                                // A pool that already exists is skipped and logged, and the other
                                // pools are still processed. Any other failure stops the whole
                                // call, and pools created before it remain in place.
                                if(expMes != null && expMes.contains("already exists"))
                                {
                                    LOGGER.log(Level.INFO, "Threadpool name [{0}] already exists", new Object[]{threadPoolName});
                                }
                                else
                                {
                                    throw e;
                                }
                            }
                        }
                    }
                    LOGGER.log(Level.INFO, "Threadpools created for appgroup {0}: {1}", new Object[]{appGroup,createdThreadPools.toString()});
                }
            }
            finally
            {
                // Restores the previous thread local when there was one. Otherwise the thread is
                // left on the main database.
                if(oldTl != null)
                {
                    SASThreadLocal.setThreadLocal(oldTl);
                }
                else
                {
                    SASThreadLocal.setToMainDatabase();
                }
            }
        }
        else
        {
            throw new Exception("App group vs threadpool map is null/empty");
        }
    }

    /**
     * Builds a quoted list with every name prefixed, for example {"7","9"} with "sub-grid-" gives
     * 'sub-grid-7','sub-grid-9'. The last character is cut to drop the trailing comma, so the set
     * must not be empty. createThreadPools guarantees that.
     */
    private static String getCommaSeparatedAppGroupNames(Set<String> appGroupNames, String specialString) throws Exception
    {
        Iterator appGroupItr = appGroupNames.iterator();
        StringBuilder strBuilder = new StringBuilder();
        while(appGroupItr.hasNext())
        {
            String appGroup = (String) appGroupItr.next();
            strBuilder.append("'").append(specialString).append(appGroup).append("',");
        }
        return strBuilder.substring(0, strBuilder.length()-1);
    }

    private static void validateAppGroupNameVsAppGroupVersionIdMap(Map<String,String> appGrpNameVsVersionId, Set<String> appGroups) throws Exception
    {
        Set<String> provisionedAppGroup = appGrpNameVsVersionId.keySet();
        if (!provisionedAppGroup.containsAll(appGroups))
        {
            // appGroups is the key set of the caller's map, so removing from it also removes those
            // entries from that map. What remains is the list of unknown groups, which goes into
            // the message, and the method then throws.
            appGroups.removeAll(provisionedAppGroup);
            throw new Exception("App group(s) " + appGroups.toString() + " does not exist");
        }
    }

    private static void validateAppGroupVersionVsAppGroupIdMap(Map<String,String> appGrpVerIdVsAppGrpId, Set<String> versionIds, Map<String, String> appGroupNameVsVersionId) throws Exception
    {
        Set<String> registeredAppGrpVerIds = appGrpVerIdVsAppGrpId.keySet();
        if (!registeredAppGrpVerIds.containsAll(versionIds))
        {
            // Removing through the values view drops every registered group from the
            // name-to-version map. Only the names of unregistered groups are left for the message.
            appGroupNameVsVersionId.values().removeAll(registeredAppGrpVerIds);
            String appGroupNames = appGroupNameVsVersionId.keySet().toString();
            String message = "App group(s) " + appGroupNames + " are not registered with TaskEngine; Registration will be done automatically upon provisioning of any schedule type app server for that group.";
            throw new Exception(message);
        }
    }

    /**
     * Rejects an empty map and lists every group whose thread pool list is null or empty in a
     * single message.
     */
    private static void validateAppGroupVsThreadpoolMap(Map<String, List<Map<String, Integer>>> appGroupVsThreadpool) throws Exception
    {
        Set<String> appGroups = appGroupVsThreadpool.keySet();
        if(appGroups.isEmpty())
        {
            throw new Exception("Appgroup vs threadpool map is empty");
        }

        List<String> unassignedAppGroups = new ArrayList<>();
        for(String appGroup : appGroups)
        {
            List threadpools = appGroupVsThreadpool.get(appGroup);
            if(threadpools == null || threadpools.isEmpty())
            {
                unassignedAppGroups.add(appGroup);
            }
        }

        if(!unassignedAppGroups.isEmpty())
        {
            String message = "No threadpools have been added for the app group(s)" + unassignedAppGroups.toString();
            throw new Exception(message);
        }
    }

    /**
     * Creates the thread pool as specified in the job.xml for the current service.
     *
     * @param threadPoolName Name of the Thread Pool to be created.
     * @throws Exception
     */
    public static void createSASThreadPool(String threadPoolName) throws Exception
    {
        if(isSASXmlPresent)
        {
            Queue queue = getSASScheduleScanner().getQueue(threadPoolName);
            // The service id is stamped on the queue before it is created, as createQueues does.
            queue.setServiceId(HandShake.getServiceID());
            IClient client = ProxyFactory.getInstance().getIClient();
            client.createQueue(queue);
        }
    }
    
    private static void createQueues(ScheduleScanner sh) throws Exception
    {
        Set<String> queueSet = sh.getQueueSet();
        for(Iterator<String> it = queueSet.iterator();it.hasNext();)
        {
            String queueName = it.next();
            IClient client = ProxyFactory.getInstance().getIClient();
            Queue queue = sh.getQueue(queueName);
            queue.setServiceId(HandShake.getServiceID());
            client.createQueue(queue);
        }
    }

    /**
     *
     * Updates the commission status of the app jobs of the given schema
     *
     */

    public static void updateAppJobs(long schemaID,Integer isCommisionStatus) throws Exception
    {
        // Passes -2, so the update covers every app job of the schema.
        updateAppJobs(-2L,schemaID,isCommisionStatus);
    }

    /**
     * Updates the jobs isCommission status in the record for the specified UserID
     * and schema id
     *
     * @param sqid sqid of the user, or -2 for all the jobs of the schema
     * @param schemaID schemaID
     * @param isCommisionStatus commission status to set
     * @throws Exception
     */
    public static void updateAppJobs(long sqid,long schemaID,Integer isCommisionStatus) throws Exception
    {
        try
        {
            DomainThreadLocal.setUseDomain();
            if(SASPreProcessor.isProduction && JobService.isInProductionClientMode)
            {
                long serviceID = HandShake.getServiceID();
                // -2 is the marker for every job of the schema. Any other value is treated as one
                // account's sqid.
                if(sqid != -2L)
                {
                    JSONArray queueIDList = HTTPRequestInvoker.getQueueIDsForService(serviceID);
                    if(queueIDList.length() == 0)
                    {
                        return;
                    }
                    for(int i = 0;i < queueIDList.length();i++)
                    {
                        ProxyFactory.getInstance().getIJobScheduler(queueIDList.getLong(i)).updateJobsStatusForAccount(sqid, schemaID, isCommisionStatus);
                    }
                }
                else
                {
                    JSONArray queueIDList = HTTPRequestInvoker.getQueueIDsForService(serviceID);
                    if(queueIDList.length() == 0)
                    {
                        return;
                    }
                    for(int i = 0;i < queueIDList.length();i++)
                    {
                        ProxyFactory.getInstance().getIJobScheduler(queueIDList.getLong(i)).updateJobsStatusForSchema(schemaID, isCommisionStatus);
                    }
                }
            }
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }
    
    private static Iterator getQueueIterator() throws Exception
    {
        // Callers check isAppXmlPresent first. That flag is set only after the scanner has been
        // created.
        ScheduleScanner sh = appScheduleScanner;
        Set<String> queueSet = sh.getQueueSet();
        return queueSet.iterator();
    }
    
    @Deprecated
    public static List<Job> fetchJobsForCurrentUser(String queueName) throws Exception
    {
        long userID = SASThreadLocal.getUserId();
        long schemaID = SASThreadLocal.getCustomerId();
        try
        {
            DomainThreadLocal.setUseDomain();
            return ProxyFactory.getInstance().getIJobScheduler(queueName).fetchJobsForCurrentUser(userID, schemaID);
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }
    
    @Deprecated
    public static List<Repetition> fetchRepetitionsForCurrentUser(String queueName) throws Exception
    {
        long userID = SASThreadLocal.getUserId();
        long schemaID = SASThreadLocal.getCustomerId();
        try
        {
            DomainThreadLocal.setUseDomain();
            return ProxyFactory.getInstance().getIRepetitionConfig(queueName).fetchRepetitionsForCurrentUser(userID, schemaID);
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }

    /**
     * Returns the total jobs count for a particular user.
     *
     * @param queueName
     *        The name of the thread pool.
     *
     * @return an int value that contains the total job count
     *         for a particular queue.
     *
     * @throws Exception
     */
    public static int getJobCountForCurrentUser(String queueName) throws Exception
    {
        long userID = SASThreadLocal.getUserId();
        long schemaID = SASThreadLocal.getCustomerId();
        try
        {
            DomainThreadLocal.setUseDomain();
            return ProxyFactory.getInstance().getIJobScheduler(queueName).getJobsCountForCurrentUser(userID, schemaID);
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }

    /**
     * Returns a list of <code>Job</code> Objects
     * based on the given limit and offset for a particular user.
     * <br>This method is usually used to handle pagination of jobs having large amount of data.</br>
     *
     * @param queueName
     *        A <code>String</code> object that represents the name of the thread pool.
     * @param limit
     *        limit of the records to be returned, at most 1000
     * @param offset
     *        starting index of the record
     *
     * @return a list of <code>Job</code> objects.
     *
     * @throws Exception
     *         if the limit is higher than 1000, or if fetching fails.
     */
    public static List<Job> fetchJobsForCurrentUser(String queueName, int limit, int offset) throws Exception
    {
        // Only the upper bound is checked. Any limit up to 1000 is passed on unchanged.
        if(limit > 1000)
        {
            throw new Exception("Number of jobs fetched can't be higher than 1000.");
        }
        long userID = SASThreadLocal.getUserId();
        long schemaID = SASThreadLocal.getCustomerId();
        try
        {
            DomainThreadLocal.setUseDomain();
            return ProxyFactory.getInstance().getIJobScheduler(queueName).fetchJobsForCurrentUser(userID, schemaID, limit, offset);
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }

    /**
     * Returns the total repetitions count for a particular user.
     *
     * @param queueName
     *        The name of the thread pool.
     *
     * @return an int value that contains the total repetition count
     *         for a particular queue.
     *
     * @throws Exception
     */

    public static int getRepetitionCountForCurrentUser(String queueName) throws Exception
    {
        long userID = SASThreadLocal.getUserId();
        long schemaID = SASThreadLocal.getCustomerId();
        try
        {
            DomainThreadLocal.setUseDomain();
            return ProxyFactory.getInstance().getIRepetitionConfig(queueName).getRepetitionCountForCurrentUser(userID, schemaID);
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }

    /**
     * Returns a list of <code>Repetition</code> Objects based on the given limit and offset
     * for a particular user.
     * <br>This method is usually used to handle pagination of repetitions having large amount of data.</br>
     *
     * @param queueName
     *        A <code>String</code> object that represents the name of the thread pool.
     *
     * @param limit
     *        limit of the records to be returned, at most 1000
     *
     * @param offset
     *        starting index of the record
     *
     * @return a list of <code>Repetition</code> objects.
     *
     * @throws Exception
     *         if the limit is higher than 1000, or if fetching fails.
     */
    public static List<Repetition> fetchRepetitionsForCurrentUser(String queueName, int limit, int offset) throws Exception
    {
        // Only the upper bound is checked. Any limit up to 1000 is passed on unchanged.
        if(limit > 1000)
        {
            throw new Exception("Number of repetitions fetched can't be higher than 1000.");
        }
        long userID = SASThreadLocal.getUserId();
        long schemaID = SASThreadLocal.getCustomerId();
        try
        {
            DomainThreadLocal.setUseDomain();
            return ProxyFactory.getInstance().getIRepetitionConfig(queueName).fetchRepetitionsForCurrentUser(userID, schemaID, limit, offset);
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }
    
    /**
     * This method can be used if Job needs to be shifted between any thread pool
     * @param className ClassName of the job to be shifted
     * @param sourceThreadPool Thread pool name of the thread pool from which the job is to be shifted
     * @param destThreadPool Thread pool name of the thread pool to shift the job
     * @throws Exception
     */
    public static void migrateAllJobs(String className, String sourceThreadPool, String destThreadPool) throws Exception
    {
        // All three names must be non-empty. The move is requested from the source pool, with the
        // service id attached.
        if(className == null || className.equals(""))
        {
            throw new Exception("Class name is null or empty");
        }
        if(sourceThreadPool == null || sourceThreadPool.equals(""))
        {
            throw new Exception("Source thread pool name is null or empty");
        }
        if(destThreadPool == null || destThreadPool.equals(""))
        {
            throw new Exception("Destination thread pool name is null or empty");
        }
        String serviceId = HandShake.getServiceIDAsString();
        ProxyFactory.getInstance().getIJobScheduler(sourceThreadPool).migrateJob(className,destThreadPool,serviceId);
    }
    
    /**
     * Updates the class name of the jobs in the specified thread pool.
     *
     * @param queueName
     *        A <code>String</code> object that represents the name of the thread pool.
     * 
     * @param oldClassName
     *        A <code>String</code> object that represents the old name of the task class.
     * 
     * @param newClassName
     *        A <code>String</code> object that represents the new name of the task class.
     * 
     * @throws Exception
     *         If any of the names is null or empty, if the old and new class names are the same,
     *         or if the update fails.
     */
    public static void updateClassName(String queueName, String oldClassName, String newClassName) throws Exception
    {
        // Values are trimmed before they are checked, so names made only of spaces count as empty.
        // The trimmed values are used in the update.
        queueName = queueName != null ? queueName.trim() : null;
        oldClassName = oldClassName != null ? oldClassName.trim() : null;
        newClassName = newClassName != null ? newClassName.trim() : null;
        if(queueName == null || queueName.isEmpty())
        {
            throw new Exception("Queue name is null or empty");
        }
        if(oldClassName == null || oldClassName.isEmpty())
        {
            throw new Exception("Old class name is null or empty");
        }
        if(newClassName == null || newClassName.isEmpty())
        {
            throw new Exception("New class name is null or empty");
        }
        if(oldClassName.equals(newClassName))
        {
            throw new Exception("Old and new class names are the same: "+oldClassName);
        }
        try
        {
            DomainThreadLocal.setUseDomain();
            ProxyFactory.getInstance().getIJobScheduler(queueName).updateClassName(oldClassName, newClassName);
        }
        catch(Exception e)
        {
            // Wraps every failure with the names involved. The success log below runs only when no
            // exception was thrown.
            throw new Exception("Exception while updating class name from ["+oldClassName+"] to ["+newClassName+"] in thread pool ["+queueName+"]", e);
        }
        finally
        {
            DomainThreadLocal.unset();
        }
        LOGGER.info("Class name updated in thread pool ["+queueName+"]: ["+oldClassName+"] -> ["+newClassName+"]");
    }

    public static void submitSchemaJob(String className, String threadPoolName) throws Exception{
        try{
            // This overload passes includeRefDB as false, so the schemas of both the 'admin' and
            // 'REFERENCE' login names are left out.
            performAction(className, threadPoolName, "ADD", true, null, false);
        }
        catch (Exception e){
            throw new Exception("Exception while adding schema job "+className, e);
        }
        LOGGER.info("Schema job ["+className+"] added successfully");
    }

    public static void submitSchemaJob(String className, String threadPoolName, boolean includeRefDB) throws Exception{
        try{
            performAction(className, threadPoolName, "ADD", true, null, includeRefDB);
        }
        catch (Exception e){
            throw new Exception("Exception while adding schema job "+className, e);
        }
        LOGGER.info("Schema job ["+className+"] added successfully");
    }

    public static void enableOrDisableSchemaJob(String className, String threadPoolName, boolean status) throws Exception{
        try{
            performAction(className, threadPoolName, "UPDATE", status, null, true);
        }
        catch (Exception e){
            throw new Exception("Exception while updating schema job "+className, e);
        }
        LOGGER.info("Schema job ["+className+"] updated successfully");
    }

    public static void updateSchemaJobsCommisionStatus(String className, String threadPoolName, boolean status) throws Exception{
        try{
            performAction(className, threadPoolName, "UPDATE_COMMISION_STATUS", status, null, true);
        }
        catch (Exception e){
            throw new Exception("Exception while updating schema job's commision status "+className, e);
        }
        LOGGER.info("Schema job ["+className+"] commision status updated successfully");
    }

    public static void deleteSchemaJob(String className, String threadPoolName) throws Exception{
        try{
            performAction(className, threadPoolName, "DELETE", null, null, true);
        }
        catch (Exception e){
            throw new Exception("Exception while deleting schema job "+className, e);
        }
        LOGGER.info("Schema job ["+className+"] deleted successfully");
    }

    public static void updateSchemaJobRepetition(String className, String threadPoolName, String repetitionName) throws Exception{
        try{
            performAction(className, threadPoolName, "UPDATE_REPETITION", null, repetitionName, true);
        }
        catch (Exception e){
            throw new Exception("Exception while updating schema job's repetition "+className, e);
        }
        LOGGER.info("Schema job ["+className+"] repetition updated successfully");
    }

    /**
     * Applies one schema-job action to every schema returned by FETCH_SCHEMA_IDS. The user id is
     * always 1, and the schema id comes from each row. Class and thread pool names must be
     * non-blank.
     */
    private static void performAction(String className, String threadPoolName, String action, Boolean status, String repetitionName, boolean includeRefDB) throws Exception{
        String loginNames;
        List<Long> ids, schemaIdList;
        Long totalDataSpace;
        List<RepetitiveJob> repetitiveJobs;

        if (className == null || className.equals(""))
        {
            throw new Exception("ClassName is null or empty.");
        }
        if (threadPoolName == null || threadPoolName.equals(""))
        {
            throw new Exception("ThreadPoolName is null or empty.");
        }

        // Switches to the main database before reading the job template, and keeps the previous
        // thread local so the finally block can restore it.
        Object oldObject = SASThreadLocal.setToMainDatabase();
        // The template comes from the parsed jobs.xml rather than the database. A class that is
        // not declared there is rejected before any schema is touched.
        try{
        Map schemaJobDetails = getSchemaJobDetails(threadPoolName, className);
        if(schemaJobDetails == null)
        {
            throw new Exception("Schema job ["+ className +"] is not present in jobs.xml. Add the job in jobs.xml and try again.");
        }
            DomainThreadLocal.setUseDomain();

            // The queries leave out the schemas of these login names: 'admin' alone for a true
            // includeRefDB, and 'REFERENCE' too for false. The quotes are kept because the string
            // is passed into the query as a ready-made list.
            if(includeRefDB){
                loginNames = "'admin'";
            }else{
                loginNames = "'admin','REFERENCE'";
            }

            totalDataSpace = DBUtil.getResultSetAsLong(QueryProvider.get(FETCH_TOTAL_SCHEMAS, loginNames));
            int limit = 100;

            IJobScheduler js = ProxyFactory.getInstance().getIJobScheduler(threadPoolName);
            // Pages through every matching schema in steps of 100. The bound is inclusive, so a
            // count of 250 visits offsets 0, 100 and 200, and a count of 200 also visits offset
            // 200, which may return an empty page. Each page is handled on its own, so a failure
            // part way leaves the earlier pages already applied.
            for(int offset = 0; offset <= totalDataSpace; offset += limit){
                repetitiveJobs = new ArrayList<RepetitiveJob>();
                schemaIdList = DBUtil.getResultsAsLong(QueryProvider.get(FETCH_SCHEMA_IDS, loginNames, limit,offset), 1);
                String opr = "";
                // Each page receives exactly one action. UPDATE and UPDATE_COMMISION_STATUS need a
                // status. UPDATE_COMMISION_STATUS unboxes it, so a null status fails there. DELETE
                // and UPDATE_REPETITION ignore the status, and any action not listed does nothing.
                switch (action) {
                    case "ADD":
                        // Schemas that already hold this job class are taken out of the page
                        // first, so running ADD again does not submit duplicates for them.
                        ids = js.isSchemaJobPresent(schemaIdList,className);
                        if(!ids.isEmpty()){
                            LOGGER.info("Schema job ["+ className +"] already exist for schema(s) "+ids);
                            schemaIdList.removeAll(ids);
                        }
                        // The sequence generators must be initialised before TASKID is read below.
                        SequenceGeneratorRepository.initGeneratorValues("Scheduler");
                        for(Long schemaId : schemaIdList){
                            // Each schema gets a fresh job id. The shared details map is
                            // overwritten with it on every pass, before the job is built.
                            long jobId = (Long) SequenceGeneratorRepository.get("TASKID").nextValue();
                            schemaJobDetails.put("JOB_ID",jobId);
                            RepetitiveJob rj = new RepetitiveJob(schemaJobDetails);
                            rj.setUserID(1L);
                            rj.setSchema(schemaId);
                            rj.validateForAdd();
                            repetitiveJobs.add(rj);
                        }
                        js.submitRepetitiveJob(repetitiveJobs);
                        break;
                    case "UPDATE":
                        js.updateAdminStatusForSchemaJob(schemaIdList, status, className);
                        break;
                    case "UPDATE_COMMISION_STATUS":
                        js.updateJobsCommisionStatusForSchema(schemaIdList, status.booleanValue(), className);
                        break;
                    case "DELETE":
                        js.deleteSchemaJob(schemaIdList, className);
                        break;
                    case "UPDATE_REPETITION":
                        js.updateSchemaJobRepetition(schemaIdList, className, repetitionName);
                        break;
                    default:
                        break;
                }
            }
        }
        finally
        {
            DomainThreadLocal.unset();
            SASThreadLocal.setThreadLocal(oldObject);
        }
    }

    public static void checkAndUpdateAppJobs(long sqid,long schemaID,Integer isCommisionStatus) throws Exception
    {
        try
        {
            DomainThreadLocal.setUseDomain();
            if(isAppXmlPresent && SASPreProcessor.isProduction && JobService.isInProductionClientMode)
            {
                // Queue ids come from the signup thread local, not from jobs.xml. They are copied
                // into a new list before use.
                List<Long> queueIDs = new ArrayList(SignupThreadLocal.getQueueIds());
                for(Long queueId:queueIDs){
                    ProxyFactory.getInstance().getIJobScheduler(queueId).updateJobsStatusForAccount(sqid, schemaID, isCommisionStatus);
                }
                String msg = "Jobs were enabled for user :"+sqid;
                LOGGER.log(Level.INFO, msg);
            }
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }
    public static void checkAndDeleteAppRepetition(long sqid,long schemaID) throws Exception
    {
        try
        {
            DomainThreadLocal.setUseDomain();
            if(isAppXmlPresent && SASPreProcessor.isProduction && JobService.isInProductionClientMode)
            {
                List<Long> queueIDs = new ArrayList();
                IClient client = ProxyFactory.getInstance().getIClient();
                Iterator it = getQueueIterator();
                while(it.hasNext())
                {
                    String queueName = (String)it.next();
                    // Only queues that declare user-level repetitions in jobs.xml are included, so
                    // their ids are fetched from the server.
                    if(appScheduleScanner.getUserCalendarRepetition(queueName).size() == 0 && appScheduleScanner.getUserPeriodicRepetition(queueName).size() == 0)
                    {
                        continue;
                    }
                    Long queueID = client.getQueueIDFromServer(queueName);
                    queueIDs.add(queueID);
                }
                // Called even when the list is empty, for example when no queue has user
                // repetitions.
                ProxyFactory.getInstance().getIRepetitionConfig().deleteSchedulesForAccount(sqid, queueIDs, schemaID);
                String msg = "User repetitions were deleted for user :"+sqid;
                LOGGER.log(Level.INFO, msg);
            }
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }

    public static void checkAndDeleteAppJobs(long sqid,long schemaID) throws Exception
    {
        try
        {
            DomainThreadLocal.setUseDomain();
            if(isAppXmlPresent && SASPreProcessor.isProduction && JobService.isInProductionClientMode)
            {
                // Queue ids come from the signup thread local. One delete covers all of them.
                List<Long> queueIDs = new ArrayList(SignupThreadLocal.getQueueIds());
                ProxyFactory.getInstance().getIJobScheduler().deleteJobsForAccount(sqid, queueIDs, schemaID);
                String msg = "Jobs were deleted for user :"+sqid;
                LOGGER.log(Level.INFO, msg);
            }
        }
        finally
        {
            DomainThreadLocal.unset();
        }
    }
    
    public static void updateJobsCommisionStatusForCurrentUser(Integer commisionStatus) throws Exception
    {
        long userID = SASThreadLocal.getUserId();
        long schemaID = SASThreadLocal.getCustomerId();
        // The current user id is passed as the sqid, so the update targets that account rather
        // than the whole schema.
        updateAppJobs(userID,schemaID,commisionStatus);
    }
}
