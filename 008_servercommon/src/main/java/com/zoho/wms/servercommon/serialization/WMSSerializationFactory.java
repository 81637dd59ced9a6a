/*
 * Hands out FST-backed WMSSerialization objects that read or write Java objects to a file through
 * one shared default FSTConfiguration. The mode chosen in getInstance fixes which of the two
 * streams openStream creates. Callers open a file, read or write any number of objects, then
 * close.
 */
package com.zoho.wms.servercommon.serialization;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * Gives FST file serializers: mode READ (1) or WRITE (2). FST throws a RuntimeException naming a
 * class that "does not implement Serializable or externalizable", which BufferedQueue relies on.
 */
public class WMSSerializationFactory
{
	public static final int READ = 1;
	public static final int WRITE = 2;

	private static final FSTConfiguration CONF = FSTConfiguration.createDefaultConfiguration();

	public static WMSSerialization getInstance(int mode)
	{
		// Any mode other than READ or WRITE is rejected before an instance exists.
		if (mode != READ && mode != WRITE)
		{
			throw new IllegalArgumentException("Unknown serialization mode " + mode);
		}
		return new FSTSerialization(mode == WRITE);
	}

	private static class FSTSerialization implements WMSSerialization
	{
		private final boolean write;
		private FSTObjectInput in;
		private FSTObjectOutput out;

		FSTSerialization(boolean write)
		{
			this.write = write;
		}

		@Override
		public void openStream(String filePath) throws Exception
		{
			if (write)
			{
				// FileOutputStream opens without append, so opening a path for writing replaces
				// whatever the file held.
				out = new FSTObjectOutput(new BufferedOutputStream(new FileOutputStream(filePath)), CONF);
			}
			else
			{
				in = new FSTObjectInput(new BufferedInputStream(new FileInputStream(filePath)), CONF);
			}
		}

		@Override
		public void writeObject(Object object) throws Exception
		{
			out.writeObject(object);
			// Flushing after each object pushes it through the buffer to the file, so what was
			// written reaches the file even if closeStream never runs.
			out.flush();
		}

		@Override
		public Object readObject() throws Exception
		{
			return in.readObject();
		}

		@Override
		public void closeStream() throws Exception
		{
			// Closes whichever stream was opened; if openStream never ran, both are null and
			// nothing happens.
			if (out != null)
			{
				out.close();
			}
			if (in != null)
			{
				in.close();
			}
		}
	}
}
