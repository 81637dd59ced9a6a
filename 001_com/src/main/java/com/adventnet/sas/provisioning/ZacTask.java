/*
 * Base for multi-step workflow jobs whose name, lock key, input, step, state and JSON scratch data
 * live in one ZacTaskInfo row per task. addTask first clears or rejects other rows that share the
 * same lock key, then inserts a CREATED row at step 0. getTask rebuilds a subclass instance from a
 * row through the name-to-class registry and calls its init. Subclasses advance through updateStep
 * and updateTaskState, which write the row and stamp mTime. terminateStaleTask asks the job
 * scheduler about active tasks and moves those whose one-time job is gone to FAILED, then ABORTED.
 * getDetailedStatus and abortProvisioningTask wrap this in provresponse strings.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.RunnableJob;
import com.zoho.scheduler.SGSchedulePopulator;
import com.zoho.scheduler.TaskEngineException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Base class for workflow tasks whose progress is persisted in ZacTaskInfo
 *
 */
public abstract class ZacTask implements RunnableJob {

	private static final Logger LOGGER = Logger.getLogger(ZacTask.class.getName());

	/**
	 * The STATE column stores these ordinals, and getDetailedStatus reports them as pstatuscode
	 * (CREATED 0 through ABORTED 4), so reordering or inserting constants changes what existing
	 * rows mean.
	 */
	public enum TASK_STATE {
		CREATED, RUNNING, COMPLETED, FAILED, ABORTED
	}

	/**
	 * Holds cTime from creation, mTime from each step or state update, msg, and errmsg for
	 * failures; the whole object is saved as the STATE_INFO text.
	 */
	public JSONObject state_info = new JSONObject(); // stores temporary info from each steps run.

	/**
	 * Stays -1 until the task is read from or added to ZacTaskInfo; every update query matches on
	 * this id.
	 */
	private long task_id = -1;
	private int step = -1; // stores the processed step.
	private String name = "";
	private TASK_STATE state = TASK_STATE.CREATED; // current state of the task
	protected Map input = new HashMap(); // input for task
	private String lock_key = null;	
	/**
	 * Maps the NAME column to the subclass to instantiate. getTask and addTask throw
	 * NullPointerException for a name missing here, and each class needs an accessible no-argument
	 * constructor for newInstance.
	 */
	private static Map<String, Class> taskNameVsClassName = null;

	// Register the Task from here
	static {
		taskNameVsClassName = new HashMap<String, Class>();
		taskNameVsClassName.put("addCluster", ClusterProvisioningTask.class);
		taskNameVsClassName.put("addSecondarySlave", SecondarySlaveProvisioningTask.class);
		taskNameVsClassName.put("Rejoin Failed Server", RejoinFailedServer.class);
	}
	
	/**
	 * Init method to be implemented by the extended class
	 * @throws Exception 
	 */
	public abstract void init() throws Exception;
	
	protected void setTaskId(long id) {
		this.task_id = id;
	}

	public long getTaskId() {
		return task_id;
	}

	/**
	 * Only a FAILED task can move to ABORTED. An already aborted task is left alone, and a
	 * CREATED, RUNNING or COMPLETED task makes this throw.
	 */
	protected void abortTask() throws Exception {
		if(getTaskState() == TASK_STATE.ABORTED ) {
			return ;
		}
		if(getTaskState() == TASK_STATE.FAILED) {
			updateTaskState(TASK_STATE.ABORTED, "Aborted successfully");
		} else {
			throw new Exception("Couldn't abort secondary slave provisioning task");
		}
	}

	public boolean isActive() throws Exception {
		return (state == TASK_STATE.CREATED || state == TASK_STATE.RUNNING);
	}

	/**
	 * Loads the task info from DB
	 */
	protected void loadTaskInfo() throws Exception {
		// Refreshes this object in place, while getTask builds a new instance. init runs whatever
		// the stored state is, and if the row is gone nothing changes.
		Criteria c = new Criteria(new Column("ZacTaskInfo", "TASK_ID"), Long.valueOf(task_id), QueryConstants.EQUAL);
		Persistence per = SASPersistenceUtil.getPersistence();
		DataObject data = per.get("ZacTaskInfo", c);
		Row row = data.getRow("ZacTaskInfo");
		if (row != null) {
			this.name = (String) row.get("NAME");
			this.setStep((Integer) row.get("STEP"));
			this.input = new JSONObject(row.get("INPUT").toString()).toMap();
			this.state_info = new JSONObject(row.get("STATE_INFO").toString());
			this.lock_key = (String) row.get("TASK_KEY");
			this.state = TASK_STATE.values()[(Integer) row.get("STATE")];
			init();
		}
	}

