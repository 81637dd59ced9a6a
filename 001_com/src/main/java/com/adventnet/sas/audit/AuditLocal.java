/*
 * Audit operations obtained through APIFactory.getAuditLocal and implemented by AuditBean.
 * AuditBean stores them as rows in the GridServerAudit and GridApplicationAudit tables, except for
 * the log methods.
 */
package com.adventnet.sas.audit;

public interface AuditLocal
{
    /**
     * The boolean methods report whether the audit was stored; the void methods give the caller no
     * sign of failure.
     */
    public boolean audit(String desc);
    public boolean audit( String description ,String affectedNode);
    public boolean audit( String description ,String affectedNode,long time);
    public boolean audit(String desc, String affectedNode, String type);
    public void auditProvisioning(String affectedNode, String componentProvisioned, boolean isSuccessful, String description);
    public void auditClusterProvisioning(String publicIP , String masterIP , String slaveIP , String componentProvisioned, boolean isSuccessful, String description);
    public void auditClusterProvisioning(String publicIP , String masterIP , String slaveIP , String componentProvisioned, boolean isSuccessful, String description, String affectedNode);
    public void auditFailure(String affectedNode, String failedComponent);
    public void auditFailure(String affectedNode, String desc, String failedComponent);
    public void auditClusterFailure(String publicIP , String masterIP , String slaveIP, String affectedNode, String component);
    public void auditWebTransaction(String transactionStatus, String url, Long schemaName);
    public void auditSASMonitoringFailure(String affectedNode, String componentMonitored, String description);
    /**
     * Returns false both when application audit is disabled by configuration and when storing
     * fails.
     */
    public boolean appAudit(String desc,String type, String subType, Long userID, String storename);
    /**
     * The three log methods write only to the logger, never to a table.
     */
    public void log(String description, String affectedNode,String type);
    public void logFailure(String affectedNode, String description,String failedComponent);
    public void logProvisioning(String affectedNode, String component,boolean isSuccessful,String description);
}
