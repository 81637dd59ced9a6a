package com.zoho.cache.cg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A map that keeps at most maxSize entries: when a put goes over, the evictionPct percent least
 * recently used entries are dropped. Entries unused for longer than a given time can be removed
 * with removeIdleEntries. Each value is held in a ValueWrap with its access and version data.
 */
public class LRUMap<K, V> {

	private final int maxSize;
	private final int evictionPct;
	private final long idleMillis;
	private final ConcurrentHashMap<K, ValueWrap<K, V>> map = new ConcurrentHashMap<>();

	public LRUMap(int maxSize, int evictionPct, long idleTime, TimeUnit unit) {
		this.maxSize = maxSize;
		this.evictionPct = evictionPct;
		this.idleMillis = unit.toMillis(idleTime);
	}

	public V get(K key) {
		ValueWrap<K, V> wrap = getWrap(key);
		return wrap == null ? null : wrap.value;
	}

	public ValueWrap<K, V> getWrap(K key) {
		ValueWrap<K, V> wrap = map.get(key);
		if (wrap != null) {
			wrap.accessTime = System.currentTimeMillis();
		}
		return wrap;
	}

	public ValueWrap<K, V> put(K key, V value) {
		ValueWrap<K, V> wrap = new ValueWrap<>(key, value);
		map.put(key, wrap);
		if (map.size() > maxSize) {
			evict(Math.max(1, (int) ((long) maxSize * evictionPct / 100)));
		}
		return wrap;
	}

	public V remove(K key) {
		ValueWrap<K, V> wrap = map.remove(key);
		return wrap == null ? null : wrap.value;
	}

	public int size() {
		return map.size();
	}

	public Map<K, ValueWrap<K, V>> getMap() {
		return map;
	}

	/** Removes the entries not used within the last idleTime; returns how many. */
	public int removeIdleEntries(long idleTime, TimeUnit unit) {
		return removeIdleEntries(idleTime, unit, true);
	}

	/**
	 * As above; unless force is set, a map holding fewer entries than its eviction batch is
	 * left alone, and entries younger than the map's own idle time are kept.
	 */
	public int removeIdleEntries(long idleTime, TimeUnit unit, boolean force) {
		if (!force && map.size() < Math.max(1, (long) maxSize * evictionPct / 100)) {
			return 0;
		}
		long limit = System.currentTimeMillis() - (force ? unit.toMillis(idleTime) : Math.max(unit.toMillis(idleTime), idleMillis));
		int removed = 0;
		for (ValueWrap<K, V> wrap : map.values()) {
			if (wrap.accessTime < limit && map.remove(wrap.key, wrap)) {
				removed++;
			}
		}
		return removed;
	}

	private synchronized void evict(int count) {
		List<ValueWrap<K, V>> wraps = new ArrayList<>(map.values());
		wraps.sort(Comparator.comparingLong(w -> w.accessTime));
		for (int i = 0; i < count && i < wraps.size(); i++) {
			map.remove(wraps.get(i).key, wraps.get(i));
		}
	}

	public static class ValueWrap<K, V> {
		public final K key;
		public final V value;
		private final long createdTime = System.currentTimeMillis();
		private volatile long accessTime = createdTime;
		private volatile long previousCheckTime = createdTime;
		private volatile long cacheVersion;

		ValueWrap(K key, V value) {
			this.key = key;
			this.value = value;
		}

		public long getCreatedTime() {
			return createdTime;
		}

		public long getAccessTime() {
			return accessTime;
		}

		public long getPreviousCheckTime() {
			return previousCheckTime;
		}

		public void setPreviousCheckTime(long time) {
			this.previousCheckTime = time;
		}

		public long getCacheVersion() {
			return cacheVersion;
		}

		public void setCacheVersion(long cacheVersion) {
			this.cacheVersion = cacheVersion;
		}
	}
}