	/**
	 * Gets workflow info
	 * @param taskId
	 * @return the task, or null if no task has this id
	 * @throws Exception
	 */
	public static ZacTask getTask(final Long taskId) throws Exception {
		final Criteria c = new Criteria(new Column("ZacTaskInfo", "TASK_ID"), taskId, QueryConstants.EQUAL);
		final Persistence per = SASPersistenceUtil.getPersistence();
		final DataObject data = per.get("ZacTaskInfo", c);
		ZacTask task = null;
		final Row row = data.getRow("ZacTaskInfo");
		if (row != null) {
			final String name = (String) row.get("NAME");
			Class taskClass = Objects.requireNonNull(taskNameVsClassName.get(name), "workflow : "+ name+" - doesn't registered");
			task = (ZacTask) taskClass.newInstance();
			task.task_id = taskId;
			task.name = (String) row.get("NAME");
			task.setStep((Integer) row.get("STEP"));
			task.input = new JSONObject(row.get("INPUT").toString()).toMap();
			task.state_info = new JSONObject(row.get("STATE_INFO").toString());
			task.lock_key = (String) row.get("TASK_KEY");
			final int state = ((Integer) row.get("STATE"));
			task.state = TASK_STATE.values()[state];
			// Fetched by id, only CREATED or RUNNING tasks are initialised, while the name-and-key
			// lookup below initialises every task it finds.
			if (task.isActive())
				task.init();
		}
		return task;
	}

	/**
	 * Gets the workflow info
	 * @param name - workflow name string
	 * @param task_key
	 * @return the task, or null if none matches
	 * @throws Exception
	 */
	public static ZacTask getTask(final String name, final String task_key) throws Exception {
		Criteria c = new Criteria(new Column("ZacTaskInfo", "TASK_KEY"), task_key, QueryConstants.EQUAL);
		c = c.and(new Criteria(new Column("ZacTaskInfo", "NAME"), name, QueryConstants.EQUAL));
		Persistence per = SASPersistenceUtil.getPersistence();
		DataObject data = per.get("ZacTaskInfo", c);
		ZacTask task = null;
		Row row = data.getRow("ZacTaskInfo");
		if (row != null) {
			Class taskClass = Objects.requireNonNull(taskNameVsClassName.get(name), "workflow : "+ name+" - doesn't registered");
			task = (ZacTask) taskClass.newInstance();
			task.task_id = (Long) row.get("TASK_ID");
			task.name = (String) row.get("NAME");
			task.setStep((Integer) row.get("STEP"));
			task.input = new JSONObject(row.get("INPUT").toString()).toMap();
			task.state_info = new JSONObject(row.get("STATE_INFO").toString());
			final int state = ((Integer) row.get("STATE"));
			task.state = TASK_STATE.values()[state];
			task.lock_key = (String) row.get("TASK_KEY");
			task.init();
		}
		return task;
	}

	/**
	 * Checks every row with the same lock key, whatever its name. Each task first passes through
	 * terminateStaleTask, so a FAILED task, or an active one with no scheduled job, ends up
	 * ABORTED. ABORTED or COMPLETED rows are then deleted, and the first task still CREATED or
	 * RUNNING makes this throw, which blocks the new task.
	 */
	private static void doesJobAllowed(String name, String lock_key) throws Exception {
		ZacTask task=null;
		final Persistence remote = SASPersistenceUtil.getPersistence();
		Criteria conflict = new Criteria(new Column("ZacTaskInfo", "TASK_KEY"), lock_key, QueryConstants.EQUAL);
		DataObject data = remote.get("ZacTaskInfo", conflict);
		final Iterator<Row> iter = data.getRows("ZacTaskInfo");
		while (iter.hasNext()) {
			final Row row = iter.next();
			final Long task_id = new Long(row.get("TASK_ID").toString());
			task = ZacTask.getTask(task_id);
			if(task != null) {
				ZacTask.terminateStaleTask(task);
				if(task.state==TASK_STATE.ABORTED || task.state==TASK_STATE.COMPLETED) {
					DBUtil.executeUpdate("Delete from ZacTaskInfo where TASK_ID="+task.getTaskId());
				}
				else {
					throw  new Exception("Already " + task.name + " [id : " + task.task_id + " , task_key : "
							+ task.lock_key + ", state :" + task.state.toString() + ", input=" + task.getInput()
							+ " ] running. So can't add new.");
				}
			}
		}
	}

