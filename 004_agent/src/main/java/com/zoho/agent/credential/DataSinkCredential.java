/*
 * Adds nothing to AbstractCredential; both constructors only pass a credential type or a ready map
 * up.
 */
package com.zoho.agent.credential;

import com.zoho.agent.datasource.constants.ZROPDSConstants;

import java.util.Map;

public class DataSinkCredential extends AbstractCredential {
    public DataSinkCredential(ZROPDSConstants.CredType cred) {
        super(cred);
    }

    public DataSinkCredential(Map<String, String> credMap) {
        super(credMap);
    }
}
