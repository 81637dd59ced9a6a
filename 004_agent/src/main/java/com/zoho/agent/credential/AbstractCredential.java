package com.zoho.agent.credential;

import com.zoho.agent.datasource.constants.ZROPDSConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * A credential is a map of string values; its type is kept under ds_Cred_Type.
 */
public abstract class AbstractCredential implements ZROPDSConstants {

	public Map<String, String> credMap;

	protected AbstractCredential(ZROPDSConstants.CredType credType) {
		this.credMap = new HashMap<String, String>();
		this.credMap.put(DS_CRED_TYPE, credType.name());
	}

	protected AbstractCredential(Map<String, String> credMap) {
		this.credMap = credMap;
	}

	public Map<String, String> getMap() {
		return credMap;
	}
}
