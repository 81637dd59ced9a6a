/*
 * Stand-in for the app framework's AccessControl (com.adventnet.mfw.bean), which can't be had.
 */
package com.adventnet.mfw.bean;

/** Decides whether a user may call a bean on another user's space. */
public interface AccessControl {

	boolean isResourceAllowed(Long callerUserId, Long ownerUserId, Object dist, int operation) throws Exception;
}
