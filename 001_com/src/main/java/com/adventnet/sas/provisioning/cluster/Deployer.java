/*
 * Provisions and repairs replicated database clusters by sending each lifecycle event to a
 * deployer class configured for every component type in the cluster. The static entry points wrap
 * the type list in a dynamic proxy over DeployerInterface, so a single call reaches each
 * component's deployer in turn, with PGBOUNCER moved last and BACKUP run after all others.
 * provisionCluster installs the master, then the slave, then at most one secondary slave, starting
 * FOS on each node over SSH and writing audit records. handleFailure either replaces a failed node
 * of a two-node pair or rearranges a chain of secondary slaves, and for non-POSTGRES chains may
 * then add a fresh secondary slave when too few remain.
 */
package com.adventnet.sas.provisioning.cluster;

import com.adventnet.sas.ds.GridComponents;
import com.adventnet.sas.provisioning.NodeStore;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This is used to call the respective events on all the classes
 */

public class Deployer
{
    private static final Logger LOGGER = Logger.getLogger(Deployer.class.getName());
    /**
     * Value is in milliseconds and is read once when the class loads; the default is 2*60*60*1000
     * = 7,200,000 ms, or two hours, unless the configuration key overrides it.
     */
    public static final int FAILED_NODE_RESURRECTION_TIME_OUT = Configuration.getInteger("com.adventnet.sas.noderesurrection.maxtimeout", 2*60*60*1000);
    
    /**
     * Reads the class name registered for the type under DEPLOYERCLASSNAME and builds a new
     * instance through its no-argument constructor on every call. A missing class, or one that is
     * not a DeployerInterface, surfaces as an exception to the caller.
     */
    public static DeployerInterface newDeployer(String type) throws Exception
    {
        String className =(String) Type.getValue("DEPLOYERCLASSNAME", type);
        return (DeployerInterface) Class.forName(className).newInstance();
    }
    
    /**
     * Every DeployerInterface call on the returned proxy is routed to DeployerImpl.invoke, which
     * repeats it once per listed type. The list is stored by reference, so the PGBOUNCER
     * reordering done in invoke also changes the caller's list.
     */
    public static DeployerInterface getProxy(List type) throws Exception
    {
        DeployerImpl impl = new DeployerImpl();
        impl.types = type;
        Class clazz = DeployerInterface.class;
        ClassLoader loader = clazz.getClassLoader();
        Object proxy = Proxy.newProxyInstance(loader,new Class[] {clazz}, impl);
        return (DeployerInterface) proxy;
    }
    
