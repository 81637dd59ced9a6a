/*
 * Runs one scheduled step of moving dataspaces to another grid and tracks its progress in the
 * MoveDsCrossGrid table. addMoveDsCrossGridDetails inserts a row per user. The
 * updateMoveDsCrossGridDetails methods point rows at a job or resume suspended ones, and
 * run(jobID) picks up that job's rows still in ADDED or STARTED state. run loads those rows into
 * instance state through initialize, dispatches on the step type in invokeMovedsCrossGrid, then
 * writes a final status: COMPLETED on success, SUSPENDED on NonFatalException and FAILED on any
 * other exception. Progress messages are kept per user in idVsInfo and saved to the INFO column of
 * each of the job's rows.
 */
package com.adventnet.sas.moveds;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.moveds.AbstractMoveDataspace.FatalException;
import com.adventnet.sas.moveds.AbstractMoveDataspace.NonFatalException;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.signup.AccountImportExport;
import com.adventnet.sas.signup.CriteriaProvider;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.scheduler.RunnableJob;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MoveDsCrossGrid implements RunnableJob {

	private static final Logger LOGGER = Logger.getLogger(MoveDsCrossGrid.class.getName());

	/**
	 * Key in input whose boolean value decides whether createNTransferCriteriaFiles also populates
	 * the include table.
	 */
	private static final String IS_INCLUDETABLE_REQ = "isIncludeTableReq";

	/**
	 * Job input shared by all rows and parsed from the first row only; after initialize it holds
	 * destRootPassword in decrypted form.
	 */
	JSONObject input;
	Long jobID;
	/**
	 * Per-user INFO JSON keyed by the user id of each row; infoPut writes into every entry and
	 * updateMsgAndStatus saves each entry to its own row.
	 */
	Map<Long, JSONObject> idVsInfo = new HashMap<>();
	Long refZacId;
	Integer opsType;
	/**
	 * loginNames and userDomainIds are filled in the same loop, so index i of both comes from the
	 * same row; createNTransferCriteriaFiles relies on that alignment.
	 */
	List<String> loginNames = new ArrayList<>();
	List<Long> userDomainIds = new ArrayList<>();
	/**
	 * Status loaded from the first row; the status parameter of the private updateMsgAndStatus
	 * overload shadows it, so this field keeps its initial value and updateMsg and
	 * updateMsgAndStep write that value back.
	 */
	Integer status;

	private static final String INPUT = "INPUT";

	private static final String OPS_TYPE = "OPS_TYPE";
	private static final String SRC_NODE_IP = "srcNodeIP";

	public static final String DS_NAME = "DsName";
	public static final String DEST_SCHEMA = "destSchema";
	public static final String ADDED_TIME = "ADDED_TIME";
	public static final String REF_ZAC_ID = "REF_ZAC_ID";
	public static final String TABLE_NAME = "TABLE_NAME";
	public static final String SRC_SCHEMA = "srcSchema";
	public static final String DEST_CLUSTER_IP = "destClusterIP";

	// Table
	private static final String MOVE_DS_CROSS_GRID = "MoveDsCrossGrid";

	/**
	 * Configuration key naming the MoveDsCrossGridOps class to load; when it is unset the default
	 * implementation is used.
	 */
	private static final String MOVE_DS_CROSS_GRID_OPS_CLASS = "com.sas.moveDsCrossGridClass";

	private static final String INFO = "INFO";
	private static final String USERID = "USERID";
	private static final String LOGINNAME = "LOGINNAME";

	/**
	 * Inserts one tracking row for a user, storing the dataspace name in LOGINNAME and the
	 * creation time in ADDED_TIME; STATUS is not set here, and the row is added under whatever
	 * thread-local database is current.
	 */
	public static void addMoveDsCrossGridDetails(Long userId, Integer opsType, Long jId, String input, Long refZacId,
			String dsName) throws Exception {

		DataObject dObj = DataAccess.constructDataObject();

		Row r = new Row(MOVE_DS_CROSS_GRID);
		r.set(USERID, userId);
		r.set(LOGINNAME, dsName);
		r.set(OPS_TYPE, opsType);
		r.set("JOBID", jId);
		r.set(INPUT, input);
		r.set(ADDED_TIME, System.currentTimeMillis());
		r.set(REF_ZAC_ID, refZacId);
		dObj.addRow(r);
		SASPersistenceUtil.getPersistence().add(dObj);
	}

	/**
	 * Points every row of one user under refZacId at a new job, input and step, and resets STATUS
	 * to ADDED so that run, which skips completed, failed and suspended rows, selects them again.
	 */
	public static void updateMoveDsCrossGridDetails(Integer opsType, Long jId, String input, Long refZacId, Long userID)
			throws Exception {
		Object obj = null;
		try {
			// The value returned here is handed back to setThreadLocal in finally, restoring the
			// earlier context, but only when it is non-null.
			obj = SASThreadLocal.setToMainDatabase();
			Persistence per = (Persistence) BeanUtil.lookup("Persistence");
			Criteria criteria = new Criteria(new Column(MOVE_DS_CROSS_GRID, REF_ZAC_ID), refZacId, QueryConstants.EQUAL);
			criteria = MoveDataspaceUtil.appendCriteria(criteria,
					new Criteria(Column.getColumn(MOVE_DS_CROSS_GRID, USERID), userID, QueryConstants.EQUAL));
			DataObject dobj = per.get(MOVE_DS_CROSS_GRID, criteria);
			Iterator<Row> rows = dobj.getRows(MOVE_DS_CROSS_GRID);
			while (rows.hasNext()) {
				Row row = rows.next();
				row.set(INPUT, input);
				row.set("JOBID", jId);
				row.set(OPS_TYPE, opsType);
				row.set("STATUS", MoveDsCrossGridStatus.ADDED.getId());
				dobj.updateRow(row);
			}
			per.update(dobj);
		} finally {
			if (Objects.nonNull(obj)) {
				SASThreadLocal.setThreadLocal(obj);
			}
		}
	}

	/**
	 * Resumes suspended work: rows under refZacId whose STATUS is SUSPENDED or SUSPENDED_MAIL_SENT
	 * and whose JOBID is in jobIds go back to ADDED, and rows in any other state are left alone.
	 */
	public static void updateMoveDsCrossGridDetails(Long refZacId, List<String> jobIds) throws Exception {
		Object obj = null;
		try {
			obj = SASThreadLocal.setToMainDatabase();
			int[] suspendedStatus = {MoveDsCrossGridStatus.SUSPENDED.getId(),
					MoveDsCrossGridStatus.SUSPENDED_MAIL_SENT.getId() };
			Persistence per = (Persistence) BeanUtil.lookup("Persistence");
			Criteria criteria = new Criteria(new Column(MOVE_DS_CROSS_GRID, REF_ZAC_ID), refZacId, QueryConstants.EQUAL);
			criteria = MoveDataspaceUtil.appendCriteria(criteria,
					new Criteria(Column.getColumn(MOVE_DS_CROSS_GRID, "STATUS"), suspendedStatus, QueryConstants.IN));
			criteria = MoveDataspaceUtil.appendCriteria(criteria,
					new Criteria(Column.getColumn(MOVE_DS_CROSS_GRID, "JOBID"), jobIds.toArray(), QueryConstants.IN));
			DataObject dobj = per.get(MOVE_DS_CROSS_GRID, criteria);
			Iterator<Row> rows = dobj.getRows(MOVE_DS_CROSS_GRID);
			while (rows.hasNext()) {
				Row row = rows.next();
				row.set("STATUS", MoveDsCrossGridStatus.ADDED.getId());
				dobj.updateRow(row);
			}
			per.update(dobj);
		} finally {
			if (Objects.nonNull(obj)) {
				SASThreadLocal.setThreadLocal(obj);
			}
		}
	}

	/**
	 * Unpacks the seven columns of each row in this order: user id, step type, refZacId, input
	 * JSON, info JSON, status and dataspace name. A null or empty info value gives an empty
	 * object. Input, step type, refZacId and status are read from the first row only, so their
	 * values in later rows are ignored.
	 */
	private void initialize(List<List<String>> details) throws NonFatalException {
		input = new JSONObject();
		for (List<String> detail : details) {
			Long id = Long.parseLong(detail.get(0));
			idVsInfo.put(id, (!Objects.isNull(detail.get(4)) && !detail.get(4).isEmpty()) ? new JSONObject(detail.get(4))
					: new JSONObject());
			String dsName = detail.get(6);
			loginNames.add(dsName);
			userDomainIds.add(id);
		}
		// details is non-empty here because run returns before calling initialize on an empty
		// result.
		input = new JSONObject(details.get(0).get(3));

		// The stored password is replaced in this JSON object by its decrypted text; a decrypt
		// failure becomes a NonFatalException, so the job is suspended.
		if (Objects.nonNull(input.opt("destRootPassword"))) {
			input.put("destRootPassword", getPassword(input));
		}
		LOGGER.info("Test");
		// A bad number here throws NumberFormatException rather than NonFatalException, so run
		// marks the job FAILED.
		opsType = Integer.parseInt(details.get(0).get(1));
		refZacId = Long.parseLong(details.get(0).get(2));
		status = Integer.parseInt(details.get(0).get(5));
	}

	private String getPassword(JSONObject input) throws NonFatalException {

		try {
			return Configuration.decrypt(input.optString("destRootPassword"));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting password", ex);
			throw new NonFatalException(ex);
		}
	}

	@Override
	public void run(long jobID) throws Exception {
		this.jobID = jobID;
		SASThreadLocal.setToMainDatabase();
		String sql = QueryProvider.get("com.adventnet.sas.moveds.MoveDsCrossGrid.getMoveDsCrossGridDetails",
				"JOBID = " + jobID + " AND STATUS NOT IN ("
						+ MoveDataspaceUtil.joiner(",", getNonRunningStatus()) + ")");
		// 7 is the number of columns that initialize reads from each row.
		List<List<String>> details = DBUtil.getResultAsList(sql, 7);
		try {
			if (details.isEmpty()) {
				return;
			}
			initialize(details);
			invokeMovedsCrossGrid();
			String msg = "Move Dataspace Across Gird " + MoveDsCrossGridOpsType.getType(opsType).name()
					+ " process completed.";
			LOGGER.log(Level.INFO, msg);
			// Reached only when the step returns normally; COMPLETED is written to the rows of
			// every user of the job.
			updateMsgAndStatus(msg, MoveDsCrossGridStatus.COMPLETED.getId());
		} catch (NonFatalException ex) {
			String msg = "Exception during Move Dataspace Across Gird "
					+ getOpsTypeName() + " process. Ex: " + ex.getMessage();
			LOGGER.log(Level.SEVERE, msg, ex);
			updateMsgAndStatus(msg, MoveDsCrossGridStatus.SUSPENDED.getId());
		} catch (Exception ex) {
			String msg = "Exception during Move Dataspace Across Gird "
					+ getOpsTypeName() + " process. Ex: " + ex.getMessage();
			LOGGER.log(Level.SEVERE, msg, ex);
			updateMsgAndStatus(msg, MoveDsCrossGridStatus.FAILED.getId());
		}
	}

	/**
	 * Used in error messages, where opsType may be null or unknown; an exception from getType or
	 * from unboxing null falls back to the raw value, for example "null" or "9".
	 */
	private String getOpsTypeName() {
		try {
			return MoveDsCrossGridOpsType.getType(opsType).name();
		} catch (Exception ex) {
			return String.valueOf(opsType);
		}
	}

	/**
	 * Statuses excluded by run's query: COMPLETED 3, FAILED 5, SUSPENDED 4 and SUSPENDED_MAIL_SENT
	 * 6.
	 */
	private static List<Integer> getNonRunningStatus() {
		return Arrays.asList(MoveDsCrossGridStatus.COMPLETED.id, MoveDsCrossGridStatus.FAILED.id,
				MoveDsCrossGridStatus.SUSPENDED.id, MoveDsCrossGridStatus.SUSPENDED_MAIL_SENT.id);
	}

	/**
	 * Step types stored in OPS_TYPE, numbered 1 to 6 in the order listed.
	 */
	public static enum MoveDsCrossGridOpsType {
		PRE_PROCESS_SRC(1), PRE_PROCESS_DEST(2), GENERATE_CRITERIA(3), DELTA_SYNC(4), POST_PROCESS_SRC(5),
		POST_PROCESS_DEST(6);

		private int id;

		MoveDsCrossGridOpsType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * An unknown id throws NonFatalException, so a bad OPS_TYPE leaves the job SUSPENDED
		 * rather than FAILED.
		 */
		public static MoveDsCrossGridOpsType getType(int id) throws NonFatalException {
			for (MoveDsCrossGridOpsType type : values()) {
				if (type.id == id) {
					return type;
				}
			}
			throw new NonFatalException("Unknown Move dataspace step for id : " + id);
		}
	}

	/**
	 * The ops instance is loaded before the step type is checked, so a load failure suspends the
	 * job even for GENERATE_CRITERIA and DELTA_SYNC, which do not use it. STARTED is written
	 * before dispatch, and run still selects STARTED rows.
	 */
	private void invokeMovedsCrossGrid() throws NonFatalException, FatalException {
		MoveDsCrossGridOps movedsOps = getMoveDsCrossGridOpsInstance();
		MoveDsCrossGridOpsType movedsOpsType = MoveDsCrossGridOpsType.getType(opsType);
		updateMsgAndStatus(movedsOpsType.name() + " task started.", MoveDsCrossGridStatus.STARTED.getId());
		switch (movedsOpsType) {
		case PRE_PROCESS_SRC:
			movedsOps.preProcessSource(loginNames);
			break;
		case PRE_PROCESS_DEST:
			movedsOps.preProcessDest(loginNames);
			break;
		case GENERATE_CRITERIA:
			createNTransferCriteriaFiles();
			break;
		case DELTA_SYNC:
			invokeDeltaSync();
			break;
		case POST_PROCESS_SRC:
			movedsOps.postProcessSource(loginNames);
			// After the source post-process, the password is dropped from input and the input is
			// saved to every row of the job, so the stored input no longer carries it.
			removeDbPassword();
			break;
		case POST_PROCESS_DEST:
			movedsOps.postProcessDest(loginNames);
			break;
		default:
			throw new NonFatalException("Invalid Operation Type." + movedsOpsType);
		}
	}

	/**
	 * Uses the password decrypted by initialize; getString throws if input has none, and run
	 * records that as FAILED.
	 */
	private void invokeDeltaSync() throws FatalException, NonFatalException {
		AbstractOnlineMoveDsCrossGrid deltaSync = new MysqlOnlineMoveDsCrossGrid(this,
				input.getString("destRootPassword"), input);
		deltaSync.invokeDeltaSync();
	}

	private void removeDbPassword() throws NonFatalException {
		input.remove("destRootPassword");
		updateInput(jobID, input);
	}

	/**
	 * The class is loaded through the thread's context class loader and built with its no-argument
	 * constructor; any failure, including a class that does not implement MoveDsCrossGridOps, is
	 * wrapped in NonFatalException.
	 */
	public static MoveDsCrossGridOps getMoveDsCrossGridOpsInstance() throws NonFatalException {
		try {
			String className = com.zoho.conf.Configuration.getString(MOVE_DS_CROSS_GRID_OPS_CLASS);
			if (className == null) {
				className = MoveDsCrossGridOpsDefaultImpl.class.getName();
			}
			Class c = Thread.currentThread().getContextClassLoader().loadClass(className);
			LOGGER.log(Level.INFO, "Move Dataspace Cross Grid operation class name - {0}", new Object[] { className });
			return (MoveDsCrossGridOps) c.newInstance();
		} catch (Exception ex) {
			throw new NonFatalException(ex);
		}
	}

	/**
	 * Handles the users one by one; the first failure stops the loop, leaves the remaining users
	 * unprocessed and is wrapped as NonFatalException, so the job is suspended.
	 */
	private void createNTransferCriteriaFiles() throws NonFatalException {
		try {
			for (int index = 0; index < loginNames.size(); index++) {
				createNTransferCriteriaFiles(loginNames.get(index), userDomainIds.get(index));
			}
		} catch (Exception ex) {
			throw new NonFatalException(ex);
		}
	}

	// Writes the table criteria files for one dataspace and copies them to the source node.
	private void createNTransferCriteriaFiles(String dsName, Long userId) throws Exception {

		// getString throws when srcNodeIP is absent, before any file is written.
		String srcNodeIp = input.getString(SRC_NODE_IP);
		String serverHome = com.zoho.conf.Configuration.getString("app.home");
		// The criteria file is named after the user id under app.home, so user 42 gives 42.txt
		// there; PrintWriter truncates it on each run.
		File tableCriteriaFile = new File(serverHome + File.separator + userId + ".txt");
		String dbtype = DBUtil.getResult(
				QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.getDBName", userId), 1);
		// dbtype is trimmed before the comparison, so a padded result such as " postgres " still
		// selects the Postgres form of the criteria.
		dbtype = dbtype != null ? dbtype.trim() : dbtype;
		boolean postgresDb = "POSTGRES".equalsIgnoreCase(dbtype);
		Object obj = null;
		if (Objects.isNull(srcNodeIp)) {
			throw new Exception("Source Node Ip is Null");
		}
		List<String> sasModuleTables = new ArrayList<>();
		DataObject tableDetails = null;
		try {
			// TableDetails is read in the user's own database context, and that context is undone
			// before the metadata context is set below.
			obj = SASThreadLocal.setThreadLocalForSQId(userId);
			tableDetails = DataAccess.get("TableDetails", (Criteria) null);
		} finally {
			SASThreadLocal.setThreadLocal(obj);
		}
		File tablesToBeCreatedFile = null, checkAndCreateTableFile = null;
		List<String> templateTables = new ArrayList<>();
		List<String> tablesToBeCreated = new ArrayList<>();
		try (PrintWriter pw = new PrintWriter(tableCriteriaFile)) {
			// The table lists and criteria are built under the metadata-access context, which is
			// restored in finally.
			obj = SASThreadLocal.setThreadLocalForMetaDataAccess();
			List<String> tables = new ArrayList<>();
			MoveDataspaceUtil.iterateModuleNAddtables(userId, tables, templateTables, sasModuleTables);
			LOGGER.log(Level.INFO, "Total No. of tables in the list : {0}", tables.size());
			CriteriaProvider criteriaprovider = SASUserScopingEngine.getCriteriaProviderInstance();
			List<String> addTablesToBeIncluded = criteriaprovider.getTablesToBeIncluded(dsName);
			MoveDataspaceUtil.addCriteriaForSystemTables(tables, userId, sasModuleTables, criteriaprovider, postgresDb,
					pw, dsName);
			// tablesToBeCreated is shared by this step and the next two, and it is written to its
			// own file after the writer is closed.
			MoveDataspaceUtil.addCriteriaForTemplateTables(templateTables, userId, sasModuleTables, criteriaprovider,
					postgresDb, pw, dsName, tablesToBeCreated);
			MoveDataspaceUtil.addCriteriaForUserTables(postgresDb, tableDetails, tablesToBeCreated, pw);
			MoveDataspaceUtil.addCriteriaForIncludeTable(addTablesToBeIncluded, tablesToBeCreated, postgresDb, pw);
			MoveDataspaceUtil.addCriteriaForSQGenTable(postgresDb, userId, pw);
			pw.flush();
		} finally {
			SASThreadLocal.setThreadLocal(obj);
		}
		// These two files are written after the criteria file is closed, and then all three files
		// are copied to the source node.
		tablesToBeCreatedFile = MoveDataspaceUtil.writeTablesToBeCreated(tablesToBeCreated, serverHome, userId);
		checkAndCreateTableFile = MoveDataspaceUtil.writeCheckAndCreateTable(serverHome, userId, dsName);
		MoveDataspaceUtil.copyFilesToRemote(tableCriteriaFile, tablesToBeCreatedFile, checkAndCreateTableFile, srcNodeIp,
				userId);
		// The checktables set is emptied only once its file has reached the node, so a rerun after
		// a failed copy writes it again.
		if (Objects.nonNull(checkAndCreateTableFile)) {
			AccountImportExport.loginNameVsCreateTables.get(dsName).clear();
		}
		// getBoolean throws if the key is missing, and at this point the files have already been
		// copied.
		if (input.getBoolean(IS_INCLUDETABLE_REQ)) {
			// The destination password here is the one decrypted in initialize;
			// populateIncludeTable receives the whole userDomainIds list, although this call
			// handles one user.
			JSONObject details = MoveDataspaceUtil.constructDetails(MoveDataspaceUtil.getSrcRootPassword(), input,
					input.getString("destRootPassword"),this);
			MoveDataspaceUtil.populateIncludeTable(templateTables, tableDetails, details, userDomainIds);
		}
	}

	/**
	 * Sets lastMsg for every user and saves it; the status written is the field loaded by
	 * initialize.
	 */
	public void updateMsg(String msg) throws NonFatalException {
		infoPut("lastMsg", msg);
		updateMsgAndStatus(idVsInfo, status, jobID);
	}

	/**
	 * Also records the step number in each user's info.
	 */
	public void updateMsgAndStep(String msg, int step) throws NonFatalException {
		infoPut("lastMsg", msg);
		infoPut("step", step);
		updateMsgAndStatus(idVsInfo, status, jobID);
	}

	/**
	 * Writes the given status to every row; the parameter shadows the status field, which keeps
	 * its initial value.
	 */
	private void updateMsgAndStatus(String msg, int status) throws NonFatalException {
		infoPut("lastMsg", msg);
		updateMsgAndStatus(idVsInfo, status, jobID, userDomainIds);
	}

	private void updateMsgAndStatus(Map<Long, JSONObject> idVsInfo, Integer status, Long jobID) throws NonFatalException {
		updateMsgAndStatus(idVsInfo, status, jobID, userDomainIds);
	}

	/**
	 * Saves each user's info JSON into the INFO column of that user's row for jobID, and also sets
	 * STATUS when status is non-null. Rows are limited to userDomainIds, the same ids used as
	 * idVsInfo keys, so every fetched row has an info entry. Failures are logged and rethrown as
	 * NonFatalException; a failure while restoring the thread-local is only logged.
	 */
	public static void updateMsgAndStatus(Map<Long, JSONObject> idVsInfo, Integer status, Long jobID,
			List<Long> userDomainIds) throws NonFatalException {
		Object obj = null;
		try {
			obj = SASThreadLocal.setToMainDatabase();
			DataObject dObj = getDataspaceMovement(jobID,null, userDomainIds);
			Persistence per = (Persistence) BeanUtil.lookup("Persistence");
			if(!dObj.isEmpty()) {
				Iterator<Row> rows = dObj.getRows(MOVE_DS_CROSS_GRID);
				while (rows.hasNext()) {
					Row row = rows.next();
					Long userId = (Long) row.get(USERID);
					row.set(INFO, idVsInfo.get(userId).toString());
					if (Objects.nonNull(status)) {
						row.set("STATUS", status);
					}
					dObj.updateRow(row);
				}
			}
			per.update(dObj);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,
					"Unable to update online move dataspace message or status for job id: " + jobID + " ,  Ex : ",
					ex);
			throw new NonFatalException(ex);
		} finally {
			if (Objects.nonNull(obj)) {
				try {
					SASThreadLocal.setThreadLocal(obj);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while setting threadlocal for job id: " + jobID + " , Ex: ", e);
				}
			}
		}
	}

	/**
	 * Overwrites INPUT with the same JSON text on every row of the job, for all users and
	 * statuses.
	 */
	public static void updateInput(Long jobID, JSONObject input) throws NonFatalException {
		Object obj = null;
		try {
			obj = SASThreadLocal.setToMainDatabase();
			DataObject dObj = getDataspaceMovement(jobID, null, null);
			Persistence per = (Persistence) BeanUtil.lookup("Persistence");
			if(!dObj.isEmpty()) {
				Iterator<Row> rows = dObj.getRows(MOVE_DS_CROSS_GRID);
				while (rows.hasNext()) {
					Row row = rows.next();
					row.set(INPUT, input.toString());
					dObj.updateRow(row);
				}
			}
			per.update(dObj);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,
					"Unable to update online move dataspace across gird input for job id: " + jobID + " ,  Ex : ",
					ex);
			throw new NonFatalException(ex);
		} finally {
			if (Objects.nonNull(obj)) {
				try {
					SASThreadLocal.setThreadLocal(obj);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while setting threadlocal for job id: " + jobID + " , Ex: ", e);
				}
			}
		}
	}

	/**
	 * Adds a criterion only for each non-null argument; statusIds is also skipped when it is
	 * empty, but an empty userIDs list is still added. For example, jobId 7, null statusIds and
	 * userIDs [11, 12] give JOBID = 7 joined through appendCriteria with USERID IN (11, 12), and
	 * all-null arguments read the whole table.
	 */
	public static DataObject getDataspaceMovement(Long jobId, List<Integer> statusIds, List<Long> userIDs) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table(MOVE_DS_CROSS_GRID));
		sq.addSelectColumn(Column.getColumn(MOVE_DS_CROSS_GRID, "*"));
		Criteria cri = null;
		if (Objects.nonNull(jobId)) {
			cri = MoveDataspaceUtil.appendCriteria(cri,
					new Criteria(Column.getColumn(MOVE_DS_CROSS_GRID, "JOBID"), jobId, QueryConstants.EQUAL));
		}
		if (Objects.nonNull(statusIds) && !statusIds.isEmpty()) {
			cri = MoveDataspaceUtil.appendCriteria(cri,
					new Criteria(Column.getColumn(MOVE_DS_CROSS_GRID, "STATUS"), statusIds.toArray(), QueryConstants.IN));
		}
		if (Objects.nonNull(userIDs)) {
			cri = MoveDataspaceUtil.appendCriteria(cri,
					new Criteria(Column.getColumn(MOVE_DS_CROSS_GRID, USERID), userIDs.toArray(), QueryConstants.IN));
		}
		if(Objects.nonNull(cri)){
			sq.setCriteria(cri);
		}
		return DataAccess.get(sq);
	}

	/**
	 * Puts the same key and value into each user's info; every id in userDomainIds has an entry
	 * because initialize adds both in the same loop.
	 */
	public void infoPut(String key, Object value) {
		for (Long id : userDomainIds) {
			idVsInfo.get(id).put(key, value);
		}
	}

	/**
	 * Row states stored in the STATUS column.
	 */
	public static enum MoveDsCrossGridStatus {

		ADDED(1), STARTED(2), COMPLETED(3), SUSPENDED(4), FAILED(5), SUSPENDED_MAIL_SENT(6);

		private int id;

		MoveDsCrossGridStatus(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Returns null rather than throwing for an unknown id, unlike
		 * MoveDsCrossGridOpsType.getType.
		 */
		public static MoveDsCrossGridStatus getStatus(int id) {
			for (MoveDsCrossGridStatus status : values()) {
				if (status.id == id) {
					return status;
				}
			}
			return null;
		}
	}
}
