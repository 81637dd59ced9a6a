/*
 * Implements AuditLocal by writing audit rows through the persistence DataAccess API. Most methods
 * build a description text and pass it to Audit.appendAudit with a type string such as
 * "Provisioning :" plus the component, then add the resulting DataObject. appAudit instead builds
 * a GridApplicationAudit row itself. No audit failure is thrown to the caller: each method logs
 * the exception and marks the current transaction rollback-only, and the boolean variants return
 * false.
 */
package com.adventnet.sas.audit;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditBean implements AuditLocal
{
	private static final Logger LOGGER = Logger.getLogger(AuditBean.class.getName());
    /**
     * Platform line separator, used to put each field of a multi-part description on its own line.
     */
    private String newline = System.getProperty("line.separator");
	/**
	 * Called after any audit failure so the surrounding transaction cannot commit; an error while
	 * marking it is only logged.
	 */
	private static void setRollbackOnly()
	{
		try
		{
			SASPersistenceUtil.getTransactionManager().setRollbackOnly();
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
		}
	}
	/**
	 * Description is logged in DB and affectedNode is current server address
	 * @param desc
	 * @return true if audit done success fully
	 * false if not audited
	 */
    @Override
	public boolean audit(String desc)
	{
		try
		{
			// Uses the same "user@address" string that fills AUDITEDBY as the affected node.
			String affectedNode = Audit.getLocalServerAddressAndUser();
			return audit(desc,affectedNode);
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
			return false;
		}

	}

	/**
	 * Audit will be logged in DB
	 * @param description
	 * @param affectedNode whom the description is meant
	 * @return true if audited successfully 
	 * false if not audited
	 */
    @Override
	public boolean audit( String description ,String affectedNode)
	{
	    return audit(description, affectedNode, System.currentTimeMillis());
	}
	
    @Override
	public boolean audit(String description ,String affectedNode, long time)
	{
		// Stays true unless an exception occurs. A null type is passed through to appendAudit,
		// which records it as "Uncategorized".
		boolean bool=true;
		try
		{
			LOGGER.info("Audit called. description:"+description+" affectedNode:"+affectedNode);
			DataObject dObj = DataAccess.constructDataObject();
			Audit.appendAudit(dObj,null,affectedNode,description);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{
			bool = false;
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
		}
		return bool;       	
	}
	
    @Override
	public boolean audit(String desc, String affectedNode, String type) 
	{
		boolean bool=true;
		try
		{
			LOGGER.info("Audit called. description:"+desc+" affectedNode:"+affectedNode);
			DataObject dObj = DataAccess.constructDataObject();
			Audit.appendAudit(dObj,type,affectedNode,desc);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{
			bool = false;
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
		}
		return bool;       	
	}
	
    @Override
	public void auditProvisioning(String affectedNode, String componentProvisioned, boolean isSuccessful, String description)
	{
		try
		{
			DataObject dObj = DataAccess.constructDataObject();
			// The description is prefixed before the failure suffix is added, so it names the bare
			// component while the type reads, for example, "Provisioning :DB Failure" for an
			// unsuccessful DB provisioning.
			description="Component Type: "+componentProvisioned+";  "+description;
			if(!isSuccessful)
			{
				componentProvisioned+=" Failure";
			}
			Audit.appendAudit(dObj,"Provisioning :"+componentProvisioned,affectedNode,description);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
		}
	}
	
    @Override
	public void auditClusterProvisioning(String publicIP , String masterIP , String slaveIP , String componentProvisioned, boolean isSuccessful, String description)
	{
		try
		{
			// This overload takes no affected node, so the row records an empty one.
			String affectedNode="";
			DataObject dObj = DataAccess.constructDataObject();
			description="Public IP : "+publicIP+ newline+
								 " MasterIP : "+masterIP+ newline+
								 " SlaveIP : "+slaveIP+ newline+
								"  Component Type: "+componentProvisioned+ newline+
										description;
			if(!isSuccessful)
			{
				componentProvisioned+=" Failure ";
			}
			Audit.appendAudit(dObj,"Provisioning :"+componentProvisioned,affectedNode,description);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
		}
	}
	
    @Override
	public void auditClusterProvisioning(String publicIP , String masterIP , String slaveIP , String componentProvisioned, boolean isSuccessful, String description, String affectedNode)
	{
		try
		{
			DataObject dObj = DataAccess.constructDataObject();
			description="Public IP : "+publicIP+ newline+
					    "MasterIP : "+masterIP+ newline+
					    "SlaveIP : "+slaveIP+ newline+
						"Component Type: "+componentProvisioned+ newline+
								description;
			if(!isSuccessful)
			{
				componentProvisioned+=" Failure";
			}
			Audit.appendAudit(dObj,"Provisioning :"+componentProvisioned,affectedNode,description);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
		}
	}
	
    @Override
	public void auditFailure(String affectedNode, String failedComponent)
	{
	    // Derives the description from the component name. For example, auditFailure(node,
	    // "Backup") stores the type "Backup Failure " and the description "Failed Component :
	    // Backup", a line break, then "Backup failed".
	    auditFailure(affectedNode, failedComponent + " failed", failedComponent);
	}
	
    @Override
	public void auditFailure(String affectedNode, String desc, String failedComponent)
	{
		try
		{
			DataObject dObj = DataAccess.constructDataObject();
			String description="Failed Component : "+failedComponent+ newline
						+desc;
			Audit.appendAudit(dObj,failedComponent+" Failure ",affectedNode,description);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
		}
	}
	
    @Override
	public void auditClusterFailure(String publicIP , String masterIP , String slaveIP, String affectedNode, String component)
	{
		try
		{
			DataObject dObj = DataAccess.constructDataObject();
			String description="PublicIP : "+publicIP+ newline+
								"  MasterIP : "+masterIP+ newline+
								"  SlaveIP : "+slaveIP+ newline+
								"  Component : "+component;
			Audit.appendAudit(dObj,"Cluster Failure :"+component,affectedNode,description);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
		}
	}
	
    @Override
	public void auditWebTransaction(String transactionStatus, String url, Long schemaName) 
	{
		try
		{
			DataObject dObj = DataAccess.constructDataObject();
			// The affected node recorded for web transactions is a single space.
			String affectedNode=" ";
			String description="Transaction URL : "+url+ newline+
								"Status   : "+transactionStatus+ newline+
								"Schema Name : "+schemaName;
			Audit.appendAudit(dObj,"WebTransaction",affectedNode,description);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
		}
	}
	
    @Override
	public void auditSASMonitoringFailure(String affectedNode, String componentMonitored, String description)
	{
		try
		{
			DataObject dObj = DataAccess.constructDataObject();
			description = "Monitored Component "+componentMonitored+ newline+
								description;
			Audit.appendAudit(dObj,"Monitoring Failure :"+componentMonitored,affectedNode,description);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.INFO,"Exception occured while auditing",excp);
			setRollbackOnly();
		}
	}
	
    @Override
	public boolean appAudit(String desc,String type, String subType, Long userID, String storename)
	{
		// When the flag is off, nothing is stored: the fields go to the log and false is returned.
		// Callers therefore see the same result for a disabled audit as for a failed one.
		boolean isAppAuditEnabled = Configuration.getBoolean("com.zoho.sas.enabledappaudit");
		if (!isAppAuditEnabled) {
                LOGGER.log(Level.INFO, desc + ", " + type + ", " + subType + ", " + userID + ", " + storename);
			return false;
		}
		boolean bool=true;
		try
		{	
			String localIP=Audit.getLocalServerAddressAndUser();

			DataObject dObj = DataAccess.constructDataObject();

			Row row = new Row("GridApplicationAudit");
			// Uses the thread's sequence ID, the same one that GridServerAudit rows from
			// Audit.appendAudit receive, so both kinds of audit from one thread carry a common ID.
			row.set("SEQUENCEID",Audit.getSequence());
			row.set("TYPE",type);
			row.set("SUBTYPE",subType);
			row.set("DESCRIPTION",desc);
			row.set("THREADNAME",Thread.currentThread().getName());
			row.set("AUDITEDBY",localIP);
			// TIME is stored as a Timestamp here, whereas appendAudit stores epoch milliseconds as
			// a Long.
			row.set("TIME",new Timestamp(System.currentTimeMillis()));
			row.set("SPACENAME",storename);
			row.set("USERID",userID);

			dObj.addRow(row);


			LOGGER.info("GridApplicationAudit: "+dObj);
			DataAccess.add(dObj);
		}
		catch(Exception excp)
		{	
			bool = false;
			LOGGER.log(Level.INFO,"",excp);
			setRollbackOnly();
		}
		return bool;
	}
	
    /**
     * Logging-only counterparts of the audit methods: they write to no table and do not affect the
     * transaction.
     */
    @Override
	public void log(String description, String affectedNode,String type)
	{
		LOGGER.log(Level.INFO, "Description: {0}. Affected Node: {1}. Type: {2}", new Object[] { description, affectedNode, type });
	}
	
    @Override
	public void logFailure(String affectedNode, String description,String failedComponent)
	{
		LOGGER.log(Level.INFO, "Description: {0}. Affected Node: {1}. Failed Component: {2}", new Object[] { description, affectedNode, failedComponent });
	}
	
    @Override
	public void logProvisioning(String affectedNode, String component,boolean isSuccessful,String description)
	{
		LOGGER.log(Level.INFO, "Description: {0}. Affected Node: {1}. Component: {2}. Is Successful: {3}", new Object[] { description, affectedNode, component, Boolean.valueOf(isSuccessful) });
	}

}
