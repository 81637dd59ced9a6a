/*
 * Helpers that build and throttle audit records. appendAudit fills one GridServerAudit row into a
 * DataObject supplied by the caller, stamping the time, the local server address with user, the
 * thread name and a per-thread sequence ID; the caller persists the DataObject. The sequence ID is
 * held in an inheritable thread-local that getSequence creates lazily and setSequence replaces or
 * clears, so audits written on one thread share an ID until it is reset. allowAudit counts audit
 * rows in a time window and, once the limit is passed, sends a notice mail and writes an audit
 * instead of permitting more.
 */
package com.adventnet.sas.audit;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.server.GridRemote;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Audit {
  public static final String APP_SERVER = "APPLICATION_SERVER";
  
  public static final String NODE = "NODE";
  
  public static final String CLUSTER_IP = "CLUSTER_IP";
  
  public static final String APP_SERVER_NODE = "APP_SERVER_NODE";
  
  public static final String EXCEPTION = "EXCEPTION";
  
  public static final String RECON_OK = "RECONNECTION_OK";
  
  public static final String CONN_LOST = "CONNECTION_LOST";
  
  public static final String RECON_FAIL = "RECONNECTION_FAIL";
  
  public static final String MONITORING = "Monitoring";
  
  public static final String AUDITTYPE_PRO = "Provisioning";
  
  private static final String MAIL_AUDIT_CONTENT = "Total audit count exceeds max audit count. So unable to send the audits ";
  
  private static final String MAIL_AUDIT_SUBJECT = "Unable to mail the audits";
  
  private static final long MAX_AUDITS = 500L;
  
  /**
   * InheritableThreadLocal, so threads started after a value is set begin with the parent thread's
   * sequence ID.
   */
  private static ThreadLocal threadLocal = new InheritableThreadLocal<>();
  
  private static final Logger LOGGER = Logger.getLogger(Audit.class.getName());
  
  public static void setSequence(Object sequence) {
    threadLocal.set(sequence);
  }
  
  /**
   * Returns the thread's current sequence ID. A new value is drawn from the persistence sequence
   * on first use, or after the ID was set to null.
   */
  public static Object getSequence() throws Exception {
    Object seq = threadLocal.get();
    if (seq == null)
      seq = initSequence(); 
    return seq;
  }
  
  public static Object initSequence() throws Exception {
    Object seq = SASPersistenceUtil.getNextSequenceValue();
    setSequence(seq);
    return seq;
  }
  
  public static void appendAudit(DataObject dObj, String type, String affectedNode, String description) throws Exception {
    int MAX_SIZE = 4000;
    String address = getLocalServerAddressAndUser();
    String threadName = Thread.currentThread().getName();
    Row row = new Row("GridServerAudit");
    Long time = new Long(System.currentTimeMillis());
    row.set("TIME", time);
    row.set("AUDITEDBY", address);
    row.set("AFFECTEDNODE", affectedNode);
    // A null or empty type is stored as "Uncategorized", and a null description is stored as an
    // empty string.
    type = (type == null || type.equals("")) ? "Uncategorized" : type;
    row.set("TYPE", type);
    description = (description == null) ? "" : description;
    int length = description.length();
    // Descriptions are cut to their first 4000 characters; for example, a 4500-character text
    // keeps characters 0 to 3999.
    if (length >= MAX_SIZE)
      description = description.substring(0, MAX_SIZE); 
    row.set("DESCRIPTION", description);
    row.set("SEQUENCEID", getSequence());
    row.set("THREADNAME", threadName);
    dObj.addRow(row);
  }
  
  static String getLocalServerAddressAndUser() throws Exception {
    GridRemote remote = APIFactory.getGridRemote();
    return GridService.USERNAME + "@" + remote.getLocalServerAddress();
  }
  
  /**
   * Returns true when the table holds at most 500 rows between startTime and endTime, so 500 rows
   * allow and 501 block. When blocking, it mails the notice, stores the current time under
   * timeKey, and writes the same notice as a server audit or an application audit depending on
   * tableName, then returns false.
   */
  public static boolean allowAudit(long startTime, long endTime, String tableName, String timeKey, String emailId) throws Exception {
    if (isTotalAuditGreaterThanMaxAudits(tableName, startTime, endTime)) {
      updateLastAuditDetails(timeKey, emailId, getMailContent(startTime, endTime));
      if ("GridServerAudit".equals(tableName)) {
        APIFactory.getAuditLocal().audit(getMailContent(startTime, endTime));
      } else {
        APIFactory.getAuditLocal().appAudit(getMailContent(startTime, endTime), "", "", Long.valueOf(0L), "");
      } 
      return false;
    } 
    return true;
  }
  
  private static void updateLastAuditDetails(String lastAuditTimeKey, String to, String mailContent) throws Exception {
    // The sender address comes from one configuration source, with the provisioning Configuration
    // value for the same key as its default.
    AuditMonitorTask.sendMail(mailContent, "Unable to mail the audits", to, com.zoho.conf.Configuration.getString("zoho-from-mail-id", Configuration.get("zoho-from-mail-id")));
    Configuration.set(lastAuditTimeKey, System.currentTimeMillis() + "");
    LOGGER.log(Level.INFO, "{0}. Current time updated in db and mail sent to {1}", new Object[] { "Total audit count exceeds max audit count. So unable to send the audits ", to });
  }
  
  private static String getMailContent(long startTime, long endTime) {
    // Both ends of the window are formatted in the JVM's default time zone.
    SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
    Date date = new Date();
    date.setTime(startTime);
    String dateStart = " for time between " + df.format(date);
    date.setTime(endTime);
    return "Total audit count exceeds max audit count. So unable to send the audits " + dateStart + " and " + df
      .format(date) + ". Visit GAC Audits tab to view the same.";
  }
  
  private static boolean isTotalAuditGreaterThanMaxAudits(String tableName, long startTime, long endTime) throws Exception {
    return (DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.audit.GetAuditRowsCount", new Object[] { tableName, 
              Long.valueOf(startTime), Long.valueOf(endTime)
              })).longValue() > 500L);
  }
}
