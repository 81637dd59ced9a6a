/*
 * Holds one CSV upload: the file, the credential naming the owner, database and table, and a
 * parameter map. The map is seeded from the credential's ZOHO_ entries, and callers may override
 * them before CSVUpload reads it.
 */
package com.zoho.agent.csv;

import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.util.AgentTaskUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Class defined to represent a File object that needs to be imported into Zoho Reports. 
 * This class contains the java.io.File object to be uploaded and additional data to perform the upload operation such as DB details and import params.
 *
 */

public class UploadCSVFile implements LocalDatabaseErrorCodes {
	private File file = null;
	/**
	 * A later entry with the same key replaces the value that came from the credential.
	 */
	private Map<String,String> overriddenParams = new HashMap<String,String>();
	private ZRCredential zrCredential;
	
	/**
	 * Import parameters are copied once here, so later setImportParam calls on the credential do
	 * not reach this object.
	 */
	public UploadCSVFile(ZRCredential zrCredential){
		AgentTaskUtil.nullValidate(zrCredential);
		this.zrCredential = zrCredential;
		this.overriddenParams.putAll(zrCredential.getImportParams());
	}
	
	
	
	/**
	 * A zero-length file is refused with CSV_FILE_GENERATION_ERROR. File.length also returns 0 for
	 * a file that does not exist, so that case is refused too.
	 */
	public void setFile(File csvFile){
		AgentTaskUtil.nullValidate(csvFile);
		if(!isEmptyFile(csvFile)){
			file = csvFile;	
		}else{
			throw new ZRAgentException(CSV_FILE_GENERATION_ERROR, new Object[] { csvFile.getName() } ,null);
		}
	}
	
	public File getFileObject(){
		return file;
	}
	
	public void setOverriddenParams(String key,String val){
		AgentTaskUtil.stringValidate(key);
		AgentTaskUtil.stringValidate(val);
		this.overriddenParams.put(key, val);
	}
	
	/**
	 * Returns the live map, not a copy; CSVUpload adds entries to it.
	 */
	public Map<String,String> getImportParams(){
		return overriddenParams;
	}

	/**
	 * Unlike setOverriddenParams, this method does not validate its entries.
	 */
	public void setMap(Map<String, String> map) {
		this.overriddenParams.putAll(map);
	}
	
	private String getOverriddenParms(String key) {
		AgentTaskUtil.stringValidate(key);
		return this.overriddenParams.get(key);
	}
	
	public boolean isEmptyFile(File csvFile){
			return (csvFile.length() > 0)? false:true;
	}
	
	public String getDbOwnerMailId(){
		return zrCredential.getDbOwnerEmailId();
	}
	public String getTableName(){
		return zrCredential.getTableName();
	}
	
	public String getDatabaseName(){
		return zrCredential.getDataBaseName();
	}
	
	/**
	 * Null unless ZOHO_IMPORT_TYPE came from the credential or was set on this object.
	 */
	public String getImportType(){
		return getOverriddenParms("ZOHO_IMPORT_TYPE");
	}
	
	public String getZRUrl(){
		return zrCredential.getZRURL();
	}
	
}
