/*
 * Plugs the SAS data source into the default data-source plug-in. initialize demands that the
 * configuration flag named after this class be true, marks the properties as the main DB and
 * stores them in SASInitializer, then passes converted properties to the parent. getDataSource
 * lazily builds one static SASDataSource around the parent's data source. getTxManager wraps the
 * parent's manager in SASTransactionManager.
 */
package com.adventnet.sas.ds;

import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.zoho.conf.Configuration;

import jakarta.transaction.TransactionManager;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * Its used to initialize JDBC connection using SAS.
 */

public class SASDataSourcePlugin extends DefaultDataSourcePlugIn {
	
	private static SASDataSource ds = null;

	@Override
	public DataSource getDataSource() throws Exception {
		if (ds == null) {
			ds = new SASDataSource();
			ds.setMainDataSourcePlugIn(this);
			ds.setMainDataSource(super.getDataSource());
		}

		return ds;
	}

	@Override
	public void initialize(Properties p) throws Exception {
		if (!Configuration.getBoolean(SASDataSourcePlugin.class.getName())) {
			throw new  Exception("Old Connection pool is disabled.Please move to new connection pool.");
		}
		p.setProperty(SASInitializer.DBFLAG, SASInitializer.DBMAIN);
		SASInitializer.initialize(p);
		//Converting the SAS specific properties with the properties that are used in DefaultDataSourcePlugIn
		super.initialize(SASDSUtil.getConvertedProperties(p));
	}
	
	@Override
	public TransactionManager getTxManager() throws Exception
    {
		TransactionManager txm=super.getTxManager();
		return new SASTransactionManager(txm);	
		
    }

}
