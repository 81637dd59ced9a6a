/*
 * Lifecycle callbacks that each component's deployer implements. Deployer calls them through its
 * proxy on one instance per component type, in list order, so an implementation reports failure
 * only by throwing; a normal return counts as success for checks such as isResurectable and
 * isSecondarySlaveOK.
 */
package com.adventnet.sas.provisioning.cluster;

/**
 * This class defines the event methods
 */

public interface DeployerInterface 
{
	public void installMaster( ClusterDetail detail ) throws Exception;
	public void installSlave( ClusterDetail detail ) throws Exception;
	public void installSecondarySlave(FailureDetail detail) throws Exception;
        public void isSecondarySlaveOK( FailureDetail detail ) throws Exception;
	public void isResurectable( FailureDetail detail ) throws Exception;
	public void prepareFreeNodeForRestoration(String nodeIp, FailureDetail detail) throws Exception;	
	public void handlePreFailure( FailureDetail detail ) throws Exception;
	public void handleFailure( FailureDetail detail ) throws Exception;
	public void handlePostFailure( FailureDetail detail, boolean isSuccess ) throws Exception;
        public void shutdownServer(String masterNodeIP, String slaveNodeIP, boolean isMasterShutdown) throws Exception;
	public void unInstall(String address) throws Exception;
	public void deleteData(String address)throws Exception;
      /**
       * By default a component always reports itself as not already deployed, so Deployer installs
       * it unless the implementation overrides this method and returns normally.
       */
      default public void isComponentAlreadyDeployedOnNode(String masterIp, String nodeIp) throws Exception {
          throw new Exception("Component will not be installed on Node by default.");
    }

}
