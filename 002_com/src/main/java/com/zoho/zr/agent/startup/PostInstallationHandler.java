/*
 * Runs the agent's first-start setup from the working directory. main first adjusts JVM system
 * properties and then calls handle, which acts only while the lock file logs/zragent.lck is
 * absent. On a first start it copies proxy, host and id settings from conf/install.txt into
 * conf/serveragent.config, then merges the client key settings from conf/agent_key.conf into that
 * file. It then creates the lock file and, on macOS or Unix, launches the tray-icon script.
 */
package com.zoho.zr.agent.startup;

import com.calvodex.eum.agent.util.ServerAgentUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.databridge.desktop.ui.DesktopMain;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class PostInstallationHandler
{
    private static final String AGENT_HOME              = ".";
    /**
     * All paths are relative to the process working directory because AGENT_HOME is "."; on Unix
     * this one resolves to ./conf/install.txt.
     */
    private static final String INSTALL_TXT_LOCATION    = AGENT_HOME+File.separator+"conf"+File.separator+"install.txt";
    private static final String AGENTKEY_CONF_LOCATION  = AGENT_HOME+File.separator+"conf"+File.separator+"agent_key.conf";
    private static final String SERVER_AGENT_CONFIG_LOCATION = AGENT_HOME+File.separator+"conf"+File.separator+"serveragent.config";
    private static final String ZR_AGENT_LOCK_FILE = AGENT_HOME+File.separator+"logs"+File.separator+"zragent.lck";

    private static File getZrAgentInitializedLockFile()
    {
        return new File(ZR_AGENT_LOCK_FILE);
    }

    /**
     * Exceptions are logged, not thrown, so a failed lock creation does not stop handle from going
     * on to start the tray icon.
     */
    private static void createInitializedLock()
    {
        try
        {
            if (!isZRAgentInitialized())
            {
                // createNewFile returns false when the file already exists or cannot be made,
                // which lands in the error log line.
                if (getZrAgentInitializedLockFile().createNewFile())
                {
                    EUMLog.log("AGENT", "Install lock file generated successfully");
                }
                else
                {
                    EUMLog.log("AGENT", "Error in creating lock file");
                }
            }
        }
        catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
    }

    /**
     * The existence of logs/zragent.lck is the only marker that first-start setup has finished.
     */
    private static boolean isZRAgentInitialized()
    {
        return getZrAgentInitializedLockFile()!=null && getZrAgentInitializedLockFile().exists();
    }

    /**
     * Does a read-modify-write of serveragent.config, so settings not named here are kept.
     * Exceptions from the reads or the write are not caught here, so they reach handle and skip
     * the lock creation, and setup runs again on the next start.
     */
    private static void updateConfFileFromInstallTxt()
    {
        if (isZRAgentInitialized())
        {
            EUMLog.log("AGENT","ZR Agent already initialized");
        }
        // This message is logged even when the lock already exists, because the method carries on
        // after the check.
        EUMLog.log("AGENT","First Time Agent Startup");
        Properties installProperties = Util.getFileAsProperties(INSTALL_TXT_LOCATION);
        if (installProperties!=null)
        {
            // The config is read fresh from disk, so it holds whatever earlier steps wrote.
            Properties agentConfigProperties = Util.getFileAsProperties(AGENT_HOME+File.separator+"conf"+File.separator+"serveragent.config");
            // CUSTOMERID is always reset to an empty string, whatever the install file holds.
            agentConfigProperties.setProperty("CUSTOMERID","");
            agentConfigProperties.setProperty("PROXY", Util.getProperty(installProperties,"PROXY","false"));
            agentConfigProperties.setProperty("PROXY_HOST", Util.getProperty(installProperties,"PROXY_HOST",""));
            agentConfigProperties.setProperty("PROXY_PORT", Util.getProperty(installProperties,"PROXY_PORT","80"));
            agentConfigProperties.setProperty("PROXY_USERNAME", Util.getProperty(installProperties,"PROXY_USERNAME",""));
            agentConfigProperties.setProperty("PROXY_PASSWORD", Util.getProperty(installProperties,"PROXY_PASSWORD",""));
            // The install file's HOSTNAME key is stored under the config key HOST.
            agentConfigProperties.setProperty("HOST", Util.getProperty(installProperties,"HOSTNAME",""));
            // Defaults apply per key when the install file lacks it: PORT 443, PROXY_PORT 80,
            // PROXY false.
            agentConfigProperties.setProperty("PORT", Util.getProperty(installProperties,"PORT","443"));
            agentConfigProperties.setProperty("AGENTUID", Util.getProperty(installProperties,"AGENTUID","ZOHOREPORTS"));
            agentConfigProperties.setProperty("MONAGENTID", Util.getProperty(installProperties,"MONAGENTID","ZOHOREPORTS"));
            Util.updatePropertyFile(SERVER_AGENT_CONFIG_LOCATION,agentConfigProperties);
        }
        else
        {
            EUMLog.log("AGENT","Install txt file is missing");
        }
    }

    /**
     * Runs after the install-text step and re-reads the config, so its output includes the proxy
     * and host values just written. Unlike that step, it catches its own exceptions, so a failure
     * here does not stop the lock from being created.
     */
    private static void updateConfFileFromAgentKeyConf()
    {
        try
        {
            Properties agentKeyProperties = Util.getFileAsProperties(AGENTKEY_CONF_LOCATION);
            if (agentKeyProperties != null)
            {
                Properties agentConfigProperties = Util.getFileAsProperties(AGENT_HOME+File.separator+"conf"+File.separator+"serveragent.config");
                agentConfigProperties.setProperty("PRDID", Util.getProperty(agentKeyProperties, "PRDID", "ES"));
                agentConfigProperties.setProperty("CLIENTID", Util.getProperty(agentKeyProperties, "CLIENTID", ""));
                agentConfigProperties.setProperty("CLIENTSECRETID", Util.getProperty(agentKeyProperties, "CLIENTSECRETID", ""));
                agentConfigProperties.setProperty("STATUSUPDATETIME", Util.getProperty(agentKeyProperties, "STATUSUPDATETIME", "30000"));
                // This write goes through ServerAgentUtil.encryptProperties, while the install
                // settings used Util.updatePropertyFile.
                ServerAgentUtil.encryptProperties(SERVER_AGENT_CONFIG_LOCATION,agentConfigProperties);
            }
            else
            {
                EUMLog.log("AGENT","AgentKey.conf file is missing");
            }
        }
        catch (Exception e)
        {
            ServerAgentUtil.logErrorMessage(e);
        }
    }


    public static void initialActions()
    {
        Properties prop = System.getProperties();
        // The logging-manager property is dropped unless the opt-in property is exactly "true";
        // any other value or its absence removes it.
        if((prop.getProperty("useZohoLogs") == null || !prop.getProperty("useZohoLogs").equals("true")) && prop.containsKey("java.util.logging.manager")){
            prop.remove("java.util.logging.manager");

        }
        if(prop.containsKey("java.util.logging.config.class")){
            prop.remove("java.util.logging.config.class");
        }
        // eum.home defaults to ".", the same directory that AGENT_HOME uses.
        if(!prop.containsKey("eum.home")){
            prop.put("eum.home",".");
        }
        System.setProperties(prop);
    }

    public static void startTrayIcon() throws IOException {
        if(DesktopMain.isMac() || DesktopMain.isUnix()) {
            // The script is run by name through sh, so it must sit in the working directory. The
            // process is not waited on, and other platforms get no tray icon.
            ProcessBuilder processBuilder = new ProcessBuilder("sh", "StartDesktopTrayIcon.sh");
            processBuilder.start();
        }
    }

    public static void handle() {
        // The log is initialised before any EUMLog.log call in the setup steps.
        EUMLog.initializeLog();
        try
        {
            if (!isZRAgentInitialized())
            {
                updateConfFileFromInstallTxt();
                updateConfFileFromAgentKeyConf();
                createInitializedLock();
                // The IOException from starting the script is caught below. By then the lock
                // already exists, so the script is not retried on later starts.
                startTrayIcon();

            }
            else {
                EUMLog.log("AGENT","Agent already initialized");
            }

        }
        catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
    }

    public static void main(String arg[]) throws Exception
    {
        initialActions();
        handle();
    }
}
