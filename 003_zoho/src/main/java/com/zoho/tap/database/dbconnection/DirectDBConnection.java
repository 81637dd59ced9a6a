/*
 * Opens a JDBC connection with no tunnel: the base constructor builds the URL and properties, this
 * constructor adds proxy properties, then connects at once, so dbConn is set when construction
 * returns.
 */
package com.zoho.tap.database.dbconnection;

import com.zoho.tap.database.dbconnection.constants.CloudDBConstants;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DirectDBConnection extends AbstractDBConnection implements CloudDBConstants {
	private static final Logger LOGGER = Logger.getLogger(DirectDBConnection.class.getName());

	public DirectDBConnection(JSONObject config) throws Exception {
		super(config);
		if (config.has("proxy_hostname")) {
			info.put("ProxyHost", config.getString("proxy_hostname"));
		}
		if (config.has("proxy_port")) {
			info.put("ProxyPort", String.valueOf(config.getInt("proxy_port")));
		}
		if (config.has("proxy_username")) {
			info.put("ProxyUID", config.getString("proxy_username"));
		}
		if (config.has("proxy_password")) {
			info.put("ProxyPWD", config.getString("proxy_password"));
		}
		if (config.has("useProxy")) {
			// config.get keeps the raw JSON value, so a boolean stays a Boolean rather than text.
			info.put("useProxy", config.get("useProxy"));
		}
		if (config.has("proxyUser")) {
			info.put("proxyUser", config.getString("proxyUser"));
		}
		if (config.has("proxyPassword")) {
			info.put("proxyPassword", config.getString("proxyPassword"));
		}
		this.dbConn = getConnection();

	}

	@Override
	protected String getConstructedURL(String jdbcUrl) throws Exception {
		return jdbcUrl.replaceAll("<PORT>", String.valueOf(port));
	}

	@Override
	public Connection getConnection() throws Exception {
		// The base constructor always sets info, so this check only matters if the field was later
		// cleared. Each call rewrites the credential and AWS keys from config and adds
		// JDBC_QUERY_RESULT_FORMAT and role, which the base constructor never reads.
		if (info == null) {
			info = new Properties();
		}
		if (config.has("username")) {
			String userName = config.getString("username");
			info.put("user", userName);
		}
		if (config.has("password")) {
			info.put("password", config.getString("password"));
		}

		if (config.has("S3OutputLocation")) {
			info.put("S3OutputLocation", config.getString("S3OutputLocation"));
		}

		if (config.has("AwsRegion")) {
			info.put("AwsRegion", config.getString("AwsRegion"));
		}

		if (config.has("JDBC_QUERY_RESULT_FORMAT")) {
			info.put("JDBC_QUERY_RESULT_FORMAT", config.getString("JDBC_QUERY_RESULT_FORMAT"));
		}
		if (config.has("databasename")) {
			info.put("databasename", config.getString("databasename"));
		}
		if (config.has("role")) {
			info.put("role", config.getString("role"));
		}
		return getDBConnection();
	}
}
