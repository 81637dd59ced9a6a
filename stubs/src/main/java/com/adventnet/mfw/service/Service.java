/*
 * Stand-in for the app framework's Service (com.adventnet.mfw.service), which can't be had.
 */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

/** A service the framework creates and starts when the server comes up. */
public interface Service {

	void create(DataObject serviceDO) throws Exception;

	void start() throws Exception;

	void stop() throws Exception;

	void destroy() throws Exception;
}
