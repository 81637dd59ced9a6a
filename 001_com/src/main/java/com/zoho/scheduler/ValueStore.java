package com.zoho.scheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of a job, repetition or queue. values holds the current state; changedValues holds
 * what was set since the object was loaded, which add and update check.
 */
class ValueStore
{
	Map<String, Object> values = new HashMap<String, Object>();
	Map<String, Object> changedValues = new HashMap<String, Object>();

	Object get(String key)
	{
		return values.get(key);
	}

	void set(String key, Object value)
	{
		values.put(key, value);
		changedValues.put(key, value);
	}

	/**
	 * Every current value, so the receiving side can rebuild the whole object.
	 */
	Map<String, Object> getValuesForSerialize()
	{
		return new HashMap<String, Object>(values);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, Object> entry : values.entrySet())
		{
			sb.append(' ').append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
		}
		return sb.toString();
	}
}
