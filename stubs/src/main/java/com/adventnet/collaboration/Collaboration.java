/*
 * Stand-in for the app framework's Collaboration (com.adventnet.collaboration), which can't be had.
 */
package com.adventnet.collaboration;

/** Sharing of data spaces between accounts. */
public interface Collaboration {

	void reserveDataSpaceInCluster(String name, Long dbMasterId, String type) throws Exception;

	void unreserveDataSpace(String name) throws Exception;

	boolean dataSpaceExists(String name) throws Exception;
}
