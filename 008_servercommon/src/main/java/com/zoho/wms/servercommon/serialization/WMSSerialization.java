package com.zoho.wms.servercommon.serialization;

/**
 * Reads or writes objects in one file: openStream, then readObject or writeObject, then
 * closeStream.
 */
public interface WMSSerialization
{
	void openStream(String filePath) throws Exception;

	void writeObject(Object object) throws Exception;

	Object readObject() throws Exception;

	void closeStream() throws Exception;
}
