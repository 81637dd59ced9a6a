/*
 * Handles POST calls that drive database upgrades and dataspace tasks on this grid node. A request
 * is served only when its URL host matches this node's own grid address and SecurityUtil accepts
 * its signature. The "operation" parameter then picks one handler: upgrade add, start, delete,
 * revert, reset and status, or dataspace add, commit, move and schema creation. Results go back
 * only in response headers, mainly "result" and "responseMsg", and any exception a handler lets
 * out ends in the single catch of doPost. The two static maps stop two resets of the same schema
 * or dataspace from running at once in this JVM.
 */
package com.zoho.sas.servlet;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.upgrade.isu.SASMigrationSqlExecutor;
import com.adventnet.sas.upgrade.isu.ServiceUpgrade;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.util.GridUtil;
import com.zoho.sas.util.UpgradeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DataUpgradeServlet extends HttpServlet{
    private static Logger logger = Logger.getLogger(DataUpgradeServlet.class.getName());
    
    private static final String RESULT = "result";
    private static final String BANNER_MSG = "responseMsg";
    /**
     * Schema names whose metadata reset is running; putIfAbsent acts as a lock, so a second
     * request for the same name is refused until the first removes it in its finally block.
     */
    private static final ConcurrentMap<String, Boolean> PROCESSING_SCHEMAS = new ConcurrentHashMap<>();
    /**
     * Dataspace ids whose data reset is running, locked the same way as schemas but kept apart
     * from them, so a schema reset and a dataspace reset never block each other.
     */
    private static final ConcurrentMap<String, Boolean> PROCESSING_DATASPACES = new ConcurrentHashMap<>();
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	
        try
        { 	String reqAddress = new URL(req.getRequestURL().toString()).getHost();
		    String localAddress = GridService.localAddress;
		    // URL.getHost keeps the brackets of an IPv6 literal, for example "[::1]", so the local
		    // address is wrapped the same way before the equals check.
		    if(reqAddress.contains("[") && reqAddress.contains("]"))
		    {
		    	localAddress = "["+localAddress+"]";	
		    }
		    
		    if (!reqAddress.equals(localAddress)) {
		      throw new Exception("Request not allowed for this host");
		    }
        	// The main database is selected for this thread before the signature check and before
        	// any handler runs a query.
        	SASThreadLocal.setToMainDatabase();
        	// A failed check throws, so no parameter is acted on before the signature is accepted.
        	SecurityUtil.verifySignature(req);
        	logger.info("all values from the request"+req.getParameterMap());
        	logger.info("operation : "+req.getParameter("operation"));
        	logger.info("className : "+req.getParameter("className"));
        	logger.info("noOfThreads : "+req.getParameter("noOfThreads"));
        	logger.info("uType : "+req.getParameter("uType"));
        	logger.info("file content is  "+req.getParameter("filecontent"));
        	logger.info("clusterIp is "+req.getParameter("clusterIp"));
        	logger.info("noOfDataspace is "+req.getParameter("noOfDataspace"));
        	logger.info("noOfDsPerSchema is "+req.getParameter("noOfDsPerSchema"));
        	String operation = req.getParameter("operation");
        	// A missing operation makes the switch throw NullPointerException, which the catch
        	// below reports like any other error.
        	switch(operation)
        	{
        		case "addupgrade":
        			addUpgrade(req, resp);
        			break;
                case "checkupgraderunning":
                    isUpgradeRunning(req, resp);
                    break;
        		case "startupgrade":
        			startUpgrade(req, resp);
        			break;
        		case "deleteupgrade":
        			deleteUpgrade(req, resp);
                    break;
                case "revertupgrade":
                    revertUpgrade(req, resp); 
                    break;
                case "resetMetaData":
                    resetMetaDataUpg(req, resp);
                    break;
                case "resetData":
                	resetDataUpg(req, resp);
                	break;
                case "getRunningUpgradeStatus":
                	getRunningUpgradeStatus(req,resp);
                	break;
                case "addDataspace":
                	addDataspace(req,resp);
                	break;
                case "commitDataspace":
                	commitDataspaceCreation(req,resp);
                	break;
                case "checkSasliteBuild":
                	checkSasliteBuild(req,resp);
                	break;
                case "movedsOps":
                	movedsOps(req, resp);
                	break;
        		default:
        			throw new Exception("The operation "+operation+" does not exist");
        	}
    	}
    	catch(Exception exc)
    	{
    		// Every failure that reaches here sets result=error, and responseMsg holds the
    		// exception's toString, i.e. its class name followed by its message.
    		logger.log(Level.SEVERE, "Exception while sending requests", exc);
    		resp.setHeader(RESULT, "error");
    		resp.setHeader(BANNER_MSG, String.valueOf(exc));
    	}
    }
    
    /**
     * Runs one dataspace-move step, chosen by "type", with its arguments in the JSON object
     * "paramsObj"; on success the header is "status=success" followed by the step's result, which
     * stays empty for an offline move.
     */
    private void movedsOps(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	String type = Objects.requireNonNull(req.getParameter("type"), "type is mandatory");
    	JSONObject params = new JSONObject(Objects.requireNonNull(req.getParameter("paramsObj"), "params is mandatory"));
    	String result = "";
    	switch (type) {
			case "offlineMoveDataspace":
				// Reshapes the JSON into servlet parameter-map form, with each key mapped to a
				// one-element array holding the value's string form, e.g. {"count":5} gives count
				// -> ["5"].
				Map <String, String[]> map = new HashMap<>();
				Iterator<String> keys = params.keys();
				while(keys.hasNext()) {
				    String key = keys.next();
				    String value = params.get(key).toString();
				    String[] val = {value};
				    map.put(key, val);
				}
				GridUtil.moveDataspace(map);
				break;
			case "createSchema":
				// optString with a null default makes a missing key fail requireNonNull with its
				// own message; destGridNumber has no such default, so org.json gives "" when it is
				// absent.
				String destSchema = Objects.requireNonNull(params.optString("schemaType", null), "schemaType is mandatory");
				String dsName = Objects.requireNonNull(params.optString("dsName", null), "dsName is mandatory");
				String destCip = Objects.requireNonNull(params.optString("destClusterIP", null), "destClusterIP is mandatory");
				String gridNumber = params.optString("destGridNumber");
				destSchema = GridUtil.createSchema(destSchema, dsName, destCip, false, gridNumber);
				// Appended straight after "status=success", so the header reads e.g.
				// "status=successdestSchemaRes=" followed by the schema returned.
				result = "destSchemaRes="+destSchema;
				break;
			default:
				throw new Exception("Unknown type : "+ type);
		}
    	resp.setHeader("responseMsg", "status=success"+result);
	}

	/**
	 * Errors are caught here instead of reaching doPost, so a failure shows only in responseMsg
	 * and the result header is never set.
	 */
	private void addDataspace(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	
    	String result = null;
    	String clusterIp = null;
		try {
	    	clusterIp  = Objects.requireNonNull(req.getParameter("clusterIp"),"cluster IP is mandatory" );
	    	String noOfDs  = Objects.requireNonNull(req.getParameter("noOfDataspace"),"No. of dataspace count is mandatory");
	    	String dsPerSchema  = Objects.requireNonNull(req.getParameter("noOfDsPerSchema"),"Dataspace per schema count is mandatory");

			// The three counts go on as the raw parameter strings.
			result = GridUtil.checkAndAddDS(clusterIp, noOfDs, dsPerSchema,true);
		}
		catch(Exception e) {
			result="Problem occurred on adding dataspace for cluster IP "+clusterIp+". Exception: "+e.getMessage();
			logger.log(Level.SEVERE,result,e);
		}
		resp.setHeader(BANNER_MSG, result);
		return;
    }
    
    /**
     * Like addDataspace, this reports success or failure only through responseMsg.
     */
    private void commitDataspaceCreation(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String result = "Dataspace committed successfully";
    	
		try {
			GridUtil.commitDataspaceCreation();
		}catch(Exception ex) {
			result="Problem occured on commiting the account creation. Exception: "+ex.getMessage();
			logger.log(Level.SEVERE,result,ex);
		}
		resp.setHeader(BANNER_MSG, result);
		return;
	}
    /**
     * Replies with a fixed message; no state is read.
     */
    private void checkSasliteBuild(HttpServletRequest req,HttpServletResponse resp) {
    	resp.setHeader(BANNER_MSG,"Build with new flow has been adopted");
    	logger.info("Checking latest saslite build");
    }
    
	private void getRunningUpgradeStatus(HttpServletRequest req,HttpServletResponse resp) throws Exception {
		logger.info("==========get Running Upgrade status called -==============");
		String _upgId = req.getParameter("upgId");
		logger.info("upgrade id sent is =================>"+_upgId);
		// A missing or non-numeric upgId throws NumberFormatException here, and doPost then
		// reports the error.
		Long upgId = Long.parseLong(_upgId);
		resp.setHeader("status",ServiceUpgrade.getRunningStatus(upgId));
    	
    }
    
    /**
     * Registers a new upgrade: works out the thread count, checks that the class loads, marks the
     * AccountCreation-Status configuration, stores any uploaded SQL files, calls
     * UpgradeUtil.addDBUpgrade, then audits the outcome.
     */
    private void addUpgrade(HttpServletRequest req,HttpServletResponse resp) throws Exception
    {
    	String className = req.getParameter("className");
    	String noOfThreads = req.getParameter("noOfThreads");
    	String upgradeType = req.getParameter("uType");
    	String description = req.getParameter("description");
    	String metainfo = req.getParameter("metainfo");
    	String userName = System.getProperty("user.name");
    	int noOfClusters = GridUtil.getNumberOfRDBClusters();
    	// Without noOfThreads the count is the number of RDB clusters capped at 15, e.g. 20
    	// clusters give 15 and 4 give 4; an explicit value is used as sent.
    	int actualNoThreads = noOfThreads==null ? ((noOfClusters > 15) ? 15 : noOfClusters) : Integer.parseInt(noOfThreads);
    	// A class that cannot be loaded throws here, before the configuration or any file is
    	// touched.
    	Class.forName(className);     
    	// Both failure paths below call set with the last two arguments swapped.
    	Configuration.set("AccountCreation-Status", "DB Upgrade", ""); 
    	String ddSqlContent = req.getParameter("filecontent");
    	String result;
    	try {
    	// The SQL upload is optional; when it is sent, metainfo must describe how to split it.
    	if (ddSqlContent != null) {
    		getAndStoreSqlFiles(ddSqlContent,metainfo);
    	}
    	logger.info("Adding upgrade : className"+className+" noOfThreads: "+noOfThreads+" upgradeType: "+upgradeType+" meta info"+metainfo);
    	result = UpgradeUtil.addDBUpgrade(className, description, upgradeType, "", "", false+"", GridService.localAddress, "true", userName,actualNoThreads);
    	} catch (Exception e) {
    		Configuration.set("AccountCreation-Status", "", "DB Upgrade");
    		throw e;
    	}
    	String auditMsg;
		// Success is recognised only by this exact message text; any other text from addDBUpgrade
		// counts as failure.
		if(result.equals("DB Upgrade added successfully".trim()))
		{
			auditMsg = "ISU upgrade added. className: "+className+" upgradeType: "+upgradeType;
			resp.setHeader(RESULT, "success");
			resp.setHeader(BANNER_MSG, result);
			// The id of the uncompleted upgrade is returned, so the caller can use it with
			// getRunningUpgradeStatus or deleteUpgrade.
			resp.setHeader("upgId", ServiceUpgrade.getUnCompletedUpgrade()+"");
		}
		else
		{	
			auditMsg = "Failed to add ISU upgrade. className"+className+" upgradeType: "+upgradeType;
			Configuration.set("AccountCreation-Status", "", "DB Upgrade");
			resp.setHeader(RESULT, "error");
			resp.setHeader(BANNER_MSG, result);
		}
		APIFactory.getAuditLocal().audit(auditMsg, GridService.localAddress, null);
	}

    /**
     * fileContent holds every file joined end to end; metainfo gives "noOfFiles" and, for each
     * index i, a length under "isufile"+i (stored as a string) and a name under "isufilename"+i.
     */
    private void getAndStoreSqlFiles(String fileContent, String metaInfo) throws Exception {
        Map<String, String> fileNameVsContent = new HashMap<>();
        logger.info("file length======== >  "+fileContent.length());
        JSONObject jsonObj = new JSONObject(metaInfo);
        int noOfFiles = jsonObj.getInt("noOfFiles");
        int startIndex = 0;
        for(int i=0;i<noOfFiles;i++)
        {
    		int size = Integer.parseInt(jsonObj.getString("isufile"+i));
    		String fileName = jsonObj.getString("isufilename"+i);
    		logger.info("size of the file is"+size);
    		logger.info("fileName is==="+fileName);
    		// here we have to give the startIndex+whatever we got here to take the whole string exactly
    		size = size+startIndex;
    		String file = fileContent.substring(startIndex,size);
    		// modifying the startIndex to that of the size to extract the next file content
    		startIndex = size;
    		logger.info("File contents received is "+file);
    		fileNameVsContent.put(fileName, file);
        }
        createSqlFiles(fileNameVsContent);
    }
    
    /**
     * Writes each file into the "isu" directory under app.home; an existing directory is first
     * passed to ServiceUpgrade.renameISUDir with the current time in milliseconds.
     */
    private void createSqlFiles(Map<String, String> fileNameVsContent) throws Exception {
        
        File ddchanges = null;
        File file = new File(com.zoho.conf.Configuration.getString("app.home") + File.separator + "isu");
        try {
	        if (file.exists()) {
	        	long lastModified = System.currentTimeMillis();
	        	ServiceUpgrade.renameISUDir(lastModified);
	        }
	        // The mkdir result is not checked; if the directory is missing, the writes below fail
	        // and reach the catch.
	        file.mkdir();
	        String destDirCanonicalPath = file.getCanonicalPath();
	        for (String fileName: fileNameVsContent.keySet()) {
	        	ddchanges = new File(com.zoho.conf.Configuration.getString("app.home") + File.separator + "isu" + File.separator + fileName);
	        	String destFileCannonicalPath = ddchanges.getCanonicalPath();
	        	// Canonical paths resolve ".." and links, so a name such as "../x" lands outside
	        	// the directory and is refused; the trailing separator keeps a sibling such as
	        	// "isu2" from passing the prefix test.
	        	if (!destFileCannonicalPath.startsWith(destDirCanonicalPath + File.separator)) {
	        		throw new Exception("File path is outside of the target dir (isu) for filename : " + fileName);
	        	}
				FileOutputStream fos = new FileOutputStream(ddchanges);
				try {
					// Written as UTF-8, replacing any file of the same name; the finally block
					// closes the stream even when the write fails.
					fos.write(fileNameVsContent.get(fileName).getBytes("utf-8"));
				} finally {
					fos.close();
				}
	        }
        } 
        catch (Exception exc) {
        	String msg = "Unable to create ISU files. Ex : " + exc;
			logger.log(Level.SEVERE, msg,exc);
			APIFactory.getAuditLocal().audit(msg, GridService.localAddress, null);
			// Rethrown after logging and auditing, so addUpgrade resets the status marker.
			throw exc;
        }
	}
    
    private void isUpgradeRunning(HttpServletRequest req, HttpServletResponse resp) 
    {
        try
        {
            // Reads the static flag directly; nothing is queried.
            boolean upgradeRunning = ServiceUpgrade.isUpgradeRunning;
            resp.setHeader("upgradeRunning", upgradeRunning+"");
            resp.setHeader(RESULT, "success");
        }
        catch (Exception exc)
        {
            logger.log(Level.INFO, "Exception while checking upgrade running status", exc);
            resp.setHeader(RESULT, "error");
            resp.setHeader(BANNER_MSG, exc.getMessage());
        }
    }
    
    /**
     * Starts the registered upgrade: a uType of "2" turns it into a revert, and Boolean.valueOf
     * treats only "true" (any case) as true, so a missing upgAll means false.
     */
    private void startUpgrade(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        logger.info("Upgrade is going to start");
        boolean isRevert = false;
        String upgAll = req.getParameter("upgAll");
        String schemaId = req.getParameter("schemaId");
        String uType = req.getParameter("uType");
        logger.info("upgrade Type is "+uType);
        if(uType!=null && uType.equals("2"))
        {
            isRevert = true;
        }
        String result = UpgradeUtil.upgradeService(schemaId,isRevert,Boolean.valueOf(upgAll));
        String auditMsg;
        // Only the exact text "Upgrade initiated" counts as success; otherwise the result header
        // carries "error : " plus that text.
        if(result.equals("Upgrade initiated"))
        {
            auditMsg = "ISU upgrade started";
            resp.setHeader(RESULT, "success");
        }
        else
        {
            auditMsg = "ISU Upgrade error : "+result;
            resp.setHeader(RESULT, "error : "+result);
        }
        APIFactory.getAuditLocal().audit(auditMsg, GridService.localAddress, null);
        resp.setHeader(BANNER_MSG, result);
    }
    
    
	/**
	 * Deletes an upgrade only on the app server that added it, and only while its stored status is
	 * 1 and neither its metadata nor its data upgrade has started.
	 */
	private void deleteUpgrade(HttpServletRequest req, HttpServletResponse resp) {
		String supgid = null;
		String resultMsg= null;
		String auditMsg = null;
		try {
			if(UpgradeUtil.isInitiatedAppServer())
			{
				supgid  = req.getParameter("upgId");
				// A missing or non-numeric upgId throws here, before any query, and the catch
				// below reports it.
				Long longSupgid = Long.valueOf(supgid);
				// The status is read as an int from column 1 of the status query result.
				int status = Integer.parseInt(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.grid.actions.UpgradeAction.GetServiceUpgradeStatus", supgid),1));
				if((status != 1)||ServiceUpgrade.isIndividualMDUStarted(longSupgid) || ServiceUpgrade.isIndividualDUStarted(longSupgid))
				{
						auditMsg ="Database Upgrade with ID = "+supgid+" has started, hence not possible to delete.(Check for completed/failed/ignored Upgrades/Reverts.)";
						resultMsg = auditMsg;
						resp.setHeader(RESULT, "error");
				}
				else
				{
					DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.UpgradeAction.DeleteServiceUpgrade", supgid));
					Configuration.set("AccountCreation-Status", "", "DB Upgrade");
					// The static parse results held by SASMigrationSqlExecutor are cleared
					// together with the upgrade record.
					SASMigrationSqlExecutor.parsedSqlFileBuffer = null;
					SASMigrationSqlExecutor.parsedPostgresFileBuffer = null;
					
					// Unlike createSqlFiles, which passes a timestamp, this call passes the
					// upgrade id.
					ServiceUpgrade.renameISUDir(longSupgid);
					auditMsg = "Database Upgrade with ID = "+supgid+" has been deleted successfully.";
					resultMsg = auditMsg;
					resp.setHeader(RESULT, "success");
				}
			}
			else
			{
				auditMsg = "DB Upgrade Operations can be performed only from the App. Server from where it is added. DB Upgrade is not added from this App. Server";
				resultMsg = auditMsg;
				resp.setHeader(RESULT, "error");
			}
			// Reached only when nothing threw; the catch path sets the message but writes no audit
			// entry.
			APIFactory.getAuditLocal().audit(auditMsg, GridService.localAddress, null);
		}
		catch(Exception e)
		{
		    logger.log(Level.SEVERE, "Exception while deleting database upgrade", e);
		    auditMsg =  "Delete DB Upgrade failed : "+e.getMessage();
	        resultMsg = auditMsg;
	        resp.setHeader(RESULT, "error");
		}
		resp.setHeader(BANNER_MSG, resultMsg);
	}
	
    private void revertUpgrade(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String resultMsg= null;
        String auditMsg = null;
        try {
	        if(UpgradeUtil.isInitiatedAppServer())
	        {
		        // The text returned by the revert becomes both the audit entry and the banner, and
		        // result=success is set whenever the call returns without throwing.
		        auditMsg = UpgradeUtil.upgraderevertAction();
		        resultMsg = auditMsg;
		        response.setHeader(RESULT, "success");
	        }
	        else
	        {
	            auditMsg = "DB Upgrade Operations can be performed only from the App. Server from where it is added. DB Upgrade is not added from this App. Server";
	            resultMsg = auditMsg;
	            response.setHeader(RESULT, "error");
	        }
	        response.setHeader(BANNER_MSG, resultMsg);
	        APIFactory.getAuditLocal().audit(auditMsg, GridService.localAddress, null);
        }catch(Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            response.setHeader(BANNER_MSG, e.getMessage());
            response.setHeader(RESULT, "error");
        }
    }


    /**
     * Resets metadata upgrades of one schema to a version type. On a server that did not add the
     * upgrade nothing runs, and responseMsg is set to the still-null message.
     */
    private void resetMetaDataUpg(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        String auditMsg = null;
        String vType = "";
        String schemaName = "";
        try 
        {
        	if (UpgradeUtil.isInitiatedAppServer()) 
        	{
                // A missing schemaId becomes "", which new Long rejects with
                // NumberFormatException, handled by the outer catch.
                String schemaId = (request.getParameter("schemaId") == null) ? "" : request.getParameter("schemaId");
                schemaName = (request.getParameter("schemaName") == null) ? "" : request.getParameter("schemaName");
                vType = request.getParameter("versionType");
                // The lock is keyed by schema name, so all requests with no schemaName share the
                // one key "".
                if (PROCESSING_SCHEMAS.putIfAbsent(schemaName, Boolean.TRUE) != null) {
                	auditMsg = "Operation already in progress for Schema " + schemaName;
                    response.setHeader(RESULT, "error");
                    response.setHeader(BANNER_MSG, auditMsg);
                    // Returning here skips the header set at the end, so responseMsg is set on
                    // this line.
                    return;
                }
                try {
                    // The schema is released in 'finally', even when the reset fails
                    logger.info(schemaId + " " + schemaName + " " + vType);
                    UpgradeUtil.resetMetaDataUpgrade(new Long(schemaId), vType, schemaName);
                    auditMsg = "The Meta Data Upgrade(s) in schema " + schemaName + " is updated to " + vType;
                    response.setHeader(RESULT, "success");
                    ServiceUpgrade.sendFailureHandlingMail(schemaName, vType, true,"Meta");
                    APIFactory.getAuditLocal().audit(auditMsg, GridService.localAddress, "DB Upgrade");
                } finally {
                    // The lock is released before any exception from the reset reaches the outer
                    // catch.
                    PROCESSING_SCHEMAS.remove(schemaName);
                }
        	}
        } 
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            response.setHeader(RESULT, "error");
            auditMsg = "Operation failed, check logs. Ex: " + e; 
            APIFactory.getAuditLocal().audit(auditMsg, GridService.localAddress, "DB Upgrade");
            // The failure mail is sent with whatever schemaName and vType were read before the
            // error.
            ServiceUpgrade.sendFailureHandlingMail(schemaName,vType,false,"Meta");
        }
        response.setHeader(BANNER_MSG, auditMsg);
    }

    /**
     * Same flow as resetMetaDataUpg, but locked by the userId parameter in PROCESSING_DATASPACES,
     * which must be numeric for new Long to accept it.
     */
    private void resetDataUpg(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        String auditMsg = null;
        String schemaName = "";
        String vType = "";
        try 
        {
        	if (UpgradeUtil.isInitiatedAppServer()) 
        	{
                String userId = (request.getParameter("userId") == null) ? "" : request.getParameter("userId");
                schemaName = (request.getParameter("schemaName") == null) ? "" : request.getParameter("schemaName");
                vType = request.getParameter("versionType");
                // A missing userId becomes "", so such requests share one lock key and then fail
                // to parse.
                if (PROCESSING_DATASPACES.putIfAbsent(userId, Boolean.TRUE) != null) {
                	auditMsg = "Operation already in progress for DataSpace with Id " + userId;
                    response.setHeader(RESULT, "error");
                    response.setHeader(BANNER_MSG, auditMsg);
                    return;
                }
                try {
                    // The dataspace is released in 'finally', even when the reset fails
                    logger.info(userId + " " + schemaName + " " + vType);
                    UpgradeUtil.resetDataUpgrade(new Long(userId),vType,schemaName);
                    auditMsg = "The  Data Upgrade(s) in schema " + schemaName + " is updated to " + vType;
                    response.setHeader(RESULT, "success");
                    APIFactory.getAuditLocal().audit(auditMsg, GridService.localAddress, null);
                    ServiceUpgrade.sendFailureHandlingMail(schemaName, vType, true,"Data");
                } finally {
                    PROCESSING_DATASPACES.remove(userId);
                }
        	}
        } 
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
            response.setHeader(RESULT, "error");
            auditMsg = "Operation failed, check logs. Ex: " + e;
            APIFactory.getAuditLocal().audit(auditMsg, GridService.localAddress, "DB Upgrade");
            ServiceUpgrade.sendFailureHandlingMail(schemaName,vType,false,"Data");
        }
        response.setHeader(BANNER_MSG, auditMsg);
    }
}
