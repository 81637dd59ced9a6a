/*
 * Watches one Redis cluster, made of a master, a slave and an optional secondary slave behind a
 * public IP, and reacts when a node fails. The constructor loads the cluster's IPs, statuses and
 * type from the database. monitorCluster should be called after that. It takes a database lock,
 * checks for split brain, then checks the master, the slave and the secondary slave in that order.
 * The first failed node has its grid resources marked down, is audited and is passed to a deployer
 * proxy. The static maps hold per-cluster state shared by all instances: cross-DC replication
 * retry counts and failure-handling flags.
 */
package com.adventnet.sas.provisioning.cluster;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.audit.AuditLocal;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.GridResource;
import com.adventnet.sas.signup.ImportExportUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.RedisReplController;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.cache.redis.SasClusterOps;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisClusterMonitor
{
    private String redisAcc = Configuration.get("redis-instance");
    private Long clusterID;
    private String slaveIP;
    private String masterIP;
    private String publicIP;
    private long adminStatus;
    private long operStatus;
    private long maxMem;
    /**
     * First-column rows of the type query for this cluster; used for the audit label in
     * updateStatus and to pick the deployer in handleFailure.
     */
    private List type;
    /**
     * Stays null unless the secondary-slave query returns a row; null makes monitorCluster skip
     * the secondary-slave check.
     */
    private String secSlave = null;
    private static final Logger LOGGER = Logger.getLogger(RedisClusterMonitor.class.getName());
    /**
     * Consecutive failed cross-DC replication reconfigurations per cluster ID; set to 0 on
     * success, and a count of 10 or more makes monitorCluster throw before trying again.
     */
    private static Map<Long,Integer> crossDcReplRetry = new ConcurrentHashMap<>();
    /**
     * Per-cluster flag read in monitorCluster; a cluster with no entry counts as true.
     */
    public static Map<Long,Boolean> handlingFailure = new ConcurrentHashMap<>();
    public static Boolean crossDcReplEnabled = null;

    /**
     * Runs three queries keyed by rID: type, secondary slave, then the main row. If the main query
     * returns no row, clusterID and the IPs stay null and both statuses stay 0, so monitorCluster
     * returns false at its first check.
     */
    public RedisClusterMonitor(Long rID) throws Exception
    {
        String sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.RedisClusterMonitor.GetTypeForRedisClusterMonitor", rID);
        this.type = DBUtil.getResults(sql, 1);
    
        sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.RedisClusterMonitor.GetSecSlaveForRedisClusterMonitor", rID);
        List res = DBUtil.getResults(sql, 1);
        // Only the first row is used if the query returns several.
        if (!res.isEmpty())
        {
          this.secSlave = ((String)res.get(0));
        }
        sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.RedisClusterMonitor.GetDataForRedisClusterMonitor", rID);
        init(sql);
    }
    
    /**
     * Reads only the first row, by column position 1 to 7; more rows are ignored. clusterID is
     * parsed from a string, so a non-numeric value throws NumberFormatException.
     */
    private void init(String sql) throws Exception
    {
        Connection connection = RelationalAPI.getInstance().getConnection();
        Statement stmt = null;
        ResultSet result = null;
        try
        {
          stmt = connection.createStatement();
          result = stmt.executeQuery(sql);
          if (result.next())
          {
            this.clusterID = new Long(result.getString(1));
            this.publicIP = result.getString(2);
            this.masterIP = result.getString(3);
            this.slaveIP = result.getString(4);
            this.adminStatus = result.getLong(5);
            this.operStatus = result.getLong(6);
            this.maxMem = result.getLong(7);
          }
        }
        finally
        {
          // The result set is closed before its statement. A failure while closing is only logged,
          // and the inner finally still closes the connection.
          try {
            if (result != null) {
              result.close();
            }
            if (stmt != null) {
              stmt.close();
            }
          } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while closing statement or result set", e);
          } finally {
            connection.close();
          }
        }
    }

    public String getMasterIP()
    {
      return this.masterIP;
    }

    public String getSlaveIP()
    {
      return this.slaveIP;
    }

    public String getPublicIP()
    {
      return this.publicIP;
    }

    /**
     * Marks every grid resource of the node at ip in this cluster as operationally down, then
     * audits it. The resource type comes from ip: the master IP gives Type.MASTER, the slave IP
     * gives Type.SLAVE, and any other IP gives 0.
     */
    public void updateStatus(String ip, String lookupName)
      throws Exception
    {
      boolean isMaster = ip.equals(this.masterIP);
      boolean isSlave = ip.equals(this.slaveIP);

      Integer gcsType = isMaster ? Type.MASTER : Type.SLAVE;
      // Must run after the ternary above, which yields SLAVE for any non-master IP, including one
      // that matches neither node.
      if ((!isMaster) && (!isSlave))
        gcsType = new Integer(0);

      String sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.RedisClusterMonitor.GetClusterServiceID", gcsType, GridNode.getIDOfNode(ip), this.clusterID);
      List grList = DBUtil.getResultsAsLong(sql, 1);
      // An empty result gives an empty array, which is still passed to setStatus.
      Long[] array = (Long[])grList.toArray(new Long[grList.size()]);

      GridResource.setStatus(array, "OPERATIONALSTATUS", 0, lookupName);

      AuditLocal audit = APIFactory.getAuditLocal();

      String typeStr = Type.getTypeForAudit(this.type);
      // Any non-master IP, even one matching neither node, is audited under the slave label.
      String component = isMaster ? Type.getMaster(typeStr) : Type.getSlave(typeStr);

      audit.auditClusterFailure(this.publicIP, this.masterIP, this.slaveIP, ip, component);
    }

    /**
     * Same as updateStatus, but always uses the SECONDARY_SLAVE resource type and a fixed audit
     * label.
     */
    public void updateSecondaryStatus(String ip, String lookupName)
      throws Exception
    {
      String sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.RedisClusterMonitor.GetClusterServiceID", Type.SECONDARY_SLAVE, GridNode.getIDOfNode(ip), this.clusterID);
      List grList = DBUtil.getResultsAsLong(sql, 1);

      Long[] array = (Long[])grList.toArray(new Long[grList.size()]);

      GridResource.setStatus(array, "OPERATIONALSTATUS", 0, lookupName);

      AuditLocal audit = APIFactory.getAuditLocal();

      audit.auditClusterFailure(this.publicIP, this.masterIP, this.slaveIP, ip, "Secondary Slave");
    }
    
    /**
     * Returns false only when an SSH step or the kill fails, so the caller skips its health
     * checks. It returns true when no split brain is found or when it is resolved. If both nodes
     * report the public IP as bound, it compares the modification times of pip.txt on each. The
     * node with the older file is killed and ARP is re-announced from the newer one. Example:
     * master mtime 1000 and slave mtime 1200 kills the master and runs sendArp on the slave.
     */
    private static boolean checkForSplitBrain(String publicIP, String masterIP, String slaveIP, Long clusID) throws Exception {
    	
    	// The configured check command with the public IP appended; each node is tested with it
    	// through ClusterMonitor.isPublicIPBound.
    	String cmd = Configuration.get("split-brain-check") + " " + publicIP;
    	
    	boolean publicIPCheckForSlave = ClusterMonitor.isPublicIPBound(slaveIP, cmd);
    	boolean publicIPCheckForMaster = ClusterMonitor.isPublicIPBound(masterIP, cmd);

    	if(publicIPCheckForSlave && publicIPCheckForMaster) {

			TreeMap<Long, String> pipTimeVsIp = new TreeMap<>();

			for(String ip: Arrays.asList(masterIP, slaveIP)) {

				// Check whether pip.txt exists in the node. If not skip the node
				try {
					SshConfig sshconfig = new SshConfig(ip, "sas", Configuration.nodePassword(),
							"ls -l ~/fos/pip.txt > /dev/null 2>&1;echo $?");
					// echo $? prints the exit status of ls, so 0 means the file exists and a node
					// without it is skipped. Output that is not a number throws inside the try and
					// leads to a false return.
					int getPipStat = Integer.parseInt(SshExecutor.executeCommand(sshconfig).trim());
					if (getPipStat != 0) {
						continue;
					}
				} catch (SocketTimeoutException se) {
					String errorMsg = "Socket timeout in node : "+ip+" in cluster : "+publicIP+", while checking for pip file status";
					LOGGER.log(Level.SEVERE, errorMsg, se);
					return false;
				} catch (ConnectException | NoRouteToHostException ce) {
					String errorMsg = "Unable to establish socket connection in node : "+ip+" in cluster : "+publicIP+", while checking for pip file status";
					LOGGER.log(Level.SEVERE, errorMsg, ce);
					return false;
				} catch (Exception e) {
					String errorMsg = "Exception in node : "+ip+" in cluster : "+publicIP+", while checking for pip file status";
					LOGGER.log(Level.SEVERE, errorMsg, e);
					return false;
				}

				// Get timestamp of pip.txt file for checking pipfile older or newer
				try {
					SshConfig sshconfig = new SshConfig(ip, "sas", Configuration.nodePassword(), "stat -c '%Y' ~/fos/pip.txt");
					// stat -c '%Y' prints the mtime in epoch seconds. As the map key, it orders
					// nodes from oldest to newest; equal times overwrite each other and leave one
					// entry.
					long pipTime = Long.parseLong(SshExecutor.executeCommand(sshconfig).trim());
					pipTimeVsIp.put(pipTime,ip);
				} catch(SocketTimeoutException stoex) {
					String errorMsg = "Socket time out in : " + ip +" while checking for pip timestamp. Hence skipping its cluster from the operation.";
					LOGGER.log(Level.SEVERE, errorMsg, stoex);
					return false;
				} catch(NoRouteToHostException | ConnectException conExcp) {
					String errorMsg = "Unable to establish socket connection in : " + ip +" while checking for pip timestamp. Hence skipping its cluster from the operation.";
					LOGGER.log(Level.SEVERE, errorMsg, conExcp);
					return false;
				} catch(Exception e) {
					String errorMsg = "Exception occurred in : " + ip +" while checking for pip timestamp. Hence skipping its cluster from the operation.";
					LOGGER.log(Level.SEVERE, errorMsg, e);
					return false;
				}
			}

			// kill the node having old pip.txt
			if (pipTimeVsIp.size() > 1) {
				String ipWithOldPip = pipTimeVsIp.firstEntry().getValue();
				try {
					// If the kill fails, the method returns false before the audit and the ARP
					// step.
					APIFactory.getProvisioningRemote().killRedisClusterMember(ipWithOldPip);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while killing node: " + ipWithOldPip + " with old pip.txt for cluster: " + publicIP +" during split brain", e);
					return false;
				}
				LOGGER.info("PublicIP (" + publicIP + ") binded with both Redis Master ( " + masterIP + " ) and Redis slave (" + slaveIP
						+ "). So VIP is relieved from Redis node: (" + ipWithOldPip + ")  having old pip.txt");
				APIFactory.getAuditLocal().auditSASMonitoringFailure(masterIP, "Cluster",
						"Redis PublicIP (" + publicIP + ") binded with both Master (" + masterIP + ") and slave (" + slaveIP
						+ "). So VIP is relieved from Redis node: (" + ipWithOldPip + ")  having old pip.txt");

				//call send arp in node having latest pip.txt
				String ipWithLatestPip = pipTimeVsIp.lastEntry().getValue();
				try {
					// Prepends the shell function definition and then calls it with the public IP
					// as $1. A failure here is only logged and does not change the result.
					SASSshUtil.execute(ipWithLatestPip, sendArp() + " sendArp " + publicIP);
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception while executing sendArp command on " + ipWithLatestPip + " for cluster " + publicIP, e);
				}
			}
		}

    	return true;
    }
    
    /**
     * Builds a shell function definition and does not run it. The function uses bond0 if it is
     * listed, otherwise the first interface name. If /usr/bin/send_arp exists, it takes the
     * interface's hardware address from the second line of ip addr output. It then sends five
     * broadcast ARP announcements for $1, 0.5 seconds apart.
     */
    private static String sendArp() {
 		StringBuilder cmd = new StringBuilder("sendArp() { ")
 				.append("INTERFACE=bond0; ")
 				.append("ifcs=`/sbin/ifconfig | cut -d \" \" -f 1 | grep -i \"[a-z]\"`; ")
 				.append("echo $ifcs | grep bond0 || INTERFACE=`echo $ifcs|cut -d \" \" -f 1|cut -d \":\" -f 1`; ")
 				.append("if [ -f /usr/bin/send_arp ] ; then ")
 				.append("HWaddr=`ip addr | grep -A1 -w \"$INTERFACE\" |sed -n '2p' |awk '{print $2}'`; ")
 				.append("i=0; ")
 				.append("while [ \"$i\" -lt 5 ]; ")
 				.append("do ")
 				.append("send_arp -i $INTERFACE $1 $HWaddr $1 'ff:ff:ff:ff:ff:ff'; ")
 				.append("sleep 0.5; ")
 				.append("i=$((i + 1)); ")
 				.append("done; ")
 				.append("fi; ").append("}; ");
 		return cmd.toString();
 	}
    
    /**
     * Returns false when the cluster is disabled, the lock is held elsewhere or a node failure is
     * found. Otherwise it returns true, including when checkForSplitBrain returned false and the
     * health checks were skipped. Exceptions propagate, but the lock is still released in the
     * finally block.
     */
    public boolean monitorCluster()
            throws Exception
        {
          String logInfo = "PublicIP:" + this.publicIP + " Master:" + this.masterIP + " Slave:" + this.slaveIP;
          if (this.secSlave != null)
            logInfo = logInfo + " Sec Slave:" + this.secSlave;
          logInfo =logInfo + " Max memory : " + this.maxMem;

          boolean isSlaveGrid = SiteReplicationUtil.isSlaveGrid();

          // A zero admin or operational status skips the cluster before any lock is taken, so the
          // finally block has nothing to revert.
          if ((this.adminStatus == 0L) || (this.operStatus == 0L)){
        	  LOGGER.info("Ignoring monitorCluster PublicIP:" + this.publicIP + " Master:" + this.masterIP + " Slave:" + this.slaveIP);
        	  return false;
          }

          int rowsModified = 0;
          try
          {
            // This update works as a lock. Zero modified rows means another run holds it, and the
            // method returns without touching the cluster.
            rowsModified = ImportExportUtil.updateDB(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.UpdateHealStatus", 2, this.clusterID, 3), true);
            if (rowsModified<=0){
            	LOGGER.info("Unable to get lock for executing Redis CMS for cluster with cluster id : " + this.clusterID);
            	return false;
            }
            
            LOGGER.info("Got lock for executing Redis CMS for cluster with id : " + this.clusterID);
            
            if(checkForSplitBrain(this.publicIP, this.masterIP, this.slaveIP, this.clusterID)) {
            	boolean bool = ClusterMonitor.isMasterOK(this.publicIP, this.masterIP);
                if (!bool) {
                  LOGGER.info("Cluster : IP Chain details " + logInfo);
                  LOGGER.info(this.publicIP + " Master:" + this.masterIP + " Slave:" + this.slaveIP + " Master is dead.");
                  // If the master is dead but the slave has not taken over, the method returns
                  // false without marking anything down.
                  if (ClusterMonitor.hasSlaveTakenOver(this.publicIP, this.masterIP, this.slaveIP)) {
                    LOGGER.info(this.publicIP + " Master:" + this.masterIP + " Slave:" + this.slaveIP + " Slave has taken over.. replacing master");
                    updateStatus(this.masterIP, "Persistence-NT");
                    // No entry for the cluster counts as true
                    boolean hFailure =  (handlingFailure.get(clusterID)==null)?true:handlingFailure.get(clusterID);
                    // Cross-DC replication is reconfigured only on a slave grid, and only while
                    // failure handling for this cluster is not set to false.
                    if(isSlaveGrid && hFailure) {
                  	   Integer counter=crossDcReplRetry.get(clusterID);
                  	   if(counter!=null && counter.intValue()>=10) {
                  		   String msg="Unable to reconfigure the redis replication from main to peer dc for "+this.publicIP+" cluster even after 10 retries. Hence quitting, kindly check the failure.";
                  		   LOGGER.info(msg);
                  		   APIFactory.getAuditLocal().audit(msg,this.publicIP);
                  		   throw new Exception("Redis Peer dc repl. configuration failure.");
                  	   }
                  	   try {
                  	   // Handling only redis repl failover
                  	   RedisReplController.checkAndConfigureRedisCrossDcRepl(this.publicIP,true);
                  	   // A successful reconfiguration resets the retry count.
                  	   crossDcReplRetry.put(clusterID, 0);
                  	   }catch(Exception ex) {
                  		   // On failure the count is raised and the exception rethrown, so
                  		   // handleFailure is skipped for this run. Example: a count of 9 becomes
                  		   // 10, and the next run throws at the limit check.
                  		   crossDcReplRetry.put(clusterID, counter==null?1:counter+1);
                  		   throw ex;
                  	   }
                  	}
                    // The slave is the peer and the master is the failed node.
                    handleFailure(this.clusterID, this.publicIP, this.masterIP, this.slaveIP, this.slaveIP, this.masterIP, Type.MASTER, this.secSlave,maxMem);
                  }
                  return false;
                }
                
             // check gridmon whether is running or not if he box as slave grid
                if(isSlaveGrid && RedisReplController.getCrossDcReplStatus(this.publicIP) 
                		&& !ClusterMonitor.isGridMonRunning(this.publicIP)) {
                	LOGGER.info("Grid Mon not running in : " + this.publicIP + " redis cluster. Trying check redis repl" +
                  		" and start the gridmon.");
		    		RedisReplController.checkAndConfigureRedisCrossDcRepl(this.publicIP,true);
		    	}
                
                // The slave is checked only after the master passed.
                bool = ClusterMonitor.isSlaveOK(this.slaveIP);
                if (!bool) {
                  LOGGER.info("Cluster : IP Chain details " + logInfo);
                  updateStatus(this.slaveIP, "Persistence-NT");
                  LOGGER.info(this.publicIP + " Master:" + this.masterIP + " Slave:" + this.slaveIP + " Slave is dead.");
                  // The master is the peer and the slave is the failed node.
                  handleFailure(this.clusterID, this.publicIP, this.masterIP, this.slaveIP, this.masterIP, this.slaveIP, Type.SLAVE, this.secSlave,maxMem);
                  return false;
                }

                if (this.secSlave != null) {
                  bool = ClusterMonitor.isSlaveOK(this.secSlave);
                  if (!bool) {
                    LOGGER.info("Cluster : IP Chain details " + logInfo);
                    updateSecondaryStatus(this.secSlave, "Persistence-NT");
                    LOGGER.info(this.publicIP + " Master:" + this.masterIP + " Slave:" + this.slaveIP + " Sec Slave:" + this.secSlave + " Sec Slave is dead.");
                    // The main slave is the peer and the secondary slave is the failed node.
                    handleFailure(this.clusterID, this.publicIP, this.masterIP, this.slaveIP, this.slaveIP, this.secSlave, Type.SECONDARY_SLAVE, this.secSlave,maxMem);

                    return false;
                  }
                }
            }
          }
          finally
          {
            // Reverts the lock only if this run acquired it, so a lock held by another run is
            // never cleared.
            if (rowsModified>0){
            	ImportExportUtil.updateDB(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.ResetHealStatus",1,this.clusterID), false);
            	LOGGER.info("Reverted the Redis CMS lock status for cluster : "+ this.clusterID);
            }
            	
          }
          return true;
        }

      /**
       * Fills a FailureDetail with the node roles, a secondary-slave list of zero or one entries
       * and the memory limit. A deployer is chosen by cluster type and handlePreFailure runs
       * first. If it throws, the cluster chain update after it is skipped.
       */
      private void handleFailure(Long clusterID, String publicIP, String mainMasterIP, String mainSlaveIP, String peerIp, String failedIp, Integer nodeType, String secSlave,long maxMemory)
        throws Exception
      {
        List secSlv = new ArrayList();
        FailureDetail detail = new FailureDetail(clusterID, publicIP, this.type);
        detail.masterIP = mainMasterIP;
        detail.slaveIP = mainSlaveIP;
        detail.failedIP = failedIp;
        detail.peerIP = peerIp;
        detail.nodeType = nodeType;
        if (secSlave != null) {
          secSlv.add(secSlave);
        }
        detail.secondarySlaves = secSlv;
        detail.redisMaxMemory = maxMemory;

        DeployerInterface deployer = Deployer.getProxy(this.type);
        deployer.handlePreFailure(detail);
        SasClusterOps.updateClusterChain(detail.publicIP);
      }
}
