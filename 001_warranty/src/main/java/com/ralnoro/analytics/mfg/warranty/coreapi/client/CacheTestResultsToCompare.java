package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;

/**
 * The result of a cache unit test: what was read through the cache and what was read directly,
 * for comparison.
 */
public class CacheTestResultsToCompare implements Serializable {
	private static final long serialVersionUID = 16448L;

	private Object _cached;
	private Object _nonCached;

	public CacheTestResultsToCompare(Object cached, Object nonCached) {
		_cached = cached;
		_nonCached = nonCached;
	}
}
