/*
 * Registers the ids that the marshalling code uses in place of methods, classes and column names,
 * and answers lookups both ways. A static block loads every MarshallAnnotation id from four
 * interfaces, then gives each job, repetition and queue class a class id and a map from column
 * name to a numeric alias. The alias is built from the column's position and SQL type, so its last
 * digit gives the type. compressMap swaps column names for these aliases, and
 * getColumnNameForAlias and getColumnTypeForAlias reverse the swap. All maps are static and are
 * filled only here, at class load.
 */
package com.zoho.scheduler;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.lang.reflect.Method;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contain method related to marshaling and unmarshalling data.
 */
class MarshallHelper
{
	private static final Logger LOGGER = Logger.getLogger(MarshallHelper.class.getName());
	
	static final int INT  	 = 1;
	static final int LONG 	 = 2;
	static final int STRING  = 3;
	static final int BOOLEAN = 4;

	/**
	 * Shared by both directions of marshalling: the ids map to methods here, and getMethodID
	 * reverses the lookup.
	 */
	private static BidirectionalMap<String,Method> methodMap = new BidirectionalMap<String,Method>();
	/**
	 * Holds one alias map per registered value class, keyed by the class itself. A subclass gets
	 * no entry of its own.
	 */
	private static Map<Class,BidirectionalMap<String,Integer>> voFieldMap = new HashMap<Class,BidirectionalMap<String,Integer>>();
	private static BidirectionalMap<String,Class> classMap = new BidirectionalMap<String,Class>();
	
	/**
	 * All registrations share one try block, so the first failure skips every registration after
	 * it and is only logged.
	 */
	static
	{
		try
		{
			loadMethods(IJobScheduler.class);
			loadMethods(IRepetitionConfig.class);
			loadMethods(IQueueManager.class);
			loadMethods(IJobExecutionHelper.class);

			loadAlias("1",OneTimeJob.class,"Jobs","TaskEngine_Task");
			loadAlias("2",RepetitiveJob.class,"Jobs","TaskEngine_Task","Schedule");
			loadAlias("3",PeriodicRepetition.class,"Schedule","Periodic");
			loadAlias("4",CalendarRepetition.class,"Schedule","Calendar");

			// The wrapper classes get class ids but no field maps, because they have no columns.
			classMap.put("5",Integer.class);
			classMap.put("6",Long.class);

			loadAlias("7",Queue.class,"QueueDetails");

			classMap.put("8",String.class);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while loading alias",e);
		}
	}

	private static void loadAlias(String classMapKey,Class clazz,String ...tableNames) throws Exception
	{
		BidirectionalMap<String,Integer> map = new BidirectionalMap<String,Integer>();
		// The index keeps counting across all the tables of one class. For example, if Jobs has 4
		// usable columns, the first TaskEngine_Task column gets index 5.
		int index = 0;
		for(String tableName : tableNames)
		{
			DataDictionary dd = JobService.getDataDictionary();

			TableDefinition td = dd.getTableDefinitionByName(tableName);

			for(String columnName : td.getColumnNames())
			{
				// CUSTOM_FIELDS columns get no alias
				if("CUSTOM_FIELDS".equals(columnName))
				{
					continue;
				}
				index++;
				fillBidirectionalMap(columnName, columnName, td, index, map);
			}
		}
		
		// Each job class gets one extra alias after all table columns, for RETRY_SCHEDULE_NAME,
		// typed like Schedule's SCHEDULE_NAME column.
		if(clazz.equals(RepetitiveJob.class) || clazz.equals(OneTimeJob.class))
		{
			index++;
			TableDefinition td = JobService.getDataDictionary().getTableDefinitionByName("Schedule");
			fillBidirectionalMap("SCHEDULE_NAME","RETRY_SCHEDULE_NAME",td,index,map);
		}
		voFieldMap.put(clazz,map);
		classMap.put(classMapKey,clazz);
	}

