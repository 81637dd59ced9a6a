/*
 * Loads agent settings lazily into static caches: the agent config, the DC URL table and the
 * bridge properties, each read once on first use. Getters read single keys from the cached agent
 * config, often with defaults. setAgentConfig replaces the cache and writes the file. Loading or
 * replacing the config also recomputes PROBE_STATUS_UPDATE_TIME from STATUSUPDATETIME.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The agent's settings: conf/serveragent.config under eum.home, kept encrypted through
 * {@link ServerAgentUtil}, plus the DC URL table (conf/dcurls.properties) and the bridge
 * properties (conf/databridge.properties). The refresh token is kept under CUSTOMERID.
 */
public class ServerAgentConstants {

	public static final String MODULE = "AGENT";

	/**
	 * Servlet paths relative to the server host; public and not final, so other code can change
	 * them.
	 */
	public static String ra_url = "/servlets/ZRAgentServlet/RegisterZRAgent";
	public static String pcr_url = "/servlets/ZRAgentServlet/TaskDataReceiver";
	public static String tah_url = "/servlets/ZRAgentServlet/TaskDataSender";
	public static String dah_url = "/servlets/ZRAgentServlet/LogFileUploader";
	public static String dr_url = "/servlets/ZRAgentServlet/UpdateDownloader";

	/** Status update period in milliseconds, from STATUSUPDATETIME (seconds). */
	public static long PROBE_STATUS_UPDATE_TIME = 300 * 1000L;

	/**
	 * Null until first use. After that only setAgentConfig replaces it.
	 */
	private static Properties agentConfig = null;
	private static Properties dcUrls = null;
	private static Properties dbProps = null;

	public static String getConfDir() {
		// eum.home is joined with no separator, so it must end with one, as Starter's default "./"
		// does. When unset, this gives "conf/" under the working directory.
		return System.getProperty("eum.home", "") + "conf" + File.separator;
	}

	public static String getAgentConfigFile() {
		return getConfDir() + "serveragent.config";
	}

	/**
	 * Synchronized so concurrent first calls read the file once. The status time is derived right
	 * after loading.
	 */
	public static synchronized Properties getAgentConfig() {
		if (agentConfig == null) {
			agentConfig = getAgentConfigFromFile();
			setStatusUpdateTime();
		}
		return agentConfig;
	}

	/** Reads the file again; an unreadable or missing file gives empty settings. */
	public static Properties getAgentConfigFromFile() {
		try {
			return ServerAgentUtil.decryptProperties(getAgentConfigFile());
		} catch (Exception e) {
			EUMLog.log(MODULE, "agent config not read from " + getAgentConfigFile() + " : " + e);
			return new Properties();
		}
	}

	public static synchronized void setAgentConfig(Properties props) {
		// The cache is updated before the write, so after a failed write this process keeps the
		// new values while the exception goes to the caller.
		agentConfig = props;
		setStatusUpdateTime();
		try {
			new File(getConfDir()).mkdirs();
			ServerAgentUtil.encryptProperties(getAgentConfigFile(), props);
		} catch (Exception e) {
			EUMLog.log(MODULE, "agent config not written : " + e);
			throw new IllegalStateException("agent config not written to " + getAgentConfigFile(), e);
		}
	}

	private static void setStatusUpdateTime() {
		try {
			// Seconds become milliseconds: "120" gives 120000, and a missing key gives 300000. A
			// value that is not a number leaves the previous time in place.
			PROBE_STATUS_UPDATE_TIME = Long.parseLong(agentConfig.getProperty("STATUSUPDATETIME", "300").trim()) * 1000L;
		} catch (NumberFormatException e) {
			EUMLog.log(MODULE, "bad STATUSUPDATETIME " + agentConfig.getProperty("STATUSUPDATETIME"));
		}
	}

	public static synchronized Properties getDcUrls() {
		if (dcUrls == null) {
			// A null result counts as empty and is cached as well, so the file is not read again
			// in this process.
			Properties props = Util.getFileAsProperties(getConfDir() + "dcurls.properties");
			dcUrls = props == null ? new Properties() : props;
		}
		return dcUrls;
	}

	public static synchronized Properties getDcProps() {
		if (dbProps == null) {
			Properties props = Util.getFileAsProperties(getConfDir() + "databridge.properties");
			dbProps = props == null ? new Properties() : props;
		}
		return dbProps;
	}

	public static synchronized void setDbProps(Properties props) {
		dbProps = props;
	}

	public static String getAgentUniqueID() {
		return getAgentConfig().getProperty("AGENTUID");
	}

	public static String getMonAgentID() {
		return getAgentConfig().getProperty("MONAGENTID");
	}

	public static String getCustomerID() {
		return getAgentConfig().getProperty("CUSTOMERID");
	}

	public static String getRefreshToken() {
		// The refresh token is the CUSTOMERID value itself.
		return getCustomerID();
	}

	public static String getProductId() {
		return getAgentConfig().getProperty("PRDID");
	}

	public static String getClusterId() {
		return getAgentConfig().getProperty("CLUSTER_ID");
	}

	public static boolean IsSilentInstallation() {
		// Only "true", ignoring case, gives true; any other value gives false.
		return Boolean.parseBoolean(getAgentConfig().getProperty("silent_installation", "false").trim());
	}

	public static boolean isProxyNeeded() {
		return Boolean.parseBoolean(getAgentConfig().getProperty("PROXY", "false").trim());
	}

	public static String getProxyHost() {
		return getAgentConfig().getProperty("PROXY_HOST", "");
	}

	public static String getProxyPort() {
		return getAgentConfig().getProperty("PROXY_PORT", "80");
	}

	public static String getProxyUser() {
		return getAgentConfig().getProperty("PROXY_USERNAME", "");
	}

	public static String getProxyPwd() {
		return getAgentConfig().getProperty("PROXY_PASSWORD", "");
	}

	public static String getAgentTimeZone() {
		return getAgentConfig().getProperty("TIMEZONE", TimeZone.getDefault().getID());
	}

	public static String getAgentVersion() {
		return getAgentConfig().getProperty("AGENT_VERSION", "1.0");
	}

	public static int getMaxPoolSize() {
		// The server's MODIFY_THREADPOOL command stores the size in conf/EUMServer.properties.
		Properties server = Util.getFileAsProperties(getConfDir() + "EUMServer.properties");
		// EUMServer.properties is read on every call, with MAX_POOL_SIZE, or else 5, as the
		// default. A value that is not a number throws NumberFormatException.
		return Integer.parseInt(Util.getProperty(server, "agent.threadpoolsize", getAgentConfig().getProperty("MAX_POOL_SIZE", "5")).trim());
	}

	/** Host of host.url, or the HOST setting. */
	public static String getServerHost() {
		String url = getAgentConfig().getProperty("host.url");
		return url != null ? URI.create(url).getHost() : getAgentConfig().getProperty("HOST");
	}

	/** Port of host.url (443 when it names none), or the PORT setting. */
	public static String getServerPort() {
		String url = getAgentConfig().getProperty("host.url");
		if (url == null) {
			return getAgentConfig().getProperty("PORT", "443");
		}
		int port = URI.create(url).getPort();
		return String.valueOf(port == -1 ? 443 : port);
	}

	public static String getHostName() {
		try {
			// Falls back to fixed local values when the local host cannot be resolved.
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	public static String getLocalIpAddr() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	public static String getAgentOSDetails() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
	}
}
