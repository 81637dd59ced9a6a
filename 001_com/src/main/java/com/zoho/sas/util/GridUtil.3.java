package com.zoho.sas.util;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.moveds.AbstractMoveDataspace;
import com.adventnet.sas.moveds.MysqlMoveDataspace;
import com.adventnet.sas.provisioning.ProvisioningBean;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.signup.AccountImportExport;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.RedisReplController;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.RepetitionManager;
import com.zoho.scheduler.TaskEngineException;
import jakarta.transaction.TransactionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers driven by request parameter maps of names to value arrays. Only the first value of each
 * parameter is read.
 */
public class GridUtil
{
	private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());

	public static void enableAutoDsCreation(Map<String, String[]> paramVsValue) throws Exception
	{
		Object obj = null;
		try
		{
			obj = SASThreadLocal.setToMainDatabase();
			if(SiteReplicationUtil.isSlaveGrid())
			{
				throw new Exception("This is DR grid, enabling Auto Dataspace Creation is not allowed.");
			}
			String freeDsThresholdStr = Configuration.getString("sas.min.free.dataspace.threshold");
			String multiDsPerSchemaStr = Configuration.getString("sas.multi.dataspace.per.schema");
			// && binds tighter than ||, so this fails when either property is unset or when the
			// multi-dataspace value is anything other than "true" or "false", ignoring case.
			if(!Objects.nonNull(freeDsThresholdStr) || !Objects.nonNull(multiDsPerSchemaStr)
					|| !multiDsPerSchemaStr.equalsIgnoreCase("true") && !multiDsPerSchemaStr.equalsIgnoreCase("false"))
			{
				throw new Exception("The required GLobal CE properties sas.min.free.dataspace.threshold and sas.multi.dataspace.per.schema are not configured");
			}
			// fails with NumberFormatException if the threshold is not numeric
			Integer.parseInt(freeDsThresholdStr.trim());
			// The flag is set only after both properties pass validation and the threshold parses.
			com.adventnet.sas.provisioning.Configuration.set("auto_dataspace_creation", "true");
			LOGGER.log(Level.INFO, "The Auto Dataspace Creation is enabled");
		}
		finally
		{
			// Only a non-null previous thread-local is restored.
			if(obj != null)
			{
				SASThreadLocal.setThreadLocal(obj);
			}
		}
	}

	/**
	 * Runs the provisioning check over SSH on the download server. Only output that trims to "0"
	 * counts as compatible.
	 */
	public static boolean checkProvCompatibility(String provVersion) throws Exception
	{
		String command = com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD checkProvCompatibility " + provVersion);
		String backupServer = com.adventnet.sas.provisioning.Configuration.getDownloadServerIP();
		String status = SASSshUtil.execute(backupServer, command);
		return status.trim().equals("0");
	}

	public static void addPropagationEntry(Map<String, String[]> paramVsValue) throws Exception
	{
		String[] paramType = paramVsValue.get("type");
		String[] longWork = paramVsValue.get("longWork");
		String[] strWork = paramVsValue.get("strWork");
		if(Objects.isNull(paramType) || paramType.length == 0)
		{
			LOGGER.log(Level.INFO, "type is null or empty. So propagation is skipped.");
			return;
		}
		Propagator.PropagationType type = null;
		try
		{
			type = Propagator.PropagationType.valueOf(paramType[0]);
		}
		catch(IllegalArgumentException e)
		{
			LOGGER.log(Level.SEVERE, "Invalid enum type.", e);
			throw e;
		}
		// strWork takes precedence over longWork, and with neither, work defaults to 0L. For
		// example, longWork=["42"] propagates 42L, while strWork=["42"] propagates the string
		// "42". A non-numeric longWork throws NumberFormatException.
		Object work = 0L;
		if(Objects.nonNull(strWork) && strWork.length > 0)
		{
			work = strWork[0];
		}
		else if(Objects.nonNull(longWork) && longWork.length > 0)
		{
			work = Long.valueOf(longWork[0]);
		}
		if(work instanceof Long)
		{
			Propagator.propagate(Long.valueOf(String.valueOf(work)), type);
		}
		else
		{
			Propagator.propagate(String.valueOf(work), type);
		}
		LOGGER.log(Level.INFO, "Propagation entry added for type {0} and work {1}", new Object[] {type, work});
	}
	
	public static void addRedisCategoryEntry(Map<String, String[]> paramVsValue) throws Exception
	{
		String[] categoryArr = paramVsValue.get("category");
		if(Objects.isNull(categoryArr) || categoryArr.length == 0)
		{
			LOGGER.log(Level.INFO, "category is null or empty. So exiting add redis category entry.");
			return;
		}
		Integer replication = null;
		String[] replicationArr = paramVsValue.get("replication");
		if(Objects.nonNull(replicationArr) && replicationArr.length > 0)
		{
			replication = Integer.valueOf(replicationArr[0]);
		}
		// For example, "a,b" adds two categories with the same replication, or with null when no
		// replication is given. Whitespace around names is kept.
		String[] categories = categoryArr[0].split(",");
		for(String category : categories)
		{
			ProvisioningBean.addOrUpdateRedisClusterCategory(category, replication);
		}
		LOGGER.log(Level.INFO, "Adding redis cluster category entry completed for category {0} replication {1}", new Object[] {categoryArr[0], replication});
	}
	
	public static void clearRedisCrossDCReplStatus(Map<String, String[]> paramVsValue)
	{
		RedisReplController.clearCipVsReplStatus();
	}
	
	public static String resumeOfflineMoveds(Map<String, String[]>paramVsValue) throws Exception
	{
		String[] poolAndRepetion = GridUtil.checkAndValidateThreadpool();
		String threadPoolName = poolAndRepetion[0];
		String repetitionName = poolAndRepetion[1];
		Long jobId = null;
		try
		{
			// The message applies only when the array holds a null. An absent jobId key fails on
			// the index with a NullPointerException.
			jobId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("jobId")[0], "job Id is mandatory"));
			
			// The job is resubmitted under the existing job id, set to run about one second from
			// now with no transaction timeout.
			OneTimeJob otj = new OneTimeJob(jobId, AccountImportExport.class.getName());
			otj.setTransactionTimeout(-1);
			otj.setRetryRepetition(repetitionName);
			otj.setTimeOfExecution(System.currentTimeMillis()+1000L);
			JobScheduler.getInstance(threadPoolName).submitOneTimeJob(otj);

			String msg = "Offline move Dataspace resumed Successfully for JobID: "+jobId;
			LOGGER.log(Level.INFO, msg);
			return msg;
		}
		catch(Exception ex)
		{
			String errMsg = "Exception while resume offline move dataspace for JobID: "+jobId;
			LOGGER.log(Level.SEVERE, errMsg);
			throw ex;
		}
	}

	public static String moveDataspace(Map<String, String[]> paramVsValue) throws Exception
	{
		List<String> moveDSInitiatedList = new ArrayList<>();
		Object obj = null;
		try
		{
			obj = SASThreadLocal.setToMainDatabase();
			String accNames = Objects.requireNonNull(paramVsValue.get("dataspaceName")[0],"dataspace name is mandatory");
			String destCip = Objects.requireNonNull(paramVsValue.get("destClusterIP")[0],"destination cluster IP is mandatory");
			String destdb = Objects.requireNonNull(paramVsValue.get("destSchema")[0], "destination Schema is mandatory");
			boolean onSlave = Boolean.parseBoolean(Objects.requireNonNull(paramVsValue.get("onSlave")[0], "onSlave field is mandatory"));
			
			if(!SiteReplicationUtil.isCompatibleSasProvisioning(1))
			{
				throw new Exception("SAS Provisioning version is not compatible. Update to the latest version.");
			}
			String threadPoolVsrepetion = Configuration.getString("movedataspace.threadpool.repetition.name");
			if(Objects.isNull(threadPoolVsrepetion))
			{
				throw new Exception("The property movedataspace.threadpool.repetition.name is not set in the configuration.properties, configure the property and retry NO_PROPERTY");
			}
			String[] poolAndRepetion = threadPoolVsrepetion.split(":");
			if(poolAndRepetion.length != 2)
			{
				// Exactly one colon is allowed. For example, "movePool:moveRetry" gives pool
				// "movePool" and repetition "moveRetry".
				throw new Exception("The value configured for the property movedataspace.threadpool.repetition.name is incorrect. Value format is [threadpool]:[periodic-repetion] INCORRECT_FORMAT");
			}
			String threadPoolName = poolAndRepetion[0];
			String repetitionName = poolAndRepetion[1];
			validateThreadpoolAndRepeitition(threadPoolName, repetitionName);
			
			// The dataspaceName parameter must be a base16-encoded JSON array of account names,
			// and each name is trimmed before use.
			accNames = new String(GridUtil.BASE16_DECODE(accNames));
			JSONArray jsonAccArr = new JSONArray(accNames);
			
			Map<String,Boolean> accNameVsIsSlave = new HashMap<>();
			
			if(onSlave)
			{
				Map<String,Boolean> dbMasterIDVsIsSlave = new HashMap<>();
				List<String> replLagCheckedClusters = new ArrayList<>();
				for(Object accountName : jsonAccArr)
				{
					String accName = String.valueOf(accountName).trim();
					
					Object jbossdbTL = null;
					String dbMasterId;
					try
					{
						jbossdbTL = SASThreadLocal.setThreadLocalForDomain(accName);
						dbMasterId = String.valueOf(SASThreadLocal.getDBMasterId());
					}
					finally
					{
						SASThreadLocal.setThreadLocal(jbossdbTL);
					}
					// Accounts that share a DB master reuse the lag result stored for it in
					// dbMasterIDVsIsSlave, and the list of checked clusters is passed to
					// checkReplicationLag.
					if(!replLagCheckedClusters.contains(dbMasterId))
					{
						dbMasterIDVsIsSlave.put(dbMasterId, checkReplicationLag(accName, replLagCheckedClusters));
					}
					accNameVsIsSlave.put(accName, dbMasterIDVsIsSlave.get(dbMasterId));
				}
			}
			
			for(Object accountName : jsonAccArr)
			{
				String accName = String.valueOf(accountName).trim();
				
				long userDomainid;
				Object jbossdbTL = null;
				try
				{
					jbossdbTL = SASThreadLocal.setThreadLocalForDomain(accName);
					
					userDomainid = SASThreadLocal.getUserId();
					LOGGER.log(Level.INFO, "Userver Domain ID:{0}",userDomainid);
					
					// User ids 1 and 2 belong to the admin and REFERENCE dataspaces. Hitting one
					// stops the loop, and accounts before it keep their committed jobs.
					if(userDomainid == 1 || userDomainid == 2)
					{
						throw new Exception("admin/REFERENCE dataspace is restricted to move!");
					}
				}
				finally
				{
					SASThreadLocal.setThreadLocal(jbossdbTL);
				}
				if(!destdb.equals("New Schema") && !destdb.equals("Dedicated Schema"))
				{
					AccountImportExport.checkForCrossGridMovement(accName, destdb);
					AccountImportExport.setMoveDsAccCreationStatus(true);
				}
				else
				{
					// The returned schema name replaces destdb, so later accounts in the same
					// request take the cross-grid check branch unless createSchema returns "New
					// Schema" or "Dedicated Schema" again.
					destdb = GridUtil.createSchema(destdb, accName, destCip);
				}
				
				String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.MoveDataspaceDestDetails", destCip, destdb);
				long toCustomerId = DBUtil.getResultSetAsLong(sql);
				
				Long jId = SASPersistenceUtil.getNextSequenceValue();
		        TransactionManager tm = DataAccess.getTransactionManager();
		        try 
		        {
					tm.begin();
					// Selecting the AccountCreation-Status row with FOR UPDATE locks it until
					// commit or rollback, so other transactions that lock the same row wait while
					// the movement record and job are added.
					DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "AccountCreation-Status")+" FOR UPDATE", 1);
					
					// When onSlave is false, no lag check ran and every account is recorded with
					// false.
					boolean isSlave = onSlave ? accNameVsIsSlave.get(accName) : onSlave;
					
					AccountImportExport.addImportExportDataDetails(userDomainid, toCustomerId, accName, jId, isSlave);
					
					OneTimeJob otj = new OneTimeJob(jId, AccountImportExport.class.getName());
					otj.setTransactionTimeout(-1);
					otj.setRetryRepetition(repetitionName);
					otj.setTimeOfExecution(System.currentTimeMillis()+1000L);
					JobScheduler.getInstance(threadPoolName).submitOneTimeJob(otj);
					
					moveDSInitiatedList.add(accName);
					LOGGER.info("Added a one time job for the move dataspace of job id "+jId+" for the account name: "+accName);
					tm.commit();
				}
				catch(Exception e)
				{
					tm.rollback();
					throw e;
				}
			}
			return "MOVEDS_RESULT=Move dataspace process is initiated for the account(s) "+moveDSInitiatedList.toString();
		}
		catch(Exception e)
		{
			// Failures are returned as an "error=" string rather than thrown. Accounts whose jobs
			// were already committed are listed, so the caller knows they will still move.
			LOGGER.log(Level.SEVERE, e.getMessage(),e);
			String msg = "";
			if(!moveDSInitiatedList.isEmpty())
			{
				msg = "Also, Move dataspace initiated for the account(s) "+moveDSInitiatedList.toString(); 
			}
			return("error="+e.getMessage()+". "+msg);
		}
		finally
		{
			// A failure while restoring the thread-local is only logged, so the result string is
			// still returned.
			try 
			{
				if(obj != null)
				{
					SASThreadLocal.setThreadLocal(obj);
				}
			} 
			catch (Exception ex) 
			{
				LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
			}
		}
	}

	private static void validateThreadpoolAndRepeitition(String threadPoolName, String repetitionName) throws Exception
	{
		try 
		{
			RepetitionManager.getInstance(threadPoolName).getPeriodic(repetitionName);
		}
		catch(TaskEngineException tee)
		{
			// A TaskEngineException from getPeriodic means the repetition is missing. The trailing
			// codes such as NO_REPETITION end the messages that moveDataspace returns after
			// "error=".
			LOGGER.log(Level.SEVERE, tee.getMessage(),tee);
			throw new Exception("Periodic Repetition ["+repetitionName+"] is not created for the threadpool "+threadPoolName+" NO_REPETITION");
		}
		catch(Exception e)
		{
			String expMsg = String.valueOf(e);
			LOGGER.log(Level.SEVERE, expMsg, e);
			// The thread pool check depends on the exception text containing "<pool> is not
			// registered". Any other failure is rethrown unchanged.
			if(expMsg.contains(threadPoolName+" is not registered"))
			{
				throw new Exception("Threadpool ["+threadPoolName+"] is not created in this service NO_THREADPOOL");
			}
			throw e;
		}
	}

	public static void initiateAccImportExport(Map<String, String[]> paramVsValue) throws Exception
	{
		try
		{
			SASThreadLocal.setToMainDatabase();
			JSONObject details = new JSONObject(Objects.requireNonNull(paramVsValue.get("dataspaceDetails")[0],"dataspaceDetails is mandatory"));
			String srcNodeIp = Objects.requireNonNull(paramVsValue.get("srcNodeIP")[0],"source node IP is mandatory");
			String srcNodeRole = Objects.requireNonNull(paramVsValue.get("srcNodeRole")[0],"source node role is mandatory");
			Long refZacId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("refZacId")[0],"zac reference ID is mandatory"));
			String dbType = Objects.requireNonNull(paramVsValue.get("dbType")[0],"db type is mandatory");
			Boolean isMockMoveds = Boolean.parseBoolean(Objects.requireNonNull(paramVsValue.get("isMockMoveds")[0],"Is mock move dataspace flag is mandatory"));
			
			String[] poolAndRepetition = GridUtil.checkAndValidateThreadpool();
			String threadPoolName = poolAndRepetition[0];
			String repetitionName = poolAndRepetition[1];

			// info is shared across dataspaces. allocatedNode is overwritten for each one, and the
			// mock keys are set again on every mock iteration.
			JSONObject info = new JSONObject();
			info.put("srcNodeRole", srcNodeRole);

			Iterator<String> dsNameItr = details.keys();
			while(dsNameItr.hasNext())
			{
				String dsName = dsNameItr.next();

				// A movement already recorded for this reference id and dataspace is skipped, so
				// repeating a request does not queue it twice.
				if(DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.initiateImportExport.getDataspaceMovement", refZacId, dsName)))
				{
					LOGGER.info("Account Export Import job for dataspace : " + dsName + ", for reference zac id : "
									+ refZacId + " is already in process, hence skipping");
					continue;
				}

				JSONObject detail = details.getJSONObject(dsName);

				// optLong yields 0 when destSchemaCId is absent, which gives "0".
				String toCustomerId = String.valueOf(detail.optLong("destSchemaCId"));
				info.put("allocatedNode", detail.optString("allocatedNode"));
				long userDomainid;
				Object jbossdbTL = null;
				try
				{
					jbossdbTL = SASThreadLocal.setThreadLocalForDomain(dsName);
					userDomainid = SASThreadLocal.getUserId();
					LOGGER.log(Level.INFO, "User Domain ID:{0}", userDomainid);
					if(userDomainid == 1 || userDomainid == 2)
					{
						throw new Exception("admin/REFERENCE dataspace is restricted to move!");
					}
				}
				finally
				{
					SASThreadLocal.setThreadLocal(jbossdbTL);
				}

				Long jId = SASPersistenceUtil.getNextSequenceValue();

				TransactionManager tm = DataAccess.getTransactionManager();
				if(isMockMoveds)
				{
					// In mock mode the destination customer id is replaced by the new job id.
					toCustomerId = ""+jId;
					info.put("destClusterIP", detail.optString("destClusterIP"));
					info.put("destSchema", detail.optString("destSchema"));
					info.put("isMockMoveds", isMockMoveds);
				}
				try
				{
					tm.begin();
					DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "AccountCreation-Status") + " FOR UPDATE", 1);

					AbstractMoveDataspace.addAccImportExportDetails(userDomainid, String.valueOf(detail.getLong("srcSchemaCId")), toCustomerId, dsName, jId, refZacId, srcNodeIp, info);
					// Only MYSQL gets a job scheduled. For other db types the details are only
					// recorded before commit.
					if(dbType.equals("MYSQL"))
					{
						addOneTimeJob(jId, MysqlMoveDataspace.class.getName(), repetitionName, threadPoolName);
					}
					tm.commit();
					
					LOGGER.info("Added a one time job for the account import export of job id "+jId+" for user domain id: "+userDomainid);
				}
				catch(Exception e)
				{
					String msg = "Exception while adding account export import one time job for user id : "+ userDomainid;
					LOGGER.log(Level.SEVERE, msg+e.getMessage(), e);
					tm.rollback();
					// A failure aborts the remaining dataspaces, and those committed earlier keep
					// their jobs.
					throw e;
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Unable to initiate account import export."+e.getMessage(), e);
			throw e;
		}
	}

	public static String checkAndRemoveDBLockFile(Map<String, String[]> paramVsValue) throws Exception
	{	
		String nodeIp = Objects.requireNonNull(paramVsValue.get("nodeIp")[0],"Node Ip is mandatory");
		String fileType = Objects.requireNonNull(paramVsValue.get("fileType")[0],"File Type is mandatory");

		Map<String, Boolean> results = SiteReplicationUtil.checkAndRemoveDBLockFile(nodeIp, fileType);
		
		// For example: removeStatus={"isLockFilePresent":true, "isLockFileRemoved":false}. A key
		// missing from results prints as null.
		String response = "removeStatus={\"isLockFilePresent\":" + String.valueOf(results.get("isLockFilePresent"))
				+ ", \"isLockFileRemoved\":" + String.valueOf(results.get("isLockFileRemoved")) + "}";
		
		return response;
	}
}
