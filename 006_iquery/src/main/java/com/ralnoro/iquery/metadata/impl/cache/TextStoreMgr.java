package com.ralnoro.iquery.metadata.impl.cache;

import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;

import java.rmi.RemoteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**Facade for access/mgt. of cached iQuery MAP metadata. 
 * Entries are keyed by the map's Entity Key.
 */
public class TextStoreMgr 
{
    // ================================================================================
    // PRIVATE / PROTECTED STATICS ...
    // --------------------------------------------------------------------------------
    private static final boolean DEFAULT_CACHE_IS_ACTIVE = Boolean.TRUE;
    /**
     * Entry-count limit used when neither property name is set.
     */
    private static final int DEFAULT_MAX_SIZE            = 20; // map text entries
    private static final int DEFAULT_MAX_AGE_SEC         = 1800; // 30 minutes
    /**
     * Measured in the weight units computed by TextStoreCache.
     */
    private static final int DEFAULT_MAX_WEIGHTED_SIZE   = 2000000;
    /**
     * Asks only for Name and MetadataUpdated, which is all the modify-date check needs.
     */
    private static final String READ_MAP_DATE_TEMPLATE = 
        "<TEMPLATES><Transformation Name=\"\" MetadataUpdated=\"\"/></TEMPLATES>";

    /**
     * Created lazily by instance().
     */
    private static TextStoreMgr _instance = null;

    // ================================================================================
    // PUBLIC STATICS ...
    // --------------------------------------------------------------------------------

    public static synchronized TextStoreMgr instance() 
    {
        // lazily created single shared instance
        if (_instance == null) {
            _instance = new TextStoreMgr();
        }
        return _instance;
    }

    // ================================================================================
    // PUBLIC INSTANCE METHODS ...
    // --------------------------------------------------------------------------------

