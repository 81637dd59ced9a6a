/*
 * Declares the remote provisioning operations used by the rest of the program. These cover adding
 * nodes, cluster IPs and accounts; removing or killing nodes and application servers; changing
 * reprovisioning and admin status; and provisioning standard and Redis clusters and their
 * secondary slaves. Every method declares Exception, so callers handle any failure themselves.
 * Within this document, Redis provisioning and failed-server rejoining reach these operations
 * through APIFactory.getProvisioningRemote().
 */
package com.adventnet.sas.provisioning;

import com.adventnet.persistence.DataObject;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.FailureDetail;

import java.util.List;

public interface ProvisioningRemote
{
	/**
	 * The three schedule/request modes are not ordered by their names: 1 enables both, 0 disables
	 * schedules but keeps requests, and 2 keeps schedules but disables requests.
	 */
	public static final int ENABLE_SCHEDULES_ENABLE_REQUESTS  = 1;
	public static final int DISABLE_SCHEDULES_ENABLE_REQUESTS = 0;
	public static final int ENABLE_SCHEDULES_DISABLE_REQUESTS = 2;
	public static final int CUSTOM_TAG_THRESHOLD = 100;
	
	public Long initializeAppServerVersion(Long appServerId, String version) throws Exception;
	public void updateAppServerVersionDetails(Long nodeId, Long appServerVersionId) throws Exception;
	public void provisionNode(String ipAddress,boolean autoaddaccount) throws Exception;
	/**
	 * RedisProvisioning.addClusterIp calls this with a null node type and assignNode false to
	 * register a bare cluster IP.
	 */
	public void provisionNode(String ipAddress,String nodeType,boolean assignNode) throws Exception;
	/**
	 * RedisProvisioning.addGridNode calls this with the cluster IP in the nodeType position,
	 * assignNode true and metadata REDIS.
	 */
	public void provisionNode(String ipAddress,String nodeType,boolean assignNode,String metaData)throws Exception;
	public void addAccount(String ipAddress, String user, String password ) throws Exception;
	public void removeNode(Long id) throws Exception;
	public void changeReprovisioningStatus (String ipAddress, Boolean status ) throws Exception;
	public void changeReprovisioningStatus (Long id, Boolean status) throws Exception;
	public void downAdminStatus(String nodeIp)throws Exception;
	public void downRedisAdminStatus(String clusterIp,String msterIp, String slaveIp, Long categoryID) throws Exception;
	public void killClusterMember(String ipAddress) throws Exception;
	public void killRedisClusterMember(String ipAddress) throws Exception;
	public void killApplicationServer(String containingclip, String clientip ) throws Exception;
	public void softKillApplicationServer(String containingclip, String clientip ) throws Exception;
	public DataObject provisionCluster( List clusterDetails ) throws Exception;
	public DataObject provisionCluster( ClusterDetail clusterDetail ) throws Exception;
	public DataObject provisionCluster( ClusterDetail clusterDetail, boolean forCluster ) throws Exception;
	public DataObject provisionCluster( ClusterDetail clusterDetail, boolean forCluster, boolean preDeployApplication ) throws Exception;
	public DataObject provisionRedisCluster(ClusterDetail clusterDetail,boolean fornode) throws Exception;
	public DataObject provisionRedisSecondarySlave(FailureDetail fd) throws Exception;
	public String getServiceIP(Long instanceID) throws Exception;
	/**
	 * RejoinFailedServer calls this with preDeployApplication false, after the deployer has
	 * handled the failure of the node being rejoined.
	 */
	public DataObject provisionSecondarySlave(FailureDetail fd, boolean preDeployApplication) throws Exception;
	public String changeClusterName(String RedisClusterIP, String newClusterName) throws Exception;
}
