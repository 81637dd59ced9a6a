/*
 * Sets up the main data source for a schema. Initialization adds cluster-specific and secondary
 * data source settings, runs SASInitializer, converts the properties and forces main-pool
 * settings, then initializes the parent pool. It then sets the transaction manager's default
 * timeout and wraps the parent's pool in a SASDataSource, which getDataSource returns.
 */
package com.zoho.cp;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.ds.SASDSUtil;
import com.adventnet.sas.ds.SASDataSource;
import com.adventnet.sas.ds.SASInitializer;
import com.zoho.conf.Configuration;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * This is the Data Source Plug-In which provides individual connections to database. This is called as Main DataSource
 * for each individual schema.
 *
 */
public class MainClusterDSPlugin extends ClusterDSPlugin {

  /**
   * Null until initialize completes, and it is the wrapper rather than the parent's pool.
   */
  private DataSource dataSource;

  @Override
  public void initialize(Properties dbProps) throws Exception {
    dbProps.put("cluster_specific_prop", Configuration.getString("db.clusterspecific.properties", ""));

    dbProps.put("SECONDARYDATASOURCE", Configuration.getString("zcp.seconarydatasource.properties", ""));

    SASInitializer.initialize(dbProps);
    // From here on, settings go to the returned object, which is what super.initialize receives.
    dbProps = SASDSUtil.getConvertedProperties(dbProps);
    dbProps.setProperty("dbflag", "Main");
    dbProps.setProperty("connMaxAgeLimit", "0");
    String maxCachedConnPercentage = Configuration.getString("com.zoho.cp.maxConnectionsToCache");
    if (maxCachedConnPercentage != null) {
      dbProps.setProperty("maxCachedConnsSize", maxCachedConnPercentage);
    }
    super.initialize(dbProps);
    // A TransactionTimeOut system property overrides the persistence configuration default.
    // parseInt throws if the configured value is missing or not numeric.
    int defaultTxnTimeOut = Integer.parseInt(PersistenceInitializer.getConfigurationValue("TransactionTimeOut"));
    int transactionTimeOut = Integer.getInteger("TransactionTimeOut", defaultTxnTimeOut);
    ((TxMgr) TxMgr.getInstance()).setDefaultTxnTimeout(transactionTimeOut);
    String datasource = dbProps.getProperty("datasource", SASDataSource.class.getName());
    // The class named by the datasource property must be a SASDataSource with a public no-argument
    // constructor.
    SASDataSource sasDataSource = (SASDataSource) Class.forName(datasource).newInstance();
    sasDataSource.setMainDataSourcePlugIn(this);
    // super is needed here because this class's own getDataSource returns the wrapper.
    sasDataSource.setMainDataSource(super.getDataSource());
    dataSource = sasDataSource;
  }

  @Override
  public DataSource getDataSource() {
    return dataSource;
  }

}
