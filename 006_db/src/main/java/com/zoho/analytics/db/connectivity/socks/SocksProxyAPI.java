/*
 * Tracks, per thread, which host names should go through the SOCKS proxy; the set is created on
 * the first add and dropped by removeAll.
 */
package com.zoho.analytics.db.connectivity.socks;

import java.util.HashSet;

public class SocksProxyAPI {

	/**
	 * Inheritable, so threads started after hosts are added share the parent's same HashSet object
	 * rather than a copy.
	 */
	private static InheritableThreadLocal<HashSet<String>> useSocksProxy_ForHosts = new InheritableThreadLocal<HashSet<String>>();

	public static boolean canUseSocksProxyForHost(String host) {
		HashSet<String> spH = useSocksProxy_ForHosts.get();
		return spH != null && spH.contains(host);
	}

	public static boolean initializeAndAdd(String host) {
		// Replaces any existing set, dropping earlier hosts; adding to a new empty set always
		// returns true.
		HashSet<String> spH = new HashSet<String>();
		boolean toRet = spH.add(host);
		useSocksProxy_ForHosts.set(spH);
		return toRet;
	}

	public static boolean addHostForUsingSocksProxy(String host) {
		HashSet<String> spH = useSocksProxy_ForHosts.get();
		return (spH != null) ? spH.add(host) : initializeAndAdd(host);
	}

	public static boolean removeHostFromUsingSocksProxyForHost(String host) {
		HashSet<String> spH = useSocksProxy_ForHosts.get();
		return spH != null && spH.remove(host);
	}

	public static void removeAll() {
		HashSet<String> spH = useSocksProxy_ForHosts.get();
		if (spH != null) {
			// Clearing before remove also empties the set seen by child threads that inherited
			// this same object.
			spH.clear();
		}
		useSocksProxy_ForHosts.remove();
	}

}
