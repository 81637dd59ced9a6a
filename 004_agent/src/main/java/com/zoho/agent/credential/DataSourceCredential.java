package com.zoho.agent.credential;

import com.zoho.agent.datasource.constants.ZROPDSConstants;

import java.util.Map;

/**
 * Common base of the credentials of the sources the agent reads from.
 */
public class DataSourceCredential extends AbstractCredential {

	public DataSourceCredential(ZROPDSConstants.CredType cred) {
		super(cred);
	}

	public DataSourceCredential(Map<String, String> credMap) {
		super(credMap);
	}
}
