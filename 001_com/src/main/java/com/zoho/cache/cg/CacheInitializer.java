/*
 * Loads each module's cache-conf.xml, listed through conf/module.xml, and registers one CacheConf
 * per cache element, then starts the shared cleanup and metrics timer and installs the cache
 * wrappers and the SASCachePlugin implementation. For each file, load first calls iterateNodes,
 * which collects the attribute maps into namedNodemaps and creates custom handler instances. load
 * then resolves each segment's policy, granularity and limits from those maps. The handler map is
 * kept across files, but namedNodemaps is cleared for each file. Any validation exception in load
 * propagates out of initialize before the timers or wrappers are set up.
 */
package com.zoho.cache.cg;

import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.ds.query.util.SASCachePlugin;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sas.common.DTDEntityResolver;
import com.zoho.cache.cg.CacheConf.Granularity;
import com.zoho.cache.cg.CacheConf.InvalidationPolicy;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * This is the bootstrap class for the cache framework.
 * All the required initializations like parsing cache-conf.xml, registering
 * SASCachePlugin etc are done for the framework in this class
 * */
public class CacheInitializer{
	
	 private static final Logger LOGGER = Logger.getLogger(CacheInitializer.class.getName());
	 /**
	  * Minimum invalidation-frequency, in seconds, that load accepts for a segment with the db
	  * policy; it is 60 when the setting is absent.
	  */
	 private static final Integer DEFAULT_DB_INVALIDATION_FREQ = Configuration.getInteger("com.zoho.cache.cg.dbInvalidationTime", 60); 
	 /**
	  * When true, load turns a coarse-grained redis policy into redis_db.
	  */
	 private static final Boolean ENABLE_REDIS_DB = Configuration.getBoolean("cache.redisdb.enable", "true");
	 /**
	  * Attribute maps of the cache elements of the file being loaded; load clears it before each
	  * file, so it holds one file's segments at a time.
	  */
	 private static List<NamedNodeMap> namedNodemaps = new ArrayList<>();
	 /**
	  * One handler instance per class name, shared by all files; a null value marks a class whose
	  * instantiation failed, so it is not retried and segments using it fall back to their
	  * configured policy.
	  */
	 private static Map<String, CacheInvalidationPolicyHandler> customClassNameVsImplObject=new HashMap<>();
	 
	public static void initialize() throws Exception {
	    String serverHome = Configuration.getString("app.home");
		//Iterating over all conf files to get the cache section of that module
		String fileName = serverHome + "/conf/module.xml";
		// The MODULENAME values of the Module rows decide which conf/<module>/cache-conf.xml files
		// are read, in iterator order.
		DataObject module = Xml2DoConverter.transform(fileName);
		Iterator it = module.get("Module", "MODULENAME");
		while (it.hasNext()) {
			String moduleName = (String) it.next();
			String confFile = serverHome + "/conf/" + moduleName + "/cache-conf.xml";
			File file = new File(confFile);
			if (!file.exists()) {
			    continue;
			}
			load(file);
		}
		Timer timer = new Timer("GlobalCacheCleanUp");
		timer.scheduleAtFixedRate(new TimerTask() {
		    @Override
		    public void run() {
		    	// A Timer's thread stops for good once a task throws, which would also end the
		    	// MetricSender scheduled on the same timer below.
		    	try {
		    		GlobalCache.cleanAndPrintMetrics();
		    	}catch(Throwable th) {
		    		// Exception handled in order to keep the cache clean up thread alive
		    		LOGGER.log(Level.INFO,"Exception while cleaning least used cache data",th);
		    	}
		    }
		 }, 1000, CacheConf.getCleanUpThreadInterval());
		// Shares the cleanup timer's thread and runs every 60000 ms after a 1-second delay, with
		// fixed-delay scheduling unlike the fixed-rate cleanup.
		timer.schedule(new MetricSender(), 1000, 1*60*1000);
		try {
			// The class name comes from the key
			// "com.zoho.cache.cg.CacheInitializer.db-wrapper-class" and defaults to RedisWrapper.
			String className = Configuration.getString(CacheInitializer.class.getName()+".db-wrapper-class",RedisWrapper.class.getName());
			CGCacheWrapper wrapper = (CGCacheWrapper) Class.forName(className).newInstance();
			// The wrapper is assigned before initialize runs, so only
			// CacheDBNotConfiguredException replaces it with a plain CGCacheWrapper; any other
			// exception is just logged and startup continues.
			CacheHandler.redisWrapper = wrapper;
			wrapper.initialize();
			LOGGER.info("SAScacheplugin initialized");
		}catch (CacheDBNotConfiguredException ex) {
			LOGGER.info("Redis not configured in system");
			CacheHandler.redisWrapper = new CGCacheWrapper();
			CacheHandler.redisWrapper.initialize();
		}
		catch (Exception ex) {
		    LOGGER.log(Level.SEVERE, "Unable to initialize redis...", ex);
		}
		CacheHandler.dbCacheWrapper = new DBCacheWrapper();
		SASCachePlugin.setSASCachePluginImpl(new SASCachePluginImpl());
		LOGGER.info("SAScacheplugin initialized");
	}

