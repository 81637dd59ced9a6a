package com.adventnet.sas.util;

import com.adventnet.sas.ds.QueryProvider;

/**
 * The tag (load status) an app server runs with: 0 requests only, 1 requests and schedules,
 * 2 schedules only, 100 and above custom tags.
 */
public class TagUtil {

	public static String getValue(Long serverID) throws Exception {
		return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.TagUtil.GetLoadStatus", serverID), 1);
	}
}
