/*
 * Cache entry key that folds user id, segment name and caller key into one string and bases
 * getKey, equality and hashing on that string alone.
 */
package com.zoho.cache.fg;

import com.zoho.cache.cg.CacheKey;

public class FGCacheKey extends CacheKey
{
	private String userKey = null;
	private String key = null;
	private String segmentName = null;
	private long userID;
	
	private FGCacheKey()
	{
		super(0, "");
	}
	
	public static FGCacheKey getInstance(long userID, String key, String segmentName)
	{
		FGCacheKey fgKey = new FGCacheKey();
		fgKey.key = key;
		fgKey.segmentName = segmentName;
		fgKey.userID = userID;
		// For user 42, segment s and key k this gives 42_s_k.
		fgKey.userKey = userID+"_"+segmentName+"_"+key;
		return fgKey;
	}
	
	@Override
    public String getKey()
    {
	    return userKey;
    }
	
	@Override
	public String getSegmentName()
	{
		return segmentName;
	}

	@Override
	public int hashCode() 
	{
		return userKey.hashCode();
	}

	@Override
	public boolean equals(Object aThat)
	{
		if(aThat == null)
		{
			return false;
		}
		
		// An exact class match is required, so a plain CacheKey never equals an FGCacheKey, even
		// with the same key text.
		if ( getClass() != aThat.getClass() )
		{
			return false;
		}
		
		return userKey.equals(((FGCacheKey) aThat).getKey());
	}
	
	@Override
	public String toString()
	{
		return "User ID is : " + userID + "  Segment name is: " + segmentName + "  key is: " + key;
	}
}