    /**
     * The FOS command points at the master with a service monitor derived from the types, and the
     * target node must be at index 0 of detail.secondarySlaves.
     */
    public static void provisionSecondarySlave( FailureDetail detail ) throws Exception
    {
        List type = detail.type;
        DeployerInterface deployer = getProxy(type);
        try
        {
            String serviceMonitor = Type.getTypeForFOS(type);
            String fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.masterIP,serviceMonitor);
            installSecondarySlave( deployer , detail, fosCmd);
        } 
        catch (Exception excp)
        {
            throw excp;
        }
    }
    
     /**
      * Runs the check on each component's deployer. Success means no deployer threw; the first
      * exception is passed straight to the caller.
      */
     public static void isSecondarySlaveOK( FailureDetail detail ) throws Exception
    {
        List type = detail.type;
        DeployerInterface deployer = getProxy(type);
        deployer.isSecondarySlaveOK(detail);
    }
    
    /**
     * Installs strictly in the order master, slave, secondary slave, because each install reaches
     * the proxy's deployers and then starts FOS on that node. A single cluster-level audit entry
     * is written on success or failure, besides the per-component entries from the install
     * helpers.
     */
    public static void provisionCluster( ClusterDetail detail ) throws Exception
    {
        List type = detail.getType();
    	String typeStr = Type.getTypeForAudit(type);
        DeployerInterface deployer = getProxy(type);
        try
        {
            String mgMasterIP = null;
            if(detail.getMiscDetails() != null) {
              mgMasterIP =  detail.getMiscDetails().getProperty("mg_master_host"); 
            }
            // True only on a slave grid whose sole component is MYSQL or POSTGRES; only then may a
            // node whose database is already present be skipped. For any other grid or type mix,
            // every node is installed.
            boolean isSlaveGridAndSingleDBComponent = SiteReplicationUtil.isSlaveGrid() && (type.size() == 1) && (type.get(0).equals("MYSQL") || type.get(0).equals("POSTGRES"));
            String serviceMonitor = Type.getTypeForFOS(type);
            String fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.masterIP,serviceMonitor,detail.clusterLabel);
            // Once any node has been installed here, the conditions below stop asking
            // isComponentAlreadyDeployedOnNode, so every later node is installed too. Example: the
            // master is found deployed and skipped (count 0), the slave is also found deployed and
            // skipped, and the secondary slave is then checked against the slave.
            byte numberOfNodesDeployed = 0;
            // For the master, the reference host is mg_master_host from the misc details, which
            // stays null when no misc details are given.
            if( !isSlaveGridAndSingleDBComponent || !isComponentAlreadyDeployedOnNode(deployer, mgMasterIP, detail.masterIP)) {
                installMaster( deployer , detail, fosCmd  );
                numberOfNodesDeployed++;
            }
            // Runs even when the install was skipped, so a node with an existing deployment still
            // gets FOS started if it is not already running.
            checkAndStartFOS(fosCmd, detail.masterIP);
            if( !isSlaveGridAndSingleDBComponent || numberOfNodesDeployed != 0 || !isComponentAlreadyDeployedOnNode(deployer, detail.masterIP, detail.slaveIP)) {
                installSlave( deployer, detail, fosCmd );
                numberOfNodesDeployed++;
            }
            checkAndStartFOS(fosCmd, detail.slaveIP);
            if (detail.secondarySlaves.size() > 0)
            {
                // The secondary slave is installed through a FailureDetail with id -1, peered with
                // the slave and marked not resurrectable. Only the first entry of secondarySlaves
                // is used.
                FailureDetail fd = new FailureDetail(new Long(-1), detail.publicIP,detail.getType());
                String secSlave1 = (String)(detail.secondarySlaves.get(0));
                List iplist = new ArrayList();
                iplist.add(secSlave1);
                fd.peerIP = detail.slaveIP;
                fd.secondarySlaves = iplist;
                fd.masterIP = detail.masterIP;
                fd.isResurectable = false;
                if( !isSlaveGridAndSingleDBComponent || numberOfNodesDeployed != 0 || !isComponentAlreadyDeployedOnNode(deployer, detail.slaveIP, secSlave1)) {
                    installSecondarySlave(deployer, fd, fosCmd  );                
                }
                checkAndStartFOS(fosCmd, secSlave1);
            }
                // Reached only when every install and FOS check above completed without throwing.
                APIFactory.getAuditLocal().auditClusterProvisioning(detail.publicIP, detail.masterIP, detail.slaveIP, typeStr, true, "Deployed successfully" );
        } 
        catch (Exception excp)
        {
                // Credentials are removed from the exception text before auditing, and the
                // original exception is rethrown to the caller.
                APIFactory.getAuditLocal().auditClusterProvisioning(detail.publicIP, detail.masterIP, detail.slaveIP, typeStr, false, "Deploy "+typeStr+" unsuccessful. "+com.adventnet.sas.provisioning.Configuration.fadeCredentials(""+excp));
            throw excp;
        }
    }

    /**
     * Installs the master through every component deployer and then runs the FOS command on the
     * master node. When the master component name matches the configured redis-instance value,
     * ignoring case, the command runs under that account instead. On failure it logs, writes a
     * failed audit entry and rethrows, with no rollback.
     */
    private static void installMaster(DeployerInterface deployer, ClusterDetail detail, String fosCmd) throws Exception 
    {
            List type = detail.getType();
            String typeStr = Type.getTypeForAudit(type);
            String component = Type.getMaster(typeStr);
            try { 
                   deployer.installMaster( detail );
                   String redisAccount = com.adventnet.sas.provisioning.Configuration.get("redis-instance");
                   if(component.equalsIgnoreCase(redisAccount))
                   {
                      SASSshUtil.execute(detail.masterIP, redisAccount, fosCmd);
                   }
                   else{
                          SASSshUtil.execute(detail.masterIP, fosCmd);
                   	}
                   	APIFactory.getAuditLocal().auditClusterProvisioning(detail.publicIP, detail.masterIP, detail.slaveIP, component, true, "provision "+component+" successful." );
            	}
		 catch(Exception excp) {
			 LOGGER.log(Level.SEVERE, "Not able to provision master " + detail, excp );
			 APIFactory.getAuditLocal().auditClusterProvisioning(detail.publicIP, detail.masterIP, detail.slaveIP, component, false, "provision "+component+" unsuccessful."+com.adventnet.sas.provisioning.Configuration.fadeCredentials(""+excp));
			 throw excp;
		  }
    }
    
    /**
     * Works like installMaster but on the slave node. On failure it also sends HUP to fos on both
     * nodes before rethrowing.
     */
    private static void installSlave(DeployerInterface deployer,ClusterDetail detail,String fosCmd ) throws Exception
    {
       	List  type = detail.getType();
        String typeStr = Type.getTypeForAudit(type);
        String component = Type.getSlave(typeStr);
        try {
            deployer.installSlave(detail);
            String redisAccount = com.adventnet.sas.provisioning.Configuration.get("redis-instance");
            if(component.equalsIgnoreCase(redisAccount))
            {
               SASSshUtil.execute(detail.slaveIP, redisAccount, fosCmd);
            }
	    else{	
                   SASSshUtil.execute(detail.slaveIP, fosCmd);
		}
            APIFactory.getAuditLocal().auditClusterProvisioning(detail.publicIP, detail.masterIP, detail.slaveIP, component, true, "provision "+component+" successful."); 
          
        }
        catch(Exception excp)
            {
            LOGGER.log(Level.SEVERE, "Not able to provision slave " + detail, excp );
            APIFactory.getAuditLocal().auditClusterProvisioning(detail.publicIP, detail.masterIP, detail.slaveIP, component, false, "provision "+component+" unsuccessful."+com.adventnet.sas.provisioning.Configuration.fadeCredentials(""+excp));
            // The master is signalled as well because installMaster has already started FOS there.
            SASSshUtil.execute(detail.masterIP , "killall -HUP fos" );//killall fos written for rolling back.
            SASSshUtil.execute(detail.slaveIP, "killall -HUP fos" );
            throw excp;
        }
    }
    
    /**
     * Unlike the master and slave helpers, this writes no audit entry; the node it works on is
     * secondarySlaves at index 0.
     */
    private static void installSecondarySlave(DeployerInterface deployer,FailureDetail detail,String fosCmd ) throws Exception
    {
       	List  type = detail.type;
        String typeStr = Type.getTypeForAudit(type);
        String component = Type.getSlave(typeStr);
        LOGGER.info("installSS " + component);
        try {
            deployer.installSecondarySlave(detail);
            String redisAccount = com.adventnet.sas.provisioning.Configuration.get("redis-instance");
            if(component.equalsIgnoreCase(redisAccount))
            {
               SASSshUtil.execute(detail.secondarySlaves.get(0), redisAccount, fosCmd);
            }
            else{
		 	SASSshUtil.execute(detail.secondarySlaves.get(0), fosCmd);
		}
            // Deleting the file and then appending leaves vip.txt holding only the cluster's
            // public IP, whatever it contained before.
            SASSshUtil.execute(detail.secondarySlaves.get(0), "rm -f ./fos/vip.txt;echo " + detail.publicIP +" >> ./fos/vip.txt");
          
        }
        catch(Exception excp)
            {
            LOGGER.log(Level.SEVERE, "Not able to provision slave " + detail, excp );
            throw excp;
        }
    }
    

    /**
     * handlePreFailure always runs first. With no secondary slaves, the failed node is replaced by
     * itself or a free node. Otherwise the chain is rearranged, with one path for POSTGRES and
     * another for all other component mixes, and handlePostFailure is called with true on
     * completion.
     */
    public static void handleFailure(FailureDetail detail) throws Exception {
        LOGGER.info("handleFailure called ");
        // Connections are aborted cluster-wide only when the failed node is a master and the
        // cluster's public IP is not the main database IP.
        if(!(detail.publicIP).equals(GridComponents.getMainDBIP()) && detail.nodeType == Type.MASTER) {
            Propagator.propagate(detail.clusterID, Propagator.PropagationType.ABORT_ALLCONNECTIONS_PROPAGATION);
        }
        String component = Type.getTypeForAudit(detail.type);
        component = Type.getSlave(component);

        APIFactory.getAuditLocal();
        DeployerInterface deployer = getProxy(detail.type);
        String typeStr = Type.getTypeForFOS(detail.type);
        // Liveness is sampled once here and reused by isResurectable, removeTopology and every
        // branch below, so a node that changes state mid-handling is not noticed.
        detail.isFailedNodeAlive = NodeStore.isAlive(detail.failedIP);

            LOGGER.info("Failure detail ... \n"+detail);
        deployer.handlePreFailure(detail);

        // Two-node pair: if fillReplacementDetails finds neither the failed node itself nor a free
        // node, replacementIP stays unset and nothing after handlePreFailure runs.
        if(detail.secondarySlaves.size() == 0 )
        {
	   	String fosCmd = Cluster.getInstallFOSCmd(detail.publicIP,detail.peerIP,typeStr);
            // A nodeType value of 2 marks the failed node as the slave for the deployers.
            detail.isSlave = (detail.nodeType.intValue()==2 );

         try {
               fillReplacementDetails(detail);
               if( detail.replacementIP!= null) {
                   deployer.handleFailure(detail);
                   removeTopology(detail);
		   // FOS is started on the replacement only after the deployers have handled the failure
		   // and the topology entry has been cleared.
		   SASSshUtil.execute(detail.replacementIP,fosCmd);
                   deployer.handlePostFailure(detail, true);
               }
           }
           catch(Exception excp) {
               LOGGER.log(Level.SEVERE, "handleFailure unsuccessful for " + detail, excp);
               throw excp;

           }
        }
        else
        {

            // The nearest and last chain members are stored on the detail so the deployers and
            // restoreNewNode can read them.
            detail.nearestSlaveIP = Cluster.getNearestSlaveIP(detail.failedIP,detail.masterIP,detail.slaveIP,detail.secondarySlaves);
            detail.lastSlaveIP = Cluster.getLastChainIP(detail.secondarySlaves);
            String fosCmd = "";
      	    // On the POSTGRES path, resurrection depends on the deployers' checks, not on the
      	    // node's position in the chain, and no new node is restored afterwards.
      	    if (detail.type.contains("POSTGRES")) {
                try {
                            detail.isResurectable = isResurectable(detail);
                            Cluster.updateFailures(detail);
                            // A master or slave failure gets a FOS command peered with peerIP; any
                            // other node type is peered with the master.
                            if (detail.nodeType.equals(Type.MASTER) || detail.nodeType.equals(Type.SLAVE)) {
                                fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.peerIP, typeStr);
                            }
                            else {
                                //secondary slave and isting is included
                                fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.masterIP, typeStr);
                            }


                            if (detail.nodeType.equals(Type.MASTER) || detail.nodeType.equals(Type.SLAVE)) {
                        	// The nearest slave's vip.txt is removed only if it exists, so a
                        	// missing file does not make the SSH command fail.
                        	SASSshUtil.execute(detail.nearestSlaveIP, "[ ! -f ./fos/vip.txt ] || rm -f ./fos/vip.txt");
                            }
                            try {
                                deployer.handleFailure(detail);
                                // The failed node rejoins, getting FOS and a vip.txt overwritten
                                // with the public IP, only when it is both alive and
                                // resurrectable.
                                if (detail.isFailedNodeAlive && detail.isResurectable) {
                                    SASSshUtil.execute(detail.failedIP, fosCmd);
                                    String cmd = "echo " + detail.publicIP + " > ./fos/vip.txt";
                                    SASSshUtil.execute(detail.failedIP, cmd);
                                }
                            }
                            catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Secondary updation failed, hence reverting the partial data ", e);
                                // The failure is not rethrown: data is reverted and
                                // handlePostFailure below still reports success.
                                Cluster.revertData(detail);
                            }
                            deployer.handlePostFailure(detail, true);
                    }
                    catch(Exception e) {
                         LOGGER.log(Level.SEVERE, "handleFailure unsuccessful for " + detail, e);
                         throw e;
                    }
            }
            //other components
            else
            {
                try {
                        // Failures are recorded before any deployer is called, for both the
                        // master/last-slave path and the mid-chain path.
                        Cluster.updateFailures(detail);
                       if(detail.nodeType.equals(Type.MASTER) || detail.nodeType.equals(Type.SLAVE)) {
                        fosCmd = Cluster.getInstallFOSCmd(detail.publicIP,detail.peerIP,typeStr);
			   }
			else{//secondary slave and isting is included
                		fosCmd = Cluster.getInstallFOSCmd(detail.publicIP,detail.masterIP,typeStr);
    			}
                        //Replace the failednode with sec slave only when the failednode is not lastslave
                        if (detail.nodeType.equals(Type.MASTER) || detail.failedIP.equals(detail.lastSlaveIP)) {
                            detail.isResurectable = true;
                            deployer.handleFailure(detail);
                            if(detail.isFailedNodeAlive) {
				    removeTopology(detail);
                                    SASSshUtil.execute(detail.failedIP,fosCmd);
                                    String cmd = "rm -f ./fos/vip.txt;echo " + detail.publicIP +" >> ./fos/vip.txt";
                                    SASSshUtil.execute(detail.failedIP,cmd);
                                    }
                            if (detail.nodeType.equals(Type.MASTER)) {
                                // After a master failure, the nearest slave loses its vip.txt.
                                SASSshUtil.execute(detail.nearestSlaveIP, "rm -f ./fos/vip.txt");
                            }
                        }
                        //failed node is active only when failed node is not last slave
                        else {

                        	// A mid-chain failure calls the deployers twice on the same detail,
                        	// first with isResurectable false and then true. A failure in the
                        	// first call aborts the handling, while a failure in the second is
                        	// reverted and handling continues.
                        	detail.isResurectable = false;
                        	deployer.handleFailure(detail);
                        	try {
                            		detail.isResurectable = true;
                            		deployer.handleFailure(detail);

                            		if(detail.isFailedNodeAlive) {
                            		    SASSshUtil.execute(detail.failedIP,fosCmd);
                            		    String cmd = "rm -f ./fos/vip.txt;echo " + detail.publicIP + " >> ./fos/vip.txt";
                           		    SASSshUtil.execute(detail.failedIP, cmd);
                                	}
                        	}
                        	catch(Exception e) {
                            		LOGGER.log(Level.SEVERE, "Secondary updation failed, hence reverting the partial data ", e);
                            		Cluster.revertData(detail);
                        	}
                        }
                        // Runs after either path and never throws, so handlePostFailure is reached
                        // even when restoration fails.
                        restoreNewNode(detail);
                        deployer.handlePostFailure(detail,true);

                    }
                    catch(Exception e) {
                        LOGGER.log(Level.SEVERE, "handleFailure unsuccessful for " + detail, e);
                        throw e;
                    }
            }
        }
    }
    
    /**
     * Acts only when the failed node was the master, is alive and is resurrectable, and the types
     * include MYSQL, or POSTGRES with postgres.quorum.enable true (default false). The topology
     * entry is keyed by clusterID and replacementIP.
     */
    public static void removeTopology(FailureDetail detail) throws Exception {
        if( ( detail.type.contains("MYSQL") || (detail.type.contains("POSTGRES") &&  Configuration.getBoolean("postgres.quorum.enable","false")))
                && Objects.equals(detail.masterIP, detail.failedIP) && detail.isResurectable && detail.isFailedNodeAlive) {
            TopologyPopulator.removeTopology(detail.clusterID,detail.replacementIP);
        }
    }

    /**
     * Estimates the node count as the cluster's service count divided by the number of types,
     * minus one for the failed node. Example: 6 services over 2 types gives 3 - 1 = 2; with
     * min-slave-count 3, 2 < 3, so a free node is requested. Every exception, including an
     * unparsable min-slave-count, is only logged.
     */
    private static void restoreNewNode(FailureDetail detail)
    {
        String newSlaveIP = "";
        try {
                Long minServerCnt = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("min-slave-count"));
                Long availCount = (Cluster.getClusterServiceCount(detail.publicIP)/(detail.type.size())-1L);
                if(availCount < minServerCnt)
                {
                    newSlaveIP = NodeStore.getFreeNode(detail.type,detail.publicIP);
                    if(newSlaveIP != null)
                    {
                        LOGGER.log(Level.INFO,"Restoration started in new node "+newSlaveIP);
                        List iplist = new ArrayList();
                        iplist.add(newSlaveIP);
                        detail.secondarySlaves = iplist;
                        detail.isResurectable = false;
                        // If the failed node was not the chain's last slave, the new node attaches
                        // after the current last slave; otherwise peerIP keeps its existing value.
                        if (!detail.failedIP.equals(detail.lastSlaveIP)) {
                            detail.peerIP = detail.lastSlaveIP;
                        }
                        LOGGER.log(Level.INFO,"New Sec Slave joining with "+ detail.peerIP);
                        // The reservation on the free node is cleared before the remote
                        // provisioning call that installs it as a secondary slave.
                        NodeStore.unsetReservedBy(newSlaveIP);
                        APIFactory.getProvisioningRemote().provisionSecondarySlave(detail,true);
                    }
                    else
                    {
                        LOGGER.log(Level.WARNING,"No Free Node available !!!!");
                        APIFactory.getAuditLocal().audit("No Free Node is available. No of running sec slaves less than configured.. in grid");
                    }
                }
            }
        catch(Exception e)
        {
             LOGGER.log(Level.SEVERE,"Exception while restoring in new node "+newSlaveIP,e);
        }
    }
    
    /**
     * Prefers bringing the failed node back in place, and otherwise takes a free node. Tables are
     * updated only when a replacement is chosen; if there is none, replacementIP is left unchanged
     * and the caller skips recovery.
     */
    private static void fillReplacementDetails(FailureDetail detail) throws Exception
    {
        boolean doSwap = isResurectable(detail);
        if (doSwap)
        {
            detail.isResurectable = true;
            detail.replacementIP = detail.failedIP;
            Cluster.updateTablesAfterFailure(detail);
            return;
        }
        String newSlaveIP = NodeStore.getFreeNode(detail.type,detail.publicIP,detail);
        if(newSlaveIP != null)
        {
            detail.replacementIP = newSlaveIP;
            Cluster.updateTablesAfterFailure(detail);
        }
    }

    /**
     * Returns false without asking the deployers when the node is not alive. Otherwise it returns
     * true only if every component deployer's isResurectable returns normally; any exception is
     * logged and yields false.
     */
    private static boolean isResurectable(FailureDetail detail)
    {
        boolean isResurectable = false;
        try {
            boolean isNodeAlive = detail.isFailedNodeAlive;
            if (!isNodeAlive) {
                LOGGER.info( detail.failedIP +  "is not alive." );
                return false;
            }
            DeployerInterface deployer = getProxy(detail.type);
            deployer.isResurectable(detail);
            isResurectable = true;
        }
        catch(Exception excp) {
            LOGGER.log(Level.INFO,"isResurectable check failed"+detail,excp);
        }
        LOGGER.info("isResurectable returning "+ isResurectable + " for " + detail );
        return isResurectable;
    }


	/**
	 * This and the next two operations create one deployer for the single named type instead of
	 * the proxy, so the PGBOUNCER and BACKUP ordering does not apply to them.
	 */
	public static void shutdownServer(String masterNodeIP, String slaveNodeIP, boolean isMasterShutdown,String type) throws Exception
	{
		 DeployerInterface deployer = newDeployer(type);
		 deployer.shutdownServer(masterNodeIP, slaveNodeIP,isMasterShutdown);
	}

	public static void deleteData(String address,String type) throws Exception
	{
		 DeployerInterface deployer = newDeployer(type);
		 deployer.deleteData(address);
	}
	
	public static void unInstall(String address,String type) throws Exception
	{
		LOGGER.log(Level.INFO,"unInstall called in Deployer {0} {1}" , new Object[]{address , type});
		 DeployerInterface deployer = newDeployer(type);
		 deployer.unInstall(address);
	}

	public static int getResurrectionTimeOut()
	{
		// The timeout is fixed when the class loads; later configuration changes are not picked
		// up.
		return FAILED_NODE_RESURRECTION_TIME_OUT;
	}

    
    
    /**
     * Invocation handler behind getProxy; it returns null because every method in
     * DeployerInterface returns void.
     */
    private static class DeployerImpl implements InvocationHandler
    {
        /**
         * Shared with the caller of getProxy and reordered in place on each invocation.
         */
        List types;
        
        public Object invoke(Object proxy,Method method, Object[] args) throws Throwable
        {
            try
            {
                // PGBOUNCER must be the last one in list while invoking deployer methods
                if(types.contains("PGBOUNCER")){
                    // Removing and re-adding the entry moves it to the end. Example: [PGBOUNCER,
                    // POSTGRES, BACKUP] becomes [POSTGRES, BACKUP, PGBOUNCER]; the loop then skips
                    // BACKUP, runs POSTGRES and then PGBOUNCER, and BACKUP runs last.
                    types.remove("PGBOUNCER");
                    types.add("PGBOUNCER");
                }
                for(int i = 0 ; i < types.size() ; i++)
                {
                    //skip Backup type here, it is invoked after all other types
                    String type = (String) types.get(i);
                    if("BACKUP".equals(type)){
                        continue;
                    }
                    // A new deployer instance is created for each type on every proxied call.
                    DeployerInterface deployer = newDeployer( type );
                    LOGGER.info("Calling "+ method + " on " + deployer);
                    // The first deployer that throws stops the loop, so later types are not called
                    // for this method.
                    method.invoke( deployer, args );
                }
                if(types.contains("BACKUP"))
                {
                    DeployerInterface deployer = newDeployer( "BACKUP" );
                    LOGGER.info("Calling "+ method + " on " + deployer);
                    method.invoke( deployer, args );
                }
                return null;
            }
            catch(InvocationTargetException excp)
            {
                // Unwraps the reflection wrapper so callers catch the deployer's own exception.
                throw excp.getCause();
            }
        }
    }
    
    /**
     * Checked exception that carries either a message or a wrapped cause.
     */
    public static class SecSlaveNotOK extends Exception
    {
        public SecSlaveNotOK(String msg)
        {
            super(msg);
        }
        public SecSlaveNotOK(Exception ex){
                super(ex);
        }
    }
    /**
     * Called through the proxy, this returns true only when every component's deployer confirms by
     * returning normally. A deployer that does not override the default method always throws, so a
     * mix containing one yields false and the node is installed.
     */
    public static boolean isComponentAlreadyDeployedOnNode(DeployerInterface deployer, String masterIp, String nodeIp) {
        try {
            deployer.isComponentAlreadyDeployedOnNode(masterIp, nodeIp);
            return true;
        } catch(Exception e ) {
            LOGGER.log(Level.INFO,e.getMessage());
            return false;
        }
    }
    /**
     * Appending "; echo $?" makes the output end with the check command's exit status, and only
     * output ending in 0 counts as running. Example: status 1 leaves output ending in 1, so the
     * FOS command is run on the node.
     */
    public static void checkAndStartFOS(String fosCmd, String nodeIp) throws Exception {
        String fosRunningCmd = com.adventnet.sas.provisioning.Configuration.get("fos-check")+" ; echo $?";
        String fosResult = SASSshUtil.execute(nodeIp, fosRunningCmd);
        LOGGER.log(Level.INFO,"Result of fos running command in node {0} : {1}",new Object[]{nodeIp,fosResult});
        if(!fosResult.endsWith("0")){
            LOGGER.log(Level.INFO,"FOS is not running in {0} ,Going to start FOS in {0} ",nodeIp);
            SASSshUtil.execute(nodeIp, fosCmd);
        }
    }
}
