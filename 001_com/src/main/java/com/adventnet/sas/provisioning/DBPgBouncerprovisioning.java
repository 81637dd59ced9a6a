package com.adventnet.sas.provisioning;

import com.zoho.sas.ssh.SASSshUtil;

import java.util.Map;

/**
 * Installs PgBouncer on a node with the node-side command of GridConfiguration key
 * "install-pgbouncer", given the admin user and password to reach the database with.
 */
public class DBPgBouncerprovisioning {

	public static void provisionInNode(final String nodeIp, Map<String, String> credMap) throws Exception {
		String installCmd = Configuration.get("install-pgbouncer");
		if (installCmd == null) {
			throw new Exception("Unable to provision node since install-pgbouncer isn't configured");
		}
		StringBuilder cmd = new StringBuilder(installCmd);
		for (Map.Entry<String, String> entry : credMap.entrySet()) {
			cmd.append(' ').append(entry.getKey()).append(' ').append(com.zoho.sas.util.GridUtil.encloseInSingleQuotes(entry.getValue()));
		}
		SASSshUtil.execute(nodeIp, cmd.toString(), 300000);
	}
}