	private static void fillBidirectionalMap(String columnName,String actualColumnName,TableDefinition td,int index,BidirectionalMap<String,Integer> map) throws Exception
	{
		// The SQL type is read from the column named columnName, but the map key is
		// actualColumnName, which lets the retry column borrow another column's type.
		int sqlType = td.getColumnDefinitionByName(columnName).getSQLType();

		columnName = actualColumnName.toUpperCase(); 
		int alias = generateAlias(sqlType, index);
		map.put(actualColumnName, alias);
	}

	// The last digit of an alias encodes the column type
	private static int generateAlias(int sqlType,int idx) throws Exception
	{
		// For example, index 3 with VARCHAR gives 3*10+3 = 33. Any SQL type not listed here throws
		// and stops the class being registered.
		switch(sqlType)
		{
			case Types.BIGINT :
				return idx*10+LONG;
			case Types.BOOLEAN :
			case Types.TINYINT :
				return idx*10+BOOLEAN;
			case Types.INTEGER :
				return idx*10+INT;
			case Types.VARCHAR :
				return idx*10+STRING;
			default :
				throw new Exception("Unsupported data type");
		}
	}

	private static void loadMethods(Class clazz) throws Exception
	{
		Method[] array = clazz.getMethods();
		for(Method meth : array)
		{
			MarshallAnnotation ma = meth.getAnnotation(MarshallAnnotation.class);
			String id = ma.id();
			methodMap.put(id,meth);
		}
	}

	public static Class getClassObject(String id)
	{
		return classMap.getValue(id);
	}

	public static String getClassID(Class clazz)
	{
		return classMap.getKey(clazz);
	}

	public static Method getMethod(String id)
	{
		return methodMap.getValue(id);
	}

	public static String getMethodID(Method meth)
	{
		return methodMap.getKey(meth);
	}

	public static String getColumnNameForAlias(Class clazz,String alias)
	{
		BidirectionalMap<String,Integer> map = voFieldMap.get(clazz);
		// Throws NumberFormatException when the alias is not numeric.
		return map.getKey(new Integer(alias));
	}

	private static String getAliasForColumn(Class clazz, String columnName)
	{
		BidirectionalMap<String,Integer> map = voFieldMap.get(clazz);
		LOGGER.log(Level.FINER, "voFieldMap :: {0}", voFieldMap.toString());
		LOGGER.log(Level.FINER, "map :: {0} ", map.toString());
		// A column with no alias comes back as the string "null", which compressMap treats as
		// "skip".
		return (""+map.getValue(columnName));
	}

	public static int getColumnTypeForAlias(Class clazz, String alias)
	{
		int i = Integer.parseInt(alias);
		// Reads the type code from the alias's last digit, so 33 gives 3 (STRING). The class
		// argument is not used.
		return (i % 10);
	}
	
	public static Object typeCastPrimitive(Object value, int colType) throws Exception
	{		
		// The value is turned into a string first, so a null value becomes "null" and makes the
		// INT and LONG cases throw NumberFormatException.
		String valueStr = (""+value);
		switch(colType)
		{
			case INT:
				return new Integer(valueStr);
				
			case LONG:
				return new Long(valueStr);
		
			default:
				// No Primitive type to typecast
				return value;
		 }
	}
	
	public static Map compressMap(Class clazz,Map map)
	{
		LOGGER.log(Level.FINE, "compressMap called with clazz [{0}] and map [{1}]",new Object[]{clazz,map});
		
		HashMap compressedMap = new HashMap();
		
		Set keySet = map.keySet();
		
		for (Object key : keySet)
		{
			LOGGER.log(Level.FINE, "key :: [{0}]",key);
			
			Object value =  map.get(key);
			
			// The cast assumes every key of the map is a String.
			String compressedKey = getAliasForColumn(clazz, (String)key);
			
			if("null".equals(compressedKey))
			{
				continue;
			}
			
			LOGGER.log(Level.FINE, "compressed value is :: [{0}]",compressedKey);
			
			compressedMap.put(compressedKey,value);
		}
		return compressedMap;
	}
}
