/*
 * Stand-in for the cache library's ReadOnlyPreference (com.zoho.cache.core), which can't be had.
 */
package com.zoho.cache.core;

/** Where reads of a master-replica pool go. */
public enum ReadOnlyPreference {
	MASTER, REPLICA, REPLICA_PREFERRED
}
