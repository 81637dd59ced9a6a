/*
 * Runs one dataspace-move job and records its progress. run reads the job's AccImportExport rows
 * by job ID, and initialize fills the shared fields from them: customer IDs, schemas, master IDs,
 * step, status, retry count and a per-ID JSON info map. The subclass's invokeMoveDataspace then
 * performs the move. Progress is saved by writing each ID's info JSON, plus any given step and
 * status, back to every AccImportExport row of the job. handleException decides whether a failure
 * is rethrown for another attempt or the job is marked with status 7. Thread-local database
 * context is switched around database work and, in most helpers, restored afterwards.
 */
package com.adventnet.sas.moveds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.sas.util.GridUtil;
import com.zoho.scheduler.RunnableJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class AbstractMoveDataspace implements RunnableJob { //NO CHECKSTYLE ClassDataAbstractionCoupling
	
	protected String srcNodeIP;
	protected BinlogParser blRead;
	protected Long jobID;
	protected Long fromCustomerId;
	protected Integer step;
	protected Long toCustomerId;
	public Long destMasterID;
	protected Long srcMasterID;
	public String destSchema;
	protected Integer retryCount;
	public String srcSchema;
	protected boolean isMarkerTablePresent = false;    //Will be set as true if marker table is present in table details and it is handled only for Move Dataspace.
	protected Integer status; //NO CHECKSTYLE VisibilityModifier
	/**
	 * Filled in row order together with loginNames, so the same index refers to one dataspace;
	 * index 0 serves as the representative entry in logs and include-table queries.
	 */
	protected List<Long> userDomainIds = new ArrayList<>(); //NO CHECKSTYLE VisibilityModifier
	protected List<String> loginNames = new ArrayList<>(); //NO CHECKSTYLE VisibilityModifier
	protected Long refZacId; //NO CHECKSTYLE VisibilityModifier
	protected String rootPassword; //NO CHECKSTYLE VisibilityModifier
	/**
	 * Keyed by user domain ID; each JSON object becomes that row's MESSAGE column when progress is
	 * saved.
	 */
	public Map<Long, JSONObject> idVsInfo; //NO CHECKSTYLE VisibilityModifier
	public String intermediateNodeIp;
	public String destClusterIP;
	public boolean isMockMoveds = false;
	protected static final Logger LOGGER = Logger.getLogger(AbstractMoveDataspace.class.getName());

	/**
	 * Called by run only after initialize has filled the shared fields.
	 */
	protected abstract void invokeMoveDataspace() throws Exception;

	@Override
	public void run(long jobID) throws Exception {
		// The job query needs the main database context, and run does not restore the previous
		// context afterwards.
		SASThreadLocal.setToMainDatabase();
		String sql = QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getAccImportExportDetails","JOBID = "+jobID);
		// Reads 11 columns per row; initialize reads them by positions 0 to 10.
		List<List<String>> details = DBUtil.getResultAsList(sql, 11);
		// When no rows match the job ID, run does nothing.
		if(!details.isEmpty()) {
			initialize(details);
			invokeMoveDataspace();
		}
	}
	
	//NO CHECKSTYLE CyclomaticComplexity
	public void handleException(Exception ex) throws Exception {
		// Assumes initialize has run; with empty lists, get(0) throws IndexOutOfBoundsException.
		Long id = userDomainIds.get(0);
		String loginName = loginNames.get(0);
		String expMsg = ex.getMessage();
		String exceptionMsg = "Problem occured on move dataspace for the id " + id + " and jobID:" + jobID;
		LOGGER.log(Level.SEVERE, exceptionMsg, ex);
		// A restore that is still running is rethrown without using up a retry or changing status,
		// so the job can run again later.
		if (Objects.nonNull(expMsg) && expMsg.contains("dump restore process running")) {
			throw new Exception(expMsg+". Hence waiting for dump restore process to complete.");
		}
		else if (Objects.nonNull(expMsg) && (expMsg.contains("dump restore process failed") || expMsg.contains("server failure in dump ip"))) { 
			String logMsg = null,msg=null;
			if (expMsg.contains("dump restore process failed")) {				
				logMsg = "dump restore process failed";
				msg = GridUtil.getMoveDataspaceLogMsg(id, srcNodeIP);
			}
			else {
				logMsg = "failed due to server failure in dump ip";
				msg = expMsg;
			}
			LOGGER.log(Level.SEVERE, "Move dataspace {0}. Hence going to revert the move dataspace for the id {1} and jobID:{2}", new Object[]{logMsg, id, jobID});
			infoPut("lastMsg", msg);
			updateMsgAndStatus(idVsInfo, 7, jobID);
		}
		else {
			// Every other failure uses up one retry, both in memory and in the job row. With
			// retryCount 2 it becomes 1, and the exception is rethrown with "Pending retry
			// count:1". With retryCount 1 it becomes 0, and the job is marked failed.
			this.retryCount--;
			SASThreadLocal.setToMainDatabase();
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.updateRetryCount",jobID));
			if (this.retryCount > 0) {
				throw new Exception("Exception : " + expMsg + ". Pending retry count:" + this.retryCount,ex);
			}
			// Failures in file generation or transfer are only logged here; any other failure gets
			// extra text appended and is audited before being stored.
			if (Objects.nonNull(expMsg) && expMsg.contains("file generation and transfer failed")) {
				LOGGER.log(Level.SEVERE, "Move dataspace failed on generating / transfering the files related to dataspace movement. Hence going to revert the move dataspace for the id {0} and jobID:{1}", new Object[]{id, jobID});
			}
			else {
				expMsg = expMsg + " Dataspace movement is failed.";
				APIFactory.getAuditLocal().audit("Move Dataspace got failed for the dataspace " + loginName + " Ex:"+expMsg, GridService.USERNAME+"@"+APIFactory.getGridRemote().getLocalServerAddress(), "Move Dataspace");
			}
			infoPut("lastMsg", expMsg);
			updateMsgAndStatus(idVsInfo, 7, jobID);
		}
	}


	/**
	 * Passing a null message leaves lastMsg unchanged but still refreshes updatedTime.
	 */
	protected void updateStepAndStatus(int step, int status) throws NonFatalException  {
		updateMsgStepAndStatus(null, step, status);
	}
	
	protected void updateMsgAndStep(String msg,int step) throws NonFatalException {
		updateMsgStepAndStatus(msg, step, this.status);
	}
	
	public void updateMsg(String msg) throws NonFatalException {
		updateMsgStepAndStatus(msg, this.step, this.status);
	}
	
	protected void updateMsgAndStatus(String msg,int status)  throws NonFatalException {
		updateMsgStepAndStatus(msg, this.step, status);
	}
	
	/**
	 * Saves the current info map, step and status as they are, without touching timestamps.
	 */
	protected void updateMsg() throws NonFatalException {
		updateMsgAndStepStatus(idVsInfo,step,status, jobID);
	}
  
  /**
   * Stamps lastMsg (when given) and updatedTime on every ID's info. It then stores step and status
   * in the fields before saving, so the shorter helpers reuse them later. Any failure is wrapped
   * in NonFatalException.
   */
  protected void updateMsgStepAndStatus(String msg,int step, int status) throws NonFatalException {
		try {
			LOGGER.log(Level.INFO, msg);
			for (Long id : userDomainIds) {
			  if(Objects.nonNull(msg)) {
			    idVsInfo.get(id).put("lastMsg", msg);
			  }
				idVsInfo.get(id).put("updatedTime", System.currentTimeMillis());
			}
			this.step = step;
			this.status = status;
			updateMsgAndStepStatus(idVsInfo, step, status, jobID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to update move dataspace message or status. Ex : ", e);
			throw new NonFatalException(e);
		}
	}
	
	/**
	 * Calls toString on each element, so a null element throws. Example: joiner(",", [1,2]) gives
	 * "1,2".
	 */
	public static String joiner(String joinChar, Collection col){
		StringJoiner sj = new StringJoiner(joinChar);
		for(Object c : col) {
			sj.add(c.toString());
		}
		return sj.toString();
	}
	/**
	 * Wraps each element in single quotes. Example: ["a","b"] gives "'a','b'". It builds the table
	 * list for the column-details query in populateIncludeTable.
	 */
	public static String joinerQuotedString(String joinChar, Collection col) {
		StringJoiner sj = new StringJoiner(joinChar);
		for(Object c : col) {
			sj.add(("'"+c.toString()+"'"));
		}
		return sj.toString();
	}

	/**
	 * Inserts one AccImportExport row. The customer IDs arrive as strings and are parsed, so
	 * non-numeric text throws NumberFormatException. MESSAGE stores the info JSON as text.
	 */
	public static void addAccImportExportDetails(Long id, String fromCustomerId, String toCustomerId, String loginName,
			Long jobId, Long refZacId, String srcNodeIp, JSONObject info) throws Exception{
		DataObject dObj = DataAccess.constructDataObject();
		Row r = new Row("AccImportExport");
		r.set("ID", id);
		r.set("FROMCUSTOMERID", Long.parseLong(fromCustomerId));
		r.set("TOCUSTOMERID", Long.parseLong(toCustomerId));
		r.set("LOGINNAME", loginName);
		r.set("JOBID", jobId);
		r.set("MESSAGE", info.toString());
		r.set("ADDED_TIME", System.currentTimeMillis());
		r.set("REF_ZAC_ID", refZacId);
		r.set("DUMPIP", srcNodeIp);
		dObj.addRow(r);
		SASPersistenceUtil.getPersistence().add(dObj);
	}

  /**
   * Job-wide values come from the first row only. Each row adds its login name (column 3), ID
   * (column 4) and info JSON (column 6); a null column 6 gives an empty JSONObject.
   */
  private void initialize(List<List<String>> details) throws Exception {
  	fromCustomerId = Long.parseLong(details.get(0).get(0));
  	toCustomerId = Long.parseLong(details.get(0).get(1));
  	this.srcNodeIP = details.get(0).get(2);
  	this.idVsInfo = new HashMap<>();
  	for (List<String> detail : details) {
  		this.loginNames.add(detail.get(3));
	  	Long id = Long.parseLong(detail.get(4));
	  	userDomainIds.add(id);
	  	idVsInfo.put(id, Objects.isNull(detail.get(6)) ? new JSONObject() : new JSONObject(detail.get(6)));
		}
		this.step = Integer.parseInt(details.get(0).get(5));
		this.status = Integer.parseInt(details.get(0).get(7));
		this.refZacId= Long.parseLong(details.get(0).get(8));
		this.retryCount = Integer.parseInt(details.get(0).get(9));
    this.jobID = Long.parseLong(details.get(0).get(10));
    // A missing or empty allocatedNode gives null, and populateIncludeTable then uses the default
    // RelationalAPI connection instead of the intermediate node.
    this.intermediateNodeIp = idVsInfo.get(userDomainIds.get(0)).optString("allocatedNode").isEmpty() ? null : idVsInfo.get(userDomainIds.get(0)).optString("allocatedNode");
    this.isMockMoveds = idVsInfo.get(userDomainIds.get(0)).optBoolean("isMockMoveds");
		// For a mock move, the destination cluster and schema come from the first ID's info JSON;
		// otherwise they are looked up by toCustomerId.
		this.destClusterIP = isMockMoveds ? idVsInfo.get(userDomainIds.get(0)).optString("destClusterIP") :DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.ClusterDetailsOfMoveDataspace", toCustomerId), 1);
    String getCIdQuery = isMockMoveds ? QueryProvider.get("com.adventnet.sas.moveds.AbstractMoveDataspace.getMasterIdFromIP",destClusterIP) : QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetSourceMasterId", toCustomerId);
  	this.destMasterID = Long.parseLong(DBUtil.getResult(getCIdQuery, 1));
  	this.srcMasterID = Long.parseLong(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetSourceMasterId", fromCustomerId), 1));
  	this.destSchema =  isMockMoveds ? idVsInfo.get(userDomainIds.get(0)).optString("destSchema"): DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetSourceSchemaName", toCustomerId), 1);
  	this.srcSchema = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetSourceSchemaName", fromCustomerId), 1);
  	// Used later for direct MySQL connections to the source node and the intermediate node.
  	this.rootPassword = Configuration.decryptAndGet("mysql-root-password");
  }

	/**
	 * Null step or status arguments leave those columns unchanged in updateMsgAndStepStatus.
	 */
	public static void updateMsgAndStatus(Map<Long, JSONObject> idVsInfo, Integer status, Long jobID) throws NonFatalException {
		updateMsgAndStepStatus(idVsInfo, null, status, jobID);
	}

  public static void updateMsgAndStep(Map<Long, JSONObject> idVsInfo, Long jobID, Integer step) throws NonFatalException {
    updateMsgAndStepStatus(idVsInfo, step, null, jobID);
  }
  
  public static void updateMsg(Map<Long, JSONObject> idVsInfo, Long jobID) throws NonFatalException {
    updateMsgAndStepStatus(idVsInfo, null, null, jobID);
  }

  public static void updateStatus(Integer status, Long jobID) throws NonFatalException {
    updateMsgAndStepStatus(null, null, status, jobID);
  }

	@SuppressWarnings({"unchecked"})
	public static void updateMsgAndStepStatus(Map<Long, JSONObject> idVsInfo, Integer step, Integer status, Long jobID) throws NonFatalException {
		Object obj = null;
		try {
      obj = SASThreadLocal.setToMainDatabase();
			Persistence per = (Persistence)BeanUtil.lookup("Persistence");
			Criteria cr1 = new Criteria(new Column("AccImportExport", "JOBID"), jobID, QueryConstants.EQUAL);
			DataObject d  = per.get("AccImportExport", cr1);
			Iterator rows = d.getRows("AccImportExport");
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				Long id = (Long) row.get("ID");
				if(Objects.nonNull(idVsInfo)&&Objects.nonNull(idVsInfo.get(id))) {
					row.set("MESSAGE", idVsInfo.get(id).toString());
				}
				if(Objects.nonNull(step)) {
          row.set("STEP", step);
        }
        if(Objects.nonNull(status)) {
				  row.set("STATUS", status);
        }
				d.updateRow(row);
			}
			per.update(d);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Unable to update online move dataspace message or status for job id: "+jobID+" ,  Ex : ", ex);
			throw new NonFatalException(ex);
		} finally {
			try {
				SASThreadLocal.setThreadLocal(obj);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while setting threadlocal for job id: "+jobID+" , Ex: ", e);
			}
		}
	}

	
	/**
	 * Thrown by the progress-saving and stats helpers to wrap their own failures.
	 */
	protected static class NonFatalException extends Exception {
		public NonFatalException(String msg) {
			super(msg);
		}

		public NonFatalException(Exception ex) {
			super(ex);
		}
    public NonFatalException(String msg, Exception ex) {
      super(msg, ex);
    }
	}
	protected static class FatalException extends Exception {
		public FatalException(String msg) {
			super(msg);
		}

		public FatalException(Exception ex) {
			super(ex);
		}
    public FatalException(String msg, Exception ex) {
      super(msg, ex);
    }
	}
	/**
	 * Works on the destination schema, through the intermediate node when one is set. It creates
	 * the include table and records user tables (type 1, from TableDetails TABLE_NAME) and
	 * template tables (type 2, with a column string from the source node). Rows already recorded
	 * for refZacId and the first ID are skipped. The caller's templateTables list is changed by
	 * removeAll.
	 */
	public void populateIncludeTable(List<String> templateTables,DataObject tableDetails) throws Exception{
		Object obj=null;
		Statement stmt=null;
		Connection con=null;
		try {
			// The destination context is restored in finally only when a previous context object
			// was returned.
			obj=SASThreadLocal.setThreadLocal(destMasterID, destSchema);
			if(Objects.isNull(this.intermediateNodeIp)) {
				con=RelationalAPI.getInstance().getConnection();
			}
			else {
				// Getting the intermediate-node connection needs the main database context; the
				// destination context is put back straight after.
				Object tlObj = null;
				try {
					tlObj = SASThreadLocal.setToMainDatabase();
					con = DBUtil.getConnection("MYSQL", intermediateNodeIp, rootPassword);
				}finally {
				SASThreadLocal.setThreadLocal(tlObj);
				}
			}
			stmt=con.createStatement();
			// Selects the destination schema so the unqualified statements that follow run against
			// it.
			stmt.execute("USE "+destSchema);
			MoveDataspaceUtil.execute(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.createMoveDsInclTable",refZacId), con);
			List<String> userTables = new ArrayList<>();
			Long id = userDomainIds.get(0);
			Iterator<Row> itrTableDetails = tableDetails.getRows("TableDetails");
			while(itrTableDetails.hasNext()){
				Row tableDetailRow = itrTableDetails.next();
				userTables.add((String)tableDetailRow.get("TABLE_NAME"));
			}
			// When both lists are empty, only the include table has been created.
			if(userTables.isEmpty() && templateTables.isEmpty()){
				return;
			}
			// table type 1: user tables, 2: template tables
			List<String> existingUserTables = MoveDataspaceUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getMoveDsInclTables",refZacId, id, 1), con, 1);
			// Removing tables already recorded means a retried run inserts no duplicate rows.
			userTables.removeAll(existingUserTables);
			List<String> existingTempTables = MoveDataspaceUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getMoveDsInclTables",refZacId, id, 2), con, 1);
			templateTables.removeAll(existingTempTables);
			PreparedStatement preparedStmt = null;
			Connection srcNodeCon =null;
			try {
				preparedStmt = con.prepareStatement(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsInclTable",refZacId, id));
				addIncludeTables(userTables, preparedStmt,1);
			  srcNodeCon= DBUtil.getConnection("MYSQL", srcNodeIP, rootPassword);
			  // This session setting is applied on the same source connection that the
			  // column-details query uses next, so it must run first.
			  MoveDataspaceUtil.execute(QueryProvider.get("com.adventnet.sas.moveds.AbstractMoveDataspace.setGroupConcatMaxLen",100000), srcNodeCon);
				if(!templateTables.isEmpty()) {					
					// Maps table name (result column 1) to its column string (result column 2).
					Map<String,String> templateTableColumns = MoveDataspaceUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getColumnDetailsAsString",joinerQuotedString(",",templateTables),srcSchema), srcNodeCon, 1,2);
					addIncludeTables(templateTables, preparedStmt,2,templateTableColumns);
				}
			} finally {
				DBUtil.safeClose(null, preparedStmt, srcNodeCon);
			}
		} finally {
			DBUtil.safeClose(null, stmt, con);
			if(Objects.nonNull(obj)) {
				SASThreadLocal.setThreadLocal(obj);
			}
		}
	}

	/**
	 * User tables have no column map, so the third parameter is set from an empty map's lookup,
	 * which is null.
	 */
	public static void addIncludeTables(List<String> tables,PreparedStatement preparedStmt,Integer type) throws SQLException{
		addIncludeTables(tables,preparedStmt,type.intValue(),new HashMap<>());
	}
	/**
	 * Sends the batch every 1000 rows. For example, 2500 tables run at 1000 and 2000, and the last
	 * 500 run after the loop because isExecuteBatch is still true. For exactly 1000 tables the
	 * flag is false after the in-loop send, so no empty batch runs. An empty list runs nothing.
	 */
	public static void addIncludeTables(List<String> templateTables,PreparedStatement preparedStmt,int type,Map<String,String> templateTableColumns) throws SQLException{
		long count = 0;
		boolean isExecuteBatch=false;
		for(String tName:templateTables) {
			isExecuteBatch=true;
			preparedStmt.setString(1, tName);
			preparedStmt.setInt(2, type);
			preparedStmt.setString(3, templateTableColumns.get(tName));
			preparedStmt.addBatch();
			if(++count%1000==0) {
				preparedStmt.executeBatch();
				isExecuteBatch=false;
			}
		}
		if(isExecuteBatch) {
			preparedStmt.executeBatch();
		}
	}
	
	/**
	 * Changes only the in-memory info of every ID; the values reach the database at the next
	 * progress save.
	 */
	public void infoPut(String key,Object value) {
		for (Long id : userDomainIds) {
			idVsInfo.get(id).put(key, value);
		}
	}
	
	protected void updateClusterAndUsageStats() throws NonFatalException {
		try {
			SASThreadLocal.setToMainDatabase();
			//update at dest cluster
			if(!Objects.equals(srcMasterID, destMasterID)) {
				int dsCount = userDomainIds.size();
				SASUtil.updateTotalAndUsedDataspace(dsCount, dsCount, srcMasterID, destMasterID);
				AccountSizingUtil.incrUsedDsInUsageStatsIfExists(destMasterID, dsCount);
			}
		} catch (Exception e) {
			String msg = "Error occured while updating cluster and usage stats for job id: " + jobID + " , for users: " + loginNames + ". Ex : " + e.getMessage();
			LOGGER.log(Level.SEVERE, msg, e);
			throw new NonFatalException(msg, e);
		}
	}

	public abstract void checkDestReplication(String destIp) throws Exception;

	/**
	 * Sets the domain context for loginName, turns the scoping engine's criteria for the table
	 * into a SQL where clause, and compares it with criteria for exact equality. No scoping
	 * criteria gives false.
	 */
	public static boolean isUserScopedTable(String loginName, String criteria, String tableName) throws Exception {
		Object obj = null;
		try {
			obj = SASThreadLocal.setThreadLocalForDomain(loginName);
			Criteria returnCriteria = SASUserScopingEngine.scopeCriteria(tableName, null, false);
			String retCriteria = null;
			if(Objects.nonNull(returnCriteria)) {
				QueryUtil.setTypeForCriteria(returnCriteria);
				retCriteria = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(returnCriteria);
			}
			return Objects.nonNull(retCriteria) && retCriteria.toString().equals(criteria);
		} finally {
			if(Objects.nonNull(obj)) {
				SASThreadLocal.setThreadLocal(obj);
			}
		}
	}
}
