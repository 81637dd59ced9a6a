package com.zoho.agent.datasource.sql.util;

public class GeneralUtil	{

	/**
	 * This method is used to convert the given object to integer
	 * @param obj
	 * */
	public static int getObjectAsInt(Object obj)
	{
		// A null obj gives the text "null", which fails to parse. Only an empty string returns 0.
		String valAsStr = String.valueOf(obj);
		return !valAsStr.isEmpty() ? Integer.parseInt(valAsStr) : 0 ;
	}
	/**
	 * This method is used to convert the given object to Long
	 * @param obj
	 * */
	public static long getObjectAsLong(Object obj)
	{
		String valAsStr = String.valueOf(obj);
		// There is no empty check here, so empty text or null throws NumberFormatException.
		return Long.parseLong(valAsStr);
	}
	
	public  static boolean getObjectAsBoolean(Object obj)
	{
		String valAsStr = String.valueOf(obj);
		return Boolean.parseBoolean(valAsStr);
	}
	public  static String getObjectAsString(Object obj)
	{
		String valAsStr = String.valueOf(obj);
		return valAsStr;
	}
	
}
