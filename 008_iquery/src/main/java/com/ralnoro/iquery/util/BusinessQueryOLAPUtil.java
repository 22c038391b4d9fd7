/*
 * Resolves business-model data items and queries over OLAP-structured data selections into OLAP
 * names, MDX fragments, dimension type codes and axis roles, and opens server metadata or data-set
 * access for them. Most lookups dispatch on the runtime type of a data item's expression: physical
 * cube objects are handled directly, while resource-aware string expressions fall back to extended
 * attributes or ROLAP naming. Server-backed methods share one sequence: locate the cube, software
 * server and logical server, open a connection through newOLAPConnectionResource, create a
 * metadata interface or data set, then release it and dispose any temporary data selection in
 * finally. The remaining methods rewrite dimension or hierarchy prefixes inside filter strings
 * during resource replacement.
 */
package com.ralnoro.iquery.util;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.ConnectionConfiguration;
import com.ralnoro.iquery.dataretrieval.QueryConnectorReturnCodeType;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSetInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPNamesUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static. Apart from the two loggers, the fields are constant extended-attribute
 * keys, so calls through this class share no state of their own.
 */
@SASScope("ALL")
@SubjectToChange
public class BusinessQueryOLAPUtil {
    

    @SASScope
    private static final Logger _logger = LogManager.getLogger("BusinessQueryOLAPUtil.class");

	@SASScope
	private static final Logger _perfCLogger = LogManager.getLogger("com.ralnoro.iquery.perf.Connections");

	/**
	 * Get a list of return codes that indicate an invalid label for a query or model
	 * @param ds- DataSelection
	 * @return List<Reason> of Reason codes indicating invalid labels.
	 * 
	 */
	public static List<Reason> getInvalidLabels(DataSelection ds) {
		// The list starts empty and is returned unchanged for any structure other than OLAP. When
		// the duplicate-label search throws, the exception is only logged as a warning, so callers
		// get whatever the list holds at that point instead of an error.
		List<Reason> reasons = new ArrayList<Reason>();
		if (ds.getStructure().equals(StructureOfData.OLAP)) {
			try {
				OLAPUtilities.findDuplicateLabels(ds, reasons);
			} catch (MetadataException e) {
				_logger.warn("Invalid Label: " + e.getLocalizedMessage(), e);
			} catch (GenerationException e) {
				_logger.warn("Invalid Label: " + e.getLocalizedMessage(), e);
			}
		}
		return reasons;
	}

	  /**
	   * These keys are looked up by getExtendedAtributeValue on data items whose expression is not
	   * a physical cube object. The measure flag is read with Boolean.valueOf, the dimension type
	   * with Integer.parseInt, and the dimension and hierarchy names are used as given.
	   */
	  protected static final String EXTENDED_ATTRIBUTE_IS_MEASURE = "SAS.IQ.IS_MEASURE";
	  @SASScope
	  protected static final String EXTENDED_ATTRIBUTE_DIMENSION_NAME = "SAS.IQ.DIMENSION_NAME";
	  @SASScope
	  protected static final String EXTENDED_ATTRIBUTE_DIMENSION_TYPE = "SAS.IQ.DIMENSION_TYPE";
	  @SASScope
	  public static final String EXTENDED_ATTRIBUTE_HIERARCHY_NAME = "SAS.IQ.HIERARCHY_NAME";

	/**
	 * Builds the pre-filter restrictions for the cube of an OLAP data selection.
	 * @return string containing the filter, or an empty string if the data selection is not OLAP.
	 */
	public static String getCubeRestrictions(DataSelection dataSelection)throws GenerationException {
		Preconditions.ensureNonNull(dataSelection, "dataSelection", _logger);
		// Stays empty for a non-OLAP selection, which is still reported through the debug
		// statement at the end without any server access.
		String cubeRestrictions = "";
		if (dataSelection.getStructure().isOLAP()) 
		{
			DataSourceCube dataCube;
			String cubeName;
			LogicalServerInterface logicalServer;
			try 
			{
				// The cube, cube name, software server and logical server must all resolve before
				// any connection is opened. A MetadataException from any of them is rethrown as a
				// GenerationException.
				dataCube = OLAPUtilities.findDataSourceCube(dataSelection);
				cubeName = OLAPUtilities.findCubeName(dataCube);
				SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
				logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
			}
			catch (MetadataException e) 
			{
				throw new GenerationException(e);
			}
			Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
			String constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";
			// The computational locale is requested, but newOLAPConnectionResource may connect
			// with the viewer locale instead.
			OLAPConnectionResource olapConnection = newOLAPConnectionResource(dataSelection, logicalServer,computationalLocale);
			IQMetadataInterface metaInterface = null;
			try 
			{
				metaInterface =  olapConnection.createMetadataInterface(dataSelection, constructor, dataCube,true,true,null);
			}
			catch (ExecutionException e) 
			{
				// On failure the message is logged together with the selection and connection
				// before being rethrown. Nothing has been acquired yet that would need releasing.
				String message = IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt");
				ConnectionUtil.LoggerErrorWithObjects(_logger,message,e,dataSelection,olapConnection);
				throw new GenerationException(e,message);
			}
			List<DataItem> resultItems = dataSelection.getResultItems();
		
			OLAPValues olapValues = null;
			try 
			{
				// The values are derived from the selection's result items through the metadata
				// interface. Both must stay open until the pre-filter clause has been generated.
				olapValues = new OLAPValues(metaInterface, resultItems,dataSelection);
				if ( olapValues != null) 
				{
					PreFilterDLLGeneration preFilterDLL = new PreFilterDLLGeneration();
					preFilterDLL.setModel(dataSelection);
					preFilterDLL.setOLAPValues(olapValues);
					// The cube name is wrapped in brackets with a space on each side, so a cube
					// named Sales becomes " [Sales] " before it reaches the filter generator.
					String cubeNameMdx = " [" + cubeName + "] ";
					preFilterDLL.generateFullFilterMDX(cubeNameMdx);
					cubeRestrictions = preFilterDLL.getPreFilterClause();
				} 
			} 
			finally 
			{
				// This runs even when generation throws: the values are released first, then the
				// metadata interface is handed back to its connection's session. The null checks
				// cover a failure before either object was created.
				if(olapValues != null) 
				{
					olapValues.release();
				}
				if(metaInterface != null)
				{
					releaseMetadataInterface(metaInterface);
					metaInterface = null;
				}
			}
		}
        MDXGenerationUtil.applyDebugStatement("Cube Restrictions: " + cubeRestrictions, BusinessQueryOLAPUtil.class);
		return cubeRestrictions;
	}

	/**
	 * Translates a member string of the cube from one locale to another.
	 * Returns the original string if no translation is available.
	 */
	public static String translateCubeString(String cubeName,String valueString, Locale inLocale, Locale outLocale, ConnectionInterface olapConnection )
	{
		// The input is the fallback result whenever no translation comes back or its text cannot
		// be read.
		String returnValue = valueString;
		List<StringExpression> memberList = new ArrayList<StringExpression>();
		// The single value is wrapped in a one-element member list because the translator works on
		// lists of string expressions. The expression type value set here is the same one
		// convertStringIntoExpression uses.
		ExpressionInterface value = new StringExpression();
		//get string value put in StringExpression
		((StringExpression)value).setText(valueString);
		//need to set the expression type
		((StringExpression)value).setExpressionType(3);
		//add to Member list
		memberList.add((StringExpression)value);
		//translate
		List<StringExpression> tranMembers = IOMServerUtils.translateOLAPMembers(cubeName, memberList, inLocale, outLocale, olapConnection);

		//should just be one...
		if (!tranMembers.isEmpty()) 
		{
			// Only the first translated member is used. An empty result list leaves the original
			// string.
			StringExpression newMemberName = tranMembers.get(0);
			try 
			{
				returnValue = newMemberName.getText();
			} 
			catch (MetadataException e) 
			{
				_logger.error(e.getLocalizedMessage(), e);
				return valueString;
			}
		}
		return returnValue;
	}

