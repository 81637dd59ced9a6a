/*
 * Saves, reads, changes and deletes named repetitions. Each repetition is one Schedule row plus
 * one detail row in either the Periodic or the Calendar table, joined by the value in the Schedule
 * row's first column, which is read back as the schedule id. Lookups by name match the caller's
 * own user and schema, or the common scope stored under user and schema 0. After an update, the
 * stored repetition is read again and passed to the job scheduler so it can reset its jobs. Table
 * names come from TableNameHandler, and the multi-queue methods set its queue id before each call.
 * Bulk schema-id moves use JDBC directly, in batched transactions.
 */
package com.zoho.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sas.util.DBUtil;

import jakarta.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Some methods fetch the IRepetitionConfig from ProxyFactory rather than using this instance, so
 * those lookups go through whatever that factory returns.
 */
class RepetitionConfigImpl implements IRepetitionConfig {
	private static final Logger LOGGER = Logger
			.getLogger(RepetitionConfigImpl.class.getName());
	/**
	 * Every DataObject read, add, update and delete in this class goes through this service; the
	 * JDBC batch methods are the only ones that bypass it.
	 */
	private Persistence persistence = null;

	RepetitionConfigImpl() throws Exception {
		// A failed bean lookup makes the constructor throw, so no instance exists without a
		// persistence service.
		persistence = (Persistence)  BeanUtil.lookup("PurePersistenceLite");
	}

	@Override
	public void addPeriodic(PeriodicRepetition periodic) throws Exception {
		// The single item is wrapped in a one-element list so both overloads share one write path
		// and the same duplicate check.
		List<PeriodicRepetition> list = new ArrayList<PeriodicRepetition> (1);
		list.add(periodic);
		addPeriodic(list);
	}
	
	@Override
	public void addPeriodic(List<PeriodicRepetition> list) throws Exception {
		// Rows for the whole list go into one DataObject and are saved by a single add at the end,
		// so a duplicate name anywhere in the list throws before anything is saved.
		DataObject scheduleDO = new WritableDataObject();
		for(PeriodicRepetition periodic: list ) {
			Row scheduleRow = new Row(TableNameHandler.getTableName("Schedule"));
			fillScheduleRow(scheduleRow, periodic);
			scheduleDO.addRow(scheduleRow);
			Row periodicRow = new Row(TableNameHandler.getTableName("Periodic"));
			// Column 1 of the Schedule row is copied into the Periodic row, which links the detail
			// row to its schedule; setScheduleColumns reads this same column as the schedule id.
			periodicRow.set(1, scheduleRow.get(1));
			periodicRow.set(2, periodic.getStartDate());
			periodicRow.set(3, periodic.getEndDate());
			periodicRow.set(4, periodic.getPeriodicity());
			// The policy is stored as its ordinal, and getPeriodic maps 0 to EXECUTION_START_TIME
			// and any other value to EXECUTION_FINISH_TIME, so the order of the enum constants is
			// part of the stored format.
			periodicRow.set(5, periodic.getReschedulePolicy().ordinal());
			
			scheduleDO.addRow(periodicRow);
		}
		persistence.add(scheduleDO);
	}
	
	/**
	 * Fills Schedule columns 2 and 3 (name, common flag) and, for non-common repetitions, columns
	 * 4 and 5 (user, schema), then throws IllegalArgumentException if the name is already taken;
	 * both add paths call it before adding their detail row.
	 */
	private void fillScheduleRow(Row scheduleRow, Repetition repetion) throws Exception {
		scheduleRow.set(2, repetion.getRepetitionName());
		scheduleRow.set(3, repetion.getIsCommon());
		// Common repetitions leave the user and schema columns unset, while getCriteria finds
		// common repetitions by user id 0 and schema id 0.
		if(!repetion.getIsCommon()) {
			scheduleRow.set(4, repetion.getUserID());
			scheduleRow.set(5, repetion.getSchemaID());
		}
		// A missing repetition is reported through TaskEngineException
		boolean alreadyExists = true;
		// A name counts as taken if getScheduleID finds it in the caller's user and schema or in
		// the common scope. So a user repetition cannot reuse the name of a common one, and
		// exceptions other than TaskEngineException still propagate.
		try {
			getScheduleID(repetion.getRepetitionName(), repetion.getUserID(), repetion.getSchemaID());
		} catch (TaskEngineException excp) {
			alreadyExists = false;
		}
		if(alreadyExists) {
			String msg = "Already a common/user repetition with this name [ "+ repetion.getRepetitionName() + " ] exists. ";
			throw new IllegalArgumentException(msg);
		}
	}
	
	@Override
	public void addCalendar(CalendarRepetition calendar) throws Exception {
		List<CalendarRepetition> list = new ArrayList<CalendarRepetition>(1);
		list.add(calendar);
		addCalendar(list);
	}
	
