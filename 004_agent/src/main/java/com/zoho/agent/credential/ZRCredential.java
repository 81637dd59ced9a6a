/*
 * Credential for the report server, kept in the inherited credMap under fixed keys. Each setter
 * runs AgentTaskUtil.stringValidate on its arguments before storing them. getImportParams later
 * selects the ZOHO_-prefixed entries, which upload code uses as import parameters.
 */
package com.zoho.agent.credential;

import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.util.AgentTaskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ZRCredential extends DataSinkCredential {

	private static final String ZOHO= "ZOHO_";
	public ZRCredential() {
		super(ZROPDSConstants.CredType.ReportCredential);
	}
	public ZRCredential(Map<String, String> map){
		super(map);
	}
	
	public void setauthToken(String authToken) {
		AgentTaskUtil.stringValidate(authToken);	
		this.credMap.put("AUTH_TOKEN",authToken);
	}
	public String getAuthToken() {
		return credMap.get("AUTH_TOKEN");
	}
	
	public String getEmailId() {
		return credMap.get("OWNER_EMAIL_ID");
   }
	
	public void setDbOwnerEmailId(String dbOwnerEmailId){
		AgentTaskUtil.stringValidate(dbOwnerEmailId);
		credMap.put("DB_OWNER_EMAIL_ID", dbOwnerEmailId);
	}
	/**
	 * Falls back to OWNER_EMAIL_ID when no DB owner was set, so it returns null only if neither
	 * key is present.
	 */
	public String getDbOwnerEmailId() {
		return credMap.get("DB_OWNER_EMAIL_ID")!=null ? credMap.get("DB_OWNER_EMAIL_ID") : getEmailId();
	}
	
	public void setTableName(String tableName){
		AgentTaskUtil.stringValidate(tableName);
		credMap.put("TABLE_TO_BE_IMPORTED", tableName);
	}
	
	public String getTableName(){
		return credMap.get("TABLE_TO_BE_IMPORTED");
	}
	
	public void setDataBaseName(String dbName){
		AgentTaskUtil.stringValidate(dbName);	
		credMap.put("DB_TO_BE_IMPORTED", dbName);
	}
	
	public String getDataBaseName(){
		return credMap.get("DB_TO_BE_IMPORTED");
	}
	
	/**
	 * Accepts any key, but only keys beginning with ZOHO_ are later returned by getImportParams.
	 */
	public void setImportParam(String key,String import_type){
		AgentTaskUtil.stringValidate(key);
		AgentTaskUtil.stringValidate(import_type);
		credMap.put(key, import_type);
	}

	/**
	 * Builds a new map, so changes to the result never reach credMap; e.g. ZOHO_IMPORT_TYPE is
	 * copied while AUTH_TOKEN is skipped.
	 */
	public Map<String,String> getImportParams(){
		Map<String,String> toReturn = new HashMap<String,String>();
		for(Iterator ite = credMap.entrySet().iterator();ite.hasNext();){
			Map.Entry en = (Map.Entry) ite.next();
			String key  = (String) en.getKey();
			String val = (String) en.getValue();
			if(key.startsWith(ZOHO)){
				toReturn.put(key,val);
			}
		}
		return toReturn;
	}

	public void setZRURL(String host, String portno,boolean isSecure){
		String protocol = isSecure ? "https:" : "http:";
		String ZR_URL = protocol + "//" + host + ":" + portno;
		credMap.put("ZRURL",ZR_URL);
	}
	
	public String getZRURL(){
		return credMap.get("ZRURL");
  }
}
