package com.adventnet.sas.provisioning.cluster;

import com.adventnet.persistence.DataObject;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASDSUtil;
import com.adventnet.sas.server.AppServer;
import com.adventnet.sas.server.AppServerMonitor;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;
import com.zoho.cp.ConnectionFactory;
import com.zoho.sas.ssh.SASSshUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopologyPopulator
{

	private static final Logger LOGGER = Logger.getLogger(TopologyPopulator.class.getName());
	private static final long CONNECTION_TIMEOUT = 3000L; // 3secs

	private static final long READ_TIMEOUT = 3000L; // 3secs

	private Long gvnId;

	private Properties clusterDetailProps;

	static final String ENABLE_POSTGRES_QUORUM = "postgres.quorum.enable";

	/**
	 * Constant order follows the five values written by every insert (type, IP, then three zeros),
	 * and QINFO_UPDATED's ordinal is used as a column position, so keep this order.
	 */
	enum QUORUM_TABLE
	{
		NODE_TYPE,
		IP,
		QINFO_UPDATED,
		HEARTBEAT,
		FAILURE
	}

	public TopologyPopulator(Long gvnId)
	{
		this.gvnId = gvnId;
	}

	/**
	 * This method will populate the Quorum table in the db....
	 * If any of the components are not detected, It'll forcefully Update the Quorum infos....
	 */
	public void populate()
	{
		try
		{
			List<String> dbType = TopologyPopulator.getClusterType(gvnId);
			
			// Work continues only for MySQL, or for Postgres when postgres.quorum.enable is true,
			// which defaults to false.
			if ((!dbType.contains("MYSQL") && !dbType.contains("POSTGRES")) || (dbType.contains("POSTGRES") && !Configuration.getBoolean(ENABLE_POSTGRES_QUORUM, "false")))
			{
				LOGGER.info("The Cluster with virtual node id " + gvnId + "\tis not mysql node or postgres node but quorum is not enabled for postgres..So skipping topology population.");
				return;
			}
			String clusterdetails_sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetDataForClusterMonitor", gvnId);
			List<List<String>> clusterDetails = DBUtil.getResultAsList(clusterdetails_sql, 6);
			if (clusterDetails.isEmpty()) {
				LOGGER.info("ClusterDetails are empty for this cluster. Virtual Node id" + gvnId);
				return;
			}
			List<String> cluster_details = clusterDetails.get(0);
			// Only the first row is used. Columns 2 and 3 of the six are the master and slave IPs.
			String masterIP = cluster_details.get(2);                                        //NO I18N
			String slaveIP = cluster_details.get(3);                                         //NO I18N
			// Only the first secondary slave is used.
			List<String> secSlaves = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetSecSlaveForClusterMonitor", gvnId), 1);
			// checkAndPopulate reads this field, so it must be set before that call.
			clusterDetailProps = TopologyPopulator.getConnectionProperties(gvnId);
			
			boolean populated = checkAndPopulate(masterIP, slaveIP, secSlaves);
			// Topology propagation is attempted only when some Quorum row actually changed.
			if(populated) {
				checkAndPopulateChainIps(gvnId);
			}
		}
		catch (Exception exc)
		{
			LOGGER.log(Level.INFO, "Exception while populating the topology..", exc);
		}
	}

	private static void checkAndPopulateChainIps(Long gvnId) throws Exception
	{
		//When sas.useclusterip is disabled, propagate the topology change
		if(!Configuration.getBoolean("sas.useclusterip", "true")) {
			Propagator.propagate(gvnId, Propagator.PropagationType.TOPOLOGY_CHANGE_PROPAGATION);	
		}
	}

	/**
	 * this method connects to the db and get the connection properties of the respective cluster using gvnId
	 * @param gvnId
	 * @return Connection Properties
	 * @throws Exception
	 */
	public static Properties getConnectionProperties(Long gvnId) throws Exception
	{
		return getConnectionProperties(gvnId, null);
	}

	public static Properties getConnectionProperties(Long gvnId, String ipAddress) throws Exception
	{
		Properties dataClusterProps = getDataClusterProperties(gvnId);
		List<String> dbType = TopologyPopulator.getClusterType(gvnId);
		dataClusterProps = getConnectionProperties(dataClusterProps, ipAddress, dbType);
		return dataClusterProps;
	}

	public static Properties getDataClusterProperties(Long gvnId) throws Exception
	{
		Long dbClusterId = getClusterIdForGvnId(gvnId);
		return getDataClusterPropertiesUsingClusterId(dbClusterId);
	}
	
	public static Long getClusterIdForGvnId(Long gvnId) throws Exception
	{
		String getClusterIdForGvnId = QueryProvider.get("com.adventnet.sas.provisioning.cluster.TopologyPopulator.getDBClusterIdForGvnId", gvnId);
		return DBUtil.getResultSetAsLong(getClusterIdForGvnId);
	}
	
	public static Properties getConnectionPropertiesUsingClusterId(Long clusterId,String ipAddress) throws Exception
	{
		Properties dataClusterProps = getDataClusterPropertiesUsingClusterId(clusterId);
		List<String> dbType = DBUtil.getResults("select ApplicationMetaData.NAME from GridVirtualNode inner join GridServices on GridServices.ACCOUNTID=GridVirtualNode.CLUSTERID inner join ApplicationMetaData on GridServices.METADATAID=ApplicationMetaData.METADATAID inner join DBCluster on GridServices.SERVICEID=DBCluster.DBCLUSTERID where DBCluster.DBCLUSTERID="+clusterId+" order by ApplicationMetaData.NAME", 1);
		dataClusterProps = TopologyPopulator.getConnectionProperties(dataClusterProps, ipAddress, dbType);
		return dataClusterProps;
	}
	
	public static Properties getDataClusterPropertiesUsingClusterId(Long dbClusterId) throws Exception
	{
		Properties dataClusterDetails;
		Object dataSourceDetails = DataSourceHandler.getDataSourceDetails(dbClusterId);
		// The details come back as either a Map or a DataObject. Any other type fails the
		// DataObject cast.
		if(dataSourceDetails instanceof Map)
		{
			dataClusterDetails = DataSourceHandler.getDataSourceDetails((Map)dataSourceDetails);
		}
		else
		{
			dataClusterDetails = DataSourceHandler.getDataSourceDetails((DataObject)dataSourceDetails,false);
		}
		return dataClusterDetails;
	}

	public static Properties getConnectionProperties(Properties dataClusterProperties, String ipAddress, List<String> dbType) throws Exception{
		if(ipAddress != null){
			// The host is set before conversion so it is part of the input to
			// getConvertedProperties. The caller's Properties object is modified.
			dataClusterProperties.put("host", ipAddress);
		}
		dataClusterProperties = SASDSUtil.getConvertedProperties(dataClusterProperties);
		String connectionUrl = dataClusterProperties.getProperty("url");
        if(dbType.contains("POSTGRES")) {
        	dataClusterProperties.setProperty("dbtype", "POSTGRES");
			// Parameters are appended with "&", so the converted URL must already carry a query
			// string.
			connectionUrl = connectionUrl + "&connectTimeout=" + CONNECTION_TIMEOUT + "&socketTimeout=" + READ_TIMEOUT; // No I18N
			// The pooler port in the URL text is replaced by the database port, so the connection
			// reaches the database directly. The same swap happens for ProxySQL and MySQL below.
			connectionUrl = connectionUrl.replace(""+com.adventnet.sas.provisioning.Configuration.getDatabasePort("PGBOUNCER"), (""+com.adventnet.sas.provisioning.Configuration.getDatabasePort("POSTGRES"))); //No i18N
        }else {
        	dataClusterProperties.setProperty("dbtype", "MYSQL"); // NO I18N
    		// SQL_LOG_BIN=0 keeps this session's writes out of the MySQL binary log, so Quorum
    		// changes are not replicated to other nodes.
    		connectionUrl = connectionUrl + "&sessionVariables=SQL_LOG_BIN=0&connectTimeout=" + CONNECTION_TIMEOUT + "&socketTimeout=" + READ_TIMEOUT; // No I18N
    		connectionUrl = connectionUrl.replace(""+com.adventnet.sas.provisioning.Configuration.getDatabasePort("PROXYSQL"), (""+com.adventnet.sas.provisioning.Configuration.getDatabasePort("MYSQL")));
        }
		dataClusterProperties.put("url", connectionUrl);
		// Quorum access always uses root, whatever user the data source defines.
		dataClusterProperties.put("username", "root"); // No I18N
		dataClusterProperties.put("password", SASSshUtil.getMysqlRootPassword()); // No I18N
		return dataClusterProperties;
	}
	/**
	 * This method will populate the Quorum table in the db....
	 * If any of the components are not detected, It'll forcefully Update the Quorum infos....
	 * @param masterIP
	 * @param slaveIP
	 * @param secSlaveIps
	 * @return true if any updation done in quorum
	 * @throws Exception
	 */
	private boolean checkAndPopulate(String masterIP, String slaveIP, List<String> secSlaveIps) throws Exception
	{
		Connection conn = getConnection(clusterDetailProps);
		Statement st = null;
		ResultSet rs = null;
		Map<String, String> nodeTypeVsnodeIp = new HashMap<String, String>();
		try
		{
			String dbType = clusterDetailProps.getProperty("dbtype");
			boolean updated = false;
			// Auto-commit is off so the master, slave, third-component and QINFO_UPDATED changes
			// commit together at the end, or roll back together on an exception.
			conn.setAutoCommit(false);

			if (dbType.equals("MYSQL"))
			{
				conn.setCatalog("mysql"); // NO I18N
				st = conn.createStatement();
				rs = st.executeQuery("show tables like 'Quorum'"); // NO I18N
				if (!rs.next())
				{
					LOGGER.info("Quorum table doesn't exist. So returning!...");
					return false;
				}
			}
			else
			{
				try
				{
					st = conn.createStatement();
					// An SQLException from pg_stat_file is taken to mean the Quorum directory is
					// absent, and the method returns without touching anything.
					rs = st.executeQuery("select pg_stat_file('Quorum/')"); // NO I18N
				}
				catch (SQLException e)
				{
					LOGGER.info("Quorum Dir doesn't exist or error accessing it. So returning!...");
					return false;
				}
				rs = st.executeQuery("select count(*) from pg_proc where proname like '%quorum'"); // NO I18N
				if (rs.next() )
				{
					// Fewer than 13 functions whose names end in "quorum" means the Postgres
					// quorum setup is incomplete, and nothing is read or written.
					if(rs.getInt(1) < 13)
					{
						LOGGER.info("Postgres functions for Quorum are not completely created yet. So returning!...");
						return false;
					}
				}
				
			}
			if (dbType.equals("MYSQL"))
			{
				rs = st.executeQuery("select NODE_TYPE,IP from Quorum"); //NO I18N
			}
			else
			{
				rs = st.executeQuery("select NODE_TYPE,IP from Quorum()"); // NO I18N
			}
			while(rs.next())
			{
				nodeTypeVsnodeIp.put(rs.getString(1), rs.getString(2));
			}

			if (dbType.equals("MYSQL"))
			{
				// The old M row is deleted before the insert, so at most one M row remains. The
				// duplicate-key clause covers an existing row with the same key.
				if (!nodeTypeVsnodeIp.containsKey("M") || !nodeTypeVsnodeIp.get("M").equals(masterIP))
				{
					st.executeUpdate("delete from Quorum where NODE_TYPE='M'"); //NO I18N
					st.executeUpdate("insert into Quorum values('M','" + masterIP + "',0,0,0) on duplicate key update IP='" + masterIP + "'"); //NO I18N
					updated = true;
				}
				
				if (!nodeTypeVsnodeIp.containsKey("S") || !nodeTypeVsnodeIp.get("S").equals(slaveIP))
				{
					st.executeUpdate("delete from Quorum where NODE_TYPE='S'"); //NO I18N
					st.executeUpdate("insert into Quorum values('S','" + slaveIP + "',0,0,0) on duplicate key update IP='" + slaveIP + "'"); //NO I18N
					updated = true;
				}
			}
			else
			{
				if (!nodeTypeVsnodeIp.containsKey("M") || !nodeTypeVsnodeIp.get("M").equals(masterIP))
				{
					rs = st.executeQuery("select insert_quorum('M_Update.txt','M,"+masterIP+",0,0,0')");  // NO I18N
					updated = true;
				}
				if (!nodeTypeVsnodeIp.containsKey("S") || !nodeTypeVsnodeIp.get("S").equals(slaveIP))
				{
					rs = st.executeQuery("select insert_quorum('S_Update.txt','S,"+slaveIP+",0,0,0')");  // NO I18N
					updated = true;
				}
			}
			
			//update/populate third component
			String third_comp_type = null;
			String third_comp_ip = null;
			String ss_ip_from_cms = null;
			if(nodeTypeVsnodeIp.containsKey("APP"))
			{
				third_comp_type = "APP";
				third_comp_ip = nodeTypeVsnodeIp.get("APP");
			}
			else if(nodeTypeVsnodeIp.containsKey("SS"))
			{
				third_comp_type = "SS";
				third_comp_ip = nodeTypeVsnodeIp.get("SS");
			}
			
			if(!secSlaveIps.isEmpty())
			{
				ss_ip_from_cms = secSlaveIps.get(0);
			}
			// The call comes before "|| updated" so the third component is always checked, even
			// when the master or slave row already changed.
			updated = populateThirdCompIntoQuorum(st, ss_ip_from_cms, third_comp_ip,third_comp_type,dbType,rs) || updated;

			if (updated)
			{
				if (dbType.equals("MYSQL"))
				{
					// Any change resets QINFO_UPDATED to 0 on every row, not only on the changed
					// ones.
					st.executeUpdate("update Quorum set QINFO_UPDATED=0"); //NO I18N
				}
				else
				{
					// The ordinal plus one is passed as a 1-based column position, so
					// QINFO_UPDATED (ordinal 2) becomes column 3. Reordering or inserting enum
					// constants changes which Quorum column the Postgres function updates.
					rs = st.executeQuery("select updateqinfo_quorum('0',"+(QUORUM_TABLE.QINFO_UPDATED.ordinal()+1)+")"); // NO I18N
				}
			}
			conn.commit();
			return updated;
		}
		catch(Exception exc)
		{
			conn.rollback();
			throw exc;
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (st != null)
			{
				st.close();
			}
			if (conn != null)
			{
				conn.close();
			}
		}
	}
	/**
	 * Do the necessary actions to populate the app sever and SS ips in the topology
	 * @param st Statement used for sql execution
	 * @param ssIpFromCms ss ip from grid tables
	 * @param ipInTopology third component ip from quorum
	 * @param comp_type_in_topology third component type from quorum (APP or SS)
	 * @param dbType mysql or postgres
	 * @param rs ResultSet for sql execution in Postgres
	 * @return true if any updation done in quorum
	 */
	private boolean populateThirdCompIntoQuorum(Statement st, String ssIpFromCms, String ipInTopology, String comp_type_in_topology,String dbType,ResultSet rs) throws Exception
	{
		try
		{
			LOGGER.info("populating third component to the quorum... SSIPFROMCMS "+ssIpFromCms+" IP in Topology "+ipInTopology+ " comp_type is "+comp_type_in_topology);

			// Health is looked up only when CMS lists a secondary slave. With no secondary slave
			// it counts as unhealthy, and a coordinator is used instead.
			boolean isSecSlaveOkay = (ssIpFromCms != null)&&isSecSlaveHealthy(gvnId,dbType);

			LOGGER.info("is SecSlave Healthy? "+isSecSlaveOkay);
			// With no third component in Quorum, a healthy secondary slave is added, otherwise the
			// coordinator is.
			if(isSecSlaveOkay&&ipInTopology==null&&comp_type_in_topology==null){
				LOGGER.info("populating SS Ip to the quorum");
				if (dbType.equals("MYSQL"))
				{
					st.executeUpdate("insert into Quorum values('SS','" + ssIpFromCms + "',0,0,0)"); //NO I18N
					return true;
				}
				rs = st.executeQuery("select insert_quorum('SS_Update.txt','SS,"+ssIpFromCms+",0,0,0')");  // NO I18N
				return true;
			}
			
			else if(!isSecSlaveOkay&&ipInTopology==null&&comp_type_in_topology==null){
				LOGGER.info("populate coordinator server to quorum.");
				return populateCoordinatorServerToTheQuroum(st, dbType,rs);
			}
			
			else if(isSecSlaveOkay&&ipInTopology!=null&&comp_type_in_topology.equals("SS")&&ssIpFromCms.equals(ipInTopology)){
				LOGGER.info("same ss is already in quorum. do nothing....");
				return false;
			}
			
			else if(isSecSlaveOkay&&ipInTopology!=null&&comp_type_in_topology.equals("SS")&&!ssIpFromCms.equals(ipInTopology)){
				LOGGER.info("ss ip is changed.. so delete and repopulate new ssip");
				if (dbType.equals("MYSQL"))
				{
					st.executeUpdate("delete from Quorum where NODE_TYPE='SS'"); //NO I18N
					st.executeUpdate("insert into Quorum values('SS','" + ssIpFromCms + "',0,0,0)"); //NO I18N
					return true;
				}
				rs = st.executeQuery("select insert_quorum('SS_Update.txt','SS,"+ssIpFromCms+",0,0,0')");  // NO I18N
				return true;
			}
			
			else if(isSecSlaveOkay&&ipInTopology!=null&&comp_type_in_topology.equals("APP")){
				LOGGER.info("new ss is available. remove the coordinator..");
				if (dbType.equals("MYSQL"))
				{
					st.executeUpdate("delete from Quorum where NODE_TYPE='APP'"); //NO I18N
				}
				else
				{
					rs = st.executeQuery("select delete_quorum('APP_Update.txt')"); //NO I18N
				}
				// This mapping update runs through DBUtil, not this connection, so a later
				// rollback of the Quorum changes does not undo it.
				removeCoordinatorServerFromMapping();
				if (dbType.equals("MYSQL"))
				{
					st.executeUpdate("insert into Quorum values('SS','" + ssIpFromCms + "',0,0,0)"); //NO I18N
					return true;
				}
				
				rs = st.executeQuery("select insert_quorum('SS_Update.txt','SS,"+ssIpFromCms+",0,0,0')");  // NO I18N
				return true;
			}
			
			else if(!isSecSlaveOkay&&ipInTopology!=null&&comp_type_in_topology.equals("SS")){
				LOGGER.info("ss ip is unavaliable now.. add coordinator...");
				if (dbType.equals("MYSQL"))
				{
					st.executeUpdate("delete from Quorum where NODE_TYPE='SS'"); //NO I18N
				}
				else
				{
					rs = st.executeQuery("select delete_quorum('SS_Update.txt')"); //NO I18N
				}
				return populateCoordinatorServerToTheQuroum(st, dbType, rs);
			}
			
			else if(comp_type_in_topology.equals("APP")&&ipInTopology!=null){
				// check admin status and opr status
				String healthStatusQuery = QueryProvider.get("com.adventnet.sas.provisioning.cluster.TopologyPopulator.getAdminAndOprStatusOfAppServer", ipInTopology);
				List<List<String>> ipdetails = DBUtil.getResultAsList(healthStatusQuery, 2);
				// The current coordinator is kept only when both statuses are exactly 1. A missing
				// status row means it is replaced.
				if (!ipdetails.isEmpty())
				{
					int adminstatus = Integer.parseInt(ipdetails.get(0).get(0));
					int oprstatus = Integer.parseInt(ipdetails.get(0).get(1));
					if (adminstatus == 1 && oprstatus == 1)
					{
						LOGGER.info("admin status and opr status of the node which is in quorum is 1..So dont do anything..");
						return false;
					}
				}
				LOGGER.info("old Coordinator is downn.. Populating with new coordinator..");
				if (dbType.equals("MYSQL"))
				{
					st.executeUpdate("delete from Quorum where NODE_TYPE='APP'"); //NO I18N
				}
				else
				{
					rs = st.executeQuery("select delete_quorum('APP_Update.txt')"); //NO I18N
				}
				removeCoordinatorServerFromMapping();
				return populateCoordinatorServerToTheQuroum(st,dbType,rs);
			}
			return false;
		}
		catch(Exception exc)
		{
			// Statements already run on the shared statement before the failure stay in the
			// caller's transaction, and rethrowing lets the caller roll them back.
			LOGGER.log(Level.INFO,"Error while populating the third comp into quorum",exc);
			throw exc;
		}
		
	}

	/**
	 * to check if the slave is health or not
	 * only useful while topoloogy population/ traversal
	 * @param gvNid
	 * @return
	 * @throws Exception 
	 */
	private static boolean isSecSlaveHealthy(Long gvNid,String dbType) throws Exception {
		List<List<String>> secSlaveHealthList;
		if (dbType.equals("MYSQL"))
		{
			secSlaveHealthList =  DBUtil.getResultAsList("select ADMINSTATUS,OPERATIONALSTATUS from  GridResources inner join GridClusterServices inner join GridVirtualNodeExt on (GridResources.RESOURCEID=GridClusterServices.CLUSTERSERVICEID and  GridClusterServices.NODEID=GridVirtualNodeExt.NODEID) where GridVirtualNodeExt.VIRTUALNODEID="+gvNid,2);
		}
		else
		{
			secSlaveHealthList =  DBUtil.getResultAsList("select ADMINSTATUS,OPERATIONALSTATUS from  GridResources inner join GridClusterServices on GridResources.RESOURCEID=GridClusterServices.CLUSTERSERVICEID inner join GridVirtualNodeExt on GridClusterServices.NODEID=GridVirtualNodeExt.NODEID where GridVirtualNodeExt.VIRTUALNODEID="+gvNid,2);
		}
		if(secSlaveHealthList.isEmpty()){
			return false;
		}
		// Only the first row decides health.
		int adminStatus = Integer.parseInt(secSlaveHealthList.get(0).get(0));
		int oprStatus = Integer.parseInt(secSlaveHealthList.get(0).get(1));
		
		// healthy only if neither status is zero
		if(adminStatus!=0&&oprStatus!=0){ 
			return true;
		}
		return false;
	}

	/**
	 * This method is for populating the coordinator server ip to the quorum and also update to the db
	 * @param st
	 * @param dbType
	 * @return
	 * @throws Exception
	 */
	private boolean populateCoordinatorServerToTheQuroum(Statement st, String dbType,ResultSet rs) throws Exception
	{
		AppServer appServer = AppServerMonitor.getCoordinatorDetails();
		// With no coordinator, nothing is written to Quorum or the mapping, and false is returned.
		if (appServer == null)
		{
			return false;
		}
		String sql = QueryProvider.get("com.adventnet.sas.server.AppServerMonitor.DisplayCoordinatorIP", appServer.id);
		String ip = DBUtil.getResult(sql, 1);
		if (dbType.equals("MYSQL"))
		{
			st.executeUpdate("insert into Quorum values('APP','" + ip + "',0,0,0)"); //NO I18N
		}
		else
		{
			rs = st.executeQuery("select insert_quorum('APP_Update.txt','APP,"+ip+",0,0,0')");  // NO I18N
		}
		// Records the coordinator against this virtual node. This runs through DBUtil, outside the
		// Quorum connection's transaction.
		String insertQuery = QueryProvider.get("com.adventnet.sas.provisioning.cluster.TopologyPopulator.populateCoordinatorServerToTheQuroum", gvnId, appServer.id);
		DBUtil.executeUpdate(insertQuery);
		return true;
	}
	
	/**
	 * removes the existing coordinatorServer from the mapping table
	 * @throws Exception
	 */
	private void removeCoordinatorServerFromMapping() throws Exception
	{
		String deleteQuery = QueryProvider.get("com.adventnet.sas.provisioning.cluster.TopologyPopulator.removeCoordinatorServerFromMapping", gvnId);
		DBUtil.executeUpdate(deleteQuery);
	}

	public static Connection getConnection(Properties dataClusterDetails) throws Exception
	{
		// The factory class can be swapped through custom.connectioncreator and must implement
		// ConnectionFactory.
		ConnectionFactory conCreator = (ConnectionFactory) Class.forName(Configuration.getString("custom.connectioncreator", "com.zoho.cp.ConnectionCreator")).newInstance(); // NO I18N
		conCreator.initialize(dataClusterDetails);
		// Waits for three seconds.
		return conCreator.createConnectionWithTimeout(3000);
	}

	/**
	 * Checks whether the failed node is reachable or not. 
	 * First, it checks whether the master and the peer node hold the same topology in quorum. If not, it returns false.
	 * Then, it checks whether the heartbeat of the failed node keeps changing in the quorum table of the master or the peer.
	 * If it does, the node is treated as alive.
	 * @param gvnId
	 * @param nodeIp 
	 * @return
	 */

	public static boolean isNodeOk(Long gvnId, String nodeIp, String masterIp, String slaveIp, String secSlaveIp)
	{
		try
		{
			List<String> type = TopologyPopulator.getClusterType(gvnId);
			if ((!type.contains("MYSQL") && !type.contains("POSTGRES")) ||  (type.contains("POSTGRES") && !Configuration.getBoolean(ENABLE_POSTGRES_QUORUM, "false")))
			{
				return false;
			}
			boolean isFailedNodeslave = false;
			LOGGER.info(" master ip is"+masterIp+ " slave ip is "+slaveIp+" sec slave ip is "+secSlaveIp);
			// The master's quorum must hold the same M, S and SS as the given IPs before any
			// heartbeat is trusted. The peer is checked the same way below.
			if(!checkTopology(gvnId, masterIp,masterIp, slaveIp,secSlaveIp))
			{
				return false;
			}
			isFailedNodeslave = slaveIp!=null&&nodeIp.equals(slaveIp);
			// When the failed node is the slave, the secondary slave is the peer to ask. Otherwise
			// the slave is asked.
			String peerIp = isFailedNodeslave ? secSlaveIp : slaveIp;
			if(!checkTopology(gvnId, peerIp,masterIp,slaveIp,secSlaveIp))
			{
				return false;
			}
			LOGGER.info("Topology of cms and fos are same....");
			boolean isReachable = checkNodeIsReachableFromPeer(masterIp, nodeIp, gvnId);
			if(isReachable)
			{
				return isReachable;
			}
			return checkNodeIsReachableFromPeer(peerIp, nodeIp, gvnId);
		}
		catch (Exception exc)
		{
			LOGGER.log(Level.INFO,"Exception while checking node health. nodeIp: "+nodeIp, exc);
			// Errors are treated as "node is ok", which leans away from acting on a failure that
			// could not be confirmed.
			return true;
		}
	}

	/**
	 * Checks whether the primary node is able to communicate with the failed node or not through heartbeat timestamp in the quorum table
	 * @param peerIp
	 * @param nodeIp
	 * @param gvnId
	 * @return
	 * @throws Exception
	 */
	private static boolean checkNodeIsReachableFromPeer(String peerIp, String nodeIp, Long gvnId) throws Exception
	{
		Properties connProps = getConnectionProperties(gvnId, peerIp);
		Connection conn = getConnection(connProps);
		Statement st = null;
		ResultSet rs = null;
		try
		{
			String dbType = connProps.getProperty("dbtype");
			int noOfRetries = 0;
			long lastUpdatedTime = 0L;
			if (dbType.equals("MYSQL"))
			{
				conn.setCatalog("mysql"); // NO I18N
			}
			st = conn.createStatement();
			// At most 10 rounds with a 5 second pause after each, so a silent node costs about 50
			// seconds plus query time before false is returned.
			while (noOfRetries < 10)
			{
				if (dbType.equals("MYSQL"))
				{
					rs = st.executeQuery("select HEARTBEAT from Quorum where IP='" + nodeIp + "'"); //NO I18N
				}
				else
				{
					rs = st.executeQuery("select HEARTBEAT from Quorum() where IP='"+ nodeIp + "'"); //NO I18N
				}
				while (rs.next())
				{
					long _lastUpdatedTime = rs.getLong(1);
					LOGGER.info("Last updated time in Quorum table is " + _lastUpdatedTime);
					// A zero heartbeat ends this round early, without setting a baseline, and the
					// loop retries after the pause.
					if (_lastUpdatedTime == 0L)
					{
						break;
					}
					// The first non-zero heartbeat becomes the baseline. The node counts as alive
					// only when a later read differs from it, so one read alone never returns
					// true.
					if (lastUpdatedTime == 0L)
					{
						lastUpdatedTime = _lastUpdatedTime;
					}
					else
					{
						if (lastUpdatedTime != _lastUpdatedTime)
						{
							LOGGER.info("Heartbeat received from the node" + nodeIp + "... so node is alive. Might be some network issue or multiple failures.Check and fix.");
							return true;
						}
					}
				}
				noOfRetries++;
				Thread.sleep(5000L);	//5secs
			}
			return false;
		}
		catch (Exception exc)
		{
			// Any error here is reported as reachable, so an unreadable peer never leads to the
			// node being declared dead.
			LOGGER.log(Level.INFO, "Exception while checking whether the node is reachable: peer Ip.. so returning true" + peerIp, exc);
			return true;
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (st != null)
			{
				st.close();
			}
			if (conn != null)
			{
				conn.close();
			}
		}
	}

	/**
	 * Checks whether the quorum topology on the given node holds the given master, slave and second slave ips.
	 * @param gvnId
	 * @param ipAddress
	 * @param masterIp
	 * @param slaveIp
	 * @param secSlaveIp
	 * @return
	 * @throws Exception
	 */
	private static boolean checkTopology(Long gvnId, String ipAddress, String masterIp, String slaveIp, String secSlaveIp) throws Exception
	{
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try
		{
			Properties connProps = getConnectionProperties(gvnId, ipAddress);
			conn = getConnection(connProps);
			String dbType = connProps.getProperty("dbtype");
			
			if (dbType.equals("MYSQL"))
			{
				conn.setCatalog("mysql"); // NO I18N
				st = conn.createStatement();
			}
			else
			{
				st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			}
			if (dbType.equals("MYSQL"))
			{
				rs = st.executeQuery("show tables like 'Quorum'"); // NO I18N
				if (!rs.next())
				{
					LOGGER.info("Quorum table doesn't exist. So returning!...");
					return false;
				}
			}
			else
			{
				try
				{
					rs = st.executeQuery("select pg_stat_file('Quorum/')"); // NO I18N
				}
				catch (SQLException e)
				{
					LOGGER.info("Quorum Dir doesn't exist or error accessing it. So returning!...");
					return false;
				}
				rs = st.executeQuery("select count(*) from pg_proc where proname like '%quorum'"); // NO I18N
				if (rs.next())
				{
					if(rs.getInt(1) < 13)
					{
						LOGGER.info("Postgres functions for Quorum are not completely created yet. So returning!...");
						return false;
					}
				}
			}

			if (dbType.equals("MYSQL"))
			{
				rs = st.executeQuery("select NODE_TYPE,IP from Quorum"); //NO I18N
			}
			else
			{
				rs = st.executeQuery("select NODE_TYPE,IP from Quorum()"); // NO I18N
			}

			// An empty Quorum counts as a mismatch.
			if (!rs.next())
			{
				return false;
			}
			Map<String, String> nodeTypeVsNodeIp = new HashMap<String, String>();
			do
			{
				String nodeType = rs.getString(1);
				String nodeIp = rs.getString(2);
				nodeTypeVsNodeIp.put(nodeType,nodeIp);
			}
			while (rs.next());
			LOGGER.info("Topology populated by the fos in gvnid " + gvnId + ". peer ip is " + ipAddress+ ". "+ nodeTypeVsNodeIp);
			//check if Master ip not available
			if(masterIp==null||nodeTypeVsNodeIp.get("M")==null||(!nodeTypeVsNodeIp.get("M").equals(masterIp))){
				return false;
			}
				//check if Slave ip not available
			if(slaveIp==null||nodeTypeVsNodeIp.get("S")==null||(!(nodeTypeVsNodeIp.get("S").equals(slaveIp)))){
				return false;
			}
			//check if secondslave ip not available
			if(secSlaveIp==null||nodeTypeVsNodeIp.get("SS")==null||(!nodeTypeVsNodeIp.get("SS").equals(secSlaveIp))){
				return false;
			}
				//No need to check the coordinator/ss server ip...
			return true;
		}finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (st != null)
			{
				st.close();
			}
			if (conn != null)
			{
				conn.close();
			}
		}
	}

	/**
	 * removes the existing topology and its metadata from the cms ip
	 * @param gvnId
	 * @param ipAddress
	 * @throws Exception 
	 */
	public static void removeTopology(Long gvnId, String ipAddress) throws Exception
	{
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try
		{
			Properties connProps = getConnectionProperties(gvnId, ipAddress);
			conn = getConnection(connProps);
			String dbType = connProps.getProperty("dbtype");
			// Both branches stop quietly when the Quorum storage or its functions are missing, but
			// a failure after that is logged and rethrown.
			if (dbType.equals("MYSQL"))
			{
				conn.setCatalog("mysql"); // NO I18N
				st = conn.createStatement();
				rs = st.executeQuery("show tables like 'Quorum'"); // NO I18N
				if (!rs.next())
				{
					LOGGER.info("Quorum table doesn't exist. So returning!...");
					return;
				}
			}
			else
			{
				try
				{
					st = conn.createStatement();
					rs = st.executeQuery("select pg_stat_file('Quorum/')"); // NO I18N
				}
				catch (SQLException e)
				{
					LOGGER.info("Quorum Dir doesn't exist or error accessing it. So returning!...");
					return;
				}
				rs = st.executeQuery("select count(*) from pg_proc where proname like '%quorum'"); // NO I18N
				if (rs.next())
				{
					if(rs.getInt(1) < 13)
					{
						LOGGER.info("Postgres functions for Quorum are not completely created yet. So returning!...");
						return;
					}
				}
			}
			if (dbType.equals("MYSQL"))
			{
				// Every row is removed, including the APP or SS third component.
				st.executeUpdate("delete from Quorum"); //NO I18N
			}
			else
			{
				rs = st.executeQuery("select deleteall_quorum()"); // NO I18N
			}

			LOGGER.info("Existing topology removed from the failed ip.. " + ipAddress);
		}
		catch (Exception exc)
		{
			LOGGER.log(Level.INFO, "Exception while removing the topology in the IP: " + ipAddress, exc);
			throw exc;
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (st != null)
			{
				st.close();
			}
			if (conn != null)
			{
				conn.close();
			}
		}
	}
	
	/**
	 * returns database type like mysql or postgres for the corresponding cluster
	 * @param gvnId
	 * @return
	 * @throws Exception
	 */
	public static List<String> getClusterType(Long gvnId) throws Exception
	{
		// Returns the application names for the cluster. Callers test with contains, so a cluster
		// may list more than one type.
		String sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetTypeForClusterMonitor", gvnId);
		return DBUtil.getResults(sql, 1);
	}
}