	@Override
	public void addCalendar(List<CalendarRepetition> list) throws Exception {
		DataObject scheduleDO = new WritableDataObject();
		for(CalendarRepetition c: list) {
			Row scheduleRow = new Row(TableNameHandler.getTableName("Schedule"));
			fillScheduleRow(scheduleRow, c);
			scheduleDO.addRow(scheduleRow);
			Row calRow = new Row(TableNameHandler.getTableName("Calendar"));
			Map<String, Object> values = c.valueStore.values; 
			for(String key: values.keySet()) {
				// Either key ends up as column 1, the schedule link, so the name or id in the map
				// is never written itself.
				if(key.equals("SCHEDULE_NAME") || key.equals("SCHEDULE_ID")) {
					calRow.set(1, scheduleRow.get(1));
				} else if(key.equals("REPEAT_FREQUENCY")) {
					// The stored frequency is the ordinal of the repetition type, not the raw map
					// value; updateCalendar writes it the same way.
					calRow.set(2, c.getRepetitionType().ordinal());
				} else if(key.equals("IS_COMMON") || key.equals("USER_ID") || key.equals("SCHEMAID")) {
					// These three belong to the Schedule row and are already set by
					// fillScheduleRow.
					continue;
				} else {
					// Any other key is written by name, so each remaining key must match a
					// Calendar column.
					calRow.set(key, values.get(key));	
				}
			}
			scheduleDO.addRow(calRow);
		}
		persistence.add(scheduleDO);
	}

	@Override
	public Long getScheduleID(String repetitionName
						      , long userID, long schemaID) throws Exception {
		// fillScheduleRow takes a TaskEngineException from this lookup to mean "no such
		// repetition".
		IRepetitionConfig config = ProxyFactory.getInstance().getIRepetitionConfig();
		Repetition repetition = config.getRepetition(repetitionName, userID, schemaID);
		return repetition.getScheduleID();
	}

