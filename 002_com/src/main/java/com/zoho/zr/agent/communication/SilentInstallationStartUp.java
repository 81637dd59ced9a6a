/*
 * Command-line entry for silent setup. It takes a data center, a refresh token and a portal name
 * as its first three arguments, applies the data center switch, stores the values in the agent
 * config and exits. With fewer than three arguments, ArrayIndexOutOfBoundsException is thrown
 * before anything is stored.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.databridge.desktop.ui.LoginUtil;

import java.util.Properties;

public class SilentInstallationStartUp {

    public static Properties agentProps = ServerAgentConstants.getAgentConfig();

    public static void main(String[] args) {
        String dc = args[0];
        String refreshToken = args[1];
        String portalName = args[2];
        LoginUtil.handleDCSwitch(dc);
        // The refresh token is stored under the CUSTOMERID key.
        agentProps.setProperty("CUSTOMERID", refreshToken);
        agentProps.setProperty("portal_name", portalName);
        agentProps.setProperty("IS_SECURED", String.valueOf(false));
        agentProps.setProperty("silent_installation", String.valueOf(true));
        ServerAgentConstants.setAgentConfig(agentProps);
        ServerAgentConstants.setAgentConfig(ServerAgentConstants.getAgentConfig());
        System.exit(0);
    }
}
