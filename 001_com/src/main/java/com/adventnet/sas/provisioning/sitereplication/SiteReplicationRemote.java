/*
 * Site-replication operations: provisioning the grid, updating grid-monitor status, reading the
 * replication state, starting the grid monitor on an IP, and handling an error code for a cluster.
 */
package com.adventnet.sas.provisioning.sitereplication;

import java.util.Hashtable;
import java.util.List;

public interface SiteReplicationRemote {

	public void provisionGrid() throws Exception;

	public void updateGridMonStatus(Long gvnID, int status, int errorCode, String publicIPForAudit) throws Exception;

	public Hashtable getSiteReplicationState() throws Exception;

	public void startGridMon(Long cid, String ipToExecute) throws Exception;

	public void checkAndStartGridMon(Long cid, String ipToExecute) throws Exception;

	public void handleErrorCondition(String ipToExecute, String masterGridMasterIP, Long cid, int errorCode, List types) throws Exception;
}
