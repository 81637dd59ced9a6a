/*
 * Both lookups check the queue's QueueDataCache first and read TaskEngine_Task only on a miss,
 * storing the result in the cache for that direction. The table name and cache come from
 * TableNameHandler on each call, so one shared instance from getInstance serves whichever queue is
 * current.
 */
package com.zoho.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

/**
 * Looks task ids and class names up in the current queue's TaskEngine_Task table, through the
 * queue's data cache. A task row is never changed once added, so cached entries stay valid.
 */
public class JobExecutionHelperImpl implements IJobExecutionHelper
{
	private static final JobExecutionHelperImpl INSTANCE = new JobExecutionHelperImpl();

	public static JobExecutionHelperImpl getInstance()
	{
		return INSTANCE;
	}

	private Row getTaskRow(String column, Object value) throws Exception
	{
		String taskTable = TableNameHandler.getTableName("TaskEngine_Task");
		Persistence persistence = (Persistence) BeanUtil.lookup("PurePersistenceLite");
		// Reads the rows whose column equals the value and takes the first matching row; callers
		// treat null as no match.
		DataObject taskDO = persistence.get(taskTable, new Criteria(Column.getColumn(taskTable, column), value, QueryConstants.EQUAL));
		return taskDO.getRow(taskTable);
	}

	@Override
	public String getClassName(Long taskID) throws Exception
	{
		QueueDataCache cache = TableNameHandler.getDataCache();
		String className = cache.task_id_name_cache.get(taskID);
		if(className == null)
		{
			Row row = getTaskRow("TASK_ID", taskID);
			if(row == null)
			{
				// An unknown id fails here, whereas getTaskID returns null for an unknown class
				// name.
				throw new TaskEngineException("No task with task id [ " + taskID + " ] exists");
			}
			className = (String) row.get("CLASS_NAME");
			// Only the id-to-name cache is filled here; the name-to-id cache is filled only by
			// getTaskID.
			cache.task_id_name_cache.put(taskID, className);
		}
		return className;
	}

	@Override
	public Long getTaskID(String className) throws Exception
	{
		QueueDataCache cache = TableNameHandler.getDataCache();
		Long taskID = cache.task_name_id_cache.get(className);
		if(taskID == null)
		{
			Row row = getTaskRow("CLASS_NAME", className);
			if(row == null)
			{
				// A miss is not cached, so each lookup of an unknown class name reads the table
				// again.
				return null;
			}
			taskID = (Long) row.get("TASK_ID");
			cache.task_name_id_cache.put(className, taskID);
		}
		return taskID;
	}
}
