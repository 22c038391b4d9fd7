/*
 * Caches map text, keyed by entity key, behind a single lazily created manager, and checks each
 * cached entry against the repository before returning it. The constructor builds the query filter
 * and the cache, then reads the tuning values and the on/off switch from system properties. Stores
 * go into the cache only while caching is allowed. A lookup first fetches the entry and then
 * re-reads the map's modification date through the repository. An entry whose date no longer
 * matches, or that cannot be fetched, is evicted and counted as a stale rejection. Tuning is an
 * inner view whose setters and getters all act on the shared cache.
 */
package com.ralnoro.iquery.metadata.impl.cache;

import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * Singleton class managing the cache of model text
 *
 * NOT THREAD SAFE
 */
public class TextStoreMgr {
    
    // Default and settable parameters WRT the cache
    // Default:
    private final static boolean DEFAULT_CACHE_IS_ACTIVE =
        true;
    /**
     * Number of entries used when the maxEntries property is absent or not a valid integer.
     */
    private final static int DEFAULT_MAX_SIZE =
        20;
    /**
     * Default maximum entry age of 1800 seconds, which is 30 minutes.
     */
    private final static int DEFAULT_MAX_AGE_SEC =
        1800;
    /**
     * Default weighted size limit, passed to the cache unchanged.
     */
    private final static int DEFAULT_MAX_WEIGHTED_SIZE =
        2000000;

    /**
     * Metadata template that asks only for the Name and MetadataUpdated attributes of a
     * Transformation, which is enough for the date check in verifyAccess.
     */
    private final static String READ_MAP_DATE_TEMPLATE =
           "<TEMPLATES>" +
             "<Transformation Name=\"\" MetadataUpdated=\"\"/>" +
           "</TEMPLATES>";

    /**
     * Created on the first call to instance() and kept for the life of the class.
     */
    private static TextStoreMgr _instance = null;
    
    /**
     * Inner view over _textStoreCache, so it is only usable once the cache exists.
     */
    private Tuning _tuning;
    /**
     * Built once by getMetadataQueryFilter and reused for every repository check.
     */
    private FilterInterface _filter;
    private boolean _cacheAllowed;
    /**
     * Package-visible so that code in the same package can reach the cache directly.
     */
    TextStoreCache _textStoreCache;
    /**
     * Counts entries evicted because their modification date changed or could not be confirmed; it
     * is reported by toString and by Tuning.
     */
    int _rejectedStaleCount;
    
    private static final Logger _logger =
        Logger.getLogger(TextStoreMgr.class);


    /**
     * The method is synchronized so that concurrent first calls create only one manager.
     */
    public static synchronized TextStoreMgr instance() {
        if (_instance == null) {
            _instance = new TextStoreMgr();
        }
        
        return _instance;
    }


    private TextStoreMgr() {
        
        try
        {
            // Builds the shared filter early so that later lookups do not have to build it.
            getMetadataQueryFilter();
            // The cache must exist before the Tuning setters and setCacheAllowed run, because all
            // of them delegate to it.
            _textStoreCache = new TextStoreCache();
            _tuning = new Tuning();

            // Now set the tuning parameters accordingly 
            _tuning.setMaxSize(
                getIntProperty(
                    "sas.QueryServices.OMRInformationMapCache.maxEntries",
                    DEFAULT_MAX_SIZE));
            
            // A value such as "abc" fails to parse, so the default of 1800 is kept.
            _tuning.setMaxAgeSec(
                getIntProperty(
                    "sas.QueryServices.OMRInformationMapCache.maxAgeSec",
                    DEFAULT_MAX_AGE_SEC));
            
            _tuning.setMaxWeightedSize(
                getIntProperty(
                    "sas.QueryServices.OMRInformationMapCache.maxSize",
                    DEFAULT_MAX_WEIGHTED_SIZE));
            
            // Only "true" or "false", in any case, override the default; any other text leaves
            // caching active.
            boolean cacheAllowed = getBoolProperty(
                "sas.QueryServices.OMRInformationMapCache.isActive",
                DEFAULT_CACHE_IS_ACTIVE);
            
            setCacheAllowed(cacheAllowed);
        }
        catch (RuntimeException e) {
            // Any runtime failure during setup is only logged at debug level, so instance() still
            // returns a manager.
            if (_logger.isDebugEnabled()) {
                _logger.debug(
                    "Failure to create TextStoredMgr for cache \n" +
                    e.getMessage(), e);
            }
        }
    }


    public Tuning getTuning() {
        return _tuning;
    }
    

    /**
     * If possible return the cached map text. This will be null
     * if no such map text exists
     */
    public String getMapText(BriefInformationMap briefInfo,
                             RepositoryInterface repos) {

        // Unlike the String overload, this overload catches every exception, including one from
        // reading the key, and turns it into a null result; the allow check is done inside
        // getCachedText.
        String rval;
        
        try
        {
            String entityKeyStr = briefInfo.getEntityKey();
            rval = getCachedText(entityKeyStr, repos);
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getMessage(), e);
            }