	@SASScope 
	public static String buildOLAPExpression(DataItem dataItem, MetadataInterface metaI) throws GenerationException {
		// An OLAP item can be a dimension, hierarchy, level, measure, named set
		// or calculated member. Expressions extending ResourceAwareStringExpression
		// are resolved by transforming each of their resources in the same way
		// as the plain items.
		String returnValue = "";
		// Stays empty for a fraction-of-total expression and for any expression type not matched
		// below, so callers get "" rather than an exception in those cases.
		try {
			ExpressionInterface expression = dataItem.getExpression();
			// A dimension, level or measure helper may return null after logging its own metadata
			// failure, and that null is returned as is. For example, a level with unique name
			// [Store].[Region] yields "[Store].[Region].MEMBERS", while a measure yields only its
			// unique name.
			if (expression instanceof Dimension) {
				returnValue = getDimensionExpression((Dimension) expression);
			} else if (expression instanceof CalculatedMember) {
				CalculatedMember calcMem = (CalculatedMember) expression;
				// Calculated members and named sets resolve to their own unique names, not to
				// their owning hierarchy.
				returnValue = generateUniqueHierarchyName(calcMem);
			} else if (expression instanceof NamedSet) {
				NamedSet namedSet = (NamedSet) expression;
				// A failure here is only logged and leaves the empty string, whereas the same
				// failure for a calculated member escapes to the outer handler.
				try {
					returnValue = generateUniqueHierarchyName(namedSet);
				} catch (MetadataException e) {
					_logger.error(e.getLocalizedMessage());
				}
			} else if (expression instanceof Hierarchy) {
				// The starting level may be null if it could not be read; it is still passed on to
				// the hierarchy lookup.
				String startingLevelName = getStartingLevel(dataItem);
				returnValue = getHierarchyExpression((Hierarchy) expression, startingLevelName, metaI);
			} else if (expression instanceof Level) {
				returnValue = getLevelExpression((Level) expression);
			} else if (expression instanceof Measure) {
				returnValue = getMeasureExpression((Measure) expression);
			} else if (expression instanceof FractionOfTotalExpression) {
		          _logger.warn(IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpression.txt"));
			} else if (expression instanceof ResourceAwareStringExpression) {
				ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
				// Maps each referenced resource to the text that getText substitutes for it.
				WeakHashMap<BusinessModelResource, String> resourceToMDXMap = new WeakHashMap<BusinessModelResource, String>();
				//businessModelResources
				List<BusinessModelResource> resources = resourceExp.getResources(BusinessModelResource.class,BusinessModel.SEARCH_THRU_ALL);
				for (BusinessModelResource bmaResource : resources) {
					// Data items recurse into this method, so a resource-aware expression that
					// refers to other data items is resolved depth first. For example, an item
					// whose text refers to a measure item gets that measure's unique name.
					if (bmaResource instanceof DataItem) {
						DataItem di = (DataItem) bmaResource;
						String buildOLAPExpression = buildOLAPExpression(di, metaI);
						resourceToMDXMap.put(di, buildOLAPExpression);
					} else if (bmaResource instanceof Dimension) {
						Dimension physDimension = (Dimension) bmaResource;
						String dimName = getPhysDimensionName(physDimension);
						resourceToMDXMap.put(physDimension, dimName);
					} else if (bmaResource instanceof Hierarchy) {
						Hierarchy physHierarchy = (Hierarchy) bmaResource;
						String hierName = getPhysHierarchyName(physHierarchy);
						resourceToMDXMap.put(physHierarchy, hierName);
					} else if (bmaResource instanceof NamedSet) {
						// For named sets and calculated members, the key put into the map is the
						// owning hierarchy, not the set or member itself, and its text is the
						// hierarchy's unique name.
						NamedSet namedSet = (NamedSet) bmaResource;
						try {
							Hierarchy physHierarchy = namedSet.getOwningHierarchy();
							String hierName = getPhysHierarchyName(physHierarchy);
							resourceToMDXMap.put(physHierarchy, hierName);
						} catch (MetadataException e) {
							_logger.error(e.getLocalizedMessage());
						}
					} else if (bmaResource instanceof CalculatedMember) {
						CalculatedMember calcMember = (CalculatedMember) bmaResource;
						try {
							Hierarchy physHierarchy = calcMember.getOwningHierarchy();
							String hierName = getPhysHierarchyName(physHierarchy);
							resourceToMDXMap.put(physHierarchy, hierName);
						} catch (MetadataException e) {
							_logger.error(e.getLocalizedMessage());
						}
					} else if (bmaResource instanceof Level) {
						Level physLevel = (Level) bmaResource;
						// Unresolved or failing physical resources map to null, because the
						// getPhys*Name helpers return null instead of throwing.
						String levelName = getPhysLevelName(physLevel);
						resourceToMDXMap.put(physLevel, levelName);
					} else if (bmaResource instanceof Measure) {
						Measure physMeasure = (Measure) bmaResource;
						String measureName = getPhysMeasureName(physMeasure);
						resourceToMDXMap.put(physMeasure, measureName);
					}
				}
				returnValue = resourceExp.getText(resourceToMDXMap);
			}
			return returnValue;
		} catch (MetadataException e) {
			// Any MetadataException not caught by a branch, including one raised while recursing
			// into a nested data item, is wrapped with the data item into a GenerationException.
			Object[] msgArgs = { dataItem, e,
					IQMetadataResourceBundle.getMessageFormatter("BusinessqueryMetaExcepExpress.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			GenerationException ee = new GenerationException(msF, e);
			throw ee;
		}
	}

	/**
	 * Assigns a role to every result item of the query that has none.
	 * @param model
	 * @throws MetadataException
	 */
	public static void cleanUpNullRolesInQuery(BusinessQuery model) throws MetadataException
	{
		// Works in two passes. The first counts result items per hierarchy name and collects those
		// without a role; the second assigns roles only to the collected items, so existing roles
		// are never changed.
		List<DataItem> unassigned = new ArrayList<DataItem>();
		List<DataItem> columns = new ArrayList<DataItem>();
		List<DataItem> rows = new ArrayList<DataItem>();
		List<DataItem> pages = new ArrayList<DataItem>();
		List<DataItem> backgrounds = new ArrayList<DataItem>();
		// dimensionLocation records only the roles handed out during this call, not roles already
		// on the query. A measure grouped with items placed earlier therefore still starts from
		// COLUMN.
		Map<String, Integer> dimensionCount = new HashMap<String, Integer>();
		Map<String, Role> dimensionLocation = new HashMap<String, Role>();
		for (DataItem resultItem : model.getResultItems()) 
		{
			BusinessModel businessModel = model.getBusinessModel();
			String dimensionName = getHierarchyName(businessModel, resultItem, businessModel.getComputationalLocale());
			// For example, three result items on the same hierarchy give that name a count of 3. A
			// null name is counted too, since HashMap accepts a null key.
			Integer count = dimensionCount.get(dimensionName);
			if (count == null) 
			{
				dimensionCount.put(dimensionName,1);
			} 
			else
			{
				int increment = count.intValue();
				increment += 1;
				dimensionCount.put(dimensionName,increment);
			}

			Role existingRole = model.getResultItemRole(resultItem);
			if (existingRole == null)
			{
				unassigned.add(resultItem);
			}
		}
		// When every item already has a role, the method returns after a debug message and leaves
		// the query untouched.
		if (unassigned.size()==0)
		{
	        MDXGenerationUtil.applyDebugStatement("All dataItems contain a valid role...  no action taken", BusinessQueryOLAPUtil.class);
			return;
		}

		for (DataItem resultItem : unassigned) 
		{
			String dimensionName = getHierarchyName(model.getBusinessModel(), resultItem);
			StructureOfDataItem structure = resultItem.getStructure();
			// The count comes from the first pass over all result items, including those that
			// already had roles.
			int dimensionItemCount = dimensionCount.get(dimensionName).intValue();
			// A measure that shares its hierarchy name with other items follows the role last
			// recorded for that name, starting with COLUMN. A measure alone on its name goes to
			// BACKGROUND.
			if (structure == StructureOfDataItem.STRUCTURE_MEASURE)
			{
				if (dimensionItemCount > 1)
				{
					Role role = dimensionLocation.get(dimensionName);
					if (role == null || role == Role.COLUMN)
					{
						columns.add(resultItem);
						dimensionLocation.put(dimensionName, Role.COLUMN);
						model.setResultItemRole(resultItem, Role.COLUMN);
					}
					else if (role == Role.ROW)
					{
						rows.add(resultItem);
						dimensionLocation.put(dimensionName, Role.ROW);
						model.setResultItemRole(resultItem, Role.ROW);
					}
					else if(role == Role.PAGE)
					{
						pages.add(resultItem);
						dimensionLocation.put(dimensionName, Role.PAGE);
						model.setResultItemRole(resultItem, Role.PAGE);
					}
				}
				else
				{
					dimensionLocation.put(dimensionName, Role.BACKGROUND);
					backgrounds.add(resultItem);
					model.setResultItemRole(resultItem, Role.BACKGROUND);
				}
			}
			else 
			{
				// A non-measure item is placed only when it is alone on its hierarchy name or that
				// name already has a recorded role. Otherwise it stays without a role.
				if (dimensionItemCount == 1 || dimensionLocation.get(dimensionName) != null) 
				{
					// Balances the axes among items placed in this call, with measures placed on
					// COLUMN counted too. Columns win ties, so three lone items land on COLUMN,
					// ROW and COLUMN in turn.
					if (columns.size() <= rows.size()) 
					{
						columns.add(resultItem);
						dimensionLocation.put(dimensionName, Role.COLUMN);
						model.setResultItemRole(resultItem, Role.COLUMN);
					} 
					else 
					{
						rows.add(resultItem);
						dimensionLocation.put(dimensionName, Role.ROW);
						model.setResultItemRole(resultItem, Role.ROW);
					}
				}
			}
		}
	}

	@SASScope
	public static Locale getConnectionLocale(DataSelection dataSelection) throws ExecutionException
	{
		// Only OLAP selections have a connection locale; any other structure gets an
		// ExecutionException.
		if (!dataSelection.getStructure().isOLAP())
		{
			String stringResource = IQDataServicesResourceBundle.getStringResource("ConnectionLocaleProvider.txt");
			throw new ExecutionException(stringResource);
		}
		// Returns the default computational locale, not the viewer locale that
		// newOLAPConnectionResource may prefer when it actually connects.
		Locale connectionLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
		return connectionLocale;
	}	

	/**
	 * This method will filter input dataItems by removing all
	 * <code>DataItems</code> whose hierarchy is ragged (mixed hierarchies
	 * are kept only for ODCS cubes).
	 * @param dataItems - <code>List</code> of <code>DataItem</code> objects.
	 * @return <code>List</code> of the <code>DataItems</code> that are kept.
	 * @throws MetadataException if metadata is null, no connection, etc.
	 */
	public static List<DataItem> filterOutRaggedDataItems(List<DataItem> dataItems) throws MetadataException
	{
        ArrayList<DataItem> returnList = new ArrayList<DataItem>();
		// An empty list is an error rather than an empty result, and only the first element is
		// checked for null.
		if( dataItems.size() == 0)
		{
			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("BusinessQueryOLAPUtilRaggedEmptyDataItemList.txt"));
		}
		DataItem di = dataItems.get(0);
		if(di == null)
		{
			throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("BusinessQueryOLAPUtilRaggedNullDataItemList.txt"));
		}
		// The business model and data selection are found from the first item only, then used for
		// every item in the list.
		BusinessModel businessModel = OLAPUtilities.findBusinessModel(null, null, di);
		DataSelection dataSelection = OLAPUtilities.findDataSelection(null, businessModel);
		// Set when the selection has to be created here; only such a temporary selection is
		// disposed in the finally block.
		boolean disposeDataSelection = false;
		if (dataSelection == null)
		{
    		disposeDataSelection = true;
			dataSelection = OLAPUtilities.createDataSelection(businessModel, di);
		}
		IQMetadataInterface olapMeta = null;
	    try {
	      if (!dataSelection.getStructure().isOLAP())
	      {
		      MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoValidModel.txt");
		      ConnectionUtil.LoggerErrorWithObjects(_logger,message, businessModel, dataSelection);
		      throw new MetadataException(message);
	      }
	      // Same lookup chain as in getCubeRestrictions. Metadata failures propagate, and
	      // connection or metadata-interface failures are converted into MetadataException.
	      DataSourceCube dsCube = OLAPUtilities.findDataSourceCube(businessModel);
	      String cubeName = OLAPUtilities.findCubeName(dsCube);
	      SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dsCube);
	      LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
	      Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
	      OLAPConnectionResource olapConnection;
	      String constructor ;
	      try 
	      {
	        olapConnection = newOLAPConnectionResource(dataSelection, logicalServer, computationalLocale);
	        constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";
	      }
	      catch (GenerationException e) 
	      {
	        throw new MetadataException(e);
	      }
	      try 
	      {
	        olapMeta = olapConnection.createMetadataInterface( dataSelection, constructor, dsCube,true,true,null);
	      }
	      catch (ExecutionException e) 
	      {
	        MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoMetadata.txt");
	        ConnectionUtil.LoggerErrorWithObjects(_logger,message, e, businessModel, olapConnection);
	        throw new MetadataException(message, e);
	      }
	      catch (GenerationException e) 
	      {
	        MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoMetadata.txt");
	        ConnectionUtil.LoggerErrorWithObjects(_logger,message, e, businessModel, olapConnection);
	        throw new MetadataException(message, e);
	      }
	      // Read once for the whole list and compared ignoring case when deciding which hierarchy
	      // structures to keep.
	      String cubeType = dsCube.getCubeType();
	      for (Iterator<DataItem> it = dataItems.iterator(); it.hasNext();)
	      {
	        di = it.next();
	        // Calculated items, and items whose expression is not a hierarchy, are always kept;
	        // only hierarchy items cost a server lookup. Input order is preserved in the result.
	        if(di.isCalculatedItem())
	        {
	        	returnList.add(di);
	        }
	        else
	        {
	        	Object obj = di.getExpression();
		        if(obj instanceof Hierarchy)
		        {
		        	Hierarchy hierarchyObj = (Hierarchy)obj;
		        	String hierName = getPhysHierarchyName(hierarchyObj);
		        	try 
		        	{
		    	        Filter filter = new Filter();
		    	        filter.setCubeName(cubeName);
		    	        filter.setUniqueHierarchyName(hierName);
		    	        // Matches by cube name and unique hierarchy name, and the first returned
		    	        // hierarchy decides whether the item stays.
		    	        HierarchyInterface[] hierarchies = olapMeta.getHierarchies(filter);
		    	        HierarchyInterface hierarchy = hierarchies[0]; //can be only 1
		    	        int hierStruct = hierarchy.getStructure();
		    	        // structure 2 is never kept, structure 3 only for ODCS cubes
		    	        if ( hierStruct != 2 
		    	        		&& (hierStruct != 3 || cubeType.equalsIgnoreCase("ODCS")))
		    	  	    {
		        	  	    returnList.add(di);
		    	  	    }
		        		
		        	}
		        	catch(OLAPException oe)
		            {
		  	            // A server failure aborts the whole filtering rather than skipping the
		  	            // item. The failing item's identity is logged first.
		  	            MessageFormatter messageFormatter = IQMetadataResourceBundle.getMessageFormatter("BusinessQueryOLAPNoConnection.txt");
		  		        _logger.error(di.getIdentityString());
		  	            _logger.error(messageFormatter.toString(),oe);
		  	            MetadataException me = new MetadataException(messageFormatter,oe);
		  	            throw me;
		            }
		        }
		        else
		        {
		        	returnList.add(di);
		        }
	        }
	      }
	    }
	    finally
	    {
	    	// Runs on every exit, including thrown exceptions, so a temporary selection is
	    	// disposed and the metadata interface is released back to its session.
	    	if(disposeDataSelection) 
	    	{
	            dataSelection.dispose();
	    	}
	        if(olapMeta != null)
	        {
	        	releaseMetadataInterface(olapMeta);
	          	olapMeta = null;
	        }
	      }
	      return returnList;
	}

