package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityFactoryInterface;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.services.session.SessionContextInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out one data security broker per session and caches it until that session ends.
 */
public class DataSecurityFactory implements DataSecurityFactoryInterface {

    // Singleton
    static DataSecurityFactoryInterface _instance = new DataSecurityFactory();

    // Per-session cache of security brokers
    private static final SessionContextDependentCache _cachedSessionObjects = SessionContextDependentCache.getNewInstance();
    
	private static final Logger _logger = LogManager.getLogger(DataSecurityFactory.class);

    /**
     * Get a shared instance of this factory
     * @return DataSecurityFactory
     */
    public static DataSecurityFactoryInterface getInstance() {
        return _instance;
    }

    /**
     * Create a new data security broker for this Metadata session
     */
    @Override
    public synchronized DataSecurityInterface newBroker(SessionContextInterface session)
        throws MetadataException {


        // Check to see if we already have a broker from a previous request
        Object cachedBroker = getCachedSecurityBroker(session);
        // A cached broker is returned without running the fallback chain, so the chain runs at
        // most once per session while the entry lives. The method is synchronized, so two calls
        // for one session cannot both build a broker.
        if (cachedBroker != null)
            return (DataSecurityInterface) cachedBroker;

        if (_logger.isDebugEnabled()) _logger.debug("Minting new broker");

        DataSecurityInterface broker = null;

        //
        // If we don't disable HCM, we attempt to get
        // a Solutions Security Broker, if that fails we attempt
        // to get a OMA Table Extension Security Broker,
        // and if that fails, we attempt to get a Error Loading
        // Broker
        //
    	boolean disableHcm = IQSystemProperties.isBooleanPropertyEnabled("IQ.DISABLEHCM");

    	// When IQ.DISABLEHCM is enabled the solutions broker is skipped and the chain starts with
    	// the table extension broker.
    	if(!disableHcm) {
        	broker = BrokerTypes.HCM_SOLUTION_EVENT_BROKER.newDataSecurityBroker(session);
    	}

        // Each step runs only when every earlier step gave null, so the order below sets which
        // broker type wins.
        if (broker == null)
            broker = BrokerTypes.OMA_TABLE_EXTENSION_BROKER.newDataSecurityBroker(session);

        if (broker == null)
            broker = BrokerTypes.ERROR_LOADING_BROKER_INFO.newDataSecurityBroker(session);

        // Remember this broker for future calls
        if (broker != null)
            putCachedSecurityBroker(session, broker);
            
        // May return null when every broker type gives null. A null result is not cached, so the
        // next call for the session tries the whole chain again.
        return broker;
    }

    // Simple utility to retrieve the cached value object
    // using the correct cache key and session context object.
    private DataSecurityInterface getCachedSecurityBroker(SessionContextInterface session) {

        // Get the cache key
        String cacheKey = DataSecurityInterface.class.getName();

        // Get and put must use the same key, the interface class name, which allows one broker per
        // session.
        DataSecurityInterface cachedBroker = (DataSecurityInterface) _cachedSessionObjects.get(session, cacheKey);
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("using session key=" + session);
            _logger.debug("    and cache key=" + cacheKey);        
            _logger.debug("cached broker=" + cachedBroker);
        }

        return cachedBroker;
    }


    // Push the brokers into the cache. Registers a listener
    // that removes the cached broker when the session ends.
    private synchronized void putCachedSecurityBroker(SessionContextInterface session, DataSecurityInterface broker) {
        // Get the cache key
        String cacheKey = DataSecurityInterface.class.getName();
        if (_logger.isDebugEnabled()) {
            _logger.debug("In putCachedSecurityBroker() ");
            _logger.debug("using session key=" + session);
            _logger.debug("    and cache key=" + cacheKey);
            _logger.debug("caching broker=" + broker);
        }
        
        // The listener ties the cached entry's lifetime to the session. When the session ends it
        // removes itself from the cache, so a later session builds a fresh broker.
        try {
            // Set up the listener to remove the cached broker
            // when we are no longer in use
            SessionContextDependentCache.SessionContextEndListener listener = new SessionContextDependentCache.SessionContextEndListener() {
                @Override
                public void sessionEnd(SessionContextInterface session) {
                    _logger.debug("In SessionContextEndListener sessionEnd ");
                    try
                    {
                        _logger.debug("Removed the CachedSessionEndListener and its CachedValueObject.");
                        // Removal failures are only logged, so session teardown goes on.
                        _cachedSessionObjects.removeSessionContextEndListener(session, this, true);
                    }
                    catch(IllegalStateException e)
                    {
                        _logger.debug("Error while destroying session.getUserContext() " ,e);
                    }
                }
            };

            // Actually put the security broker
            // in the session store
            _cachedSessionObjects.put(session , cacheKey, broker, listener);
            
        } catch (SessionContextDependentCacheException e) {
            // A caching failure is only logged. newBroker still returns the broker uncached, so
            // the next call for this session rebuilds it.
            _logger.debug("could not cache Security Broker", e);
        }

    }
  
}
