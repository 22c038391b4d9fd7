/* Stand-in for the workspace framework's ObjectConverter: turns metadata objects into the application's objects and caches them (see README, "Stand-ins"). */
package com.ralnoro.wadmin.app;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache of converted objects, keyed by metadata id; it is cleared when the connection changes.
 */
public class ObjectConverter
{
	private static final ObjectConverter s_instance = new ObjectConverter();
	private final Map<String, Object> m_cache = new HashMap<String, Object>();

	public static ObjectConverter getInstance()
	{
		return s_instance;
	}

	public synchronized void clearObjectCache()
	{
		m_cache.clear();
	}
}
