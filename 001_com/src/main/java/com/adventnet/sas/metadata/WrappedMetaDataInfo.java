package com.adventnet.sas.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataInfo;

/**
 * A space's cached metadata with the version it was cached at and the time it was last
 * compared with the version in Redis.
 */
class WrappedMetaDataInfo {

	final MetaDataInfo mdi;
	private volatile long cacheVersion;
	private volatile long previousCheckTime = System.currentTimeMillis();

	WrappedMetaDataInfo(MetaDataInfo mdi) {
		this.mdi = mdi;
	}

	long getCacheVersion() {
		return cacheVersion;
	}

	void setCacheVersion(long cacheVersion) {
		this.cacheVersion = cacheVersion;
	}

	synchronized void incCacheVersion() {
		cacheVersion++;
	}

	long getPreviousCheckTime() {
		return previousCheckTime;
	}

	void setPreviousCheckTime(long previousCheckTime) {
		this.previousCheckTime = previousCheckTime;
	}
}
