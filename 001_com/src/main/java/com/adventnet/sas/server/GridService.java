/*
 * Service that, on create, loads mail settings and build details into static fields, copies them
 * into AppResources properties and ConnectionAuditHandler, and registers itself for live changes
 * of the four mail keys. Each setting is read from com.zoho.conf.Configuration, falling back to
 * the provisioning Configuration value. valueChanged later overwrites the same statics when one of
 * those keys changes. The static getters expose what create stored, so they return null before
 * create runs. start, stop and destroy do nothing.
 */
package com.adventnet.sas.server;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.sas.audit.ConnectionAuditHandler;
import com.adventnet.sas.provisioning.Configuration;
import com.zoho.conf.ConfigurationListener;
import com.zoho.sas.container.AppResources;
import com.zoho.sas.util.NetworkUtil;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GridService implements Service, ConfigurationListener {

    private static final Logger LOGGER = Logger.getLogger(GridService.class.getName());
    static Object mutex = new Object();
    public static String appServerGroupName = null;
    public static boolean isStarted;
    public static boolean isStarting = true;
    public static boolean isShuttingDown = false;
    public static String localAddress;
    public static int localJGPort = -1;
    public static String categoryName = null;
    private static String buildLabel = null;
    private static String mailSubPrefix = null;
    private static String mailServer = null;
    public static final String USERNAME;
    public static final String HDR = "loc"; // No I18N
    public static final String HDRVAL = "ev-23"; // No I18N

    static {
        String userName = System.getProperty("user.name"); // No I18N
        int backslashIndex = userName.lastIndexOf('\\');
        if (backslashIndex != -1) {
            userName = userName.substring(backslashIndex + 1);
        }
        USERNAME = userName;
    }

    public void create(DataObject dataObject) throws Exception {
        try {
            // The local host address is normalized through NetworkUtil before it is stored.
            localAddress = InetAddress.getLocalHost().getHostAddress();
            localAddress = NetworkUtil.normalizeAddress(localAddress);
			// The mail server value goes to three places: the provisioning Configuration and the
			// mail.server and mail.smtp.host properties. valueChanged repeats the same three
			// updates.
			mailServer = com.zoho.conf.Configuration.getString("mail-server", Configuration.get("mail-server"));
			com.adventnet.sas.provisioning.Configuration.setMailServer(mailServer);
			AppResources.setProperty("mail.server", mailServer);
			AppResources.setProperty("mail.smtp.host", mailServer);
			ConnectionAuditHandler.fromZohoMailID = com.zoho.conf.Configuration.getString("zoho-from-mail-id",Configuration.get("zoho-from-mail-id"));
			ConnectionAuditHandler.zohoMailID = com.zoho.conf.Configuration.getString("zoho-mail-id", Configuration.get("zoho-mail-id"));
			ConnectionAuditHandler.zorroMailID = com.zoho.conf.Configuration.getString("zorro-mail-id",Configuration.get("zorro-mail-id"));
			Set<String> keys = new HashSet<>();
			keys.add("mail-server");
			keys.add("zoho-from-mail-id");
			keys.add("zoho-mail-id");
			keys.add("zorro-mail-id");
			// A fresh GridService instance is registered as the listener; this works because
			// valueChanged only writes static fields.
			com.zoho.conf.Configuration.registerKeys(keys, new GridService());
			buildLabel = Configuration.getBuildLabel();
            AppResources.setProperty("com.adventnet.sas.buildLabel", buildLabel);
            String deName = com.zoho.conf.Configuration.getString("de.name","");
            mailSubPrefix = Configuration.get("service_name");
            // With de.name "east" and service_name "Svc" the prefix is "east Svc - ". An empty
            // de.name gives "Svc - ", and an empty service_name gives "" whatever de.name is.
            mailSubPrefix = "".equals(mailSubPrefix) ? "" : ("".equals(deName) ? "" : deName+" ")+mailSubPrefix+" - ";
            LOGGER.log(Level.INFO, "Mail subject prefix set as {0}", new Object[]{mailSubPrefix}); // No I18N
            String sub="";
            // Unlike mailSubPrefix, this property never includes de.name: "Svc" gives "Svc - " and
            // an empty name gives "".
            AppResources.setProperty("com.adventnet.sas.mailsubprefix", ((sub = Configuration.get("service_name")).equals("") ? "" : (sub+" - ")));
        } catch (Exception excp) {
            // Logged and rethrown so the service failure still propagates.
            LOGGER.log(Level.SEVERE, "", excp);
            throw excp;
        }
    }

    public static String getBuildLabel(){
    	return buildLabel;
    }

    public static String getMailSubPrefix(){
    	return mailSubPrefix;
    }

    public static String getMailServer(){
    	return mailServer;
    }

    public void start() throws Exception {
    }

    public void destroy() {
    }

    public void stop() {
    }

	@Override
	public void valueChanged(String key, String value)
	{
		// A null or empty key or value only logs a warning; the stored settings keep their last
		// values.
		if (key == null || key.isEmpty() || value == null || value.isEmpty())
		{
			String errorMsg = "Cannot update latest mail notification value for Key: "+key+" , Value: "+value; // No I18N
			LOGGER.log(Level.WARNING, errorMsg);
		}
		else
		{
			// Keys are checked independently, and unknown keys are ignored.
			if("zoho-from-mail-id".equals(key))
			{
				ConnectionAuditHandler.fromZohoMailID = value;
				LOGGER.log(Level.INFO, "Updated GridService fromMailId value {0}", value);
			}
			if("mail-server".equals(key))
			{
				mailServer = value;
				com.adventnet.sas.provisioning.Configuration.setMailServer(mailServer);
				AppResources.setProperty("mail.server", mailServer);
				AppResources.setProperty("mail.smtp.host", mailServer);
				LOGGER.log(Level.INFO, "Updated GridService mailserver value {0}", mailServer);
			}
			if ("zoho-mail-id".equals(key))
			{
				ConnectionAuditHandler.zohoMailID = value;
				LOGGER.log(Level.INFO, "Updated GridService zohoMailId value {0}", value);
			}
			if("zorro-mail-id".equals(key))
			{
				ConnectionAuditHandler.zorroMailID = value;
				LOGGER.log(Level.INFO, "Updated GridService zorroMailId value {0}", value);
			}
		}
	}
}
