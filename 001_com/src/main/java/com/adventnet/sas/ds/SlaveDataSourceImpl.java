/*
 * Hands out connections for read queries through RelationalAPI. When the readonlyslave property is
 * "true" and production is on, it first marks the request in ROPersistenceThreadLocal as read-only
 * and records whether to fall back to the master. initialize must run first, because it reads the
 * redirectToMasterOnSlaveFailure bean property, which defaults to true. The thread-local flags are
 * cleared in finally, so they affect only the connection lookup itself.
 */
package com.adventnet.sas.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.Initializable;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SlaveDataSource;
import com.adventnet.sas.cache.ROPersistenceThreadLocal;
import com.zoho.conf.Configuration;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Properties;

public class SlaveDataSourceImpl implements Initializable, SlaveDataSource
{
	private Properties beanProps=new Properties();
	private boolean redirectToMasterOnSlaveFailure = true;

	public void initialize(DataObject beanDO) throws Exception 
	{
		// Each BeanProperties row becomes a property; a later row with the same PROPERTY name
		// overwrites an earlier one.
		Iterator iterator=beanDO.getRows("BeanProperties", (Criteria) null);
		while(iterator.hasNext())
		{
			Row row=(Row)iterator.next();
			beanProps.setProperty(row.get("PROPERTY").toString(),row.get("VALUE").toString());
			// Re-checked after each row, so the final flag reflects the last value read; any text
			// other than "true", ignoring case, turns redirection off.
			Object redirectValue = beanProps.get("redirectToMasterOnSlaveFailure");
			if(redirectValue != null)
			{
				redirectToMasterOnSlaveFailure = Boolean.parseBoolean(redirectValue.toString());
			}
		}
	}
	
	@Override
	public Connection getConnection() throws Exception
	{
		try
		{
			if(SASInitializer.getProp("readonlyslave").equals("true") && Configuration.getBoolean("production"))
			{
				// With fallback disabled, a failed slave health check for this thread's DB master
				// stops the request here instead of handing out a connection.
				if(redirectToMasterOnSlaveFailure == false)
				{
					Long dbMasterId = SASThreadLocal.getDBMasterId();
					if(!DataSourceHandler.isSlaveQueryAllowed(dbMasterId))
					{
						throw new DataAccessException("Error : Slave health check failed..getConnection() from Slave failed .. since redirectToMasterOnSlaveFailure set as false..");
					}
				}
				// Set before the connection is requested, so RelationalAPI's lookup on this thread
				// can see the read-only and redirect flags.
				ROPersistenceThreadLocal.setRequestAsReadOnlyPersistence(true);
				ROPersistenceThreadLocal.setShouldRedirectToMaster(redirectToMasterOnSlaveFailure);
			}
			return RelationalAPI.getInstance().getConnection();
		}
		finally
		{
			// Also runs when an exception is thrown, so the flags never leak into later work on
			// this thread.
			ROPersistenceThreadLocal.clearThreadLocal();
		}
	}
}
