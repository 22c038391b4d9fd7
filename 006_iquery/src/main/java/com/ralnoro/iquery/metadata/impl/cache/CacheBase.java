/*
 * Keeps key/value pairs for subclasses behind the protected getObject, putObject and removeObject,
 * wrapping each value in a Holder that carries its weight and absolute expiry time. The backing
 * map is kept in access order, so each successful lookup moves an entry to the end and count and
 * weight eviction take from the front, the least recently used entries. Three limits can apply
 * together: entry count, total weight from calcWeightForEntry, and age in seconds.
 * ensureCacheIsNotOversized enforces them after each put or count or weight limit change, and
 * registered listeners are told about removed values.
 */
package com.ralnoro.iquery.metadata.impl.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply typed accessors and may override calcWeightForEntry; the hit and miss counters
 * are plain ints updated without locking.
 */
public abstract class CacheBase 
{
    // ================================================================================
    // PRIVATE / PROTECTED STATICS ...
    // --------------------------------------------------------------------------------

    private static final int DEFAULT_MAX_SIZE = 50;

    // ================================================================================
    // INSTANCE ATTRIBUTES ...
    // --------------------------------------------------------------------------------
    private String _name;
    private Map _cache;   // name / Holder (Holder has...Object, weight, expire time)
    /**
     * Created on first addListener; null and empty both mean no listeners, which lets clear and
     * the eviction paths skip copying removed entries.
     */
    private List _listeners;

    /**
     * Counted only by getObject; an expired entry found there counts as a miss.
     */
    private int     _hits              = 0;
    private int     _misses            = 0;
    private int     _maxSize           = DEFAULT_MAX_SIZE;
    private int     _maxWeightedSize   = 0; // no limit set
    /**
     * Running total of stored weights: put adds, and release, stale removal and weighted eviction
     * subtract. calcCurrentWeightedSize resums it only while a weight limit is set.
     */
    private int     _currentWeightedSize;
    private int     _maxAgeSec         = 0; // no limit;
    /**
     * Time in ms after which removeStaleEntries actually scans; it starts at 0, so the first scan
     * with aging on runs at once.
     */
    private long    _nextStaleEntryScanDue; 

    // ================================================================================
    // INSTANCE METHODS ...
    // --------------------------------------------------------------------------------

    protected CacheBase(String name)
    {
        _name = name; // used to identify in this toString()
        // A synchronized wrapper around an access-ordered LinkedHashMap (the true flag): get and
        // put move the key to the end, so iteration starts at the least recently used entry. Loops
        // over its views synchronize on _cache because the wrapper does not lock iteration itself.
        _cache = Collections.synchronizedMap(new LinkedHashMap(11, 0.75f, true));
    }

    protected int getMaxSize()      { return (_maxSize); }
    /**
     * Only a changed value triggers a trim; lowering it from 50 to 20 while 30 entries are held
     * removes stale entries first, then the least recently used, down to 20.
     */
    protected void setMaxSize(int maxSize) { 
        if (maxSize != _maxSize) {
            _maxSize = maxSize; 
            ensureCacheIsNotOversized();
        }
    }

    protected int getMaxWeightedSize() { return _maxWeightedSize; }
    /**
     * A value of 0 or less turns the weight limit off and leaves the running total as is; a
     * positive value first resums all weights, since count eviction does not update the total
     * while the limit is off, then trims.
     */
    protected void setMaxWeightedSize(int maxWeightedSize) 
    {
        _maxWeightedSize = maxWeightedSize;
        if (_maxWeightedSize > 0) {
            calcCurrentWeightedSize();
            ensureCacheIsNotOversized();
        }
    }

    /**
     * Sums under the map lock so no put or removal changes the entries mid-iteration; does nothing
     * when no weight limit is set.
     */
    private void calcCurrentWeightedSize()
    {
        if (_maxWeightedSize > 0) {
            int result = 0;
            synchronized (_cache) {
                for (Iterator iter = _cache.values().iterator(); iter.hasNext();) {
                    Holder holder = (Holder) iter.next();
                    result += holder.getWeight();
                }
                _currentWeightedSize = result;
            }
        }
    }

    /**Override to calculate an appropriate weight
    * The default implementation is a no-op.
    * @param entry an object, presumable from the cache whose weight is to be calculated
    * @return 0
    */
    protected int calcWeightForEntry(Object entry)
    {
        int rval = 0;
        if (entry != null) {
            // no-op:
        }
        return rval;
    }

