package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationCacheInitializer;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CacheMapDataXmlCommand;
import com.ralnoro.analytics.mfg.warranty.core.analysis.MapCoordinates;
import com.ralnoro.analytics.mfg.warranty.core.dview.AnalysisOptionsRetrievalMode;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.util.SerializedFileCacheManager;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileCategoryInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileTypeInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroupChildType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataTypeRecord;
import com.ralnoro.analytics.mfg.warranty.coreapi.graph.client.GraphFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.CacheResetEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.DataWarehouseRefreshInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.HashTree;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.NaturalOrderComparator;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.IdentityInterface;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is a singleton that encapsulates an in-memory system-wide
 * cache of data notebook metadata from the Metadata Repository and other
 * sources.
 */
public class MetadataCache 
{
	/**
	 * Reset Cache Event names.
	 */
	public static final String CACHERESETEVENT_SYSTEM_STARTUP = "SystemStartup";
	public static final String CACHERESETEVENT_MART_REFRESH = "MartRefresh";
	public static final String CACHERESETEVENT_MANUAL_REFRESH = "ManualRefresh";
	public static final String CACHERESETEVENT_ANALYSIS_OPTION_DEFAULTS_UPDATED = "AnalysisOptionDefaultsUpdated";
	
	private static final String XML_EXTENSION = ".xml";
	
	
	/**
	 * When true, getAnalysisOptionsXML returns null without reading the file cache, and resetCache
	 * does not start the background re-prime thread. setAnalysisOptionsXML still writes files
	 * either way.
	 */
	private static boolean suppressAOXMLCacheDueToIncompleteSecurityImplementation = false;
	
	/**
	 * In general security still has to be implemented properly to cache the AnalysisOptions XML. So this property can be used to toggle it on or off.
	 * @param set
	 */
	public static void setSuppressAOXMLDueToIncompleteSecurityImplementation( boolean set ) {
		suppressAOXMLCacheDueToIncompleteSecurityImplementation = set;
	}
	/**
	 * The singleton instance.
	 */
	private static MetadataCache _instance = new MetadataCache();
	
	
	/**
	 * Java locking object for synchronized methods.
	 */
	private Object _cacheLockObject = new Object();
	
	/**
	 * The data warehouse ETL refresh dates of the data sources.
	 */
	private List<DataWarehouseRefreshInfo> _latestWarehouseETLRefreshDates = new ArrayList<DataWarehouseRefreshInfo>();
	
	/**
	 * A list of all MetaDataCache messages of recent activities
	 */
	private List<CacheResetEvent> _cacheEvents = new ArrayList<CacheResetEvent>();
	
	
	/**
	 * Our local locale-based lookup table for DataSourceGroup cached objects.
	 */
	private Map<String, List<DataSourceGroup>> _dataSourceGroupLists = new LinkedHashMap<String, List<DataSourceGroup>>();
	
	
	/**
	 * Our local locale-based lookup table for DataSource cached objects.
	 */
	private Map<String, List<DataSource>> _dataSourceLists = new LinkedHashMap<String, List<DataSource>>();
	
	
	/**
	 * Our local locale-based lookup table for AnalysisType cached objects.
	 */
	private Map<String, Map<String, AnalysisType>> _analysisTypeMaps = new LinkedHashMap<String, Map<String, AnalysisType>>();
	
	
	/**
	 * Our local locale-based lookup table for DataType cached objects.
	 */
	private Map<String, List<DataType>> _dataTypeLists = new LinkedHashMap<String, List<DataType>>();
	
	
	/**
	 * Our local locale-based lookup table for DataTypeRecord cached objects.
	 */
	private Map<String, List<DataTypeRecord>> _dataRecordsLists = new LinkedHashMap<String, List<DataTypeRecord>>();
	
	
	/**
	 * The all-purpose SQL string to correct InputFieldValue(s) map for the purpose of possible
	 * value lookups. The key is the locale and the SQL string and the resulting value is the
	 * list of InputFieldValue items returned by the SQL.
	 */
	private Map<String, List<InputFieldValue>> _miscLookupSqlToListMap = new LinkedHashMap<String, List<InputFieldValue>>();
	
	
	/**
	 * All the analysis option group trees for locale-based keys.
	 */	
	private Map<String, Tree> _analysisOptionGroupTrees = new LinkedHashMap<String, Tree>();
	
	
	/**
	 * All the analysis options by AnalysisType for locale-based keys.
	 */
	private Map<String, Map<String, List<AnalysisOption>>> _analysisOptionsByAnalysisTypeMap = new LinkedHashMap<String, Map<String, List<AnalysisOption>>>();
	
	
	/**
	 * All the data selection attributes for a locale.
	 */
	private Map<String, Map<DataSelectionAttributeKey, List<DataSelectionAttribute>>> _dataSelectionAttributesByLocaleMap = new LinkedHashMap<String, Map<DataSelectionAttributeKey, List<DataSelectionAttribute>>>();
	
	
	/**
	 * All the data selection attribute groups for a locale.
	 */
	private Map<String, Map<DataSelectionAttributeKey, Tree>> _dataSelectionAttributeGroupsByLocaleMap = new LinkedHashMap<String, Map<DataSelectionAttributeKey, Tree>>();
	
	private Map<ID, String> _mapCoordinatesData = new HashMap<ID, String>();
	
	/**
	 * The cached analysis variables maps, keyed by a unique string.
	*/
	private Map<String, Map<String, String[]>> _analysisVariablesMaps = new LinkedHashMap<String, Map<String, String[]>>();
	
	
	/**
	 * Our lookup-table-name-based lookup table for TableMetadata cached objects.
	 */
	private Map<String, TableMetadata> _lookupTableMetadataMap = new LinkedHashMap<String, TableMetadata>();
	
	
	 /**
     * Our locale based lookup table for TableMetadata columnName mapping.
     */
    private Map<String, Map<String, String>> _lookupTableColumnsLabelsForLocaleMap = new HashMap<String, Map<String, String>>();
    
    private Map _metaObjectMirrorByIdLookup = new LinkedHashMap();
    
    
    private Map _metaObjectMirrorListByTypeLookup = new LinkedHashMap();
	
	/**
	 * Singleton constructor. Records the system startup event.
	 */
	private MetadataCache( )
	{
		//
		// Create the start event
		//
        CacheResetEvent event = new CacheResetEvent( CACHERESETEVENT_SYSTEM_STARTUP, new Date() );
        // Recorded at construction, so the event list always begins with the startup entry, even
        // before any reset.
        _cacheEvents.add( event );
	}
	/**
	 * Get the singleton instance.
	 * 
	 * @return The singleton instance.
	 */
	public static MetadataCache instance( )
	{
		return _instance;
	}
	
	
	public static boolean isCachingActive( )
	{
		// File-based caching counts as active only once a data cache location is configured. The
		// memory caches in this class are used either way.
		return Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue() != null;
	}
	/**
	     * Get the list of all descriptors of caches.
	     *
	     * @return The returned list of CacheFileCategoryInfo objects.
	     * @throws WarrantyException if we cannot generate the file size descriptors.
	     */
	    public List<CacheFileCategoryInfo> getCacheDescriptors()
	    	throws WarrantyException
    	{
    		List<CacheFileCategoryInfo> items = new ArrayList<CacheFileCategoryInfo>();
    		
    		try {
	        	CacheFileTypeInfo type = null;
	        	
	        	//
	        	// Start with simple memory caches
	        	//
	        	CacheFileCategoryInfo catTempMemory = new CacheFileCategoryInfo( "TempMemoryCacheWrite" );
		        catTempMemory.setIsMemoryCache( true );
		        items.add( catTempMemory );
		        type = new CacheFileTypeInfo( "WarrantyMetadataMirror", _metaObjectMirrorByIdLookup );
		        catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(	"DataSourceGroups", _dataSourceGroupLists );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(	"DataSources", _dataSourceLists );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(	"AnalysisTypes", _analysisTypeMaps );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(	"DataTypes", _dataTypeLists );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(	"DataRecords", _dataRecordsLists );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(	"SQLQueriesToLists", _miscLookupSqlToListMap );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(	"AnalysisOptionGroups", _analysisOptionGroupTrees );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(	"AnalysisVariablesMaps", _analysisVariablesMaps );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(	"LookupTableMetadataMap", _lookupTableMetadataMap );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(  "LookupTableColumnNameLabelsByLocale", _lookupTableColumnsLabelsForLocaleMap );
	        	catTempMemory.addType( type );
				type = new CacheFileTypeInfo(  "AnalysisOptionsByType", _analysisOptionsByAnalysisTypeMap );
				catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(  "DataSelectionAttributesByLocale", _dataSelectionAttributesByLocaleMap );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(  "DataSelectionAttributeGroupsByLocale", _dataSelectionAttributeGroupsByLocaleMap );
	        	catTempMemory.addType( type );
	        	type = new CacheFileTypeInfo(  "MapCoordinatesDataXmlByLocation", _mapCoordinatesData );
	        	catTempMemory.addType(type);
	        	
	        	//
	        	// AO XML
	        	//
	        	CacheFileCategoryInfo catAnalysisOptions = new CacheFileCategoryInfo( "AnalysisOptions" );
	        	items.add( catAnalysisOptions );
	        	type = new CacheFileTypeInfo( AnalysisOptionsRetrievalMode.STANDARD.getModeName(),
	        								  "aoxmlExplorer.dc",
	        								  "cacheType",
	        								  AnalysisOptionsRetrievalMode.STANDARD.getModeName() );
	        	catAnalysisOptions.addType( type );
	        	type = new CacheFileTypeInfo( AnalysisOptionsRetrievalMode.DSSPECIFIC.getModeName(),
	        								  "aoxmlExplorer.dc",
	        								  "cacheType",
	        								  AnalysisOptionsRetrievalMode.DSSPECIFIC.getModeName() );
	        	catAnalysisOptions.addType( type );
	        	type = new CacheFileTypeInfo( AnalysisOptionsRetrievalMode.ADMINDEFAULTS.getModeName(),
	        								  "aoxmlExplorer.dc",
	        								  "cacheType",
	        								  AnalysisOptionsRetrievalMode.ADMINDEFAULTS.getModeName() );
	        	catAnalysisOptions.addType( type );
	        	
	        	//
	        	// Queue Analysis Results cache
	        	//
	        	CacheFileCategoryInfo catAnalysisResults = new CacheFileCategoryInfo( "AnalysisResult" );
	        	items.add( catAnalysisResults );
	        	type = new CacheFileTypeInfo( EIType.AUTOMATED.getMetadataName() );
	        	catAnalysisResults.addType( type );
	        	type = new CacheFileTypeInfo( EIType.ANALYTICAL.getMetadataName() );
	        	catAnalysisResults.addType( type );
	        	type = new CacheFileTypeInfo( EIType.THRESHOLD.getMetadataName() );
	        	catAnalysisResults.addType( type );
	        	
	        	// File sizes are looked up only when a cache location exists. Otherwise the
	        	// AnalysisOptions and AnalysisResult categories are returned with just their type
	        	// names.
	        	if( isCachingActive() )
	        		SerializedFileCacheManager.instance().ferretOutFileSizesForCache( items );
	        	
	        	return items;
    		}
    		catch( Exception e ) {
    			// Any failure, including one from the file size scan, is wrapped, so callers see
    			// only WarrantyException.
    			throw new WarrantyException( "Failed to retrieve cache descriptors", e );
    		}
    	}
	    
	    
    /**
     * Get the list of all cache events in our list.
     * 
     * @return The returned list of CacheResetEvent objects.
     */
    public List<CacheResetEvent> getCacheResetEvents( )
    {
    	List list;
    	synchronized( _cacheLockObject ) {
    		// Collections.unmodifiableList gives a read-only view of the live event list, not a
    		// snapshot. Events added by later resets show up in a list already returned.
    		list = Collections.unmodifiableList( _cacheEvents );
    	}
    	return list;
    }
    
    
    public boolean isObjectInMirror( String dbKeyId )
    {
    	// True only when the database key has a mirror entry. Check this before
    	// getOmrIdForDatabaseId, which throws on a miss.
    	MetaObjectInfo moi = (MetaObjectInfo)_metaObjectMirrorByIdLookup.get( dbKeyId );
    	return moi != null;
    }
    
    
    /**
     * Wipe the read privileges of the given user for all metadata objects in the mirror of the given
     * type of objects that are readable but not writable for that user.
     *  
     * @param metaIdentityIfc
     * @param contentType
     * @throws RemoteException
     */
    public void wipeReadPrivsForUserInMirror( IdentityInterface metaIdentityIfc, String contentType )
    	throws RemoteException
	{
	    // The mirror methods use _metaObjectMirrorByIdLookup as their monitor, not
	    // _cacheLockObject. Mirror updates and the other caches therefore do not block each other.
	    synchronized( _metaObjectMirrorByIdLookup ) {
	    	String userId = metaIdentityIfc.getName();
    		List objectsOfType = (List)_metaObjectMirrorListByTypeLookup.get( contentType );
    		int cnt = objectsOfType == null ? 0 : objectsOfType.size();
    		for( int i=0; i < cnt; i++ ) {
	    		MetaObjectInfo moi = (MetaObjectInfo)objectsOfType.get( i );
	    		boolean isWritable = moi.isWritable( userId );
	    		// Only entries the user can read but not write lose read access. Writable entries
	    		// keep their read flag.
	    		if( ! isWritable && moi.isReadable( userId ) ) 
	    			moi.setIsReadable( userId, false );
    		}
	    }
	}
    
    
    
