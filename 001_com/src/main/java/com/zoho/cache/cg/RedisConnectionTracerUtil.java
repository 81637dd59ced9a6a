/*
 * Tracks Redis connection failures for each pool and controls connection tracing. At startup the
 * database row for this server and context decides whether tracing stays on.
 * handleRedisConnectionIssue counts errors per pool in a 10-minute window. It raises an MI event
 * on a pool's first error and afterwards at most about once a minute, and on the first error it
 * may dump traces and threads and send mail. The remaining public methods pass straight through to
 * RedisConnectionTracer.
 */
package com.zoho.cache.cg;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.audit.ConnectionAuditHandler;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.container.ThreadInformation;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RedisConnectionTracerUtil {

    private static final boolean REDIS_CONN_EXHAUST_SEND_MAIL = Configuration.getBoolean("com.zoho.sas.redis.connection.sendemail", true); //Redis connection trace mail sending flag
    private static final boolean CHECK_INTERMITTENT_SUCCESS = Configuration.getBoolean("com.zoho.sas.redis.connection.check.intermittent.success", false); //check for intermittent success flag
    private static final Logger LOGGER = Logger.getLogger(RedisConnectionTracerUtil.class.getName());

    public static void addNewAppServerEntryInRCT(long appServerId) {
        try {
            Persistence pers = SASPersistenceUtil.getPersistence();
            String context = Configuration.getString("app.context");
            Criteria criteria = new Criteria(Column.getColumn("RedisConnectionTracing", "APPLICATIONSERVERID"), appServerId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RedisConnectionTracing", "CONTEXT"), context, QueryConstants.EQUAL));
            // The row is matched on both the app server id and the app context, so one server can
            // hold a separate row per context.
            DataObject obj = pers.get("RedisConnectionTracing", criteria);
            if (obj.isEmpty()) {
                LOGGER.log(Level.INFO, "RCT dataobject is empty.So insert a new row");
                Row row = new Row("RedisConnectionTracing");
                row.set("APPLICATIONSERVERID", appServerId);
                row.set("RCTSTATUS", 0);
                row.set("CONTEXT", context);
                obj.addRow(row);
                pers.add(obj);
            }
            // The status is the third value of the row. A newly inserted row carries 0, so tracing
            // is disabled for a server seen for the first time.
            List<String> list = obj.getRow("RedisConnectionTracing").getValues();
            if (Integer.parseInt(String.valueOf(list.get(2))) == 0) {
                RedisConnectionTracer.disableTracing();
            }
            LOGGER.log(Level.INFO, "RCT Status updated in memory for appServerId : {0} context : {1}", new Object[]{appServerId, context});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while setting Redis Tracing. Ex : ", e);
            // Any failure, including a database error, leaves tracing disabled.
            RedisConnectionTracer.disableTracing();
        }
    }

    static void handleRedisConnectionIssue(String poolName, boolean connExhaust) {
        // computeIfAbsent gives each pool a single shared ErrorDetail, even when threads report
        // errors at the same time.
        RedisConnectionTracer.ErrorDetail detail = RedisConnectionTracer.errorMap.computeIfAbsent(poolName, k -> new RedisConnectionTracer.ErrorDetail());
        String cip = CacheUtil.poolNameVSIp.get(poolName);
        long currentTimeMillis = System.currentTimeMillis();

        // Reset error count after 10 minutes
        long prevErrorTime = detail.prevErrorTime.get();
        if (prevErrorTime + TimeUnit.MINUTES.toMillis(10) < currentTimeMillis) {
            // compareAndSet lets only one thread restart the window and reset the count. Threads
            // that lose the race keep counting into the new window.
            if (detail.prevErrorTime.compareAndSet(prevErrorTime, currentTimeMillis)) {
                LOGGER.log(Level.INFO, "Resetting the redis connection issue error count for pool : {0}, cip : {1}, ErrCount : {2} ", new Object[]{poolName, cip, detail.errCount.get()});
                detail.errCount.set(0L);
            }
        }

        // The count includes this error, so a value of 1 means the first error since the window
        // was reset.
        long errCount = detail.errCount.incrementAndGet();
        // On the first error, or when CHECK_INTERMITTENT_SUCCESS is enabled and no connection error is flagged yet,
        // raise an MI event and dump the connection traces.
        if (errCount == 1 || (CHECK_INTERMITTENT_SUCCESS && !detail.connectionError.get())) {
            // The event time is set here so that the per-minute throttle in the else branch counts
            // from this first event.
            detail.connectionError.set(true);
            detail.prevEventTime.set(currentTimeMillis);
            RedisConnectionTracer.raiseMIEvent(poolName, cip, true);
            if (RedisConnectionTracer.isRedisConnTracingEnabled()) {
                String trace = RedisConnectionTracer.getTrace(poolName, false).toString();
                LOGGER.severe("Dumping Redis Connection traces ...");
                LOGGER.severe(trace);
                if (connExhaust) {
                    // A thread dump and mail are produced only when the pool was exhausted and
                    // tracing is enabled. A failure to send mail is logged and not rethrown.
                    ThreadInformation.takeThreadDump();
                    if (REDIS_CONN_EXHAUST_SEND_MAIL) {
                        try {
                            LOGGER.log(Level.INFO, "Sending redis connection exhaust mail for pool : {0}, cip : {1}, ErrCount : {2}", new Object[]{poolName, cip, errCount});
                            sendMail(poolName, trace);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred while sending redis connection trace Mail. Ex : ", e);
                        }
                    }
                }
            }
        } else { // log redis connection issue
            long prevEventTime = detail.prevEventTime.get();
            // For example, with the last event at T, an error at T+30s only counts, one at T+2min
            // raises an event without the log flag, and one at T+4min raises it with the flag,
            // since more than 3 minutes have passed.
            if (prevEventTime + TimeUnit.MINUTES.toMillis(1) < currentTimeMillis) { // raise MI Events at an interval of one minute
                boolean isEventLogRequired = (System.currentTimeMillis() - prevEventTime) > TimeUnit.MINUTES.toMillis(3);
                // Only the thread whose compareAndSet succeeds raises the event. The count is
                // still logged by every thread that passed the time check.
                if (detail.prevEventTime.compareAndSet(prevEventTime, currentTimeMillis)) {
                    RedisConnectionTracer.raiseMIEvent(poolName, cip, isEventLogRequired);
                }
                LOGGER.log(Level.INFO, "Redis connection issue errcount for pool : {0}, cip : {1}, ErrCount : {2}", new Object[]{poolName, cip, errCount});
            }
        }
    }

    private static void sendMail(String pooName, String trace) throws Exception {
        // The mail body lists the sending server and its group when set, then the Redis IP, its
        // category, the pool name and the trace.
        String localIP = GridService.USERNAME + "@" + APIFactory.getGridRemote().getLocalServerAddress();
        StringBuilder sb = new StringBuilder();
        sb.append("Application Server: ").append(localIP).append("\n");
        if (GridService.appServerGroupName != null) {
            sb.append("Group name : ").append(GridService.appServerGroupName).append("\n");
        }
        String redisIp = CacheUtil.poolNameVSIp.get(pooName);
        sb.append("Redis IP   : ").append(redisIp).append("\n")
                .append("Category : ").append(RedisConnectionTracer.getCategory(redisIp)).append("\n")
                .append("Pool Name : ").append(pooName).append("\n\n").append(trace);
        String message = sb.toString();
        String subject = "Redis Connections Exhausted for Pool : " + pooName;
        // && binds before ||, so either address being non-empty sends to the non-empty ones joined.
        if (!Objects.isNull(ConnectionAuditHandler.zohoMailID) && !ConnectionAuditHandler.zohoMailID.isEmpty() || !Objects.isNull(ConnectionAuditHandler.zorroMailID) && !ConnectionAuditHandler.zorroMailID.isEmpty()) {
            // Null or empty addresses are filtered out so that only usable recipients are joined
            // with commas.
            String toAddresses = Stream.of(ConnectionAuditHandler.zohoMailID, ConnectionAuditHandler.zorroMailID).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining(","));
            AuditMonitorTask.sendPlainTextMail(message, subject, toAddresses, ConnectionAuditHandler.fromZohoMailID);
        } else {
            LOGGER.log(Level.INFO, "Mail sending failed for subject \"{0}\". Both zohoMailID \"{1}\" and zorroMailID \"{2}\" is null or empty. Please check and configure.", new Object[]{subject, ConnectionAuditHandler.zohoMailID, ConnectionAuditHandler.zorroMailID});
        }
    }

    public static String getTrace() {
        return RedisConnectionTracer.getTrace();
    }
    
    public static void disableTracing(){
        RedisConnectionTracer.disableTracing();
    }
    
    public static void enableTracing(){
        RedisConnectionTracer.enableTracing();
    }
    
    public static String getRedisConnStats(){
        return RedisConnectionTracer.getRedisConnStats();
    }
}
