package com.zoho.cache.fg;

/*
 * Public access to the FGCache factory that lets the caller choose user scoping.
 */
public class FGCacheUtil<V>
{
	/**
	 * Passing false keys the segment under user id 0 instead of the caller's user.
	 */
	public static <V> FGCache<V> getFGCacheInstance(String segmentName, boolean userScoping) throws Exception
	{
		return FGCache.getInstance(segmentName, userScoping);
	}
	
}