	private static void iterateNodes(NodeList cacheProps) {
		for(int i = 0;i<cacheProps.getLength();i++) {
			Node node = cacheProps.item(i);
			NamedNodeMap attributes = node.getAttributes();
			namedNodemaps.add(attributes);
			// The literal string "null" is treated the same as having no handler class.
			String handlerClassName = attributes.getNamedItem("handler-class").getNodeValue();
			if(handlerClassName!=null && !"null".equals(handlerClassName)) {
				try {
					// containsKey rather than get, so a class already stored as null after a
					// failure is not instantiated again.
					if(!customClassNameVsImplObject.containsKey(handlerClassName)) {
						customClassNameVsImplObject.put(handlerClassName,(CacheInvalidationPolicyHandler) Class.forName(handlerClassName).newInstance());
					}
					LOGGER.log(Level.INFO,"{0} instantiated",handlerClassName);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,"Exception while initialising {0} class. "
							+ "Unable to initialise custom caching for segments with this class name; "
							+ "going to fallback to the configured policy.",handlerClassName);
					customClassNameVsImplObject.put(handlerClassName, null);
				}	
			}			
		}
	}
	
	/**
	 * Parses one file against the cache-conf DTD, then builds and registers a CacheConf for each
	 * cache element, checking policy and limits. The first invalid segment throws and stops the
	 * loading of later segments and files.
	 */
	private static void load(File fileName) throws Exception {

		InputStream is = null;
		String dtdFile = Configuration.getString("app.home") + "/conf/SAS/cache-conf.dtd";
		LOGGER.log(Level.INFO, "Loading file : " + fileName);
		try {
			DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
			// Validation uses conf/SAS/cache-conf.dtd through DTDEntityResolver, with parse errors
			// going to MetaDataErrorHandler.
			documentbuilderfactory.setValidating(true);
			DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
			documentbuilder.setErrorHandler(new MetaDataErrorHandler());
			documentbuilder.setEntityResolver(new DTDEntityResolver(dtdFile));
			is = new FileInputStream(fileName);
			Document document = documentbuilder.parse(is);
			NodeList cacheProps = document.getElementsByTagName("cache");
			namedNodemaps.clear();
			iterateNodes(cacheProps);
			for(NamedNodeMap attributes: namedNodemaps) {
				String name =  attributes.getNamedItem("name").getNodeValue();
				int size = validateAndGetInt(attributes, "size");
				// With custom allowed, custom="true" wins over the invalidation-policy attribute.
				CacheConf.InvalidationPolicy invalidation_policy = getInvalidationPolicy(attributes, true);
				CacheConf.Granularity granularity = getGranularity(attributes);
				boolean isFineGrainedCache = granularity.equals(CacheConf.Granularity.finegrained);
				CacheInvalidationPolicyHandler customHandler = null;
				if(invalidation_policy.equals(InvalidationPolicy.custom)) {
					customHandler  = getCacheInvalidationPolicyHandler(attributes,name);
					if(customHandler == null) {
						// Example: custom="true", invalidation-policy="redis", coarse-grained,
						// handler failed gives redis here, which the step below turns into
						// redis_db when ENABLE_REDIS_DB is true.
						invalidation_policy = getInvalidationPolicy(attributes, false); // to get original configured value excluding custom
					}
				}
				// Runs after the custom fallback, so a fallen-back redis policy is converted too.
				if(ENABLE_REDIS_DB) {
					// redis db caching applies to segments which are not fine grained and which have redis invalidation policy
					if(invalidation_policy.equals(InvalidationPolicy.redis) && !isFineGrainedCache) {
						// converting redis policy to redis_db policy
						invalidation_policy = InvalidationPolicy.redis_db;
					}
				}
				if(invalidation_policy.equals(InvalidationPolicy.redis_db)) {
					if(isFineGrainedCache) {
						throw new Exception("Segment "+name+" has invalidation policy "+invalidation_policy+" and granularity : "+granularity+". Fine-grained caching for "+invalidation_policy+" is not supported.");
					}
					// Only redis_db segment names are limited to 150 characters.
					if(name.length() > 150) {
						throw new Exception("Cache name -  "+name+" : Length exceeds 150 characters. Please have a shorter name.");
					}
				}
				int invalidation_freq = validateAndGetInt(attributes,"invalidation-frequency");
				if(invalidation_policy.equals(InvalidationPolicy.db)) {
					// Example: invalidation-frequency 30 with the default of 60 throws and aborts
					// initialize.
					if(invalidation_freq< DEFAULT_DB_INVALIDATION_FREQ) {
						throw new Exception("Segment "+name+"  has an invalidation frequency of "+invalidation_freq+"s which is lesser than the recommended value ("+DEFAULT_DB_INVALIDATION_FREQ+"s)."
							+ " Please increase the invalidation frequency");
					}
				}
				CacheConf conf = new CacheConf(name, size, invalidation_freq, invalidation_policy, granularity, customHandler);
				CacheConf.registerConf(conf);
				LOGGER.log(Level.INFO, " Registered cache-conf " + conf);
			}
		} finally {
			// A failure to close is only logged, so it does not hide an exception thrown by the
			// parse.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception excp) {
				LOGGER.log(Level.INFO, "Exception while closing file input stream after loading cache-conf xml : " + excp);
			}
		}
	}

	/**
	 * Returns the instance stored by iterateNodes, or null when the class name is missing or
	 * "null" or the instantiation failed; each null case is logged for the segment.
	 */
	private static CacheInvalidationPolicyHandler getCacheInvalidationPolicyHandler(NamedNodeMap attributes,String segmentName) {
		CacheInvalidationPolicyHandler handler = null;
		String handlerClassName = attributes.getNamedItem("handler-class").getNodeValue();
		if(handlerClassName!=null && !"null".equals(handlerClassName)) {
			handler = customClassNameVsImplObject.get(handlerClassName);
			if(handler == null) {
				LOGGER.log(Level.SEVERE,"Exception while initialising {0} class. "
						+ "Unable to initialise custom caching for segment {1} ; "
						+ "going to fallback to the configured policy.",new Object[] {handlerClassName,segmentName});
			}
		}
		else {
			LOGGER.log(Level.SEVERE,"Custom class name not configured. "
					+ "Unable to initialise custom caching caching for segment {0} ; "
					+ "going to fallback to the configured policy.",segmentName);
		}
		return handler;
	}

	/**
	 * Maps attributes to a policy. Fine-grained gives fg_redis, fg_timed_expiry or, for any other
	 * value, fg_static. Coarse-grained accepts none, redis, timed-expiry, redis-db and db, and
	 * throws IllegalArgumentException for anything else.
	 */
	private static InvalidationPolicy getInvalidationPolicy(NamedNodeMap attributes,boolean allowCustomPolicy) throws Exception {
		String policy = attributes.getNamedItem("invalidation-policy").getNodeValue();
		String granularity = attributes.getNamedItem("granularity").getNodeValue();
		// Boolean.valueOf is true only for "true" in any case; any other value means not custom.
		Boolean isCustomPolicy = Boolean.valueOf(attributes.getNamedItem("custom").getNodeValue());
		if(allowCustomPolicy && isCustomPolicy) {
			return InvalidationPolicy.custom;
		}
		if(granularity.equals("fine-grained")) {
			if(policy.equals("redis")) {
				return InvalidationPolicy.fg_redis;
			}
			else if(policy.equals("timed-expiry")) {
			    return InvalidationPolicy.fg_timed_expiry;
			}
			else {
				// any other policy configured for fine-grained, with or without handler class, falls back to static
				return InvalidationPolicy.fg_static;
			}
		}
    	if(policy.equals("none")) {
			return InvalidationPolicy.none;    		
    	}
    	else if(policy.equals("redis")) {
    		return InvalidationPolicy.redis;
    	}
    	else if(policy.equals("timed-expiry")) {
    		return InvalidationPolicy.timed_expiry;
    	}
    	else if("redis-db".equals(policy)) {
    		return InvalidationPolicy.redis_db;
    	}
    	else if("db".equals(policy)) {
    		return InvalidationPolicy.db;
    	}
    	throw new IllegalArgumentException("Invalid invalidation-policy configured in cache-conf.xml");
	}

	/**
	 * Zero is allowed. A negative value or a non-number such as "10s" ends in the catch, which
	 * rethrows as an Exception carrying the same message.
	 */
	private static int validateAndGetInt(NamedNodeMap attributes,String attName) throws Exception {
		String msg = "Invalid "+attName+" configured in cache-conf.xml";
		String value = attributes.getNamedItem(attName).getNodeValue();
		int intVal =0;
		try {
			intVal = Integer.parseInt(value);
			if(intVal < 0) {
    			throw new Exception(msg);
    		}
			return intVal;
		}
		catch(Exception excp) {
			LOGGER.log(Level.INFO, "Invalid "+attName+" configured in cache-conf.xml");
			throw new Exception(msg,excp);
		}
		
	}

	/**
	 * Any value other than "fine-grained" is treated as coarse-grained.
	 */
	private static Granularity getGranularity(NamedNodeMap attributes) {
		String value = attributes.getNamedItem("granularity").getNodeValue();
		if(value.equals("fine-grained")) {
				return Granularity.finegrained;
		}
		return Granularity.coarsegrained;
	}

}
