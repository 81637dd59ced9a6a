/*
 * Serves dev-mode grid console actions for database upgrades, dataspace moves and dataspace
 * creation, choosing the action from the "method" request parameter, and GET and POST take the
 * same path. doPost refuses to act when the production flag is set, points the thread-local at the
 * main database, records a GridUserActions row for most actions, runs the handler and restores the
 * previous thread-local in finally. Handlers that return a String return a redirect URL, mostly
 * built by setResult with the message encoded in it, and doPost sends that redirect; the other
 * handlers write plain text to the response themselves. Adding an upgrade from the grid page
 * copies uploaded files into the isu directory under server home and puts the "DB Upgrade" value
 * on the AccountCreation-Status setting, which a failed add or a later delete takes off again.
 */
package com.zoho.sas.servlet;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.signup.AccountImportExport;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import com.adventnet.sas.upgrade.isu.SASMigrationSqlExecutor;
import com.adventnet.sas.upgrade.isu.ServiceUpgrade;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.IOUtil;
import com.adventnet.sas.util.UserActionsUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.container.AppResources;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;
import com.zoho.sas.util.NetworkUtil;
import com.zoho.sas.util.UpgradeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DBUpgradeServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(DBUpgradeServlet.class.getName());

	/**
	 * Charset name handed to URLEncoder.encode for every message placed in a redirect query
	 * string.
	 */
	private static final String ENCODEPATTERN = "UTF-8";

	/**
	 * Handlers that return a String give back the redirect target; a null resultMsg means the
	 * handler wrote the response itself or needs no reply, and doPost then sends nothing more.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException
	{
		String method = req.getParameter("method");
		String resultMsg = null;
		Object obj = null;

		try
		{
			// Throwing here sends control to the catch, which replaces resultMsg with a setResult
			// URL, so the caller is redirected to the upgrade page with the error text.
			if (Configuration.getBoolean("production"))
			{
				resultMsg = "Cannot perform dev-mode operations in production mode";
				throw new Exception(resultMsg);
			}

			// Keeps the previous thread-local state so finally can put it back; if this call
			// throws, obj stays null and nothing is restored.
			obj = SASThreadLocal.setToMainDatabase();

			// A switch on a null String throws NullPointerException, so a request without "method"
			// ends in the catch and is redirected with an error message.
			switch (method)
			{
			// The handler's return value is not assigned, so resultMsg stays null here; finally
			// also skips the redirect for this method by name, even when the catch has set an
			// error URL.
			case "addAndInitiateDBUpgrade":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("Database Upgrade Started through wget.");
				LOGGER.log(Level.INFO, "Method - addAndInitiateDBUpgrade : Start");
				addAndInitiateDBUpgrade(req, res);
				LOGGER.log(Level.INFO, "Method - addAndInitiateDBUpgrade : End");
				break;
			case "addDBUpgrade":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("Adding Database Upgrade Started");
				LOGGER.log(Level.INFO, "Method - addDBUpgrade : Start");
				resultMsg = addDBUpgrade(req, res);
				LOGGER.log(Level.INFO, "Method - addDBUpgrade : End");
				break;
			case "upgradeRevert":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("Revert of DB Upgrade for all DBs Started");
				LOGGER.log(Level.INFO, "Method - upgradeRevert : Start");
				// The handler returns a URL that already holds "?toview=org_4", so "&upgStatus="
				// becomes one more query parameter, carrying whether an upgrade is running after
				// the action.
				resultMsg = upgradeRevert(req, res) + "&upgStatus=" + ServiceUpgrade.isUpgradeRunning();
				LOGGER.log(Level.INFO, "Method - upgradeRevert : End");
				break;
			case "upgradeAction":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("Initiating DB Upgrade Started");
				LOGGER.log(Level.INFO, "Method - upgradeAction : Start");
				resultMsg = upgradeAction(req, res) + "&upgStatus=" + ServiceUpgrade.isUpgradeRunning();
				LOGGER.log(Level.INFO, "Method - upgradeAction : End");
				break;
			case "updateDBUpgradeStatus":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("Updation of DB Upgrade Status Started");
				LOGGER.log(Level.INFO, "Method - updateDBUpgradeStatus : Start");
				resultMsg = updateDBUpgradeStatus(req, res);
				LOGGER.log(Level.INFO, "Method - updateDBUpgradeStatus : End");
				break;
			case "addDBUpgradeDomain":
				auditUserActions(req);
				LOGGER.log(Level.INFO, "Method - addDBUpgradeDomain : Start");
				resultMsg = addDBUpgradeDomain(req, res);
				LOGGER.log(Level.INFO, "Method - addDBUpgradeDomain : End");
				break;
			case "ignoreDataUpg":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("Ignore Data Upgrade Failure Stared ");
				LOGGER.log(Level.INFO, "Method - ignoreDataUpg : Start");
				resultMsg = ignoreDataUpg(req, res);
				LOGGER.log(Level.INFO, "Method - ignoreDataUpg : End");
				break;
			case "resetDataUpg":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("Data Upgrade Failure Handling Started");
				LOGGER.log(Level.INFO, "Method - resetDataUpg : Start");
				resultMsg = resetDataUpg(req, res) + "&upgStatus=" + ServiceUpgrade.isUpgradeRunning();
				LOGGER.log(Level.INFO, "Method - resetDataUpg : End");
				break;
			case "ignoreMetaDataUpg":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("Ignore MetaData Upgrade Failure Started");
				LOGGER.log(Level.INFO, "Method - ignoreMetaDataUpg : Start");
				resultMsg = ignoreMetaDataUpg(req, res);
				LOGGER.log(Level.INFO, "Method - ignoreMetaDataUpg : End");
				break;
			case "resetMetaDataUpg":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("MetaData Upgrade Failure Handling Started");
				LOGGER.log(Level.INFO, "Method - resetMetaDataUpg : Start");
				resultMsg = resetMetaDataUpg(req, res) + "&upgStatus=" + ServiceUpgrade.isUpgradeRunning();
				LOGGER.log(Level.INFO, "Method - resetMetaDataUpg : End");
				break;
			case "deleteDBUpgrade":
				auditUserActions(req);
				APIFactory.getAuditLocal().audit("Deletion of Database Upgrade Started");
				LOGGER.log(Level.INFO, "Method - deleteDBUpgrade : Start");
				resultMsg = deleteDBUpgrade(req, res);
				LOGGER.log(Level.INFO, "Method - deleteDBUpgrade : End");
				break;
			case "getUpgradeStatus":
				auditUserActions(req);
				LOGGER.log(Level.INFO, "Method - getUpgradeStatus : Start");
				getUpgradeStatus(req, res);
				LOGGER.log(Level.INFO, "Method - getUpgradeStatus : End");
				break;
			case "createSchemas":
				auditUserActions(req);
				LOGGER.log(Level.INFO, "Method - createSchemas : Start");
				resultMsg = createSchemas(req, res);
				LOGGER.log(Level.INFO, "Method - createSchemas : End");
				break;
			case "commitAccountCreation":
				auditUserActions(req);
				LOGGER.log(Level.INFO, "Method - commitAccountCreation : Start");
				resultMsg = commitAccountCreation(req, res);
				LOGGER.log(Level.INFO, "Method - commitAccountCreation : End");
				break;
			case "moveDataspace":
				auditUserActions(req);
				LOGGER.log(Level.INFO, "Method - moveDataspace : Start");
				moveDataspace(req, res);
				LOGGER.log(Level.INFO, "Method - moveDataspace : End");
				break;
			case "reInitiateMoveDS":
				auditUserActions(req);
				LOGGER.log(Level.INFO, "Method - reInitiateMoveDS : Start");
				reInitiateMoveDS(req, res);
				LOGGER.log(Level.INFO, "Method - reInitiateMoveDS : End");
				break;
			// Neither audited nor answered: resultMsg stays null, so the caller gets an empty
			// response unless an exception occurs.
			case "autoDSCreation":
				LOGGER.log(Level.INFO, "Method - autoDSCreation : Start");
				CorporateAccountMonitoring.checkAndAddAccounts();
				LOGGER.log(Level.INFO, "Method - autoDSCreation : End");
				break;
			case "isUpgradeRunning":
				// Writes "true" or "false" straight to the response; no redirect follows because
				// resultMsg stays null.
				getDBUpgradeStatus(res);
				break;
			// Not audited. Because finally excludes this method by name, even a failure here only
			// reaches the log and never produces a redirect.
			case "createReferenceDB":
				String destClusterIP = req.getParameter("clusterIP");
				LOGGER.log(Level.INFO, "Method - createReferenceDB for cluster : " + destClusterIP);
				AccountSizingUtil.createReferenceDatabase(destClusterIP, false);
				break;
			case "moveDataspaceStatus":
				LOGGER.log(Level.INFO, "Method - moveDataspaceStatus : Start");
				moveDataspaceStatus(req, res);
				LOGGER.log(Level.INFO, "Method - moveDataspaceStatus : End");
				break;
			default:
				LOGGER.log(Level.INFO, "Given method " + method + " doesn't match.");
				// An unknown action still gets a redirect, carrying the "not available" message.
				resultMsg = setResult("Given option " + method + " is not available");
				break;
			}
		}
		catch (java.lang.Exception e)
		{
			// Every exception a handler lets escape ends up here, so the caller always gets the
			// upgrade page with the message, unless the method is one of the two that finally
			// excludes.
			resultMsg = setResult("Error while processing option " + method + " - " + e.getMessage());
			LOGGER.log(Level.SEVERE, "Exception while ISU upgrade", e);
		}
		finally
		{
			try
			{
				// Restores the thread-local from before setToMainDatabase, so a pooled thread does
				// not keep the main-database setting.
				if (obj != null)
				{
					SASThreadLocal.setThreadLocal(obj);
				}

				// Handlers that wrote to the response (move status, upgrade status and the like)
				// leave resultMsg null, so no redirect is attempted on a response they already
				// used.
				if (resultMsg != null && !"addAndInitiateDBUpgrade".equals(method) && !"createReferenceDB".equals(method))
				{
					res.sendRedirect(resultMsg);
				}
			}
			catch (java.lang.Exception e)
			{
				// sendRedirect throws IllegalStateException once the response is committed; any
				// such failure is only printed and never reaches the container.
				e.printStackTrace();
			}
		}
	}

	/**
	 * GET requests run the same dispatch as POST, including the production guard.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException
	{
		doPost(req, res);
	}

	/**
	 * 
	 * Method to fetch status of move data space operation which is happening in slave/master based on checkbox value
	 * 
	 */
	public void moveDataspaceStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Reports the progress of a dataspace move by tailing its log on the database host; it
		// reads the account's domain settings first and then runs a shell command over SSH.
		PrintWriter writer = null;
		Object jbossdbTL = null;
		String schemaName = null;

		String accName = request.getParameter("accName");
		String srcschema = request.getParameter("movedssrcschema");
		String destdb = request.getParameter("movedsdestschema");
		boolean onSlave = Boolean.parseBoolean(request.getParameter("onSlave"));
		long userDomainid;
		long dbMasterId;
		try
		{
			// The thread-local is switched to the account's domain only long enough to read the
			// user id, DB master id and current schema; finally puts back the main-database state
			// that doPost set.
			jbossdbTL = SASThreadLocal.setThreadLocalForDomain(accName);
			userDomainid = SASThreadLocal.getUserId();
			dbMasterId = SASThreadLocal.getDBMasterId();
			schemaName = SASThreadLocal.getSchemaName();

		}
		finally
		{
			SASThreadLocal.setThreadLocal(jbossdbTL);
		}

		// Get Addresses
		String addressQuery = QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetAddressesForReplication", dbMasterId);
		List addressList = (List) DBUtil.getResultAsList(addressQuery, 4).get(0);
		String dbtype = (String) addressList.get(3);

		boolean postgres_db = "POSTGRES".equalsIgnoreCase(dbtype);
		// For a POSTGRES database the slave flag is dropped, so the log is always read from the
		// column 0 host.
		if (postgres_db)
		{
			onSlave = false;
		}

		try
		{
			writer = response.getWriter();
			// When the account's current schema already equals the requested destination, the move
			// counts as finished and no SSH call is made. A missing movedsdestschema makes destdb
			// null, and the exception is written to the response by the catch below.
			if (destdb.equals(schemaName))
			{
				writer.write("Dataspace " + accName + " migrated to " + destdb);
				return;
			}

			String masterOrSlaveIp = "";

			if (onSlave)
			{
				masterOrSlaveIp = (String) addressList.get(2);
			}
			else
			{
				masterOrSlaveIp = (String) addressList.get(0);
			}

			// The log file is named after the user domain id, e.g. id 42 gives
			// /home/sas/exportImport/42-log.txt on the chosen host.
			String path = "/home/sas/exportImport/" + userDomainid + "-log.txt";

			// Tails the log if it exists, otherwise echoes a waiting message, so polling before
			// the move has created its log still returns text instead of a tail error.
			String command = "[ -e " + path + " ] && tail " + path + " || echo movedataspace is getting started, pls wait";
			String result = SASSshUtil.execute(masterOrSlaveIp, command);
			writer.write(result);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting moveDataspace Status log", e);
			writer.write("Exception" + e);
		}
		finally
		{
			// writer can be null when getWriter itself failed, so flush and close are guarded.
			if (writer != null)
			{
				writer.flush();
				writer.close();
			}
		}
	}

	/**
	 * Runs one dataspace move synchronously and writes a plain-text result or the exception text
	 * to the response; the "step" parameter is passed on to GridUtil.moveDataspace together with
	 * the destination cluster and schema.
	 */
	public void moveDataspace(HttpServletRequest request, HttpServletResponse response)
	{
		PrintWriter writer = null;
		String result = "";
		// Minimum provisioning compatibility level passed to GridUtil.checkProvCompatibility.
		String provCompatibleVersion = "1";
		boolean isCompatible = false;

		try
		{
			String[] steps = new String[]{"Adding Move Dataspace details", "Locking the Dataspace", "Moving the DataSpace", "Updating UserDomain tables", "Unlocking and Finish"};

			writer = response.getWriter();

			try
			{
				// An exception from the compatibility check is only logged; isCompatible then
				// stays false and the check below stops the move.
				isCompatible = GridUtil.checkProvCompatibility(provCompatibleVersion);
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception on checking provision compatibility ", ex);
			}
			if (!isCompatible)
			{
				throw new Exception("SAS Provisioning build is old, update the compatibile/latest build to proceed!");
			}

			// A missing or non-numeric "step" throws NumberFormatException, which the catch writes
			// to the response.
			int step = Integer.parseInt(request.getParameter("step"));
			boolean onSlave = Boolean.parseBoolean(request.getParameter("onSlave"));

			String accName = request.getParameter("accName");
			String destclip = request.getParameter("movedsdestclip");
			// The destination cluster address is validated before any schema is created or data is
			// moved.
			NetworkUtil.validate(destclip);
			String destdb = request.getParameter("movedsdestschema");

			if (onSlave)
			{
				// Reading from the slave stays on only when checkReplicationLag returns true for
				// the account; a request with onSlave=false never makes this call.
				onSlave = GridUtil.checkReplicationLag(accName, new ArrayList<String>());
			}

			// The two literal choices create a schema on the destination cluster first, and destdb
			// is replaced with the name GridUtil.createSchema returns; any other value is taken as
			// the name of an existing schema.
			if (destdb.equals("New Schema") || destdb.equals("Dedicated Schema"))
			{
				destdb = GridUtil.createSchema(destdb, accName, destclip);
			}
			else
			{
				// check against corporate move dataspace
				AccountImportExport.checkForCrossGridMovement(accName, destdb);
				// Only the existing-schema path puts the import/export value on the status setting
				// before the move; the call after the move passes the same value in the last
				// argument on both paths.
				com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "Import & Export data - ACC", "");
			}

			GridUtil.moveDataspace(accName, destclip, destdb, step, onSlave);
			// Runs only if moveDataspace returned without throwing; on failure the catch writes
			// the exception and this call is skipped.
			com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "", "Import & Export data - ACC");

			LOGGER.log(Level.INFO, "Move DataSpace for " + accName + " to " + destclip + "," + destdb + " completed successfully!");
			writer.write("Dataspace " + accName + " migrated to " + destdb + " in " + destclip);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while moving dataspace", e);
			writer.write("Exception" + e);
		}
		finally
		{
			// No null check on writer: this relies on getWriter having succeeded, because the
			// catch above writes to it too.
			writer.flush();
			writer.close();
		}
	}

	public void reInitiateMoveDS(HttpServletRequest request, HttpServletResponse response)
	{
		PrintWriter pWriter = null;
		try
		{
			pWriter = response.getWriter();
			// Resumes the move recorded in the database: columns 0 to 2 are the account,
			// destination cluster and destination schema, and column 3 is a stored status parsed
			// as int and passed as the step to resume from. The resume always runs with onSlave
			// false.
			List dsDetails = (List) DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.MoveDataspaceDetails"), 4).get(0);
			String accName = dsDetails.get(0).toString();
			String destclip = dsDetails.get(1).toString();
			String destdb = dsDetails.get(2).toString();
			int status = Integer.parseInt(dsDetails.get(3).toString());

			GridUtil.moveDataspace(accName, destclip, destdb, status, false);
			com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "", "Import & Export data - ACC");
			LOGGER.log(Level.INFO, "Reinitiating Move DataSpace for \"" + accName + " to " + destclip + "," + destdb + "\" completed successfully!");
			pWriter.write("Move dataspace for " + accName + " completed successfully.");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while reinitiating move dataspace : ", e);
			pWriter.write("Exception while reinitiating move dataspace : " + e);
		}
		finally
		{
			pWriter.flush();
			pWriter.close();
		}
	}

	private String createSchemas(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Every outcome redirects to the grid page with its text in the accCrtErr parameter,
		// whether it succeeded or failed.
		String resultMsg = "/grid/index.do?toview=org_0";
		try
		{
			// Missing parameters become empty strings; an empty cluster address still goes through
			// NetworkUtil.validate.
			String schclip = (request.getParameter("schcip") == null) ? "" : request.getParameter("schcip");
			NetworkUtil.validate(schclip);
			String noofacc = (request.getParameter("noofaccounts") == null) ? "" : request.getParameter("noofaccounts");
			String accpersch = (request.getParameter("accountperschema") == null) ? "" : request.getParameter("accountperschema");
			String status = "";
			boolean dataspaceDetails = true;

			// check for upgrade compatibility
			if (!GridUtil.checkForProvCompatibility())
			{
				throw new Exception("Please update the latest provisioning build and try again!");
			}

			// check for dataspace creation with provided cluster
			if (com.adventnet.sas.provisioning.Configuration.get("auto_dataspace_creation").equalsIgnoreCase("true"))
			{
				dataspaceDetails = GridUtil.checkDataspaceDistribution(schclip, noofacc, accpersch);
			}

			// With auto_dataspace_creation not "true" (compared ignoring case), dataspaceDetails
			// stays true and schemas are added without the distribution check.
			if (dataspaceDetails)
			{
				boolean isOnDemandFlow = false;
				// Passes false for the on-demand flag, so this is the console-driven creation
				// path.
				status = GridUtil.addSchemas(schclip, noofacc, accpersch, isOnDemandFlow);
			}
			else
			{
				status = "No of Dataspaces or Dataspaces / Schema should be less than recommended!&DSSTATUS=true";
			}

			// The status text is URL-encoded as one parameter value, e.g. "a b" becomes "a+b".
			resultMsg = resultMsg + "&accCrtErr=" + URLEncoder.encode(status, ENCODEPATTERN);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while Dataspace creation", e);
			resultMsg = resultMsg + "&accCrtErr=" + URLEncoder.encode("Dataspace creation error: " + e.getMessage(), ENCODEPATTERN);
		}

		return resultMsg;
	}

	private String commitAccountCreation(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Redirects back to the grid configuration page, with the success or error text in the
		// comStatus parameter.
		String resultMsg = "/grid/gridconf.do?toview=org_2";
		try
		{
			String accountCreationStatus = request.getParameter("accountCreationStatus");
			GridUtil.commitAccountCreation(accountCreationStatus);
			resultMsg = resultMsg + "&comStatus=" + URLEncoder.encode("Dataspace creation committed successfully!", ENCODEPATTERN);
		}
		catch (Exception e)
		{
			resultMsg = resultMsg + "&comStatus=" + URLEncoder.encode("Error while Commit Account Creation. " + e.getMessage(), ENCODEPATTERN);
			LOGGER.log(Level.INFO, "Error while Commit Account Creation", e);
		}

		return resultMsg;
	}

	private void getUpgradeStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PrintWriter writer = null;
		try
		{
			writer = response.getWriter();
			// Writes "1" only when UpgradeUtil reports status 1 and the current details are
			// non-empty; status 1 with empty details, or any other status such as 2, writes "0".
			String result = "0";
			int status = UpgradeUtil.getUpgradeStatus();
			String currentDetails = UpgradeUtil.getUpgradeDetails();
			if (status == 1)
			{
				if (currentDetails.isEmpty())
				{
					result = "0";
				}
				else
				{
					result = "1";
				}
			}
			writer.write(result);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting current upgrade details", e);
			// writer is null only when getWriter threw, and in that case this line would throw
			// again.
			writer.write("Exception" + e);
		}
		finally
		{
			writer.flush();
			writer.close();
		}
	}

	/**
	 * Reset any MetaData upgrade
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	private String resetMetaDataUpg(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Builds one audit message on both the success and the failure path and audits it after
		// the try, so each call adds exactly one audit entry on top of the one doPost adds.
		String resultMsg = null;
		String auditMsg = null;

		try
		{
			// A missing id becomes "", and new Long("") throws NumberFormatException, which leads
			// to the generic "Operation failed" message.
			String upgid = (request.getParameter("id") == null) ? "" : request.getParameter("id");
			String schema = (request.getParameter("schema") == null) ? "" : request.getParameter("schema");
			// versionType is passed on as given, possibly null, together with the id and schema.
			String vType = request.getParameter("versionType");
			UpgradeUtil.resetMetaDataUpgrade(new Long(upgid), vType, schema);
			auditMsg = "The MetaData Upgrade Failure with id = " + upgid + " and schema = " + schema + " is updated to " + vType;
			resultMsg = setResult(auditMsg);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while reset MetaData upgrade", e);
			auditMsg = "Operation failed, check logs";
			resultMsg = setResult(auditMsg);
		}
		APIFactory.getAuditLocal().audit(auditMsg);
		return resultMsg;
	}

	/**
	 * Ignore metadata Upgrade
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	private String ignoreMetaDataUpg(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String resultMsg = null;
		String auditMsg = null;

		try
		{
			// The schema value only appears in the audit text; only the id is passed to
			// ignoreMetaDataUpgrade.
			String upgid = (request.getParameter("id") == null) ? "" : request.getParameter("id");
			String schema = (request.getParameter("schema") == null) ? "" : request.getParameter("schema");
			UpgradeUtil.ignoreMetaDataUpgrade(new Long(upgid));
			auditMsg = "The MetaData Upgrade Failure with id = " + upgid + " and schema = " + schema + " is Ignored";
			resultMsg = setResult(auditMsg);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while MetaData Ignore", e);
			auditMsg = "MetaData Ignore failed check logs";
			resultMsg = setResult(auditMsg);
		}
		APIFactory.getAuditLocal().audit(auditMsg);
		return resultMsg;
	}

	private String resetDataUpg(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String resultMsg = null;
		String auditMsg = null;

		try
		{
			// Same shape as the metadata reset: an empty id fails in new Long and the caller sees
			// "Operation failed, check logs".
			String upgid = (request.getParameter("id") == null) ? "" : request.getParameter("id");
			String schema = (request.getParameter("schema") == null) ? "" : request.getParameter("schema");
			String vType = request.getParameter("versionType");
			UpgradeUtil.resetDataUpgrade(new Long(upgid), vType, schema);
			auditMsg = "The Data Upgrade(s) in schema " + schema + " is updated to " + vType;
			resultMsg = setResult(auditMsg);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while reset Data upgrade", e);
			auditMsg = "Operation failed, check logs";
			resultMsg = setResult(auditMsg);
		}
		APIFactory.getAuditLocal().audit(auditMsg);
		return resultMsg;
	}

	private String ignoreDataUpg(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String resultMsg = null;
		String auditMsg = null;

		try
		{
			// schema is used only for the audit text; a non-numeric or missing id leads to "Data
			// Ignore failed check logs".
			String upgid = (request.getParameter("id") == null) ? "" : request.getParameter("id");
			String schema = (request.getParameter("schema") == null) ? "" : request.getParameter("schema");
			UpgradeUtil.ignoreDataUpgrade(new Long(upgid));
			auditMsg = "The Data Upgrade Failure with id = " + upgid + " in schema " + schema + " is Ignored";
			resultMsg = setResult(auditMsg);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while Data Ignore", e);
			auditMsg = "Data Ignore failed check logs";
			resultMsg = setResult(auditMsg);
		}
		APIFactory.getAuditLocal().audit(auditMsg);
		return resultMsg;
	}

	private String addDBUpgradeDomain(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String resultMsg = null;

		try
		{
			// A missing dName is passed on as an empty string; this action records no
			// upgrade-audit entry of its own beyond the GridUserActions row.
			String domain = (request.getParameter("dName") == null) ? "" : request.getParameter("dName");
			DataObject dao = DataAccess.constructDataObject();
			// Adds one AppServerToDomain row in which only DOMAINNAME is set, through the
			// persistence DataAccess API.
			Row r1 = new Row("AppServerToDomain");
			r1.set("DOMAINNAME", domain);
			dao.addRow(r1);
			DataAccess.add(dao);
			resultMsg = setResult("Domain " + domain + " added successfully");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while Adding Domain check", e);
			resultMsg = setResult("Error while adding Domain check logs");
		}
		return resultMsg;
	}

	private String updateDBUpgradeStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String resultMsg = null;
		String auditMsg = null;

		try
		{
			String upgid = (request.getParameter("upgid") == null) ? "" : request.getParameter("upgid");
			String stat = (request.getParameter("stat") == null) ? "" : request.getParameter("stat");
			// The message returned by UpgradeUtil is both shown in the redirect and audited;
			// missing upgid or stat are passed as empty strings.
			auditMsg = UpgradeUtil.updateDBUpgradeStatus(upgid, stat);
			resultMsg = setResult(auditMsg);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while updating DB Upgrade status", e);
			auditMsg = "Update DB Upgrade status failed : " + e.getMessage();
			resultMsg = setResult(auditMsg);
		}
		APIFactory.getAuditLocal().audit(auditMsg);
		return resultMsg;
	}

	private String upgradeRevert(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String resultMsg = null;
		String auditMsg = null;

		try
		{
			// The message from UpgradeUtil becomes both the audit text and the redirect text;
			// doPost then appends the running flag.
			auditMsg = UpgradeUtil.upgraderevertAction();
			resultMsg = setResult(auditMsg);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while upgrade revert", e);
			auditMsg = "DB Upgrade revert failed : " + e.getMessage();
			resultMsg = setResult(auditMsg);
		}
		APIFactory.getAuditLocal().audit(auditMsg);
		return resultMsg;
	}

	/**
	 * isGridRequest picks the reply form: true wraps the message in a setResult redirect URL,
	 * false returns the raw message for the add-and-initiate path.
	 */
	private String upgradeAction(HttpServletRequest request, HttpServletResponse response, boolean isGridRequest) throws Exception
	{
		String resultMsg = null;
		String auditMsg = null;

		try
		{
			String schemaId = request.getParameter("id");
			String revertString = request.getParameter("umode");
			boolean isRevert = false;
			// Only the exact value "revert" turns revert mode on; anything else, including
			// "Revert", initiates a normal upgrade.
			if (revertString != null && revertString.equals("revert"))
			{
				isRevert = true;
			}
			// A missing alldb means all databases; when present, only the exact string "true"
			// selects all, so "TRUE" or "1" select false.
			boolean isAlldbs = (request.getParameter("alldb") == null) ? true : request.getParameter("alldb").equals("true");
			auditMsg = UpgradeUtil.upgradeService(schemaId, isRevert, isAlldbs);
			resultMsg = isGridRequest ? setResult(auditMsg) : auditMsg;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while upgrade", e);
			auditMsg = "DB Upgrade initiation failed : " + e.getMessage();
			resultMsg = isGridRequest ? setResult(auditMsg) : auditMsg;
		}
		APIFactory.getAuditLocal().audit(auditMsg);
		return resultMsg;
	}

	private String upgradeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Grid console dispatch always uses the redirect-URL form.
		return upgradeAction(request, response, true);
	}

	/**
	 * Method to adding a database upgrade and initiating it automatically
	 * 
	 */
	private String addAndInitiateDBUpgrade(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The upgrade is initiated only when the add returns exactly "DB Upgrade added
		// successfully"; otherwise the add message is returned. Both calls use the non-grid form,
		// so no uploaded files are read and no URL wrapping happens.
		String resultMsg = null;
		try
		{
			resultMsg = addDBUpgrade(request, response, false);
			if ("DB Upgrade added successfully".equals(resultMsg))
			{
				resultMsg = upgradeAction(request, response, false);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Response : " + resultMsg);
			LOGGER.log(Level.SEVERE, "Exception while adding / initiating database upgrade : ", e);
		}
		return resultMsg;
	}

	private String addDBUpgrade(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return addDBUpgrade(request, response, true);
	}

	/**
	 * Registers a new database upgrade through UpgradeUtil.addDBUpgrade. Grid requests first copy
	 * uploaded upgrade files into the isu directory, and the AccountCreation-Status setting
	 * carries "DB Upgrade" from just before the add until it fails or the upgrade is deleted.
	 */
	private String addDBUpgrade(HttpServletRequest request, HttpServletResponse response, boolean isGridRequest) throws Exception
	{
		String resultMsg = null;
		try
		{
			String cName = (request.getParameter("upgradeClassName") == null) ? "" : request.getParameter("upgradeClassName");
			// Loads the named upgrade class before anything else: an empty or unknown name throws
			// ClassNotFoundException, and the catch reports "Add DB Upgrade failed" before any
			// status value has been set.
			Class.forName(cName);
			String desc = (request.getParameter("desc") == null) ? "" : request.getParameter("desc");
			String utype = (request.getParameter("utype") == null) ? "" : request.getParameter("utype");
			String dfname = (request.getParameter("dfName") == null) ? "" : request.getParameter("dfName");
			String dname = (request.getParameter("dVal") == null) ? "" : request.getParameter("dVal");
			String order = (request.getParameter("order") == null) ? "" : request.getParameter("order");
			// crefer and lock are fixed at "true" and "false" for every upgrade added here; only
			// creferval comes from the request.
			String crefer = "true";
			String creferval = (request.getParameter("creferval") == null) ? "" : request.getParameter("creferval");
			String lock = "false";
			int rdbClusters = GridUtil.getNumberOfRDBClusters();
			// Without thrds the thread count is the number of RDB clusters capped at 15, e.g. 20
			// clusters give 15 and 4 give 4; a non-numeric thrds throws before the status value is
			// set.
			int threads = (request.getParameter("thrds") == null) ? (rdbClusters > 15 ? 15 : rdbClusters) : Integer.parseInt(request.getParameter("thrds"));
			LOGGER.log(Level.INFO, "Number of threads to start migration : " + threads);

			// Set before the upload and the add; after a successful add it stays set, and
			// deleteDBUpgrade takes it off again.
			com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "DB Upgrade", "");

			String result = null;
			try
			{
				// Only grid requests read uploaded files; the add-and-initiate path registers the
				// upgrade with whatever the isu directory already holds.
				if (isGridRequest)
				{
					checkIAMAndUpload(request);
				}

				result = UpgradeUtil.addDBUpgrade(cName, desc, utype, dfname, dname, lock, order, crefer, creferval, threads);
			}
			finally
			{
				// an upgrade that was not added frees the lock it took
				if (!"DB Upgrade added successfully".equals(result))
				{
					com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "", "DB Upgrade");
				}
			}
			// The raw result is audited in both request forms.
			resultMsg = isGridRequest ? setResult(result) : result;
			APIFactory.getAuditLocal().audit(result);
		}
		catch (Exception e)
		{
			String mess = "Add DB Upgrade failed : " + e.getMessage();
			LOGGER.log(Level.SEVERE, "Exception while adding database upgrade : ", e);
			resultMsg = isGridRequest ? setResult(mess) : mess;
			// On failure the audit gets the bare exception message, without the "Add DB Upgrade
			// failed" prefix the caller sees.
			APIFactory.getAuditLocal().audit(e.getMessage());
		}
		return resultMsg;
	}

	private String deleteDBUpgrade(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String resultMsg = null;
		String auditMsg = null;
		try
		{
			// A missing upgid makes Long.valueOf throw NumberFormatException, which becomes the
			// "Delete DB Upgrade failed" message.
			String supgid = request.getParameter("upgid");
			Long longSupgid = Long.valueOf(supgid);
			// Deletion is allowed only when the stored upgrade status equals 1 and neither the
			// metadata nor the data upgrade for this id has started; otherwise the "has started"
			// message is returned and nothing changes.
			if (Integer.parseInt(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.grid.actions.UpgradeAction.GetServiceUpgradeStatus", supgid), 1)) == 1
					&& !ServiceUpgrade.isIndividualMDUStarted(longSupgid) && !ServiceUpgrade.isIndividualDUStarted(longSupgid))
			{
				DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.UpgradeAction.DeleteServiceUpgrade", supgid));
				// Takes off the "DB Upgrade" status value that addDBUpgrade left set after a
				// successful add.
				com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "", "DB Upgrade");
				// Clears the parsed SQL buffers held in static fields of SASMigrationSqlExecutor,
				// so nothing parsed for the deleted upgrade stays referenced there.
				SASMigrationSqlExecutor.parsedSqlFileBuffer = null;
				SASMigrationSqlExecutor.parsedPostgresFileBuffer = null;
				// Passes the upgrade id to renameISUDir; upload passes the current time to the
				// same call before writing new files.
				ServiceUpgrade.renameISUDir(longSupgid);
				auditMsg = "Database Upgrade with ID = " + supgid + " has been deleted successfully.";
				resultMsg = setResult(auditMsg);
			}
			else
			{
				auditMsg = "Database Upgrade with ID = " + supgid + " has started, hence not possible to delete.(Check for completed/failed/ignored Upgrades/Reverts.)";
				resultMsg = setResult(auditMsg);
			}

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while deleting database upgrade", e);
			auditMsg = "Delete DB Upgrade failed : " + e.getMessage();
			resultMsg = setResult(auditMsg);
		}
		APIFactory.getAuditLocal().audit(auditMsg);
		return resultMsg;
	}

	/**
	 * Reads uploaded files through reflection: SecurityUtil's static MULTIPART_FORM_REQUEST field
	 * holds the name of the request attribute that lists the uploaded items. When the class is
	 * missing or the attribute is absent, the ClassNotFoundException is logged and the method
	 * returns without copying anything; any other exception, such as a missing field, is logged
	 * and rethrown, which fails the add.
	 */
	private void checkIAMAndUpload(HttpServletRequest req) throws Exception
	{
		try
		{
			try
			{
				// Test for the existence of class 'SecurityUtil'
				final Class securityUtil = Class.forName("com.adventnet.iam.security.SecurityUtil");
				final Field multipartField = securityUtil.getDeclaredField("MULTIPART_FORM_REQUEST");
				final String multipartFormRequest = (String) multipartField.get(null);

				List fileItems = (List) req.getAttribute(multipartFormRequest);

				if (fileItems == null)
				{
					// Thrown on purpose so that a missing attribute takes the same quiet path as a
					// missing class.
					throw new ClassNotFoundException("Variable <MultipartFormRequest> is not present in the Request");
				}

				LOGGER.log(Level.INFO, "IAM Enabled, hence retrieving uploaded files from request.");

				// Passing the wrapper class makes upload read each item through its
				// getUploadedFile, getFileName and getRequestContentType methods.
				final Class uploadedFileItem = Class.forName("com.adventnet.iam.security.UploadedFileItem");

				LOGGER.log(Level.INFO, "No. of Files :" + fileItems.size());

				// fetch the files from fileItems.
				upload(fileItems, uploadedFileItem);
			}
			catch (ClassNotFoundException ex)
			{
				LOGGER.log(Level.INFO, "IAM Disabled, hence retrieving uploaded files from servlet file upload");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while checking IAM and uploading isu file : ", e);
			throw e;
		}
	}

	/**
	 * Copies each uploaded item into <server.home>/isu: an item typed application/zip is unpacked
	 * without its folders, and any other item is copied under its own name. Before the first item
	 * with a name is written, an existing isu directory is passed to renameISUDir and then created
	 * again, so one request's files start in a fresh directory.
	 */
	private void upload(List files, Class wrapperClass) throws Exception
	{

		ZipInputStream zin = null;
		BufferedInputStream bin = null;
		BufferedOutputStream out = null;
		boolean firstFile = true;
		try
		{
			String isuHome = AppResources.getProperty("server.home") + File.separator + "isu";
			File isuDir = new File(isuHome);

			Method getUploadedFile = null;
			Method getFileName = null;
			Method getFileType = null;
			// With a null wrapper class each item is cast to java.io.File and its name and content
			// type are read from the file itself.
			if (wrapperClass != null)
			{
				getUploadedFile = wrapperClass.getDeclaredMethod("getUploadedFile");
				getFileName = wrapperClass.getDeclaredMethod("getFileName");
				getFileType = wrapperClass.getDeclaredMethod("getRequestContentType");
			}

			String fileName = null, fileType = null;
			for (Object fileItem : files)
			{
				if (wrapperClass != null)
				{
					bin = new BufferedInputStream(new FileInputStream((File) getUploadedFile.invoke(fileItem)));
					fileName = (String) getFileName.invoke(fileItem);
					fileType = (String) getFileType.invoke(fileItem);
				}
				else
				{
					File file = (File) fileItem;
					bin = new BufferedInputStream(new FileInputStream(file));
					fileName = file.getName();
					// The content type comes from a URL connection opened on the file's file: URL.
					fileType = file.toURL().openConnection().getContentType();
				}

				LOGGER.log(Level.INFO, "File name :" + fileName);

				// Items with an empty name are closed and skipped without clearing firstFile, so
				// the directory rename waits for the first real file.
				if (fileName.equals(""))
				{
					bin.close();
					continue;
				}

				if (isuDir.exists() && firstFile)
				{
					ServiceUpgrade.renameISUDir(System.currentTimeMillis());
				}

				firstFile = false;
				isuDir.mkdir();
				File outputFile = null;

				LOGGER.log(Level.INFO, "File type : " + fileType);
				// Only the exact type "application/zip" is unpacked; any other value, e.g.
				// "application/x-zip-compressed", is copied as a single file.
				if (fileType.equals("application/zip"))
				{
					// extract.
					zin = new ZipInputStream(bin);
					ZipEntry file;

					while ((file = zin.getNextEntry()) != null)
					{
						if (!file.isDirectory())
						{
							String name = file.getName();
							// Keeps only the part after the last File.separator, so with "/" as
							// separator the entry sql/a.sql is written as isu/a.sql, and entries
							// with the same base name overwrite each other.
							outputFile = new File(isuHome + File.separator + name.substring(name.lastIndexOf(File.separator) + 1));
							// Rejects any name that resolves outside the isu directory before the
							// file is created.
							checkInsideDir(isuDir, outputFile);

							outputFile.createNewFile();
							out = new BufferedOutputStream(new FileOutputStream(outputFile));

							IOUtil.write(zin, out);

							out.close();
						}
					}
					// Closing the zip stream also closes bin beneath it; the finally block closes
					// both again, since the variables still refer to them.
					zin.close();
					bin.close();
				}
				else
				{
					// normal copy.
					outputFile = new File(isuHome + File.separator + fileName);
					// The plain-copy path applies the same containment check to the uploaded file
					// name.
					checkInsideDir(isuDir, outputFile);
					outputFile.createNewFile();
					out = new BufferedOutputStream(new FileOutputStream(outputFile));

					IOUtil.write(bin, out);
					bin.close();
					out.close();
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception during upload operation : ", e);
			throw e;
		}
		finally
		{
			if (zin != null)
			{
				zin.close();
			}

			if (bin != null)
			{
				bin.close();
			}

			if (out != null)
			{
				out.close();
			}
		}
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The trailing separator on
	 * the base means a sibling such as /srv/isu2/x fails the prefix test, and so does the
	 * directory itself. Example: dir /srv/isu with target /srv/isu/../x resolves to /srv/x, which
	 * does not start with "/srv/isu/", so IOException is thrown.
	 */
	private static void checkInsideDir(File dir, File target) throws IOException
	{
		String base = dir.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(base))
		{
			throw new IOException("Invalid file name : " + target.getName());
		}
	}

	/**
	 * Sets result message to the URL
	 * @param result
	 * @return
	 */
	private String setResult(String result)
	{
		// Example: "Done" gives "/grid/dbupgrade?toview=org_4&result=Done". A blank message gives
		// the bare URL, and a null message throws NullPointerException on trim, which is caught so
		// the bare URL is returned too.
		String url = "/grid/dbupgrade?toview=org_4";
		try
		{
			if (result.trim().isEmpty())
			{
				return url;
			}
			return url + "&result=" + URLEncoder.encode(result, ENCODEPATTERN);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while encoding the URL: ", e);
		}
		return url;
	}

	/**
	 * Audits all grid console operations
	 * @param req
	 */
	private void auditUserActions(HttpServletRequest req)
	{
		// Records one GridUserActions row per action, unless the method is on the excluded list;
		// failures are only logged, so auditing never stops the action that follows.
		String operation = "";
		try
		{
			String method = req.getParameter("method");
			Principal prinObject = req.getUserPrincipal();
			// Login is chosen in this order: the IAM_ZUID attribute, then the principal's name,
			// then the sharedBy attribute, and finally "Unauthenticated User".
			String login = (String) ((req.getAttribute("IAM_ZUID") == null) ? ((prinObject == null) ? ((req.getAttribute("sharedBy") == null) ? "Unauthenticated User" : req.getAttribute("sharedBy")) : prinObject.getName()) : req.getAttribute("IAM_ZUID"));
			String remoteIP = NetworkUtil.normalizeAddress(req.getRemoteAddr());

			String desc = "";
			boolean methodFlag = true;
			// Methods listed under the "method" key are not audited at all; a null method is
			// skipped by the check below.
			String[] excludeMethodNames = UserActionsUtil.getValues("method");
			for (int i = 0; i < excludeMethodNames.length; i++)
			{
				if (excludeMethodNames[i].equals(method))
				{
					methodFlag = false;
					break;
				}
			}

			if (method != null && methodFlag)
			{
				Enumeration pnames = req.getParameterNames();

				for (; pnames.hasMoreElements();)
				{
					String pname = (String) pnames.nextElement();

					// Global parameters, such as those that apply to every request, are left out
					// of the description, as are parameters listed under the method's own key.
					String[] globalParams = UserActionsUtil.getValues("globalParameters");
					boolean globalParamFlag = true;
					for (int i = 0; i < globalParams.length; i++)
					{
						if (pname.equals(globalParams[i]))
						{
							globalParamFlag = false;
							break;
						}
					}

					if (globalParamFlag)
					{
						String[] methodParams = UserActionsUtil.getValues(method);
						boolean methodParamFlag = true;
						for (int k = 0; k < methodParams.length; k++)
						{
							if (pname.equals(methodParams[k]))
							{
								methodParamFlag = false;
								break;
							}
						}

						if (methodParamFlag)
						{
							String value = req.getParameter(pname);
							// Empty values are left out. Example: parameters a=1 and b=2 whose
							// labels are A and B give "A -> 1, B -> 2", in the order the container
							// lists the parameters.
							if (!"".equals(value))
							{
								if (!desc.equals(""))
								{
									desc = desc + ", ";
								}
								desc = desc + UserActionsUtil.getProperty(pname) + " -> " + value;
							}
						}
					}
				}
				operation = UserActionsUtil.getProperty(method);
				// The method's label from UserActionsUtil is stored as METHOD and also used as the
				// operation name in log messages.
				addUserAction(login, UserActionsUtil.getProperty(method), desc, remoteIP, operation);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception during " + operation, e);
		}
	}

	/**
	 * Auditing in Grid Console Operations
	 * @param login
	 * @param mName
	 * @param desc
	 * @param rip
	 * @param operation
	 */
	private static void addUserAction(String login, String mName, String desc, String rip, String operation)
	{
		// The row stores ADDRESS as "<OS user>@<local server address>", TIME in epoch milliseconds
		// and the provisioning build label; errors are logged and not thrown.
		try
		{
			LOGGER.log(Level.INFO, "Audit " + operation + " in Grid Console Operations");
			String ip = APIFactory.getGridRemote().getLocalServerAddress();
			String user = System.getProperty("user.name");
			long time = System.currentTimeMillis();
			String addr = user + "@" + ip;
			String build = com.adventnet.sas.provisioning.Configuration.getBuildLabel();
			DataObject aua = DataAccess.constructDataObject();
			Row r1 = new Row("GridUserActions");
			r1.set("ADDRESS", addr);
			r1.set("LOGINNAME", login);
			r1.set("TIME", Long.valueOf(time));
			r1.set("METHOD", mName);
			r1.set("DESCRIPTION", desc);
			r1.set("REMOTEIP", rip);
			r1.set("BUILD", build);

			aua.addRow(r1);
			DataAccess.add(aua);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while auditing in grid console operation during " + operation, e);
		}
	}

	/**
	 * Method to check if a DB Upgrade is running
	 * 
	 */
	private void getDBUpgradeStatus(HttpServletResponse response) throws Exception
	{
		// Writes the running flag followed by a line separator and leaves the writer open for the
		// container to close.
		PrintWriter out = response.getWriter();
		String status = Boolean.toString(ServiceUpgrade.isUpgradeRunning());
		out.println(status);
	}
}
