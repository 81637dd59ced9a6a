/*
 * Read-only credential of the StreamlineCredential type. Its getters look up the keys token,
 * servicename, scopeName and portalname in the inherited credMap; no setters are declared here.
 */
package com.zoho.agent.credential;

import com.zoho.agent.datasource.constants.ZROPDSConstants;

import java.util.Map;

public class ZSCredential extends DataSinkCredential {
    public ZSCredential() {
        super(ZROPDSConstants.CredType.StreamlineCredential);
    }

    public ZSCredential(Map<String, String> credMap) {
        super(credMap);
    }

    public String getAccessToken() {
        return credMap.get("token");
    }

    public String getOAuthServiceName() {
        return credMap.get("servicename");
    }

    public String getOAuthScopeName() {
        return credMap.get("scopeName");
    }

    public String getPortalName() {
        return credMap.get("portalname");
    }
}
