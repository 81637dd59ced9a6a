package com.zoho.scheduler;

/**
 * A class that the marshaller cannot write or rebuild.
 */
public class MarshallException extends Exception
{
	public MarshallException(Class clazz)
	{
		super("Cannot marshall or unmarshall objects of class [" + (clazz == null ? null : clazz.getName()) + "]");
	}
}
