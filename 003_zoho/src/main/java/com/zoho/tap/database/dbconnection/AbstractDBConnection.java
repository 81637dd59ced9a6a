/*
 * Builds JDBC connection settings from a JSON config and opens connections through DriverManager
 * on a worker thread. The constructor copies known config keys into fields and into one shared
 * Properties object, asks the subclass to finish the URL, and reads three timeouts.
 * getDBConnection adds driver-specific timeout properties, registers the class named by
 * "driverclass", and hands the URL and properties to GetConnection, waiting until it reports
 * completion. Subclasses supply getConstructedURL and getConnection and may override
 * closeConnection, which runs when the attempt yields no connection.
 */
package com.zoho.tap.database.dbconnection;

import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.database.dbconnection.constants.CloudDBConstants;

import java.lang.reflect.InvocationTargetException;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.json.JSONObject;

public abstract class AbstractDBConnection extends DBConnection {

	int serviceName, dbType;
	String hostName, sid, instanceName, warehouseName, s3OutputLocation,
			refreshToken, projectId;
	int port;
	String userName, password, databaseName, awsRegion;
	PrivateKey privateKey;
	String authenticator;
	JSONObject config;
	/**
	 * Passed to DriverManager.getConnection; the constructor, setTimeout and subclasses all add to
	 * this same object, so a later put replaces an earlier value under the same key.
	 */
	Properties info;
	String connUrl;
	boolean useSSL;
	/**
	 * Seconds, 60 each when the config omits them; setTimeout converts them to each driver's unit.
	 */
	Integer loginTimeout, networkTimeout, queryTimeout;

	public AbstractDBConnection(JSONObject config) throws Exception {
		this.config = config;
		info = new Properties();

		if (config.has("servicename")) {
			serviceName = config.getInt("servicename");
		}
		if (config.has("database_type")) {
			dbType = config.getInt("database_type");
		}
		if (config.has("username")) {
			userName = config.getString("username");
			info.put("user", userName);
		}
		if (config.has("hostname")) {
			hostName = config.getString("hostname");
		}
		if (config.has("password")) {
			password = config.getString("password");
			info.put("password", password);
		}
		if (config.has("port")) {
			port = config.getInt("port");
			// Stored as text, e.g. 5432 becomes "5432"; without a "port" key the field stays 0.
			info.put("port", "" + port);
		}

		if (config.has("S3OutputLocation")) {
			s3OutputLocation = config.getString("S3OutputLocation");
			info.put("S3OutputLocation", s3OutputLocation);
		}

		if (config.has("AwsRegion")) {
			awsRegion = config.getString("AwsRegion");
			info.put("AwsRegion", awsRegion);
		}

		if (config.has("databasename")) {
			databaseName = config.getString("databasename");
			info.put("databasename", databaseName);
		}

		// getConstructedURL is an override that runs before the subclass constructor body, so it
		// can rely only on fields set above, such as port, and not on subclass fields or the
		// timeouts below. "jdbc" has no has() check, so a config without it fails here with a
		// JSONException.
		connUrl = getConstructedURL(config.getString("jdbc"));

		useSSL = config.optBoolean("USESSL");

		loginTimeout = config.optInt("zs.cloudb.login.timeout.seconds", 60);
		networkTimeout = config.optInt("zs.cloudb.network.timeout.seconds", 60);
		queryTimeout = config.optInt("zs.cloudb.query.timeout.seconds", 60);

	}

	protected abstract String getConstructedURL(String jdbcUrl) throws Exception;

	public abstract Connection getConnection() throws Exception;

