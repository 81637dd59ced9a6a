/*
 * Identifies one user's cache segment. Equality and hashing use userID and segmentName, so
 * instances work as map keys. getKey builds its string form once and reuses it, e.g. userID 42 and
 * segment "orders" give "42_orders".
 */
package com.zoho.cache.cg;

import java.util.Objects;

public class CacheKey {
	public CacheKey(long userID2, String segmentName2) {
	    this.userID = userID2;
		this.segmentName = segmentName2;
    }

	private long userID;
	private String segmentName;
	private String key;
	
	public String getKey() {
		key = key==null?userID+"_"+segmentName:key;
		return key;
	}

	public long getUserID() {
		return userID;
	}

	public String getSegmentName() {
		return segmentName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(userID,segmentName);
	}
	@Override
	public boolean equals(Object obj) {
		if(obj==null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CacheKey other = (CacheKey) obj;
		return userID==other.getUserID() && segmentName.equals(other.getSegmentName());
	}
	@Override
	public String toString() {
		return "CacheKey [userID=" + userID + ", segmentName=" + segmentName + "]";
	}
}