            rval = null;
        }

        return rval;
    }


    /**
     * If possible return the cached map text.
     */
    public String getMapText(String entityKey, RepositoryInterface repos) {

        // Null means the cache is off or the entry is missing or stale.
        String rval = null;

        if (_cacheAllowed) {
            rval = getCachedText(entityKey, repos);
        }

        return rval;
    }


    public void storeMapText(BriefInformationMap briefInfo, String textStore)
        throws ServiceException, RemoteException {

        // The MapMDInfo constructor rejects an empty name, key or text with
        // IllegalArgumentException, so a bad entry fails before it reaches the cache.
        if (_cacheAllowed) {
            MapMDInfo mdInfo = new MapMDInfo(briefInfo, textStore);
            storeMapText(mdInfo);
        }
    }


    public void storeMapText(MapMDInfo mapMDInfo) {
        if (_cacheAllowed) {
            _textStoreCache.putMapMDInfo(mapMDInfo);
        }
    }


    /**
     * Removal does not check _cacheAllowed, so an entry can be dropped even while caching is off.
     */
    public void removeMapText(String entityKey) {
        _textStoreCache.removeMapMDInfo(entityKey);
    }

    
    /**
     * Sets the flag and also activates or deactivates the cache itself, so both always change
     * together.
     */
    public void setCacheAllowed(boolean allowed) {
        _cacheAllowed = allowed;
        
        if (allowed) {
            _textStoreCache.activateCache();
        }
        else {
            _textStoreCache.deactivateCache();
        }
    }


    public boolean isCachingAllowed() {
        return _cacheAllowed;
    }

    public String toString() {
        StringBuffer rval = new StringBuffer(200);
        
        rval.append("IQ TextStoreMgr[").append(_textStoreCache).append("]");

        // The rejection note is appended only when at least one stale entry has been evicted.
        if (_rejectedStaleCount > 0) {
            rval.append(" ** Rejections due to metadata updates [");
            rval.append(_rejectedStaleCount).append("]");
        }
        
        rval.append('.');
        return rval.toString();
    }



    // =================================================================
    // Utilities to get/store Model text
    // =================================================================

    private String getCachedText(String entityKey,
                                 RepositoryInterface repos) {

        // Checked again here because the BriefInformationMap overload calls this method without
        // testing the flag.
        if (! _cacheAllowed) return null;

        String rval;
        MapMDInfo info = _textStoreCache.getMapMDInfo(entityKey);
        
        if (info == null) {
            rval = null;
        } else {
            boolean accessOK = verifyAccess(info, repos);
            
            if (!accessOK) {
                // The stale entry is evicted so that the next lookup misses at once instead of
                // repeating the repository check.
                _textStoreCache.removeMapMDInfo(entityKey);
                // The increment is synchronized on the manager so that concurrent rejections are
                // all counted.
                synchronized (this) { _rejectedStaleCount++; }
                rval = null;
            } else {
                rval = info.getTextStore();
            }
        }

        return rval;
    }

    
    /**
     * Establishes that the map held in the cache can still be fetched
     * through the repository and that its modification date is unchanged.
     *
     * If the metadata cannot be seen or has changed the result
     * is false, meaning that the map text should not be supplied
     */
    private boolean verifyAccess(MapMDInfo info,
                                 RepositoryInterface repos) {

        // Starts false, so a null fetch result or any exception means the text is withheld.
        boolean rval = false;

        try {
            String mdEntityKey = info.getEntityKey();
            FilterInterface filter = getMetadataQueryFilter();
            BrowseMetadataInterface browseFetch =
                repos.browseFetch(mdEntityKey, filter);
            
            if (browseFetch != null) {
                long currentModDate = browseFetch.getModifyDate();
                // An exact match is required; for example a cached date of 1000 and a current date
                // of 1001 gives false.
                rval = (currentModDate == info.getModDate());
            }
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getMessage(), e);
            }

            rval = false;
        }

        return rval;    
    }


    private FilterInterface getMetadataQueryFilter() {
        // Built lazily once; the template restricts the fetch to name and update date, and the
        // flags are applied unchanged.
        if (_filter == null) {
            FilterInterface rval = new Filter();
            rval.setOMRTemplate(READ_MAP_DATE_TEMPLATE);
            int queryFlags = -2080372348;
            rval.setOMRFlags(queryFlags);
            _filter = rval;
        }

        return _filter;
    }

    // Basic utils to fetch params
    
    private int getIntProperty(String propName, int defaultValue) {
        int rval = defaultValue;

        try {
            String propValue = System.getProperty(propName);

            if (propValue != null) {
                // A NumberFormatException is a RuntimeException, so an unparsable value is logged
                // and the default is returned.
                rval = Integer.parseInt(propValue);
            }
        } catch (RuntimeException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getMessage(), e);
            }
        }

        return rval;
    }


    private boolean getBoolProperty(String propName, boolean defaultValue) {
        boolean rval = defaultValue;

        try {
            String propValue = System.getProperty(propName);

            if (propValue != null) {
                if (propValue.equalsIgnoreCase("true")) {
                    rval = true;
                }
                else if (propValue.equalsIgnoreCase("false")) {
                    rval = false;
                }
            }
        }
        catch (RuntimeException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getMessage(), e);
            }
        }
        
        return rval;
    }


    /**
     * A non-static inner class, so each Tuning belongs to one manager and works on that manager's
     * cache and counter.
     */
    public class Tuning {

        protected Tuning() {
        }

        public void setMaxAgeSec(int ageInSeconds) {
            _textStoreCache.setMaxAgeSec(ageInSeconds);
        }

        public int getMaxAgeSec() {
            return _textStoreCache.getMaxAgeSec();
        }

        public void setMaxSize(int max) {
            _textStoreCache.setMaxSize(max);
        }

        public int getMaxSize() {
            return _textStoreCache.getMaxSize();
        }

        public void setMaxWeightedSize(int maxWeighted) {
            _textStoreCache.setMaxWeightedSize(maxWeighted);
        }

        public int getMaxWeightedSize() {
            return _textStoreCache.getMaxWeightedSize();
        }

        /**
         * Empties the cache but leaves the rejection count unchanged.
         */
        public void clear() {
            _textStoreCache.clear();
        }

        public int getRejectionsDueToMetadataUpdates() {
            return _rejectedStaleCount;
        }
    }
}