    /** Constructor referencing System properties to check for initial (static) configuration of this cache.
    * Non-static changes can be made with instance method {@link #getTuning()}
    */
    private TextStoreMgr() 
    {
        // Any runtime failure during setup is only logged at debug level. Settings applied before
        // the failure stay in effect, and _cacheAllowed stays false unless setCacheAllowed was
        // reached.
        try {
            // Builds the shared filter up front so later lookups reuse it.
            getMetadataQueryFilter(); // initialize
            _textStoreCache = new TextStoreCache();
            _tuning = new Tuning();

            // -1 marks "not set". The first name wins, and a property explicitly set to -1 falls
            // through to the second name.
            int intProperty = getIntProperty("SASQueryServices.OMRInformationMapCache.maxEntries", -1);
            if (intProperty == -1) { // could not find alt 
                intProperty = getIntProperty("sas.QueryServices.OMRInformationMapCache.maxEntries", DEFAULT_MAX_SIZE);
            } 
            _tuning.setMaxSize(intProperty);
            
            intProperty = getIntProperty("SASQueryServices.OMRInformationMapCache.maxAgeSec", -1);
            if (intProperty == -1) { // could not find alt 
                intProperty = getIntProperty("sas.QueryServices.OMRInformationMapCache.maxAgeSec", DEFAULT_MAX_AGE_SEC);
            } 
            _tuning.setMaxAgeSec(intProperty);
            
            intProperty = getIntProperty("SASQueryServices.OMRInformationMapCache.maxSize", -1);
            if (intProperty == -1) { // could not find alt 
                intProperty = getIntProperty("sas.QueryServices.OMRInformationMapCache.maxSize", DEFAULT_MAX_WEIGHTED_SIZE);
            } 
            _tuning.setMaxWeightedSize(intProperty);
            
            // null marks "not set". A value other than true or false also counts as not set.
            Boolean cacheAllowed = getBoolProperty("SASQueryServices.OMRInformationMapCache.isActive", null);
            if (cacheAllowed == null) { // could not find alt 
                cacheAllowed = getBoolProperty("sas.QueryServices.OMRInformationMapCache.isActive", DEFAULT_CACHE_IS_ACTIVE);
            }
            // Never null here, because the second lookup defaults to TRUE.
            setCacheAllowed(cacheAllowed);
            
        } catch (RuntimeException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Failure to create TextStoredMgr for cache \n" + e.getMessage(), e);
            }
        }
    }
    
    public Tuning getTuning() { return _tuning; }
    
    public String getMapText(final BriefInformationMap briefInfo, RepositoryInterface repos)
    {
        String rval;
        try {
            // Any failure, including a null briefInfo, is reported as "not cached" by returning
            // null.
            String entityKeyStr = briefInfo.getEntityKey();
            rval = getCachedText(entityKeyStr, repos);
        } catch (Exception e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getMessage(), e);
            }
            rval = null;
        }
        return rval;
    }

    /** Get MAP OMR Text for Entity Key ... verifies OMR date for OMR Map entries. Occasional failures
     * are not reported here b/c we are just answering the question "cached or not yet?". 
     * 
     * @param entityKey unique ID for MAP in OMR
     * @param repos provides metadata service access to OMR. 
     * @return String text copy of OMR Map or null if it can't be obtained from cache
     */
    public String getMapText(final String entityKey, final RepositoryInterface repos)
    {
        String rval = null;
        if (_cacheAllowed) {
            rval = getCachedText(entityKey, repos);
        }
        return rval;
    }


    public void storeMapText(BriefInformationMap briefInfo, String textStore)
        throws ServiceException, RemoteException
    {
        if (_cacheAllowed) {
            // Building MapMDInfo can throw the declared service and remote exceptions.
            storeMapText(new MapMDInfo(briefInfo, textStore));
        }
    }

    public void storeMapText(MapMDInfo mapMDInfo)
    {
        if (_cacheAllowed) {
            _textStoreCache.putMapMDInfo(mapMDInfo);
        }
    }

    
    public void removeMapText(String entityKey)
    {
        // Removal works whether or not caching is allowed.
        _textStoreCache.removeMapMDInfo(entityKey);
    }

    /** Allow the internal cache to be de-activated
     * 
     * @param allowed false means deactivate the cache and don't allow anything to
     *                be added until this method is called again with an argument value true.
     */
    public void setCacheAllowed(boolean allowed) 
    {
        // The flag is set before the cache is activated or deactivated.
        _cacheAllowed = allowed;
        if (allowed) {
            _textStoreCache.activateCache();
        } else {
            _textStoreCache.deactivateCache();
        }
    }


    public boolean isCachingAllowed() { return _cacheAllowed; }

    public String toString() 
    {
        StringBuffer rval = new StringBuffer(200);
        rval.append("IQ TextStoreMgr[")
            .append(_textStoreCache)
            .append("]");
        
        if (_rejectedStaleCount > 0) {
            rval.append(" ** Rejections due to metadata updates [")
                .append( _rejectedStaleCount)
                .append("]");
        }
        rval.append('.');

        return rval.toString();
    }

    
    /**
     * Runtime tuning view that delegates every call to the shared TextStoreCache.
     */
    public class Tuning 
    {
        protected Tuning() {}
        public void setMaxAgeSec(int ageInSeconds) {  _textStoreCache.setMaxAgeSec(ageInSeconds); }
        public int getMaxAgeSec()                  {  return _textStoreCache.getMaxAgeSec();}
        
        public void setMaxSize(int max) { _textStoreCache.setMaxSize(max);}
        public int getMaxSize()         { return _textStoreCache.getMaxSize(); }
        
        public void setMaxWeightedSize(int maxWeighted) { _textStoreCache.setMaxWeightedSize(maxWeighted);}
        public int getMaxWeightedSize()                 { return _textStoreCache.getMaxWeightedSize(); }
        
        public void clear()                     {  _textStoreCache.clear();  }
        /**
         * Counts cache hits dropped because the repository's modify date no longer matched.
         */
        public int getRejectionsDueToMetadataUpdates() { return _rejectedStaleCount; }
    }

    // ================================================================================
    // INSTANCE VARIABLES
    // --------------------------------------------------------------------------------
    private Tuning _tuning;
    private FilterInterface _filter;
    private boolean _cacheAllowed;
    TextStoreCache _textStoreCache;
    int _rejectedStaleCount; 

    // ================================================================================
    // PRIVATE INSTANCE METHODS ...
    // --------------------------------------------------------------------------------

    private String getCachedText(final String entityKey, RepositoryInterface repos)
    {
        // try to get from cache
        if (!_cacheAllowed) {
            return null;
        }
        MapMDInfo info = _textStoreCache.getMapMDInfo(entityKey);
        if (info == null) { 
            return null;
        }
        // Every hit costs a repository fetch to compare modify dates.
        boolean accessOK = verifyAccess(info, repos);
        String rval;
        if (!accessOK) {
            // A rejected entry is dropped, so the next store replaces it.
            _textStoreCache.removeMapMDInfo(entityKey);
            rval = null;
            synchronized (this) { _rejectedStaleCount++; }
        } else {
            // else still good to go...
            rval = info.getTextStore();
        }
        return rval;
    }

    private boolean verifyAccess(MapMDInfo info, RepositoryInterface repos)
    {
        boolean rval = false;
        try {
            String mdEntityKey = info.getEntityKey();
            FilterInterface filter = getMetadataQueryFilter();
            BrowseMetadataInterface browseFetch = repos.browseFetch(mdEntityKey, filter);
            // A null fetch result counts as not valid.
            if (browseFetch != null) {
                // Only an exact match is valid. An older or newer date both reject the entry.
                long currentModDate = browseFetch.getModifyDate();
                // if metadata NOT updated, cache is still valid
                rval = (currentModDate == info.getModDate());
            } 
        } catch (Exception e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getMessage(), e);
            }
            // Any failure, including a transient repository error, is treated as stale, and the
            // caller then evicts the entry.
            rval = false;
        }
        return rval;
    }
    
    /** Creates the "Filter" object the repository uses when fetching a MAP object to read its
     * metadata update date, which is compared to the stored value.
     * Installs the OMR Template and the OMRFlags.
     * @return FilterInterface
     */
    private FilterInterface getMetadataQueryFilter()
    {
        // Built once and reused for every verification.
        if (_filter == null) {
            FilterInterface rval = new Filter();

            // Template ...
            String readMapDateXML = READ_MAP_DATE_TEMPLATE;
            rval.setOMRTemplate(readMapDateXML);

            // Flags ...
            int queryFlags = -2080372348;
            rval.setOMRFlags(queryFlags);

            _filter = rval;
        } 
        return (_filter);
    }

    private int getIntProperty(String propName, int defaultValue)
    {
        int rval = defaultValue;
        try {
            String propValue = System.getProperty(propName);
            if (propValue != null) {
                // A non-numeric value throws NumberFormatException, which is caught, so the
                // default is kept.
                rval = Integer.parseInt(propValue);
            }
        } catch (RuntimeException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getMessage(), e);
            }
        }
        return rval;
    }

    private Boolean getBoolProperty(String propName, Boolean defaultValue)
    {
        Boolean rval = defaultValue;
        try {
            String propValue = System.getProperty(propName);
            if (propValue != null) {
                // Matching ignores case. Any other text keeps the default.
                if (propValue.equalsIgnoreCase("true")) {
                    rval = Boolean.TRUE;
                } else if (propValue.equalsIgnoreCase("false")) {
                    rval = Boolean.FALSE;
                }
            }
        } catch (RuntimeException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getMessage(), e);
            }
        }
        return rval;
    }


    // ================================================================================
    // PRIVATE STATICS
    // --------------------------------------------------------------------------------
    private static final Logger _logger = LogManager.getLogger(TextStoreMgr.class);
}