	@Override
	public void updatePeriodic(PeriodicRepetition p) throws Exception {
		IRepetitionConfig config = ProxyFactory.getInstance().getIRepetitionConfig();
		Repetition repetition = config.getRepetition(p.getRepetitionName(), p.getUserID(), p.getSchemaID());
		
		// A common repetition may only be changed when the caller's user id is 1; any other caller
		// gets IllegalArgumentException before anything is written.
		if(repetition.getIsCommon() && p.getUserID() != 1) {
			throw new IllegalArgumentException("Common repetition :: [ " + p.getRepetitionName()+ " ] cannot be updated");
		}
		Long scheduleID = repetition.getScheduleID();
		// The stored schedule id is copied into the caller's object, so the update targets the row
		// the lookup found.
		p.setScheduleID(scheduleID);
		String tbName = TableNameHandler.getTableName("Periodic");
		UpdateQuery uq = new UpdateQueryImpl(tbName);
		uq.setCriteria(new Criteria(Column.getColumn(tbName, "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		
		// All keys in the value map are written, not only changed ones; Schedule-level keys are
		// skipped because they are not Periodic columns.
		for(String key: p.valueStore.values.keySet()) {
			if(!key.equals("SCHEDULE_NAME") && !key.equals("IS_COMMON") && !key.equals("USER_ID") && !key.equals("SCHEMAID")) {
				uq.setUpdateColumn(key, p.valueStore.get(key));
			}
		}
		persistence.update(uq);
		// The repetition is re-read after the update so the job scheduler gets the stored values,
		// including columns the caller did not send.
		PeriodicRepetition updatedRepetition = getUpdatedPeriodic(p);
		ProxyFactory.getInstance().getIJobScheduler().resetScheduleTimeForAllJobs(updatedRepetition);
	}
	
	/**
	 * Re-reads by name, user and schema, so it returns the stored periodic repetition, not the
	 * object passed in.
	 */
	public PeriodicRepetition getUpdatedPeriodic(PeriodicRepetition p) throws Exception {
		return getPeriodic(p.getRepetitionName(), p.getUserID(), p.getSchemaID());
	}

	@Override
	public void updateCalendar(CalendarRepetition c) throws Exception {
		// As in updatePeriodic, every entry in the value map becomes an update column, not just
		// the entries that changed.
		Map<String, Object> changedValues = c.valueStore.values;
		
		IRepetitionConfig config = ProxyFactory.getInstance().getIRepetitionConfig();
		Repetition repetition = config.getRepetition(c.getRepetitionName(), c.getUserID(), c.getSchemaID());
		
		if(repetition.getIsCommon() && c.getUserID() != 1) {
			throw new IllegalArgumentException("Common repetition :: [ " + c.getRepetitionName()+ " ] cannot be updated");
		}
		Long scheduleID = repetition.getScheduleID();
		c.setScheduleID(scheduleID);
		String calTableName =TableNameHandler.getTableName("Calendar");
		Criteria criteria =  new Criteria(Column.getColumn(calTableName, "SCHEDULE_ID"), c.getScheduleID(), QueryConstants.EQUAL);
		UpdateQuery uq = new UpdateQueryImpl(calTableName);
		for(String key: changedValues.keySet()) {
			if(key.equals("SCHEDULE_NAME") || key.equals("IS_COMMON") || key.equals("USER_ID") || key.equals("SCHEMAID")) {
				continue;
			}
			if(key.equals("REPEAT_FREQUENCY")) {
				// Stored as the type's ordinal, matching addCalendar.
				uq.setUpdateColumn("REPEAT_FREQUENCY", c.getRepetitionType().ordinal());
			} else {
				uq.setUpdateColumn(key, changedValues.get(key));
			}
		}
		
		uq.setCriteria(criteria);
		persistence.update(uq);
		// Re-read after the update for the same reason as in updatePeriodic: the scheduler should
		// see the stored state.
		CalendarRepetition updatedRepetition = getUpdatedCalendar(c);
		ProxyFactory.getInstance().getIJobScheduler().resetScheduleTimeForAllJobs(updatedRepetition);
	}

	public CalendarRepetition getUpdatedCalendar(CalendarRepetition c) throws Exception {
		return getCalendar(c.getRepetitionName(), c.getUserID(), c.getSchemaID());
	}
	
	@Override
	public void deleteSchedule(String repetitionName
			  				   , long userID, long schemaID) throws Exception {
		// A mutable list is built because the list overload removes common names from the list it
		// is given.
		List<String> list = new ArrayList<String> (1);
		list.add(repetitionName);
		deleteSchedule(list, userID, schemaID);
	}

	/**
	 * Finds which of the given names are common, removes them from repetitionNames (so the
	 * caller's list is changed), deletes the rest for this user and schema, and then throws if any
	 * common name was found.
	 */
	@Override
	public void deleteSchedule(List<String> repetitionNames, long userID
							   , long schemaID) throws Exception {
		boolean hasCommonRepetition = false;
		String commonRepetitions = "";
		String seperator = "";
		String schTbName = TableNameHandler.getTableName("Schedule");
		SelectQuery sq = new SelectQueryImpl(Table.getTable(schTbName));
		sq.addSelectColumn(Column.getColumn(schTbName, "SCHEDULE_ID"));
		sq.addSelectColumn(Column.getColumn(schTbName, "SCHEDULE_NAME"));
		
		// Common repetitions among the given names are skipped and reported after the delete
		Criteria cri1 = new Criteria(Column.getColumn(schTbName, "SCHEDULE_NAME"), repetitionNames.toArray(), QueryConstants.IN);
		Criteria cri2 = new Criteria(Column.getColumn(schTbName, "USER_ID"), 0, QueryConstants.EQUAL);
		Criteria cri3 = new Criteria(Column.getColumn(schTbName, "SCHEMAID"), 0, QueryConstants.EQUAL);
		Criteria cri4 = new Criteria(Column.getColumn(schTbName, "IS_COMMON"), 1, QueryConstants.EQUAL);
		// A name counts as common only when it is flagged IS_COMMON 1 and stored under user id 0
		// and schema id 0.
		Criteria cri = cri1.and(cri2).and(cri3).and(cri4);
		
		sq.setCriteria(cri);
		DataObject dob = persistence.get(sq);
		Iterator itr = dob.getRows(schTbName);
		// The flag is set before the loop because the loop consumes the iterator.
		if(itr.hasNext()) {
			hasCommonRepetition = true;
		}
		while(itr.hasNext()) {
			Row r = (Row) itr.next();
			String  rep = (String ) r.get("SCHEDULE_NAME");
			commonRepetitions = commonRepetitions + seperator + rep;
			seperator = ", ";
			// Removing the common name keeps it out of the delete criteria below.
			repetitionNames.remove(rep);
		}
		// Only rows owned by the given user and schema match, so another user's repetition with
		// the same name is left alone.
		Criteria c1 = new Criteria(Column.getColumn(schTbName, "SCHEDULE_NAME"), repetitionNames.toArray(), QueryConstants.IN);
		c1 = c1.and(Column.getColumn(schTbName, "USER_ID"), new Long(userID), 0);
		c1 = c1.and(Column.getColumn(schTbName, "SCHEMAID"), new Long(schemaID), 0);
		persistence.delete(c1);
		
		// This throws after the delete has run, so the non-common names are already gone even
		// though the call fails.
		if(hasCommonRepetition) {
			throw new Exception("Unable to delete [" + commonRepetitions
					+ "]. Common repetitions cannot be deleted through API ");
		}
	}
	

	@Override
	public PeriodicRepetition getPeriodic(String repetitionName, long userID
			                              , long schemaID) throws Exception {
		String schTbName = TableNameHandler.getTableName("Schedule");
		String periodicTbName = TableNameHandler.getTableName("Periodic");
		List<String> tableNames = new ArrayList<String>();
		// The same name rules as getRepetition apply: the caller's own scope or the common scope.
		Criteria c = getCriteria(schTbName, repetitionName, userID, schemaID);
		tableNames.add(schTbName);
		tableNames.add(periodicTbName);
		DataObject scheduleDO = persistence.get(tableNames, c);
		PeriodicRepetition repetition = getPeriodic(scheduleDO);
		// Also null when the name exists but is a calendar repetition, because no Periodic row is
		// loaded then.
		if(repetition == null) {
			throw new Exception("No repetition with name [ "+ repetitionName+ "] exists");
		}
		return repetition;
	}

	/**
	 * For example, user 5 and schema 7 give SCHEDULE_NAME = name AND ((USER_ID 5 AND SCHEMAID 7)
	 * OR (USER_ID 0 AND SCHEMAID 0)). User 0 with schema 0 gives only the common branch.
	 */
	private Criteria getCriteria(String schTbName, String repetitionName
			                     , long userID, long schemaID) throws Exception {
		
		Criteria c = new Criteria(Column.getColumn(schTbName, "SCHEDULE_NAME"), repetitionName, QueryConstants.EQUAL);
		
		Criteria c1 = new Criteria(Column.getColumn(schTbName, "USER_ID"), new Long(userID), QueryConstants.EQUAL);
		c1 = c1.and(new Criteria(Column.getColumn(schTbName, "SCHEMAID"), new Long(schemaID), QueryConstants.EQUAL));
		
		// Common repetitions are stored with user id and schema id 0
		Criteria c2 = new Criteria(Column.getColumn(schTbName, "USER_ID"), new Long(0), QueryConstants.EQUAL);
		c2 = c2.and(new Criteria(Column.getColumn(schTbName, "SCHEMAID"), new Long(0), QueryConstants.EQUAL));
		
		Criteria c3;
		if(userID == 0 && schemaID == 0) {
			c3 = c.and(c2);
		} else {
			c3 = c.and(c1.or(c2));
		}
		return c3;
	}

	/**
	 * Reads the first Schedule row and first Periodic row in the DataObject, so callers must pass
	 * one holding a single schedule; the list fetches build such a DataObject for each row.
	 */
	PeriodicRepetition getPeriodic(DataObject scheduleDO) throws Exception {
		String schTbName = TableNameHandler.getTableName("Schedule");
		String periodicTbName = TableNameHandler.getTableName("Periodic");
		Row scheduleRow = scheduleDO.getRow(schTbName);
		Row periodicRow = scheduleDO.getRow(periodicTbName);
		if(scheduleRow == null || periodicRow == null) {
			return null;
		}
		
		// Column 2 of the Schedule row is the name, as written by fillScheduleRow.
		PeriodicRepetition p = new PeriodicRepetition((String) scheduleRow.get(2));
		setScheduleColumns(p, scheduleRow);
		p.setPeriodicity((Integer) periodicRow.get(4));
		PeriodicRepetition.ReschedulePolicy scheduleMode = ((int) periodicRow.get("SCHEDULE_MODE")) == 0?
				PeriodicRepetition.ReschedulePolicy.EXECUTION_START_TIME: PeriodicRepetition.ReschedulePolicy.EXECUTION_FINISH_TIME;
		p.setReschedulePolicy(scheduleMode);
		// Null start and end dates are not passed on, so the repetition keeps its own defaults for
		// them.
		Long sd = periodicRow.get(2) == null? null: (Long)periodicRow.get(2);
		if(sd != null) {
			p.setStartDate(sd);
		}
		
		Long ed = periodicRow.get(3) == null ? null:(Long)periodicRow.get(3);
		if(ed != null) {
			p.setEndDate(ed);
		}
		
		// Clearing the change record makes a freshly loaded repetition start with no pending
		// changes.
		p.valueStore.changedValues.clear();
		return p;
	}

	/**
	 * Column positions must match fillScheduleRow: 1 is the schedule id, 2 the name, 3 the common
	 * flag, 4 the user and 5 the schema.
	 */
	private void setScheduleColumns(Repetition r, Row scheduleRow) {
		r.setScheduleID((Long) scheduleRow.get(1));
		r.setIsCommon((Boolean) scheduleRow.get(3));
		r.setUserID((Long) scheduleRow.get(4));
		r.setSchemaID((Long) scheduleRow.get(5));		
	}
	

	/**
	 * Builds the value map from Calendar columns 2 to 13, keyed by the same column names that
	 * addCalendar and updateCalendar write back. WEEK is read as a long; the other numeric fields
	 * are read as int.
	 */
	CalendarRepetition getCalendar(DataObject scheduleDO) throws Exception {
		String schTbName = TableNameHandler.getTableName("Schedule");
		String calTbName = TableNameHandler.getTableName("Calendar");
		Row scheduleRow= scheduleDO.getRow(schTbName);
		Row calRow = scheduleDO.getRow(calTbName);
		if(scheduleRow == null || calRow == null) {
			return null;
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SCHEDULE_NAME", (String) scheduleRow.get(2));
		// The stored ordinal goes into the map as it is; CalendarRepetition gets it from this map.
		map.put("REPEAT_FREQUENCY", (Integer) calRow.get(2));
		int timeOfDay = (int)calRow.get(3);
		map.put("TIME_OF_DAY", timeOfDay);
		int dayOfWeek = (int)calRow.get(4);
		map.put("DAY_OF_WEEK", dayOfWeek);
		long week = (long)calRow.get(5);
		map.put("WEEK", week);
		int date = (int)calRow.get(6);
		map.put("DATE_OF_MONTH", date);
		int month = (int)calRow.get(7);
		map.put("MONTH_OF_YEAR", month);
		int year = (int)calRow.get(8);
		map.put("YEAR_OF_DECADE", year);
		String tz = (String )calRow.get(9);
		map.put("TZ", tz);
		int skipFreq = (int)calRow.get(10);
		map.put("SKIP_FREQUENCY", skipFreq);
		map.put("USE_DATE_IN_REVERSE", (Boolean)calRow.get(11));
		int firstDayOfWeek = (int)calRow.get(12);
		map.put("FIRST_DAY_OF_WEEK", firstDayOfWeek);
		Boolean runOnce = (Boolean) calRow.get(13);
		map.put("RUN_ONCE", runOnce);
		CalendarRepetition c = new CalendarRepetition(map);
		setScheduleColumns(c, scheduleRow);
		
		return c;	
	}
	
	@Override
	public CalendarRepetition getCalendar(String repetitionName
										  , long userID, long schemaID) throws Exception {
		String schTbName = TableNameHandler.getTableName("Schedule");
		String calTbName = TableNameHandler.getTableName("Calendar");
		Criteria c = getCriteria(schTbName, repetitionName, userID, schemaID);
		List<String> tableNames = new ArrayList<String> ();
		tableNames.add(schTbName);
		tableNames.add(calTbName);
		// Only Schedule and Calendar rows are loaded, so a periodic repetition with this name
		// leads to the exception below.
		DataObject scheduleDO = persistence.get(tableNames ,c);
		CalendarRepetition repetition = getCalendar(scheduleDO);
		if(repetition == null) {
			throw new Exception("No repetition with name ["+ repetitionName +  "] exists");
		} 
		return repetition;
	}
	
	/**
	 * Loads all three tables for the matching Schedule row and returns a periodic repetition if a
	 * Periodic row came back, otherwise a calendar one. It throws TaskEngineException when neither
	 * builds, which fillScheduleRow relies on.
	 */
	@Override
	public Repetition getRepetition(String repetitionName, long userID
									, long schemaID) throws Exception{
		String schTbName = TableNameHandler.getTableName("Schedule");
		String periodicTbName = TableNameHandler.getTableName("Periodic");
		String calendarTbName = TableNameHandler.getTableName("Calendar");
		Criteria c = getCriteria(schTbName, repetitionName, userID, schemaID);
		List<String> tableNames = new ArrayList<String>();
		tableNames.add(schTbName);
		tableNames.add(periodicTbName);
		tableNames.add(calendarTbName);
		Repetition rep = null;
		DataObject scheduleDO = persistence.get(tableNames, tableNames, c);
		// Periodic is checked first, so calendar is tried only when no Periodic table is in the
		// result.
		if(scheduleDO.containsTable(periodicTbName)) {
			rep = getPeriodic(scheduleDO);
		} else if (scheduleDO.containsTable(calendarTbName)) {
			rep = getCalendar(scheduleDO);
		} 
		
		if(rep == null) {
			throw new TaskEngineException("No repetition with name [ " + repetitionName
							+ "] exists");
		}
		return rep;
	}
	
	/**
	 * Same as the name lookup but by schedule id, with no user or scope filter.
	 */
	@Override
	public Repetition getRepetition(Long scheduleID) throws Exception {
		String schTbName = TableNameHandler.getTableName("Schedule");
		String periodicTbName = TableNameHandler.getTableName("Periodic");
		String calendarTbName = TableNameHandler.getTableName("Calendar");
		Criteria c =  new Criteria(Column.getColumn(schTbName, "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
		List<String> tableNames = new ArrayList<String>();
		tableNames.add(schTbName);
		tableNames.add(periodicTbName);
		tableNames.add(calendarTbName);
		DataObject scheduleDO = persistence.get(tableNames, tableNames, c);
		// The name is read before the table check and is used only in the final error message.
		String repetitionName = (String) scheduleDO.getFirstValue(schTbName,"SCHEDULE_NAME");
		if(!scheduleDO.containsTable(schTbName)) {
			throw new Exception("There is no repetition with schedule id [ "+ scheduleID + " ]");
		}
		
		if(scheduleDO.containsTable(periodicTbName)) {
			return getPeriodic(scheduleDO);
		} 
		if(scheduleDO.containsTable(calendarTbName)) {
			return getCalendar(scheduleDO);
		}
		
		throw new TaskEngineException("No repetition with name [ " + repetitionName
				+ "] exists");
	}
	
	/**
	 * The Row with only SCHEDULE_ID set is used as the lookup key, and the name is taken from the
	 * first matching row.
	 */
	@Override
	public String getScheduleName(Long scheduleID) throws Exception {
		String schTbName = TableNameHandler.getTableName("Schedule");
		Row row = new Row(schTbName);
		row.set("SCHEDULE_ID", scheduleID);
		DataObject dObj = persistence.get(schTbName, row);
		if(!dObj.containsTable(schTbName)) {
			throw new Exception("There is no repetition with schedule id [ "+ scheduleID + " ]");
		}
		String repetitionName = (String) dObj.getFirstValue(schTbName,"SCHEDULE_NAME");
		return repetitionName;
	}
	
	/**
	 * Deletes every schedule of one user and schema in the current queue's table. Called with 0
	 * and 0, it would match the common repetitions, which getCriteria looks up under user id 0 and
	 * schema id 0.
	 */
	@Override
	public void deleteSchedulesForAccount(long sqid, long schemaID)
			throws Exception {
		String schTbName = TableNameHandler.getTableName("Schedule");
		Criteria criteria = new Criteria(Column.getColumn(schTbName, "USER_ID"), new Long(sqid), QueryConstants.EQUAL);
		Criteria criteria1 = new Criteria(Column.getColumn(schTbName, "SCHEMAID"), new Long(schemaID), QueryConstants.EQUAL);
		Criteria c = criteria.and(criteria1);
		persistence.delete(c);
	}
	
	/**
	 * For each queue of the service, TableNameHandler is set to that queue before the single-queue
	 * update runs, so each call hits that queue's Schedule table.
	 */
	@Override
	public void updateSchemaIDForUser(Long userID, Long oldSchemaID,
			Long newSchemaID, long serviceID) throws Exception {
		List queueIDs = JobSchedulerImpl.getQueueIDsForService(serviceID);
		Iterator itr = queueIDs.iterator();
		while(itr.hasNext()) {
			Long queueID = (Long) itr.next();
			TableNameHandler.set(queueID);
			updateSchemaIDForUser(userID, oldSchemaID, newSchemaID);
		}
	}

	@Override
	public void updateSchemaID(Long oldSchemaID, Long newSchemaID, long serviceID) throws Exception {
		List queueIDs = JobSchedulerImpl.getQueueIDsForService(serviceID);
		Iterator itr = queueIDs.iterator();
		while(itr.hasNext()) {
			Long queueID = (Long) itr.next();
			TableNameHandler.set(queueID);
			updateSchemaID(oldSchemaID, newSchemaID);
		}
	}

	/**
	 * Only the given user's rows under the old schema are moved; common rows under schema 0 are
	 * moved only when userID is 0 and oldSchemaID is 0.
	 */
	@Override
	public void updateSchemaIDForUser(Long userID, Long oldSchemaID, Long newSchemaID) throws Exception {
		String tableName = TableNameHandler.getTableName("Schedule");
		UpdateQuery uq = new UpdateQueryImpl(tableName);
		Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_ID"), userID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "SCHEMAID"), oldSchemaID, QueryConstants.EQUAL));
		uq.setCriteria(criteria);
		uq.setUpdateColumn("SCHEMAID", newSchemaID);
		persistence.update(uq);
	}

	/**
	 * Moves every row with the old schema id, whatever its user.
	 */
	@Override
	public void updateSchemaID(Long oldschemaID, Long newschemaID) throws Exception {
		String tableName = TableNameHandler.getTableName("Schedule");
		UpdateQuery uq = new UpdateQueryImpl(tableName);
		Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEMAID"), oldschemaID, QueryConstants.EQUAL);
		uq.setCriteria(criteria);
		uq.setUpdateColumn("SCHEMAID", newschemaID);
		persistence.update(uq);
	}
	
	/**
	 * Only rows stored under exactly this user and schema are returned; common repetitions are not
	 * included.
	 */
	@Override
	public List<Repetition> fetchRepetitionsForCurrentUser(Long userId,Long schemaId) throws Exception {
		List<Repetition> repetitions = new ArrayList<Repetition>();
		String scheduleTable = TableNameHandler.getTableName("Schedule");
		String periodicTable= TableNameHandler.getTableName("Periodic");
		String calendarTable = TableNameHandler.getTableName("Calendar");
		Criteria criteria1 = new Criteria(Column.getColumn(scheduleTable, "USER_ID"), userId, QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn(scheduleTable, "SCHEMAID"), schemaId, QueryConstants.EQUAL);
		Criteria criteria = criteria1.and(criteria2);
		List<String> tableNames = new ArrayList<String>();
		tableNames.add(scheduleTable);
		tableNames.add(periodicTable);
		tableNames.add(calendarTable);
		DataObject dob = persistence.get(tableNames, tableNames, criteria);	
		if(dob == null)
		{
			throw new Exception("No repetitions found for user :"+userId);
		}
		Iterator rowsItr = dob.getRows(scheduleTable);
		while(rowsItr.hasNext()) {
			Row schRow = (Row)rowsItr.next();
			// Looks for the Periodic row linked to this Schedule row, and falls back to the
			// Calendar row when there is none.
			Row row = dob.getRow(periodicTable, schRow);
			if (row == null) {
				row = dob.getRow(calendarTable, schRow);
			}
			// A separate DataObject per schedule is needed because getPeriodic and getCalendar
			// read the first row of each table.
			DataObject scheduleDO = DataAccess.constructDataObject();
			scheduleDO.addRow(schRow);
			scheduleDO.addRow(row);
            if (row.getTableName().equals(periodicTable)) {
                Repetition perRep = getPeriodic(scheduleDO);
                repetitions.add(perRep);
            } else {
                Repetition calRep = getCalendar(scheduleDO);
                repetitions.add(calRep);
            }
		}
		return repetitions;
	}

	/**
	 * Same queue loop as updateSchemaIDForUser: TableNameHandler is set for each queue before the
	 * single-queue delete runs.
	 */
	@Override
	public void deleteSchedulesForAccount(long sqid, List<Long> queueIDs, long schemaID)
			throws Exception {
		Iterator itr = queueIDs.iterator();
		while(itr.hasNext()) {
			Long queueID = (Long) itr.next();
			TableNameHandler.set(queueID);
			deleteSchedulesForAccount(sqid, schemaID);
		}
	}

	/**
	 * Counts the account's Schedule rows under the old schema, then moves them to the new schema
	 * in batches of 10000 rows, using JDBC on the current queue's table.
	 */
	@Override public void updateNewSchemaIDForAccount(Long userID, Long oldSchemaID, Long newSchemaID) throws Exception {
		Connection conn = null;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		TransactionManager tm = null;
		Long scheduleCount = 0L;
		ResultSet result = null;
		// Used only in log messages.
		Long queueID = TableNameHandler.getQueueID();
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			String tableName = TableNameHandler.getTableName("Schedule");
			// The table name is put into the SQL text; the ids are passed as bind parameters.
			String countQuery = String.format("select COUNT(*) as count from %s WHERE SCHEMAID = ? AND USER_ID = ? ", tableName);
			stmt1 = conn.prepareStatement(countQuery);
			stmt1.setLong(1, oldSchemaID);
			stmt1.setLong(2, userID);
			result = stmt1.executeQuery();
			if (result.next()) {
				scheduleCount = result.getLong("count");
			}
			LOGGER.log(Level.INFO, "Number of Schedules- {0}", scheduleCount);

			// Returning here still runs the finally block, which closes the connection.
			if (scheduleCount == 0) {
				LOGGER.log(Level.INFO, "No schedules found for account [userId: {0}, schemaId: {1}] in queue {2}", new Object[]{userID, oldSchemaID, queueID});
				return;
			}

			// Rows are updated in batches of 'limit', each batch in its own transaction
			int iteration = 0;
			int limit = 10000;
			// For example, 25000 rows give ceil(2.5) = 3 batches: 10000, 10000 and 5000 rows.
			int totalIterations = (int) Math.ceil((double) scheduleCount / limit);
			int totalRowsUpdated = 0;
			tm = DataAccess.getTransactionManager();
			LOGGER.log(Level.INFO, "Schema ID to be updated for Account [userId : {0} schemaId: {1}] in queue {2}", new Object[]{userID, oldSchemaID, queueID});
			while (iteration < totalIterations) {
				try {
					tm.begin();
					// Each batch updates only rows that still carry the old schema id, so the next
					// batch picks up where the last one stopped.
					String updateQuery = String.format("update %s SET SCHEMAID = ? WHERE SCHEMAID = ? AND USER_ID = ? LIMIT %d", tableName, limit);
					if (stmt2 != null) {
						// The previous batch's statement is closed before a new one is prepared on
						// the same connection.
						stmt2.close();
					}
					stmt2 = conn.prepareStatement(updateQuery);
					stmt2.setLong(1, newSchemaID);
					stmt2.setLong(2, oldSchemaID);
					stmt2.setLong(3, userID);
					int rowsAffected = stmt2.executeUpdate();
					totalRowsUpdated = totalRowsUpdated + rowsAffected;
					LOGGER.log(Level.FINE, "Rows Updated : {0}", rowsAffected);
					// Each batch commits on its own. A failure in a later batch rolls back only
					// that batch, and earlier batches keep the new schema id.
					tm.commit();
					iteration++;
				} catch (Exception ex) {
					tm.rollback();
					throw ex;
				}
			}
			LOGGER.log(Level.INFO, "New schema ID {0} changed for schedules in account [userID : {1}, schemaId: {2}] in queue {3}. Total schedules updated : {4}", new Object[]{newSchemaID, userID, oldSchemaID, queueID, totalRowsUpdated});
		}finally{
			DBUtil.safeClose(result,stmt1,conn);
			DBUtil.safeClose(null,stmt2,conn);
		}
	}

	/**
	 * Same batched approach as updateNewSchemaIDForAccount, but for all rows of the old schema,
	 * whatever their user.
	 */
	@Override public void updateNewSchemaIDForRepetitions(Long oldSchemaID, Long newSchemaID) throws Exception {
		Connection conn = null;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		TransactionManager tm = null;
		Long scheduleCount = 0L;
		ResultSet result = null;
		Long queueID = TableNameHandler.getQueueID();
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			String tableName = TableNameHandler.getTableName("Schedule");
			String countQuery = String.format("select COUNT(*) as count from %s WHERE SCHEMAID = ? ", tableName);
			stmt1 = conn.prepareStatement(countQuery);
			stmt1.setLong(1, oldSchemaID);
			result = stmt1.executeQuery();
			if (result.next()) {
				scheduleCount = result.getLong("count");
			}
			LOGGER.log(Level.INFO, "Number of Schedules- {0}", scheduleCount);

			if (scheduleCount == 0) {
				LOGGER.log(Level.INFO, "No repetitions found for schema [schemaId: {0}] in queue {1}", new Object[]{oldSchemaID, queueID});
				return;
			}

			// Rows are updated in batches of 'limit', each batch in its own transaction
			int iteration = 0;
			int limit = 10000;
			// The batch count comes from the count taken above, so the loop runs ceil(count /
			// 10000) times.
			int totalIterations = (int) Math.ceil((double) scheduleCount / limit);
			int totalRowsUpdated = 0;
			tm = DataAccess.getTransactionManager();
			LOGGER.log(Level.INFO, "Schema ID to be updated for Schema [schemaId: {0}] in queue {1}", new Object[]{oldSchemaID, queueID});
			while (iteration < totalIterations) {
				try {
					tm.begin();
					String updateQuery = String.format("update %s SET SCHEMAID = ? WHERE SCHEMAID = ? LIMIT %d", tableName, limit);
					if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = conn.prepareStatement(updateQuery);
					stmt2.setLong(1, newSchemaID);
					stmt2.setLong(2, oldSchemaID);
					int rowsAffected = stmt2.executeUpdate();
					totalRowsUpdated = totalRowsUpdated + rowsAffected;
					LOGGER.log(Level.FINE, "Rows Updated : {0}", rowsAffected);
					tm.commit();
					iteration++;
				} catch (Exception ex) {
					// Only the current batch is rolled back; committed batches stay moved and the
					// exception is rethrown.
					tm.rollback();
					throw ex;
				}
			}
			LOGGER.log(Level.INFO, "New schema ID {0} changed for schedules in schema [schemaId: {1}] in queue {2}. Total schedules updated : {3}", new Object[]{newSchemaID, oldSchemaID, queueID, totalRowsUpdated});
		} finally {
			DBUtil.safeClose(result,stmt1,conn);
			DBUtil.safeClose(null,stmt2,conn);
		}
	}

	/**
	 * Counts the Schedule rows for exactly this user and schema in the current queue's table, and
	 * returns 0 when none match.
	 */
	@Override public int getRepetitionCountForCurrentUser(Long userID, Long schemaID) throws Exception {
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection conn = null;
		int scheduleCount = 0;
		Long queueID = TableNameHandler.getQueueID();
		String scheduleTable = TableNameHandler.getTableName("Schedule");
		DataSet ds = null;
		try {
			conn = relAPI.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable(scheduleTable));
			Criteria criteria1 = new Criteria(Column.getColumn(scheduleTable, "USER_ID"), userID, QueryConstants.EQUAL);
			Criteria criteria2 = new Criteria(Column.getColumn(scheduleTable, "SCHEMAID"), schemaID, QueryConstants.EQUAL);
			query.setCriteria(criteria1.and(criteria2));
			// A COUNT(*) column is the only column selected, and its value is read below as an
			// Integer.
			Column column = Column.getColumn(null, "*").count();
			column.setType(4);
			query.addSelectColumn(column);
			ds = relAPI.executeQuery(query, conn);
			// An aggregate query returns one row, so the loop keeps that single value.
			while (ds.next()) {
				scheduleCount = (Integer) ds.getValue(1);
			}
			LOGGER.log(Level.FINE, "Number of Schedules- {0}", scheduleCount);

			if (scheduleCount == 0) {
				LOGGER.log(Level.FINE, "No schedules found for account [userId: {0}, schemaId: {1}] in queue {2}", new Object[]{userID, schemaID, queueID});
			}
		}finally {
			if(conn != null)
			{
				conn.close();
			}
			if(ds != null)
			{
				ds.close();
			}
		}
		return scheduleCount;
	}
	/**
	 * Fetches one page of the user's own repetitions, at most 1000 per call. Both detail tables
	 * are left-joined in a single query, and rows are sorted by schedule id so each page is a
	 * stable slice.
	 */
	@Override
	public List<Repetition> fetchRepetitionsForCurrentUser(Long userID, Long schemaID, int limit, int offset)throws Exception{
		if(limit>1000){
			throw new Exception("Number of repetitions to be fetched can't be higher than 1000.");
		}
		List<Repetition> repetitions = new ArrayList<Repetition>();
		String scheduleTable = TableNameHandler.getTableName("Schedule");
		String periodicTable= TableNameHandler.getTableName("Periodic");
		String calendarTable = TableNameHandler.getTableName("Calendar");
		SelectQuery batchQuery = new SelectQueryImpl(Table.getTable(scheduleTable));
		Join periodicJoin = new Join(scheduleTable,periodicTable,new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
		batchQuery.addJoin(periodicJoin);
		Join calendarJoin = new Join(scheduleTable,calendarTable,new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN);
		batchQuery.addJoin(calendarJoin);
		Criteria criteria1 = new Criteria(Column.getColumn(scheduleTable, "USER_ID"),userID,QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn(scheduleTable, "SCHEMAID"),schemaID,QueryConstants.EQUAL);
		batchQuery.setCriteria(criteria1.and(criteria2));
		SortColumn sortColumn = new SortColumn(Column.getColumn(scheduleTable, "SCHEDULE_ID"), true);
		batchQuery.addSelectColumn(Column.getColumn(scheduleTable, "*"));
		batchQuery.addSelectColumn(Column.getColumn(periodicTable, "*"));
		batchQuery.addSelectColumn(Column.getColumn(calendarTable, "*"));
		batchQuery.addSortColumn(sortColumn);
		// The offset and limit given by the caller go straight into the query range.
		Range range = new Range(offset,limit);
		batchQuery.setRange(range);
		DataObject dobj = persistence.get(batchQuery);
		Iterator itr = dobj.getRows(scheduleTable);
		while(itr.hasNext()) {
			Row schRow = (Row)itr.next();
			// Each Schedule row is paired with its linked Periodic row, or otherwise its Calendar
			// row, in the same way as the unpaged fetch.
			Row row = dobj.getRow(periodicTable, schRow);
			if (row == null) {
				row = dobj.getRow(calendarTable, schRow);
			}
			// A DataObject per schedule for the same reason as the unpaged fetch: the readers take
			// the first row of each table.
			DataObject scheduleDO = DataAccess.constructDataObject();
			scheduleDO.addRow(schRow);
			scheduleDO.addRow(row);
			if (row.getTableName().equals(periodicTable)) {
				Repetition perRep = getPeriodic(scheduleDO);
				repetitions.add(perRep);
			} else {
				Repetition calRep = getCalendar(scheduleDO);
				repetitions.add(calRep);
            }
		}
		LOGGER.log(Level.FINE, "No. of Repetitions fetched : {0}", repetitions.size());
		return repetitions;
	}
}
