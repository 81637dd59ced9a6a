/*
 * Writes structured log records, passed as maps, through java.util.logging, with one logger per
 * log type. A single shared instance is created when the class loads, from a class name read from
 * configuration with this class as the default, so a configured subclass can replace log. The
 * string constants are the keys callers put into those maps.
 */
package com.zoho.scheduler;

import com.zoho.conf.Configuration;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for handling the Logs in TaskEngine.
 *
 */
public class TELogger {

    public static final String MESSAGE = "message";
    public static final String EXCEPTION = "exception";
    public static final String JOB_ID = "job_id";
    public static final String QUEUE_ID = "queue_id";
    public static final String EXECUTION_TIME = "execution_time";
    public static final String DISPATCH_DELAY = "dispatch_delay_in_mins";
    public static final String ENQUEUED_SESSION = "categoryName_categoryId_ip_sessionId";
    public static final String EXECUTION_STATUS = "status";
    public static final String START_TIME = "start_time";
    public static final String FINISH_TIME = "finish_time";

    public static final String REQUEST_FROM = "requestfrom";
    public static final String METHOD_NAME = "method";
    public static final String REQUEST_PARAMS = "request_params";
    public static final String SERVLET_NAME = "servlet_name";
    private static TELogger telogs = null;

    public enum LogType {
        jobtracker,
        activitylogger,
        adminservlet
    }
    
    static {
      // If the configured class cannot be loaded or instantiated, the failure is logged and
      // getLogger returns null.
      String className = Configuration.getString("com.zoho.scheduler.Logger", "com.zoho.scheduler.TELogger") ;
        try {
            telogs = (TELogger)Class.forName(className).newInstance();
        } catch (Exception ex) {
            Logger.getLogger(TELogger.class.getName()).log(Level.INFO,"Exception occured while initialising TELogger");
        }
    }
    
    public static TELogger getLogger()
    {
        return telogs;
    } 
    
    /**
     * Logs the map's toString at INFO to the logger named by the package prefix plus the type, for
     * example the jobtracker type used for dispatch records.
     */
    public void log(String type, Map message) throws Exception 
    {
        Logger.getLogger("com.zoho.scheduler." + type).info(message.toString());
    }
}