    protected int  getMaxAgeSec ()           { return  _maxAgeSec; }
    /**
     * Applies a new age limit to entries already held: each stored expiry is pulled forward to the
     * next scan time when that is earlier, and an expiry of 0 stays 0 because min keeps it.
     * Entries put later get the full age from Holder. Any runtime failure during the sweep is only
     * logged at debug level.
     */
    protected void setMaxAgeSec (int sec ) 
    { 
        _maxAgeSec = sec; 
        if (sec > 0) {
            // The scan time can only move earlier here; with sec 60 it becomes at most now plus
            // 60,000 ms.
            _nextStaleEntryScanDue = Math.min(_nextStaleEntryScanDue, now() + (_ONE_SEC_IN_MSEC * sec));
            try {
                if (!_cache.isEmpty()) {
                    synchronized (_cache) {
                        for (Iterator iter = _cache.values().iterator(); iter.hasNext();) {
                            Holder holder = (Holder) iter.next();
                            long earlierExpiration = Math.min(holder.getExpireTime(), _nextStaleEntryScanDue);
                            holder.setExpireTime(earlierExpiration);
                        }
                        // Runs while still holding the lock, so listeners for these removals are
                        // called inside it.
                        removeStaleEntries();
                    }
                }
                        
            } catch (RuntimeException e) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(e.getMessage(), e);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------
    // PUBLIC 
    // ---------------------------------------------------------------------------------

    public String toString() 
    {
        StringBuffer rval = new StringBuffer(300);
        rval.append(_name)
            .append(" (hit(s): ").append(_hits)
            .append(", miss(es): ").append(_misses);

        rval.append("\n\t Size current(").append(_cache.size());
        if (getMaxSize() > 0) {
            rval.append("), max(").append(getMaxSize());
        }
        if (getMaxWeightedSize() > 0) {
            // Resummed before printing so the shown weight matches the holders actually stored.
            calcCurrentWeightedSize();
            rval.append("),\n\t WEIGHTED Size Current(").append(_currentWeightedSize)
                .append("), Max(").append(getMaxWeightedSize());
        }
        rval.append(").");
        return (rval.toString());
    }

    public String toStringDetailed()
    {
        // Prints every entry through Holder.toString, so values appear as their own strings.
        return (toString() + ":\n" + _cache);
    }

    public void clear() 
    {
        // With no listeners nothing needs the removed values, so the map is cleared without a
        // copy. Otherwise a copy is taken under the lock, and listeners run after it is released,
        // getting the key and value of each cleared entry.
        if (!haveListeners()) {
            _cache.clear();
        } else {
            Map removedEntries = null;
            synchronized (_cache) {
                if (!_cache.isEmpty()) {
                    removedEntries = new HashMap(_cache);
                    _cache.clear();
                }
            }
            notifyRemovingObjects(removedEntries);
        }
        _currentWeightedSize = 0;
    }

    public int size() 
    {
        return _cache.size();
    }

    /**
     * Expired entries are removed as a side effect and count as a miss; with debug on, each
     * message embeds toString, which also resums weights when a weight limit is set.
     */
    protected Object getObject(Object key)
    {
        Object rval = getRealValue(key);
        if (rval == null) {
            _misses++;
            if (_logger.isDebugEnabled()) {
                String msg = "cache MISS for " + key + " [" + this + "]";
                _logger.debug(msg);
            }
        } else {
            _hits++;
            if (_logger.isDebugEnabled()) {
                String msg = "cache HIT for " + key + " [" + this + "]";
                _logger.debug(msg);
            }
        }
        return (rval);
    }

    /**
     * Reading through get also marks the entry most recently used. An expired holder is removed
     * via removeObject, which makes no listener call because release returns null for it.
     */
    private Object getRealValue(Object key) 
    {
        Object rval = null;
        Holder holder = (Holder) _cache.get(key);
        if (holder != null) { // found,
            if (holder.isExpired()) {
                holder = null;
                removeObject(key);
            }
            if (holder != null) {
                rval = holder.getValue();
            }
        }
        return (rval);
    }

    /**
     * A null value means removal, returning the old unexpired value and notifying listeners.
     * Otherwise the new weight is added, the replaced holder's weight is taken off by release, and
     * the cache is trimmed; the result is the previous unexpired value or null.
     */
    protected  Object putObject(Object key, Object value) 
    {
        Object rval;
        if (value == null) {
            rval = removeObject(key);
        } else {
            int weight = calcWeightForEntry(value);
            // The holder takes its expiry from the age limit in force now; later limit changes
            // reach it only through setMaxAgeSec.
            Holder holder = new Holder(_maxAgeSec, value, weight);
            _currentWeightedSize += weight;
            // Returns the previous unexpired value stored for the key, or null.
            rval = release((Holder) _cache.put(key, holder));
            ensureCacheIsNotOversized(); // size after adding
        }
        if (_logger.isEnabled(Level.INFO)) {
            String msg = "Cache put, key [" + key + "] value [" + value + "]";
            _logger.info(msg);
        }
        return (rval);
    }

    /**
     * Listeners hear about a removal only when an unexpired value came out.
     */
    protected Object removeObject(Object key) 
    {
        Object rval = removeObjectNoNotify(key);
        if (rval != null && haveListeners()) {
            for (Iterator listeners = _listeners.iterator(); listeners.hasNext(); ) {
                CacheListenerInterface listener = (CacheListenerInterface) listeners.next();
                listener.removingCacheObject(key, rval);
            }
        }
        return rval;
    }

    protected Object removeObjectNoNotify(Object key) 
    {
        return release((Holder) _cache.remove(key));
    }

    /**
     * Takes the weight of a holder just taken out of the cache off the running total.
     * @return its value, or null for no holder or an expired one
     */
    private Object release(Holder holder)
    {
        Object rval = null;
        if (holder != null) {
            _currentWeightedSize -= holder.getWeight();
            if (!holder.isExpired()) {
                rval = holder.getValue();
            }
        }
        return rval;
    }

    private boolean haveListeners() 
    {
        return _listeners != null && !_listeners.isEmpty();
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice per removal.
     */
    public void addListener(CacheListenerInterface listener) 
    {
        if (_listeners == null) {
            _listeners = new ArrayList(1);
        }
        _listeners.add(listener);
    }

    public void removeListener(CacheListenerInterface listener) 
    {
        if (_listeners != null) {
            _listeners.remove(listener);
        }
    }

    /**
     * Calls each listener once per removed entry, with the value unwrapped from its Holder; a
     * RuntimeException from one call is dropped so the remaining entries and listeners are still
     * notified. Null or empty maps are ignored.
     */
    private void notifyRemovingObjects(Map removedEntries) 
    {
        if (removedEntries != null && !removedEntries.isEmpty() && haveListeners()) {
            for (Iterator listeners = _listeners.iterator(); listeners.hasNext(); ) {
                CacheListenerInterface listener = (CacheListenerInterface) listeners.next();
                for (Iterator entryIter = removedEntries.entrySet().iterator(); entryIter.hasNext();) {
                    try {
                        Map.Entry entry = (Map.Entry) entryIter.next();
                        Holder holder = (Holder) entry.getValue();
                        listener.removingCacheObject(entry.getKey(), holder.getValue());
                        
                    } catch (RuntimeException x) {
                        // ignore.
                    }
                }
            }
        }
    }

    /* If the cache is oversized, evict sufficient number of older entries 
     * (i.e., those at the beginning of the map's entry set) to bring the 
     * cache down to maximum size. First we just evict the stale entries.
     */
    protected void ensureCacheIsNotOversized() 
    {
        Map removedEntries = null;
        int numRemoved = 0;
        int max = getMaxSize();
        // A negative count limit skips count eviction, while 0 empties the cache; stale entries go
        // first so they count toward the excess.
        if (max >= 0) {
            synchronized (_cache) {
                numRemoved += removeStaleEntries();
                if (_cache.size() > max) {
                    // cache is oversize, evict some entries.
                    int numToRemove = _cache.size() - max;
                    if (numToRemove > 0) {
                        boolean haveListeners = haveListeners();
                        if (haveListeners) {
                            removedEntries = new HashMap(numToRemove);
                        }
                        if (_logger.isDebugEnabled()) {
                            String msg = "Cache is oversized, removing: " + numToRemove + " entries...";
                            _logger.debug(msg);
                        }
                        Iterator entryIter = _cache.entrySet().iterator();
                        for (int i = 0; i < numToRemove && entryIter.hasNext(); i++) {
                            Map.Entry entry = (Map.Entry) entryIter.next();
                            if (haveListeners) {
                                removedEntries.put(entry.getKey(), entry.getValue());
                            }
                            numRemoved++;
                            entryIter.remove();
                        }
                    }
                }
            }
        }
        if (_maxWeightedSize > 0) {
            if (numRemoved > 0) {
                // Count eviction removes entries without adjusting the running weight, so the
                // total is resummed before comparing it to the limit.
                calcCurrentWeightedSize();
            }
            if (_currentWeightedSize > _maxWeightedSize) {
                boolean haveListeners = haveListeners();
                if (haveListeners && removedEntries == null) {
                    removedEntries = new HashMap();
                }
                synchronized (_cache) {
                    // Evicts from the least recently used end until the total fits: a total of
                    // 2,100 against a limit of 2,000 with a head entry weighing 150 removes just
                    // that entry.
                    for (Iterator entryIter = _cache.entrySet().iterator(); 
                         _currentWeightedSize > _maxWeightedSize && entryIter.hasNext();) {
                        Map.Entry entry = (Map.Entry) entryIter.next();
                        if (haveListeners) {
                            removedEntries.put(entry.getKey(), entry.getValue());
                        }
                        Holder holder = (Holder) entry.getValue();
                        _currentWeightedSize -= holder.getWeight();
                        entryIter.remove();
                    }
                }
            }
        }
        // Listeners for both kinds of eviction are called once, after the locks are released.
        if (removedEntries != null) {
            notifyRemovingObjects(removedEntries);
        }
    }

    /**
     * Does nothing unless aging is on and the scheduled time has passed. The next scan is set to
     * the earliest expiry among survivors, capped at now plus the age limit; age 1800 caps it at
     * now plus 1,800,000 ms. Returns the number removed.
     */
    public int  removeStaleEntries() 
    {
        int rval = 0;
        if (nextScanIsDue()) {
            Map removedEntries = null;
            boolean haveListeners = haveListeners();
            long nextScanDue = now() + (_maxAgeSec * _ONE_SEC_IN_MSEC);
            synchronized (_cache) {
                for (Iterator entryIter = _cache.entrySet().iterator(); entryIter.hasNext();) {
                    Map.Entry entry = (Map.Entry) entryIter.next();
                    Holder holder = (Holder) entry.getValue();
                    if (holder.isExpired()) {
                        if (haveListeners) {
                            if (removedEntries == null) {
                                removedEntries = new HashMap();
                            }
                            // Stores the Holder itself, which notifyRemovingObjects unwraps.
                            removedEntries.put(entry.getKey(), holder);
                        }
                        _currentWeightedSize -= holder.getWeight();
                        entryIter.remove();
                        rval++;
                    } else {
                        nextScanDue = Math.min(nextScanDue, holder.getExpireTime());
                    }
                }
            }
            _nextStaleEntryScanDue = nextScanDue;
            if (haveListeners) {
                // The map is still null when nothing expired; notifyRemovingObjects ignores that.
                notifyRemovingObjects(removedEntries);
            }
        }
        return rval;
    }

    private boolean nextScanIsDue()
    {
        return (getMaxAgeSec() > 0 && now() > _nextStaleEntryScanDue);
    }

    protected Collection getKeys() 
    {
        // Returns a copy so callers can iterate it freely; keys of expired entries not yet scanned
        // are included.
        return new ArrayList(_cache.keySet());
    }

    public int  getHits() 
    {
        return (_hits);
    }

    protected void setHits(int hits) 
    {
        _hits = hits;
    }

    public int  getMisses() 
    {
        return (_misses);
    }

    protected void setMisses(int misses) 
    {
        _misses = misses;
    }

    /**
     * All expiry and scan times use this wall-clock millisecond value.
     */
    protected static long now() 
    {
        return (System.currentTimeMillis());
    }

    protected final boolean isAging() 
    {
        return (getMaxAgeSec() > 0);
    }


    /**
     * Holds one value with its weight and absolute expiry in ms, where 0 means it never expires.
     */
    private static class Holder
    {
        private long   _expireTime;
        private Object _value;
        private int    _weight;

        Holder(int maxAge, Object value, int weight)
        {
            // With maxAge 1800 the expiry becomes now plus 1,800,000 ms; a limit of 0 or less
            // leaves it 0.
            if (maxAge > 0) {
                _expireTime = CacheBase.now() + (_ONE_SEC_IN_MSEC * maxAge);
            }
            _value = value;
            _weight = weight;
        }

        long getExpireTime()      {  return _expireTime; }
        void setExpireTime(long expireTime) {  
            // Negative times are stored as 0, which isExpired treats as never expiring.
            if (expireTime < 0) {
                _expireTime = 0;
            } else {
                _expireTime = expireTime; 
            }
        }

        boolean isExpired() {  
            return _expireTime != 0 && CacheBase.now() > _expireTime; 
        }

        Object getValue()              {  return _value; }
        int    getWeight()             {  return _weight;}

        /**
         * Empty for a null value; used when toStringDetailed prints the map.
         */
        public String toString()       {  return (_value == null ? "" : _value.toString()); }
    }

    // ================================================================================
    // PRIVATE STATICS
    // --------------------------------------------------------------------------------
    private static final Logger _logger = LogManager.getLogger(CacheBase.class);

    private static final long _ONE_SEC_IN_MSEC = 1000;
}
