/*
 * Turns JSON text back into Java values for the scheduler. unmarshal(String) reads a method-call
 * payload: the method is found by its "id", and parameter i is decoded from key "i" according to
 * its JSON shape. Objects name their concrete class under "md", and their other keys are mapped
 * from column aliases to column names before a value object is built. Arrays carry their element
 * class as their first entry. unmarshal(Method, String) decodes a return value using the method's
 * declared return type.
 */
package com.zoho.scheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnMarshaller
{
	private static final Logger LOGGER = Logger.getLogger(UnMarshaller.class.getName());
	
	public static MethodCall unmarshal(String json) throws Exception
	{
		final JSONObject mainJSON = new JSONObject(json);
		String methID = mainJSON.getString("id");
		LOGGER.log(Level.FINE, "methID :: [{0}]",methID);
		Method method = MarshallHelper.getMethod(methID);
		Class[] classArray = method.getParameterTypes();
		Object[] args = new Object[classArray.length];
		// Exactly one value per declared parameter; if key "i" is missing, mainJSON.get throws.
		for(int i=0;i<args.length;i++)
		{
			Object jObj = mainJSON.get(""+i);
			Object value = null;
			
			if(jObj instanceof JSONObject)
			{
				// "md" is removed first because unmarshallObject treats every remaining key as a
				// column alias.
				Class clazz = MarshallHelper.getClassObject((String) ((JSONObject)jObj).remove("md"));
				Map<String, Object> map = unmarshallObject(clazz, (JSONObject)jObj);
				LOGGER.log(Level.FINE, "Unmarshalled map is {0}",map);
				value = createVO(clazz, map);
			}
			else if(jObj instanceof JSONArray)
			{
				// The declared parameter type, not the payload, decides whether a List or a Set is
				// built.
				value = unmarshallCollection(classArray[i],(JSONArray)jObj);
			}
			else
			{
				LOGGER.log(Level.FINE,"primitive...");
				value = unmarshallPrimitive(classArray[i],jObj );
			}
			LOGGER.log(Level.FINE,"Unmarshalled value is [{0}]",value);
			args[i] = value;
		}
		return new MethodCall(method,args);
	}

	public static Object unmarshal(Method method, String json) throws Exception
	{
		Class clazz = method.getReturnType();
		return unmarshal(clazz, json);
	}
	
	/**
	 * Dispatch is by the target type. "int" matches only the primitive and Long only the wrapper,
	 * and any class not matched here is parsed as a JSON object.
	 */
	static Object unmarshal(Class clazz, String value) throws Exception
	{
		if(clazz.getName().equals("void"))
		{
			return null;
		}
		if(clazz.getName().equals("boolean"))
		{
			return Boolean.parseBoolean(value);
		}
		else if(clazz.getName().equals("int") || clazz.equals(Long.class))
		{
			return unmarshallPrimitive(clazz,value);
		}
		else if(clazz.equals(String.class))
		{
			return value;
		}
		else if(List.class.isAssignableFrom(clazz) || Set.class.isAssignableFrom(clazz))
		{
			JSONArray jsonArray = new JSONArray(value);
			return unmarshallCollection(clazz,jsonArray);
		}
		else
		{
			final JSONObject jsonObject = new JSONObject(value);
			clazz = getMetaData(clazz, jsonObject);
			Map<String,Object> map = unmarshallObject(clazz, jsonObject);
			return createVO(clazz, map);
		}
	}
	/**
	 * Uses the class named by "md" when it resolves and removes the key. If "md" is absent,
	 * getString throws, the exception is caught and the declared class is kept.
	 */
	private static Class getMetaData(Class clazz, final JSONObject jsonObject) {
		Class clz = clazz;
		try
		{
			clz = MarshallHelper.getClassObject(jsonObject.getString("md"))== null?clazz:MarshallHelper.getClassObject((String) jsonObject.remove("md"));
		}
		catch(Exception excp)
		{
			LOGGER.log(Level.FINE,"json object does not contain mentioned key");
		}
		return clz;
	}
	
	/**
	 * The result is keyed by column name rather than alias, and each value is cast using the
	 * column type of its alias before it is stored.
	 */
	static Map<String ,Object> unmarshallObject(Class clazz,JSONObject jObj)throws Exception
	{	
		LOGGER.log(Level.FINE,"class name is : "+clazz.getName());
		Map<String ,Object> map = new HashMap<>();
		Iterator keys = jObj.keys();
		while(keys.hasNext())
		{
			String colAlias = (String)keys.next();
			Object value = jObj.get(colAlias);
			String columnName = MarshallHelper.getColumnNameForAlias(clazz, colAlias);
			int colType = MarshallHelper.getColumnTypeForAlias(clazz, colAlias);
			value = MarshallHelper.typeCastPrimitive(value, colType);
			LOGGER.log(Level.FINE,"key is : "+columnName+" value is : "+value);
			map.put(columnName, value);
		}
		return map;
	}
	
	public static Object unmarshallCollection(Class clazz,JSONArray jArray) throws Exception
	{
		Collection col = null;
		if(List.class.isAssignableFrom(clazz))
		{
			col = new ArrayList<>();
		}
		else if(Set.class.isAssignableFrom(clazz))
		{
			col = new HashSet<>();
		}
		else
		{
			throw new MarshallException(clazz);
		}
		// First element holds the element class name, or "0" for an empty collection
		String metaData = (String) jArray.get(0);
		if(metaData.equals("0"))
		{
			return col;
		}
		else if(!metaData.equals("0"))  
		{
			Class genericClass = MarshallHelper.getClassObject(metaData);
			int size = jArray.length();
			// Entries from index 1 on are the elements, so an array of length 3 yields 2 elements.
			// Each is re-parsed from its string form through unmarshal(Class, String) using the
			// element class.
			for(int i=1;i<size;i++)
			{
				Object obj = jArray.get(i);
				obj = unmarshal(genericClass, obj.toString());
				col.add(obj);
			}
		}
		return col;
	}
	
	/**
	 * Values already of the target class pass through unchanged. A boxed value's class never
	 * equals int.class or long.class, so primitive targets always go through typeCastPrimitive,
	 * with code 1 for int and 2 for long. Mismatches of other types are returned as they are.
	 */
	public static Object unmarshallPrimitive(Class clazz,Object value) throws Exception
	{
		if(!value.getClass().equals(clazz))
		{
			if(clazz.equals(Integer.class) || clazz.equals(int.class))
			{
				return MarshallHelper.typeCastPrimitive(value,1);
			}
			else if(clazz.equals(Long.class) || clazz.equals(long.class))
			{
				return MarshallHelper.typeCastPrimitive(value,2);
			}
		}
		return value;
	}
	
	/**
	 * Only these five classes can be built; each constructor receives the column-name map, and any
	 * other class throws MarshallException.
	 */
	private static Object createVO(Class clazz, Map<String, Object> map) throws Exception {
		if(clazz.equals(OneTimeJob.class))
		{
			return new OneTimeJob(map);
		}
		else if(clazz.equals(RepetitiveJob.class))
		{
			return new RepetitiveJob(map);
		}
		else if(clazz.equals(PeriodicRepetition.class))
		{
			return new PeriodicRepetition(map);
		}
		else if(clazz.equals(CalendarRepetition.class))
		{
			return new CalendarRepetition(map);
		}
		else if(clazz.equals(Queue.class))
		{
			return new Queue(map);
		}
		else
		{
			throw new MarshallException(clazz);
		}
	}
	
}
