/*
 * Provisions a disaster-recovery copy of a main-grid cluster from its DRClusterProvision row and a
 * per-cluster dump properties file. provisionDRCluster builds a ClusterDetail from the row, the
 * dump properties and the main-grid category, calls the remote provisioner, sets load status and
 * inserts site replication state. It then records the DR master IP on the main grid and updates
 * the local jbossdb address. The category lookup and the local update both switch the thread local
 * to jbossdb and restore it in a finally block. When no secondary slave IPs were given, one free
 * node is provisioned as secondary slave afterwards.
 */
package com.adventnet.sas.provisioning.sitereplication;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.NodeStore;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DRClusterProvisioner {

	private static final Logger LOGGER = Logger.getLogger("com.sas.adventnet.provisioning.DRClusterProvisioner");
	
	/**
	 * Set by the constructors; the two-argument form leaves masterIP, slaveIP and secSlaveIPs
	 * null, and they are copied into the ClusterDetail as they are.
	 */
	private Long clusterID;
	private String clusterIP;
	private String masterIP;
	private String slaveIP;
	private List secSlaveIPs;
	
	public enum DR_CLUSTER_PROVISIONING_STEPS {INITIALIZED,DUMP_GENRATION_IN_PROGRESS,DUMP_GENRATION_FAILED,PROVISIONING_IN_PROGRESS,FAILED,COMPLETED}
	
	
	public DRClusterProvisioner(Long clusterID, String clusterIP){
		this(clusterID, clusterIP, null, null, null);
	}
	
	public DRClusterProvisioner(Long clusterID, String clusterIP, String masterIP, String slaveIP, List secSlaveIPs) {
		this.clusterID = clusterID;
		this.clusterIP = clusterIP;
		this.masterIP = masterIP;
		this.slaveIP = slaveIP;
		this.secSlaveIPs = secSlaveIPs;
	}

	public void provisionDRCluster() throws Exception{
		
		Row row = new Row("DRClusterProvision");
		row.set("CLUSTERID", clusterID);
		Persistence persistence = SASPersistenceUtil.getPersistence();
		// MG_TYPE holds comma-separated service types, e.g. "MYSQL" gives a one-element list, and
		// each type later gets its own load-status update.
		DataObject dataObject = persistence.get("DRClusterProvision", row);
		row  = dataObject.getFirstRow("DRClusterProvision");  
		String type = (String) row.get("MG_TYPE");
		List typeList = Arrays.asList(type.split(","));
		String status = (String) row.get("MG_TYPESTATUS");
		List statusList = Arrays.asList(status.split(","));
		String mg_masterIP = (String) row.get("MG_MASTERIP");
		String clusterLabel = (String) row.get("CLUSTER_LABEL");
	
		ClusterDetail clusterDetail = new ClusterDetail(typeList);
		clusterDetail.clusterLabel = clusterLabel;
		LOGGER.log(Level.INFO,"Cluster label used to provision the DR cluster {0} is  {1}",new Object[] {clusterIP,clusterLabel});
		
		Properties properties = new Properties();
		// The dump properties are merged in next, and putAll would overwrite this key if the file
		// had the same name.
		properties.put("mg_master_host",mg_masterIP);
		
		Configuration.getDownloadServerIP();
		// The dump description file is named after clusterIP with a .dr suffix under
		// /home/sas/backup.
		String drFile = "/home/sas/backup/"+clusterIP+".dr";
		Properties drDumpProp = SiteReplicationUtil.getDRDumpFileProp(drFile);
		
		properties.putAll(drDumpProp);
		// getProperty returns null for a key missing from the dump file, so the message then shows
		// "null".
		String auditMsg = "DB Dump file was found: "+ properties.getProperty("mgdump_mysql_file") +" in "+properties.getProperty("dumpfiles_host") + " Cluster Provisioning will be initiated for the Cluster: "+clusterIP;
		
		APIFactory.getAuditLocal().audit(auditMsg);
		LOGGER.log(Level.INFO,"MySQL Dump File Name is: "+auditMsg);
		
		// db_cluster_type is taken from the category of the main-grid cluster that has the same
		// label.
		String mgClusterCategory = getMGClusterCategoryWithLabelReference(clusterLabel);
		properties.put("db_cluster_type",mgClusterCategory);
		
		clusterDetail.setMiscDetails(properties);
		
		try{
	        clusterDetail.publicIP  = clusterIP;
	        clusterDetail.masterIP = masterIP;
	        clusterDetail.slaveIP = slaveIP;   
	        boolean secSlaveProvInvoked = false; 
	       
	        DataObject result = null;
	        // With at least one given secondary slave, the provisioner receives it now; otherwise
	        // the flag stays false and a free node is set up after the cluster exists.
	        if(secSlaveIPs != null && secSlaveIPs.size() >= 1) {
	        	clusterDetail.secondarySlaves = secSlaveIPs;
	            secSlaveProvInvoked = true;
			}
	        // Without the configured key the timeout is 19600*2 = 39200 seconds; it is set before
	        // the long provisioning call.
	        int transactionTimeout = com.zoho.conf.Configuration.getInteger("com.zoho.sas.dr.setup.timeout", 19600*2);
			DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeout);
			LOGGER.log(Level.INFO, "DR - Cluster Provision will be initiated with transaction timeout of "+transactionTimeout+"(s) for the Cluster: "+clusterIP+" of Type: "+type+" with MG_MasterIP: "+mg_masterIP+" and MySQL DumpTarFile: "+properties.getProperty("mgdump_mysql_file"));
	        result = APIFactory.getProvisioningRemote().provisionCluster(clusterDetail);
	        LOGGER.log(Level.INFO,"DR - Updating Cluster Load Status");
	        // Every service type of the new cluster gets load status 1.
	        for (int j = 0; j < typeList.size(); j++) {
	        	Cluster.updateClusterLoadStatus(clusterIP, Integer.parseInt("1"), "" + typeList.get(j));
	        }
	        // The new node's ID comes from the GridVirtualNode row returned by the provisioner and
	        // keys the site replication insert, whose two states both start as NOT_CONFIGURED.
	        Long gvnID=(Long) result.getFirstValue("GridVirtualNode","VIRTUALNODEID");
	        LOGGER.log(Level.INFO,"DR - GVNID is "+gvnID);
	        DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.ConfigureSiteReplicationAction.InsertClusterDetails",gvnID,mg_masterIP,SiteReplicationUtil.NOT_CONFIGURED,SiteReplicationUtil.NOT_CONFIGURED));
            LOGGER.log(Level.INFO,"DR - Processed SiteReplicationState query insert");
	        SiteReplicationUtil.updateDRMasterIPInMG(clusterDetail.publicIP, clusterDetail.masterIP);
	        // This update does not declare exceptions; failures inside its mysql branch are only
	        // logged.
	        updateDRCIPinLocalJdb(clusterIP, clusterLabel);   
	        // Builds a FailureDetail for the new node with master and peer IPs, takes a free node
	        // for its types, clears that node's reservation and provisions it as secondary slave;
	        // a failure is audited and logged but does not fail the DR provisioning.
	        if(!secSlaveProvInvoked){
            	try{
                	FailureDetail fd = new FailureDetail(new Long(gvnID), clusterIP, typeList);
                	fd.peerIP = clusterDetail.slaveIP;
                    fd.masterIP = clusterDetail.masterIP;
                    fd.isResurectable = false;
                    String secSlave = NodeStore.getFreeNode(fd.type, fd.publicIP);
                    List secSlaves = new ArrayList();
                    secSlaves.add(secSlave);
                    fd.secondarySlaves = secSlaves;
                    NodeStore.unsetReservedBy(secSlave);
            		APIFactory.getProvisioningRemote().provisionSecondarySlave(fd, Boolean.parseBoolean("true"));
            	}
            	catch(Exception exp) {
            		APIFactory.getAuditLocal().audit("Unable to provision sec. slave for cluster "+clusterIP+" Error : "+exp.getMessage());
            		LOGGER.log(Level.INFO,"Exception while provisioning secondary slave : "+exp.getMessage());
            	}
            }
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while provisioning cluster("+clusterIP+") in DR",e);
			// Only the message survives in the rethrown exception; the stack trace is in the
			// SEVERE log above.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Finds the main-grid cluster's category from jbossdb by mapping the label to a cluster IP and
	 * reading column 7 of the cluster details query, and falls back to a remote call to the main
	 * grid when that does not succeed.
	 */
	private String getMGClusterCategoryWithLabelReference(String clusterLabel) throws Exception {
	
		String mg_category = "default";
		Object oldThreadLocal = null;
		boolean threadLocalSwitched = false;
		boolean fetchCategoryFromPeer = true;
		// A null label skips the local lookup and goes straight to the remote call.
		if(clusterLabel != null){
			try{
				oldThreadLocal = SiteReplicationUtil.setThreadLocaltoJbossdb();
				// Set right after the switch, so the finally block restores the thread local only
				// when it was actually changed.
				threadLocalSwitched = true;
				Map jbossdbLabelVsCIP = Cluster.getClusterLabelVsIPFromDB();
				// A label missing from the map makes get return null and toString throw, which the
				// catch turns into the remote lookup.
				String mg_cip =jbossdbLabelVsCIP.get(clusterLabel).toString();
				mg_category = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetDBClusterDetails",mg_cip), 7);
				LOGGER.log(Level.SEVERE,"Category name {0} to provision the cluster {1}",new Object[] {mg_category,clusterIP});
				// Cleared only after the query succeeds, so any failure above keeps the remote
				// fallback on.
				fetchCategoryFromPeer = false;
			}catch(Exception e){
				LOGGER.log(Level.SEVERE,"Exception while find category of main grid Cluster DR cluster IP ",e);
			}finally{
				// This runs on every path after the switch so that later queries on this thread
				// use the caller's thread local again.
				if(threadLocalSwitched){
					SASThreadLocal.setThreadLocal(oldThreadLocal);
					LOGGER.log(Level.INFO,"thread local reset to initial value {0}",oldThreadLocal);
				}
			}
			
		}
		if(fetchCategoryFromPeer){
			LOGGER.log(Level.INFO,"Unable to get the Cluster IP vs Label relation. Will find it through API call to main grid");
			mg_category = SiteReplicationUtil.getCategoryNameFromRemoteCall(clusterIP,clusterLabel);
		}
		return mg_category;
	}

	/**
	 * Points the local jbossdb GridAddress row for this label at the DR cluster IP, only when the
	 * main DB vendor is mysql and the local replica passes canProceedToUpdate.
	 */
	public void updateDRCIPinLocalJdb(String clusterIP, String clusterLabel) {
		String dbType = com.zoho.conf.Configuration.getString("db.vendor.name");
		LOGGER.log(Level.INFO, "Main cluster DB type is {0}", dbType);
		

		if ("mysql".equalsIgnoreCase(dbType)) {
			try {
				// If this switch throws, nothing was changed, so only the outer catch logs it and
				// no restore runs.
				Object oldThreadLocal = SiteReplicationUtil.setThreadLocaltoJbossdb();
				try {
					if (!canProceedToUpdate()) {
						LOGGER.log(Level.INFO, "Unable to update cluster in local jbossdb's GridAddress. Check logs ....");
						// Returning here still runs the finally block, so the thread local is
						// restored.
						return;
					}

					String sql = QueryProvider.get("com.adventnet.sas.provisioning.sitereplication.DRClusterProvisioner.getAddressIdForClusterLabel", clusterLabel);
					String addressId = DBUtil.getResult(sql, 1);

					// A label with no address ID throws here, sending control to the catch, which
					// logs it and skips the update.
					if (addressId == null || addressId.isEmpty()) {
						throw new Exception("Unable to fetch addressid using cluster label in local jbossdb");
					}

					sql = QueryProvider.get("com.adventnet.sas.provisioning.sitereplication.DRClusterProvisioner.updateGridAddressUsingAddressId", clusterIP, addressId);
					SASThreadLocal.setThreadLocalForISU(true);
					DBUtil.executeUpdate(sql);

					LOGGER.log(Level.INFO, "DR Cluster IP ({0}) updated in local jbossdb cluster.", clusterIP);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Problem while fetching mgMainCID / Unable to update address in local jbossdb",e);
				} finally {
					try {
						// Restored in its own try, so a failure while restoring is logged
						// separately from the update's outcome.
						SASThreadLocal.setThreadLocal(oldThreadLocal);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Problem while setting back thread local from jbossdb.", e);
					}
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Problem while setting thread local to local jbossdb.", ex);
			}
		} else {
			LOGGER.log(Level.INFO, "Skipping dr cip update to local jbossdb cluster. Since, Main DB type is not mysql.");
		}
	}

	/**
	 * Returns true only when the MySQL replication status shows both Slave_IO_Running and
	 * Slave_SQL_Running as YES and the schema named by the schemaname property exists; an empty
	 * status map, a missing key or any exception gives false.
	 */
	private boolean canProceedToUpdate() throws Exception {
		try {
			Map<String, String> result = DBUtil.getReplicationStatus("MYSQL");
			boolean running = false;
			if (result.size() > 0) {
				running = result.get(Configuration.REPLICATION_STATUS.Slave_IO_Running.name).equalsIgnoreCase("YES") && result.get(Configuration.REPLICATION_STATUS.Slave_SQL_Running.name).equalsIgnoreCase("YES");
				LOGGER.log(Level.INFO, "Mysql slave IO/SQL is running : {0}", running);
			}
			if (running) {
				// Checked only while replication is running, so a stopped replica never reaches
				// this query.
				String checkSQL = QueryProvider.get("com.adventnet.sas.provisioning.sitereplication.DRClusterProvisioner.checkDatabasePresent", SASInitializer.getProp("schemaname"));
				running = DBUtil.hasResult(checkSQL);
				LOGGER.log(Level.INFO, "Is gridconfigdb present : {0}", running);
			}
			return running;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while fetching slave status or checking database.", e);
		}
		return false;
	}
}
