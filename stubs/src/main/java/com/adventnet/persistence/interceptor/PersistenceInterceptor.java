/*
 * Stand-in for the app framework's PersistenceInterceptor (com.adventnet.persistence.interceptor), which can't be had.
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** One link of the interceptor chain around persistence operations. */
public interface PersistenceInterceptor {

	String getInterceptorName();

	void setNextInterceptor(PersistenceInterceptor next);

	void setBeanConfiguration(DataObject beanDO) throws DataAccessException;

	Object process(PersistenceRequest request) throws DataAccessException;

	void cleanup();
}
