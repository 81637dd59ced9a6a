/*
 * Reads a validated scheduler XML file and sorts its thread pools, repetition schedules, jobs and
 * listeners into one holder per queue name, kept in queueVsSchTask. scan parses the file, then
 * visitDocument walks the root's child elements in document order. Each element goes to a visitor
 * that copies its attributes into a map under fixed upper-case keys and stores the result through
 * a put method. Elements that name no thread pool go to defaultQueue, so a default pool must be
 * declared before the first repetition or job. Afterwards the synchronized getters hand out copies
 * of those lists, and three of them stamp fresh task ids on the stored job maps.
 */
package com.zoho.scheduler;

import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.sas.common.DTDEntityResolver;
import com.zoho.conf.Configuration;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ScheduleScanner {

    private static final Logger LOGGER = Logger.getLogger(ScheduleScanner.class.getName());

    /**
     * Maps each queue name to its holder. It is filled while visiting, and also by any getter that
     * asks for an unknown name, because getScheduleHolder creates holders on demand.
     */
    Map<String, ScheduleHolder> queueVsSchTask = new HashMap<>();

    /**
     * Listener class names this scanner has already passed to JobWrapper.addListener, so a
     * repeated Listener element registers its class only once.
     */
    Set<String> listeners = new HashSet<>();
    /**
     * Name of the pool whose ThreadPool element carried isdefault="true". It stays null until
     * then, and while it is null every repetition or job element makes checkDefaultQueueAdded
     * throw.
     */
    String defaultQueue=null;
    
    /**
     * Parsed DOM set by scan and read by visitDocument, so visitDocument needs a prior scan.
     */
    Document document;
    /**
     * Parses the file at url with DTD validation, then visits it. The stream is closed before the
     * visit starts, since the visit only needs the in-memory DOM.
     */
    public void scan(URL url) throws Exception {
        try (InputStream inputStream = url.openStream()) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // With validation on, the parser checks the file against the DTD it resolves and reports
        // problems to the handler set below.
        documentBuilderFactory.setValidating(true);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        documentBuilder.setErrorHandler(new MetaDataErrorHandler());
        // The DTD path is built from the app.home setting, so a home of /opt/app gives
        // /opt/app/conf/Scheduler/schedule.dtd. That file is given to the resolver the parser
        // consults for external entities.
        String dtdFile = Configuration.getString("app.home")+"/conf/Scheduler/" + "schedule.dtd";
        DTDEntityResolver dtdResolver = new DTDEntityResolver(dtdFile);        
        documentBuilder.setEntityResolver(dtdResolver);
        document = documentBuilder.parse(new InputSource(inputStream));
        }
        visitDocument();
    }
    /**
     * Moves a holder from oldQueueName to newQueueName with all its repetitions and jobs, and
     * throws if the old name is unknown. Renaming a default "main" to "bulk" leaves defaultQueue
     * as "bulk" and the key "main" gone. If newQueueName already had a holder, put replaces it.
     */
    void renameQueue( String oldQueueName, String newQueueName) throws Exception
    {
        ScheduleHolder sh = queueVsSchTask.remove(oldQueueName);
        if(sh== null)
            throw new Exception("There is no queue with name [ "+oldQueueName+" ]. So it cannot be renamed");
        if(oldQueueName.equals(defaultQueue))
           defaultQueue =newQueueName;
        // A holder created only by a lookup, or by a job naming an undeclared pool, has no Queue,
        // so QUEUE_NAME is rewritten only when a Queue exists.
        if(sh.queue != null)
            sh.queue.valueStore.set("QUEUE_NAME", newQueueName);
        queueVsSchTask.put(newQueueName,sh);
    }
    /**
     * Returns the map's own key view, not a copy, so it reflects later renames and any holders the
     * getters create on demand.
     */
    public Set<String> getQueueSet() throws Exception{
        return queueVsSchTask.keySet();
    }
    /**
     * Fetches the holder, or creates and stores an empty one when it is missing. Any getter called
     * with an unknown name therefore adds that name to queueVsSchTask and returns empty results.
     */
    private ScheduleHolder getScheduleHolder( String queueName) throws Exception{
        ScheduleHolder sh = queueVsSchTask.get(queueName);
        if(sh== null){
            sh= new ScheduleHolder();
            queueVsSchTask.put(queueName, sh);
        }
        return sh;
    }

    /**
     * Returns null for a name that no ThreadPool element declared, because the holder made here
     * has no queue.
     */
    public synchronized Queue getQueue(String queueName) throws Exception{
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        return sh.queue;
    }
    /**
     * Common schedules are those whose is-common attribute was absent or true. The list is a fresh
     * copy, so callers can change it without touching the holder.
     */
    public synchronized List<PeriodicRepetition> getCommonPeriodicRepetition(String queueName) throws Exception {
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        return new ArrayList<>(sh.periodicList);
    }

    /**
     * User schedules are the periodic repetitions whose is-common value was anything other than
     * true. The result is a copy as above.
     */
    public synchronized List<PeriodicRepetition> getUserPeriodicRepetition(String queueName) throws Exception {
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        return new ArrayList<>(sh.unCommonPeriodicList);
    }

    /**
     * Calendar counterpart of getCommonPeriodicRepetition, returning a copy of the common calendar
     * list.
     */
    public synchronized List<CalendarRepetition> getCommonCalendarRepetition(String queueName) throws Exception {
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        return new ArrayList<>(sh.calendarList);
    }

    /**
     * Calendar repetitions marked is-common other than true, returned as a copy.
     */
    public synchronized List<CalendarRepetition> getUserCalendarRepetition(String queueName) throws Exception {
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        return new ArrayList<>(sh.unCommonCalendarList);
    }

    /**
     * Builds one RepetitiveJob per non-schema job map, giving each a JOB_ID drawn in list order
     * from the TASKID sequence. Only the list is copied, not the maps, so each id is written into
     * the holder's stored map. A second call replaces those ids with newly drawn ones.
     */
    public synchronized List<RepetitiveJob> getRepetitiveJobs(String queueName) throws Exception {
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        List<Map> list = new ArrayList<>(sh.periodicJobs);
        List<RepetitiveJob> repetitiveJobs = new ArrayList<>();
        // Runs before the TASKID generator is read in the loop below.
        SequenceGeneratorRepository.initGeneratorValues("Scheduler"); // No I18N
        for(Map map : list){
            Long id = (Long) SequenceGeneratorRepository.get("TASKID").nextValue();   // No I18N
            map.put("JOB_ID", id);  // No I18N
            RepetitiveJob job = new RepetitiveJob(map);
            repetitiveJobs.add(job);
        }
        return repetitiveJobs;
    }

    /**
     * Returns the same jobs as getRepetitiveJobs but draws no ids. Each map carries whatever
     * JOB_ID an earlier getRepetitiveJobs call wrote into it, or none if there was no such call.
     */
    public synchronized List<RepetitiveJob> getRepetitiveJobList(String queueName) throws Exception {
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        List<Map> list = new ArrayList<>(sh.periodicJobs);
        List<RepetitiveJob> repetitiveJobs = new ArrayList<>();
        for(Map map : list){
            RepetitiveJob job = new RepetitiveJob(map);
            repetitiveJobs.add(job);
        }
        return repetitiveJobs;
    }

    /**
     * Works like getRepetitiveJobs but for RepetitiveJob elements with schema-job="true", which
     * the visitor keeps in a separate list. Ids are again written into the stored maps.
     */
    public synchronized List<RepetitiveJob> getSchemaJobs(String queueName) throws Exception {
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        List<Map> list = new ArrayList<>(sh.schemaJobs);
        List<RepetitiveJob> schemaJobs = new ArrayList<>();
        SequenceGeneratorRepository.initGeneratorValues("Scheduler"); // No I18N
        for(Map map : list){
            Long id = (Long) SequenceGeneratorRepository.get("TASKID").nextValue();   // No I18N
            map.put("JOB_ID", id);  // No I18N
            RepetitiveJob job = new RepetitiveJob(map);
            schemaJobs.add(job);
        }
        return schemaJobs;
    }

    /**
     * Turns each OneTimeJob map into a OneTimeJob with a freshly drawn JOB_ID, written into the
     * stored map just as in getRepetitiveJobs.
     */
    public synchronized List<OneTimeJob> getOneTimeJobs(String queueName) throws Exception{
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        List<Map> list = new ArrayList<>(sh.oneTimeJobs);
        List<OneTimeJob> oneTimeJobs = new ArrayList<>();
        SequenceGeneratorRepository.initGeneratorValues("Scheduler"); // No I18N
        for(Map map : list){
            Long id = (Long) SequenceGeneratorRepository.get("TASKID").nextValue();   // No I18N
            map.put("JOB_ID", id);  // No I18N
            OneTimeJob job = new OneTimeJob(map);
            oneTimeJobs.add(job);
        }
        return oneTimeJobs;
    }


    /**
     * Every put method follows one pattern: reject a null queue name, fetch or create the holder,
     * then append in document order. Names are not checked for duplicates, so two elements with
     * the same name both land in the list.
     */
    private void putPeriodicRepetition(String queueName, PeriodicRepetition pr) throws Exception {
        checkQueueName(queueName);
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        sh.periodicList.add(pr);
    }

    private void putUnCommonPeriodicRepetition(String queueName, PeriodicRepetition pr) throws Exception {
        checkQueueName(queueName);
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        sh.unCommonPeriodicList.add(pr);
    }

    private void putCalendarRepetition(String queueName, CalendarRepetition cr) throws Exception {
        checkQueueName(queueName);
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        sh.calendarList.add(cr);
    }

    private void putUnCommonCalendarRepetition(String queueName, CalendarRepetition cr) throws Exception {
        checkQueueName(queueName);
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        sh.unCommonCalendarList.add(cr);
    }

    private void putRepetitiveJob( String queueName,Map rj) throws Exception {
        checkQueueName(queueName);
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        sh.periodicJobs.add(rj);
    }

    private void putOneTimeJob(String queueName, Map otj) throws Exception {
        checkQueueName(queueName);
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        sh.oneTimeJobs.add(otj);
    }
    private void putSchemaJob(String queueName, Map rj) throws Exception {
        checkQueueName(queueName);
        ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
        sh.schemaJobs.add(rj);
    }
    /**
     * Only null is rejected. Any other name, including one that no ThreadPool element declared, is
     * accepted and gets a holder with no queue.
     */
    private void checkQueueName(String queueName) throws Exception
    {
        if(queueName == null) {       
            throw new Exception("Exception while parsing ");
        }
    }
    /**
     * Accepts only a root element named repetition-job. Any exception from the visit, such as a
     * NumberFormatException from a non-numeric attribute or a missing default pool, is wrapped in
     * an IllegalArgumentException with its cause kept. Holders filled before a failure stay in
     * queueVsSchTask.
     */
    public void visitDocument() {
        Element element = document.getDocumentElement();

        if (element != null && element.getTagName().equals("repetition-job")) {      // NO I18N
            try{
               visitElement_schedule_task(element);
            }
            catch(Exception mde){
                     throw new IllegalArgumentException(mde);
            }
        }else{
            throw new IllegalArgumentException("Unknown element :: "+ element.getTagName());
        }
    }

    /**
     * Visits the root's direct children in document order and skips non-element nodes and
     * unrecognised tags. Order matters: repetitions and jobs first check that a default pool
     * exists, so a ThreadPool with isdefault="true" must come before them. ThreadPool and Listener
     * elements are not checked.
     */
    void visitElement_schedule_task(Element element)throws Exception{
        NodeList nodes = element.getChildNodes();

        for(int i=0 ; i < nodes.getLength() ; i++ ){
            Node node = nodes.item(i);
            switch(node.getNodeType())
            {
                case Node.ELEMENT_NODE:
                {
                    Element elementNode = (Element)node;
                    if(elementNode.getTagName().equals("ThreadPool")){
                        visitElement_ThreadPoolName(elementNode);
                    } else if(elementNode.getTagName().equals("PeriodicRepetition")) {
                        checkDefaultQueueAdded();
                        visitElement_PeriodicRepetition(elementNode);
                    } else if(elementNode.getTagName().equals("CalendarRepetition")) {
                        checkDefaultQueueAdded();
                        visitElement_CalendarRepetition(elementNode);
                    } else if(elementNode.getTagName().equals("RepetitiveJob")){
                        checkDefaultQueueAdded();
                        visitElement_RepetitiveJob(elementNode);
                    } else if(elementNode.getTagName().equals("OneTimeJob")){
                    	checkDefaultQueueAdded();
                        visitElement_OneTimeJob(elementNode);
                    }else if(elementNode.getTagName().equals("Listener")){
                        visitElement_Listener(elementNode);
                    }
                    break;
                }                
            }
        }
    }
    private void checkDefaultQueueAdded() throws Exception
    {
      if(defaultQueue==null)
          throw new Exception("Specify default thread pool in xml");                    
    }

    /**
     * Reads one ThreadPool element into a Queue, collecting its attributes in any order. Numeric
     * attributes that are not given keep the defaults below, so a missing tolerance leaves 2000. A
     * name already in queueVsSchTask throws, including one an earlier job referenced through
     * thread-pool-name. An element without a name is parsed but then ignored.
     */
    void visitElement_ThreadPoolName(Element element)throws Exception{
        Map<String,Object> map = new HashMap<>();
        NamedNodeMap attrs = element.getAttributes();
        int i = 0;
        String queueName=null;
        boolean isDefault = false;
        
        int maxThreads = 0;
        int tolerance = 2000;//default tolerance is 2000
        int refreshCount = 3;
        int refreshTime = 30;
        Long delayNotification = 3600000L;
        Attr attr = null;
        while(i < attrs.getLength()) {
            attr = (Attr)attrs.item(i);
            if(attr.getName().equals("name")){
                queueName = attr.getValue();
                if(queueVsSchTask.containsKey(queueName))
                    throw new Exception("Thread pool name should not be same . Please change it ");
                map.put("QUEUE_NAME",queueName);
            }else if(attr.getName().equals("isdefault")){
                if(isDefault)
                    throw new Exception("There should be only one default queue in xml");
                // Only the literal true, in any case, makes the pool the default; any other value
                // leaves it an ordinary pool.
                isDefault = Boolean.parseBoolean(attr.getValue());
            }else if(attr.getName().equals("max-threads")) {
                maxThreads = Integer.valueOf(attr.getValue());
            }else if(attr.getName().equals("tolerance")) {
                tolerance = Integer.valueOf(attr.getValue());
            } else if(attr.getName().equals("refresh-time")) {
                refreshTime = Integer.valueOf(attr.getValue());
            } else if(attr.getName().equals("refresh-count")) {
                refreshCount = Integer.valueOf(attr.getValue());
            } else if(attr.getName().equals("delay-notification")) {
                delayNotification = Long.valueOf(attr.getValue());
            }
            i++ ;
        }
        if(queueName!= null) {
            if(isDefault)
                defaultQueue = queueName;
            map.put("MAXTHREADS", maxThreads);
            map.put("TOLERANCE", tolerance);
            map.put("REFRESH_COUNT", refreshCount);
            map.put("REFRESH_TIME", refreshTime);
            map.put("DELAY_NOTIFICATION", delayNotification);
            ScheduleHolder sh = getScheduleHolder(queueName); // No I18N
            Queue queue = new Queue(map);
            // The refresh interval is set to 30 after construction whatever the refresh-time
            // attribute says. refresh-time reaches the Queue only through REFRESH_TIME in the map.
            queue.setRefreshInterval(30);
            sh.queue = queue;
            // the monitor gets at least 3600000 as delay notification
            delayNotification=delayNotification<3600000L ? 3600000L : delayNotification;
            // Only this copy is raised; the Queue's map keeps the configured value. With
            // delay-notification="600000", DELAY_NOTIFICATION holds 600000 while 3600000 is sent
            // here. A value of 7200000 is sent unchanged.
            com.zoho.instrument.Configuration.addTEConf(queueName, delayNotification.intValue());
        }
   }

    /**
     * Reads a PeriodicRepetition element into a map and files it under thread-pool-name, or under
     * defaultQueue if that attribute is absent. is-common defaults to true, and any other value
     * puts the repetition in the user list. Numbers are parsed as they are met, so a malformed one
     * throws before anything is stored. Unknown attributes are ignored.
     */
    PeriodicRepetition visitElement_PeriodicRepetition(Element element) throws Exception{
        Map<String,Object> map = new HashMap<>();
        NamedNodeMap attrs = element.getAttributes();
        Attr attr = null;
        int i = 0;
        String qName=null;
        Boolean isCommon = true;
        while(i < attrs.getLength()) {
            attr = (Attr)attrs.item(i);
            if(attr.getName().equals("name")){                          // NO I18N
                map.put("SCHEDULE_NAME", attr.getValue());              // No I18N
            }else if(attr.getName().equals("time-period")){             // NO I18N
                map.put("TIME_PERIOD",Integer.valueOf(attr.getValue())); // No I18N
            }else if(attr.getName().equals("start-date")){              // NO I18N
                map.put("START_DATE", Long.parseLong(attr.getValue()));  // No I18N
            }else if(attr.getName().equals("end-date")){                // NO I18N
                map.put("END_DATE", Long.parseLong(attr.getValue()));          // No I18N
            }else if(attr.getName().equals("reschedule-policy")){       // NO I18N
                map.put("SCHEDULE_MODE",Integer.valueOf(attr.getValue()));     // No I18N
            } else if(attr.getName().equals("thread-pool-name")) {
                qName = attr.getValue();
            }else if(attr.getName().equals("is-common")) {
                isCommon = Boolean.valueOf(attr.getValue());
            }
            i++ ;
        }
        // IS_COMMON is stored in the map as well as choosing the list, so the repetition itself
        // carries the flag.
        map.put("IS_COMMON",isCommon);
        if(qName == null)
            qName = defaultQueue;
        PeriodicRepetition  periodic = new PeriodicRepetition(map);
        if(isCommon)
            putPeriodicRepetition(qName, periodic);
        else
            putUnCommonPeriodicRepetition(qName, periodic);
        return periodic;
    }

    /**
     * Follows the periodic visitor's pattern with calendar fields. WEEK is kept as a Long, TZ as
     * the raw string and USE_DATE_IN_REVERSE as a Boolean. Fields not given are absent from the
     * map rather than defaulted here.
     */
    CalendarRepetition visitElement_CalendarRepetition(Element element)throws Exception{
        Map<String,Object> map = new HashMap<>();
        NamedNodeMap attrs = element.getAttributes();
        Attr attr = null;
        int i = 0;
        String qName=null;
        Boolean isCommon = true;
        while(i < attrs.getLength())
        {
            attr = (Attr)attrs.item(i);
            if(attr.getName().equals("name")){                          // NO I18N
                map.put("SCHEDULE_NAME", attr.getValue());              // No I18N
            }else if(attr.getName().equals("repeat-frequency")){        // NO I18N
                map.put("REPEAT_FREQUENCY", Integer.parseInt(attr.getValue())); // No I18N
            }else if(attr.getName().equals("time-of-day")){             // NO I18N
                map.put("TIME_OF_DAY",Integer.valueOf(attr.getValue())); // No I18N
            }else if(attr.getName().equals("day-of-week")){             // NO I18N
                map.put("DAY_OF_WEEK",Integer.valueOf(attr.getValue())); // No I18N
            }else if(attr.getName().equals("week")){                    // NO I18N
                map.put("WEEK", Long.valueOf(attr.getValue()));         // No I18N
            }else if(attr.getName().equals("date-of-month")){           // NO I18N
                map.put("DATE_OF_MONTH", Integer.valueOf(attr.getValue())); // No I18N
            }else if(attr.getName().equals("month-of-year")){           // NO I18N
                map.put("MONTH_OF_YEAR",Integer.valueOf(attr.getValue()));  // No I18N
            }else if(attr.getName().equals("year-of-decade")){          // NO I18N
                map.put("YEAR_OF_DECADE",Integer.valueOf(attr.getValue()));    // No I18N
            }else if(attr.getName().equals("time-zone")){               // NO I18N
                map.put("TZ",attr.getValue());                          // No I18N
            }else if(attr.getName().equals("skip-frequency")){          // NO I18N
                map.put("SKIP_FREQUENCY", Integer.valueOf(attr.getValue()));  // No I18N
            }else if(attr.getName().equals("use-date-in-reverse")){     // NO I18N
                map.put("USE_DATE_IN_REVERSE", Boolean.valueOf(attr.getValue())); // No I18N
            }else if(attr.getName().equals("first-day-of-week")){       // NO I18N
                map.put("FIRST_DAY_OF_WEEK", Integer.valueOf(attr.getValue())); // No I18N
            }else if(attr.getName().equals("thread-pool-name")){ 
                qName = attr.getValue();
            }else if(attr.getName().equals("is-common")) {
                isCommon = Boolean.valueOf(attr.getValue());
            }                            
            i++ ;
        }

        map.put("IS_COMMON",isCommon);
        CalendarRepetition cr = new CalendarRepetition(map);
        if(qName == null)
           qName = defaultQueue;
        if(isCommon)
            putCalendarRepetition(qName, cr);
        else
           putUnCommonCalendarRepetition(qName, cr);
        return cr;
    }

    /**
     * Reads a RepetitiveJob element and keeps it as a raw map, so the getters can add JOB_ID
     * later. With schema-job="true" the map goes to the list served by getSchemaJobs. Otherwise it
     * goes to the list served by getRepetitiveJobs and getRepetitiveJobList. The repetition names
     * are copied as plain strings and not checked against declared repetitions.
     */
    Map visitElement_RepetitiveJob(Element element) throws Exception{
        Map<String,Object> map = new HashMap<>();
        String transactionTimeout = "0";     // No I18N
        String qName=null;
        boolean schema=false;
        NamedNodeMap attrs = element.getAttributes();
        Attr attr = null;
        int i = 0;
        while(i < attrs.getLength()) {
            attr = (Attr)attrs.item(i);
            if(attr.getName().equals("class-name")){                // NO I18N
                map.put("CLASS_NAME", attr.getValue());             // No I18N
            }
            else if(attr.getName().equals("transaction-timeout")){  // NO I18N
                transactionTimeout =  attr.getValue();              // No I18N
            }
            else if(attr.getName().equals("admin-status")){         // NO I18N
                map.put("ADMIN_STATUS", Boolean.valueOf(attr.getValue())); // No I18N
            }
            else if(attr.getName().equals("is-commisioned")){       // NO I18N
                map.put("IS_COMMISIONED", Boolean.valueOf(attr.getValue())); // No I18N
            }
            else if(attr.getName().equals("audit-flag")){           // NO I18N
                map.put("AUDIT_FLAG", Boolean.valueOf(attr.getValue())); // No I18N
            }
            else if(attr.getName().equals("repetition-name")){      // NO I18N
                map.put("SCHEDULE_NAME", attr.getValue());          // No I18N
            }else if(attr.getName().equals("retry-repetition-name")){   // NO I18N
                map.put("RETRY_SCHEDULE_NAME", attr.getValue());        // No I18N
            }else if(attr.getName().equals("thread-pool-name")){ 
                qName = attr.getValue();
            } else if(attr.getName().equals("schema-job")) {
                schema = Boolean.parseBoolean(attr.getValue());
            }
            i++ ;
        }
        // The timeout is held as a string and parsed only after the loop. A missing attribute
        // therefore yields 0 and a non-numeric one throws here. transaction-timeout="120" stores
        // the Integer 120 under TRANSACTION_TIME.
        map.put("TRANSACTION_TIME",Integer.valueOf(transactionTimeout));
        if(qName == null)
            qName = defaultQueue;
        if(!schema)
            putRepetitiveJob(qName, map);
        else
            putSchemaJob(qName, map);

        return map;
    }

    /**
     * Reads a OneTimeJob element into a raw map filed under its pool, on the repetitive-job
     * pattern. It adds SCHEDULED_TIME, parsed as a Long, and has no schema or schedule-name
     * attributes.
     */
    Map visitElement_OneTimeJob(Element element) throws Exception{
        Map<String,Object> map = new HashMap<>();
        NamedNodeMap attrs = element.getAttributes();
        Attr attr = null;
        String transactionTimeout = "0";                 // No I18N
        String qName=null;
        int i = 0;
        while(i < attrs.getLength()) {
            attr = (Attr)attrs.item(i);
            if(attr.getName().equals("class-name")){                      // NO I18N
                map.put("CLASS_NAME", attr.getValue());                   // No I18N
            }
            else if(attr.getName().equals("transaction-timeout")){        // NO I18N
                transactionTimeout = attr.getValue();                     // No I18N
            }
            else if(attr.getName().equals("scheduled-time")){             // NO I18N
                map.put("SCHEDULED_TIME", Long.valueOf(attr.getValue())); // No I18N
            }
            else if(attr.getName().equals("admin-status")){               // NO I18N
                map.put("ADMIN_STATUS", Boolean.valueOf(attr.getValue())); // No I18N
            }
            else if(attr.getName().equals("is-commisioned")){              // NO I18N
                map.put("IS_COMMISIONED", Boolean.valueOf(attr.getValue())); // No I18N
            }
            else if(attr.getName().equals("audit-flag")){                 // NO I18N
                map.put("AUDIT_FLAG", Boolean.valueOf(attr.getValue())); // No I18N
            }else if(attr.getName().equals("thread-pool-name")){ 
                qName = attr.getValue();
            }
            i++ ;
        }
        if(qName == null)
            qName =defaultQueue;

        // Parsed after the loop as for repetitive jobs, so an absent transaction-timeout gives 0.
        map.put("TRANSACTION_TIME", Integer.valueOf(transactionTimeout));
        putOneTimeJob(qName, map);
        return map;
    }
    /**
     * Registers each listener class once per scanner, and a repeated class name is only logged at
     * INFO. The name is recorded only after JobWrapper.addListener returns. If that call throws,
     * the name stays unrecorded and the exception reaches visitDocument.
     */
    void visitElement_Listener(Element element) throws Exception
    {        
        NamedNodeMap attrs = element.getAttributes();
        for(int i=0; i< attrs.getLength(); i++){
            Attr attr = (Attr)attrs.item(i);
            if(attr.getName().equals("class-name")){
                String className = attr.getValue();
                if(listeners.contains(className)){                    
                    String mes= "TaskEngine listener with class name ["+className+"] has already been registered";
                    LOGGER.log(Level.INFO, mes);                    
                }
                else{
                    JobWrapper.addListener(className);
                    listeners.add(className);
                }
            }
        }
    }
    /**
     * Per-queue bucket in which queue stays null until a ThreadPool element of that name is read.
     * Its lists hold items in document order, and jobs stay attribute maps until a getter builds
     * them. It is an inner class, so each holder belongs to one scanner instance.
     */
    class ScheduleHolder
    {
        Queue queue;
        List<PeriodicRepetition> periodicList  = new ArrayList<>(5);
        List<CalendarRepetition> calendarList = new ArrayList<>(5);
        List<PeriodicRepetition> unCommonPeriodicList  = new ArrayList<>(5);
        List<CalendarRepetition> unCommonCalendarList = new ArrayList<>(5);
        List<Map> periodicJobs = new ArrayList<>(5);
        List<Map> schemaJobs = new ArrayList<>(5);
        List<Map> oneTimeJobs = new ArrayList<>(5);
    }

}
