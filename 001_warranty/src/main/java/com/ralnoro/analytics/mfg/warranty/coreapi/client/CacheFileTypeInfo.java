package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Count and sizes of the cache files of one cache type, with an optional link to a page that
 * shows the type, and (for memory caches) the cached map whose values are to be written out.
 */
public class CacheFileTypeInfo implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _name;
	private String _linkPage;
	private String _linkParam;
	private String _linkValue;
	private transient Map _collectionToWrite;
	private int _count;
	private long _cumSize;
	private long _minSize;
	private long _maxSize;

	public CacheFileTypeInfo(String name) {
		_name = name;
	}

	public CacheFileTypeInfo(String name, Map collectionToWrite) {
		_name = name;
		_collectionToWrite = collectionToWrite;
	}

	public CacheFileTypeInfo(String name, String linkPage, String linkParam, String linkValue) {
		_name = name;
		_linkPage = linkPage;
		_linkParam = linkParam;
		_linkValue = linkValue;
	}

	public String getName() {
		return _name;
	}

	public String getLinkPage() {
		return _linkPage;
	}

	public String getLinkParam() {
		return _linkParam;
	}

	public String getLinkValue() {
		return _linkValue;
	}

	/**
	 * The values of the cached map, or null when there is none.
	 */
	public Collection getCollectionToWrite() {
		return _collectionToWrite == null ? null : _collectionToWrite.values();
	}

	public void removeCollectionToWrite() {
		_collectionToWrite = null;
	}

	public int getCount() {
		return _count;
	}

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
