/*
 * Chooses proxies for HTTP and HTTPS requests from a primary and an optional secondary HTTP proxy,
 * with per-host regex rules, a bypass for hosts that resolve to private addresses, and failover
 * between the two servers. The default constructor reads its settings from Configuration and
 * registers for reloads, which arrive in valueChanged. Either constructor installs a JVM-wide
 * Authenticator that supplies the proxy credentials. The JDK calls select for an ordered proxy
 * list and connectFailed when a proxy cannot be reached; connectFailed counts failures on the
 * acting server, the next select swaps servers once the count reaches the limit, and retryPrimary
 * moves back to the primary after a rest period.
 */
package com.zoho.sas.proxy;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SASProxySelector extends ProxySelector implements ConfigurationListener {

	private static final Logger LOGGER = Logger.getLogger(SASProxySelector.class.getName());

	private static final String PRIMARY = "com.zoho.sas.proxy.server.primary";

	private static final String SECONDARY = "com.zoho.sas.proxy.server.secondary";

	private static final String PORT = "com.zoho.sas.proxy.port";

	private static final String PASSWORD = "com.zoho.sas.proxy.password";

	private static final String USER = "com.zoho.sas.proxy.username";

	private static final String DOMAINS = "com.zoho.sas.proxy.domains";

	private static final String INTERNAL = "com.zoho.sas.proxy.internal";

	private static final String ALLOW_PROXY_AUTH_FOR_ALL = "com.zoho.sas.proxy.auth.allow";

	public static final String ENABLE_PROXY = "com.zoho.sas.proxy.enable";

	private static final String DEBUG = "com.zoho.sas.proxy.debug";

	private static final String HTTP_PROTOCOL = "http";

	private static final String HTTPS_PROTOCOL = "https";

	private static final int MAX_FAIL_COUNT = 5;

	private static final int MIN_FAIL_COUNT = 1;

	/**
	 * Also serves as the failure time meaning no recorded failure, which retryPrimary tests with a
	 * greater-than check.
	 */
	private static final int DEFAULT_FAIL_NUM = 0;

	private static final long RETRY_DURATION = 30 * 60 * 1000; // 30 minutes

	private static final long MAX_REQUEST_TIME_DIFF = 1 * 60 * 1000; // 1 minute

	private String primaryProxy;

	private String secondaryProxy;

	private int proxyPort;

	private String proxyUser;

	private String proxyPassword;

	private String proxyDomains;

	private boolean internal;

	private boolean debug;

	/**
	 * decideProxyForDomains replaces this map whole rather than editing it, so a select running
	 * during a reload iterates either the old map or the new one. Insertion order matters because
	 * the first matching pattern wins.
	 */
	private volatile Map<String, Boolean> domainProxy = new LinkedHashMap<String, Boolean>();

	/**
	 * Each holds a Proxy, an acting flag, a fail count and a last failure time, shared by every
	 * thread that calls select and connectFailed.
	 */
	private SASProxyServer primary = new SASProxyServer();

	private SASProxyServer secondary = new SASProxyServer();

	/**
	 * Default constructor.
	 */
	public SASProxySelector() throws Exception {

		primaryProxy = Configuration.getString(PRIMARY);
		secondaryProxy = Configuration.getString(SECONDARY);
		proxyPort = Configuration.getInteger(PORT);
		proxyUser = Configuration.getString(USER);
		String password = Configuration.getString(PASSWORD);
		proxyPassword = password != null ? com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(password) : null;
		proxyDomains = Configuration.getString(DOMAINS);
		internal = Configuration.getBoolean(INTERNAL);
		debug = Configuration.getBoolean(DEBUG);
		
		initializeProxy(primary);
		initializeProxy(secondary);

		primary.setActingProxy(true);

		decideProxyForDomains();

		setAuthenticator();

		Configuration.registerKeys(new java.util.HashSet<>(java.util.Arrays.asList(ENABLE_PROXY, PRIMARY, SECONDARY, PORT, USER, PASSWORD, DOMAINS, INTERNAL, DEBUG)), this);
	}

	/**
	 * Constructor for supplying the required details programmatically.
	 */
	public SASProxySelector(String primary, int port, String user, String password, String domains) throws Exception {
		
		primaryProxy = primary;
		proxyPort = port;
		proxyUser = user;
		proxyPassword = com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(password);
		proxyDomains = domains;
		
		// This constructor sets no secondary, so select returns only the primary, and it does not
		// register for reloads, so its values stay fixed.
		initializeProxy(this.primary);

		this.primary.setActingProxy(true);

		decideProxyForDomains();

		setAuthenticator();
	}

	/**
	 * Sets the application-wide authenticator. Credentials are supplied only to proxy requests unless
	 * proxy authentication is allowed for all requests.
	 */
	private void setAuthenticator() {
		// The Authenticator reads proxyUser and proxyPassword each time a request asks, so values
		// changed by valueChanged apply. It also rereads ALLOW_PROXY_AUTH_FOR_ALL on every call,
		// and any exception there means no credentials are given.
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				try {
					if (proxyUser != null && proxyPassword != null
							&& (Configuration.getBoolean(ALLOW_PROXY_AUTH_FOR_ALL)
							|| getRequestorType() == Authenticator.RequestorType.PROXY)) {
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					}
				} catch (Exception e) {
					// Ignore
				}
				return null;
			}
		});
	}

	/**
	 * Select the appropriate proxy server for a particular sub-domain and host with respect to the application flow.
	 */
	@Override
	public List<Proxy> select(URI uri) {

		List<Proxy> proxyList = new ArrayList<Proxy>();

		if (uri == null || uri.getHost() == null || uri.getScheme() == null) {
			proxyList.add(Proxy.NO_PROXY);
			return proxyList;
		}

		// The first pattern in map order that matches the whole host decides, and a host that
		// matches none is proxied. For the entry "*.example.org:false" the pattern is
		// ".*.example.org", so "api.example.org" goes direct.
		Boolean proxy = true;
		for (Map.Entry<String, Boolean> entry : domainProxy.entrySet()) {
			if (uri.getHost().matches(entry.getKey())) {
				proxy = entry.getValue();
				break;
			}
		}

		// The comparison is case-sensitive, so only the exact schemes "http" and "https" can be
		// proxied. With debug on, the caller's stack is logged to show where a request with any
		// other scheme came from.
		if (!(HTTP_PROTOCOL.equals(uri.getScheme()) || HTTPS_PROTOCOL.equals(uri.getScheme()))) {
			if (debug) {
				LOGGER.log(Level.INFO, "No suitable proxy server available for requested protocol:{0}. URI Host IP:{1}",
						new Object [] {uri.getScheme(), uri.getHost()});
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				StringBuilder sb = new StringBuilder();
				sb.append("Printing the current thread stack trace for debugging purpose.");
				for (StackTraceElement element : trace) {
					sb.append("\n").append(element.toString());
				}
				LOGGER.log(Level.INFO, sb.toString());
			}
			proxyList.add(Proxy.NO_PROXY);
		} else if (!proxy || (isPrivateIP(uri.getHost()) && !internal)) {
			proxyList.add(Proxy.NO_PROXY);
		} else {
			// The Proxy objects are rebuilt on every selection from the current host and port, so
			// reloaded settings apply here.
			setProxy(primaryProxy, primary);
			if (secondaryProxy == null) {
				proxyList.add(primary.getProxy());
				return proxyList;
			}
			setProxy(secondaryProxy, secondary);

			// This is chosen before retryPrimary runs, so the selection that restores the primary
			// still lists the secondary first. Later selections put the primary first because its
			// flag is tested first.
			SASProxyServer proxyInUse = primary.isActingProxy() ? primary : secondary;

			if (!retryPrimary()) {
				// Example: five failures on the primary within a minute, then the next select
				// records the primary's failure time, clears its count and returns the secondary
				// first. retryPrimary measures the rest period from that recorded time.
				if (proxyInUse.getFailCount() >= MAX_FAIL_COUNT) {
					proxyInUse.setFailureTime(System.currentTimeMillis());
					proxyInUse.setFailCount(0);
					proxyInUse.setActingProxy(false);
					LOGGER.log(Level.INFO,
							String.format("Connection to proxy server %s failed and is marked down",
									proxyInUse.getProxy()));

					// Interchanges proxies
					proxyInUse = proxyInUse.equals(primary) ? secondary : primary;
					proxyInUse.setActingProxy(true);
					LOGGER.log(Level.INFO,
							String.format("%s is now the acting proxy server", proxyInUse.getProxy()));
				}
			}
			 // Proxy server currently in use will be given priority.
			proxyList.add(proxyInUse.getProxy());
			// Other proxy used as a fallback
			proxyList.add((proxyInUse.equals(primary) ? secondary : primary).getProxy());
		}

		return proxyList;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {

		// The failure is charged to whichever server holds the acting flag.
		SASProxyServer proxyInUse = primary.isActingProxy() ? primary : secondary;

		LOGGER.log(Level.INFO, String.format("Cannot connect to proxy server %s", proxyInUse.getProxy()));

		// Counts consecutive failures happening on a proxy server irrespective of any
		// number of threads. It resets the fail count to 1 if the last record of
		// failure of connecting to the proxy server is older than 1 minute.
		if (proxyInUse.getFailCount() < MAX_FAIL_COUNT) {
			if ((System.currentTimeMillis() - proxyInUse.getFailureTime()) < MAX_REQUEST_TIME_DIFF) {
				proxyInUse.setFailCount(proxyInUse.getFailCount() + 1);
			} else {
				proxyInUse.setFailCount(MIN_FAIL_COUNT);
			}
			proxyInUse.setFailureTime(System.currentTimeMillis());
		}
	}

	private boolean retryPrimary() {

		// A positive failure time on an inactive primary shows it was marked down, and more than
		// RETRY_DURATION must have passed since then. The secondary's flag is not cleared, but
		// select tests the primary's flag first. A true result skips the fail-count check for that
		// selection.
		if (primary.getFailureTime() > DEFAULT_FAIL_NUM && !primary.isActingProxy()
				&& ((System.currentTimeMillis() - primary.getFailureTime()) > RETRY_DURATION)) {

			primary.setFailCount(DEFAULT_FAIL_NUM);
			primary.setFailureTime(DEFAULT_FAIL_NUM);
			primary.setActingProxy(true);
			LOGGER.log(Level.INFO, String.format("Trying primary proxy - %s", primary.getProxy()));

			return true;
		}
		return false;
	}

	/**
	 * The expected format is "pattern:true,pattern:false". "*" becomes ".*", and other regex
	 * characters such as "." are left as they are. An entry without ":" is logged and skipped.
	 * A reload replaces the whole map, so patterns that were dropped no longer decide.
	 */
	private void decideProxyForDomains() {

		if (proxyDomains != null) {
			Map<String, Boolean> updated = new LinkedHashMap<String, Boolean>();
			String[] proxyRegexList = proxyDomains.split(",");
			for (String proxyRegex : proxyRegexList) {
				try {
					String proxyDomainRegex = proxyRegex.split(":")[0];
					// The second ":"-separated field is parsed, and anything other than "true" in
					// any case gives false, so "yes" turns proxying off for that pattern.
					Boolean proxyOption = Boolean.parseBoolean(proxyRegex.split(":")[1]);
					// A repeated pattern keeps its first position in the map but takes the later
					// value.
					updated.put(proxyDomainRegex.replace("*", ".*"), proxyOption);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Domain input not well formed ", e);
				}
			}
			domainProxy = updated;
		} else {
			domainProxy = new LinkedHashMap<String, Boolean>();
			LOGGER.log(Level.INFO, "No domains specified, routing all domains through proxy");
		}
	}

	public static boolean isPrivateIP(String ip) {
		try {
			if (ip == null) {
				return false;
			}
			InetAddress inetAddress = InetAddress.getByName(ip);
			// Accepts a literal address or a host name. A name is resolved, and only the first
			// address it returns is tested. Site-local covers 10/8, 172.16/12 and 192.168/16; any
			// failure, including an unknown host, returns false.
			return inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress();
		} catch (Exception ex) {
			String message = "Exception while checking if this is a private IP: " + ip;
			LOGGER.log(Level.FINE, message, ex);
		}
		return false;
	}

	private void setProxy(String server, SASProxyServer proxyserver) {
		try {
			// A missing server or a port of 0 puts NO_PROXY in that slot, so the request goes
			// direct instead of failing.
			if (server == null || proxyPort == 0) {
				LOGGER.log(Level.SEVERE, "No proper input detected for proxy server and port.");
				proxyserver.setProxy(Proxy.NO_PROXY);
			} else {
				proxyserver.setProxy(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(InetAddress.getByName(server), proxyPort)));
			}
		} catch (UnknownHostException ex) {
			LOGGER.log(Level.SEVERE, "Unkown host : " + server, ex);
			LOGGER.log(Level.INFO, "Could not get host address. So proxy is not set");
			proxyserver.setProxy(Proxy.NO_PROXY);
		}
	}

	private void initializeProxy(SASProxyServer proxyserver) {
		proxyserver.setFailCount(DEFAULT_FAIL_NUM);
		proxyserver.setFailureTime(0);
	}

	public void valueChanged(String key, String reloadedValue) {

		switch (key) {
		case ENABLE_PROXY:
			if (Boolean.parseBoolean(reloadedValue)) {
				// setDefault with this installs the selector JVM-wide, and with null removes it.
				setDefault(this);
				LOGGER.info("Enabled SASProxySelector. Proxy will be used from now for HTTP / HTTPS connections.");
			} else {
				setDefault(null);
				LOGGER.info("Disabled SASProxySelector. Direct connections will be used from now.");
			}
			break;
		case PRIMARY:
			primaryProxy = reloadedValue;
			setProxy(primaryProxy, primary);
			break;
		case SECONDARY:
			secondaryProxy = reloadedValue;
			setProxy(secondaryProxy, secondary);
			break;
		case PORT:
			// A non-numeric value throws NumberFormatException to the caller and leaves both
			// proxies unchanged.
			proxyPort = Integer.parseInt(reloadedValue);
			setProxy(primaryProxy, primary);
			setProxy(secondaryProxy, secondary);
			break;
		case USER:
			proxyUser = reloadedValue;
			setAuthenticator();
			break;
		case PASSWORD:
			try {
				// If decryption throws, the previous password stays in use.
				proxyPassword = com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(reloadedValue);
				setAuthenticator();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while decrypting the proxy password:", e);
			}
			break;
		case DOMAINS:
			proxyDomains = reloadedValue;
			decideProxyForDomains();
			break;
		case INTERNAL:
			// select reads internal and debug on each call, so these changes apply from the next
			// request.
			internal = Boolean.parseBoolean(reloadedValue);
			break;
		case DEBUG:
			debug = Boolean.parseBoolean(reloadedValue);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the configured value on each call. The password is returned as stored, and
	 * ProxyDiagnoser decrypts it itself.
	 */
	public static String getUser() {
		return Configuration.getString(USER);
	}

	public static String getPassword() {
		return Configuration.getString(PASSWORD);
	}
}
