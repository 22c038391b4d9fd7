package com.ralnoro.analytics.mfg.warranty.app.commons;

/**
 * A client-side cache of objects fetched from the mid-tier, keyed by their id.
 */
public interface ICache
{
	/**
	 * @return the object cached under the key, or null
	 */
	public Object get(Object key);

	/**
	 * Caches the value under the key, replacing any previous one.
	 */
	public void put(Object key, Object value);
}
