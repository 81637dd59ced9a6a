/*
 * Tests whether an object can be serialized by actually encoding it and discarding the bytes: one
 * method uses standard Java object streams into memory, the other a shared default FST
 * configuration. Each returns true only if encoding finishes without an exception.
 */
package com.zoho.wms.servercommon.serialization;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.nustaq.serialization.FSTConfiguration;

public class SerializationUtil
{
	private static FSTConfiguration conf = FSTConfiguration.createDefaultConfiguration();

	/**
	 * Checks whether the object can be written with standard Java serialization.
	 *
	 * Sample Usage:
	 * SerializationUtil.isSerializable(new java.lang.Object());
	 * SerializationUtil.isSerializable(new java.util.concurrent.ConcurrentHashMap<Object, Object>());
	 */
	public static boolean isSerializable(Object object)
	{
		// Stays null if the stream constructor throws; the finally block's catch then absorbs the
		// failed close.
		ObjectOutputStream os = null;
		boolean serializable;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        os = new ObjectOutputStream(baos);
	        os.writeObject(object);
	        os.flush();
	        os.close();
	        serializable = true;
		}
		catch(Exception ex)
		{
			serializable = false;
		}
		finally
		{
			// Closes again after a successful write; any exception here is ignored so the computed
			// result stands.
			try {os.close();}
			catch(Exception e){/**Ok*/}
		}
		return serializable;
	}
	
	public static boolean isFSTSerializable(Object object)
	{
		try
		{
			// The encoded bytes are discarded; only whether an exception occurs matters.
			conf.asByteArray(object);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
