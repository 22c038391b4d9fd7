/*
 * Accumulates totals for one cache category alongside the type records added to it. Adding a type
 * does not change the count, cumulative size, minimum or maximum; the caller updates those
 * separately.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A cache category: its types and the totals over them.
 */
public class CacheFileCategoryInfo implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _name;
	private boolean _isMemoryCache;
	/**
	 * Types are kept in the order they were added, and duplicates are allowed. getTypes returns
	 * this live list.
	 */
	private List<CacheFileTypeInfo> _types = new ArrayList<CacheFileTypeInfo>();
	private int _count;
	private long _cumSize;
	private long _minSize;
	private long _maxSize;

	public CacheFileCategoryInfo(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public boolean isMemoryCache() {
		return _isMemoryCache;
	}

	public void setIsMemoryCache(boolean isMemoryCache) {
		_isMemoryCache = isMemoryCache;
	}

	public void addType(CacheFileTypeInfo type) {
		_types.add(type);
	}

	public List<CacheFileTypeInfo> getTypes() {
		return _types;
	}

	/**
	 * Adds n to the running count: a count of 3 followed by incrementCount(2) gives 5.
	 */
	public void incrementCount(int n) {
		_count += n;
	}

	public long getCumSize() {
		return _cumSize;
	}

	public void incrementCumSize(long n) {
		_cumSize += n;
	}

	public long getMinSize() {
		return _minSize;
	}

	/**
	 * The minimum starts at 0 and is replaced outright, with no comparison against the old value;
	 * setMaxSize behaves the same way.
	 */
	public void setMinSize(long size) {
		_minSize = size;
	}

	public long getMaxSize() {
		return _maxSize;
	}

	public void setMaxSize(long size) {
		_maxSize = size;
	}
}
