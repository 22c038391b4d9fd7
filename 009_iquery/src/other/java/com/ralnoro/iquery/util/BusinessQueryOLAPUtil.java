package com.ralnoro.iquery.util;

import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.IMDXServerHelper;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryConfiguration;
import com.ralnoro.services.connection.platform.PlatformConnectionFactoryManager;
import com.ralnoro.services.information.Factory;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.OMRLogicalServer;
import com.ralnoro.services.session.RemoteSessionContextStateChangedListener;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionContextStateChangedEvent;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * Static helpers that work out dimension, measure, cube and hierarchy information for business
 * query data items. For calculated expressions they send MDX queries to the OLAP server. Results
 * are cached per session and per business model, and every piece of state is static.
 */
public class BusinessQueryOLAPUtil{
    
    // Contains the session and maps created for each session.
    private static List _userContexts = Collections.synchronizedList(new ArrayList());
    
    // Constant value used for looking up the dimension name cache.
    protected static final String BIQ_DIM_NAME_CACHE = 
        "com.ralnoro.iquery.util.BusinessQueyOLAPUtil_DimensionNameCache";
    
    // Constant value used for looking up the dimension type cache.
    protected static final String BIQ_DIM_TYPE_CACHE = 
        "com.ralnoro.iquery.util.BusinessQueyOLAPUtil_DimensionTypeCache";
    
    /**
     * Key of the cache that holds getUniqueNameWithHierarchyAllMember results.
     */
    protected static final String BIQ_UNIQUENAME_HIER_ALL_CACHE = 
        "com.ralnoro.iquery.util.BusinessQueyOLAPUtil_UniqueNameHierCache";
    
    // Constant value used for looking up the Boolean cache determining 
    // whether or not the expression is a measure (used by isInMeasureDimension()).
    protected static final String BIQ_IN_MEASURE_DIM_CACHE = 
        "com.ralnoro.iquery.util.BusinessQueyOLAPUtil_InMeasureDimCache";
    
    /**
     * Session attribute name under which the end-of-session listener is stored. Its presence marks
     * the session as registered.
     */
    private static final String BIQ_END_SESSION_LISTENER = 
        "com.ralnoro.iquery.util.BusinessQueryOLAPUtil_endSession";
    
    /**
     * Filled on first use by loadClass and reused afterwards.
     */
    static Class businessModelResourceClass;
	static Class businessQueryOLAPUtilClass;
	static Class dataSourceCubeClass;
    
    /**
     * Returns the name of the dimension of this data item. For fraction of total 
     * expressions it returns the value Measures. Calculated expressions are 
     * resolved by querying the OLAP server. Returns null if the name cannot be 
     * determined.
     * @param businessModel the business item's parent business model
     * @param dataItem the data item to investigate
     * @return the name of the dimension
     * @throws MetadataException
     */
    public static String getDimensionName(BusinessModel businessModel, DataItem dataItem) throws MetadataException
    {
        String dimensionName = null;
        String expressionString = null;
        
        // Results are cached per business model within the model's session.
        HashMap dimensionNameCache = getExpressionMap(businessModel, BIQ_DIM_NAME_CACHE);        
        dimensionName = (String)getExpressionValue(dataItem, dimensionNameCache);   
        if (dimensionName == null)
        {
            ExpressionInterface ei = dataItem.getExpression();
            if (ei instanceof OlapItem)
                dimensionName = ((OlapItem)ei).getDimensionName();
            else if (ei instanceof FractionOfTotalExpression)
                dimensionName = "Measures";
            else
                dimensionName = queryForDimensionName(businessModel, dataItem);
            
            // Null names are not cached, so items that cannot be resolved are tried again on each
            // call.
            if (dimensionName != null)
            {
                ExpressionInterface eiKey = dataItem.getExpression();
                expressionString = getExpressionText(eiKey);
                MDXExpressionValues expValues = new MDXExpressionValues(
                    dimensionName, expressionString);
                // The key is the expression's hash code. The text stored with the name lets later
                // lookups detect that the expression has changed.
                dimensionNameCache.put(new Integer(eiKey.hashCode()), expValues);
            }
        }
        
        return dimensionName;
    }
    
    /**
     * Returns the name of the measure of this data item, if relevant, in the 
     * format of an MDX measure name. For a measure OlapItem the measure unique name 
     * is returned; for a calculated expression a name in the measures dimension 
     * built from the data item's label is returned. Returns null otherwise.
     * @param businessModel the business item's parent business model
     * @param dataItem the data item to investigate
     * @return the name of the measure
     * @throws MetadataException
     */
    public static String getMeasureName(BusinessModel businessModel, DataItem dataItem) throws MetadataException
    {
        String measureName = null;
        ExpressionInterface ei = dataItem.getExpression();
        
        if (ei instanceof OlapItem) 
        {
            if (ei instanceof Measure)
                measureName  = ((Measure)ei).getMeasureUniqueName();
        }
        else if (ei instanceof ResourceAwareStringExpression)
        {
            // For the label "Profit" this gives "[Measures].[&_Profit] ", trailing space included.
            // Other expression types, and OlapItems that are not Measures, give null.
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            sb.append("Measures");
            sb.append("].["); 
            sb.append("&_" + dataItem.getLabel());
            sb.append("] ");
            measureName = sb.toString();
        }
        
        return measureName;
    }
    
    /**
     * Returns the name of the cube of this data item. If no OlapItem can be found 
     * for the data item, the cube name of the business model's cube data source 
     * is returned.
     * @param businessModel the business item's parent business model
     * @param dataItem the data item to investigate
     * @return the name of the cube
     * @throws MetadataException
     */
    public static String getCubeName(BusinessModel businessModel, DataItem dataItem) throws MetadataException 
    {
        String cubeName = null;
        OlapItem olapModel = null;
        
        olapModel = getOlapItem(dataItem);
        
        // With no OlapItem, the first DataSourceCube of the model is used. getCubeDataSource
        // throws when the model has none.
        if (olapModel == null)
        {
            DataSourceCube dsc = getCubeDataSource(businessModel);            
            
            cubeName = dsc.getCube().getCubeName();
        }
        else
        {
            cubeName = olapModel.getCubeName();
        }
                
        return cubeName;
    }
    
    /**
     * Returns an int type for a physical OLAP object or a calculated expression. For a
     * ResourceAwareStringExpression, a result found without error is cached per business model.
     * The early returns for an empty expression, no connection or no result are not cached, so the
     * next call tries again.
     */
    public static int getDimensionType(BusinessModel businessModel, Object dimension) 
        throws MetadataException
    { 
        // 4 is returned whenever the type is not found: an unrecognised object, an empty
        // expression, no connection, no query result or a server error. 3 is used for Dimension,
        // Hierarchy and Level objects, and 2 for Measure objects.
        int dimType = 4;
        
        if ((dimension instanceof Dimension) ||
            (dimension instanceof Hierarchy) ||
            (dimension instanceof Level))
        {
            dimType = 3;        
        }
        else if (dimension instanceof Measure)
        {
            dimType = 2;
        }
        else if (dimension instanceof ResourceAwareStringExpression)        
        {
            HashMap dimensionTypeCache = 
                getExpressionMap(businessModel, BIQ_DIM_TYPE_CACHE);        
            ResourceAwareStringExpression rase = 
                (ResourceAwareStringExpression) dimension;
            Integer dimensionType = (Integer)getExpressionValue(rase, dimensionTypeCache);
            
            if (dimensionType != null)
            {
                return ((Integer)dimensionType).intValue();    
            }
            
            String expressionString = getExpressionText(rase);
           
            List resources = 
                ((ResourceAwareStringExpression) dimension).getResources(
                (businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass),
                65535);
            
            int numMeasureDataItems = 0;
            int numMeasures = 0;
            for (int i = 0; i < resources.size(); i++)
            {
                BusinessModelResource resource = (BusinessModelResource)resources.get(i);
                if (resource instanceof DataItem)
                {
                    ExpressionInterface ei = ((DataItem)resource).getExpression();
                    OlapItem oi = null;
                    
                    // A fraction-of-total resource decides the type at once, and this early return
                    // stores nothing in the cache.
                    if (ei instanceof FractionOfTotalExpression)
                        return 2;
                    
                    if (ei instanceof OlapItem)
                        oi = (OlapItem)ei;
                    
                    if (oi != null && oi instanceof Measure)
                        numMeasureDataItems++;
                }
                else if (resource instanceof Measure)
                {
                    numMeasures++;                    
                }                
            }
            
            int totalMeasures = numMeasureDataItems + numMeasures;
            int numResources = resources.size();
            
            // The server is skipped only when every resource is a measure, there is at least one
            // measure data item, and measure data items and Measure objects appear in equal
            // numbers. Example: one measure data item plus one Measure among two resources gives 1
            // == 1 and 2 == 2, so 2 is cached and returned. Two measure data items and no Measure
            // fail the test and go to the server.
            if (numResources > 0 && numMeasureDataItems > 0 &&
                numMeasureDataItems == numMeasures && totalMeasures == numResources)
            {
                MDXExpressionValues expValues = new MDXExpressionValues(
                    new Integer(2), expressionString);
                dimensionTypeCache.put(new Integer(rase.hashCode()), expValues);
                
                return 2;
            }
            
            // Empty MDX text leaves nothing to send to the server, so the default type is returned
            // without caching.
            String defaultMember = buildMDXExpressionFromRASE(rase);
            
            if (defaultMember.equals(""))
                return dimType;
            
            String cubeName = null;
            IMDXServer mdxServer = null;
            StringBuffer memQuery;
            StringBuffer setQuery = null;
            OLAPDataSet cellSet = null;
            ArrayList connInfo = getConnection(businessModel);
            
            if (connInfo.size() == 0)
                return dimType;
            
            // cubeName has no leading brackets!
            cubeName = (String)connInfo.get(0);
            mdxServer = (IMDXServer)connInfo.get(1);
            
            memQuery = buildMemberQuery(resources, defaultMember, cubeName);
            setQuery = buildSetQuery(defaultMember, cubeName);
            
            // When all resources are measures, run the member query only; 
            // otherwise try the set query first and fall back to the member query.
            if (numResources > 0 && numMeasures == numResources)
                cellSet = executeQuery(businessModel, mdxServer, memQuery.toString());             
            else
            {
                if (setQuery != null)
                    cellSet = executeQuery(businessModel, mdxServer, setQuery.toString());
                
                if (cellSet == null)
                    cellSet = executeQuery(businessModel, mdxServer, memQuery.toString());
            }
            
            if (cellSet == null)
            {
                closeConnection(connInfo);
                return dimType;
            }
            
            try 
            {                
                String dimensionName = null;
                
                // The query puts a single set or member on columns, so the first dimension on axis
                // 0 is the dimension of the expression.
                dimensionName = (String)((cellSet.getResultSetMetadata()).getAxes(0, -1))[0].
                    getDimensionNames()[0];                
                
                MetadataInterface mi = cellSet.getDatabaseMetadata();
                Filter filter = new Filter();
                
                filter.setCubeName(cubeName);
                filter.setDimensionName(dimensionName);
                
                // Only the first dimension matching the filter is read. Its type becomes the
                // result and is cached below.
                DimensionInterface di = (mi.getDimensions(filter))[0];
                dimType = di.getType();

                cellSet.close();
                
            } 
            catch (OLAPException e) 
            {                
                Logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilDimNotDetermined.txt"), 
                        (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);                
                closeCellSet(cellSet);
                closeConnection(connInfo);
                // A server error returns 4 and is not cached, so the next call queries again.
                return 4;
            }
            closeConnection(connInfo);

            MDXExpressionValues expValues = new MDXExpressionValues(
                new Integer(dimType), expressionString);
            dimensionTypeCache.put(new Integer(rase.hashCode()), expValues);
        }
        
        return dimType;
    }
    