	/**
	 * Add a new task.
	 * @param name
	 * @param lock_key
	 * @param input
	 * @throws Exception
	 */
	protected static ZacTask addTask(String name, String lock_key, Map<String, Object> input) throws Exception {
		ZacTask task=null;
		// Runs before the registry lookup, so even an unregistered name can cause finished rows
		// with the same key to be deleted before the NullPointerException.
		ZacTask.doesJobAllowed(name, lock_key);
		final Persistence remote = SASPersistenceUtil.getPersistence();
		Class taskClass = Objects.requireNonNull(taskNameVsClassName.get(name), "workflow : "+ name+" - doesn't registered");
		task = (ZacTask) taskClass.newInstance(); 
		DataObject data1 = DataAccess.constructDataObject();
		task.state_info.put("cTime", System.currentTimeMillis());
		Row row = new Row("ZacTaskInfo");
		row.set("NAME", name);
		row.set("TASK_KEY", lock_key);
		row.set("INPUT", new JSONObject(input).toString());
		// The row starts at step 0 in CREATED state. The returned object keeps its default step
		// -1, empty name and empty input until it is reloaded.
		row.set("STEP", 0);
		row.set("STATE", TASK_STATE.CREATED.ordinal());
		row.set("STATE_INFO", task.state_info.toString());
		data1.addRow(row);
		remote.add(data1);
		// The id is not set before the add; it is read back from the row afterwards.
		task.task_id = (Long) row.get("TASK_ID");
		return task;
	}

	/**
	 * updates the current step in DB.
	 * 
	 * @param step
	 * @throws Exception
	 */
	public void updateStep(int step) throws Exception {
		final Persistence remote = SASPersistenceUtil.getPersistenceLiteNT();
		UpdateQuery update = new UpdateQueryImpl("ZacTaskInfo");
		Criteria c = new Criteria(new Column("ZacTaskInfo", "TASK_ID"), Long.valueOf(this.task_id), QueryConstants.EQUAL);
		update.setCriteria(c);
		update.setUpdateColumn("STEP", step);
		// add the mTime to state_info
		state_info.put("mTime", System.currentTimeMillis());
		update.setUpdateColumn("STATE_INFO", state_info.toString());
		remote.update(update);
		// A failed update throws before this, so the in-memory step stays at its old value, though
		// mTime is already changed in state_info.
		this.setStep(step);
	}

	/**
	 * Stores up to three node ids used by this task
	 * @param ids
	 * @throws Exception
	 */
	protected void updateNodesInUse(Long[] ids) throws Exception {
		// Null or empty input issues no query.
		if (ids == null || ids.length == 0) {
			return;
		}
		Persistence remote = SASPersistenceUtil.getPersistenceLiteNT();
		UpdateQuery update = new UpdateQueryImpl("ZacTaskInfo");
		Criteria c = new Criteria(new Column("ZacTaskInfo", "TASK_ID"), Long.valueOf(this.task_id), QueryConstants.EQUAL);
		update.setCriteria(c);
		// cases fall through so every given id is set
		switch (ids.length) {
		case 3:
			update.setUpdateColumn("NODE_ID3", ids[2]);
		case 2:
			update.setUpdateColumn("NODE_ID2", ids[1]);
		case 1:
			update.setUpdateColumn("NODE_ID1", ids[0]);
			break;
		}
		remote.update(update);
	}

	protected static boolean terminateStaleTask(ZacTask task) throws Exception {
		boolean terminated = false;
		try {
			// For an active task only the exception from the lookup matters. A found job leaves
			// the task unchanged, and a "No job with job id" error leads to the stale handling
			// below.
			if(task.isActive()) {
				JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchOneTimeJob(task.getTaskId());
			}else if(task.getTaskState()== TASK_STATE.FAILED) {
				task.abortTask();
			}
		} catch (TaskEngineException ex) {
			LOGGER.log(Level.SEVERE, "Fetch job detail failed for ID: " + task.getTaskId(), ex);
			// Other scheduler errors are only logged, and the method returns false.
			if (ex.getMessage() != null && ex.getMessage().contains("No job with job id")) {
				// Reloads step, input, state_info and state, so a task that ended meanwhile is
				// left as it is.
				task.loadTaskInfo();
				if (task.isActive()) {
					// Marked FAILED first because abortTask accepts only FAILED tasks; the message
					// is also kept as errmsg.
					task.updateTaskState(TASK_STATE.FAILED,
							"one-time job terminated abnormally. Please check the nodes and re-initate.");
					LOGGER.info("Terminated stale slave provisioning task(id: " + task.getTaskId() + ")");
					try {
						task.abortTask();
					} catch (Exception ex1) {
						LOGGER.log(Level.SEVERE, "Abort task failed", ex1);
					}
					// True only when this call moved an active task to FAILED, whether or not the
					// abort then worked; a FAILED task aborted in the try block still gives false.
					terminated = true;
				}
			}
		}
		return terminated;
	}