	private static String gatherDimensionName(BusinessModel businessModel, DataItem dataItem, ConnectionInterface connection, Locale computationalLocale) throws MetadataException
	{
		// Used by getDimensionName when the expression is neither a physical cube object nor a
		// fraction-of-total or time measure.
		ExpressionInterface expression = dataItem.getExpression();
		String returnValue = null;
		if(expression instanceof OLAPResourceAwareStringExpression)
		{
			// An OLAP-aware string expression carries its own dimension name.
			OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)expression;
			returnValue = olapRASE.getDimName();
		}
		else if ((expression instanceof ResourceAwareStringExpression) || 
				dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN) 
		{
			// this is a default column class, so we should use an extended attribute
			// if possible
			String attributeValue = getExtendedAtributeValue(dataItem,EXTENDED_ATTRIBUTE_DIMENSION_NAME);
			if(attributeValue != null) 
			{
				returnValue = attributeValue;
			}
			else
			{
				// if all else fails we use the naming convention.
				_logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ." + dataItem.getIdentityString() + " " + expression.toString());
				// Without the attribute, a column item uses the ROLAP dimension name derived from
				// its result set ID, and a measure item uses the localized measure label. Any
				// other structure leaves null.
				if(dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN)
				{
					returnValue = ROLAPNamesUtil.getDimensionName(dataItem.getResultSetID());
				}
				else if(dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
				{
					returnValue = IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPMeasure.txt", computationalLocale);
				}
			}
		}
		else
		{
				// Any other expression type is an error, logged with its class name before the
				// exception is thrown.
				MessageFormatter messageFormatter = IQMetadataResourceBundle.getMessageFormatter("BusinessQueryOLAPNoExpressionSet.txt");
		        _logger.error(expression.getClass().getCanonicalName() + " " + dataItem.getIdentityString());
		        _logger.error(messageFormatter.toString());
		        throw new MetadataException(messageFormatter);
		}

		return returnValue;
	}

	/**
	 * 
	 * @param businessModel
	 * @param dataItem
	 * @return String containing the cube name
	 * @throws MetadataException. Will throw a <code>MetadataException</code>
	 * if the dataItem has no underlying <code>OlapItem</code> and the cube
	 * of the business model cannot be found
	 */
	public static String getCubeName(BusinessModel businessModel, DataItem dataItem) throws MetadataException 
	{
		// An item backed by an OlapItem, directly or through a single resource, supplies its own
		// cube name. Otherwise the business model's cube is used, and a GenerationException from
		// that lookup becomes a MetadataException.
		OlapItem olapItem = getOlapItem(dataItem);
		if (olapItem == null) {

			try {
				return OLAPConnectionInfoUtil.getCube(businessModel).getCubeName();
			} catch (GenerationException ge) {
				MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter("BusinessQueryOLAPNoConnection.txt");
				_logger.error(dataItem.getIdentityString());
				_logger.error(message.toString(), ge);
				MetadataException me = new MetadataException(message, ge);
				throw me;
			}
		}
		return olapItem.getCubeName();
	}

	private static String getDimensionExpression(Dimension dimension) 
	{
		// Picks a hierarchy, then returns the members of its first non-All level. For example,
		// levels [All, Year, Month] give "<Year unique name>.MEMBERS".
		StringBuilder buildExpression = new StringBuilder();

		String defaultHierarchyName = null;
		try 
		{
			defaultHierarchyName = dimension.getDefaultHierarchy();
			List<Hierarchy> hierarchies = dimension.getHierarchies();
			Iterator<Hierarchy> iterator = hierarchies.iterator();
			Hierarchy hierarchy = null;
			// Stops at the first hierarchy when the dimension names no default; otherwise it stops
			// at the hierarchy whose unique name equals the default, ignoring case. If none
			// matches, the last hierarchy visited is used.
			while (iterator.hasNext()) {
				hierarchy = iterator.next();
				String uniqueName = hierarchy.getHierarchyUniqueName();
				if (defaultHierarchyName == null) 
				{
					break;
				} 
				else {
					if (defaultHierarchyName.equalsIgnoreCase(uniqueName)) 
					{
						break;
					}
				}
			}
			List<Level> levels = hierarchy.getLevels();
			Level topLevel = levels.get(0);
			// Only the first level is checked for being an All level, so at most one level is
			// skipped.
			if (topLevel instanceof AllLevel) 
			{
				topLevel = levels.get(1);
			}
			String levelUniqueName = null;
			levelUniqueName = topLevel.getUniqueName();
			buildExpression.append(levelUniqueName).append(".MEMBERS");
		} catch (MetadataException e) {
			// On failure null is returned after logging, and buildOLAPExpression passes that null
			// on to its caller.
			String message = IQDataServicesResourceBundle.getStringResource("MDXGenerationHierException.txt");
			_logger.warn(dimension.getIdentityString());
			_logger.warn(message, e);
			return null;
		}
		return buildExpression.toString();
	}

	/**
	 * 
	 * @param businessModel -BusinessModel
	 * @param dataItem - DataItem.
	 * @return <code>String</code> representing the dimension/measure group of this DataItem.
	 * @throws MetadataException. Will throw a <code>MetadataException</code>
	 * if invalid conditions are encountered when trying to get the dimensionName
	 */
	public static String getDimensionName(BusinessModel businessModel,DataItem dataItem) throws MetadataException 
	{
		// Delegates with a null connection.
		return getDimensionName(businessModel,dataItem, (ConnectionInterface) null);
	}

	/**
	 * 
	 * @param businessModel -BusinessModel
	 * @param dataItem - DataItem.
	 * @return <code>String</code> representing the dimension/measure group of this DataItem.
	 * @throws MetadataException. Will throw a <code>MetadataException</code>
	 * if invalid conditions are encountered when trying to get the dimensionName
	 */
	@SASScope
	public static String getDimensionName(BusinessModel businessModel, DataItem dataItem, ConnectionInterface connection) throws MetadataException 
	{
		String returnValue = null;
		Object obj = dataItem.getExpression();
		Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(businessModel);
		// A physical cube object returns its own dimension name.
		if (obj instanceof OlapItem) 
		{
			OlapItem olapItem = (OlapItem) obj;
			returnValue = olapItem.getDimensionName();
		}
		else if ((obj instanceof FractionOfTotalExpression) || (obj instanceof TimeExpressionMeasure)) 
		{
			// Fraction-of-total and time measures belong to the measure group, so the local
			// measure name is used with one leading "[" and one trailing "]" removed. For example,
			// "[Measures]" gives "Measures"; each bracket is checked on its own.
			returnValue = MDXGenerationUtil.getLocalMeasure(businessModel, null);
			// get rid of []  if its there
			if (returnValue.substring(0, 1).equals("[")) 
			{
				returnValue = returnValue.substring(1);
			}
			if (returnValue.substring(returnValue.length() - 1).equals("]")) 
			{
				returnValue = returnValue.substring(0, returnValue.length() - 1);
			}
		}
		else
		{
			// Everything else is decided by gatherDimensionName, which throws for unsupported
			// expression types.
			returnValue = gatherDimensionName(businessModel, dataItem, connection, computationalLocale);
		}
		return returnValue;
	}

