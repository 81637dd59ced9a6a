/*
 * Finds, reserves, checks and releases machines (nodes) and per-user accounts for provisioning.
 * The reservation state lives in database tables, read through QueryProvider SQL and written
 * through DBUtil and persistence update queries. Selection runs in a fixed order: a candidate list
 * is read from the database, each entry is checked by ping and by an SSH command, and only then is
 * it reserved under this server's ID, so the first entry that passes every step is returned.
 * Releasing goes the other way: the canFree methods gather the grid resource IDs tied to an
 * address, and the free methods clean the machine over SSH, delete those resources, clear the
 * reservation columns and audit the outcome. All members are static and hold no state beyond the
 * logger.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.DeployerInterface;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.provisioning.monitoring.Monitoring;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.GridRemote;
import com.adventnet.sas.server.GridResource;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.PingUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeStore {

	private static final Logger LOGGER = Logger.getLogger( NodeStore.class.getName() );
	
	/**
	 * Walks the free public IPs in query order and reserves each one before checking liveness. The
	 * first address that is reserved and does not answer ping is returned; an exception is thrown
	 * when none qualifies, including when the list is empty.
	 */
	public static String getFreeVirtualIP() throws Exception {
		
		String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetFreePublicIps");
		List list = DBUtil.getResults(sql, 1);
		int size = list.size();
		for(int i = 0; i < size; i++)
		{
		  String  address = (String) list.get(i);
		  // The one-argument reserveNode passes no cluster tag and the "MYSQL" type, so the
		  // node-ID reservation query is used rather than the Redis one.
		  boolean reserved = reserveNode(address);
		  if(reserved)
		  {
		    //check if the node with the above ip is already present in the network
		    if(!isVirtualIPAlive(address))
		    {
		   	 LOGGER.info("getFreeVirtualIP returning "+address);
		   	 return address;
		    }
		    else
		    {
		    	LOGGER.severe("New virtualIP "+address+" is already present in network. Cannot use it for provisioning.");
		    }
		  }
		}
		Exception exp = new Exception("No free virtualIPs available");
		throw exp;
	}
	
	private static boolean isVirtualIPAlive(String virtualIP)
	{
		// Starts as true so that a ping which throws counts as alive, and the address is not
		// handed out.
		boolean isAlive=true;
		try
		{
		  isAlive = PingUtil.pingHost(virtualIP);		  	
		}
		catch(Exception excp)
		{
			 LOGGER.log(Level.INFO,"",excp);
		}
		return isAlive;
	}

	/**
	 * Gets a free data server node; applicationType is not used.
	 */
	public static String getFreeNode(List applicationType,String forCluster) throws Exception {
		return getFreeNode(applicationType,forCluster,null);
	}
	
	/**
	 * The list argument is ignored; every call goes to the String overload as "MYSQL", which that
	 * overload widens to the MySQL and Postgres types.
	 */
	public static String getFreeNode(List applicationType,String forCluster,FailureDetail detail) throws Exception {
			return getFreeNode("MYSQL",forCluster,detail);
	}

	public static Long getFreeAccount(AppSvrDetail detail) throws Exception {
			return getFreeAccount("APPLICATION_SERVER",detail);
	}

	public static Long getFreeAccount(String type) throws Exception {
			return getFreeAccount(type, null);
	}

	/**
	 * Only "APPLICATION_SERVER" is accepted; any other type raises IllegalArgumentException before
	 * the database is touched.
	 */
	public static Long getFreeAccount(String type, AppSvrDetail detail) throws Exception {
	  if(!type.equals("APPLICATION_SERVER")){
		  throw new IllegalArgumentException("getFreeAccount is supported only for ApplicationServers");  
	  }
	  String sql = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetFreeAccount", "APPLICATION_SERVER");
	  if(!type.equals("APPLICATION_SERVER")){
		  sql+=" desc";
	  }
	  // The result set is closed in the finally block whether an account is returned, the fallback
	  // is used, or an exception propagates.
	  DBUtil.RS rs = DBUtil.executeQuery(sql);
	  try {
		  Long returnValue=null;
		  while(rs.result.next()) {
            // Columns are read as account ID, machine IP and user name, in that order.
            Long accID = rs.result.getLong(1);//No I18N
			String ip = rs.result.getString(2);//No I18N
			String userName = rs.result.getString(3);//No I18N
			// Accounts whose machine does not ping or refuses an SSH login as that user are
			// skipped. Unlike the node path, nothing is reserved here.
			if(!isProvisionable(ip, accID, userName)) {
				continue;
			}
			// With a failure detail, an account on a machine that evaluateFreeNode flags is kept
			// only as a fallback, and the search continues for another machine. Without a detail,
			// the first provisionable account is returned.
			if( detail != null){
				if(evaluateFreeNode(ip,detail)){
					returnValue = accID;
					continue;
				}
			}
			LOGGER.info("getFreeAccount returning "+accID);
			return accID;
		  }
		  // Holds a value only when every provisionable account was such a fallback; the last one
		  // seen is returned after an audit entry warning that the app server type would again
		  // depend on a single machine.
		  if( returnValue != null){
			  APIFactory.getAuditLocal().logProvisioning(null,"APPLICATION_SERVER",false,"Application server type of failed node is running in a single machine and free node is also in the same machine which will lead to outage of this appserver type if the machine is down ");
			  return returnValue;  
		  }
		  
	  } finally {
		  rs.close();
	  }
	  Exception exp = new Exception("No free accounts available");
	  throw exp;
	}
	
	/**
	 * Each row is a three-element list; evaluateFreeNode reads element 0 as load status, 1 as IP
	 * and 2 as app server count, all as strings.
	 */
	public static List getAvailableAccounts() throws Exception{
		String sql = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetAvailableAccount");
		return DBUtil.getResultAsList(sql,3);
	}
	
	/**
	 * Checks whether the given account IP is the only machine running an app server
	 * with the same load status as the failed account.
	 */
	private static boolean evaluateFreeNode(String accIP,AppSvrDetail detail) throws Exception{
		// Returns true when any row has the failed server's load status, an app server count of
		// exactly 1 and the given IP. For example, rows (2, A, 1) and (2, B, 3) with
		// detail.loadStatus 2 give true for A and false for B, since B hosts three.
		boolean returnValue=false;
		List list = getAvailableAccounts();
		for( Object values : list){
			List valList = (List)values;
			// A non-numeric string here throws NumberFormatException, which propagates out of
			// getFreeAccount.
			int loadStatus = new Integer((String)valList.get(0));
			int appServCount = new Integer((String)valList.get(2));
			if(loadStatus == detail.loadStatus && appServCount == 1){
				String ip = (String)valList.get(1);
				if(accIP.equals(ip)){
					returnValue = true;
				}
			}
		}
		return returnValue;
	}
	
	private static boolean isItAnAccount(String ip) throws Exception{
		String sql = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.IsItAnAccountForAppServer",ip);
		String res1 = DBUtil.getResult(sql,1);
		sql = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.IsItAnAccountForDataServer",ip);
		String res2 = DBUtil.getResult(sql,1);
		// Returns false, which lets getFreeNode use the address, only when both query results are
		// the string "1". Any other pair, such as "1" and "0", keeps the address out.
		if(res1.equals(res2) && res1.equals("1")){
			return false;
		}
		LOGGER.info(ip+" cannot be returned in getFreeNode as it can only be used as an app server");
		return true;
	}

	public static String getFreeNode(String type) throws Exception {
	 return getFreeNode(type,null);
	}

	/*
	  forCluster - if set then accounts belonging to grid with address tag equal to cluster property tag is returned
	               preferentially.
	*/
	public static String getFreeNode(String type, String forCluster) throws Exception {
       return getFreeNode(type, forCluster, null);
	}
	
	public static String getFreeNode(String type,String forCluster, FailureDetail detail) throws Exception {
		  String sql = "";
		  if(!type.equals("APPLICATION_SERVER")){
			  // Any type other than "APPLICATION_SERVER" becomes MYSQL','POSTGRES; the inner
			  // quotes let both names be substituted into the query as one value.
			  type = "MYSQL','POSTGRES";
			  sql+=" desc";
		  }
		  String clusterCriteria="";
	   
		  sql = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetFreeNodeByType",type);
		  
		  // A null or empty cluster keeps the plain type query.
		  if(forCluster != null && !"".equals(forCluster)){
            // The cluster IP is mapped to its address tag ID, which the preference query receives
            // together with the type.
            Long Tag=DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.getAddressIDForClusterIP",forCluster));
            sql=QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetFreeNodeByType.withTagPreference",type, Tag);
		  }

	
	  LOGGER.fine("Query to get Free Node IP "+sql);
	  List list = DBUtil.getResults(sql, 1);
	  LOGGER.fine("Query Result "+list);
	  int size = list.size();
	  for(int i = 0; i < size; i++){
		  String  address = (String) list.get(i);
  	  	  boolean isAcc = isItAnAccount(address);
  	  	  // isItAnAccount is checked first, so excluded addresses are never pinged or reserved.
  	  	  // isProvisionable reserves with the cluster IP as tag, so a node tagged for another
  	  	  // cluster fails reservation and the loop moves on.
  	  	  if( !isAcc && isProvisionable(address,forCluster,detail)) {
  	  		LOGGER.info("getFreeNode returning " + address + " as it is alive");
  	  		return address;
          } 
	  }
	  
	  Exception exp = new Exception("No free nodes available" + (forCluster==null?"":" for cluster : "+forCluster));
	  throw exp;
	}	
	
	/**
	 * Gets one free Redis node from the list of free nodes.
	 * @param clusterIp cluster whose tag is used when reserving the node
	 */
	public static String getRedisFreeNode(String clusterIp) throws Exception{
	  // The cluster IP feeds the candidate query. Reservation uses the Redis query, which matches
	  // by address rather than node ID, with the same cluster tag criteria.
	  String sql = QueryProvider.get("com.adventnet.sas.provisioning.db.RedisDeployer.GetRedisFreeNode", clusterIp);
	  List list = DBUtil.getResults(sql, 1);
	  int size = list.size();
	  for(int i = 0; i < size; i++){
	   String  ip = (String) list.get(i);
       // Because of the && chain, reserveNode runs only for nodes that ping and accept SSH, so
       // unreachable nodes are never reserved.
       if(isPinging(ip) && isRexecOK(ip) && reserveNode(ip,clusterIp,"REDIS")){
	     return ip;
       }
	  }
	  throw new Exception("No free nodes available for redis cluster : " + clusterIp);
	}
	
	/**
	 * Marks the account as reserved by this server's ID. The result is true only when the update
	 * touches exactly one row; zero rows or any exception give false instead of throwing.
	 */
	public static boolean reserveAccount(Long accID)
	{
   	  boolean bool = false;
      try
      {
		 GridRemote gridRemote = APIFactory.getGridRemote();
         Long reservedBy = gridRemote.getLocalServerID();
         String sql      = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.ReserveAccount",reservedBy, accID);
         int result      = DBUtil.executeUpdate(sql);
   	  bool 		 = (result==1);     
      }
      catch(Exception excp)
      {
    	   LOGGER.log(Level.INFO,"reserveNode failed",excp);
      }
    LOGGER.info("reserveAccount for "+accID+"returned "+bool);
    return bool;  
	}
	
	public static boolean reserveNode(String nodeAddress)
	{
      return reserveNode(nodeAddress, null);
	}

	/**
	 * Returns true only when the reservation update changes exactly one row. Any exception is
	 * logged and yields false, so callers treat it like a lost reservation.
	 */
	public static boolean reserveNode(String nodeAddress, String forClusterTag, String type)
	{
   	  boolean bool = false;
      try
      {
		 GridRemote gridRemote = APIFactory.getGridRemote();
         Long reservedBy = gridRemote.getLocalServerID();
         Long nodeAddressId = GridNode.getIDOfNode(nodeAddress);
         String tagCriteria="";
         if(forClusterTag != null){
           Long tagId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.getAddressIDForClusterIP", forClusterTag));          
           // With a cluster tag, only nodes that are untagged or carry that cluster's tag ID can
           // be reserved; without one, tags are not checked.
           tagCriteria=" and (TAG is NULL or TAG="+tagId+")";
         }
         String sql   = null;
         // Only "REDIS" selects the Redis query, which takes the address itself. Every other type,
         // including null, uses the node ID from GridNode.
         if(type != null && type.equals("REDIS")){
          sql = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.ReserveRedisNode",reservedBy, nodeAddress, tagCriteria);   
         }else{
          sql = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.ReserveNode",reservedBy, nodeAddressId,tagCriteria);
         }
         int result   = DBUtil.executeUpdate(sql);
   	  bool 		 = (result==1);     
      }
      catch(Exception excp)
      {
    	   LOGGER.log(Level.INFO,"reserveNode failed",excp);
      }
    LOGGER.fine("reserveNode for "+nodeAddress+"returned "+bool);
    return bool;
	}	
	
	public static boolean reserveNode(String nodeAddress, String forClusterTag)
	{
     return reserveNode(nodeAddress, forClusterTag, "MYSQL");
	}
	
	/**
	 * Checks whether the node is provisionable and reserves it.
	 */
	private static boolean isProvisionable(String ip,String forClusterTag,FailureDetail detail){
      // Ping and SSH are checked first, and && stops at the first failure.
      boolean isProvisionable = isPinging(ip) && isRexecOK(ip);
      // Preparation for restoration runs whenever a failure detail is given, even if ping or SSH
      // already failed. A failure here is only logged and does not count against the node.
      if(detail != null ){
	  	  try{
	  		  DeployerInterface deployer = Deployer.getProxy(detail.type);
	  		  deployer.prepareFreeNodeForRestoration(ip, detail);
	  		  LOGGER.info( "Free Node : "+ip+" preparation done.");
	  		  
	  	  }catch(Exception ex){
	  		  LOGGER.log(Level.SEVERE, "FreeNode preparation failed", ex);
	  	  }
      }
      // Reservation comes last and only when both checks passed, so a true result means this
      // server now holds the node.
      isProvisionable = isProvisionable && reserveNode(ip,forClusterTag);
      LOGGER.info("isProvisionable returning "+isProvisionable+" for "+ip);
      return isProvisionable;
	}
	
	/**
	 * Checks an account by ping plus SSH as the given user; nothing is reserved.
	 */
	private static boolean isProvisionable(String ip,Long accID,String userName){
		boolean isProvisionable = isPinging(ip) && isRexecOK(ip,userName);
		LOGGER.info("isProvisionable returning "+isProvisionable+" for accID:"+accID+" ip:"+ip);
		return isProvisionable;
	}
	
	private static boolean isPinging(String ip)
	{
	 // Any exception from the ping counts as not reachable.
	 boolean ok = false;
	 try
	 {
  	  ok = PingUtil.pingHost(ip);
     }
   catch(Exception excp)
   {
   	LOGGER.log(Level.INFO,"",excp);
   }
	 LOGGER.info("isPinging returning "+ok+" for "+ip);
	 return ok;
	}
	public static boolean isResurectionFailedEarlier(String ip)
	{
	 String result="";
	 try{
  	   // echo $? prints the status of the test pair, which is 0 when either marker file exists. An
  	   // SSH failure leaves the result empty, which counts as no earlier failure.
  	   result = SASSshUtil.execute(ip,"test -e ~/mysql/data/RESTORATION_FAILED_EARLIER  || test -e ~/postgres/data/RESTORATION_FAILED_EARLIER  ;echo $?");
	 }
	 catch(Exception excp)
	 {
	  LOGGER.log(Level.INFO,"",excp);
	 }
	 LOGGER.info("Resurection failed earlier "+result+" for "+ip);
	 return result.trim().equals("0");
	}
	
   public static boolean isProxyInstallationFailedEarlier(String ip)
	{
     String result="";
	 try{
  	   // Uses the same scheme with the proxy marker files; 0 means a marker exists.
  	   result = SASSshUtil.execute(ip,"test -e ~/proxysql/INSTALLATION_FAILED_EARLIER  || test -e ~/pgbouncer/INSTALLATION_FAILED_EARLIER  ;echo $?");
	 }
	 catch(Exception excp)
	 {
	  LOGGER.log(Level.INFO,"",excp);
	 }
	 LOGGER.info("Proxy installation failed earlier "+result+" for "+ip);
	 return result.trim().equals("0");
	}
	private static boolean isRexecOK(String ip)
	{
	 return isRexecOK(ip, null);
	}
	
	private static boolean isRexecOK(String ip,String userName)
	{
	 // Starts true, and an ExecutionException leaves it true; only other exceptions mark the SSH
	 // check as failed.
	 boolean ok = true;
	 try
	 {
  	   // With a user name the command runs as that account; otherwise the call without a user is
  	   // made.
  	   if(userName!=null){
	     SASSshUtil.execute(ip, userName, "ls -la");
	   }else{
  	     SASSshUtil.execute(ip, "ls -la");
	   }
	}
	 catch(ExecutionException excp)
	 {
	  LOGGER.log(Level.INFO,"Unable to clean node for provisioning.",excp);
	 }
	 catch(Exception excp)
	 {
	  LOGGER.log(Level.INFO,"Not able to clean node for provisioning. Ssh (reachability) check failed.",excp);
	  ok = false;
	 }
	 LOGGER.info("Ssh(reachability) check returning "+ok+" for "+ip);
	 return ok;
	}
	
	public static void cleanNode(String address) throws Exception
	{
	  // The cleaning command comes from the "clean-node-cmd" setting, and any SSH failure
	  // propagates to the caller.
	  String cmd = Configuration.get("clean-node-cmd");
	  SASSshUtil.execute(address,cmd,0);
	}
	
	/**
	 * Any applications value other than "APPLICATION_SERVER" (case ignored) is treated as a data
	 * server node.
	 */
	public static boolean canFree(String ip, String userName, String applications) throws Exception{
		if(applications.equalsIgnoreCase("APPLICATION_SERVER")){
			return canFreeAccountBeDone(ip,userName);
		}
		return canFreeNodeBeDone(ip);
	}
	
	public static void free(String ip, String userName, String applications) throws Exception{
		if(applications.equalsIgnoreCase("APPLICATION_SERVER")){
			freeAccount(ip, userName);
		}else{
			freeNode(ip);
		}
	}
	public static boolean canFreeNodeBeDone(String address) throws Exception
	{
   	  return canFreeNodeBeDone(address,new ArrayList());
	}

	/**
	 * A node can be freed only when grid resources are still tied to its address. Their IDs are
	 * appended to the caller's list so freeNode deletes exactly those.
	 */
	private static boolean canFreeNodeBeDone(String address,List list) throws Exception
	{
   		List resIDs = getGridResourceIDsForIP(address);
   		boolean canFree = !resIDs.isEmpty();
   		LOGGER.info("canFreeNodeBeDone returning "+canFree+" for "+address);
   		list.addAll(resIDs);
   		return canFree;
	}

	public static boolean canFreeAccountBeDone(String address, String username) throws Exception
	{
   	     return canFreeAccountBeDone(address,username,new ArrayList());
	}

	public static boolean canFreeAccountBeDone(String address,String username,List list) throws Exception
	{
	  return canFreeAccountBeDone(address, username, list, null);
	}

	public static boolean canFreeAccountBeDone(String address,String username,List list, String type) throws Exception
	{
	  String sql;
	  List resIDs;
	  boolean canBeFreed;
	  // For "REDIS", cluster-server resources are found by address alone, and the username is
	  // ignored.
	  if(type != null && type.equalsIgnoreCase("REDIS")){
        String clusterServSQL = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetGridResourceIDsForClusterServerIP",address);
        resIDs   = DBUtil.getResultsAsLong(clusterServSQL, 1);
   		canBeFreed = !resIDs.isEmpty();
   		LOGGER.info("canFreeAccountBeDone returning "+canBeFreed+" for "+username+"@"+address);
   		list.addAll(resIDs);
   		return canBeFreed;
	  }
	  // Other types look up resources by username and address together.
	  sql      = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.CanFreeAccountBeDone",username,address);
   	  resIDs   = DBUtil.getResultsAsLong(sql, 1);
   	  canBeFreed = !resIDs.isEmpty();
   	  LOGGER.info("canFreeAccountBeDone returning "+canBeFreed+" for "+username+"@"+address);
   	  list.addAll(resIDs);
   	  return canBeFreed;
	}
	
	public static String freeAccount(String address, String username) throws Exception
	{
     return freeAccount(address, username,null);
	}
	
	/**
	 * Throws IllegalArgumentException when no grid resources are tied to the account. Otherwise it
	 * cleans the account, deletes the collected resources and clears the reservation, in that
	 * order.
	 */
	public static String freeAccount(String address, String username, String type) throws Exception
	{
      List list   = new ArrayList();
      String statusMsg = "";
   	  boolean canFree = canFreeAccountBeDone(address,username,list,type);
   	  String msg = "Reprovision called with address : "+address+" and username : "+username;
   	  LOGGER.info(msg);
      if(!canFree)
   	  {
     	msg = "Cannot free the Account " + username + "@" + address;
     	LOGGER.info(msg);
     	throw new IllegalArgumentException(msg);
   	  }
   	  // An SSH cleaning failure does not stop the release. It is audited, and its message becomes
   	  // the prefix of the returned status and of the later audit entries.
   	  try
   	  {
        String  cmd = Configuration.get("clean-account-cmd");
        SASSshUtil.execute(address,username, cmd);
   	  }
   	  catch(Exception e)
   	  {
   		statusMsg = "Ssh Failed. Could not be clean the node. Clean it manually. ";	
	    LOGGER.log(Level.INFO,statusMsg+"\n"+e);
        APIFactory.getAuditLocal().audit(statusMsg+e,address,"Provisioning");
   	  } 
   	  try
   	  {  
        // Resources are deleted before the reservation is cleared and the replacement status is
        // set to 1. Any failure in these steps is audited as unsuccessful and rethrown.
        GridResource.deleteGR(list);
        unsetReservedBy(address,username);
        ReplacementPreference.setReplacementStatus(address,username,new Integer(1));
        // On a slave grid, an APPLICATION_SERVER type also removes the account's row from
        // AppServerDetailsBackup. The two-argument freeAccount passes a null type, so it never
        // does this.
        if( type != null && type.contains("APPLICATION_SERVER") && SiteReplicationUtil.isSlaveGrid()){
        	Criteria c1=new Criteria( new Column("AppServerDetailsBackup","ADDRESS"),address,QueryConstants.EQUAL);
    		Criteria c=c1.and(new Criteria(new Column("AppServerDetailsBackup","USERNAME"),username,QueryConstants.EQUAL));
    		DataAccess.delete("AppServerDetailsBackup", c);
        }
        APIFactory.getAuditLocal().audit(statusMsg+"FreeAccount successful. username:"+username,address,"Provisioning");
        return statusMsg;
   	  }
   	  catch(Exception excp)
   	  {
        APIFactory.getAuditLocal().audit(statusMsg+"FreeAccount unsuccessful. Message given:"+excp,address,"Provisioning");
        throw excp;
   	  }
	}
	
	public static String freeNode(String address) throws Exception
	{
       return freeNode(address,true);
	}		
	
	/**
	 * Follows the same flow as freeAccount for a whole machine. With cleanNode false, the SSH
	 * cleaning is skipped and the returned status says so.
	 */
	public static String freeNode(String address,boolean cleanNode) throws Exception
	{
       String statusMsg = "";
       List list        = new ArrayList();
   	   boolean canFree = canFreeNodeBeDone(address,list);
   	   if(!canFree)
   	   {
     	 String msg = "Cannot do freeNode as it is not an unused failed node." + address;
     	 LOGGER.fine(msg);
     	 throw new IllegalArgumentException(msg);
   	   }
   	   try
   	   {
   		 if(cleanNode)
          cleanNode(address);
   		 else
   		   statusMsg="Coverted as freenode without cleanup, ";
   	   }
   	   catch(Exception e)
   	   {
         statusMsg = "Ssh failed. Could not be clean the node. Clean it manually. ";
         LOGGER.log(Level.SEVERE,statusMsg+"Exception occured while cleaning the node :"+e);
         APIFactory.getAuditLocal().audit(statusMsg+"\nException here"+e,address,"Provisioning");
   	   }
   	   try
   	   {
         GridResource.deleteGR(list);
         unsetReservedBy(address);
         APIFactory.getAuditLocal().audit(statusMsg+"FreeNode successful",address,"Provisioning");
         return statusMsg;
   	   }
   	   catch(Exception excp)
   	   {
   		 APIFactory.getAuditLocal().audit(statusMsg+"FreeNode unsuccessful. Message given:"+excp,address,"Provisioning");
   		 throw excp;
   	   }
	}


	/**
	 * Combines app-server and cluster-server resource IDs for the address into one list,
	 * app-server IDs first.
	 */
	private static List getGridResourceIDsForIP(String address) throws Exception
	{
 	 String appServerSQL = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetGridResourceIDsForAppServerIP",address);
 	 List resIDs         = DBUtil.getResultsAsLong(appServerSQL, 1);
 	 String clusterServSQL = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetGridResourceIDsForClusterServerIP",address);
 	 List tempResIDs       = DBUtil.getResultsAsLong(clusterServSQL, 1);
 	 resIDs.addAll(tempResIDs);
 	 return resIDs;
	}

	/**
	 * Clears RESERVEDBY and sets SHOULDREPLACE on every account ID found for the address and user.
	 * It then runs the UnsetReservedBy query for the same pair.
	 */
	public static void unsetReservedBy(String address,String username) throws Exception
	{
         String sql       = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetAccIDToUnsetReservedBy", address, username);
         List accIDList   = DBUtil.getResultsAsLong(sql, 1);
	     Long[] array = (Long[]) accIDList.toArray(new Long[0]);       
         UpdateQuery query = new UpdateQueryImpl("GridAccount");
         query.setCriteria(new Criteria(new Column("GridAccount","ACCOUNTID"),array,QueryConstants.IN));
         query.setUpdateColumn("RESERVEDBY", null);
         query.setUpdateColumn("SHOULDREPLACE", Boolean.TRUE);
         SASPersistenceUtil.getPersistence().update(query);
         DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.UnsetReservedBy",username, address)); 
	}	

	/**
	 * Clears the machine's reservation in GridAddress, then runs the data server release query for
	 * the address; unsetRedisReservedBy does only the first step.
	 */
	public static void unsetReservedBy(String address) throws Exception
	{
         UpdateQuery query = new UpdateQueryImpl("GridAddress");
         query.setCriteria(new Criteria(new Column("GridAddress","ADDRESS"),address,QueryConstants.EQUAL));
         query.setUpdateColumn("RESERVEDBY",null);
         SASPersistenceUtil.getPersistence().update(query);     
	     String sql = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.UnsetReservedByForDataServer",address);
	 	 DBUtil.executeUpdate(sql);
	}	

	public static void unsetRedisReservedBy(String address) throws Exception
	{
     UpdateQuery query = new UpdateQueryImpl("GridAddress");
     query.setCriteria(new Criteria(new Column("GridAddress","ADDRESS"),address,QueryConstants.EQUAL));
     query.setUpdateColumn("RESERVEDBY",null);
     SASPersistenceUtil.getPersistence().update(query);     
	}	
	
	/**
	 * Checks the status of a node 
	 *     Whether ping works or not
	 *     Whether rexec works or not
	 *     Whether the node has an hdd error or not
	 *     Whether resurrection failed earlier or not
	 *     Whether proxy installation failed earlier or not
	 */
	public static boolean isAlive(String ip){
	  // Starts true so that a failing disk check makes the node count as not alive. The audit
	  // attempt has its own catch, so it cannot escape isAlive.
	  boolean hasHddError = true;
	  try
	  {	  
	    hasHddError = Monitoring.hasHddError(ip);
	  }
	  catch(Exception ex)
	  {
         LOGGER.log(Level.INFO,"Exception occured while finding out if the node + "+ip+" has hddError", ex); 
         try
         {
           APIFactory.getAuditLocal().audit("Exception occured while finding out if the node "+ip+" has hddError"+ex,ip,"Provisioning");
         }
         catch(Exception e)
         {
           LOGGER.log(Level.INFO,"Exception while auditing the exception in isAlive method for ip : "+ip,e);
         }
	  }
	  // Checks run in order and stop at the first failure, so the SSH marker checks run only for
	  // nodes that ping, accept SSH and have no disk error.
	  boolean isAlive = isPinging(ip) && isRexecOK(ip) && !hasHddError && !isResurectionFailedEarlier(ip) && !isProxyInstallationFailedEarlier(ip);
      LOGGER.info("isAlive returning "+isAlive+" for "+ip);
      return isAlive;
	}

}