	/**
	 * Gets the details of provisioning task
	 * 
	 * @param name
	 * @param cip
	 * @return the status response string
	 * @throws Exception
	 */
	public static String getDetailedStatus(String name, String cip) throws Exception {
		// cip is used as the task key for the lookup and is echoed back as clusterIP.
		ZacTask info = getTask(name, cip);
		JSONObject obj = new JSONObject();
		obj.put("pstatuscode", -1);
		obj.put("pstatusmsg", "TaskNotFound");
		obj.put("clusterIP", cip);
		if (info != null) {
			// Runs first, so a task whose scheduler job vanished is reported as ABORTED rather
			// than as still running.
			terminateStaleTask(info);
			obj.put("step", info.getStep());
			obj.put("pstatuscode", info.getTaskState().ordinal());
			// errmsg wins for FAILED or ABORTED tasks, then msg, then the state name. For example,
			// a task that failed with "disk full" and was then aborted has msg "Aborted
			// successfully" but reports "disk full".
			String msg = info.state_info.optString("msg", null);
			if ((info.getTaskState() == TASK_STATE.FAILED || info.getTaskState() == TASK_STATE.ABORTED)
					&& info.state_info.optString("errmsg", null) != null) {
				msg = info.state_info.optString("errmsg", null);
			}
			msg = msg == null ? info.getTaskState().toString() : msg;
			obj.put("pstatusmsg", msg);
			obj.put("pinput", info.getInput());
		}
		return "provresponse=" + obj.toString();
	}

	/**
	 * Aborts the provisioning task
	 * @param name
	 * @param cip
	 * @return the status response string
	 * @throws Exception
	 */
	public static String abortProvisioningTask(String name, String cip) throws Exception {
		ZacTask task = getTask(name, cip);
		// Status codes are -1 for no task found, 0 for aborted, and -3 when abortTask throws, with
		// its message appended.
		int statcode = -1;
		String msg = "Task Not found";
		try {
			if (task != null) {
				task.abortTask();
				statcode = 0;
				msg = "aborted";
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while aborting task :" + task.getInput(), ex);
			statcode = -3;
			msg = "Failed : " + ex.getMessage();
		}
		return "provresponse={\"pstatuscode\"=" + statcode + ",\"pstatusmsg\"=\"" + msg + "\"}";
	}

	/**
	 * Updates the current job state in DB
	 * @param state
	 * @param msg optional
	 * @throws Exception
	 */
	public void updateTaskState(final TASK_STATE state, final String msg) throws Exception {
		Persistence remote = SASPersistenceUtil.getPersistenceLiteNT();
		UpdateQuery update = new UpdateQueryImpl("ZacTaskInfo");
		Criteria c = new Criteria(new Column("ZacTaskInfo", "TASK_ID"), Long.valueOf(this.task_id), QueryConstants.EQUAL);
		update.setCriteria(c);
		update.setUpdateColumn("STATE", state.ordinal());
		// add the mTime to state_info
		state_info.put("mTime", System.currentTimeMillis());
		// A null msg keeps the previous msg and errmsg, so only the state and mTime change.
		if (msg != null) {
			state_info.put("msg", msg);
			// errmsg is written only for FAILED, so the failure reason survives a later abort that
			// overwrites msg.
			if (state == TASK_STATE.FAILED) {
				this.state_info.put("errmsg", msg);
			}
		}
		update.setUpdateColumn("STATE_INFO", state_info.toString());
		remote.update(update);
		// The field is set only after the write, so a failed update leaves the in-memory state
		// unchanged.
		this.state = state;		
	}

	public TASK_STATE getTaskState() {
		return state;
	}

	/**
	 * Gets the current step details
	 * 
	 * @return the processed step
	 */
	public int getStep() {
		return this.step;
	}

	private void setStep(int step) {
		this.step = step;
	}

	/**
	 * Gets the input map of task
	 * 
	 * @return the input map
	 */
	public Map getInput() {
		// Returns the field itself; after loading, it holds the map parsed from the INPUT column.
		return input;
	}
}
