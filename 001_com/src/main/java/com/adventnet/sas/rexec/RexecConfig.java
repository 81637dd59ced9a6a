package com.adventnet.sas.rexec;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings for running one command on a remote host. Fields are public and mutable, so callers may
 * change them after construction.
 */
public class RexecConfig {

	// Stores the ip address on which the command has to be executed
	public String ip;
	// Stores the command to be executed remotely
	public String cmd;
	// Stores the timeout option where the timeout should be in milliseconds
	public int timeout = DEFAULT_TIME_OUT;
	// Stores the username of the server
	public String username;
	// Stores the password to access server
	public String passwd;

	// To set the default time out as 5 mins in milliseconds
	public static final int DEFAULT_TIME_OUT = 5 * 60 * 1000;
	/**
	 * Read once when the class loads; the default 6 * 60 * 60 * 1000 is 21,600,000 ms, i.e. 6
	 * hours.
	 */
	public static final int MAX_TIME_OUT = Configuration.getInteger("com.adventnet.sas.rexec.maxtimeout", 6 * 60 * 60 * 1000);
	public static final int INFINITE_TIME_OUT = 0;
	public InputStream in;
	public OutputStream out;
	private static final Logger LOGGER = Logger.getLogger(RexecConfig.class.getName());

	public RexecConfig(String ip, String cmd) throws Exception {
		this(ip, cmd, DEFAULT_TIME_OUT);
	}

	/**
	 * Used only by getInstance(ip, userName): cmd stays null and timeout keeps DEFAULT_TIME_OUT.
	 */
	private RexecConfig() {
	}

	public RexecConfig(String ip, String cmd, int timeout) throws Exception {
		this.ip = ip;
		this.cmd = cmd;
		this.timeout = timeout;
	}

	/**
	 * Fills only fields that are still null, so a username or password already set is kept.
	 */
	public static void fillAll(RexecConfig config) throws Exception {
		if (config.passwd == null) {
			config.passwd=com.adventnet.sas.provisioning.Configuration.nodePassword();
		}
		if (config.username == null) {
			config.username= com.adventnet.sas.provisioning.Configuration.get("server-username");
		}
	}

	/**
	 * The password always comes from the node password via getInstance(ip, userName), and timeout
	 * stays at the default.
	 */
	public static RexecConfig getInstance(String ip, String userName, String cmd) throws Exception {
		RexecConfig conf = getInstance(ip, userName);
		conf.cmd = cmd;
		return conf;
	}

	/**
	 * Loads the account and address rows for the id; only the first value of each column is used.
	 */
	public static RexecConfig getInstance(Long accID) throws Exception {
		List list = new ArrayList(2);
		list.add("GridAccount");
		list.add("GridAddress");
		Row row = new Row("GridAccount");
		row.set("ACCOUNTID", accID);
		DataObject dObj = SASPersistenceUtil.getPersistence().get(list, row);
		return getInstance((String) dObj.getFirstValue("GridAddress", "ADDRESS"), (String) dObj.getFirstValue("GridAccount", "USERNAME"));
	}

	public static RexecConfig getInstance(String ip, String userName) throws Exception {
		RexecConfig conf = new RexecConfig();
		conf.ip = ip;
		conf.username = userName;
		// Always overwrites the password, whatever the caller had before.
		conf.passwd=com.adventnet.sas.provisioning.Configuration.nodePassword();
		return conf;
	}

	public String toString() {
		return "ip:" + ip + " username:" + username + " timeout:" + timeout + " cmd:" + removePassword(cmd, passwd);
	}

	// Masks every literal occurrence of the password in the command
	static String removePassword(String cmd, String password) {
		try {
			String patternStr = password;
			// LITERAL makes characters such as '.' or '*' in the password match only themselves.
			Pattern p = Pattern.compile(patternStr, Pattern.LITERAL);
			Matcher m = p.matcher(cmd);
			cmd = m.replaceAll("hey");
		} catch (Exception excp) {
			LOGGER.info("" + excp);
		}
		return cmd;
	}
}
