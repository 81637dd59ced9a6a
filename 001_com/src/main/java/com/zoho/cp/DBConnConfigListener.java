/*
 * Applies reloaded values for pool maximum size and cached connection count to the data source
 * plug-ins; any other key is ignored.
 */
package com.zoho.cp;

import com.adventnet.sas.ds.DataSourceHandler;
import com.zoho.conf.ConfigurationListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnConfigListener implements ConfigurationListener
{
	private static final Logger LOGGER = Logger
			.getLogger(DBConnConfigListener.class.getName());
	public static final String APPGRP_DB_MAX_SIZE_PROP = "appgroup.db.maxsize";
	public static final String MAX_CACHED_CONNECTIONS_PROP = "com.zoho.cp.maxConnectionsToCache";

	public void valueChanged(String key, String reloadedValue)
	{
		switch(key)
		{
		case APPGRP_DB_MAX_SIZE_PROP:
		{
			// A non-numeric value or a failed refresh is only logged at INFO and never rethrown to
			// the configuration caller.
			try
			{
				int maxSizeFromProperty = Integer
						.parseInt(reloadedValue);

				// Uses the same floor as pool creation, so a reloaded 10 becomes 15.
				int maxSize = maxSizeFromProperty > 15
						? maxSizeFromProperty
						: 15;

				DataSourceHandler.refreshMaxConnectionCount(maxSize, null);
			}
			catch (Exception exc)
			{
				LOGGER.log(Level.INFO,
						"Exception while updating max connections", exc);
			}
			break;
		}
		case MAX_CACHED_CONNECTIONS_PROP:
		{
			try
			{
				// Passed on unchanged, with no floor, unlike the maximum size.
				DataSourceHandler.refreshMaxCachedConnectionsCountForMainPlugin(
						Integer.parseInt(reloadedValue), null);
			}
			catch (Exception exc)
			{
				LOGGER.log(Level.INFO,
						"Exception while updating max cached connections", exc);
			}

			break;
		}
		}
	}

}