	public static int getDimensionType(BusinessModel businessModel, Object obj) throws MetadataException
	{
		// Type codes come out as follows: 3 for dimensions, hierarchies, levels, named sets and
		// calculated members; 2 for measures; the expression's own value for OLAP-aware
		// expressions; 2 or 3 for other resource-aware expressions; and 4 for any other object,
		// including null.
		int returnValue;
		// all named resources, like a hierarchy or measure should be
		// identifiable as what they are...
		if ((obj instanceof Dimension) || (obj instanceof Hierarchy) || (obj instanceof Level) || (obj instanceof NamedSet) || (obj instanceof CalculatedMember))
		{
			returnValue = 3;
		}
		else if (obj instanceof Measure) 
		{
			returnValue = 2;
		}
		else if(obj instanceof OLAPResourceAwareStringExpression)
		{
			OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)obj;
			returnValue = olapRASE.getDimType();
		}
		else if ((obj instanceof ResourceAwareStringExpression))
		{
			ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) obj;
			List<BusinessModelResource> resources = resourceExp.getResources(BusinessModelResource.class,BusinessModel.SEARCH_THRU_ALL);
			boolean isMeasure = false;
			// Scans resources until one decides. A Measure or any other OlapItem stops the scan,
			// with the OlapItem answering through isInMeasureDimension. A data item stops it only
			// when it proves to be a measure, and other resources are passed over.
			for (BusinessModelResource bmaResource : resources) 
			{
				if(bmaResource instanceof Measure)
				{
					isMeasure = true;
					break;
				}
				if(bmaResource instanceof OlapItem)
				{
					isMeasure = ((OlapItem)bmaResource).isInMeasureDimension();
					break;
				}
				if(bmaResource instanceof DataItem)
				{
					DataItem da = (DataItem)bmaResource;
					// This goes through the data-item overload, which can come back here, so
					// nested resource expressions are classified depth first.
					if(getDimensionType(da,da.getExpression()) == 2)
					{
						isMeasure = true;
						break;
					}
					if(((Object) da.getUsage()).equals(DataItemActionType.USAGE_AGGREGATE))
					{
						isMeasure = true;
						break;
					}
					if(da.containsUserTypedAggregation())
					{
						isMeasure = true;
						break;
					}
				}
			}
			if(isMeasure)
			{
				returnValue = 2;
			}
			else
			{
				ExpressionInterface expr = (ExpressionInterface)obj;

				// When no resource shows a measure, the expression text, rendered in business and
				// physical scope, decides: 2 if the server properties find an aggregate function
				// in it, 3 otherwise.
				ServerProperties sp = businessModel.getServerProperties();
				if (sp != null) 
				{
					String text = StringExpressionUtil.getInstance().getText(expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, businessModel);
					boolean hasEmbeddedAgg = sp.containsAggregateFunction(text);
					if (hasEmbeddedAgg) 
					{
						returnValue = 2;
					} 
					else 
					{
						returnValue = 3;
					}
		            _logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ." + obj.getClass().getCanonicalName());
				}
				else 
				{
					// A model without server properties cannot classify the text, so this case
					// logs and throws a MetadataException.
					Object[] msgArgs = {obj.toString(), "This is an unusual use of BusinessQueryOLAPUtil." };
					ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
		              _logger.error(obj.getClass().getCanonicalName());
		              _logger.error(msF.toString());
		              throw new MetadataException(msF);
				}
			}
		}
		else 
		{
			returnValue = 4;
		}
		return returnValue;
	}

	@SASScope
	public static int getDimensionType(DataItem dataItem, Object obj) throws MetadataException
	{
		int returnValue;
		// OLAP-aware expressions and every type not handled here go to the model overload. Only
		// plain resource-aware expressions and column-structured items are handled in this method.
		if(obj instanceof OLAPResourceAwareStringExpression)
		{
			returnValue = getDimensionType(dataItem.getBusinessModel(),obj);
		}
		else  if ((obj instanceof ResourceAwareStringExpression) || 
				dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN) 
		{
			// this is a default column class, so we should use an extended attribute
			// if possible
			String attributeValue = getExtendedAtributeValue(dataItem,EXTENDED_ATTRIBUTE_DIMENSION_TYPE);
			if(attributeValue != null) 
			{
				// The attribute must hold an integer. A non-numeric value makes Integer.parseInt
				// throw NumberFormatException, which is not caught here.
				returnValue = Integer.parseInt(attributeValue);
			}
			else
			{
				// Without the attribute, aggregate usage maps to 2 and any other usage to 3.
				if(dataItem.getUsage() == DataItemActionType.USAGE_AGGREGATE)
				{
					returnValue = 2;
				}
				else
				{
					returnValue = 3;
				}
				_logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ." + dataItem.getIdentityString() + " " + obj.toString());
			}
		}
		else
		{
			returnValue = getDimensionType(dataItem.getBusinessModel(),obj);
		}
		return returnValue;
	}

	private static String getHierarchyExpression(Hierarchy hierarchy, String startingLevelName, MetadataInterface metaI) throws MetadataException 
	{
		StringBuilder buildExpression = new StringBuilder();
		// The metadata interface is set on the shared OLAPServerUtilities instance before the
		// lookup that reads it, so these two calls must stay in this order.
		OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
		olapServerUtil.setMetadataInterace(metaI);
		String hierName = null;
		hierName = olapServerUtil.getHierarchyExpression(hierarchy,startingLevelName);
		// A null name is an error here, unlike the level and measure helpers, which return null.
		if(hierName == null)
		{
			MessageFormatter messageFormatter = IQMetadataResourceBundle.getMessageFormatter("BusinessqueryOLAPNullHier.txt");
	        _logger.error(hierarchy.getIdentityString());
	        _logger.error(messageFormatter.toString());
	        throw new MetadataException(messageFormatter);
		}
		// The resolved name gets ".MEMBERS" appended, giving a set of all members of that
		// hierarchy expression.
		buildExpression.append(hierName).append(".MEMBERS");
		return buildExpression.toString();
	}

	/**
	 * Version of getHierarchyName that uses the default computational locale
	 * of the business model.
	 * @param businessModel
	 * @param dataItem
	 * @return
	 * @throws MetadataException
	 */
	public static String getHierarchyName(BusinessModel businessModel, DataItem dataItem) throws MetadataException
	{
		// The locale only matters for OLAP-aware string expressions, which compute their hierarchy
		// name with it.
		Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(businessModel);
		return getHierarchyName(businessModel, dataItem, computationalLocale);
	}

	/**
	 * Returns the unique hierarchy name for the expression of the data item.
	 * If it cannot be determined, a warning is logged and null is returned.
	 * @param dataItem
	 * @return
	 * @throws MetadataException
	 */
	public static String getHierarchyName(BusinessModel businessModel, DataItem dataItem, Locale locale) throws MetadataException 
	{
		String returnValue = null;
		Object obj = dataItem.getExpression();
		// A dimension uses the unique name of its first hierarchy, falling back to the dimension
		// name. A level counts only when it is a qualified level, and it resolves to its owning
		// hierarchy.
		if (obj instanceof Dimension) 
		{
		    returnValue = generateUniqueHierarchName((Dimension) obj);
		}
		else if (obj instanceof Hierarchy) 
		{
			returnValue = generateUniqueHierarchyName((Hierarchy) obj); 
		} 
		else if (obj instanceof QualifiedLevel) 
		{
			returnValue = generateUniqueHierarchyName((QualifiedLevel) obj);
		} 
		else if (obj instanceof NamedSet) 
		{
			returnValue = generateUniqueHierarchyName((NamedSet) obj);
		} 
		else if (obj instanceof CalculatedMember) 
		{
			returnValue = generateUniqueHierarchyName((CalculatedMember) obj);
		} 
		else if (obj instanceof Measure) 
		{
			returnValue = generateUniqueHierarchyName((Measure) obj);
		} 
		else if (obj instanceof FractionOfTotalExpression) 
		{
			// Fraction-of-total and time measures share the local measure name, with brackets
			// kept.
			returnValue = generateMeasureHierarchyName(dataItem);
		} 
		else if (obj instanceof TimeExpressionMeasure) 
		{
			returnValue = generateMeasureHierarchyName(dataItem);
		} 
		else if (obj instanceof OLAPResourceAwareStringExpression) 
		{
			returnValue = generateUniqueHierarchyName(businessModel, locale,(OLAPResourceAwareStringExpression) obj);
			} 
		else if (obj instanceof ResourceAwareStringExpression) 
		{
			// Plain resource-aware expressions rely on the hierarchy-name attribute, which gives
			// null when absent or blank.
			returnValue = generateUniqueHierarchyName92(dataItem);

		}
		// A null result is only warned about, never thrown, so callers such as
		// cleanUpNullRolesInQuery may group items under a null name.
		if (returnValue == null) 
		{
			Object[] msgArgs = { dataItem.getIdentityString(),IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPInvalidROLAPItem.txt") };
			ArrayMessageFormatter msF = new ArrayMessageFormatter(
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
			_logger.warn(msF.toString());
		}
		return returnValue;
	}

	/**
	 * Reads the hierarchy name from the extended attributes of the data item.
	 * @param dataItem
	 * @return
	 */
	public static String generateUniqueHierarchyName92(DataItem dataItem)
	{
		String returnValue;
		// Null when the item has no extended attributes, lacks the key, or holds a blank value.
		returnValue = getExtendedAtributeValue(dataItem,EXTENDED_ATTRIBUTE_HIERARCHY_NAME);
		return returnValue;
	}

	public static String generateMeasureHierarchyName(DataItem dataItem) 
	{
		String returnValue;
		BusinessModel businessModel = dataItem.getBusinessModel();
		// The result keeps its brackets, unlike getDimensionName, which strips them from the same
		// value.
		returnValue = MDXGenerationUtil.getLocalMeasure(businessModel, null);
		return returnValue;
	}
	
	public static String generateUniqueHierarchyName(BusinessModel businessModel, Locale locale, OLAPResourceAwareStringExpression olapRASE) throws MetadataException
	{
		// The expression computes the hierarchy name itself from the given locale and model.
		return olapRASE.getHierName(locale,businessModel);
	}
	
	public static String generateUniqueHierarchyName(Measure measure) throws MetadataException
	{
		String returnValue;
		// A measure's grouping name is its own unique name; the same holds for the
		// calculated-member and named-set overloads below.
		returnValue = measure.getUniqueName();
		return returnValue;
	}
	
	public static String generateUniqueHierarchyName(CalculatedMember calculatedMember) throws MetadataException
	{
		String returnValue;
		returnValue = calculatedMember.getUniqueName();
		return returnValue;
	}
	
	public static String generateUniqueHierarchyName(NamedSet namedSet) throws MetadataException
	{
		String returnValue;
		returnValue = namedSet.getUniqueName();
		return returnValue;
	}
	
	public static String generateUniqueHierarchyName(QualifiedLevel qLevel) throws MetadataException
	{
		String returnValue;
		// Uses the owning hierarchy's unique name, so every level of one hierarchy falls into the
		// same group.
		Hierarchy hierarchy = qLevel.getOwningHierarchy();
		returnValue = generateUniqueHierarchyName(hierarchy);
		return returnValue;
	}
	
	public static String generateUniqueHierarchyName(Hierarchy hierarchy) throws MetadataException
	{
		return hierarchy.getUniqueName();
	}
	
	public static QueryConnectorReturnCodeType cancelThread(SessionContextInterface sessionContext)
	{
		// The default code is replaced by whatever the recycler returns. Only a RemoteException is
		// mapped to CANCEL_FAILURE; other exceptions propagate.
		QueryConnectorReturnCodeType returnCodeType = QueryConnectorReturnCodeType.CANCEL_NO_OP;
		try
		{
			ConnectionRecycler connectionRecycler = ConnectionRecycler.getInstance(sessionContext);
			returnCodeType = connectionRecycler.closeThread(sessionContext);
		}
		catch (RemoteException e)
		{
			return QueryConnectorReturnCodeType.CANCEL_FAILURE;
		}
		return returnCodeType;
	}


	/**
	 * Returns the unique name of the first hierarchy of the dimension, or the
	 * dimension name if it has no hierarchies.
	 * @param dimension
	 * @return
	 */
	public static String generateUniqueHierarchName(Dimension dimension) throws MetadataException
	{
		// Uses the first hierarchy in list order, not the default hierarchy that
		// getDimensionExpression looks for.
		String returnValue = dimension.getDimensionName();
		List<Hierarchy> hierarchies = dimension.getHierarchies();
		if (!hierarchies.isEmpty()) 
		{
			Hierarchy defaultHierarchy = hierarchies.get(0);
			returnValue = generateUniqueHierarchyName(defaultHierarchy);
		}
		return returnValue;
	}

	/**
	 * This method takes a <code>Level</code> and from that creates a string
	 * that is capable of generating an MDX expression for a collection of leaf
	 * members in a hierarchy. That measns that all of the members of the level
	 * specified are returned.
	 * 
	 * @param level
	 * @return <code>String</code> containing mdx expression of the form:
	 *         'Store].[Region].MEMBERS
	 */
	private static String getLevelExpression(Level level) {
		// A failure to read the unique name is logged and returns null instead of throwing.
		StringBuilder buildExpression = new StringBuilder();
		String levelUniqueName = null;
		try {
			levelUniqueName = level.getLevelUniqueName();
		} catch (MetadataException e) {
			String message = IQDataServicesResourceBundle.getStringResource("MDXGenerationLevelNameException.txt");
			_logger.warn(level.getIdentityString());
			_logger.warn(message, e);
			return null;
		}

		buildExpression.append(levelUniqueName).append(".MEMBERS");

		return buildExpression.toString();
	}

	/**
	 * This method is responsible for getting the correct name of
	 * <code>Measure</code> so that it can be embedded into the MDX string that
	 * is being generated.
	 * 
	 * @param Measure
	 *            -measure
	 * @return <code>String</code> of the form: [Sales].[Units]
	 */
	private static String getMeasureExpression(Measure measure) 
	{
		// Returns the unique name alone, without ".MEMBERS", or null after logging a failure.
		try 
		{
			return measure.getUniqueName();
		} 
		catch (MetadataException e) 
		{
			String message = IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt");
			_logger.warn(measure.getIdentityString());
			_logger.warn(message, e);
			return null;
		}
	}

	/**
	 * Method for determining the item used as a measure in any of the strategies
	 * or construction of the generator
	 * @param dataItem
	 * @return
	 * @throws MetadataException
	 */
	public static String getMeasureName(BusinessModel businessModel, DataItem dataItem) throws MetadataException
	{
		// Among physical cube objects only measures have a measure name; other OlapItems and
		// non-resource expressions give null.
		Object obj = dataItem.getExpression();
		if (obj instanceof OlapItem) 
		{
			if (obj instanceof Measure) 
			{
				Measure measure = (Measure)obj;
				return measure.getMeasureUniqueName();

			}
		}
		else if (obj instanceof ResourceAwareStringExpression)
		{
			StringBuilder label = new StringBuilder();
			// Builds a calculated-measure name from the local measure and the item label. For
			// example, "[Measures]" with label Profit gives "[Measures].[&_Profit] ", trailing
			// space included.
			label.append(MDXGenerationUtil.getLocalMeasure(businessModel, null)).append(".[") .append("&_").append(dataItem.getLabel()).append("] ");
			return label.toString();
		}
		return null;
	}

	@Nonnull
	private static IQMetadataInterface getMetadata(DataSelection dataSelection) throws MetadataException, GenerationException, ExecutionException {
	    // The caller owns the returned interface and must hand it back through
	    // releaseMetadataInterface. Every lookup or connection failure propagates unchanged.
	    String constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";
	    Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
	    DataSourceCube dataCube = OLAPUtilities.findDataSourceCube(dataSelection);
	    SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
	    LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
	    OLAPConnectionResource olapConnection = newOLAPConnectionResource(dataSelection, logicalServer, computationalLocale);
	    
	    IQMetadataInterface metadata = olapConnection.createMetadataInterface(dataSelection, constructor, dataCube,true,true,null);
	    return metadata;
	  }

	public static MetadataInterface getMetadataInterface(Object iqObject) throws ExecutionException {
	    Preconditions.ensureNonNull(iqObject, "iqObject", _logger);
	    IQMetadataInterface metadata = null;
	    BusinessModel businessModel = null;
	    boolean disposeDataSelection = false;
	    DataSelection dataSelection = null;
	    try {
	      // Only business queries and business models are accepted. Any other object is logged
	      // with its class name and rejected with an ExecutionException.
	      if (iqObject instanceof BusinessQuery) {
	    	businessModel = OLAPUtilities.findBusinessModel(null, (BusinessQuery) iqObject, null);
	        dataSelection = OLAPUtilities.findDataSelection((BusinessQuery) iqObject, businessModel);
	      } else if (iqObject instanceof BusinessModel) {
	    	businessModel = (BusinessModel) iqObject;
	        dataSelection = OLAPUtilities.findDataSelection(null, (BusinessModel) iqObject);
	      }
	      else
	      {
	    	  String message = IQDataServicesResourceBundle.getStringResource("MetadataProviderNoValidiqObject.txt");
	    	  ConnectionUtil.LoggerErrorWithObjects(_logger,message,iqObject, iqObject.getClass().getName());
	          throw new ExecutionException(message);
	      }
	      // A selection created here is disposed in the finally block even on success, while the
	      // returned interface stays with the caller.
	      if(dataSelection == null)
	      {
	    	  disposeDataSelection = true;
	    	  dataSelection = OLAPUtilities.createDataSelection(businessModel, null);
	      }
	      if (!dataSelection.getStructure().isOLAP())
	      {
		      String message = IQDataServicesResourceBundle.getStringResource("MetadataProviderNoValidModel.txt");
		      ConnectionUtil.LoggerErrorWithObjects(_logger,message,iqObject, businessModel, dataSelection);
		      throw new ExecutionException(message);
	      }
	      try 
	      {
	        // A GenerationException is logged and rewrapped, an ExecutionException passes straight
	        // through, and any MetadataException is wrapped by the outer handler.
	        metadata = getMetadata(dataSelection);
	      } catch (GenerationException e) 
	      {
	        String message = IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt");
	        ConnectionUtil.LoggerErrorWithObjects(_logger, message, e, iqObject, businessModel, dataSelection);
	        throw new ExecutionException(e, message);
	      }
	   } catch (MetadataException e) {
		   throw new ExecutionException(e);
	   }
	   finally
	   {
		 if(disposeDataSelection) 
		 {
		    dataSelection.dispose();
		 }
	   }
	    return metadata;
	}

	/**
	 * Opens an ISession on a connection for the selection and creates a data set of the given
	 * context type on it. The data set is registered with the connection, whose link
	 * releaseOLAPDataSet later follows.
	 */
	private static IQOLAPDataSet createOlapDataSet(int contextType, DataSelection dataSelection) throws GenerationException, ExecutionException, MetadataException {
		IQOLAPDataSet olapDataSet = null;
	    Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
	    DataSourceCube dataCube = OLAPUtilities.findDataSourceCube(dataSelection);
	    SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
	    LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
	    OLAPConnectionResource olapConnection = newOLAPConnectionResource(dataSelection, logicalServer, computationalLocale);
	    // The ISession is obtained with the connection's own locale, while the data set itself is
	    // set to the computational locale.
	    Locale connectionLocale = olapConnection.getConnectionLocale(dataSelection);
	    ISession isession = olapConnection.getISession(dataSelection,"DEFAULT_CONSTRUCTOR_BEHAVIOR", connectionLocale );
	    // Set only after every setup step and the registration succeed. Any earlier failure,
	    // checked or not, closes the half-built data set in finally.
	    boolean isOk = false;
	    try {
	      olapDataSet = ConnectionResources.newOLAPDataSet(isession, contextType, null);
	      if(dataSelection!=null)
	      {
	    	  olapDataSet.setBusinesModel(dataSelection); 
	      }
	      olapDataSet.setQueryStatement(null, null);
	      olapDataSet.setLocale(computationalLocale);
	      olapDataSet.setRelatedConnection(olapConnection);
	      olapConnection.addOlapDataSet(isession, olapDataSet, connectionLocale);
	      isOk = true;
	    } catch (OLAPException e) 
	    {
	      String message = IQDataServicesResourceBundle.getStringResource("MetadataProviderNoMetadata.txt");
	      ConnectionUtil.LoggerErrorWithObjects(_logger,message, dataSelection,dataCube, logicalServer, computationalLocale, isession);
	      throw new GenerationException(e,message);
	    } 
	    finally
	    {
	      if (!isOk && olapDataSet != null) {
	        ConnectionResources.close(olapDataSet);
	        olapDataSet = null;
	      } 
	    }
	    // For look-through selections, filter state is applied after registration when the
	    // connection reports it due for the cache key built from the selection, the computational
	    // locale and the constructor string.
	    if (dataSelection instanceof LookThroughDataSelection)
	    {
	    	String cacheKey = MDXGenerationUtil.buildCacheKey(dataSelection, computationalLocale, "DEFAULT_CONSTRUCTOR_BEHAVIOR");
	    	if(olapConnection.isFilterToBeApplied(cacheKey))
	    	{
	    		olapConnection.applyFilterStateOnCube(dataSelection, cacheKey, olapDataSet, null);
	    	}
	    }
	    return olapDataSet;
	}	
	public static OLAPDataSetInterface getOLAPDataSet(Object iqObject) throws IQueryServicesException {
		// Passes context type 0 as the default.
		return getOLAPDataSet(iqObject, 0);
	}
	
	public static OLAPDataSetInterface getOLAPDataSet(Object iqObject, int contextType) throws IQueryServicesException {
		if (iqObject == null) 
		{
			String stringResource = IQDataServicesResourceBundle.getStringResource("MetadataProviderNullModel.txt");
			_logger.error(stringResource);
			throw new IQueryServicesException(stringResource);
		}
		boolean disposeOnExit = false;
		DataSelection dataSelection = null;
		// A data selection passed in belongs to the caller and is never disposed here. Models and
		// queries get a fresh selection from the factory, which this method owns.
		if(iqObject instanceof DataSelection) 
		{
			dataSelection = (DataSelection) iqObject;
		}
		else if (iqObject instanceof BusinessModel)
		{
			dataSelection = DataSelectionFactory.newDataSelection((BusinessModel) iqObject);
			disposeOnExit = true;
		}
		else if (iqObject instanceof BusinessQuery) 
		{
			dataSelection = DataSelectionFactory.newDataSelection(((BusinessQuery) iqObject).getBusinessModel());
			disposeOnExit = true;
		}
		// Any other object leaves the selection null and is rejected.
		if(dataSelection == null)
		{
			String message = IQDataServicesResourceBundle.getStringResource("MetadataProviderNoValidiqObject.txt");
			_logger.error(iqObject.getClass().getCanonicalName() + " " + iqObject);
			_logger.error(message);
			throw new IQueryServicesException(message);
		}

		IQOLAPDataSet olapDataSet = null;
		try {
			if (!dataSelection.getStructure().isOLAP()) {
				String message = IQDataServicesResourceBundle
						.getStringResource("MetadataProviderNoValidModel.txt");
				_logger.error(dataSelection.getIdentityString());
				_logger.error(message);
				throw new IQueryServicesException(message);
			}
			olapDataSet = createOlapDataSet(contextType, dataSelection);
			// Once the data set exists it has been handed this selection, so the selection must
			// not be disposed. On any earlier failure, the fresh selection is disposed in finally.
			disposeOnExit = false;
		} finally {
			if (disposeOnExit) 
			{
				dataSelection.dispose();
			}
		}
		return olapDataSet;
	}

	@SASScope
	public static OlapItem getOlapItem(DataItem dataItem)throws MetadataException
	{
		OlapItem returnValue = null;
		Object obj = dataItem.getExpression();
		// Physical cube objects are returned as they are; expressions that are neither these nor
		// resource-aware give null.
		if ((obj instanceof OlapItem)) 
		{
			returnValue = (OlapItem)obj;
		}
		else if(obj instanceof ResourceAwareStringExpression)
		{
			ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression)obj;
			List<BusinessModelResource> resources = resourceExp.getResources(BusinessModelResource.class,BusinessModel.SEARCH_THRU_ALL);
			//
			// No resources, so there is no OLAP item.
			//
			if(resources.size()==0)
			{
				// Zero resources and more than one resource both give null, so only
				// single-resource expressions are followed.
				return returnValue;
			}
			//
			// This is currently an unsupported construct in OLAP
			//
			if(resources.size()>1)
			{
				return returnValue;
			}
			//
			// search for the first OLAP resource
			//
			BusinessModelResource bmaResource = null;
			// With exactly one resource, the loop only checks that it is one of the cube kinds;
			// anything else throws below.
			for (BusinessModelResource resource : resources) 
			{
				if(resource instanceof DataItem ||
				   resource instanceof Dimension ||
				   resource instanceof Hierarchy ||
				   resource instanceof Level ||
				   resource instanceof NamedSet ||
				   resource instanceof CalculatedMember ||
				   resource instanceof Measure)
				{
					bmaResource = resource;
					break;
				}
			}
			if(bmaResource == null)
			{
				throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("BusinessQueryOLAPUtilNoOLAPResourcesFound.txt"));
			}
			if(bmaResource instanceof DataItem) 
			{
				DataItem di = (DataItem)bmaResource;
				// A data-item resource recurses, so a chain of resource-aware items ends at the
				// first physical object or at null.
				returnValue = getOlapItem(di);
			}
			else if(bmaResource instanceof Dimension)
			{
				returnValue = (OlapItem)bmaResource;
			}
			else if(bmaResource instanceof Hierarchy)
			{
				returnValue = (OlapItem)bmaResource;
			}
			else if(bmaResource instanceof Level)
			{
				returnValue = (OlapItem)bmaResource;
			}
			else if(bmaResource instanceof Measure)
			{
				returnValue = (OlapItem)bmaResource;
			}
			else if(bmaResource instanceof NamedSet)
			{
				// Named sets and calculated members resolve to their owning hierarchy.
				NamedSet namedSet = (NamedSet)bmaResource;
				Hierarchy hierarchy = namedSet.getOwningHierarchy();
				returnValue = hierarchy;
			}
			else if(bmaResource instanceof CalculatedMember)
			{
				CalculatedMember calcMember = (CalculatedMember)bmaResource;
				Hierarchy hierarchy = calcMember.getOwningHierarchy();
				returnValue = hierarchy;
			}
		}
		// no ROLAP value is returned from here
		return returnValue;
	}

	/**
	 * Returns the unique name of the dimension, or null if it is missing or unresolved.
	 * @param dimension
	 * @return
	 */
	public static String getPhysDimensionName(Dimension dimension) 
	{
		String uniqueName = null;
		try {
			// Null and unresolved dimensions give null without logging; a failure to read the name
			// is logged and also gives null.
			if(dimension != null && !dimension.isUnresolved())
			{
				uniqueName = dimension.getUniqueName();
			}

		} catch (MetadataException e) 
		{
			String message = IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPNoDimensionName.txt");
			_logger.warn(dimension.getIdentityString());
			_logger.warn(message, e);
		}

		return uniqueName;
	}

	@SASScope
	public static String getPhysHierarchyName(Hierarchy hierarchy) 
	{
		String uniqueName = null;
		try 
		{
			if(hierarchy != null && !hierarchy.isUnresolved())
			{
				uniqueName = generateUniqueHierarchyName(hierarchy);
			}

		} catch (MetadataException e) {
		      String message = IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilGetUniqueHierarchyNameFailure.txt");
			_logger.warn(hierarchy.getIdentityString());
			_logger.warn(message, e);
		}

		return uniqueName;
	}

	@SASScope
	public static String getPhysLevelName(Level level) 
	{
		String uniqueName = null;
		try {
			if(level != null && !level.isUnresolved())
			{
				// Uses the level's unique name, the same value getLevelExpression turns into a
				// members expression.
				uniqueName = level.getLevelUniqueName();
			}
		} catch (MetadataException e) {
	      String message = IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilGetHierarchyLevelNameFailure.txt");
			_logger.warn(level.getIdentityString());
			_logger.warn(message, e);
		}

		return uniqueName;
	}
	
	@SASScope
	public static String getPhysMeasureName(Measure measure)
	{
		String uniqueName = null;
		try {
			if(measure != null && !measure.isUnresolved())
			{
				uniqueName = generateUniqueHierarchyName(measure);
			}

		} catch (MetadataException e) {
	      String message = IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPUtilGetMeasureLevelNameFailure.txt");
			_logger.warn(measure.getIdentityString());
			_logger.warn(message, e);
		}

		return uniqueName;
	}

	private static String getStartingLevel(DataItem dataItem) 
	{
		try {
			// Errors while reading the starting level are logged and mapped to null.
			return dataItem.getStartingLevelName();
		} catch (MetadataException e) 
		{
			String message = IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPMetadataExcStarting.txt");
			_logger.warn(dataItem.getIdentityString());
			_logger.warn(message, e);
			return null;
		}
	}

	/**
	 * Returns the unique name of the "All" member of the hierarchy this data
	 * item is based on.
	 * @param dataItem
	 * @return <code>String</code> containing the unique name of the all member,
	 *         or null if the item is unusable, is a measure or has no all member.
	 * @throws MetadataException if the metadata or the connection cannot be obtained
	 */
	public static String getUniqueNameWithHierarchyAllMember(DataItem dataItem) throws MetadataException 
	{
		// the item is usable only if none of its resources report reasons
		boolean isUsable = true;
		List<BusinessModelResource> resources = dataItem.getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);

		Iterator<BusinessModelResource> it = resources.iterator();
		// The scan stops at the first resource that reports reasons, and each of its reasons is
		// logged as a warning in the model's viewer locale.
		while (it.hasNext() && isUsable) 
		{
			BusinessModelResource resource = it.next();
			List<Reason> reasons = resource.getReasonsUnusable();
			if (reasons.size() > 0) 
			{
				isUsable = false;
				StringBuilder buffer = new StringBuilder();
				buffer.append(IQDataServicesResourceBundle.getStringResource("MDXGenerationNotValidReasons.txt")).append(MDXGenerationUtil.NEWLINE);
				_logger.warn(buffer.toString());
				Iterator<Reason> iterator = reasons.iterator();
				Locale viewerLocale = LocaleUtilities.getDefaultViewerLocale(dataItem.getBusinessModel());
				while (iterator.hasNext()) 
				{
					Reason reason = iterator.next();
					String reasonString = reason.getReasonString(viewerLocale);
					_logger.warn(reasonString);
					buffer.append(reasonString);
					if (iterator.hasNext()) 
					{
						buffer.append(MDXGenerationUtil.NEWLINE);
					}
				}
			}
		}
		
		String returnValue;
		if (isUsable) 
		{
			ExpressionInterface expression = dataItem.getExpression();
			// Measures never have an all member.
			if (expression instanceof Measure)
			{
				returnValue = null;
			}
			else if(expression instanceof OLAPResourceAwareStringExpression)
			{
				OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)expression;
				returnValue = olapRASE.getAllMember();
			}
			else if( (expression instanceof ResourceAwareStringExpression) || 
					 dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN
			)
			{
				String v92OlapIsMeasure = getExtendedAtributeValue(dataItem,EXTENDED_ATTRIBUTE_IS_MEASURE);
				// A missing flag counts as not a measure, and Boolean.valueOf is true only for
				// "true" in any letter case.
				boolean isMeasure = (v92OlapIsMeasure != null) ? Boolean.valueOf(v92OlapIsMeasure) : false;
				if(isMeasure) 
				{
					returnValue = null;
				}
				else
				{
					// With both the dimension and hierarchy attributes present, the server is
					// asked. A dimension without a hierarchy gives null. No dimension attribute
					// means an ordinary column that uses the ROLAP naming convention.
					String v92OlapDimensionName = getExtendedAtributeValue(dataItem,EXTENDED_ATTRIBUTE_DIMENSION_NAME);
					if(v92OlapDimensionName != null)
					{
						String v92OlapHierarchyName = getExtendedAtributeValue(dataItem,EXTENDED_ATTRIBUTE_HIERARCHY_NAME);
						if(v92OlapHierarchyName != null)
						{
					        String constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";
							IQMetadataInterface olapMeta = null;
					        boolean disposeDataSelection = false;
							DataSelection dataSelection = null;
					        try {
					          // find the business model and data selection from the data item alone
					    	  BusinessModel businessModel = null;
					    	  String cubeName = null;
					    	  // The business model and selection are found from the item alone,
					    	  // and a selection created here is disposed in finally.
					    	  businessModel = OLAPUtilities.findBusinessModel(null, null, dataItem);
					          dataSelection = OLAPUtilities.findDataSelection(null, businessModel);
					          if(dataSelection == null)
					          {
					        	  disposeDataSelection = true;
					        	  dataSelection = OLAPUtilities.createDataSelection(businessModel, null);
					          }
					          if (!dataSelection.getStructure().isOLAP())
					          {
						          String message = IQDataServicesResourceBundle.getStringResource("MetadataProviderNoValidModel.txt");
						          ConnectionUtil.LoggerErrorWithObjects(_logger,message, dataItem, businessModel, dataSelection);
						          // This ExecutionException is caught just below and rewrapped as
						          // a MetadataException.
						          throw new ExecutionException(message);
					          }
					          Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
					          DataSourceCube dataCube = OLAPUtilities.findDataSourceCube(dataSelection);
					          cubeName = OLAPUtilities.findCubeName(dataCube);
					          SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
					          LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
					          OLAPConnectionResource olapConnection = newOLAPConnectionResource( dataSelection, logicalServer, computationalLocale);
					          olapMeta = olapConnection.createMetadataInterface( dataSelection, constructor, dataCube,true,true,null);
					          // look up the hierarchy to read its top member
					          Filter filter = new Filter();
					          filter.setCubeName(cubeName);
					          filter.setUniqueDimensionName(v92OlapDimensionName);
					          filter.setUniqueHierarchyName(v92OlapHierarchyName);
					          // The hierarchy is looked up by cube, dimension and hierarchy name.
					          // A missing hierarchy, or a top member whose type is not 2, gives
					          // null.
					          HierarchyInterface olapHierarchy = olapMeta.getHierarchy(filter);
					          if (olapHierarchy == null)
					          {
					        	  	returnValue = null;
					          }
					          else
					          {
					        	  MemberInterface topMember = olapHierarchy.getTopMember();
					        	  if(topMember != null && topMember.getType() == 2 )
					        	  {
					        		  returnValue = topMember.getUniqueName(); 
					        	  }
					        	  else
					        	  {
					        		  returnValue = null;
					        	  }
					          }
					        } 
					        catch (GenerationException e) 
					        {
					          MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoMetadata.txt");
					          ConnectionUtil.LoggerErrorWithObjects(_logger,message, e, dataItem, dataSelection);
					          throw new MetadataException(message, e);
					        }
					        catch (ExecutionException e) 
					        {
					          MessageFormatter message =  IQDataServicesResourceBundle.getMessageFormatter("OLAPStrategyNoMetadataI.txt");
					          ConnectionUtil.LoggerErrorWithObjects(_logger,message, e, dataItem, dataSelection);
					          MetadataException ee = new MetadataException(message, e);
					          throw ee;
					        }
					        catch(OLAPException oe)
					        {
					  	          MessageFormatter messageFormatter = IQMetadataResourceBundle.getMessageFormatter("BusinessQueryOLAPNoConnection.txt");
					  		        _logger.error(dataItem.getIdentityString());
					  	            _logger.error(messageFormatter.toString(),oe);
					  	            MetadataException me = new MetadataException(messageFormatter,oe);
					  	          throw me;
					        }
					        finally
					        {
					             // Releases the metadata interface before disposing a temporary
					             // selection, on success and failure alike.
					             if(olapMeta != null)
					             {
					        	     releaseMetadataInterface(olapMeta);
					                 olapMeta = null;
					             }
					             if(dataSelection != null)
					             {
					            	if(disposeDataSelection) 
					            	{
					                    dataSelection.dispose();
					            	}
					                 dataSelection = null;
					             }
					           }
						}
						else
						{
							returnValue = null;
						}
						//
						// log when no all member was found
						//
						if(returnValue == null)
						{
							Object[] msgArgs = { expression.toString(),IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPInvalidROLAPItem.txt") };
							ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
							_logger.error(msF.toString());
						}
					}
					else
					{
						//
						// This is just an ordinary attribute, so the ROLAP
						// naming convention is used.
						//
						String rsid = dataItem.getResultSetID();
						// The all member name is derived from the item's result set ID by the
						// ROLAP naming rules.
						returnValue = ROLAPNamesUtil.getAllMemberUniqueName(rsid);
					}
				}
			}
			else
			{
				// Other expressions, such as a physical hierarchy or level on a non-column item,
				// give null.
				returnValue = null;
			}
		}
		else 
		{
			returnValue = null;

		}
		return returnValue;
	}

	private static String getExtendedAtributeValue(DataItem item,String attributeName) 
	{
		String returnValue = null;
      MDXGenerationUtil.applyDebugStatement("Looking for attribute - " + attributeName, BusinessQueryOLAPUtil.class);
      MDXGenerationUtil.applyDebugStatement("    item = " + item.getIdentityString(), BusinessQueryOLAPUtil.class);
		try
		{
			// Missing attributes, a missing key (logged as an error) and a value that is blank
			// after trimming all give null. A non-blank value is returned untrimmed, so " Time "
			// stays " Time ".
			EntityInterface entity = item.getExtendedAttributes();
			if (entity != null)
			{
				Object attributeValue = null;
				try
				{
					attributeValue = entity.getAttribute(attributeName);
				}
				catch (NoSuchElementException e)
				{
					_logger.error(e.getLocalizedMessage(), e);
				}
				if(attributeValue != null && attributeValue.toString().trim().length() >0)
				{
					returnValue = attributeValue.toString();
					MDXGenerationUtil.applyDebugStatement("Found attribute - " + attributeName + ", value = " + returnValue, BusinessQueryOLAPUtil.class);
				}		
			}
		}
		catch(Exception e)
		{
			_logger.error(e.getLocalizedMessage(),e);
			_logger.debug("Error getting extended attribute.",e);
		}
		return returnValue;
	}

	public static boolean isInMeasureDimension(BusinessModel businessModel, DataItem dataItem) throws MetadataException
	{
		boolean returnValue = false;
		// getOlapItem runs before the expression is examined, so its MetadataException propagates
		// even when the branch taken does not use the result.
		OlapItem olapItem = getOlapItem(dataItem);
		ExpressionInterface expression = dataItem.getExpression();

		if (expression instanceof FractionOfTotalExpression)
		{
			// Fraction-of-total and time measures always count as measures.
			returnValue = true;
		}
		else if (expression instanceof TimeExpressionMeasure)
		{
			returnValue =  true;
		}
		else if(expression instanceof OLAPResourceAwareStringExpression)
		{
			OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)expression;
			returnValue = olapRASE.isMeasure();
		}
		else if( (expression instanceof ResourceAwareStringExpression) ||
		    dataItem.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN	)

		{
			String attributeValue = getExtendedAtributeValue(dataItem,EXTENDED_ATTRIBUTE_IS_MEASURE);
			if(attributeValue != null) 
			{
				returnValue = Boolean.valueOf(attributeValue);
			}
			else
			{
				// Without the attribute, aggregate usage decides.
				returnValue = ((Object) dataItem.getUsage()).equals(DataItemActionType.USAGE_AGGREGATE);
				_logger.debug("This is a non-OLAP data element being present into a OLAP type class for IQ." + dataItem.getIdentityString() + " " + expression.toString());
			}
		}
		else
		{
			// Any other item asks its OlapItem. If none is found, the item counts as not a
			// measure, with a warning.
			if(olapItem != null)
			{
				returnValue = olapItem.isInMeasureDimension();
			}
			else
			{
				_logger.warn("This is object type could not be identified" + expression.getExpressionType() + " " + dataItem.getIdentityString());
			}
		}
		return returnValue;
	}

	private static OLAPConnectionResource newOLAPConnectionResource(DataSelection dataSelection,LogicalServerInterface logicalServer, Locale connectionLocale) throws GenerationException 
	{
		// Each call builds a new retrieval policy with policy value 0 and a connection lifetime of
		// 1 before asking OLAPConnectionInfoUtil for the connection resource.
		RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
		Locale connectLocale = connectionLocale;
		userSessionPolicy.setPolicyValue(0);
		ConnectionConfiguration connectionConfiguration = userSessionPolicy.getConnectionConfiguration();
		connectionConfiguration.setConnectionLifetime(1);
		Locale tempConnectionLocale = null;
		// For example, a computational locale of de_DE with a viewer locale of en_US connects with
		// en_US, while a null viewer locale keeps de_DE.
		tempConnectionLocale = LocaleUtilities.getDefaultViewerLocale(dataSelection);
		// prefer the viewer locale when it differs from the requested locale
		if (tempConnectionLocale != null && !tempConnectionLocale.equals(connectionLocale))
		{
			connectLocale = tempConnectionLocale;
		}
		OLAPConnectionResource olapConnection = OLAPConnectionInfoUtil.getOLAPConnectionResource(dataSelection, logicalServer, userSessionPolicy, connectLocale);
		return olapConnection;
	}

	/**
	 * Releases the metadata interface from the session of its related connection.
	 * @param metadataInterface
	 */
	public static void releaseMetadataInterface(MetadataInterface metadataInterface)
	{
		// Only IQ metadata interfaces can be handed back. One without a related connection is left
		// alone without a message, and any other implementation only logs a warning.
		if(metadataInterface instanceof IQMetadataInterface)
		{
			IQMetadataInterface iqMetadataInterface = (IQMetadataInterface) metadataInterface;
			OLAPConnectionResource olapConnection = iqMetadataInterface.getRelatedConnection();
			if (olapConnection != null)
			{
				olapConnection.releaseMetadataInterfaceFromISession(iqMetadataInterface);
			}
		}
		else
		{
			_logger.warn(IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPBadIQMetdataInterface.txt"));	
		}
	}
	
	/**
	 * Releases the OLAP data set from the session of its related connection.
	 * @param olapDataSet
	 */
	public static void releaseOLAPDataSet(OLAPDataSetInterface olapDataSet)
	{
		// Data sets from getOLAPDataSet follow the same rules: only IQ data sets with a related
		// connection are released from their session.
		if(olapDataSet instanceof IQOLAPDataSetInterface)
		{
			IQOLAPDataSetInterface iqOLAPDataSet = (IQOLAPDataSetInterface) olapDataSet;
			OLAPConnectionResource olapConnection = iqOLAPDataSet.getRelatedConnection();
			if (olapConnection != null)
			{
				olapConnection.releaseOLAPDataSetFromISession(iqOLAPDataSet);
			}
		}
		else
		{
			_logger.warn(IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPBadIQOLAPDataInterface.txt"));	
		}
	}
	
	private static String getDimensionStringFromString(String inString)
	{
		// Returns the text between the first "[" and the next "]", so "[Time].[Year]" gives
		// "Time". The input must contain both brackets in that order.
		String part = inString.substring(inString.indexOf("["));
		return part.substring(1,part.indexOf("]"));
	}

	@SASScope
	public static boolean shouldReplaceStringInFilter(Object whatToCompare, Object newObject)
	{
		// The answer is false unless names match. An unresolved physical replacement is refused
		// with a warning before any comparison.
		boolean returnValue = false;
		
		if((newObject instanceof PhysicalResource) && ((PhysicalResource)newObject).isUnresolved())
		{
			_logger.warn(IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPUnResolvedReplacement.txt"));
		}
		else
		{
			try
			{
				// Four pairings are compared, all ignoring case. An item or hierarchy is compared
				// against a hierarchy by hierarchy name, and an item or hierarchy against a
				// dimension by dimension name. Any other pairing gives false.
				if( (whatToCompare instanceof DataItem) && (newObject instanceof Hierarchy ) )
				{
					ExpressionInterface hierarchyOfDataItem = ((DataItem)whatToCompare).getExpression();
					if(hierarchyOfDataItem instanceof Hierarchy)
					{
						Hierarchy omah = (Hierarchy)hierarchyOfDataItem;
						String hierName = omah.getHierarchyName();
						if(hierName.equalsIgnoreCase(((Hierarchy)newObject).getHierarchyName()))
						{
							returnValue = true;
						}
					}
					else if (hierarchyOfDataItem instanceof OLAPResourceAwareStringExpression)
					{
						// For OLAP-aware expressions the hierarchy comes from the expression
						// itself, and a null hierarchy is warned about rather than matched.
						OLAPResourceAwareStringExpression olapE = (OLAPResourceAwareStringExpression)hierarchyOfDataItem;
						Hierarchy omah = olapE.getHierarchy();
						
						if(omah != null)
						{
							String hierName = omah.getHierarchyName();
							if(hierName.equalsIgnoreCase(((Hierarchy)newObject).getHierarchyName()))
							{
								returnValue = true;
							}
						}
						else
						{
							_logger.warn(IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPNoReplaceNull.txt"));
						}
					}
				}
				else if((whatToCompare instanceof Hierarchy) && (newObject instanceof Hierarchy ))
				{
					if(((Hierarchy)whatToCompare).getHierarchyName().equalsIgnoreCase( ((Hierarchy)newObject).getHierarchyName() ))
					{
						returnValue = true;
					}
				}
				else if((whatToCompare instanceof DataItem) && (newObject instanceof Dimension ))
				{
					ExpressionInterface hierarchyOfDataItem = ((DataItem)whatToCompare).getExpression();
					if(hierarchyOfDataItem instanceof Hierarchy)
					{
						Hierarchy omah = (Hierarchy)hierarchyOfDataItem;
						// A hierarchy is compared against a dimension through its owning
						// dimension's name.
						String dimName = omah.getOwningDimension().getDimensionName();
						if(dimName.equalsIgnoreCase(((Dimension)newObject).getDimensionName()))
						{
							returnValue = true;
						}
					}
					else if (hierarchyOfDataItem instanceof OLAPResourceAwareStringExpression)
					{
						OLAPResourceAwareStringExpression olapE = (OLAPResourceAwareStringExpression)hierarchyOfDataItem;
						String dimName = olapE.getDimName();
						if (dimName.equalsIgnoreCase(((Dimension)newObject).getDimensionName()))
						{
							returnValue = true;
						}
					}
				}
				else if((whatToCompare instanceof Hierarchy) && (newObject instanceof Dimension ))
				{
					Hierarchy omah = (Hierarchy)whatToCompare;
					String dimName = omah.getOwningDimension().getDimensionName();
					if(dimName.equalsIgnoreCase(((Dimension)newObject).getDimensionName()))
					{
						returnValue = true;
					}
				}
			}catch(MetadataException me)
			{
				// Metadata failures while reading names give false, with a warning.
				_logger.warn(IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPUndetermineReplacementString.txt"));
			}
		}
		return returnValue;
	}

	/**
	 * Adds a reason when the dimension named in the string does not match the given dimension.
	 * @param inString
	 * @param reasons
	 * @param dim
	 * @param caller
	 */
	@SASScope
	public static void determineUnresolvedStateInDimensionString(String inString, List<Reason> reasons, Dimension dim, AbstractModelItem caller)
	{
		if(dim == null)
		{
			// Without a dimension there is nothing to check and no reason is added.
			return;
		}
		try
		{
			// For example, "[Time].[Year]" checked against a dimension named Product adds a
			// reason; against "time" it does not, since case is ignored.
			if (!(dim.getDimensionName().equalsIgnoreCase(getDimensionStringFromString(inString))))
			{
				reasons.add(new Reason(caller, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES,"Expression has an unresolved dimension."));
			}
		}catch(MetadataException me)
		{
			// A failure to read the dimension name is also recorded as a reason, carrying the
			// exception's message.
			reasons.add(new Reason(caller, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES,me.getLocalizedMessage()));
		}
	}

	@SASScope
	public static void replaceHierarchyInFilter(Object whatToReplace,ExpressionInterface whatToCompare,Object replacementObject)
	{
		// Acts only when the compared object is a data item whose expression is a physical
		// hierarchy and the replacement is a resolved physical resource. replaceHierarchyInString
		// then does nothing unless that replacement is a Hierarchy.
		if( (whatToCompare instanceof DataItem) && (replacementObject instanceof PhysicalResource) && !((PhysicalResource)replacementObject).isUnresolved() )
		{
			ExpressionInterface hierarchyOfDataItem = ((DataItem)whatToCompare).getExpression();
			if(hierarchyOfDataItem instanceof Hierarchy)
			{
				PhysicalResource phy = (PhysicalResource)replacementObject;
				MDXGenerationUtil.applyDebugStatement("Resource replacement has changed the physical resource " + phy.getIdentityString(), BusinessQueryOLAPUtil.class);
				replaceHierarchyInString(whatToReplace, replacementObject);
			}
		}
	}
	
	@SASScope
	public static ConstantExpression convertStringIntoExpression(String string)
	{
		// Uses the same expression type value as translateCubeString.
		ConstantExpression exp = new ConstantExpression();
		exp.setValue(string);
		exp.setExpressionType(3);
		return exp;
	}

	@SASScope
	public static void replaceHierarchyInString(Object itemToReplace, Object replacementObject)
	{
		// Rewrites constant or string expressions in place. Other expressions, and a null text,
		// are left unchanged.
		if((itemToReplace instanceof AbstractExpression) && (replacementObject instanceof Hierarchy))
		{
                String conStr = null;
			Hierarchy replacementHierarchy = (Hierarchy)replacementObject;
			try{
				if(itemToReplace instanceof ConstantExpression) 
				{
					conStr = ((ConstantExpression)itemToReplace).getValue();
				}
				else if(itemToReplace instanceof StringExpression) 
				{
					conStr = ((StringExpression)itemToReplace).getText();
				}
				if(conStr == null)
				{
					return;
				}
				String hierString = replacementHierarchy.getHierarchyName();
				String part = conStr;
				// The dot positions choose the case. With at most two dots, the text after the
				// last dot (or the whole text) is treated as a level reference; with three or more
				// dots, the text after the third dot is kept as a member path.
				int firstIndex = conStr.indexOf(".");
				int thirdIndex = 0;
				int secondIndex  = 0;
				if(firstIndex > 0)
				{
		            part = conStr.substring(firstIndex + 1);
		            secondIndex = conStr.indexOf(".", firstIndex + 1);
		            
				}
				if(secondIndex > 0)
				{
					thirdIndex = conStr.indexOf(".", secondIndex + 1);
					part = conStr.substring(secondIndex+ 1);	
				}
				if(thirdIndex <= 0)
				{
					boolean modified = false;
					for(Iterator<Level> it = replacementHierarchy.getLevels(false).iterator();it.hasNext();)
					{
						Level level = it.next();
						String levelName = level.getLevelName();
						// The text inside the part's first brackets is compared with each level
						// name, ignoring case. For example, "[Time].[Fiscal].[Month]" keeps
						// "[Month]" and, if the new hierarchy has a Month level, becomes "[<owning
						// dimension's string form>].[<new hierarchy name>].[Month]".
						if(part.substring(part.indexOf("[")+ 1,part.indexOf("]")).equalsIgnoreCase(levelName))
						{
							StringBuilder replacement = new StringBuilder();
							replacement.append("[").append(replacementHierarchy.getOwningDimension().toString()).append("].[").append(hierString).append("].").append(part);
							if(itemToReplace instanceof ConstantExpression)
							{
								((ConstantExpression)itemToReplace).setValue(replacement.toString());
							}
							else
							{
								if(itemToReplace instanceof StringExpression) 
								{
									((StringExpression)itemToReplace).setText(replacement.toString());
								}
							}
							MDXGenerationUtil.applyDebugStatement("Resource replacement has changed the hierarchy that is defined in this filter from " + part + " to " + replacement.toString(), BusinessQueryOLAPUtil.class);
							modified = true;
							break;
						}
					}
					// When no level matches, the text stays as it was and a warning is logged.
					if(!modified)
					{
						_logger.warn(replacementHierarchy.getIdentityString() + " " + IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPLevelNotReplacedNoLevels.txt"));
					}
				}
				else
				{
		            // For example, "[Time].[Fiscal].[Year].[Q1]" keeps "[Q1]" and becomes the new
		            // hierarchy's all member followed by ".[Q1]".
		            part = conStr.substring(thirdIndex+ 1);
		            StringBuilder replacement = new StringBuilder();
					replacement.append(replacementHierarchy.getAllMember()).append(".").append(part);
					if(itemToReplace instanceof ConstantExpression)
					{
						((ConstantExpression)itemToReplace).setValue(replacement.toString());
					}
					else
					{
						if(itemToReplace instanceof StringExpression) 
						{
							((StringExpression)itemToReplace).setText(replacement.toString());
						}
					}
					MDXGenerationUtil.applyDebugStatement("Resource replacement has changed the hierarchy that is defined in this filter from " + part + " to " + replacement.toString(), BusinessQueryOLAPUtil.class);
				}
			}
			catch(MetadataException me)
			{
				// A metadata failure is only logged as a warning, and the method returns normally.
				_logger.warn("String could not be replaced because hierarchy levels could not be aquired. " + me.getLocalizedMessage());
			}
		}
	}
	
	@SASScope
	public static boolean isPersistencePath(Object oldObject, Object newObject)
	{
		// Names are compared with case-sensitive equals here, unlike the case-insensitive
		// comparisons in shouldReplaceStringInFilter. Mixed pairings and metadata failures give
		// false.
		boolean persistence = false;
		try
		{
			if((oldObject instanceof Dimension) && (newObject instanceof Dimension))
			{
				if(((Dimension)oldObject).getDimensionName().equals(((Dimension)newObject).getDimensionName()))
				{
					persistence = true;
			          MDXGenerationUtil.applyDebugStatement("This is a pass through replace using persistence not replacement", BusinessQueryOLAPUtil.class);
				}
			}
			else if((oldObject instanceof Hierarchy) && (newObject instanceof Hierarchy))
			{
				if(((Hierarchy)oldObject).getHierarchyName().equals(((Hierarchy)newObject).getHierarchyName()))
				{
					persistence = true;
			          MDXGenerationUtil.applyDebugStatement("This is a pass through replace using persistence not replacement", BusinessQueryOLAPUtil.class);
				}
			}
		}catch(MetadataException me)
		{
			_logger.warn(me.getLocalizedMessage());
		}
		return persistence;
	}

	@SASScope
	public static void replaceDimensionInString(Object itemToReplace, Object replacementObject)
	{
		if((itemToReplace instanceof AbstractExpression) && (replacementObject instanceof Dimension))
		{
            String conStr = null;
			Dimension replaceDim = (Dimension)replacementObject;
			try{
				if(itemToReplace instanceof ConstantExpression) 
				{
					conStr = ((ConstantExpression)itemToReplace).getValue();
				}
				else if(itemToReplace instanceof StringExpression) 
				{
					conStr = ((StringExpression)itemToReplace).getText();
				}
				
				// replace the leading dimension part with the new dimension name
				if(conStr != null)
				{
					// Everything up to the first dot is replaced by the bracketed new dimension
					// name, so "[Old].[Hier].[Level]" with dimension New becomes
					// "[New].[Hier].[Level]". Text without a dot is kept whole and prefixed, so
					// "[Level]" becomes "[New].[Level]".
					String dimString = replaceDim.getDimensionName();
					String part = conStr;
					int firstIndex = conStr.indexOf(".");
					if(firstIndex > 0)
					{
						part = conStr.substring(firstIndex + 1);
					}	
					StringBuilder replacement = new StringBuilder();
					replacement.append("[").append(dimString).append("].").append(part);
					if(itemToReplace instanceof ConstantExpression)
					{
						((ConstantExpression)itemToReplace).setValue(replacement.toString());
					}
					else
					{
						if(itemToReplace instanceof StringExpression)
						{
							((StringExpression)itemToReplace).setText(replacement.toString());
						}
					}
					MDXGenerationUtil.applyDebugStatement("Resource replacement has changed the dimension that is defined in this filter from " + part + " to " + replacement.toString(), MDXGenerationUtil.class);
				}
			}
			catch(MetadataException me)
			{
				// On failure the text is left as it was, and a warning names the dimension.
				_logger.warn(replaceDim.getIdentityString() + " " + IQMetadataResourceBundle.getStringResource("BusinessqueryOLAPStringNotReplaced.txt") + me.getLocalizedMessage());
			}
		}
	}
}