    /**
     * Determines if the given data item is a measure
     * @param businessModel the data item's parent business model
     * @param dataItem the data item to investigate
     * @return true if the data item is from a measures dimension;
     *         false otherwise
     * @throws MetadataException 
     */
    public static boolean isInMeasureDimension(BusinessModel businessModel, DataItem dataItem)
        throws MetadataException
    {
        boolean isInMeasure = false;
        OlapItem tmpItem = null;
        tmpItem = getOlapItem(dataItem);
        
        // Without a resolvable OlapItem, the answer comes from isMeasure, which may query the
        // server.
        if (tmpItem == null)
        {
            isInMeasure = isMeasure(businessModel, dataItem);
        }
        else
        {
            isInMeasure = tmpItem.isInMeasureDimension();   
        }
        
        return isInMeasure;
    }
    
    /**
     * Returns the unique name of the all member of the hierarchy that the 
     * data item's expression belongs to, in the format of an MDX unique name.
     * Returns null if any resource of the data item is unusable, if the 
     * expression is a Measure, or if the name cannot be determined.
     * @param measureDataItem the data item object to investigate.
     * @return the unique name of the hierarchy's all member, or null
     * @throws MetadataException
     */
    public static String getUniqueNameWithHierarchyAllMember(DataItem measureDataItem) 
        throws MetadataException
    {
        /* Supports only OLAP data items whose expression is either an 
           OlapItem or a ResourceAwareStringExpression. 
		*/
        boolean canExecuteMDXQuery = true;
        // prepare the returning object as null
        String uniqueNameWithHierAllMem = null;
        
        Iterator resourceIter = measureDataItem.getResources
            (businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass, 65535).iterator();
        
        // Scanning stops at the first resource that has reasons for being unusable. All of that
        // resource's reasons are logged, and the method then returns null without touching the
        // cache.
        while (resourceIter.hasNext() && canExecuteMDXQuery)
        {
            BusinessModelResource businessModelResource = 
                (BusinessModelResource) resourceIter.next();
            List reasonsList = businessModelResource.getReasonsUnusable();
            if (reasonsList.size() > 0)
            {
                canExecuteMDXQuery = false;
                Logger.warn("The resources obtained from the data item are unusable. Here are the reasons:\n",
		                (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass));
                Reason reasonUnusable = null;
                String reasonString = null;
                for (int i = 0; i < reasonsList.size(); i ++)
                {
                    reasonUnusable = (Reason)reasonsList.get(i);
                    reasonString = reasonUnusable.getReasonString();
                    Logger.warn(reasonString + "\n", (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass));
                }
            }
            
        }
        
        if (canExecuteMDXQuery) 
        {
            BusinessModel businessModel = measureDataItem.getBusinessModel();
            HashMap uniqueNameHierCache = getExpressionMap(businessModel, BIQ_UNIQUENAME_HIER_ALL_CACHE);        
            ExpressionInterface expInfc = measureDataItem.getExpression();
            uniqueNameWithHierAllMem = (String)getExpressionValue(expInfc, uniqueNameHierCache);   
            
            if (uniqueNameWithHierAllMem != null)
            {
                // return the result from cache and end the method
                return uniqueNameWithHierAllMem;
            }
            
            String expressionString = getExpressionText(expInfc);
            
            // A Measure returns null and nothing is cached, so it reaches this point on every
            // call.
            if (expInfc instanceof Measure)
            {
                // Measures are not resolved here; null is returned.
            }            
            // If the data item is a calculated member
            else if (expInfc instanceof ResourceAwareStringExpression)
            {
                // Query the expression as a set to find its hierarchy.
                String defaultSet = 
                    buildMDXExpressionFromRASE((ResourceAwareStringExpression)expInfc);
                if (defaultSet.equals(""))
                    return uniqueNameWithHierAllMem;
                
                String cubeName = null;
                IMDXServer mdxServer = null;
                StringBuffer setQuery = null;
                OLAPDataSet cellSet = null;
                ArrayList connInfo = getConnection(businessModel);
                
                if (connInfo.size() == 0)
                    return uniqueNameWithHierAllMem;
                
                // cubeName has no leading brackets!
                cubeName = (String)connInfo.get(0);
                mdxServer = (IMDXServer)connInfo.get(1);
                setQuery = buildSetQuery(defaultSet, cubeName);                
                
                if (setQuery != null)
                    cellSet = executeQuery(businessModel, 
                        mdxServer, setQuery.toString());
                
                if (cellSet == null)
                {
                    closeConnection(connInfo);
                    return uniqueNameWithHierAllMem;
                }
                
                try 
                {                
                    String hierarchyName = null;                    
                    // The set sits alone on columns, so the first hierarchy on axis 0 is the
                    // expression's hierarchy. The unique name of that hierarchy's top member is
                    // the result.
                    hierarchyName = (String)((cellSet.getResultSetMetadata()).
                        getAxes(0, -1))[0].getHierarchyNames()[0];                
                    
                    MetadataInterface mi = cellSet.getDatabaseMetadata();
                    Filter filter = new Filter();

                    filter.setCubeName(cubeName);
                    filter.setUniqueHierarchyName(hierarchyName);

                    uniqueNameWithHierAllMem = ((mi.getHierarchies(filter))[0].getTopMember()).getUniqueName();
                    cellSet.close();
                    
                } 
                catch (OLAPException e) 
                {                
                    Logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilDimNotDetermined.txt"), 
                            (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
                closeCellSet(cellSet);
                closeConnection(connInfo);
                return uniqueNameWithHierAllMem;
                }
                closeConnection(connInfo);
                
                MDXExpressionValues expValues = new MDXExpressionValues(
                    uniqueNameWithHierAllMem, expressionString);
                uniqueNameHierCache.put(new Integer(expInfc.hashCode()), expValues);
            }
            else // not a Measure or a ResourceAwareStringExpression
            {
                // Here the expression is taken to be an OlapItem, as the method comment requires,
                // and the cast depends on it.
                uniqueNameWithHierAllMem = 
                    ((OlapItem)expInfc).getUniqueNameWithHierarchyAllMember();
    
                // A null answer is stored too. getExpressionValue never returns a null cached
                // value, so the next call asks the OlapItem again.
                MDXExpressionValues expValues = new MDXExpressionValues(
                    uniqueNameWithHierAllMem, expressionString);
                uniqueNameHierCache.put(new Integer(expInfc.hashCode()), expValues);
            }
        }
        return uniqueNameWithHierAllMem;
    }
    
    /**
     * This method will return the physical OLAP dimension name
     * as it is defined in cube.
     * 
     * @param dim
     * @return null if exception occurs.
     */
    public static String getPhysDimensionName(Dimension dim)
	{
        
		StringBuffer dimStr = new  StringBuffer();
		String olapDimName = null;
        
		try
		{
			olapDimName = dim.getUniqueName();
		}
		catch(MetadataException e)
		{
			Logger.error(IQMetadataResourceBundle.
					getStringResource("BusinessQueryOLAPNoDimensionName.txt"), 
                    (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass));
			return null;
		}
		
		// A MetadataException gives null. A null unique name instead comes back as the text
		// "null", because StringBuffer.append writes null that way.
		dimStr.append(olapDimName);
		return dimStr.toString(); 
	}
	
	/**
	 * This method will return the physical OLAP hierarchy name
	 * as it is defined in cube.
	 * 
	 * @param hier
	 * @return null if exception occurs.
	 */
	public static String getPhysHierarchyName(Hierarchy hier)
	{      
		StringBuffer hierStr = new StringBuffer();
		String olapHierName = null;
		
		try
		{
			olapHierName = hier.getUniqueName();
		}
		catch(MetadataException e)
		{
			Logger.error(IQMetadataResourceBundle.
					getStringResource("BusinessQueryOLAPUtilGetUniqueHierarchyNameFailure.txt"), 
                    (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass));
			return null;
		}
    
		// As in getPhysDimensionName, a null unique name becomes the text "null". Only a
		// MetadataException gives null.
		hierStr.append(olapHierName);
		return hierStr.toString();		
	}
	
	
	/**
	 * This method will return the physical OLAP level name
	 * as it is defined in cube.
	 * 
	 * @param level
	 * @return null if exception occurs.
	 */
	public static String getPhysLevelName(Level level)
	{
        
		StringBuffer levelStr = new StringBuffer();
		String olapLevelName = null;
		
		try
		{
			olapLevelName = level.getLevelUniqueName();
		}
		catch(MetadataException e)
		{
			Logger.error(IQMetadataResourceBundle.
					getStringResource("BusinessQueryOLAPUtilGetHierarchyLevelNameFailure.txt"), 
                    (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass));
			return null;
		}
        
		// As in getPhysDimensionName, a null level name becomes the text "null". Only a
		// MetadataException gives null.
		levelStr.append(olapLevelName);
		return levelStr.toString();
	}
	
	
	/**
	 * This method will return the physical OLAP Measure name
	 * as it is defined in cube.
	 * 
	 * @param measure
	 * @return null if exception occurs.
	 */
	public static String getPhysMeasureName(Measure measure)
	{
        
		StringBuffer measStr = new StringBuffer();
		String olapMeasName = null;
		
		try
		{
			olapMeasName = measure.getUniqueName();
		}
		catch(MetadataException e)
		{
			Logger.error(IQMetadataResourceBundle.
					getStringResource("BusinessQueryOLAPUtilGetMeasureLevelNameFailure.txt"), 
                    (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass));
			return null;
		}
    
		// As in getPhysDimensionName, a null unique name becomes the text "null". Only a
		// MetadataException gives null.
		measStr.append(olapMeasName);
		return measStr.toString();  
	}
    
    /**
     * Assign missing roles.
     * If the query role is null, assign the role of the visible member 
     * in the same dimension if present otherwise assign either the Row or the Column role.
     * 
     * @param query
     * @throws MetadataException
     */
    public static void cleanUpNullRolesInQuery(BusinessQuery query)
    throws MetadataException
    {
        
        Iterator resultItem_Iter = query.getResultItems().iterator();
        List nullRoleResultItems = new ArrayList();
        //save the resultItems by Role
        List columnResultItems = new ArrayList();
        List rowResultItems = new ArrayList();
        List pageResultItems = new ArrayList();
        List backgroundResultItems = new ArrayList();
        //save the sum of dimension by resultItems for each dimension
        Map dimDataItemSumMap = new HashMap();
        //save the role of each dimension which has set role
        Map dimRoleMap = new HashMap();
        // The first pass counts result items per dimension name, with a null name kept as its own
        // key, and collects the items that have no role. An item whose role lookup throws is
        // logged and treated as having no role.
        while(resultItem_Iter.hasNext())
        {
            DataItem dataItem = (DataItem)resultItem_Iter.next();
            
            //for each dimension in the query save as a key
            //save the number of dataItems
            String dimensionName = 
            BusinessQueryOLAPUtil.getDimensionName(query.getBusinessModel(), dataItem);
            Integer numOfDataItem;
            numOfDataItem = (Integer)dimDataItemSumMap.get(dimensionName);
            if(numOfDataItem == null)
            {
                numOfDataItem = new Integer(1);
                dimDataItemSumMap.put(dimensionName, numOfDataItem);
            }
            else
            {
                numOfDataItem = new Integer(numOfDataItem.intValue()+1);
                dimDataItemSumMap.put(dimensionName, numOfDataItem);
            }
            
            //check data item role
            Role role = null;
            try
            {
                role = query.getResultItemRole(dataItem);
            }
            catch(MetadataException e)
            {
                Logger.error(IQMetadataResourceBundle.
                		getStringResource("BusinessQueryOLAPErrorGettingRole.txt"), 
                        (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
            }
            if(role==null)
            {
                //if it has no role save it to the provisional list 
                nullRoleResultItems.add(dataItem);
            }
        }
        
        // Nothing changes when every item already has a role.
        if(nullRoleResultItems.size()==0)
        {
            Logger.debug("All dataItems contain a valid role...  no action taken", 
                    (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass));
            return;
        }
        
        //calculate null role data item
        for(Iterator iter = nullRoleResultItems.iterator();iter.hasNext();)
        {
            // The second pass assigns roles in list order. The role given to an item can depend on
            // items assigned earlier in the pass, because dimRoleMap and the column and row lists
            // record only assignments made here, not roles the query already held.
            DataItem dataItem = (DataItem)iter.next();
            String dimensionName = 
            BusinessQueryOLAPUtil.getDimensionName(query.getBusinessModel(), dataItem);
            StructureOfDataItem structure = dataItem.getStructure();
            Integer numberOfDataItem = (Integer)dimDataItemSumMap.get(dimensionName);
            int len;
            
            // A measure that shares its dimension with other result items follows the role already
            // chosen for that dimension in this pass, starting with COLUMN. A measure alone in its
            // dimension goes to BACKGROUND.
            if(structure == StructureOfDataItem.STRUCTURE_MEASURE)
            {
                if(numberOfDataItem.intValue() > 1)
                {
                    Role dimRole = (Role)dimRoleMap.get(dimensionName);
                    if(dimRole == null   || dimRole == Role.COLUMN)
                    {
                        columnResultItems.add(dataItem);
                        //set rolemap
                        dimRoleMap.put(dimensionName, Role.COLUMN);
                        //set data item role
                        try
                        {
                            query.setResultItemRole(dataItem, Role.COLUMN);
                        }
                        catch(MetadataException e)
                        {
                            Logger.error(
                                    IQMetadataResourceBundle.
                                                getStringResource("BusinessQueryOLAPErrorApplyingRole.txt"),
                                    (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
                        }
                    }
                    else if(dimRole == Role.ROW)
                    {
                        rowResultItems.add(dataItem);
                        //set rolemap
                        dimRoleMap.put(dimensionName, Role.ROW);
                      //set data item role
                        try
                        {
                            query.setResultItemRole(dataItem, Role.ROW);
                        }
                        catch(MetadataException e)
                        {
                            Logger.error(
                                    IQMetadataResourceBundle.
                                        getStringResource("BusinessQueryOLAPErrorApplyingRole.txt"),
                                    (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
                        }
                    }
                    else if(dimRole == Role.PAGE)
                    {
                        pageResultItems.add(dataItem);
                        //set rolemap
                        dimRoleMap.put(dimensionName, Role.PAGE);
                        //set data item role
                        try
                        {
                            query.setResultItemRole(dataItem, Role.PAGE);
                        }
                        catch(MetadataException e)
                        {
                            Logger.error(
                                    IQMetadataResourceBundle.
                                        getStringResource("BusinessQueryOLAPErrorApplyingRole.txt"),
                                    (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
                        }
                    }
                }
                else
                {
                    //a single measure goes to the BACKGROUND role
                    dimRoleMap.put(dimensionName, Role.BACKGROUND);
                    backgroundResultItems.add(dataItem);
                    //set data item role
                    try
                    {
                        query.setResultItemRole(dataItem, Role.BACKGROUND);
                    }
                    catch(MetadataException e)
                    {
                        Logger.error(
                                IQMetadataResourceBundle.
                                    getStringResource("BusinessQueryOLAPErrorApplyingRole.txt"),
                                (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
                    }
                }
            }
            else if(numberOfDataItem.intValue() == 1 || 
            		dimRoleMap.get(dimensionName) != null)
            {
                // A non-measure item is placed when it is alone in its dimension or when its
                // dimension already got a role in this pass. It goes to COLUMN while columns do
                // not outnumber rows, and to ROW otherwise. With 2 columns and 2 rows len is 0, so
                // COLUMN. With 3 and 2, ROW. Items in shared dimensions that have no role yet keep
                // a null role.
                len = columnResultItems.size()-rowResultItems.size();
                if(len <= 0)
                {
                    columnResultItems.add(dataItem);
                    //set rolemap
                    dimRoleMap.put(dimensionName, Role.COLUMN);
                    //set data item role
                    try
                    {
                        query.setResultItemRole(dataItem, Role.COLUMN);
                    }
                    catch(MetadataException e)
                    {
                        Logger.error(
                                IQMetadataResourceBundle.
                                    getStringResource("BusinessQueryOLAPErrorApplyingRole.txt"),
                                (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
                    }
                }
                else
                {
                    rowResultItems.add(dataItem);
                    //set rolemap
                    dimRoleMap.put(dimensionName, Role.ROW);
                    //set data item role
                    try
                    {
                        query.setResultItemRole(dataItem, Role.ROW);
                    }
                    catch(MetadataException e)
                    {
                        Logger.error(
                                IQMetadataResourceBundle.
                                    getStringResource("BusinessQueryOLAPErrorApplyingRole.txt"),
                                (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
                    }
                }
            }
        }
        
    }
    
    
    /**
     * Remove those data items that are from hierarchies with structure 
     * type 2, or with structure type 3 unless the cube type is ODCS.
     * Calculated data items are always kept.
     * 
     * @param dataItems the list that will be filtered
     * @return the filtered list
     * @throws MetadataException
     */
    public static List filterOutRaggedDataItems(List dataItems)
    throws MetadataException
    {
        List filteredDataItems = new ArrayList();
        BusinessModel bMDL = null;
        DataSourceCube dsc = null;
        ArrayList connectionInfo = null;
        String cubeName = null;
        IMDXServer mdxServer = null;
        MetadataInterface olapMetadata = null;
        
        // The list must not be empty, because its first item supplies the business model for all
        // items. A null first item leaves bMDL null. getConnection then returns an empty list and
        // the no-connection exception is thrown.
        DataItem firstDI = (DataItem)dataItems.get(0);
        if (firstDI != null)
        {
            bMDL = firstDI.getBusinessModel();
            dsc = ((DataSourceCube)bMDL.getObjects(true, (dataSourceCubeClass == null ? (dataSourceCubeClass = loadClass("com.ralnoro.iquery.metadata.business.DataSourceCube")) : dataSourceCubeClass)).get(0));
            
            // An unusable cube data source is reported with its reasons attached to the exception.
            List reasonsList = dsc.getReasonsUnusable();
            if (reasonsList.size() > 0)
            {
                MetadataException me = new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPNoConnection.txt"));
                me.setReasons(reasonsList);
                
                throw me;
            }
        }
        
        connectionInfo = getConnection(bMDL);            
        
        if (connectionInfo.size() == 0)
        {
            MetadataException me = new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPNoConnection.txt"));
            
            throw me;
        }
        else // retrieve the connection information
        {
            cubeName = (String)connectionInfo.get(0);
            mdxServer = (IMDXServer)connectionInfo.get(1);
        }
        
        // Initialize the MDP metadata
        try 
        {
            // Metadata is read in the model's data locale when one is set.
            Locale dataLocale = bMDL.getDataLocale();
            
            if (dataLocale != null)
                olapMetadata = new Metadata(mdxServer, dataLocale);
            else
                olapMetadata = new Metadata(mdxServer);
        } 
        catch (OLAPException e) 
        {
            closeConnection(connectionInfo);
            throw new MetadataException(e, e.getLocalizedMessage());
        }
        
        Filter filter = new Filter();
        filter.setCubeName(cubeName);
        String cubeType = dsc.getCube().getCubeType();
        
        for (Iterator diIter = dataItems.iterator(); diIter.hasNext(); )
        {
            DataItem dataItem = (DataItem)diIter.next();
            // Calculated items, and items whose expression is not a Hierarchy, are kept without
            // checking. The output keeps the input order.
            if (dataItem.isCalculatedItem())
            {
                filteredDataItems.add(dataItem);
                continue;
            }
            ExpressionInterface ei = dataItem.getExpression();
            if (ei instanceof Hierarchy)
            {
                Hierarchy hier = (Hierarchy)ei;
                String dataItemHierName = getPhysHierarchyName(hier);
                try 
                {                   
                    // One Filter serves all items; only the hierarchy name changes per item.
                    filter.setUniqueHierarchyName(dataItemHierName);
                    
                    int hierType = -1;
                    hierType = ((olapMetadata.getHierarchies(filter))[0]).getStructure();
                    // A hierarchy is dropped when its structure is 2, or when it is 3 and the cube
                    // type is not ODCS (case ignored). Structure 3 on an "odcs" cube is kept,
                    // structure 3 on any other cube is dropped, and structure 1 is always kept.
                    if (hierType != 2 && 
                        (hierType != 3 || 
                        cubeType.equalsIgnoreCase("ODCS")))
                    {
                        filteredDataItems.add(dataItem);
                    }
                } 
                catch (OLAPException e) 
                {
                    closeConnection(connectionInfo);
                    throw new MetadataException(e, e.getLocalizedMessage());
                }
            }
            else
            {
                filteredDataItems.add(dataItem);
            }
        }
        closeConnection(connectionInfo);
        
        return filteredDataItems;
    }

    /**
     * Tests to see if an expression is a OlapItem, and returns the OlapItem if it 
     * is.  If it is a ResourceAwareStringExpression with exactly one resource, 
     * the OlapItem of that resource is returned. An exception is thrown if that 
     * resource is null.
	 * @param dataItem the object to return the OlapItem for
	 * @return an OlapItem of the passed-in DataItem or null if not found.
	 * @throws MetadataException
	 */
	private static OlapItem getOlapItem(DataItem dataItem) throws MetadataException 
	{
        OlapItem olapItem = null;
        
        ExpressionInterface ei = dataItem.getExpression();
        
        if (ei instanceof OlapItem)
        {
            olapItem = (OlapItem)ei;
        } 
        else if (ei instanceof ResourceAwareStringExpression)
        {
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression)ei;
            List resources = 
                rase.getResources(
                (businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass), 
                65535);
    
            // A calculated expression is resolved only when it has exactly one resource. Zero or
            // several resources give null.
            if (resources.size() == 0 || resources.size() > 1)
                return olapItem;
            
            BusinessModelResource resource = null;
            
            // Stop at the first resource that is a data item or OLAP object.
            for (Iterator resIter = resources.iterator(); resIter.hasNext(); )
            {
                resource = (BusinessModelResource)resIter.next();
                if ((resource instanceof DataItem) || (resource instanceof com.ralnoro.iquery.metadata.physical.Dimension) ||
                    (resource instanceof com.ralnoro.iquery.metadata.physical.Hierarchy) || (resource instanceof com.ralnoro.iquery.metadata.physical.Level) ||
                    (resource instanceof com.ralnoro.iquery.metadata.physical.Measure))
                {
                    break;
                }
            }
            
            // resource is null here only if the single list element itself is null.
            if (resource == null)
                throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilNoOLAPResourcesFound.txt"));
            
            // A data item resource is resolved recursively through its own expression. A resource
            // of any other type leaves the result null.
            if (resource instanceof DataItem)
                olapItem = getOlapItem((DataItem)resource);
            else if (resource instanceof com.ralnoro.iquery.metadata.physical.Dimension)
                olapItem = (com.ralnoro.iquery.metadata.physical.OlapItem)resource;
            else if (resource instanceof com.ralnoro.iquery.metadata.physical.Hierarchy)
                olapItem = (com.ralnoro.iquery.metadata.physical.OlapItem)resource;
            else if (resource instanceof com.ralnoro.iquery.metadata.physical.Level)
                olapItem = (com.ralnoro.iquery.metadata.physical.OlapItem)resource;
            else if (resource instanceof com.ralnoro.iquery.metadata.physical.Measure)
                olapItem = (com.ralnoro.iquery.metadata.physical.OlapItem)resource;
                
        }
        
        return olapItem;
    }
	
    /**
     * Returns the first DataSourceCube object in the business model object.
	 * @param businessModel the business model object to query
	 * @return the first found DataSourceCube object
	 * @throws MetadataException if there is no DataSourceCube object set
	 */
	private static DataSourceCube getCubeDataSource(BusinessModel businessModel) 
	    throws MetadataException 
    {
		DataSourceCube dsc = null;
        
        List objList = businessModel.getObjects(true, (dataSourceCubeClass == null ? (dataSourceCubeClass = loadClass("com.ralnoro.iquery.metadata.business.DataSourceCube")) : dataSourceCubeClass));

        // Use the first cube data source; throw if there is none.
        if (objList.size() > 0)
            dsc = (DataSourceCube)objList.get(0);
        else
            throw new MetadataException(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilNoDataSource.txt"));
        
        return dsc;
    }

	/**
     * Returns the cube name and mdx server based upon a business model passed-in.
	 * @param businessModel the business model object to connect to
	 * @return an array list of size 0 if no connection parameters can be obtained; otherwise
	 * the first object will contain the cube name, the second object will contain the
	 * mdx server object and the third the server connection, which the caller closes with
	 * closeConnection once it is done with the mdx server.
	 */
	private static ArrayList getConnection(BusinessModel businessModel) {
        
        // Cube Name (index 0), MDX Server Ref. (index 1), Connection (index 2)
        ArrayList connectionInfo = new ArrayList();
        String cubeName = null;
        IMDXServer mdxServer = null;
        LogicalServer ls = null;
        BusinessModel parentBusinessModel = null;
        InformationMap infoMap = null;
        Factory factory = null;
        RepositoryInterface ri = null;
        
        // The returned list has size 0 or 3. Cube name, server and connection are added only
        // together, and any service, remote or connection-factory failure clears the list. Callers
        // therefore test size() == 0 before reading index 0, 1 or 2.
        if (businessModel == null)
        {
            return connectionInfo;              
        }
        
        SessionContextInterface session = businessModel.getSession();
        
        // Retrieve UserContext based on session passed in from business model
        try
        {
            UserContextInterface userContextIn = session.getUserContext();
            
            List dataSourceCubeList = businessModel.getObjects(true, (dataSourceCubeClass == null ? (dataSourceCubeClass = loadClass("com.ralnoro.iquery.metadata.business.DataSourceCube")) : dataSourceCubeClass));
            if (dataSourceCubeList.size() == 0)
                return connectionInfo;
            DataSourceCube dsc = null;
            // The first DataSourceCube of the model supplies both the cube name and the logical
            // server.
            dsc = ((DataSourceCube)dataSourceCubeList.get(0));
            cubeName = dsc.getCube().getCubeName();
            ls = dsc.getServer().getLogicalServer();
            
            if (userContextIn != null && ls != null)
            {     
                if (businessModel instanceof InformationMap)
                {
                    infoMap = (InformationMap)businessModel;
                } 
                else // Look for the nearest parent that is an information map
                { 
                    // The walk stops at the first ancestor that is an InformationMap. If there is
                    // none, no connection is made and the list stays empty.
                    parentBusinessModel = businessModel.getParentBusinessModel(); 
                    while (parentBusinessModel != null) 
                    {
                        if (parentBusinessModel instanceof InformationMap)
                        {
                            infoMap = (InformationMap)parentBusinessModel;
                            parentBusinessModel = null;
                        }
                        else
                            parentBusinessModel = parentBusinessModel.getParentBusinessModel();    
                    }
                }
                
                if (infoMap != null)
                {
                    factory = new Factory();
                    
                    OMRLogicalServer omrls = (OMRLogicalServer) factory.process(ls);
                    
                    BriefInformationMap bi = infoMap.getBriefMap();
                    
                    // The brief map's repository is preferred. Otherwise the repository is looked
                    // up among the user context's repositories by the logical server's repository
                    // id.
                    if (bi != null)
                        ri = bi.getRepository();
                    else // Look up the repository in the user context
                        ri = getRepository(userContextIn, ls);

                    if (ri != null && omrls != null)
                    {
                        // The repository is set on the processed logical server before the
                        // connection factory configuration is built from it.
                        omrls.setRepository(ri);
                        
                        PlatformConnectionFactoryConfiguration pcfc = 
                            new PlatformConnectionFactoryConfiguration(omrls);
                        ConnectionInterface connection =
                            PlatformConnectionFactoryManager.getPlatformConnectionFactory(pcfc)
                                .getConnection(userContextIn);
                        mdxServer = (IMDXServer)IMDXServerHelper.narrow(connection.getObject());
                        
                        // cubeName has no leading brackets!
                        if (cubeName != null && mdxServer != null)
                        {
                            connectionInfo.add(cubeName);
                            connectionInfo.add(mdxServer);
                            connectionInfo.add(connection);
                        }                        
                        else
                            connection.close();
                    }
                } 
            }     
        }
        catch (ServiceException e)
        {
            // If there's a ServiceException, then just return an empty ArrayList            
            connectionInfo.clear();
        }
        catch (RemoteException e)
        {
            // If there's a RemoteException, then just return an empty ArrayList             
            connectionInfo.clear();
        }
        catch (ConnectionFactoryException e)
        {
            // If there's a ConnectionFactoryException, then just return an empty ArrayList 
            connectionInfo.clear();
        }
            
        return connectionInfo;
    }
    
    
    private static RepositoryInterface getRepository(UserContextInterface userContextIn, LogicalServer ls)
        throws RemoteException, IllegalStateException, ConnectionFactoryException 
    {
        RepositoryInterface repository = null;
        
        String repID = ls.getRepositoryID();
            
        List validRepositories = userContextIn.getRepositories();
        OMIRepositoryInterface omiri = null;
        for (Iterator iter = validRepositories.iterator(); iter.hasNext(); )
        {
            Object rep = iter.next();
            if (rep instanceof OMIRepositoryInterface)
            {
                omiri = (OMIRepositoryInterface)rep;
                // A repository matches when its default id ends with the logical server's
                // repository id. The loop does not stop at a match, so with several matches the
                // last one in the list wins. The result is null when none match.
                if (omiri.getDefaultRepositoryId().endsWith(repID))
                    repository = (RepositoryInterface)omiri;
            }
        }
        
        return repository;
    }
    
    /**
     * Returns the dimension name of a measure data item. For a calculated 
     * expression the first data item among its resources is used.
     * @param parameter the DataItem object to investigate
     * @return the name of the dimension
     * @throws MetadataException 
     */
    private static String getMeasureDimensionName(Object parameter) 
        throws MetadataException
    {
        String measureDimensionName = null;
        
        // parameter must be a DataItem or an OlapItem such as a Measure. A calculated expression
        // is resolved through the first DataItem among its resources. Anything else gives null.
        if (parameter instanceof OlapItem)
            return ((OlapItem)parameter).getDimensionName();
        ExpressionInterface ei = ((DataItem)parameter).getExpression();
        if (ei instanceof OlapItem)
        {
            measureDimensionName = ((OlapItem)ei).getDimensionName();
        }
        else if (ei instanceof ResourceAwareStringExpression)
        {
            List resources = 
                ei.getResources(
                (businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass), 
                65535);
            BusinessModelResource resource = null;
            
            // Use the dimension name of the first data item among the resources.
            for (int i = 0; i < resources.size(); i++)
            {
                resource = (BusinessModelResource)resources.get(i);
                if (resource instanceof DataItem)
                {
                    return getMeasureDimensionName((DataItem)resource);
                }
            }
        }
        
        return measureDimensionName;
    }
    
    /**
     * Queries the OLAP server to determine the dimension name that this expression belongs to.
     * @param businessModel the expression's parent business model
     * @param dataItem the namespace of the expression
     * @return the expression's dimension name
     * @throws MetadataException 
     */
    private static String queryForDimensionName(BusinessModel businessModel, DataItem dataItem) 
        throws MetadataException 
        {
        String cubeName = null;        
        IMDXServer mdxServer = null;
        StringBuffer memQuery;
        StringBuffer setQuery = null;
        OLAPDataSet cellSet = null;
        ExpressionInterface ei = dataItem.getExpression();
        String dimensionName = null;
        
        if (ei instanceof ResourceAwareStringExpression)
        {
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression)ei;
            List resources = 
                rase.getResources(
                (businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass), 
                65535);
            
            int numMeasureDataItems = 0;
            int numMeasures = 0;
            for (int i = 0; i < resources.size(); i++)
            {
                BusinessModelResource resource = (BusinessModelResource)resources.get(i);
                if (resource instanceof DataItem)
                {
                    ExpressionInterface expInfc = ((DataItem)resource).getExpression();
                    OlapItem olapItem = null;
                    if (expInfc instanceof OlapItem)
                        olapItem = (OlapItem)expInfc;
                    
                    if (olapItem != null && olapItem instanceof Measure)
                        numMeasureDataItems++;                
                }
                else if (resource instanceof Measure)
                {
                    numMeasures++;                    
                }                
            }
            
            int totalMeasures = numMeasureDataItems + numMeasures;
            int numResources = resources.size();
            
            // This is the same all-measure test as in getDimensionType. When it holds, the
            // dimension name is taken from the first resource without querying the server.
            if (numResources > 0 && numMeasureDataItems > 0 &&
                numMeasureDataItems == numMeasures && totalMeasures == numResources)
                return getMeasureDimensionName(resources.get(0));            
            
            String defaultMember = buildMDXExpressionFromRASE(rase);
            
            // An empty expression, no connection, no result or a server error all give null, and
            // getDimensionName does not cache null.
            if (defaultMember.equals(""))
                return dimensionName;
            
            ArrayList connInfo = getConnection(businessModel);
            if (connInfo.size() == 0)
                return dimensionName;
            else // retrieve the connection information
            {
                cubeName = (String)connInfo.get(0);
                mdxServer = (IMDXServer)connInfo.get(1);
            }
            
            memQuery = buildMemberQuery(resources, defaultMember, cubeName);
            setQuery = buildSetQuery(defaultMember, cubeName);
            
            // When all resources are measures, run the member query only; 
            // otherwise try the set query first and fall back to the member query.
            if (numResources > 0 && numMeasures == numResources)
                cellSet = executeQuery(businessModel, mdxServer, memQuery.toString());             
            else
            {
                if (setQuery != null)
                    cellSet = executeQuery(businessModel, mdxServer, setQuery.toString());
                
                if (cellSet == null)
                    cellSet = executeQuery(businessModel, mdxServer, memQuery.toString());
            }
            
            if (cellSet == null)
            {
                closeConnection(connInfo);
                return dimensionName;
            }
            
            try 
            {               
                // Should only return the dimension of the member or set that
                // returned a non-empty cube result
                dimensionName = (String)((cellSet.getResultSetMetadata()).getAxes(0, -1))[0].
                    getDimensionNames()[0];                
                cellSet.close();
            } 
            catch (OLAPException e) 
            {                
                Logger.error(IQMetadataResourceBundle.
                		getStringResource("BusinessQueryOLAPNoDimensionName.txt"), 
                        (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
                closeCellSet(cellSet);
                closeConnection(connInfo);
                return null;
            }
            closeConnection(connInfo);
        }
        else
        {
            // Only calculated expressions can be resolved by querying. Anything else is logged and
            // gives null.
            Logger.warn(IQMetadataResourceBundle.
            		getStringResource("BusinessQueryOLAPNoExpressionSet.txt"), 
                    (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass));
        }
        
        return dimensionName;
        
    }
    
    /**
     * Determines whether a data item is a measure. When all resources in the 
     * expression are measures no query is needed; otherwise the OLAP server 
     * is queried.
     * @param businessModel the business model object to connect to
     * @param dataItem the DataItem object to investigate
     * @return true if the data item is a measure
     * @throws MetadataException 
     */
    private static boolean isMeasure(BusinessModel businessModel, DataItem dataItem) 
        throws MetadataException
    {
        boolean isMeasure = false;        
        String cubeName = null;
        IMDXServer mdxServer = null;
        StringBuffer memQuery;
        StringBuffer setQuery = null;
        OLAPDataSet cellSet = null;
        
        ExpressionInterface dataItem_expression = dataItem.getExpression();
        // A fraction-of-total expression is always a measure. This answer is not cached.
        if(dataItem_expression instanceof FractionOfTotalExpression)
        {
            return true;
        }
        else if (dataItem_expression instanceof ResourceAwareStringExpression)
        {
            // find out if it is already in BIQuery metadata
            HashMap isMeasureCache = getExpressionMap(
                businessModel, BIQ_IN_MEASURE_DIM_CACHE);        
            ResourceAwareStringExpression rase = 
                (ResourceAwareStringExpression) dataItem_expression;
            Boolean isMeasureB = (Boolean)getExpressionValue(rase, isMeasureCache);
            if (isMeasureB != null)
            {
                return ((Boolean)isMeasureB).booleanValue();    
            }
            
            // otherwise, do the query
            String expressionString = getExpressionText(rase);            
            List resources = rase.getResources((businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass), 
                65535);
            
            int numMeasureDataItems = 0;
            int numMeasures = 0;
            for (int i = 0; i < resources.size(); i++)
            {
                BusinessModelResource resource = (BusinessModelResource)resources.get(i);
                if (resource instanceof DataItem)
                {
                    ExpressionInterface ei = ((DataItem)resource).getExpression();
                    OlapItem oi = null;
                    
                    if (ei instanceof OlapItem)
                        oi = (OlapItem)ei;
                    
                    if (oi != null && oi instanceof Measure)
                        numMeasureDataItems++;
                }
                else if (resource instanceof Measure)
                {
                    numMeasures++;                    
                }                
            }
            
            int totalMeasures = numMeasureDataItems + numMeasures;
            int numResources = resources.size();
            
            // if all resources are known to be measures, then all is measure  
            if (numResources > 0 && numMeasureDataItems > 0 &&
                numMeasureDataItems == numMeasures && totalMeasures == numResources)
            {
                isMeasure = true;
                
                MDXExpressionValues expValues = new MDXExpressionValues(
                    new Boolean(isMeasure), expressionString);
                isMeasureCache.put(new Integer(rase.hashCode()), expValues);
                
                return isMeasure;
            }
            
            String defaultMember = buildMDXExpressionFromRASE(rase);
            
            // An empty expression gives false without caching, so it is retried on the next call.
            // The same holds for no connection, no result and a server error below.
            if (defaultMember.equals(""))
                return isMeasure;
            
            ArrayList connInfo = getConnection(businessModel);
            if (connInfo.size() == 0)
                return isMeasure;
            else // retrieve the connection information
            {
                cubeName = (String)connInfo.get(0);
                mdxServer = (IMDXServer)connInfo.get(1);
            }
            
            memQuery = buildMemberQuery(resources, defaultMember, cubeName);
            setQuery = buildSetQuery(defaultMember, cubeName);
            
            // When all resources are measures, run the member query only; 
            // otherwise try the set query first and fall back to the member query.
            if (numResources > 0 && numMeasures == numResources)
                cellSet = executeQuery(businessModel, mdxServer, memQuery.toString());             
            else
            {
                if (setQuery != null)
                    cellSet = executeQuery(businessModel, mdxServer, setQuery.toString());
                
                if (cellSet == null)
                    cellSet = executeQuery(businessModel, mdxServer, memQuery.toString());
            }
            
            if (cellSet == null)
            {
                closeConnection(connInfo);
                return isMeasure;
            }
            
            try 
            {                
                String dimensionName = null;
                
                dimensionName = (String)((cellSet.getResultSetMetadata()).getAxes(0, -1))[0].
                    getDimensionNames()[0];                
                
                MetadataInterface mi = cellSet.getDatabaseMetadata();
                Filter filter = new Filter();
                
                filter.setCubeName(cubeName);
                filter.setDimensionName(dimensionName);
                
                DimensionInterface di = (mi.getDimensions(filter))[0];
                cellSet.close();
                // Type 2 is the value getDimensionType assigns to Measure objects, and only that
                // type counts as a measure here.
                if(di.getType() == 2)
                {
                    isMeasure = true;
                    MDXExpressionValues expValues = new MDXExpressionValues(
                        new Boolean(isMeasure), expressionString);
                    isMeasureCache.put(new Integer(rase.hashCode()), expValues);
                    
                    closeConnection(connInfo);
                    return isMeasure;                    
                }                
            } 
            catch (OLAPException e) 
            {                
                Logger.error(IQMetadataResourceBundle.
                		getStringResource("BusinessQueryOLAPNoMeasureType.txt"), 
                        (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
                closeCellSet(cellSet);
                closeConnection(connInfo);
                return isMeasure;
            }
            closeConnection(connInfo);

            // A definite false from the server is cached as well as a true.
            MDXExpressionValues expValues = new MDXExpressionValues(
                new Boolean(isMeasure), expressionString);
            isMeasureCache.put(new Integer(rase.hashCode()), expValues);
        }
        
        return isMeasure;
    }
  
    /**
     * Builds the MDX string that represents the OLAP object being passed-in. 
     * @param dataItem the DataItem object to build the MDX string from
     * @return a String containing the MDX string 
     * @throws MetadataException 
     */
    private static String buildDataItemExpression(DataItem dataItem) 
        throws MetadataException 
        {
        StringBuffer expression = new StringBuffer();
        ExpressionInterface ei = dataItem.getExpression();
        
        if(ei instanceof com.ralnoro.iquery.metadata.physical.Dimension)
    	{
    		com.ralnoro.iquery.metadata.physical.Dimension dim = 
    			(com.ralnoro.iquery.metadata.physical.Dimension)ei;
    		expression.append(BusinessQueryOLAPUtil.getPhysDimensionName(dim)); 
    	}
    	else if(ei instanceof com.ralnoro.iquery.metadata.physical.Hierarchy) 
    	{   
    		com.ralnoro.iquery.metadata.physical.Hierarchy hier = 
    			(com.ralnoro.iquery.metadata.physical.Hierarchy)ei;
    		expression.append(BusinessQueryOLAPUtil.getPhysHierarchyName(hier));
    	}
    	else if(ei instanceof com.ralnoro.iquery.metadata.physical.Level) 
		{
    		com.ralnoro.iquery.metadata.physical.Level level = 
    			(com.ralnoro.iquery.metadata.physical.Level)ei;
    		expression.append(BusinessQueryOLAPUtil.getPhysLevelName(level));
		}
    	else if(ei instanceof com.ralnoro.iquery.metadata.physical.Measure) 
        {
    		com.ralnoro.iquery.metadata.physical.Measure meas =
    			(com.ralnoro.iquery.metadata.physical.Measure)ei;
    		expression.append(BusinessQueryOLAPUtil.getPhysMeasureName(meas)); 
        }
        else if (ei instanceof ResourceAwareStringExpression)
        {
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression)ei;
            HashMap expressionHashtable = new HashMap();

            List resources = 
                rase.getResources(
                (businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass), 
                65535);
            for (int i = 0; i < resources.size(); i++)
            {
                BusinessModelResource resource = (BusinessModelResource)resources.get(i);
                if (resource instanceof DataItem)
                {
                    DataItem resDataItem = (DataItem)resource;
                    // Nested data items are expanded recursively, so the text holds only physical
                    // names.
                    expressionHashtable.put(resDataItem, buildDataItemExpression(resDataItem));
                } 
                else if(resource instanceof com.ralnoro.iquery.metadata.physical.Dimension)
                {            
                	com.ralnoro.iquery.metadata.physical.Dimension dim = 
            			(com.ralnoro.iquery.metadata.physical.Dimension)resource;
                	
                	expressionHashtable.put(dim, 
            			BusinessQueryOLAPUtil.getPhysDimensionName(dim));
                }
                else if(resource instanceof com.ralnoro.iquery.metadata.physical.Hierarchy) 
            	{
            		com.ralnoro.iquery.metadata.physical.Hierarchy hier = 
            			(com.ralnoro.iquery.metadata.physical.Hierarchy)resource;
            		
            		expressionHashtable.put(hier, BusinessQueryOLAPUtil.getPhysHierarchyName(hier));
            	}
            	else if(resource instanceof com.ralnoro.iquery.metadata.physical.Level) 
            	{
            		com.ralnoro.iquery.metadata.physical.Level level = 
            			(com.ralnoro.iquery.metadata.physical.Level)resource;
            		
            		expressionHashtable.put(level, BusinessQueryOLAPUtil.getPhysLevelName(level)); 
            	}
            	else if(resource instanceof com.ralnoro.iquery.metadata.physical.Measure) 
                {
            		com.ralnoro.iquery.metadata.physical.Measure meas =
            			(com.ralnoro.iquery.metadata.physical.Measure)resource;
            		
            		expressionHashtable.put(meas, BusinessQueryOLAPUtil.getPhysMeasureName(meas)); 
                }
            }
            
            // getText replaces each resource with the text mapped to it here. An expression of an
            // unlisted type gives "".
            expression.append(rase.getText(expressionHashtable));
        }
        
        return expression.toString();
    }
	
	/**
	 * Builds an MDX string from a resource aware string expression.
	 * @param rase the expression to investigate
	 * @return the MDX string
	 * @throws MetadataException 
	 */
	private static String buildMDXExpressionFromRASE(ResourceAwareStringExpression rase) 
		throws MetadataException 
		{
		StringBuffer expressionText = new StringBuffer();
		HashMap expressionHashtable = new HashMap();
		
		List resources = 
			rase.getResources((businessModelResourceClass == null ? (businessModelResourceClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessModelResource")) : businessModelResourceClass), 
				65535);
		
		// This builds the same resource-to-name mapping as buildDataItemExpression. An empty
		// result makes callers skip the server query.
		for (int i = 0; i < resources.size(); i++)
		{
			BusinessModelResource resource = (BusinessModelResource)resources.get(i);
			
			if (resource instanceof DataItem)
			{
				DataItem resDataItem = (DataItem)resource;
				expressionHashtable.put(resDataItem, buildDataItemExpression(resDataItem));
			}
			else if(resource instanceof com.ralnoro.iquery.metadata.physical.Dimension)
			{            
				com.ralnoro.iquery.metadata.physical.Dimension dim = 
        			(com.ralnoro.iquery.metadata.physical.Dimension)resource;
				
				expressionHashtable.put(dim, 
        			BusinessQueryOLAPUtil.getPhysDimensionName(dim));
			}
			else if(resource instanceof com.ralnoro.iquery.metadata.physical.Hierarchy) 
        	{
        		com.ralnoro.iquery.metadata.physical.Hierarchy hier = 
        			(com.ralnoro.iquery.metadata.physical.Hierarchy)resource;
        		
        		expressionHashtable.put(hier, BusinessQueryOLAPUtil.getPhysHierarchyName(hier));
        	}
        	else if(resource instanceof com.ralnoro.iquery.metadata.physical.Level) 
        	{
        		com.ralnoro.iquery.metadata.physical.Level level = 
        			(com.ralnoro.iquery.metadata.physical.Level)resource;
        		
        		expressionHashtable.put(level, BusinessQueryOLAPUtil.getPhysLevelName(level)); 
        	}
        	else if(resource instanceof com.ralnoro.iquery.metadata.physical.Measure) 
            {
        		com.ralnoro.iquery.metadata.physical.Measure meas =
        			(com.ralnoro.iquery.metadata.physical.Measure)resource;
        		
        		expressionHashtable.put(meas, BusinessQueryOLAPUtil.getPhysMeasureName(meas)); 
            }
		}
		
		expressionText.append(rase.getText(expressionHashtable));
        
		return expressionText.toString();	
    }
    
	/**
	 * Returns a set query string for the MDX expression passed-in.
	 * @param expressionString	the set expression
     * @param cubeString the name of cube to perform the query against
	 * @return the query string
	 */
    private static StringBuffer buildSetQuery(String expressionString, String cubeString)
    {
    	
    	// The suffix r lies in 0..1431655763 and is drawn anew on each call. Example: r = 42 gives
    	// "With Set [BIQTempSet42] as '<expression>' Select {[BIQTempSet42]} on columns From
    	// [<cube>]". The cube name arrives without brackets and is wrapped here.
    	int r = (new Random()).nextInt(1431655764);
    	String setStr = "[BIQTempSet" + r + "]";
    	StringBuffer setQuery = new StringBuffer("With ");
    
    	setQuery.append("Set ");
    	setQuery.append(setStr);
    	setQuery.append(" as '");
    	setQuery.append(expressionString);
    	setQuery.append("' Select ");
    	setQuery.append("{" + setStr + "}");
    	setQuery.append(" on columns From ");
    	setQuery.append("[" + cubeString + "]");
    	
    	return setQuery;
    }
    
    
	/**
	 * Returns a member query string for the MDX expression passed-in. This should be used over
	 * members, not sets. Thus, it should contain no MDX functions. A random member "[BIQTempMem]"
     * will be created w/ respect to the measure dimension name
	 * @param resources the List of resources to determine the measure dimension of
	 * @param expressionString	the expression
     * @param cubeString the name of cube to perform the query against
	 * @return the query string
	 * @throws MetadataException 
	 */
    private static StringBuffer buildMemberQuery(List resources, String expressionString, String cubeString)
        throws MetadataException
    {
    
    	Measure measure = null;
		String measDimName = null;
		// The temporary member is placed in the dimension of the first Measure among the
		// resources, or in "Measures" when there is none. Example: with r = 7 and no Measure, the
		// result is "With Member [Measures].[BIQTempMem7] as '<expression>' Select
		// {[Measures].[BIQTempMem7]} on columns From [<cube>]".
		for(Iterator resIter = resources.iterator(); resIter.hasNext(); )
		{
			Object resource = resIter.next();
			if (resource instanceof Measure)
			{
				measure = (Measure)resource;
				break;
			}
		}
		
		if (measure != null)
		{    		
			measDimName = measure.getDimensionName();
		}
		else
 		{
			measDimName = "Measures";
 		}
       
    	int r = (new Random()).nextInt(1431655764);
    	String tmpStr = "[" + measDimName + "].[BIQTempMem" + r + "]";
    	StringBuffer mdxQuery = new StringBuffer("With ");
    
    	mdxQuery.append("Member ");
    	mdxQuery.append(tmpStr);
    	mdxQuery.append(" as '");
    	mdxQuery.append(expressionString);
    	mdxQuery.append("' Select ");
    	mdxQuery.append("{" + tmpStr + "}");
    	mdxQuery.append(" on columns From ");
    	mdxQuery.append("[" + cubeString + "]");
    	
    	return mdxQuery;
    }
    
    /**
     * Executes the passed-in MDX String query
     * @param b the business model to refer to get the locale from
     * @param mdxServer the MDX server object to query against
     * @param mdxString the MDX string to execute
     * @return the DataSet object generated from the query execution
     * or null if it fails to execute
     */
    private static OLAPDataSet executeQuery(BusinessModel b, IMDXServer mdxServer, String mdxString)
    {
        OLAPDataSet cellSet = null;
        Locale dataLocale = b.getDataLocale();
        
        try
        {
            // When the model has a data locale, the query runs in it.
            if (dataLocale != null)
                cellSet = new OLAPDataSet(mdxServer, dataLocale, mdxString);
            else
                cellSet = new OLAPDataSet(mdxServer, mdxString);
        }
        catch (OLAPException e)
        {
            // Server errors are absorbed and reported as null. Callers read null as a cue to try
            // the other query or to give up.
            cellSet = null;
        }
        
        return cellSet;
    }
    
    /**
     * Closes a result set, ignoring any error raised while closing.
     */
    private static void closeCellSet(OLAPDataSet cellSet)
    {
        try
        {
            cellSet.close();
        }
        catch (Exception e)
        {
            // Nothing more can be done here.
        }
    }
    
    /**
     * Closes the server connection of a list returned by getConnection, ignoring any error raised
     * while closing.
     */
    private static void closeConnection(ArrayList connectionInfo)
    {
        try
        {
            ((ConnectionInterface)connectionInfo.get(2)).close();
        }
        catch (Exception e)
        {
            // Nothing more can be done here.
        }
    }
    
    private static WeakHashMap getWeakHashMap(BusinessModel bMDL, String mapConstant)
    {
        WeakHashMap retval = null;
        
        SessionContextInterface session = bMDL.getSession();
        
        // The search and the insert run under one lock, so two threads on the same session cannot
        // each add a UserContext for it. Sessions are matched by identity, not by equals.
        synchronized(_userContexts)
        {
            boolean contains = false;
            
            for (Iterator iterator = _userContexts.iterator(); iterator.hasNext(); )
            {
                UserContext userContext = (UserContext)iterator.next();
                
                if (userContext.getUserSession() == session)
                {
                    contains = true;
                    
                    retval = userContext.getMap(mapConstant);
                    
                    break;
                }
            }
            
            if (!contains)
            {
                UserContext userContext = new UserContext(session);
                
                _userContexts.add(userContext);
                
                retval = userContext.getMap(mapConstant);
            }
        }
        
        // This runs on every lookup. registerSessionListener skips any session that already
        // carries the listener attribute.
        registerSessionListener(session);
        
        // When the UserContext has no map under this name, a new empty map is returned, so
        // getExpressionMap never works on null.
        if (retval == null)
        {
            retval = new WeakHashMap();
        }
                
        return retval;
    }
    
    /**
     * Returns the expression cache of the given business model for the 
     * given cache name within the business model's session. Note that the 
     * method always returns an actual object.
     * @param bmodel the business model
     * @param cacheIn the cache's constant value
     * @return the HashMap associated with the business model and cache name 
     */
    private static HashMap getExpressionMap(BusinessModel bmodel, String cacheIn)
    {
        HashMap expTable = null;
        WeakHashMap expMaps = null;
        WeakHashMap expHashtable = getWeakHashMap(bmodel, cacheIn);
        
        expMaps = expHashtable;
        
        // The caches have three levels. The session's UserContext holds one WeakHashMap per cache
        // name. That map holds one HashMap per business model. Each HashMap maps an Integer of the
        // expression hash code to an MDXExpressionValues pair of result and expression text.
        // Because the middle map is weak, a model's entry can go once the model itself is no
        // longer referenced.
        expTable = (HashMap)expMaps.get(bmodel);
        if (expTable == null)
        {
            expTable = new HashMap();
          
            expMaps.put(bmodel, expTable);
        }
        
        return expTable;
    }     
    
    
    /**
     * Adds the session end listener to the session unless it has 
     * already been registered.
     * @param sci the session context 
     */
    private static void registerSessionListener(SessionContextInterface sci)
    {    
        // Failures are logged, not thrown. Cache lookups keep working, only without the
        // end-of-session cleanup.
        try 
        {
            Object attr = sci.getAttribute(BIQ_END_SESSION_LISTENER);
            if (attr == null)            
                addSessionEndListener(sci);
        } 
        catch (IllegalStateException e) 
        {
            String errMsg = null;
            String [] errParams = new String [1];
            errParams[0] = e.getLocalizedMessage();
            errMsg = IQMetadataResourceBundle.getMessageString(
                "BusinessqueryOLAPNoListener.txt", errParams);
            Logger.error(errMsg, (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
        } 
        catch (RemoteException e) 
        {
            String errMsg = null;
            String [] errParams = new String [1];
            errParams[0] = e.getLocalizedMessage();
            errMsg = IQMetadataResourceBundle.getMessageString(
                "BusinessqueryOLAPNoListener.txt", errParams);
            Logger.error(errMsg, (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
        }   
    }    
    
    /**
     * Looks up the cached value for the data item's expression.
     * @param item the data item whose expression is looked up
     * @param table the cache to search
     * @return the cached value or null if not found 
     * @throws MetadataException 
     */
    private static Object getExpressionValue(DataItem item, HashMap table) 
        throws MetadataException
        {
            return getExpressionValue(item.getExpression(), table);
        }     
    
    /**
     * Looks up the cached value for the expression. The value is returned only 
     * if the cached expression text equals the current text of the expression.
     * @param expInfc the expression being passed-in
     * @param table the cache to search
     * @return the cached value or null if not found 
     * @throws MetadataException 
     */
    private static Object getExpressionValue(ExpressionInterface expInfc, HashMap table) 
        throws MetadataException 
        {
            Object expression = null;
            String expressionText = getExpressionText(expInfc);
                        
            MDXExpressionValues expValues = 
                (MDXExpressionValues)table.get(new Integer(expInfc.hashCode()));
            
            Object mdxExpression = null;
            String mdxExpText = null;
            
            if (expValues != null)
            {
                mdxExpression = expValues.getMDXExpression();
                mdxExpText = expValues.getExpressionText();
            }
            
            // A cached value is returned only when both the hash-code key and the stored
            // expression text match the current text. An expression edited since it was cached is
            // therefore a miss, and so is a different expression with the same hash code.
            if (mdxExpression != null && mdxExpText != null &&
                expressionText != null && expressionText.equals(mdxExpText))
                expression = mdxExpression;
            
            return expression;
        }  
    
    /**
     * Returns the textual representation of the expression.
     * @param expression the expression to return the text 
     * representation of
     * @return the text (e.g. 'Measures.Budgets') 
     * @throws MetadataException 
     */
    private static String getExpressionText(ExpressionInterface expression) throws MetadataException
    {
        StringExpressionUtil util = 
            StringExpressionUtil.getInstance();
        String text = util.getText(expression);
        
        return text;
    }         
    
    /**
     * Adds a clean up listener to get rid of any maps that are attached to session
     * objects that no longer exist.
     * @param sci the session context to add the listener to
     */
    private static void addSessionEndListener(SessionContextInterface sci)
    {
        try 
        {
            class BQSessionEndListener extends Object implements 
                RemoteSessionContextStateChangedListener
            {
                /* (non-Javadoc)
                 * @see com.ralnoro.services.session.SessionContextStateChangedListener#contextStateChanged(com.ralnoro.services.session.SessionContextStateChangedEvent)
                 */
                public void contextStateChanged(SessionContextStateChangedEvent event) 
                {
                    int stateChange = event.getStateChange(); 
                    // State changes 1 and 2 end the session.
                    if ((stateChange == 1) || 
                        (stateChange == 2)) 
                    {
                        SessionContextInterface expiredSession = event.getSessionContext();
                        
                        // This is the same lock getWeakHashMap uses, so a removal never
                        // interleaves with a lookup or insert on the list.
                        synchronized(_userContexts)
                        {
                            UserContext userContextToRemove = null;
                            
                            for (Iterator iterator = _userContexts.iterator(); iterator.hasNext(); )
                            {
                                UserContext userContext = (UserContext)iterator.next();
                                
                                if (userContext.getUserSession() == expiredSession)                        
                                {
                                    // Clear the context's maps and session 
                                    // before removing it.
                                    userContext.clearMapsAndSession();                            
                                    userContextToRemove = userContext;
                                    
                                    break;
                                }
                            }
                            
                            // If no context matched, userContextToRemove is null and remove(null)
                            // leaves the list unchanged.
                            _userContexts.remove(userContextToRemove);
                        }                
                    }
                }
            }
            
            // The listener is stored as a session attribute under BIQ_END_SESSION_LISTENER.
            // registerSessionListener treats a non-null attribute as already registered, so this
            // succeeds at most once per session.
            sci.setAttribute(BIQ_END_SESSION_LISTENER, new BQSessionEndListener());            
        }
        catch (IllegalStateException e)
        {
            String errMsg = null;
            String [] errParams = new String [1];
            errParams[0] = e.getLocalizedMessage();
            errMsg = IQMetadataResourceBundle.getMessageString(
                "BusinessqueryOLAPNoListener.txt", errParams);
            Logger.error(errMsg, (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
        }
        catch (RemoteException e)
        {
            String errMsg = null;
            String [] errParams = new String [1];
            errParams[0] = e.getLocalizedMessage();
            errMsg = IQMetadataResourceBundle.getMessageString(
                "BusinessqueryOLAPNoListener.txt", errParams);
            Logger.error(errMsg, (businessQueryOLAPUtilClass == null ? (businessQueryOLAPUtilClass = loadClass("com.ralnoro.iquery.util.BusinessQueryOLAPUtil")) : businessQueryOLAPUtilClass), e);
        }      
    }
    /**
     * Resolves a class by name for the static Class fields, which are filled on first use. A
     * missing class is raised as NoClassDefFoundError, an Error, so callers handle no checked
     * exception.
     */
    static Class loadClass ( String pClassName ){
    	try {
    		return Class.forName( pClassName );
    	}
    	catch ( ClassNotFoundException e ) {
    		throw new NoClassDefFoundError( e.getMessage() );
    	}
    }
}
