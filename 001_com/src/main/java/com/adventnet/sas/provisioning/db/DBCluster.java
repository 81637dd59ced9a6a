/*
 * Builds the persistence rows that describe a database cluster and adds them to the caller's
 * DataObject instead of saving them itself. The cluster type MYSQL, ORACLE or POSTGRES picks a
 * driver triple (URL template, driver class, exception sorter class) and the connection defaults.
 * MySQL values always come from SASInitializer properties, Postgres uses them only when the
 * configured url is a PostgreSQL one, and Oracle uses fixed arrays. The driver row is looked up or
 * created first so its id can go on the DBCluster row. Configuration rows and empty ClusterStats
 * and CpuIoStats rows keyed by the cluster id follow.
 */
package com.adventnet.sas.provisioning.db;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.util.SASPersistenceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBCluster
{
	/**
	 * Order matters: index 0 is the URL, 1 the driver class and 2 the exception sorter class, the
	 * same positions addDBClusterRow passes to checkAndAddDriver.
	 */
	private static final String[] DB_PROP_NAMES={"url","drivername","exceptionsorterclassname"};
	/**
	 * Used as the MAXCONNECTIONS configuration value only when no main data source plug-in exists
	 * to supply a pool size.
	 */
	private static  final String DEFAULT_MAX_DB_CONN = "20";
	
	private static  String [] defaultOracleDriverDetails =
			// url and driver and exception sorter class name
			{ "jdbc:oracle:thin:@$host:$port:$dbName",
			  "oracle.jdbc.driver.OracleDriver",
			  "com.adventnet.sas.grid.db.failover.MysqlExceptionSorter"
			};
	
	private static  String [] defaultPostgresDriverDetails =
		// url and driver and exception sorter class name
		{ "jdbc:postgresql://$host:$port/$dbName?charSet=UNICODE",
		  "org.postgresql.Driver",
		  "com.adventnet.sas.provisioning.db.DBExceptionSorter"
		};

	/**
	 * Layout is port, user name, password, database name; addDBClusterRowWithDetaults reads only
	 * the port (index 0) and the database name (index 3).
	 */
	private static Object[] defaultOracleDetails = { new Integer(1521), "system", "<password>", "sas" };
	private static final Logger LOGGER = Logger.getLogger(DBCluster.class.getName());
	
	private static String[] getConfiguredDriverDetails() throws Exception
	{
		// Sized to three to match DB_PROP_NAMES; a longer name list would overflow this array.
		String[] defaultDriverDetails=new String[3];
		for(int i=0;i<DB_PROP_NAMES.length;i++)
		{
			defaultDriverDetails[i]=SASInitializer.getProp(DB_PROP_NAMES[i]);
		}
		return defaultDriverDetails;
	}

	//getting the values from sasinit
 private static String[] getDefaultMysqlDriverDetails() throws Exception
	{
		 return getConfiguredDriverDetails();
	}

	private static String[] getDefaultPostgresDriverDetails() throws Exception
	{
		String url=SASInitializer.getProp("url");
		if(url.startsWith("jdbc:postgresql:"))
			return getConfiguredDriverDetails();
		else
			return defaultPostgresDriverDetails;
	}

	private static  Object []  getConfiguredDBDetails() throws Exception {
  	
  	// Same four-slot layout as defaultOracleDetails, with an empty password slot; a missing or
  	// non-numeric port property makes the Integer constructor throw NumberFormatException.
  	Object []  mysqlDetails =
  	    { 
  		new Integer(SASInitializer.getProp("port")),
  		SASInitializer.getProp("username"),
  		"",
  		SASInitializer.getProp("dbname") };
  	
  	return mysqlDetails;
  }

//getting the values from sasinit
 private static Object[] getDefaultMysqlDetails() throws Exception
 {
	return getConfiguredDBDetails();
 }

 private static Object[] getDefaultPostgresDetails() throws Exception
 {
	 // Same url test as getDefaultPostgresDriverDetails; otherwise the port comes from
	 // Configuration for the POSTGRES type while the user, password and database name are fixed
	 // values.
	 String url=SASInitializer.getProp("url");
	 if(url.startsWith("jdbc:postgresql:"))
		 return getConfiguredDBDetails();
	 else
	 		  return new Object []{new Integer(Configuration.getDatabasePort("POSTGRES")),"root","","sasdb"};


 }

 /**
  * Type names are matched case-sensitively, so "mysql" reaches the last branch and throws.
  */
 public static String[] getDefaultDriverDetails(String type) throws Exception {

		if(type.equals("MYSQL"))
		{
			return getDefaultMysqlDriverDetails();
		}
		else if(type.equals("ORACLE"))
		{
			return defaultOracleDriverDetails;
		}
		else if(type.equals("POSTGRES"))
		{
			return getDefaultPostgresDriverDetails();
		}
		else
		{
			throw new Exception(" Type " + type + " not supported ");
		}
	}

	/*
	 * This method will check whether the given driver details are already present and if it is present
	 *  it will return the drivers id else it will insert the row and return the id of the newly
	 *   created driver row.
	 */
	public static Object checkAndAddDriver( String url, String driverClassName, String exceptionSorterClass, DataObject dataObject ) throws Exception {
		LOGGER.log(Level.FINER, "Check and add driver called with dataobject : {0} \n url {1} driverClassName {2} exceptionSorterClass {3} ", new Object[]{ dataObject,url,driverClassName,exceptionSorterClass});
		// Existing drivers are found by driver class name alone, so a match returns its id even if
		// its URL or exception sorter differs from the ones passed in.
		DataObject driver = SASPersistenceUtil.getDataObject("DatabaseDrivers","DRIVER", driverClassName);
		Object driverId;
		if(driver.isEmpty()) {
			Row driverRow = createDatabaseDriverRow(url, driverClassName, exceptionSorterClass);
			// The id is read from the new row before it is added, so the caller's DBCluster row
			// can reference the driver within the same DataObject.
			driverId = (driverRow).get("DBDRIVERID");
			dataObject.addRow(driverRow);
		} else {
		driverId = driver.getFirstValue("DatabaseDrivers","DBDRIVERID");
		}
		LOGGER.log(Level.FINER, " Object being returned {0} ", driverId);
		return driverId;
	}
	
	private static Row createDatabaseDriverRow(String url, String driver, String exceptionSorterClass) 
	{
		Row r = new Row("DatabaseDrivers");
		r.set("URL",url);
		r.set("DRIVER",driver);
		r.set("EXCEPTIONSORTERCLASS",exceptionSorterClass);
		return r;
	}
	
	public static void addDBClusterRow(Object clusterId, String type , DataObject dataobject) throws Exception {
		addDBClusterRow(clusterId, type,dataobject,(ClusterDetail)null);
	}
	
	public static void addDBClusterRow(Object clusterId, String type , DataObject dataobject, ClusterDetail detail) throws Exception
	{
		// The driver comes first because its id must be set on the DBCluster row built further
		// down.
		String[] driverDetails = getDefaultDriverDetails(type);
		Object driverId= checkAndAddDriver(driverDetails[0],driverDetails[1],driverDetails[2],dataobject);
				
		// The extra URL property row is added only when the misc details hold a non-empty
		// cluster_specific_prop; a null detail, null misc details or a missing property skips it.
		if(detail!= null && detail.getMiscDetails() != null && !detail.getMiscDetails().getProperty("cluster_specific_prop","").isEmpty()) {
			addClusterSpecificJDBCAddURLProp(detail.getMiscDetails().getProperty("cluster_specific_prop"),clusterId,dataobject);
		}
		addDBClusterRowWithDetaults(clusterId,driverId,type,dataobject);
		addDataspaceDetailsRow(clusterId, dataobject);
	}
	
	private static void addClusterSpecificJDBCAddURLProp( String url, Object clusterId, DataObject dataobject) throws Exception
	{
		LOGGER.log(Level.INFO, "add clusterspecific additonal url prop url {0} \n clusterid {1}", new Object[]{ url,clusterId});
		Row r = new Row("DBClusterConfiguration");
		r.set("CLUSTERID",clusterId);
		r.set("PROPNAME","ADDITIONALCONNECTIONURLPROP");
		r.set("PROPVAL",url);
		dataobject.addRow(r);
	}
	
	private static void addDataspaceDetailsRow (Object clusterId, DataObject dataObject) throws Exception
	{
		Row row = new Row("ClusterStats");
		row.set("DBCLUSTERID",clusterId);
		dataObject.addRow(row);
		Row cpuIoStats = new Row("CpuIoStats");
		cpuIoStats.set("DBCLUSTERID",clusterId);
		dataObject.addRow(cpuIoStats);
	}
	
	private static void createDBClusterRow ( Object clusterId, Object driverId, Integer port, String userName, String passwd, String dbName, DataObject dataObject ) throws Exception
	{
		Row r = new Row ("DBCluster");
		r.set("DBCLUSTERID", clusterId);
		r.set("DBDRIVERID", driverId);
		r.set("PORT", port);
		r.set("USERNAME",userName); 
		// An empty password is stored as is, without encryption; any other value goes through
		// Configuration.encrypt.
		String encrypted_pswd = "".equals(passwd) ? passwd : Configuration.encrypt(passwd);
		r.set("PASSWD", encrypted_pswd );
		r.set("DBNAME",dbName);
		
		Row r1 = new Row ("DBClusterConfiguration");
		r1.set("CLUSTERID", clusterId);
		r1.set("PROPNAME", "MAXCONNECTIONS");
		// With a plug-in whose max size is 50, the DBCluster row gets MAXCONNECTIONS 50 and the
		// configuration row "50". Without a plug-in only the configuration row is set, to "20".
		if (DataSourceHandler.getMainDataSourcePlugIn() != null) {
			int maxSize = DataSourceHandler.getMainDataSourcePlugIn().getMaxSize();
			r.set("MAXCONNECTIONS", new Integer(maxSize));
			r1.set("PROPVAL", String.valueOf(maxSize));
		} else {
			r1.set("PROPVAL", DEFAULT_MAX_DB_CONN);
		}
		dataObject.addRow(r);
		dataObject.addRow(r1);
	}
	
	public static void addDBClusterRowWithDetaults(Object clusterId,Object driverId, String type,DataObject dataobject ) throws Exception
	{
		Object[]  details = null;
		if(type.equals("MYSQL"))
		{
			details = getDefaultMysqlDetails();
		}
		else if(type.equals("ORACLE"))
		{
			details = defaultOracleDetails;
		}
		else if(type.equals("POSTGRES"))
		{
			details = getDefaultPostgresDetails();
		}
		else
		{
			throw new Exception(" Type " + type + " is not defined form DBCluster");
		}
		// User name and password come from SASInitializer for every type, in place of slots 1 and
		// 2 of the details. A null password becomes empty, so createDBClusterRow skips encryption.
		String passwd = SASInitializer.getProp("password");
		String username = SASInitializer.getProp("username");
		if(passwd == null)
		{
			passwd = "";
		}
		
		createDBClusterRow(clusterId, driverId, (Integer)details[ 0 ], username, passwd, (String) details[3], dataobject);
	}
	
	/**
	 * Every DBCluster column comes from the arguments and only the driver row is shared through
	 * checkAndAddDriver; no configuration or stats rows are added here.
	 */
	public static void addDBClusterRow(Object clusterId, String urlTemplate, String userName, String password, String dbName, int port, String driverClassName,
			int maxConnections, String transactionIsolation, String exceptionSorterClassName, int noOfTries, long timeInterval, int weight, boolean dedicated, DataObject dataObject) throws Exception {

		Object driverId = checkAndAddDriver(urlTemplate, driverClassName,exceptionSorterClassName, dataObject);
		
		Row r = new Row("DBCluster");
		r.set("DBCLUSTERID", clusterId);
		r.set("DBDRIVERID", driverId);
		r.set("PORT", new Integer(port));
		r.set("USERNAME", userName);
		r.set("PASSWD", password);
		r.set("DBNAME", dbName);
		r.set("MAXCONNECTIONS", new Integer(maxConnections));
		r.set("TRANSACTIONISOLATION", transactionIsolation);
		r.set("NOOFRETRIES", new Integer(noOfTries));
		r.set("TIMEINTERVAL",new Long(timeInterval));
		r.set("DEDICATED",Boolean.valueOf(dedicated));
		dataObject.addRow(r);
	}

}
