package com.adventnet.sas.provisioning;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.util.DBUtil;

/**
 * Whether and how a failed node or app server is to be replaced (GridReplacementPref and the
 * account's SHOULDREPLACE flag).
 */
public class ReplacementPreference {

	private static final String PREFIX = "com.adventnet.sas.provisioning.ReplacementPreference.";

	/** Status of the node that runs app server serverID (1 running, 2 being replaced). */
	public static void setReplacementStatus(Long serverID, Integer status) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(PREFIX + "SetStatusForServer", serverID, status));
	}

	public static void setReplacementStatus(String address, String userName, Integer status) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(PREFIX + "SetStatusForAccount", address, userName, status));
	}

	public static void changeReprovisioningStatus(Long accID, Boolean shouldReplace) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(PREFIX + "SetShouldReplaceForAccount", accID, shouldReplace));
	}

	public static void changeReprovisioningStatus(String address, Boolean shouldReplace) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(PREFIX + "SetShouldReplaceForNode", address, shouldReplace));
	}

	public static void setReplaceWithToNull(String failedIP) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(PREFIX + "ClearReplaceWith", failedIP));
	}
}
