/*
 * Turns a method call and its arguments into a JSON string for MarshallHelper's id scheme. The
 * top-level object carries the method id under "id", and each argument sits under its position
 * ("0", "1", ...). Jobs, repetitions and queues become JSON objects keyed by column aliases plus
 * an "md" class id. Collections become arrays with the element class id in slot 0, and any other
 * value is passed through as it is.
 */
package com.zoho.scheduler;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Marshaller
{
	public static String create(Method meth,Object ... objects) throws Exception
	{
		JSONObject mainJSON = new JSONObject();
		mainJSON.put("id",MarshallHelper.getMethodID(meth));
		
		// A null varargs array is treated as no arguments.
		int len = objects == null ? 0 :objects.length;
		for(int i=0 ; i <len;i++)
		{
			Object obj = objects[i];
			Object jsonObject = create(obj);
			mainJSON.put(""+i,jsonObject);
		}
		return mainJSON.toString();
	}

	// Always includes the "md" class id
	public static Object create(Object object) throws Exception
	{
		return  create(object, true);
	}

	// Collections become a JSONArray whose first element is the class id of the items
	private static Object create(Object object,boolean isMetaDataRequired) throws Exception
	{
		if(object == null)
		{
			return null;
		}
		
		Object jsonObject = null;
		
		if(object instanceof Collection)
		{
			Collection col = (Collection)object;
			jsonObject = createForCollection(col);
		}
		else
		{
			// Nested collections are handled by recursion through createForCollection, which calls
			// back into this method for each element.
			jsonObject = createForObject(object,isMetaDataRequired);
		}
		return jsonObject;
	}

	private static Object createForObject(Object obj,boolean isMetaDataRequired) throws Exception
	{
		Class clazz = obj.getClass();
		Object value = obj;
		if(obj instanceof Job)
		{
			Job job = (Job)obj; 
			Map map = job.valueStore.getValuesForSerialize();
			value = new JSONObject(MarshallHelper.compressMap(clazz,map));
		}
		else if(obj instanceof Repetition)
		{
			Repetition schedule = (Repetition)obj; 
			Map map = schedule.valueStore.getValuesForSerialize();
			value = new JSONObject(MarshallHelper.compressMap(clazz,map));
		}
		else if(obj instanceof Queue)
		{
			Queue queue = (Queue)obj; 
			Map map = queue.valueStore.getValuesForSerialize();
			value = new JSONObject(MarshallHelper.compressMap(clazz,map));
		}
		
		// The class id is added only when the result is a JSONObject, so passed-through values
		// such as numbers and strings carry no "md".
		if(isMetaDataRequired && value instanceof JSONObject)
		{
			((JSONObject)value).put("md",MarshallHelper.getClassID(clazz));
		}
		return value;
	}

	private static JSONArray createForCollection(Collection col) throws Exception
	{
		JSONArray array = new JSONArray();
		// Elements start at index 1 because slot 0 is filled after the loop with the element class
		// id.
		int i = 1;
		Object object = null;
		for(Object obj : col)
		{
			object = obj;
			Object jo = create(obj,true);
			array.put(i,jo);
			i++;
		}
		// The class id comes from the last element only. An empty collection, or one whose last
		// element is null, gets "0".
		if(object == null)
		{
			array.put(0,"0");
		}
		else
		{
			array.put(0,MarshallHelper.getClassID(object.getClass()));
		}
		return array;
	}
}
