/*
 * Sits in a persistence interceptor chain and caches query results per cache segment. A retrieve
 * request is answered from CGCache when the result is present. Otherwise the request goes to the
 * next interceptor, and the result is made immutable and stored. Write requests are forwarded
 * first and then invalidate the whole segment. A request property can pick another segment or
 * bypass caching, and setBeanConfiguration and setNextInterceptor must supply the default segment
 * and the next link before process is called.
 */
package com.zoho.cache.cg;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import com.zoho.conf.Configuration;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CGCacheInterceptor implements PersistenceInterceptor {
	/**
	 * Set from the bean's cache-name property; stays null if that property is missing.
	 */
	private String defaultSegmentName;

	private PersistenceInterceptor next;

	public static final String ENABLE_CACHE = "EnableCache";
	public static final String SEGMENT_NAME = "SegmentName";

	private static final Logger LOGGER = Logger.getLogger(CGCacheInterceptor.class.getName());

	@Override
	public Object process(PersistenceRequest req) throws DataAccessException {
		try {
			String segmentName = defaultSegmentName;
			Map<String, Object> reqProperty = req.getRequestProperty();
			if (reqProperty != null) {
				// Only an explicit Boolean.FALSE skips the cache; a missing value or the string
				// "false" does not.
				if (Boolean.FALSE.equals(reqProperty.get(CGCacheInterceptor.ENABLE_CACHE))) {
					return next.process(req);
				}

				if (reqProperty.get(SEGMENT_NAME) != null) {
					segmentName = (String) reqProperty.get(CGCacheInterceptor.SEGMENT_NAME);
				}
			}
			switch (req.getOperationType()) {
			// write operations
			case 600:
			case 601:
			// Invalidation follows the forwarded call, so it runs only if the write did not throw.
			case 602: {
				
				Object obj = next.process(req);
				CGCache.getInstance(segmentName).invalidate();
				return obj;
			}
			// retrieve
			case 603: {
				SelectQuery sq = ((RetrievePersistenceRequest) req).getQuery();
				// The SelectQuery itself is the cache key.
				DataObject dObj = (DataObject) CGCache.getInstance(segmentName).get(sq);
				CacheLogger.debug(LOGGER, "Cache returned {0}", dObj);

				if (dObj == null) {
					WritableDataObject wDO = (WritableDataObject) next.process(req);
					// Defaults to true when the property is unset.
					boolean clearOperations = Configuration.getBoolean("cache.clearOperations", "true");
					if (clearOperations) {
						wDO.clearOperations(true);
					}
					// The object is made immutable before caching because the same instance is
					// handed to every later caller of this query.
					wDO.makeImmutable();
					CacheLogger.debug(LOGGER, "Returned from db {0}", wDO);
					CGCache.getInstance(segmentName).put(sq, wDO);
					return wDO;
				}
				return dObj;
			}
			// terminal
			case 604: {
				LOGGER.info("TERMINAL called..... ");
				break;
			}
			}
			// Terminal and unlisted operation types pass through without touching the cache.
			return next.process(req);
		} catch (DataAccessException excp) {
			LOGGER.log(Level.INFO, "", excp);
			throw excp;
		} catch (Exception excp) {
			LOGGER.log(Level.INFO, "", excp);
			// Other exceptions are logged and wrapped, so callers see only DataAccessException.
			throw new DataAccessException(excp);
		}
	}

	public void setBeanConfiguration(DataObject beanDO) throws DataAccessException {
		Object value = beanDO.getValue(
				"BeanProperties",
				"VALUE",
				new Criteria(Column.getColumn("BeanProperties", "PROPERTY"),
						"cache-name", QueryConstants.EQUAL));
		if (value != null) {
			defaultSegmentName = value.toString();
			// Configuration fails at once if the named segment was not registered through
			// CacheConf beforehand.
			if (!CacheConf.isSegmentRegistered(defaultSegmentName)) {
				throw new DataAccessException("Segment " + defaultSegmentName
						+ " is not configured in cache-conf.xml");
			}
		} else {
			CacheLogger.debug(LOGGER, "Segment is not configured in bean.xml. Dobj : {0}", beanDO);
		}
	}

	public void setNextInterceptor(PersistenceInterceptor next) {
		this.next = next;
	}

	public void cleanup() {
	}

	public String getInterceptorName() {

		return "sas-cache-interceptor";
	}
}