    /**
     * Grants read access to the user for every listed object they cannot write. An unknown
     * database key throws IllegalArgumentException, but objects earlier in the list have already
     * been updated by then.
     */
    public void updateReadPrivsForUserInMirrorForObjects( List<BaseDocumentSmartObjectStubInterface> objects,
    													  IdentityInterface metaIdentityIfc )
    	throws RemoteException, ServiceException
	{
	    synchronized( _metaObjectMirrorByIdLookup ) {
	    	String userId = metaIdentityIfc.getName();
	    	int cnt = objects.size();
	    	for( int i=0; i < cnt; i++ ) {
	    		BaseDocumentSmartObjectStubInterface bdi = objects.get( i );
	    		String dbKey = bdi.getDatabaseKey();
	    		MetaObjectInfo moi = (MetaObjectInfo)_metaObjectMirrorByIdLookup.get( dbKey );
	    		if( moi == null )
	    			throw new IllegalArgumentException( "Failed to find object with ID=[" + dbKey + "] for user privileges update" );
	    		if( ! moi.isWritable( userId ) )
	    			moi.setIsReadable( userId, true );
	    	}
	    }
	}
    
    
    /**
     * Throws IllegalArgumentException when the key is not mirrored; it never returns null for a
     * missing entry.
     */
    public String getOmrIdForDatabaseId( String dbKey )
    {
    	String omrId = null;
	    synchronized( _metaObjectMirrorByIdLookup ) {
    		MetaObjectInfo moi = (MetaObjectInfo)_metaObjectMirrorByIdLookup.get( dbKey );
    		if( moi == null )
    			throw new IllegalArgumentException( "Failed to find object with ID in cache=[" + dbKey + "] for OMR ID lookup" );
    		omrId = moi.getOmrId();
	    }
	    return omrId;
    }
    
    
    /**
     * Returns ID objects for the mirrored objects of one content type, filtered by the filter
     * type. An unknown content type yields an empty set.
     */
    public Set getMetaObjectIDsForUserByType( IdentityInterface metaIdentityIfc,
    										  String contentType,
    										  RetrievalFilter filter )
    	throws RemoteException, ServiceException
    {
    	String userId = metaIdentityIfc.getName();
    	Set idsToReturn;
	    synchronized( _metaObjectMirrorByIdLookup ) {
	    	idsToReturn = new HashSet();
	    	// Ordinal values handled below: 1 selects writable objects, 2 selects objects the user
	    	// cannot write, and 4 selects shared objects the user can read.
	    	int retrieveType = filter.getType().getOrdinalValue();
	    	List objectsByType = (List)_metaObjectMirrorListByTypeLookup.get( contentType );
	    	for( int i=0; objectsByType != null && i < objectsByType.size(); i++ ) {
	    		boolean retrieveId = true;
	    		MetaObjectInfo moi = (MetaObjectInfo)objectsByType.get( i );
	    		// 1 = editable, 2 = read-only, 4 = shared
	    		switch( retrieveType ) {
		    		case 1:
		    			retrieveId = moi.isWritable( userId );
		    			break;
		    			
		    		case 2:
		    			retrieveId = ! moi.isWritable( userId );
		    			break;
		    			
		    		case 4:
		    			retrieveId = moi.isShared() && moi.isReadable( userId );
		    			break;
	    		}
	    		// Any other ordinal leaves retrieveId true, so every object of the content type is
	    		// returned.
	    		if( retrieveId ) {
		    		// For filter 4 the object already passed isShared(), so the ID is marked
		    		// shared without asking again.
		    		boolean isShared = retrieveType == 4 ? true : moi.isShared();
		    		String dbKey = moi.getDbId();
		    		idsToReturn.add( new ID( dbKey, isShared ) );
	    		}
	    	}
	    }
	    return idsToReturn;
    }
    
    
    /**
     * Every element must be a BaseDocumentSmartObjectStubInterface or the cast throws
     * ClassCastException. The monitor is re-entrant, so the nested lock taken in
     * addMetaObjectToMirror does not deadlock.
     */
    public void addMetaObjectListToMirror( List objects, IdentityInterface metaIdentityIfc, String contentType )
    	throws RemoteException, ServiceException
	{
	    synchronized( _metaObjectMirrorByIdLookup ) {
		    int i = 0;
		    for( i=0; i < objects.size(); i++ ) {
			    Object obj = objects.get( i );
			    BaseDocumentSmartObjectStubInterface bdi = (BaseDocumentSmartObjectStubInterface)obj;
			    addMetaObjectToMirror( bdi, metaIdentityIfc, contentType );
		    }
	    }
	}
    
    
    /**
     * Does nothing unless USE_METADATA_CACHE_MIRROR is on. A new key gets one MetaObjectInfo
     * stored both by id and in its content type list.
     */
    public void addMetaObjectToMirror( BaseDocumentSmartObjectStubInterface bdi, IdentityInterface metaIdentityIfc, String contentType )
    	throws RemoteException, ServiceException
	{
    	if( Configuration.USE_METADATA_CACHE_MIRROR.getBooleanValue() ) {
		    synchronized( _metaObjectMirrorByIdLookup ) {
			    String dbKeyId = bdi.getDatabaseKey();
			    String userId = metaIdentityIfc.getName();
			    // An already-mirrored key is not added again. Instead this user's cached
			    // privileges on it are dropped through removeMetaObjectInfo.
			    if( _metaObjectMirrorByIdLookup.get( dbKeyId ) == null ) {
			    	String omrId = bdi.getReposId();
			    	MetaObjectInfo moi = new MetaObjectInfo( dbKeyId, omrId );
			    	_metaObjectMirrorByIdLookup.put( moi.getDbId(), moi );
			    	List objectsOfType = (List)_metaObjectMirrorListByTypeLookup.get( contentType );
			    	if( objectsOfType == null ) {
			    		objectsOfType = new ArrayList();
			    		_metaObjectMirrorListByTypeLookup.put( contentType, objectsOfType );
			    	}
			    	// The by-id map and the by-type list hold the same MetaObjectInfo instance. A
			    	// privilege change made through either lookup is therefore seen by both.
			    	objectsOfType.add( moi );
			    }
			    else
			    	removeMetaObjectInfo( dbKeyId, userId );
		    }
    	}
	}
    
    
    /**
     * Remove the metadata object with the given database key from the mirror.
     * 
     * @param dbKeyId The database key ID.
     * @param contentType The content type.
     * @throws RemoteException fatal network error.
     * @throws ServiceException metadata error.
     */
    public void removeMetaObjectFromMirror( String dbKeyId, String contentType )
    	throws RemoteException, ServiceException
	{
    	if( Configuration.USE_METADATA_CACHE_MIRROR.getBooleanValue() ) {
		    synchronized( _metaObjectMirrorByIdLookup ) {
			    // An unknown key is ignored. contentType must match the type the object was added
			    // under, or its entry stays in that type list while leaving the by-id map.
			    MetaObjectInfo moi = (MetaObjectInfo)_metaObjectMirrorByIdLookup.get( dbKeyId );
			    if( moi != null ) {
			    	_metaObjectMirrorByIdLookup.remove( dbKeyId );
			    	List objectsOfType = (List)_metaObjectMirrorListByTypeLookup.get( contentType );
			    	if( objectsOfType != null )
			    		objectsOfType.remove( moi );
			    }
		    }
    	}
	}
    
    
    /**
     * Does nothing unless the mirror is enabled. When enabled, an unknown key throws
     * IllegalStateException.
     */
    public void setIsShared( String dbKeyId, boolean set )
    	throws RemoteException, ServiceException
	{
    	if( Configuration.USE_METADATA_CACHE_MIRROR.getBooleanValue() ) {
		    synchronized( _metaObjectMirrorByIdLookup ) {
			    MetaObjectInfo moi = (MetaObjectInfo)_metaObjectMirrorByIdLookup.get( dbKeyId );
			    if( moi == null )
			    	throw new IllegalStateException( "Failed to find mirror object with database key=" + dbKeyId );
			    moi.setIsShared( set );
		    }
    	}
	}
    
    
    public void setIsAuthorized( BaseDocumentSmartObjectStubInterface bdi,
    							 IdentityInterface metaIdentityIfc,
    							 String privName,
    							 boolean set )
    	throws RemoteException, ServiceException
	{
    	String dbKeyId = bdi.getDatabaseKey();
    	setIsAuthorized( dbKeyId, metaIdentityIfc.getName(), privName, set );
	}
    
    
    /**
     * Does nothing unless the mirror is enabled. When enabled, an unknown key throws
     * IllegalStateException.
     */
    public void setIsAuthorized( String dbKeyId,
    							 String userId,
    							 String privName,
    							 boolean set )
    	throws RemoteException, ServiceException
	{
    	if( Configuration.USE_METADATA_CACHE_MIRROR.getBooleanValue() ) {
		    synchronized( _metaObjectMirrorByIdLookup ) {
			    MetaObjectInfo moi = (MetaObjectInfo)_metaObjectMirrorByIdLookup.get( dbKeyId );
			    if( moi == null )
			    	throw new IllegalStateException( "Failed to find mirror object with database key=" + dbKeyId );
		    	// Privilege names are matched case-insensitively: "read", "READ" and "Read" all
		    	// set the read flag. Any other name throws.
		    	if( privName.equalsIgnoreCase( "Read" ) )
		    		moi.setIsReadable( userId, set );
		    	else if( privName.equalsIgnoreCase( "Write" ) )
		    		moi.setIsWritable( userId, set );
		    	else if( privName.equalsIgnoreCase( "Delete" ) )
		    		moi.setIsDeletable( userId, set );
		    	else
		    		throw new IllegalArgumentException( "Unknown metadata access privilege name: [" + privName + "]" );
		    }
    	}
	}
    
    
    /**
     * Callers must hold the _metaObjectMirrorByIdLookup monitor. The only caller,
     * addMetaObjectToMirror, does.
     */
    private void removeMetaObjectInfo( String dbKeyId,
    								   String userId )
    	throws RemoteException, ServiceException
	{
	    MetaObjectInfo moi = (MetaObjectInfo)_metaObjectMirrorByIdLookup.get( dbKeyId );
	    if( moi == null )
	    	throw new IllegalStateException( "Failed to find mirror object with database key=" + dbKeyId );
	    moi.removeUserAuth( userId );
	}
    
    
    /**
     * Get the data warehouse ETL refresh date.
     *
     * @return The cached warehouse ETL refresh date, or null if not yet loaded.
     */
    public Date getDataWarehouseETLRefreshDate( ID dataSourceId )
    {
    	Date refreshDate = null;
    	synchronized( _latestWarehouseETLRefreshDates )
    	{
    		int cnt = _latestWarehouseETLRefreshDates.size();
    		// The first entry whose source id matches, ignoring case, wins. Null is returned when
    		// no entry matches or the list has not been set yet.
    		for( int i=0; refreshDate == null && i < cnt; i++ ) {
    			DataWarehouseRefreshInfo ri = _latestWarehouseETLRefreshDates.get( i );
    			if( ri.getDataSourceId().equalsIgnoreCase( dataSourceId.getInternalRep() ) )
    				refreshDate = ri.getWarehouseETLRefreshDateTime();
    		}
    	}
    	return refreshDate;
    }
    
    
    /**
     * Get the data warehouse ETL refresh dates.
     *
     * @return The cached warehouse ETL refresh dates in an unmodifiable list.
     */
    public List<DataWarehouseRefreshInfo> getDataWarehouseETLRefreshDates( )
    {
    	List<DataWarehouseRefreshInfo> refreshDates = null;
    	synchronized( _latestWarehouseETLRefreshDates )
    	{
    		refreshDates = Collections.unmodifiableList( _latestWarehouseETLRefreshDates );
    	}
    	return refreshDates;
    }
    
    
    /**
     * Put the data warehouse ETL refresh date list for all the DataSource warehouses.
     *
     * @param etlRefreshDates The list of DataWarehouseRefreshInfo objects.
     */
    public void setDataWarehouseETLRefreshDates( List<DataWarehouseRefreshInfo> etlRefreshDates )
    {
    	synchronized( _latestWarehouseETLRefreshDates )
    	{
    		// Replaces the whole list rather than merging. A null argument throws from addAll
    		// after the clear, which leaves the list empty.
    		_latestWarehouseETLRefreshDates.clear();
    		_latestWarehouseETLRefreshDates.addAll( etlRefreshDates );
    	}
    }
    
    
    /**
     * Reset the cache by clearing all the data cached within.
     * 
     * @param eventCode The reset event code.
     */
    public void resetCache( String eventCode )
    {
    	// Order matters. The event is logged first, then the memory maps are cleared, then the AO
    	// XML files are deleted, and the re-prime thread starts last so its fresh data is not
    	// wiped by the clears. Any exception is swallowed, so this method never throws.
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
	    		//
	    		// Create the event object
	    		//
	            CacheResetEvent event = new CacheResetEvent( eventCode, new Date() );
	            _cacheEvents.add( event );
	            
	            //
	            // Clear all the lists
	            //
	            _dataSourceGroupLists.clear();
	        	_dataSourceLists.clear();
	        	_analysisTypeMaps.clear();
	        	_dataTypeLists.clear();
	        	_dataRecordsLists.clear();
	        	_miscLookupSqlToListMap.clear();
	        	_analysisOptionGroupTrees.clear();
	        	_analysisOptionsByAnalysisTypeMap.clear();
	        	_dataSelectionAttributesByLocaleMap.clear();
	        	_dataSelectionAttributeGroupsByLocaleMap.clear();
	        	_mapCoordinatesData.clear();
	        	// GraphFactory holds its own copy of the map coordinates, filled together with
	        	// _mapCoordinatesData in setMapCoordinatesDataXml. Both copies must be cleared
	        	// together.
	        	GraphFactory.clearMapCoordinates();
	        	_lookupTableMetadataMap.clear();
	        	_lookupTableColumnsLabelsForLocaleMap.clear();
	        
	        	//
	            // Now nuke the files associated
	            //
	        	deleteAnalysisOptionsXML();
	        	
	        	//
	        	// And lastly prime the cache with new information.
	        	//
	        	if( ! suppressAOXMLCacheDueToIncompleteSecurityImplementation ) {
	        		// This is reached only if the file delete did not throw. A failed delete
	        		// leaves the cache empty with no re-prime thread started. The thread runs on
	        		// the session info of the application instance, not of any caller.
	        		Thread t = new Thread( new WarrantyApplicationCacheInitializer(
		        								WarrantyAnalysisApplication.getInstance().getSessionInfo()
		        										) );
		        	t.start();
	        	}
    		}
    		catch( Exception e ) {
    			// ok... we tried? anyone want to try again?
    		}
    	}
    }
    
    
    
    /**
     * Same memory clear as resetCache, but only the AO XML files of the given analysis type are
     * deleted, and no re-prime thread is started. Exceptions are swallowed.
     */
    public void deleteCache( String eventCode, AnalysisType _analType )
    {
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
	    		//
	    		// Create the event object
	    		//
	            CacheResetEvent event = new CacheResetEvent( eventCode, new Date() );
	            _cacheEvents.add( event );
	            
	            //
	            // Clear all the lists
	            //
	            _dataSourceGroupLists.clear();
	        	_dataSourceLists.clear();
	        	_analysisTypeMaps.clear();
	        	_dataTypeLists.clear();
	        	_dataRecordsLists.clear();
	        	_miscLookupSqlToListMap.clear();
	        	_analysisOptionGroupTrees.clear();
	        	_analysisOptionsByAnalysisTypeMap.clear();
	        	_dataSelectionAttributesByLocaleMap.clear();
	        	_dataSelectionAttributeGroupsByLocaleMap.clear();
	        	_mapCoordinatesData.clear();
	        	GraphFactory.clearMapCoordinates();
	        	_lookupTableMetadataMap.clear();
	        	_lookupTableColumnsLabelsForLocaleMap.clear();
	        
	        	//
	            // Now nuke the files associated
	            //
	        	deleteSingleAnalysisOptionsXML(_analType);
    		}
    		catch( Exception e ) {
    			// ok... we tried? anyone want to try again?
    		}
    	}
    }
    
    
    /**
     * Look up a list of InputFieldValues by the SQL string used to fetch them.
     * 
     * @param locale The locale of the session.
     * @param sql The SQL string to look up.
     * @return The fetched InputFieldValue objects in a list, null if not found.
     */
    public List<InputFieldValue> lookUpValuesForSqlString( Locale locale, String sql )
    {
    	List<InputFieldValue> values = null;
    	synchronized( _cacheLockObject )
    	{
    		// Entries are keyed by locale plus SQL text, for example "en_US_SELECT ...". The same
    		// SQL under another locale is a separate entry.
    		String key = locale.toString() + "_" + sql;
    		values = _miscLookupSqlToListMap.get( key );
    	}
    	return values;
    }
    
    
    /**
     * Put a list of InputFieldValues into the cache by passing in their SQL string.
     * 
     * @param locale The locale of the session.
     * @param sql The SQL string used to fetch the InputFieldValue objects.
     * @param values The list of InputFieldValue objects.
     */
    public void putValuesForSqlString( Locale locale, String sql, List<InputFieldValue> values )
    {
    	synchronized( _cacheLockObject )
    	{
    		String key = locale.toString() + "_" + sql;
    		// Replaces any earlier list for the key. Storing null makes the next lookup miss
    		// again, so the query is re-run.
    		values = _miscLookupSqlToListMap.put( key, values );
    	}
    }
    
    
    /**
     * Get the cached DataSourceGroup list.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx Database connection.
     * @return The returned list of DataSourceGroup objects in an unmodifiable list.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public List<DataSourceGroup> getDataSourceGroups( SQLUtil sqlUtil, Connection dbx )
    	throws WarrantyException
    {
    	String localeStr =  sqlUtil.getSessionInfo().getLocale().toString();
    	return getDataSourceGroups( sqlUtil, dbx, localeStr );
    }
    
    
    
    /**
     * Get the cached DataSourceGroup list.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx Database connection.
     * @param localeStr The locale of the session.
     * @return The returned list of DataSourceGroup objects in an unmodifiable list.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public List<DataSourceGroup> getDataSourceGroups( SQLUtil sqlUtil, Connection dbx, String localeStr )
    	throws WarrantyException
    {
    	MetadataCacheReader reader = new MetadataCacheReader( sqlUtil, dbx );
    	return getDataSourceGroups( sqlUtil, dbx, reader, localeStr );
    }
    

    /**
     * Get the cached DataSourceGroup list, hopefully cached for the current locale. Cache the
     * values if first not found.
     * 
     * @param sqlUtil SQL utility code (unused).
     * @param dbx (unused).
     * @param reader The MetadataCacheReader to use.
     * @param localeStr The locale of the session.
     * @return The returned list of DataSourceGroup objects in an unmodifiable list.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    private List<DataSourceGroup> getDataSourceGroups( SQLUtil sqlUtil,
    												   Connection dbx,
    												   MetadataCacheReader reader,
    												   String localeStr )
    	throws WarrantyException
    {
    	List<DataSourceGroup> dataSourceGroups = null;
    	synchronized( _cacheLockObject )
    	{
    	try
    	{
    		// Holds the cache lock. The result is a read-only view over the cached list, so
    		// callers see the same elements as the cache.
    		List<DataSourceGroup> cachedDataSourceGroups = _dataSourceGroupLists.get( localeStr );
			if( cachedDataSourceGroups == null )
			{
				cachedDataSourceGroups = reader.getDataSourceGroups();
				_dataSourceGroupLists.put( localeStr, cachedDataSourceGroups );
			}
			dataSourceGroups = Collections.unmodifiableList( cachedDataSourceGroups );
    	}
    	catch( Exception e ) {
			throw new WarrantyException( "Failed to retrieve cached list of DataSourceGroup objects", e );
		}
    	}
    	return dataSourceGroups;
    }
    
    
    /**
     * Get the cached DataSource list (of ALL available data sources), hopefully cached for the current locale. Cache the
     * values if first not found.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx Database connection.
     * @return The returned list of DataSource objects.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    private List<DataSource> getDataSourcesAll( SQLUtil sqlUtil, Connection dbx )
    	throws WarrantyException
    {
    	// Returns the cached list itself, not a copy or a view. The public callers wrap it or
    	// filter it into a new list before handing it out.
    	List<DataSource> dataSources = null;
    	List<DataSource> cachedDataSources;
    	try
    	{
    		String localeStr = sqlUtil.getSessionInfo().getLocale().toString();
    		cachedDataSources = _dataSourceLists.get( localeStr );
			if( cachedDataSources == null )
			{
				MetadataCacheReader reader = new MetadataCacheReader( sqlUtil, dbx );
		    	// The groups are loaded through the same reader and cached under the same locale
		    	// as a side effect.
		    	List<DataSourceGroup> dataSourceGroups = getDataSourceGroups( sqlUtil, dbx, reader, localeStr );	    	
				cachedDataSources = reader.getDataSources( null, dataSourceGroups );
				_dataSourceLists.put( localeStr, cachedDataSources );
			}
    	}
    	catch( Exception e ) {
			throw new WarrantyException( "Failed to retrieve cached DataSource list", e );
		}
    	dataSources = cachedDataSources;
    	return dataSources;
    }
    
    
	/**
	 * Lookup a list of DataSource objects by a list of their IDs.
	 * 
	 * @param sqlUtil SQL utility code.
	 * @param dbx Database connection.
	 * @param dataSourceIdList The list of IDs.
	 * @return The returned list of DataSource objects.
     * @throws WarrantyException if the list or the individuals IDs in that list are invalid.
	 */
	public List<DataSource> getDataSources( SQLUtil sqlUtil, 
											Connection dbx,
											List<ID> dataSourceIdList )
		throws WarrantyException
	{
		List<DataSource> dataSources = null;
		synchronized( _cacheLockObject )
		{
			try
			{
			    List<DataSource> cachedDataSources = getDataSourcesAll( sqlUtil, dbx );
			                 
			    // A null or empty ID list means all cached data sources are returned.
			    if( dataSourceIdList != null && ! dataSourceIdList.isEmpty() )		    	
			    	dataSources = findDataSourcesForDataSourceIds( cachedDataSources, dataSourceIdList );
			    else
			    	dataSources = Collections.unmodifiableList( cachedDataSources );
			}
			catch( Exception e ) {
				throw new WarrantyException( "Failed to retrieve cached DataSource list", e );
			}
		}
		return dataSources;
	}
	
	
	/**
	 * Lookup a list of DataSource objects by a list of data source group IDs.
	 * 
	 * @param sqlUtil SQL utility code.
	 * @param dbx Database connection.
	 * @param groupIdList The list of group IDs.
	 * @return The returned list of DataSource objects.
     * @throws WarrantyException if the list or the individuals IDs in that list are invalid.
	 */
	public List<DataSource> getDataSourcesForGroups( SQLUtil sqlUtil, 
													 Connection dbx,
													 List<ID> groupIdList )
		throws WarrantyException
	{
		List<DataSource> dataSources = null;
		synchronized( _cacheLockObject )
		{
			try
			{
			    List<DataSource> cachedDataSources = getDataSourcesAll( sqlUtil, dbx );
			                 
			    if( groupIdList != null && ! groupIdList.isEmpty() )		    	
			    	dataSources = findDataSourcesForDataSourceGroupIds( cachedDataSources, groupIdList );
			    else
			    	dataSources = Collections.unmodifiableList( cachedDataSources );
			}
			catch( Exception e ) {
				throw new WarrantyException( "Failed to retrieve DataSource list for the set of data source group objects", e );
			}
		}
		return dataSources;
	}
    
    
    /**
     * Lookup a data source object by its id.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx Database connection.
     * @return The returned DataSource object, null if not found.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public DataSource getDataSource( SQLUtil sqlUtil, 
    								 Connection dbx,
    								 ID dataSourceId )
    	throws WarrantyException
    {
    	DataSource dataSource = null;
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
				List<DataSource> cachedDataSources = getDataSourcesAll( sqlUtil, dbx );
	            dataSource = findDataSource( cachedDataSources, dataSourceId );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve cached DataSource object for ID [" + dataSourceId + "]", e );
    		}
    	}
    	return dataSource;
    }
    
    
    /**
     * Find this data source in this list and return it.
     * 
     * @param dataSources The list of DataSource objects to search.
     * @param dsId The DataSource ID of the source to match as input to this function.
     */
	protected static DataSource findDataSource( List<DataSource> dataSources, ID dsId )
	{
		DataSource dataSource = null;
		int cnt = dataSources.size();
		for( int dsIdx=0; dataSource == null && dsIdx < cnt; dsIdx++ ) {
			DataSource ds = dataSources.get( dsIdx );
			if( ds.getId().equals( dsId ) )
				dataSource = ds;
		}
		return dataSource;
	}
	
	
	
	/**
     * Find the data sources in this list matching the given IDs and return them.
     * 
     * @param dataSources The list of DataSource objects to search.
     * @param dataSourceIds The DataSource IDs to match.
     */
	private List<DataSource> findDataSourcesForDataSourceIds( List<DataSource> dataSources, List<ID> dataSourceIds )
	{
		// The result follows the order of the cached list, not of dataSourceIds. An ID listed
		// twice adds its source twice; IDs with no match are skipped silently.
		List<DataSource> foundSources = new ArrayList<DataSource>();
		int cnt = dataSources.size();
		for( int dtIdx=0; dtIdx < cnt; dtIdx++ ) {
			DataSource ds = dataSources.get( dtIdx );
			int tcnt = dataSourceIds.size();
			for( int idIdx=0; idIdx < tcnt; idIdx++ ) {
				ID dtId = dataSourceIds.get( idIdx );
				if( ds.getId().equals( dtId ) )
					foundSources.add( ds );
			}
		}
		return foundSources;
	}
	
	private List<DataSource> findDataSourcesForDataSourceGroupIds( List<DataSource> dataSources, List<ID> dataSourceGroupsIds )
	{
		List<DataSource> foundSources = new ArrayList<DataSource>();
		int cnt = dataSources.size();
		for( int dsIdx=0; dsIdx < cnt; dsIdx++ ) {
			DataSource ds = dataSources.get( dsIdx );
			int tcnt = dataSourceGroupsIds.size();
			for( int idIdx=0; idIdx < tcnt; idIdx++ ) {
				ID dsgId = dataSourceGroupsIds.get( idIdx );
				if( ds.getGroupId().equals( dsgId ) )
					foundSources.add( ds );
			}
		}
		return foundSources;
	}
    
    

    /**
     * Get a list of AnalysisType objects by their meta names, or all AnalysisTypes
     * if the input list is null or empty.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx The database connection to use.
     * @param metaNames An optional list of meta names.
     * @return The returned list of AnalysisType objects.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public List<AnalysisType> getAnalysisTypes( SQLUtil sqlUtil, 
    											Connection dbx,
    											List<String> metaNames )
    	throws WarrantyException
    {
    	// The values are copied into a new ArrayList, so the caller may modify the result without
    	// touching the cache.
    	Map<String, AnalysisType> analTypeMap = getAnalysisTypesMap( sqlUtil, dbx, metaNames );
    	return new ArrayList<AnalysisType>( analTypeMap.values() );
    }
    
    
    /**
     * Get the cached Map of all AnalysisType objects keyed by their meta names.
     *
     * @param sqlUtil SQL utility code.
     * @param dbx The database connection to use.
     * @param localeStr The locale of the session.
     * @return The returned unmodifiable map of AnalysisType objects.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public Map<String, AnalysisType> getAnalysisTypesMap( SQLUtil sqlUtil, 
    													  Connection dbx,
    													  String localeStr )
    	throws WarrantyException
    {
    	Map<String, AnalysisType> analysisTypes = null;
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
    			// Analysis types are cached per locale string, so each locale is read from the
    			// database once until the next reset.
    			Map<String, AnalysisType> cachedAnalysisTypesMap = _analysisTypeMaps.get( localeStr );
    			if( cachedAnalysisTypesMap == null )
    			{
    				MetadataCacheReader reader = new MetadataCacheReader( sqlUtil, dbx );
    				cachedAnalysisTypesMap = reader.getAnalysisTypesMap(); 
    				_analysisTypeMaps.put( localeStr, cachedAnalysisTypesMap );
    			}
    			analysisTypes = Collections.unmodifiableMap( cachedAnalysisTypesMap );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve cached AnalysisType map", e );
    		}
    	}
    	return analysisTypes;
    }
    
    
    /**
     * Get the cached Map of all AnalysisType objects keyed by their meta names.
     *
     * @param sqlUtil SQL utility code.
     * @param dbx The database connection to use.
     * @return The returned unmodifiable map of AnalysisType objects.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public Map<String, AnalysisType> getAnalysisTypesMap( SQLUtil sqlUtil, 
    													  Connection dbx )
    	throws WarrantyException
    {
    	String localeStr = sqlUtil.getSessionInfo().getLocale().toString();
    	return getAnalysisTypesMap( sqlUtil, dbx, localeStr );
    }
    
    
    /**
     * Get a Map of AnalysisType objects for the given meta names, or all of them if the
     * list is null or empty.
     *
     * @param sqlUtil SQL utility code.
     * @param dbx The database connection to use.
     * @param metaNames An optional list of meta names.
     * @return The returned map of AnalysisType objects.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public Map<String, AnalysisType> getAnalysisTypesMap( SQLUtil sqlUtil, 
    													  Connection dbx,
    													  List<String> metaNames )
    	throws WarrantyException
    {
    	Map<String, AnalysisType> analysisTypes = null;
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
    			Map<String, AnalysisType> allAnalTypes = getAnalysisTypesMap( sqlUtil, dbx );
    			// With names given, an unknown name throws. With a null or empty list, a read-only
    			// view of all types is returned.
    			if( metaNames != null && ! metaNames.isEmpty() )
    				analysisTypes = getAnalysisTypesSubsetMap( metaNames, allAnalTypes );
    			else			                    
    				analysisTypes = Collections.unmodifiableMap( allAnalTypes );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve map of AnalysisType objects", e );
    		}
    	}
    	return analysisTypes;
    }
    
    
    /**
     * Get a List of AnalysisType objects for the given meta names while *retaining* any duplicates.
     * 
     * @param dbx
     * @param metaNames
     * @return The returned List of AnalysisType objects.
     * @throws WarrantyException
     */
    public List<AnalysisType> getAnalysisTypesWhileRetainingDuplicates( SQLUtil sqlUtil, 
            															Connection dbx,
            															List<String> metaNames )
    	throws WarrantyException
	    	{
	    	List<AnalysisType> analysisTypes = null;
	    	synchronized( _cacheLockObject )
	    	{
	    		try
	    		{
	    			Map<String, AnalysisType> allAnalTypes = getAnalysisTypesMap( sqlUtil, dbx );
	    			analysisTypes = getAnalysisTypesWhileRetainingDuplicates( metaNames, allAnalTypes );
	    		}
	    		catch( Exception e ) {
	    			throw new WarrantyException( "Failed to retrieve map of AnalysisType objects", e );
	    		}
	    	}
	    	return analysisTypes;
	    }
    
    
    /**
     * Find an analysis type for the given meta name.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx The database connection to use.
     * @param metaName The meta name to look for.
     * @return The returned AnalysisType type.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public AnalysisType getAnalysisType( SQLUtil sqlUtil, 
    									 Connection dbx,
    									 String metaName )
    	throws WarrantyException
   {
    	AnalysisType type = null;
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
    			Map<String, AnalysisType> analysisTypes = getAnalysisTypesMap( sqlUtil, dbx );
    			type = getAnalysisType( metaName, analysisTypes );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve cached AnalysisType object for name [" + metaName + "]", e );
    		}
    	}
    	return type;
    }
    
    
   /**
    * Find a List of AnalysisType objects by a List of their meta names(while retaining duplicates).
    * 
    * @param metaNames
    * @param allAnalTypes
    * @return
    * @throws WarrantyException
    */
   private List<AnalysisType> getAnalysisTypesWhileRetainingDuplicates( List<String> metaNames,
           																Map<String, AnalysisType>allAnalTypes )
    	throws WarrantyException
    	{
	    	// Unlike getAnalysisTypesSubsetMap, unknown names are skipped silently and a repeated
	    	// name yields the type again. For example, names [A, B, A] where B is unknown return
	    	// [A, A].
	    	int nMetaNames = metaNames.size();
	    	List<AnalysisType> rv = new ArrayList<AnalysisType>( nMetaNames );
	    	for( int i=0; i < nMetaNames; i++ ) {
	    		Object metaName = metaNames.get( i );
	    		AnalysisType atype = allAnalTypes.get( metaName );
	    		if( atype != null )
	    			rv.add( atype );
	    	}
	    	return rv;
    	}
    
    
    /**
     * Find an analysis type for the given meta name.
     * 
     * @param metaName The meta name to look for.
     * @param analysisTypes A map of AnalysisType objects keyed by their meta names.
     * @return The returned AnalysisType type.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    private AnalysisType getAnalysisType( String metaName, Map<String, AnalysisType> analysisTypes )
    	throws WarrantyException
   {
    	int maxSeqNo = -1;
    	AnalysisType analType = null;
    	for( Iterator<AnalysisType> iter=analysisTypes.values().iterator(); iter.hasNext(); )
    	{
    		AnalysisType testAnalType = iter.next();
    		if( testAnalType.hashCode() > maxSeqNo )
    			maxSeqNo = testAnalType.hashCode();
    		// Matching ignores case, and the loop does not stop at a hit, so the last match in map
    		// order is returned. No match throws IllegalArgumentException.
    		if( testAnalType.getInternalRepresentation().equalsIgnoreCase( metaName ) )
    			analType = testAnalType;
    	}
    	if( analType == null )
    		throw new IllegalArgumentException( "Failed to find AnalysisType for name [" + metaName + "]" );
    	return analType;
    }
    
    
    /**
     * Get a Map of AnalysisType objects keyed by their internal representations.
     * 
     * @param metaNames
     * @param allAnalTypes
     * @return
     * @throws WarrantyException
     */
    private Map<String, AnalysisType> getAnalysisTypesSubsetMap( List<String> metaNames,
                                                                 Map<String, AnalysisType>allAnalTypes )
    	throws WarrantyException
    {
    	// Each name must be a key of allAnalTypes, or IllegalArgumentException is thrown. Repeated
    	// names collapse into one entry, and the result keeps the order of first appearance.
    	Map<String, AnalysisType> analTypeMap = new LinkedHashMap<String, AnalysisType>( metaNames.size() );
    	for( Iterator<String> metaNameItr=metaNames.iterator(); metaNameItr.hasNext(); )
    	{
    		String metaName = metaNameItr.next();
    		AnalysisType atype = allAnalTypes.get( metaName );
    		if( atype == null )
    			throw new IllegalArgumentException( "Unknown analysis type meta name [" + metaName + "]" );
    		analTypeMap.put( atype.getInternalRepresentation(), atype );
    	}
    	return analTypeMap;
    }
    
    
    /**
     * Get the warranty type by its meta name.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx Database connection.
     * @param metaName The meta name of the warranty type to look for.
     * @return The returned warranty type.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public WarrantyType getWarrantyType( SQLUtil sqlUtil, 
    									 Connection dbx,
    			   						 String metaName )
    	throws WarrantyException
    {
    	WarrantyType warrantyType = null;
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
    			List<DataSourceGroup> dataSourceGroups = getDataSourceGroups( sqlUtil, dbx );
    			warrantyType = getWarrantyType( metaName, dataSourceGroups );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve WarrantyType object for name [" + metaName + "]", e );
    		}
        }
        return warrantyType;
    }
    

    
    /**
     * Static utility function to find the WarrantyType by its meta name in the given list
     * of DataSourceGroup objects. If none is found, a new WarrantyType for the meta name is returned.
     * 
     * @param metaName Name (internal rep) of the warranty type to look for.
     * @param dataSourceGroups The list of DataSourceGroup objects to search.
     */
    protected static WarrantyType getWarrantyType( String metaName, List<DataSourceGroup> dataSourceGroups )
	     throws WarrantyException
   {
    	// Uses the first group whose warranty type matches exactly, case-sensitively. With no
    	// match, a new WarrantyType is returned using metaName for both arguments, so this never
    	// returns null.
    	WarrantyType wrtyType = null;
    	int nGroups = dataSourceGroups.size();
    	for( int i=0; i < nGroups; i++ ) {
    		DataSourceGroup grp = dataSourceGroups.get( i );
    		wrtyType = grp.getWarrantyType();
    		if( wrtyType != null && wrtyType.getInternalRep().equals( metaName ) )
    			break;
    		wrtyType = null;
    	}
    	return wrtyType != null ? wrtyType : new WarrantyType( metaName, metaName );
   }
    
    
    private List<DataType> getDataTypesAll( SQLUtil sqlUtil, Connection dbx )
    	throws WarrantyException
    {
    	List<DataType> dataTypes = null;
    	List<DataType> cachedDataTypesList;
    	try
    	{
    		// Data types are cached per locale and built from all data sources, which are loaded
    		// and cached first if needed.
    		String localeStr = sqlUtil.getSessionInfo().getLocale().toString();
			cachedDataTypesList = _dataTypeLists.get( localeStr );
			if( cachedDataTypesList == null )
			{				
				MetadataCacheReader reader = new MetadataCacheReader( sqlUtil, dbx );
				List<DataSource> allDataSources = getDataSourcesAll( sqlUtil, dbx );
				cachedDataTypesList = reader.getDataTypes( allDataSources );
				_dataTypeLists.put( localeStr, cachedDataTypesList );
			}
    	}
    	catch( Exception e ) {
			throw new WarrantyException( "Failed to retrieve list of all DataType objects", e );
		}
    	dataTypes = cachedDataTypesList;
    	return dataTypes;
    }

    
    /**
     * Get a list of DataType objects for the given DataSource and matching the given data type IDs'.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx The database connection to use.
     * @param dataSource The DataSource entity to match.
     * @param dataTypeIds The list of data type IDs to match.
     * @return The returned list of DataType objects.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public List<DataType> getDataTypes( SQLUtil sqlUtil, 
                                 		Connection dbx,
                                 		DataSource dataSource,
                                 		List<ID> dataTypeIds )
	    throws WarrantyException
    {
    	List<DataType> dataTypes = null;
    	synchronized( _cacheLockObject )
    	{	
    		try
    		{
	    		List<DataType> cachedDataTypesList = getDataTypesAll( sqlUtil, dbx );
    			dataTypes = findDataTypesByDataSourceAndByDataTypeIds( cachedDataTypesList, dataSource, dataTypeIds );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve list of DataType objects by DataSource and DataType ID objects", e );
    		}
        }
    	return dataTypes;
    }
    
    
    
    /**
     * Add a list of data type IDs to this method and a list of DataType objects for them will be returned.
     * If a given ID is not found, then it will not be included in the return list. There will be no
     * indication to this effect.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx The database connection to use.
     * @param dataSourceIds The list of data source IDs to match.
     * @param dataTypeIds The list of data type IDs to lookup.
     * @return The returned list of found DataType objects.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public List<DataType> getDataTypes( SQLUtil sqlUtil, 
                                 		Connection dbx,
                                 		List<ID> dataSourceIds,
                                 		List<ID> dataTypeIds )
	    throws WarrantyException
    {
    	List<DataType> dataTypes = null;
    	synchronized( _cacheLockObject )
    	{	
    		try
    		{
	    		List<DataType> cachedDataTypesList = getDataTypesAll( sqlUtil, dbx );
    			dataTypes = findDataTypesByDataTypeIds( cachedDataTypesList, dataSourceIds, dataTypeIds );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve list of DataType objects for the given DataType IDs", e );
    		}
        }
    	return dataTypes;
    }

    
    
    
    
    /**
     * Get the DataType object for the given DataSource and matching the given data type ID.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx The database connection to use.
     * @param dataSource The DataSource entity to match.
     * @param dataTypeId The data type ID to match.
     * @return The returned DataType object, null if not found.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public DataType getDataType( SQLUtil sqlUtil, 
                                 Connection dbx,
                                 DataSource dataSource,
                                 ID dataTypeId )
	    throws WarrantyException
    {
    	DataType dataType = null;
    	synchronized( _cacheLockObject )
    	{	
    		try
    		{
	    		List<DataType> cachedDataTypesList = getDataTypesAll( sqlUtil, dbx );
    			dataType = findDataTypeByDataSourceAndByDataTypeID( cachedDataTypesList, dataSource, dataTypeId );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve DataType object by DataSource and DataSelectionType", e );
    		}
        }
    	return dataType;
    }
    
    
    
    /**
     * Get a list of DataType objects for the given DataSource and matching the given data selection type.
     * 
     * @param sqlUtil SQL utility code.
     * @param dbx The database connection to use.
     * @param dataSource The DataSource entity to match.
     * @param dataSelectionType The data selection type to match (required).
     * @return The returned list of DataType objects.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public List<DataType> getDataTypes( SQLUtil sqlUtil, 
                                 Connection dbx,
                                 DataSource dataSource,
                                 DataSelectionType dataSelectionType )
    	throws WarrantyException
    {
    	List<DataType> dataTypes = null;
    	synchronized( _cacheLockObject )
    	{
    		try
    		{				
	    		String localeStr = sqlUtil.getSessionInfo().getLocale().toString();
				// This uses the same per-locale fill as getDataTypesAll, so both paths share the
				// _dataTypeLists entry.
				List<DataType> cachedDataTypesList = _dataTypeLists.get( localeStr );
				if( cachedDataTypesList == null )
				{				
					MetadataCacheReader reader = new MetadataCacheReader( sqlUtil, dbx );
					List<DataSource> allDataSources = getDataSourcesAll( sqlUtil, dbx );
					cachedDataTypesList = reader.getDataTypes( allDataSources );
					_dataTypeLists.put( localeStr, cachedDataTypesList );
				}
    			dataTypes = findDataTypesByDataSourceAndByDataSelectionType( cachedDataTypesList, dataSource, dataSelectionType );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve DataType object by DataSource and DataSelectionType", e );
    		}
        }
    	return dataTypes;
    }
    
    
    /**
     * Find these data types in this list by data source and list of data type objects and return them.
     * 
     * @param dataTypesList The list of DataType objects to search.
     * @param dataSource The DataSource entity to match.
     * @param dataTypeIds The list of data type IDs to match.
     * @return The returned list of DataType objects.
     */
    private List<DataType> findDataTypesByDataSourceAndByDataTypeIds( List<DataType> dataTypesList,
    																  DataSource dataSource,
    																  List<ID> dataTypeIds )
    {
    	List<DataType> foundTypes = new ArrayList<DataType>();
    	int dataTypeCount = dataTypesList.size();
    	for( int dataTypeIdx=0; dataTypeIdx < dataTypeCount; dataTypeIdx++ )
    	{
    		DataType dataType = dataTypesList.get( dataTypeIdx );
    		// Only data types with an empty data type detail are matched.
    		// findDataTypeByDataSourceAndByDataTypeID applies no such filter.
    		if( dataType.getDataSource().getId().equals( dataSource.getId() ) &&
			    QueueClientUtil.isEmpty(dataType.getDataTypeDetail()) ) {
    			int cnt = dataTypeIds.size();
    			for( int i=0; i < cnt; i++ ) {
    				ID id = dataTypeIds.get( i );
    				if( id.equals( dataType.getId() ) )
    					foundTypes.add( dataType );
    			}
    		}
    	}
    	return foundTypes;
    }
    
    
    /**
     * Find these data types in this list and return them.
     * 
     * @param dataTypesList The list of DataType objects to search.
     * @param dataSourceIds The list of data source IDs to use.
     * @param dataTypeIds The list of data type IDs to use.
     * @return The returned list of DataType objects.
     */
    private List<DataType> findDataTypesByDataTypeIds( List<DataType> dataTypesList,
    												   List<ID> dataSourceIds,
    												   List<ID> dataTypeIds )
    {
    	List<DataType> foundTypes = new ArrayList<DataType>();
    	int dataTypeCount = dataTypesList.size();
    	for( int dataTypeIdx=0; dataTypeIdx < dataTypeCount; dataTypeIdx++ )
    	{
    		DataType dataType = dataTypesList.get( dataTypeIdx );
    		// A type is kept when its own id is in dataTypeIds, its source id is in dataSourceIds,
    		// and its detail is empty. Duplicate IDs in either list add the type more than once.
    		for( int dsIndex = 0; dsIndex < dataSourceIds.size(); dsIndex++ ) {
	    	    ID dsId = dataSourceIds.get( dsIndex );
	    		int cnt = dataTypeIds.size();
	    		for( int i=0; i < cnt; i++ ) {
	    			ID id = dataTypeIds.get( i );
	    			if( id.equals( dataType.getId() ) &&
	    				dsId.equals( dataType.getDataSource().getId() ) &&
					    QueueClientUtil.isEmpty( dataType.getDataTypeDetail() ) ) {
	    				foundTypes.add( dataType );
	    			}
	    		}
    		}
    	}    	
    	return foundTypes;
    }
    
    
    private DataType findDataTypeByDataSourceAndByDataTypeID( List<DataType> dataTypesList,
    													      DataSource dataSource,
    													      ID dataTypeId )
    {
    	DataType foundType = null;
    	int dataTypeCount = dataTypesList.size();
    	for( int dataTypeIdx=0; foundType == null && dataTypeIdx < dataTypeCount; dataTypeIdx++ ) {
    		DataType dataType = dataTypesList.get( dataTypeIdx );
    		// Returns the first match by source and type id, with no data type detail filter, or
    		// null if nothing matches.
    		if( dataType.getDataSource().getId().equals( dataSource.getId() ) ) {
    			if( dataType.getId().equals( dataTypeId ) )
    				foundType = dataType;
    		}
    	}
    	return foundType;
    }
    
    
    /**
     * Find these data types in this list and return them.
     * 
     * @param dataTypesList The list of DataType objects to search.
     * @param dataSource The DataSource entity to match.
     * @param dataSelectionType The data selection type to match (required).
     * @return The returned list of DataType objects.
     */
    private List<DataType> findDataTypesByDataSourceAndByDataSelectionType( List<DataType> dataTypesList,
                                  											    DataSource dataSource,
                                  											    DataSelectionType dataSelectionType )
    {
    	List<DataType> dataTypes = new ArrayList<DataType>();
    	int dataTypeCount = dataTypesList.size();
    	for( int dataTypeIdx=0; dataTypeIdx < dataTypeCount; dataTypeIdx++ )
    	{
    		DataType dataType = dataTypesList.get( dataTypeIdx );
    		// All three conditions must hold: same source id, equal selection type, and empty data
    		// type detail.
    		if( dataType.getDataSource().getId().equals( dataSource.getId() ) &&
    			dataType.getDataSelectionType().equals( dataSelectionType ) &&
			    QueueClientUtil.isEmpty(dataType.getDataTypeDetail()) )
    			dataTypes.add( dataType );
    	}
    	return dataTypes;
    }
    
    
    /**
     * Get the cached list of all DataTypeRecord objects for the DataSource groups.
     *
     * @param sqlUtil SQL utility code.
     * @param dbx Database connection.
     * @return The returned unmodifiable list of DataTypeRecord objects.
     * @throws WarrantyException If the operation failed or was invalid.
     */
    public List<DataTypeRecord> getDataTypeRecords( SQLUtil sqlUtil, Connection dbx )
    	throws WarrantyException
    {
    	List<DataTypeRecord> dataTypes = null;
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
    			String localeStr = sqlUtil.getSessionInfo().getLocale().toString();
    			List<DataTypeRecord> cachedDataRecordsList = _dataRecordsLists.get( localeStr );
    			if( cachedDataRecordsList == null )
    			{
    				MetadataCacheReader reader = new MetadataCacheReader( sqlUtil, dbx );
    				List<DataSourceGroup> allDataSourceGroups = getDataSourceGroups( sqlUtil, dbx );
    				cachedDataRecordsList = reader.getDataTypeRecords( allDataSourceGroups );
    				_dataRecordsLists.put( localeStr, cachedDataRecordsList );
    			}
    			dataTypes = Collections.unmodifiableList( cachedDataRecordsList );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve DataType object by DataSource and DataSelectionType", e );
    		}
        }
    	return dataTypes;
    }
    
    
    
    protected Tree getAnalysisOptionGroups( SQLUtil sqlUtil, Connection dbx )
	    throws WarrantyException
    {
    	HashTree analysisOptionGroupsTree = null;
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
    			String localeStr = sqlUtil.getSessionInfo().getLocale().toString();
    			// Group trees are cached per locale and are read as HashTree. Any other Tree kind
    			// would fail this cast.
    			HashTree cachedAnalysisOptionGroupsTree = (HashTree)_analysisOptionGroupTrees.get( localeStr );
    			if( cachedAnalysisOptionGroupsTree == null )
    			{
    				AnalysisOptionMetadataReader reader = new AnalysisOptionMetadataReader( sqlUtil, dbx );
    				cachedAnalysisOptionGroupsTree = (HashTree)reader.readAnalysisOptionGroupRecords();
    				_analysisOptionGroupTrees.put( localeStr, cachedAnalysisOptionGroupsTree ); 
    			}
    			// Callers get a copy, so changes they make to the groups do not alter the cached
    			// tree.
    			analysisOptionGroupsTree = cloneDeeplyAnalysisOptionsGroupTree( cachedAnalysisOptionGroupsTree );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve DataType object by DataSource and DataSelectionType", e );
    		}
        }
    	return analysisOptionGroupsTree;
    }
    
    
    /**
     * Perform a deep clone of the given tree (notice: not a generic Tree, but
     * a tree of InputFieldGroup nodes only).
     * 
     * @param analysisOptionsGroupsTree The tree of InputFieldGroup objects.
     * @return The deep clone.
     */
    private HashTree cloneDeeplyAnalysisOptionsGroupTree(  HashTree analysisOptionsGroupsTree )
    {
    	HashTree clone = null;
    	try
    	{
    		// Only the root and its direct children are copied. Nodes below the first level are
    		// not carried into the copy.
    		InputFieldGroup root = (InputFieldGroup)analysisOptionsGroupsTree.getRoot();
	    	clone = new HashTree( root.clone() );
    		int count = analysisOptionsGroupsTree.getChildCount( root );
    		for( int i=0; i < count; i++ ) {
    			InputFieldGroup child = (InputFieldGroup)analysisOptionsGroupsTree.getChild( root, i );
    			clone.add( child.clone() );
    		}
    		return clone;
    	}
    	catch( Exception e ) {
    		// Any clone or tree failure surfaces as an Error, not a WarrantyException.
    		throw new Error( "Assertion failure" );
    	}
    }
    
    
    /**
     * Get the TableMetadata object for the given table paramters. Note that we will also cache the
     * LookupTableMetadata populated TableMetadata object for the table if not already cached.
     * 
     * @param reader Metadata reader to use.
     * @param libName Name of library that the table resides in.
     * @param lookupTableName Name of table.
     * @param lookupTableLabel Optional table label. If not given, use table name.
     * @param whereClause Optional constant filter clause to apply. Can be null or empty.
     * @param pagination DefaultPagination object for the table (attributes)
     * @param type Input field type.
     * @param validator Input field validator. Can be null.
     * @param dataSourceId DataSource object for the table (attributes)
     * @param localeStr The locale of the session.
     * @return The cached TableMetadata object.
     * @throws SQLException if a SQL error occurred.
     * @throws WarrantyException if a warranty error occurred.
     */
    public TableMetadata getLookupTableMetadata( DataSelectionAttributeMetadataReader reader,
    											 String libName,
    											 String lookupTableName,
    											 String lookupTableLabel,
    											 String whereClause,
    	   										 DefaultPagination pagination,
    	   										 InputFieldType type,
    	   										 InputFieldValidator validator,
    								 			 ID dataSourceId,
    								 			 String localeStr )
    	throws SQLException, WarrantyException
    {
    	TableMetadata lookupTableMetadata = null;
    	synchronized( _cacheLockObject )
    	{
    		// The key is built only from library, table, label and locale, for example
    		// "LIB.TBL.null.en_US" when no label is given. A later call that differs only in where
    		// clause, pagination, type, validator or data source gets the entry built by the first
    		// call.
    		String key = libName + "." + lookupTableName + "." + lookupTableLabel + "." + localeStr;
    		lookupTableMetadata = _lookupTableMetadataMap.get( key );
    		if( lookupTableMetadata == null )
    		{
	    		lookupTableMetadata = reader.getLookupTableMetadata( libName, 
	    																 lookupTableName,
	    																 lookupTableLabel,
	    																 whereClause,
	    																 pagination,
	    																 type,
	    																 validator,
	    																 dataSourceId );
	    		_lookupTableMetadataMap.put( key, lookupTableMetadata );
    		}
    	}
    	return lookupTableMetadata;
    }
    
    
    protected List<AnalysisOption> getAnalysisOptionsForAnalysisType( AnalysisOptionMetadataReader reader,
    																  String localeStr,
	    															  AnalysisType analysisType,
	    															  WarrantyType wrtyType,
	    															  boolean forAdminWorkspace )
	    throws WarrantyException
    {
    	List<AnalysisOption> analysisOptionsByAnalysisType = null;
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
    			// The analysis option map is cached per locale only. The first warranty type read
    			// for a locale fills the entry that later calls for that locale receive.
    			Map<String, List<AnalysisOption>> cachedAnalysisOptionGroupsTree = loadAnalysisOptionsForWarrantyTypeInternal( reader, localeStr, wrtyType );
    			List<AnalysisOption> analysisOptionsForType = cachedAnalysisOptionGroupsTree.get( analysisType.getInternalRepresentation() );
    			// The result is a copy, and on the admin workspace it omits options whose values
    			// come from the CREATEAOXML macro. An unknown analysis type gives an empty list.
    			analysisOptionsByAnalysisType = deepCloneAnalysisOptionList( analysisOptionsForType, forAdminWorkspace );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve AnalysisOptions object by warranty type " + wrtyType + " for analysis type " + analysisType, e );
    		}
        }
    	return analysisOptionsByAnalysisType;
    }
    
    
    /**
     * Load analysis options for a warranty type keyed by the analysis type.
     * 
     * @param reader
     * @param localeStr
     * @param wrtyType
     * @return
     * @throws WarrantyException
     */
    public Map<String, List<AnalysisOption>> loadAnalysisOptionsForWarrantyType( AnalysisOptionMetadataReader reader,
	    		 																 String localeStr,
	    																		 WarrantyType wrtyType )
    	throws WarrantyException
    {
    	synchronized( _cacheLockObject )
    	{
    		return loadAnalysisOptionsForWarrantyTypeInternal( reader, localeStr, wrtyType );
    	}
    }
    
    
    /**
     * Load analysis options for a warranty type keyed by the analysis type.
     * 
     * @param reader
     * @param localeStr
     * @param wrtyType
     * @return
     * @throws WarrantyException
     */
    private Map<String, List<AnalysisOption>> loadAnalysisOptionsForWarrantyTypeInternal( AnalysisOptionMetadataReader reader,
     																					  String localeStr,
																						  WarrantyType wrtyType )
	    throws WarrantyException
   {
    	Map<String, List<AnalysisOption>> cachedAnalysisOptionGroupsTree = _analysisOptionsByAnalysisTypeMap.get( localeStr );
			if( cachedAnalysisOptionGroupsTree == null )
			{
				cachedAnalysisOptionGroupsTree = reader.readAnalysisOptionRecords( wrtyType );
				_analysisOptionsByAnalysisTypeMap.put( localeStr, cachedAnalysisOptionGroupsTree ); 
			}
			return cachedAnalysisOptionGroupsTree;
   }
    
    
    public List<DataSelectionAttribute> getDataSelectionAttributes( DataSelectionAttributeKey key,
    								   								String locale,
    								   								DataSelectionAttributeMetadataReader reader )
    	throws WarrantyException
    {
		List<DataSelectionAttribute> result = null;

		synchronized( _cacheLockObject ) {
			try 
			{
				List<DataSelectionAttribute> attributes = null;
				// Two-level cache: locale, then key. On the first use of a locale, the attributes
				// for this key are read and stored before the per-key lookup below.
				Map<DataSelectionAttributeKey, List<DataSelectionAttribute>> attributesForLocale = _dataSelectionAttributesByLocaleMap.get( locale );
				if (attributesForLocale == null) {
					attributes = reader.readDataSelectionAttributeInternal( key.getDataType(),
																			key.onlyThoseWithLookupTable(),
																			key.includeDefaultValues(),
																			key.forAdminWorkspace() );
					attributesForLocale = new HashMap<DataSelectionAttributeKey, List<DataSelectionAttribute>>();
					attributesForLocale.put( key, attributes );
					_dataSelectionAttributesByLocaleMap.put( locale, attributesForLocale );
				}
				attributes = attributesForLocale.get( key );
				// A null or empty cached list is read again on every call, so empty results never
				// count as cached.
				if( attributes == null || attributes.isEmpty() )
				{
					attributes = reader.readDataSelectionAttributeInternal( key.getDataType(),
																			key.onlyThoseWithLookupTable(),
																			key.includeDefaultValues(),
																			key.forAdminWorkspace() );
					attributesForLocale.put( key, attributes );
					_dataSelectionAttributesByLocaleMap.put( locale, attributesForLocale );
				}
				
				// Callers get cloned attributes, never the cached instances.
				result = cloneAttributes( attributes );
			} catch (Exception e) {
				throw new WarrantyException( "Failed to retrieve the data selection "
						+ "attributes for locale " + locale, e );
			}
		}

		return result;
    }
    
    public String getMapCoordinatesDataXml( SessionInfo si, ID mapDataCacheId )
    	throws WarrantyException
    {
    	String mapDataXml = null;
    	synchronized( _cacheLockObject )
    	{
    		mapDataXml = _mapCoordinatesData.get( mapDataCacheId );
    		// On a miss, the command's result goes through setMapCoordinatesDataXml, which may
    		// store more maps than the one asked for.
    		if( mapDataXml == null )
    		{
    			CacheMapDataXmlCommand command = new CacheMapDataXmlCommand( si, mapDataCacheId );
    			List<MapCoordinates> mappings = (List<MapCoordinates>)command.execute();
    			setMapCoordinatesDataXml(mappings);
    		}
    		// This is read again after the load. It stays null when the command returned no entry
    		// for this id.
    		mapDataXml = _mapCoordinatesData.get( mapDataCacheId );
    	}
    	return mapDataXml;
    }
    
    
    public void setMapCoordinatesDataXml( List<MapCoordinates> mappings )
    {
    	if( mappings != null )
    	{
    		synchronized( _cacheLockObject )
    		{
    			for( int index = 0; index < mappings.size(); index ++) 
    			{
    				MapCoordinates map = mappings.get(index);
    				ID mapDataCacheId = map.getMapId();
    				String mapDataXml = map.getMapCoordinatesDataXml();
    				// Each map is stored both here and in GraphFactory, and resetCache clears
    				// both, so the two stay in step.
    				_mapCoordinatesData.put( mapDataCacheId, mapDataXml );
    				GraphFactory.loadMapCoordinates( mapDataCacheId, mapDataXml );				
    			}						
    		}
    	}
    }
    
    
    
    public Tree getDataSelectionAttributeGroups( DataSelectionAttributeKey key,
    								   			 String locale,
    								   			 DataSelectionAttributeMetadataReader reader )
    	throws WarrantyException
    {
		Tree result = null;
		synchronized( _cacheLockObject ) {
			
			try 
			{
				Tree groups = null;
				Map<DataSelectionAttributeKey, Tree> attributeGroupsForLocale = _dataSelectionAttributeGroupsByLocaleMap.get( locale );
				if( attributeGroupsForLocale == null ) {
					groups = reader.readDataSelectionAttributeGroupsInternal( key.getDataSourceId().toString(),
																			  key.getDataTypeId().toString() );
					attributeGroupsForLocale = new HashMap<DataSelectionAttributeKey, Tree>();
					attributeGroupsForLocale.put( key, groups );
					_dataSelectionAttributeGroupsByLocaleMap.put( locale, attributeGroupsForLocale );
				}
				// Only null triggers a re-read here. An empty tree, unlike an empty attribute
				// list, stays cached.
				groups = attributeGroupsForLocale.get( key );
				if( groups == null )
				{
					groups = reader.readDataSelectionAttributeGroupsInternal( key.getDataSourceId().toString(),
																			  key.getDataTypeId().toString() );
					attributeGroupsForLocale.put( key, groups );
					_dataSelectionAttributeGroupsByLocaleMap.put( locale, attributeGroupsForLocale );
				}
				
				// A fresh root comes from the reader on every call, and the cached groups are
				// cloned beneath it. The caller never gets the cached tree.
				InputFieldGroup root = reader.createRootInputFieldGroup( InputFieldGroupChildType.GROUPS );
				result = new HashTree( root );
				cloneGroups( groups, result );
			} catch (Exception e) {
				throw new WarrantyException( "Failed to retrieve the data selection "
						+ "attribute groups for locale " + locale, e );
			}
		}
		return result;
    }
    
 
    public Map<String, String> getLookupTableColumnLabelsForLocale ( String lookupTableName,
                                                                     String locale,
                                                                     MetadataReader metadataReader ) 
        throws WarrantyException {
        
        Map<String, String> columnsLabelsForLocaleMap = null;
        synchronized( _cacheLockObject ) {
            try {
                // The key is table name plus locale, for example "MYTABLE.en_US".
                String key = lookupTableName + "." + locale;
                columnsLabelsForLocaleMap = _lookupTableColumnsLabelsForLocaleMap.get( key );
                if( columnsLabelsForLocaleMap == null ) {
                    columnsLabelsForLocaleMap = metadataReader.readLookupTableColumnLabelsInternal( lookupTableName );
                    _lookupTableColumnsLabelsForLocaleMap.put( key, columnsLabelsForLocaleMap );
                }
            }catch (Exception e) {
                throw new WarrantyException( "Failed to retrieve the lookuptable columnName label mapping for locale " + locale, e );
            }
        }
        return columnsLabelsForLocaleMap;
    }
    
    
    private void cloneGroups( Tree source, Tree clone )
    {
    	Object cloneRoot = clone.getRoot();
    	Object sourceRoot = source.getRoot();
		// The breadth-first listing visits each parent before its children. Children of the source
		// root, and nodes with no parent, are attached to the new root of the clone.
		List<InputFieldGroup> sGroups = (List<InputFieldGroup>)source.breadthFirstListing();
		if( sGroups != null )
		{
			int size = sGroups.size();
			for( int index = 0; index < size; index ++) 
			{
				InputFieldGroup child = sGroups.get( index );
				InputFieldGroup parent = (InputFieldGroup)source.getParent( child );
				if( parent != null && parent != sourceRoot ) {
					clone.add( parent.clone(), child.clone() );
				} else {
					clone.add(cloneRoot, child.clone() );
				}
			}
		}
    }
    
    
    
    public void loadDataSelectionAttributeGroups( String locale, SQLUtil sqlUtil, Connection dbx )
    	throws WarrantyException
    {
		// This preloads the groups for every data type under the given locale using the
		// single-argument key.
		List<DataType> dataTypes = getDataTypesAll( sqlUtil, dbx );

		if( dataTypes != null ) {

			int size = dataTypes.size();
			DataSelectionAttributeMetadataReader reader = new DataSelectionAttributeMetadataReader( sqlUtil, dbx );
			
			for( int index = 0; index < size; index ++) 
			{
				DataType dType = dataTypes.get( index );
				DataSelectionAttributeKey key = new DataSelectionAttributeKey( dType );
				getDataSelectionAttributeGroups( key, locale, reader );
			}
		}
    }
    
    
    public void loadDataSelectionAttributes( String locale, SQLUtil sqlUtil, Connection dbx )
    	throws WarrantyException
    {
		List<DataSelectionAttributeKey> keys = createDataSelectionAttributeKeys(sqlUtil, dbx);
		
		int size = keys.size();
		DataSelectionAttributeMetadataReader reader = new DataSelectionAttributeMetadataReader( sqlUtil, dbx );
		
		for( int keyIndex = 0; keyIndex < size; keyIndex ++ ) {
			DataSelectionAttributeKey key = keys.get( keyIndex );
			getDataSelectionAttributes( key, locale, reader );
		}
    }

    
    
    private List<DataSelectionAttributeKey> createDataSelectionAttributeKeys( SQLUtil sqlUtil,
    																		  Connection dbx	)
    	throws WarrantyException
    {

		List<DataType> dataTypes = getDataTypesAll( sqlUtil, dbx );
		// Three key combinations are preloaded per data type. For example, 4 data types give 12
		// keys and up to 12 attribute reads.
		List<DataSelectionAttributeKey> keys = new ArrayList<DataSelectionAttributeKey>();

		if( dataTypes != null ) {

			int size = dataTypes.size();
			for( int index = 0; index < size; index ++) {
				
				DataType dType = dataTypes.get( index );
				// Three key combinations are preloaded for every data type.
				DataSelectionAttributeKey keyCombination = new DataSelectionAttributeKey( dType, false, true, true );
				DataSelectionAttributeKey keyCombination2 = new DataSelectionAttributeKey( dType, false, false, false );
				DataSelectionAttributeKey keyCombination3 = new DataSelectionAttributeKey(  dType, false, true, false );
				
				keys.add( keyCombination );
				keys.add( keyCombination2 );
				keys.add( keyCombination3 );
			}
		}
		
		return keys;
    }
    

    private List<DataSelectionAttribute> cloneAttributes( List<DataSelectionAttribute> attributes )
    {
		List<DataSelectionAttribute> clones = null;

		if( attributes != null ) {

			int size = attributes.size();
			clones = new ArrayList<DataSelectionAttribute>( size );
			for( int index = 0; index < size; index ++) {
				
				DataSelectionAttribute attribute = attributes.get( index );
				DataSelectionAttribute clone = (DataSelectionAttribute)attribute.clone();
				clones.add( clone );			
			}
		}
		
		return clones;
    }
    
    /**
     * Fill the given map with the cached analysis variable information for each of its keys.
     * 
     * @param reportingVariables
     * @throws WarrantyException
     */
    public void getAnalysisVariables( AnalysisOptionMetadataReader reader,
                                      String uniqueStr,
                                      HashMap<String, String[]> reportingVariables )
        throws WarrantyException
    {
        
        synchronized( _cacheLockObject )
        {
            try
            {                
                // Variables are cached per uniqueStr. The reader fills the full map once, and
                // later calls only copy entries from it.
                HashMap<String, String[]> cachedAnalysisVariables = (HashMap<String, String[]>)_analysisVariablesMaps.get( uniqueStr );
                if( cachedAnalysisVariables == null )
                {
                    cachedAnalysisVariables = new HashMap<String, String[]>();
                    reader.readAnalysisVariablesNonCached( cachedAnalysisVariables );
                    _analysisVariablesMaps.put( uniqueStr, cachedAnalysisVariables );
                }
                
                 //copy content to the input reportingVariables map
                Iterator<String> keys = reportingVariables.keySet().iterator();
                // Only keys already present in the caller's map are filled. A key missing from the
                // cache gets a null value.
                while(keys.hasNext())
                {
                    String key = keys.next();
                    String[] varInfo = cachedAnalysisVariables.get( key );
                    // The caller receives the cached String[] instances themselves. Changes to
                    // those arrays show up in the cache.
                    reportingVariables.put( key, varInfo );
                }
            }
            catch( Exception e ) {
                throw new WarrantyException( "Failed to retrieve analysis variables", e );
            }
        }
    }

    /**
     * Returns a collection of InputFieldValue objects, obtained from the lookuptable/etc., 
     * with matching keys in the local cache if available. If not found in cache, it is loaded from database/lookuptable/etc.
     * 
     * @param sqlUtil
     * @param dbx
     * @param locale
     * @param lookup
     * @param validator
     * @param limitingValues
     * @return
     * @throws WarrantyException
     */
    public List<InputFieldValue> loadPossibleValues( SQLUtil sqlUtil,  
                                                     Connection dbx,
                                                     Locale locale,
                                                     LookupTableMetadata lookup,
                                                     InputFieldValidator validator,
                                                     List<Object> limitingValues )
    	throws WarrantyException
    {
    	List<InputFieldValue> values = null;
        if( lookup != null )
        {        
			// The cache key uses the session locale from sqlUtil, while parsing and sorting use
			// the locale argument. A null lookup skips the database and the cache entirely.
			String sql = sqlUtil.constructSelectLookupTableSQL( lookup, limitingValues );
			values = lookUpValuesForSqlString( sqlUtil.getSessionInfo().getLocale(), sql );
			if( values == null ) {
				values = doValuesLoadFromDatabase( sqlUtil, dbx, locale, sql, validator );
				putValuesForSqlString( sqlUtil.getSessionInfo().getLocale(), sql, values );
			}
        }
        return ListUtils.newList( values );
    }
 

    private List<InputFieldValue> doValuesLoadFromDatabase( SQLUtil sqlUtil,
                                                            Connection dbx,
                                                            Locale locale,
                                                            String sql,
                                                            InputFieldValidator validator )
    	throws WarrantyException
    {
		// The TreeSet sorts values with the locale's natural order. Values that compare as equal
		// are kept only once.
		TreeSet<InputFieldValue> possibleValues = new TreeSet<InputFieldValue>( new NaturalOrderComparator( locale ) );
		Statement stmt = null;
		DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols( locale );
		char decimalSeparator = decFormatSymbols.getDecimalSeparator();
		// Timing   
		long start  = System.currentTimeMillis();     
		long startRS = -1;
    	try
    	{
    		sqlUtil.logSql( sql );
    		stmt = dbx.createStatement();
	        ResultSet rs = stmt.executeQuery( sql );
	        startRS = System.currentTimeMillis();     
	        while( rs.next() ) {
	            String valueString = sqlUtil.getStringColumnValue( rs, LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX );
	            String viewableValue = sqlUtil.getStringColumnValue( rs, LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX );
	            // A null value column throws IllegalArgumentException. Only SQLException is
	            // wrapped, so this one reaches the caller unwrapped.
	            if( valueString == null ) {
	            	throw new IllegalArgumentException( sql + " fetched null attribute value." );
	            }
	            if( validator.isNumeric() ) {
	                // Database numbers use '.' as the decimal point, but the validator parses with
	                // the locale separator. For example, "3.5" becomes "3,5" under a German locale
	                // before it is parsed.
	                valueString = valueString.replace( '.', decimalSeparator );
	            }
	            Object actualValue = validator.parseValue( valueString );
	            // When no label column value exists, the label is the validator's formatting of
	            // the parsed value.
	            if( viewableValue == null ) {
	                viewableValue = validator.formatValue( actualValue );
	            }
	            possibleValues.add( new InputFieldValue( actualValue, viewableValue ) );
	        }
    	}
    	catch( SQLException e ) {
    		throw new WarrantyException( ErrorCode.SQL_ERROR, "Problem fetching possible value from lookup table: " + sql, e );
    	}
    	finally {
    		sqlUtil.closeStatement( stmt );
    		// If the query failed before a result set was opened, startRS equals start, so the
    		// result-set phase is logged as zero length.
    		if (startRS == -1) startRS = start;
			long finish = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);
			
    	}

    	return new ArrayList<InputFieldValue>( possibleValues ); 
    }
    
    private List<AnalysisOption> deepCloneAnalysisOptionList( List<AnalysisOption> list, boolean forAdminWorkspace )
    {
    	List<AnalysisOption> clonedList = new ArrayList<AnalysisOption>(); 
    	// A null list gives an empty list.
    	int cnt = list != null ? list.size() : 0;
    	for( int i=0; i < cnt; i++ ) {
    		AnalysisOption option = list.get( i );
    		// Outside the admin workspace, every option is cloned. On the admin workspace, options
    		// for which getsValuesFromCREATEAOXMLMacro is true are left out.
    		if( ( ! forAdminWorkspace ) || ( ! AnalysisOption.getsValuesFromCREATEAOXMLMacro( option.getName() ) ) ) 
    		{
	    		AnalysisOption clonedOption = (AnalysisOption)option.clone();
	    		clonedList.add( clonedOption );
    		}
    	}
    	return clonedList;
    }
    
    /**
     * Entry point to retrieve the analysis options XML document from the file cache.
     * 
     * @param mode
     * @param locale
     * @param dataSourceId
     * @param dataSelectionId may be null
     * @param analType
     * @return
     * @throws WarrantyException
     */
    public String getAnalysisOptionsXML( AnalysisOptionsRetrievalMode mode,
    					  Locale locale,
    					  ID dataSourceId,
    					  ID dataSelectionId,
    					  AnalysisType analType )
    	throws WarrantyException
    {
    	String inputFieldViewXML = null;
    	// While suppression is on, this returns null without touching the file cache.
    	if( ! suppressAOXMLCacheDueToIncompleteSecurityImplementation ) 
    	{
	    	synchronized( _cacheLockObject )
	    	{
	    		try
	    		{
	    			// The data source id fills the businessType slot and dataSelectionId fills the
	    			// ID slot. For example, STANDARD with source "DS1", no selection, en_US and
	    			// type T gives [STANDARD name, "DS1", "en_US", T's internal representation].
	    			String[] keys = getKeys( mode,
	    									 dataSourceId != null ? dataSourceId.getInternalRep() : null,
	    									 dataSelectionId,
	    									 locale,
	    									 analType );
	    			inputFieldViewXML = (String)SerializedFileCacheManager.instance().readObjectFromCache( "AnalysisOptions", keys, XML_EXTENSION );
	    		}
	    		catch( Exception e ) {
	    			throw new WarrantyException( "Failed to retrieve AnalysisOptions XML key", e );
	    		}
	        }
    	}
    	return inputFieldViewXML;
    }
    
    
    /**
     * Entry point to set the analysis options XML document in the file cache.
     * 
     * @param mode
     * @param locale
     * @param dataSourceId
     * @param dataSelectionId
     * @param analType
     * @param inputFieldViewXML
     * @throws WarrantyException
     */
    public void setAnalysisOptionsXML( AnalysisOptionsRetrievalMode mode,
					  					   Locale locale,
					  					   ID dataSourceId,
					  					   ID dataSelectionId,
					  					   AnalysisType analType,
					  					   String inputFieldViewXML )
    	throws WarrantyException
    {
    	synchronized( _cacheLockObject )
    	{
    		try
    		{
    			String[] keys = getKeys( mode,
						 				 dataSourceId != null ? dataSourceId.getInternalRep() : null,
						 				 dataSelectionId,
						 				 locale,
						 				 analType );
    			// Writes happen even while suppression is on, although reads are skipped then.
    			SerializedFileCacheManager.instance().writeObjectToCache( "AnalysisOptions",
    																	  keys,
    																	  inputFieldViewXML,
    																	  XML_EXTENSION );
    		}
    		catch( Exception e ) {
    			throw new WarrantyException( "Failed to retrieve AnalysisOptions XML key", e );
    		}
        }
    }
    
    /**
     * Entry point to delete the data-source-specific analysis options XML documents for the
     * given ID from the file cache.
     * 
     * @param dsID
     * @throws WarrantyException
     */
    public void deleteAnalysisOptionsXMLForDataFilter( ID dsID )
		throws WarrantyException
    {
    	synchronized( _cacheLockObject)
    	{
    		try
    		{
    			// Only the mode and the ID are set, giving a two-element key such as [DSSPECIFIC
    			// name, id]. It names every cached file below that folder.
    			String keys[] = getKeys( AnalysisOptionsRetrievalMode.DSSPECIFIC, null, dsID, null, null );
    			SerializedFileCacheManager.instance().deleteCacheObjects( "AnalysisOptions", keys );
    		}
    		catch(Exception e) {
    			throw new WarrantyException( "Failed to delete AnalysisOptions XML files", e );
    		}
    	}
    }
    
    /**
     * Entry point to delete the results document from the file cache.
     * 
     * @param eiAnalType
     * @param runGroupId
     * @throws WarrantyException
     */
    public void deleteAnalysisResultsForRunGroup( EIType eiAnalType,
    											  ID runGroupId )
    	throws WarrantyException
    {
    	synchronized( _cacheLockObject)
    	{
    		try
    		{
    			// The key is [EI type name, run group id], so every result for the run group goes.
    			String[] keys = getKeys( null,
    									 eiAnalType.toString(),
    									 runGroupId,
    									 null,
    									 null );
    			SerializedFileCacheManager.instance().deleteCacheObjects( "AnalysisResult",
    																	  keys );
    		}
    		catch(Exception e) 
    		{
    			throw new WarrantyException( "Failed to delete AnalysisResults for run group", e );
    		}
    	}
    }
    
    /**
     * Entry point to delete the results document from the file cache.
     * 
     * @param eiAnalType
     * @param runGroupId
     * @param analysisId
     * @throws WarrantyException
     */
    public void deleteAnalysisResults( EIType eiAnalType,
    							  	   ID runGroupId,
    							  	   ID analysisId )
    	throws WarrantyException
    {
    	synchronized( _cacheLockObject)
    	{
    		try
    		{
    			String[] keys = getKeys( null,
    									 eiAnalType.toString(),
    									 runGroupId,
    									 null,
    									 null );
    			// This uses the same run-group key as deleteAnalysisResultsForRunGroup, but only
    			// the entry named by the analysis id is deleted.
    			SerializedFileCacheManager.instance().deleteSingleCacheObject( "AnalysisResult",
    																		   keys,
    																		   analysisId.getInternalRep() );
    		}
    		catch(Exception e) 
    		{
    			throw new WarrantyException( "Failed to delete AnalysisResults for run group", e );
    		}
    	}
    }
    
    /**
     * Entry point to delete all analysis options XML document in the file cache.
     * @throws WarrantyException
     */
    public void deleteAnalysisOptionsXML( )
    	throws WarrantyException
    {
    	synchronized( _cacheLockObject)
    	{
    		try
    		{
    			// Null keys name the whole AnalysisOptions category.
    			SerializedFileCacheManager.instance().deleteCacheObjects( "AnalysisOptions", null );
    		}
    		catch(Exception e) 
    		{
    			throw new WarrantyException( "Failed to delete AnalysisOptions XML files", e );
    		}
    	}
    }
    
    /**
     * 
     * @param _analType
     * 
     * Deletes an XML file from the file cache for a given single analysis type (program)
     */
    public void deleteSingleAnalysisOptionsXML( AnalysisType _analType ) 
	    throws WarrantyException
    {
    	synchronized( _cacheLockObject)
    	{
    		try
    		{
    			// No folder keys are given, so the analysis type's internal representation alone
    			// selects what is deleted across the category.
    			SerializedFileCacheManager.instance().deleteSpecifiCacheObjects( "AnalysisOptions", null, _analType.getInternalRepresentation() );
    		}
    		catch(Exception e) 
    		{
    			throw new WarrantyException( "Failed to delete AnalysisOptions XML files", e );
    		}
    	}

    }
    
    /**
     * Entry point to delete old cached files that are not being used.
     * @throws WarrantyException
     */
    public void deleteOldCacheObjects( )
    	throws WarrantyException
    {
    	synchronized( _cacheLockObject)
    	{
    		try
    		{
    			SerializedFileCacheManager.instance().deleteOldCacheObjects();
    		}
    		catch(Exception e) 
    		{
    			throw new WarrantyException( "Failed to retrieve AnalysisOptions XML key", e );
    		}
    	}
    }
    
    
    /**
     * Convenience cache key retrieval function. The order of the individual keys represent the folder structure of the
     * cache folders in the filesystem. Null arguments are left out.
     * 
     * @param mode
     * @param businessType
     * @param dataSourceId
     * @param locale
     * @param analType
     * @return
     */
    private String[] getKeys( AnalysisOptionsRetrievalMode mode,
    						  String businessType,
    						  ID dataSourceId,
		  					  Locale locale,
		  					  AnalysisType analType  )
    {
    	// Null arguments are left out, so the array is as long as the number of non-null arguments
    	// and keeps their fixed order. For example, mode and locale alone give [mode name,
    	// "en_US"].
    	int keyIdx=0;
    	int keyLength = 0;
    	if( mode != null )
    		keyLength++;
    	if( businessType != null )
    		keyLength++;
        if( dataSourceId != null ) 
            keyLength++;
    	if( locale != null )
    		keyLength++;
    	if( analType != null )
    		keyLength++;

    	String[] keys = new String[keyLength];
		if( mode != null )
			keys[keyIdx++] = mode.getModeName();
    	if( businessType != null ) {
    		keys[keyIdx++] = businessType;
    	}
        if( dataSourceId != null ) {
            keys[keyIdx++] = dataSourceId.getInternalRep();
        }    		
		if( locale != null )
			keys[keyIdx++] = locale.toString();
		if( analType != null )
			keys[keyIdx++] = analType.getInternalRepresentation();
		return keys;
    }


	/** 
	 * Clears the cache of analysis options by analysis type.
	 */
	public void clearAnalysisOptions() {
		// Only the per-locale analysis option lists are cleared. The other caches and the XML
		// files stay.
		if( _analysisOptionsByAnalysisTypeMap != null ) {
			_analysisOptionsByAnalysisTypeMap.clear();
		}
	}
    
    
}
