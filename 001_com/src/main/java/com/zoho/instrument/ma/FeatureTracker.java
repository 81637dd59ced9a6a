/*
 * Records feature usage per request. initialize loads feature definitions from an XML file under
 * the server directory into one shared Parser, and getTrackerConf maps a request path to a
 * TrackerConf, falling back to a shared "Others" conf. A request thread then calls start to put a
 * new TrackerData in its thread-local slot, fills it through includeDefaults and addParam, and
 * calls complete to hand it to TrackerDataStore and empty the slot. Calls made before start on
 * that thread do nothing. Failures in start, includeDefaults, addParam and complete are logged,
 * not thrown, so tracking never breaks the request.
 */
package com.zoho.instrument.ma;

import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class FeatureTracker
{
	private static Logger logger = Logger.getLogger(FeatureTracker.class.getName());
	private static ThreadLocal<TrackerData> ftThreadLocal=new ThreadLocal<TrackerData>();
	private static TrackerConf defaultTrackerConf = new TrackerConf("Others","Others");
	private static Parser parser = new Parser();
	/**
	 * Set to true only when the XML file is found. If the file is absent, tracking stays off.
	 */
	private static boolean canBeEnabled = false;

	public static void initialize() throws Exception
	{
		String path = AppResources.getProperty("server.dir")+"/conf/SAS/mi-feature-tracker.xml";
		try
		{
			File featureXml = new File(path);
			// A missing file is not an error. It just leaves tracking off.
			if(featureXml.exists())
			{
				canBeEnabled = true;
				parser.initialise(path);
			}
		}
		catch( Exception excp )
		{
			logger.log(Level.SEVERE,"Exception while enabling feature tracking", excp);
			// Rethrown after logging so the caller at startup sees the failure.
			throw excp;
		}
	}

	public static boolean isTrackingEnabled()
	{
		return canBeEnabled;
	}

	public static TrackerConf getTrackerConf(String path)
	{
		TrackerConf conf = null;
		try
		{
			conf = parser.getTrackerConf(path);
		}
		catch( Exception excp )
		{
			logger.log(Level.SEVERE,"Exception while gettting trackerconf", excp);
		}

		// A null result or an exception both yield the shared default conf, so callers never
		// receive null.
		if( conf == null)
		{
			conf = defaultTrackerConf;
		}
		return conf;
	}

	public static void start(TrackerConf conf)
	{
		try
		{
			TrackerData oldData = ftThreadLocal.get();
			// Existing data is only logged and then overwritten, so it is dropped without being
			// stored.
			if( oldData != null )
			{
				logger.info("Feature Tracking already started for this thread:"+oldData.getFeatureName());
			}
			// Only the name and path are carried over here. The conf's tracker params are applied
			// later by includeDefaults.
			TrackerData data = new TrackerData(conf.getName(),conf.getPath());
			ftThreadLocal.set(data);
		}
		catch( Exception excp )
		{
			logger.log(Level.SEVERE,"Exception while setting feature tracking threadlocal", excp);
		}
	}

	public static void includeDefaults(TrackerConf conf, HttpServletRequest req)
	{
		try
		{
			TrackerData data = ftThreadLocal.get();
			// Without a prior start on this thread there is nothing to fill, so the request is
			// left untracked.
			if( data == null )
			{
				return;
			}
			Set<Map.Entry<String,TrackerConf.Source>> set = conf.getTrackerParams().entrySet();
			Iterator<Map.Entry<String,TrackerConf.Source>> itr = set.iterator();
			while( itr.hasNext() )
			{
				String key  = null;
				String value  = null;
				Map.Entry<String,TrackerConf.Source> entry = itr.next();
				key = entry.getKey();
				TrackerConf.Source source = entry.getValue();
				// Each configured key is read from the request header of that name for a header
				// source, and from the request parameter of that name for any other source.
				if( source.equals(TrackerConf.Source.header))
				{
					value = req.getHeader(key);
				}else
				{
					value = req.getParameter(key);
				}
				// Absent values are stored as "unknown", so every configured key appears in the
				// data.
				value = value == null ? "unknown": value;
				data.addParam(key,value);
			}
			long userID = SASThreadLocal.getUserId();
			data.setSasID(userID);
		}
		catch( Exception excp )
		{
			logger.log(Level.SEVERE,"Exception while setting feature tracking", excp);
		}
	}

	public static TrackerData getTrackerData()
	{
		return ftThreadLocal.get();
	}

	public static void addParam(String key, String value)
	{
		try
		{
			TrackerData data = ftThreadLocal.get();
			if( data != null )
			{
				data.addParam(key,value);
			}
		}
		catch( Exception excp )
		{
			logger.log(Level.SEVERE,"Exception while adding param in feature tracking", excp);
		}
	}

	public static void complete()
	{
		try
		{
			TrackerData data = ftThreadLocal.get();
			if( data != null )
			{
				TrackerDataStore.addTrackerData(data);
				// Clearing the slot after storing means complete cannot store the same data twice,
				// and a later request on a reused thread starts empty.
				ftThreadLocal.set(null);
			}
		}
		catch( Exception excp )
		{
			logger.log(Level.SEVERE,"Exception while completing feature tracking threadlocal", excp);
		}
	}

	/**
	 * Unlike includeDefaults, this method lets exceptions propagate to the caller.
	 */
	public static void includeSasID(TrackerData data) throws Exception {
		long userID = SASThreadLocal.getUserId();
		data.setSasID(userID);
	}

}
