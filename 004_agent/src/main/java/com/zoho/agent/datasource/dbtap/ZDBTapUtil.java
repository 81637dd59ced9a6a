/*
 * Static helpers for running tap subprocesses and handling their files. A numeric connection type
 * is turned into an FTP or LocalFiles source, and getTapTargetCommand builds a single space-joined
 * java command line, quoting its JSON arguments through getStringForProcessBuilder. Tap output is
 * copied to disk either as one file or as numbered batch files, and the remaining helpers read
 * JSON back, merge catalogs and remove folders. The class holds no state, so its methods can be
 * called in any order.
 */
package com.zoho.agent.datasource.dbtap;

import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.filesources.FileSource;
import com.zoho.agent.filesources.file.LocalFiles;
import com.zoho.agent.filesources.ftp.FTP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ZDBTapUtil {
	
	/**
	 * Invocation mode for a tap run; the lower-case name of SYNC matches the "sync" literal that
	 * getTapTargetCommand checks.
	 */
	public enum MODE {
		DISCOVER(0, "discover"), SYNC(1, "sync");
		
		private int id;
		private String name;
		
		private MODE(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public int id() {
			return this.id;
		}
		
		/**
		 * Accepts either the constant name or the lower-case name, so both "SYNC" and "sync" give
		 * SYNC; any other text, including null, gives null.
		 */
		public static MODE getMode(String mode) {
			for(MODE mod : MODE.values()) {
				if(mod.name().equals(mode) || mod.name.equals(mode)) {
					return mod;
				}
			}
			return null;
		}
	}
	
	/**
	 * Type 19 builds an FTP source and 20 a LocalFiles source, both tied to the audit id; any
	 * other type throws INVALID_CONNECTION_TYPE instead of returning null.
	 */
	public static FileSource getFileSource(int type, JSONObject connectionDetails, Long datasourceAuditId)
			throws ZDAgentException {
		FileSource fileSource = null;
		switch(type) {
			case 19 :
				fileSource = new FTP(connectionDetails, datasourceAuditId);
				break;
			case 20 :
				fileSource = new LocalFiles(connectionDetails, datasourceAuditId);
				break;
			default :
				throw new ZDAgentException(ZDAgentError.INVALID_CONNECTION_TYPE);
		}
		return fileSource;
	}
	
	/**
	 * Same type mapping as getFileSource, but each source is built through the constructor that
	 * takes the connection id first.
	 */
	public static FileSource getFileSourceForCatalog(int type, JSONObject connectionDetails, Long connectionId)
			throws ZDAgentException {
		FileSource fileSource = null;
		switch(type) {
			case 19 :
				fileSource = new FTP(connectionId, connectionDetails);
				break;
			case 20 :
				fileSource = new LocalFiles(connectionId, connectionDetails);
				break;
			default :
				throw new ZDAgentException(ZDAgentError.INVALID_CONNECTION_TYPE);
		}
		return fileSource;
	}
	
	/**
	 * Missing parent folders are created first. The input stream is closed in the finally block
	 * even when the copy fails, so the caller hands over ownership of it. Returns the absolute
	 * path of the written file.
	 */
	public static String writeInputStreamInASingleFile(InputStream inputStream, String filePath) throws IOException {
		File file = new File(filePath);
		
		try {
			if(!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			
			file.createNewFile();
			
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
				IOUtils.copy(new BufferedInputStream(inputStream), out);
			}
		} finally {
			if(inputStream != null) {
				inputStream.close();
			}
		}
		
		return file.getAbsolutePath();
	}
	
	/**
	 * Splits text into folderPath/0.txt, folderPath/1.txt and so on, and folderPath itself must
	 * already exist. The first path is listed before reading, so empty input still returns one
	 * empty 0.txt.
	 */
	public static List<String> writeInputStreamInBatches(InputStream inputStream, String folderPath, long rowLimit) throws IOException {
		List<String> outFiles = new ArrayList<String>();
		long batchNumber = 0;
		
		String filePath = folderPath + "/" + batchNumber + ".txt";
		File file = new File(filePath);
		outFiles.add(filePath);
		
		OutputStream out = null;
		long rowNumber = 0;
		try {
			String line = null;
			file.createNewFile();
			out = new FileOutputStream(file);
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			while((line = in.readLine()) != null) {
				if(rowNumber > rowLimit) {
					out.close();
					
					batchNumber++;
					filePath = folderPath + "/" + batchNumber + ".txt";
					file = new File(filePath);
					outFiles.add(filePath);
					out = new FileOutputStream(file);
					rowNumber = 0;
				}
				// Lines are re-encoded with the platform charset and always end with '\n',
				// whatever line ending the input used.
				out.write(line.getBytes());
				out.write('\n');
				rowNumber++;
			}
		} catch(IOException e) {
			throw e;
		} finally {
			try {
				inputStream.close();
				if(out != null) {
					out.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
		
		return outFiles;
	}
	
	/**
	 * Java-escapes the text and wraps it in double quotes so it stays one token; for example a"b
	 * becomes "a\"b".
	 */
	public static String getStringForProcessBuilder(String arg) {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("\"");
		stringBuilder.append(StringEscapeUtils.escapeJava(arg));
		stringBuilder.append("\""); 

		return stringBuilder.toString();
	}
	
	public static JSONObject loadAsJsonObject(String filePath) throws IOException {
		InputStream is = null;
		try {
			is = new FileInputStream(filePath);
			String jsonTxt = IOUtils.toString(is);
			return new JSONObject(jsonTxt);
		} catch (IOException | JSONException e) {
			// Both read and parse failures surface as a JSON_PARSING_ERROR carrying the original
			// cause.
			throw new ZRAgentException(ZRAgentErrorCodes.JSON_PARSING_ERROR, null, e, (Object) null);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}
	
	/**
	 * With tapArg null this yields, for example, java -Xmx512M -Dfile.encoding=UTF-8 -cp cp Main
	 * "{}" discover; a tapArg raises the heap to 1024M and goes before the config. Only config,
	 * catalog and state are quoted, and invocationMode must not be null.
	 */
	public static String getTapTargetCommand(String classPath, String className, String tapArg, String config, String invocationMode, String catalog, String state) {
		List<String> command = new ArrayList<String>();
		command.add("java");
		if(tapArg == null) {
			command.add("-Xmx512M");
		} else {
			command.add("-Xmx1024M");
		}
		command.add("-Dfile.encoding=UTF-8");
		command.add("-cp");
		command.add(classPath);
		command.add(className);
		if(tapArg != null) {
			command.add(tapArg);
		}
		command.add(getStringForProcessBuilder(config));
		command.add(invocationMode);
		// The catalog is passed only in sync mode, while a non-null state is passed in either
		// mode.
		if(invocationMode.equals("sync") && catalog != null) {
			command.add(getStringForProcessBuilder(catalog));
		}
		if(state != null) {
			command.add(getStringForProcessBuilder(state));
		}
		return String.join(" ", command);
	}
	
	/**
	 * Deletes children depth-first, since File.delete fails on a directory that still has entries.
	 */
	public static void deleteFolder(File folder) {
	     File[] files = folder.listFiles();
	     for(File file: files) {
	         if(file.isDirectory()) {
	             deleteFolder(file);
	         } else {
	             file.delete();
	         }
	     }
	     folder.delete();
	}
	
	/**
	 * Mutates and returns base; overrides win on every shared key but path.
	 */
	public static JSONObject mergeCatalog(JSONObject base, JSONObject overrides) throws JSONException {
		// Keys missing from overrides keep their base values: base {path:a, x:1} with overrides
		// {path:b, x:2, y:3} yields {path:a, x:2, y:3}.
		Iterator<?> keys = overrides.keys();
		while(keys.hasNext())
		{
		    String key = (String) keys.next();
		    // base keeps its own path
		    if(Objects.equals(key, "path")) {
		    	continue;
		    }
		    base.put(key, overrides.get(key));
		}
		return base;
	}
}
