/*
 * Keeps two HashMaps, key to value and value to key, and changes them together under the object's
 * lock, so each key maps to one value and that value maps back to it.
 */
package com.zoho.scheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one map that looks up in both directions.
 */
public class BidirectionalMap<K, V>
{
	private final Map<K, V> keyToValue = new HashMap<K, V>();
	private final Map<V, K> valueToKey = new HashMap<V, K>();

	public synchronized void put(K key, V value)
	{
		// Putting (a,1) and then (a,2) drops 1 from the reverse map. Putting (b,2) after that
		// drops a, so the older pair on either side is always removed.
		V oldValue = keyToValue.put(key, value);
		if(oldValue != null)
		{
			valueToKey.remove(oldValue);
		}
		K oldKey = valueToKey.put(value, key);
		if(oldKey != null && !oldKey.equals(key))
		{
			keyToValue.remove(oldKey);
		}
	}

	public synchronized V getValue(K key)
	{
		return keyToValue.get(key);
	}

	public synchronized K getKey(V value)
	{
		return valueToKey.get(value);
	}

	@Override
	public synchronized String toString()
	{
		return keyToValue.toString();
	}
}
