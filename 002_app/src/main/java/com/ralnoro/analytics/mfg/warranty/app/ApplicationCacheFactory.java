/*
 * Keeps one ICache for the whole class: the instance is made when the class loads, and getCache
 * always returns the same anonymous cache, whose get and put lock on that cache object.
 */
package com.ralnoro.analytics.mfg.warranty.app;

import com.ralnoro.analytics.mfg.warranty.app.commons.ICache;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the application's one client-side cache, which lives as long as the client.
 */
public class ApplicationCacheFactory
{
	private static final ApplicationCacheFactory _instance = new ApplicationCacheFactory();

	private final ICache _cache = new ICache()
	{
		// Because this is a HashMap, get returns null both for a missing key and for a key stored
		// with a null value.
		private final Map _map = new HashMap();

		public synchronized Object get(Object key)
		{
			return _map.get(key);
		}

		public synchronized void put(Object key, Object value)
		{
			_map.put(key, value);
		}
	};

	private ApplicationCacheFactory()
	{
	}

	public static ApplicationCacheFactory getInstance()
	{
		return _instance;
	}

	public ICache getCache()
	{
		return _cache;
	}
}