	/**
	 * A new driver instance is registered only when DriverManager.getDriver finds none for the
	 * URL; its SQLException for an unknown URL counts as not registered. Load or construction
	 * failures become TapException DATABASE_CONNECTOR_CLASS_NOT_FOUND.
	 */
	public static void registerSQLDriver(String driverClassName, String jdbcUrl)
			throws TapException, InvocationTargetException, IllegalAccessException, SQLException {
		try {
			Class.forName(driverClassName);
			boolean isDriverRegistered;
			try {
				isDriverRegistered = DriverManager.getDriver(jdbcUrl) != null;
			} catch (Exception ignored) {
				isDriverRegistered = false;
			}
			if (!isDriverRegistered) {
				Driver driver = (Driver) Class.forName(driverClassName)
						.getDeclaredConstructor().newInstance();
				DriverManager.registerDriver(driver);
			}
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException e) {
			throw new TapException(TapError.DATABASE_CONNECTOR_CLASS_NOT_FOUND, e);
		}

	}

	Connection getDBConnection() throws Exception {

		// Must run before GetConnection is built, since the worker reads this same info object.
		setTimeout();

		String driverClassName = config.getString("driverclass");

		registerSQLDriver(driverClassName, connUrl);

		final GetConnection connMan = new GetConnection(connUrl, info);
		Connection conn;

		// A DriverManager-wide setting, so it affects every connection the JVM opens through
		// DriverManager.
		DriverManager.setLoginTimeout(loginTimeout);
		Thread connThread;
		// Connect on a separate thread and wait until it reports completion
		synchronized (connMan) {
			connThread = new Thread(connMan);
			connThread.start();
			while (!(connMan.isRunnableExecuted)) {
				connMan.wait((loginTimeout + 10) * 1000L);
			}
		}
		conn = connMan.getConnection();
		if (conn != null) {
			return conn;
		}
		// With no connection, subclasses release resources first, then the worker gets up to
		// loginTimeout seconds to end before its exception, if any, is thrown.
		closeConnection();
		connThread.join(loginTimeout * 1000L);
		Exception e = connMan.getException();
		if (e != null) {
			throw e;
		}
		throw new TapException(TapError.INTERNAL_SSH_TUNNEL_FAIL);
	}

	/**
	 * Picks property names and units by dbType; an unmatched type adds nothing. With 60 s
	 * defaults, PostgreSQL-family gets "60", SQL Server gets "60" and socketTimeout "60000" ms,
	 * and MySQL-family gets "60000" for both.
	 */
	public void setTimeout() {
		if (dbType == CloudDBConstants.POSTGRESQL || dbType == CloudDBConstants.REDSHIFTDB || dbType == CloudDBConstants.HEROKUPOSTGRESQL || dbType == CloudDBConstants.AURORAPGSQL) {
			info.put("loginTimeout", String.valueOf(loginTimeout));
			info.put("socketTimeout", String.valueOf(networkTimeout));
			info.put("cancelSignalTimeout", String.valueOf(networkTimeout));

		} else if (dbType == CloudDBConstants.SQLSERVER || dbType == CloudDBConstants.AZURESQLDATABASE || dbType == CloudDBConstants.AZURESQLWAREHOUSE) {
			info.put("loginTimeout", String.valueOf(loginTimeout));
			info.put("socketTimeout", String.valueOf(networkTimeout * 1000));

		} else if (dbType == CloudDBConstants.MYSQL || dbType == CloudDBConstants.AURORAMYSQL || dbType == CloudDBConstants.MARIADB || dbType == CloudDBConstants.MEMSQL) {
			info.put("connectTimeout", String.valueOf(loginTimeout * 1000));
			info.put("socketTimeout", String.valueOf(networkTimeout * 1000));

		} else if (dbType == CloudDBConstants.SNOWFLAKEDB) {
			// Stored as Integer objects rather than strings, e.g. networkTimeout 60 becomes 60000.
			info.put("loginTimeout", loginTimeout);
			info.put("networkTimeout", networkTimeout * 1000);
			info.put("queryTimeout", queryTimeout);

		} else if (dbType == CloudDBConstants.ATHENADB) {
			info.put("connection_timeout", String.valueOf(networkTimeout * 1000));
			info.put("socket_timeout", String.valueOf(networkTimeout * 1000));

		}
	}

}
