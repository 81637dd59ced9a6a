/*
 * Reads and writes properties files that are stored encrypted, using EncryptDecrypt for the cipher
 * layer. decryptProperties opens the file, decrypts its bytes and loads the result into a new
 * Properties. encryptProperties turns the Properties into text with propertiesToString, encrypts
 * it under the version-1 scheme and copies the result over the file. Both log any failure with its
 * full stack trace through logErrorMessage and rethrow it as a ZDAgentException whose error code
 * reflects the kind of exception.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.util.encryptiondecryption.EncryptDecrypt;
import com.calvodex.eum.agent.util.encryptiondecryption.EncryptDecryptConstants;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public interface ServerAgentUtil {

	static String MODULE = "AGENT";

	static Properties decryptProperties(String file) throws ZDAgentException {

		Properties tmpagentConfig = new Properties();

		try (FileInputStream confis = new FileInputStream(file)) {

			// Properties.load(InputStream) reads the decrypted bytes as ISO-8859-1 text.
			tmpagentConfig.load(EncryptDecrypt.decryptInputStream(confis));
		}
		catch(Exception e) {
			logErrorMessage(e);
			// FileNotFoundException is a subclass of IOException, so it must be tested first or a
			// missing file would be reported as CORRUPTED_FILE.
			if (e instanceof FileNotFoundException) {
				throw new ZDAgentException(e, ZDAgentError.NO_FILES_FOUND_FOR_THE_GIVEN_PATH);
			}else if(e instanceof IOException) {
				throw new ZDAgentException(e , ZDAgentError.CORRUPTED_FILE);
			}else {
				throw new ZDAgentException(e, ZDAgentError.UNKONWN_INTERNAL_ERROR);
			}
		}
		return tmpagentConfig;
	}
	
	
	static void encryptProperties(String file, Properties properties) throws ZDAgentException {

		FileOutputStream fileOutputStream = null;

		try (InputStream inputStream = EncryptDecrypt
				.encryptInputStream(new ByteArrayInputStream(propertiesToString(properties).getBytes()), EncryptDecryptConstants.VERSION_1)) {

			// The file is opened only after encryption has finished in the resource clause, so a
			// failed encryption never truncates an existing file.
			fileOutputStream = new FileOutputStream(file);

			IOUtils.copy(inputStream, fileOutputStream);
		}
		catch(Exception e) {
			logErrorMessage(e);
			if(e instanceof IOException) {
				throw new ZDAgentException(e, ZDAgentError.CORRUPTED_FILE);
			}
			else {
				throw new ZDAgentException(e, ZDAgentError.UNKONWN_INTERNAL_ERROR);
			}
		}finally {
			// The output stream is not a try resource, so it is closed here, and a failed close is
			// also reported as CORRUPTED_FILE.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				}
				catch(IOException e) {
					logErrorMessage(e);
			      throw new ZDAgentException(e, ZDAgentError.CORRUPTED_FILE);
				}
			}
		}
	}
	
	/**
	 * Copies only String keys, defaults included, into a fresh Properties, so any non-String
	 * entries are dropped; store still writes a timestamp comment line first.
	 */
	static String propertiesToString(Properties properties) {
		Properties toStore = new Properties();
		for(String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			toStore.setProperty(key, value);
		}
		StringWriter toReturn = new StringWriter();
		try {
			toStore.store(toReturn, null);
		}
		catch(IOException e) {
			// StringWriter does not do real I/O; wrapping the exception unchecked lets the method
			// drop a throws clause.
			throw new UncheckedIOException(e);
		}
		return toReturn.toString();
	}
	
	static void logErrorMessage(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		EUMLog.log(MODULE, sw.toString());
	}
}
