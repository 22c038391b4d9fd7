package com.ralnoro.iquery.metadata.impl.cache;

/**
 * Told by a {@link CacheBase} of each entry it removes (explicitly, on expiry or on eviction).
 */
public interface CacheListenerInterface
{
    /**
     * @param key the key of the removed entry
     * @param value the value the entry held
     */
    void removingCacheObject(Object key, Object value);
}
