/*
 * Gathers per-user request statistics off the caller's thread. addUserDetails puts each stat map
 * on a blocking queue, and one background thread started from the static block takes the maps in
 * order and updates four static maps keyed by user name. Those maps hold the first time a user was
 * seen, the last access time, and a count for each HTTP status code not in the ignored list. Under
 * keys such as u1_sb_500 they also hold a list of "time=url" strings. A timer task prunes users
 * whose last access is more than six minutes old; it first runs six hours after class load and
 * then every six hours.
 */
package com.adventnet.sas.util;

import com.zoho.conf.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserDetailsUtil {

    /**
     * Value is a Long from System.currentTimeMillis, set only the first time a stat for that user
     * is processed.
     */
    public static ConcurrentHashMap userNameVsLoginTime = new ConcurrentHashMap();
    public static ConcurrentHashMap userNameVsLastAccessedTime = new ConcurrentHashMap();
    /**
     * Maps a user name to a Properties whose keys are Integer status codes and whose values are
     * Integer counts.
     */
    public static ConcurrentHashMap userNameVsErrors = new ConcurrentHashMap();
    /**
     * Keys join the user name, "_sb_" and the status code; removeOldEntries relies on that prefix
     * to find and drop a user's lists.
     */
    public static ConcurrentHashMap userName_ErrorVsDetails = new ConcurrentHashMap();
    private static LinkedBlockingQueue queue = new LinkedBlockingQueue();

    public static List ignoredHttpCodes;
    public static boolean processHttpErrorStats;
    private static final Logger LOGGER = Logger.getLogger(UserDetailsUtil.class.getName());
    private static int resultCount = 10;
    private static Timer timer;

    static {
        // Entries are compared as strings against the status code's decimal text, so each entry
        // must match that text exactly; by default 200 and 304 are not counted.
        ignoredHttpCodes = Arrays.asList(Configuration.getString("com.zoho.sas.ignoredhttperrcodes", "200,304").split(","));
        // Error counting is on unless the disable flag is set.
        processHttpErrorStats = ! Configuration.getBoolean("com.zoho.sas.disable.httperrstat");
        UserDetailsUtil.timer = new Timer("StatsProcessingThread");
        resultCount = Configuration.getInteger("com.zoho.sas.threadlocalstats.resultcount", 10);
        long six_hours = 6*60*60*1000L;
        // six_hours is 21,600,000 ms and serves as both the first delay and the period.
        UserDetailsUtil.timer.schedule(new UserStatsRemover(), six_hours, six_hours);
        initUserDetailsStatsProcessing();
    }

    private static void initUserDetailsStatsProcessing() {
        try {
            Thread processingThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            // take blocks until a stat arrives; the catch sits inside the loop, so
                            // a failure on one stat is logged and the loop moves on to the next.
                            Object userStat = queue.take();
                            processUserDetails(userStat);

                        } 
                        catch (Exception e) {
                            e.printStackTrace();
                            LOGGER.log(Level.INFO, "Exception in User Stats processing Thread. Thread may have stopped");//No I18N
                        }
                    }
                }
            });
            processingThread.start();
        } catch (Exception ee) {
            LOGGER.info("Exception initializing  User Stats processing Thread");//No I18N
            ee.printStackTrace();
        }
    }
    
    public static void addUserDetails(Map userStat) {
        try {
            // This queue has no capacity bound, so put does not wait for space, and callers return
            // before their stat is processed.
            queue.put(userStat);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Problem adding user stats to userDetails queue" + e.getMessage());//No I18N
        }
    }
    
    /**
     * Expects the keys NAME (String), STATUSCODE (Integer, may be absent), ERRORTIME and ERRORURL;
     * a null argument is ignored.
     */
    private static void processUserDetails(Object userStatArg) {
        if (userStatArg != null) {
            Map userStat = (Map) userStatArg;
            String userName = (String) userStat.get("NAME");//No I18N
            if (userNameVsLoginTime.get(userName) == null) {
                userNameVsLoginTime.put(userName, System.currentTimeMillis());
            }
            if (userNameVsErrors.get(userName) == null) {
                userNameVsErrors.put(userName, new Properties());
            }
            // Updated on every stat, whether its code is counted or not, so the pruner sees all
            // activity.
            userNameVsLastAccessedTime.put(userName, System.currentTimeMillis());
            if (processHttpErrorStats) {
                Integer statusCode = (Integer) userStat.get("STATUSCODE");//No I18N
                // A null status code, or one in the ignored list, leaves only the times updated.
                if (statusCode != null && ignoredHttpCodes.indexOf("" + statusCode) == -1) {//No I18N
                    Properties ref = (Properties) userNameVsErrors.get(userName);
                    if (ref == null) {
                        ref = new Properties();
                        userNameVsErrors.put(userName, ref);
                    }
                    Object statusCodeVsCount = ref.get(statusCode); 
                    // Example: a user's first 500 stores 1; the next 500 reads 1 and stores 2.
                    int count = 1;
                    if (statusCodeVsCount != null) {
                        count = ((Integer) statusCodeVsCount).intValue();
                        count++;
                    }
                    ref.put(statusCode, count);
                    String key = userName + "_sb_" + statusCode;
                    Object userErrorProps = userName_ErrorVsDetails.get(key);
                    if (userErrorProps == null) {
                        // Lists start small and keep growing until the user is pruned or all
                        // entries are cleared.
                        userErrorProps = new ArrayList(5);
                        userName_ErrorVsDetails.put(key, userErrorProps);
                    }
                    ((List) userErrorProps).add(userStat.get("ERRORTIME") + "=" + userStat.get("ERRORURL"));//No I18N
                }
            }
        }
    }

    private static void removeOldEntries() throws Exception {
        long currentTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "Removing Old User Stats Entries @ " + new Date(currentTime));//No I18N
        // The cutoff is 360,000 ms before now: a user last seen 400,000 ms ago is removed, and one
        // seen 300,000 ms ago is kept.
        long allowedTime = currentTime - (6 * 60 * 1000L);
        // ConcurrentHashMap enumerations are weakly consistent, so removing keys during this loop
        // does not throw.
        Enumeration enu = userNameVsLastAccessedTime.keys();
        while (enu.hasMoreElements()) {
            Object key = enu.nextElement();
            Object value = userNameVsLastAccessedTime.get(key);
            // Reads the stored Long back through its text form.
            long val = Long.parseLong("" + value);
            if (val < allowedTime) {
                userNameVsLoginTime.remove(key);
                userNameVsLastAccessedTime.remove(key);
                userNameVsErrors.remove(key);
                // Each pruned user triggers a scan of every detail key for that user's prefix.
                Enumeration enume = userName_ErrorVsDetails.keys();
                while (enume.hasMoreElements()) {
                    Object keym = enume.nextElement();
                    if (((String) keym).startsWith(key + "_sb_")) {//No I18N
                        userName_ErrorVsDetails.remove(keym);
                    }
                }
            }
        }
    }

    public static void clearAllEntries() {
        LOGGER.log(Level.INFO, "Removing all Entries");//No I18N
        // Replaces each map with a new empty one; the queue and any stats still waiting in it are
        // left as they are.
        userNameVsLoginTime = new ConcurrentHashMap();
        userNameVsLastAccessedTime = new ConcurrentHashMap();
        userNameVsErrors = new ConcurrentHashMap();
        userName_ErrorVsDetails = new ConcurrentHashMap();
    }

    /**
     * Catches and logs failures from removeOldEntries, because an exception escaping a TimerTask
     * ends the Timer's thread and cancels later runs.
     */
    private static class UserStatsRemover extends TimerTask {

        @Override
        public void run() {
            try {
                removeOldEntries();
            } catch (Exception excp) {
                LOGGER.log(Level.INFO, "Exception when removing old user stats", excp);//No I18N
            }
        }
    }

}
