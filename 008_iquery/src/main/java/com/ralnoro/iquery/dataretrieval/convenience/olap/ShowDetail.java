package com.ralnoro.iquery.dataretrieval.convenience.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.IQueryServicesIllegalStateException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.NonCalculatedValue;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapItem;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.storage.flattened.sasmdx.FlattenResultSet;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility class used by ShowDetail.
 */

@SASScope("ALL")
@SubjectToChange
public class ShowDetail
{
	private final static String DESIRED_PREFIX = "SASQueryServices.";
	/**
	 * Format type for flattened result set data. Value is 0.
	 **/
	public static final int FORMAT_RAW = 0;   
	/**
	 * Format type for flattened result set data. Value is 1.
	 **/
	public static final int FORMAT_FORMATTED = 1;
	/**
	 * Format type for flattened result set data. Value is 2.
	 **/
	public static final int FORMAT_RAWANDFORMATTED = 2;
	/**
	 * Format type for flattened result set data. Value is 3.
	 **/
	public static final int FORMAT_RAWNOEMPTY = 3;  
	/**
	 * Format type for flattened result set data. Value is 4.
	 **/
	public static final int FORMAT_FORMATTEDNOEMPTY = 4;
	/**
	 * Format type for flattened result set data. Value is 5.
	 **/
	public static final int FORMAT_RAWANDFORMATTEDNOEMPTY = 5;
	/**
	 * The two property names are "SASQueryServices.ShowDetailAlwaysOnTotalCell" and
	 * "SASQueryServices.ShowDetailSelectiveOnTotalCell". isShowDetailValid reads them as system
	 * properties.
	 */
	@SASScope
	public static final String PROPERTY_ACTIVATE_SHOWDETAIL_ALWAYS_ON_TOTAL_CELL = DESIRED_PREFIX + "ShowDetailAlwaysOnTotalCell";
	@SASScope
	public static final String PROPERTY_ACTIVATE_SHOWDETAIL_SELECTIVE_ON_TOTAL_CELL = DESIRED_PREFIX + "ShowDetailSelectiveOnTotalCell";
	private static final Logger _logger = Logger.getLogger(ShowDetail.class);
	private static final Logger _bqOLAPLogger = Logger.getLogger(BusinessQueryOLAPUtil.class);
	private final static Level ERROR_LEVEL = Level.ERROR;
	
	/**
	 * The axisFilter is examined.  If the DrillThru statement is supported, 
	 * the MDX fragment of the axisFilter is built and 
	 * added to the DrillThru statement.  If no axisFilter of if not supported, the
	 * query is simply returned.  Supported axis filters are as follows:
	 * <ul>
	 * <li> DataBasedFilter
	 * <li> RankFilter
	 * </ul>
	 * 
	 * @param tupleElementInterfaces	Server definition of the associated tuple (the user-selected
	 * 		table cell).
	 * @param model 	BusinessQuery associated with the table cell in question. 
	 * @param query 	Portion of the DrillThru statement related to the showDetail.
	 * @param metaI	Cube metadata
	 * 		
	 *  @return			The portion of the DrillThru
	 * 		statement related to both the structure and the filter portions of
	 * 		the showDetail.
	 */
	private static String applyAxisFilter(TupleElementInterface[] tupleElementInterfaces, BusinessQuery model, StringBuilder query, MetadataInterface metaI)
	{
		try
		{
			// Axis filters are considered only for total cells in visual-totals mode. For any
			// other cell the crossjoin is returned unchanged.
			if(isTotalSelected(tupleElementInterfaces, model))
			{
				Iterator rowIt =  model.getSteps(Role.ROW).iterator();
				Iterator colIt =  model.getSteps(Role.COLUMN).iterator();
				StepInterface step = null;					
				//Check for RowAxisFilter
				if(isGrandTotalSelected(tupleElementInterfaces) && (rowIt.hasNext() || colIt.hasNext()))
				{
					// A grand total gets no filter as soon as rows or columns have any step at
					// all, filter or not.
					return query.toString();	
				}
				else
				{
					// Only the first data-based or rank filter found is applied, rows before
					// columns, and other step types are passed over. A filter on a calculated or
					// time-expression measure is not translated, and the plain query is returned.
					while(rowIt.hasNext())
					{
						step = (StepInterface) rowIt.next();
						if(step instanceof BusinessQueryDataBasedFilter)
						{
							BusinessQueryDataBasedFilter dataBasedFilter = (BusinessQueryDataBasedFilter)step;
							if(hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(dataBasedFilter.getLeftExpression()))
							{
								return query.toString();
							}
							else
							{
								return getDataBaseMDXExpression((DataSelection) model, query.toString(), (BusinessQueryDataBasedFilter)step, metaI);
							}
						}

						else if(step instanceof BusinessQueryRankFilter)
						{
							BusinessQueryRankFilter rankFilter = (BusinessQueryRankFilter)step;
							List rankQualifiers = rankFilter.getRankQualifiers();
							if(hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(rankQualifiers))
							{
								return query.toString();
							}
							return getRankMDXExpression(query.toString(), (BusinessQueryRankFilter)step, metaI, tupleElementInterfaces);
						}
					}
					//Check for ColumnAxisFilter
					while(colIt.hasNext())
					{
						step = (StepInterface) colIt.next();
						if(step instanceof BusinessQueryDataBasedFilter)
						{
							BusinessQueryDataBasedFilter dataBasedFilter = (BusinessQueryDataBasedFilter)step;
							if(hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(dataBasedFilter.getLeftExpression()))
							{
								return query.toString();
							}
							else
							{
								return getDataBaseMDXExpression((DataSelection) model, query.toString(), (BusinessQueryDataBasedFilter)step, metaI);
							}
						}

						else if(step instanceof BusinessQueryRankFilter)
						{
							BusinessQueryRankFilter rankFilter = (BusinessQueryRankFilter)step;
							List rankQualifiers = rankFilter.getRankQualifiers();
							if(hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(rankQualifiers))
							{
								return query.toString();				
							}					
							return getRankMDXExpression(query.toString(), (BusinessQueryRankFilter)step, metaI, tupleElementInterfaces);
						}
					}
				}
			}				
		}
		catch(GenerationException mex)
		{
			// A failed translation is logged, and the unfiltered query is used instead.
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(mex.getLocalizedMessage(), mex);
			}

		}
		return query.toString();
	}
	
	
	/**
	 * Returns the MDX text for a measure, given either directly or as a measure-structured
	 * DataItem whose expression is a Measure or a RASE. Anything else raises a GenerationException
	 * carrying a resource-bundle message.
	 */
	private static String buildExpression(ExpressionInterface expression, MetadataInterface metaI) throws GenerationException 
	{
		StringBuffer coreExpression = new StringBuffer();
		if(expression instanceof Measure)
		{
			coreExpression.append(requireMeasureExpression((Measure) expression));
		}
		else if(expression instanceof DataItem)
		{
			DataItem da = (DataItem) expression;
			expression = da.getExpression();
			StructureOfDataItem struct = da.getStructure();
			MessageFormatter mft;
			if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
				// We need a measure.
				mft = IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryDataBasedDataItemMustBeMeasure.txt");
				throw new GenerationException(mft);
			}
			if (expression instanceof Measure) {
				coreExpression.append(requireMeasureExpression((Measure) expression));
			} else if (expression instanceof ResourceAwareStringExpression){
				try {
					String expressionString = getCoreExpression(expression, metaI, da.getStartingLevelName());
					if (expressionString == null) {
						mft = IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryDataBasedBadTypeForDataItem.txt");
						throw new GenerationException(mft);
					}
					coreExpression.append(expressionString);
				}
				catch (MetadataException e) {
					throw new GenerationException(e);
				}
			}else{
				mft = IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryDataBasedBadTypeForDataItem.txt");
				throw new GenerationException(mft);
			}
		}
		else
		{
			MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryDataBasedBadTypeForDataItem.txt");
			throw new GenerationException(mft);
		}
	
		return coreExpression.toString();
	}

	/**
	 * Returns the MDX text for a measure. A measure whose unique name cannot be read raises a
	 * GenerationException carrying the bad-type message.
	 */
	private static String requireMeasureExpression(Measure measure) throws GenerationException
	{
		String expression = getMeasureExpression(measure);
		if (expression == null) {
			// The Measure must have a measureUniqueName.
			MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryDataBasedBadTypeForDataItem.txt");
			throw new GenerationException(mft);
		}
		return expression;
	}

	/**
	 * Returns the MDX text for a dimension, hierarchy, named set, calculated member, level or
	 * measure, unwrapping a DataItem first. An unlisted type gives "". A metadata failure gives
	 * null after logging.
	 */
	private static String getCoreExpression(ExpressionInterface expression, MetadataInterface metaI, String startingLevel) {
		StringBuffer coreExpression = new StringBuffer();
		try{
			if(expression instanceof DataItem) {
				expression = ((DataItem)expression).getExpression();
			}
			if(expression instanceof Dimension) {
			    String dimension = getDimensionExpression((Dimension)expression);
			    coreExpression.append(dimension);
			}
			else if(expression instanceof Hierarchy) {
			    String hierarchy = getHierarchyExpression((Hierarchy)expression, startingLevel, metaI);
			    coreExpression.append(hierarchy);
			}
			else if(expression instanceof NamedSet) {
			    NamedSet namedSet = (NamedSet) expression;
			    coreExpression.append(namedSet.getUniqueName());
			}
			else if(expression instanceof CalculatedMember) {
			    CalculatedMember calcMem = (CalculatedMember) expression;
			    coreExpression.append(calcMem.getUniqueName());
			}
			else if(expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
			    String level = getLevelExpression((com.ralnoro.iquery.metadata.physical.Level)expression);
			    coreExpression.append(level);
			}
			else if(expression instanceof Measure) {
			    String measure = getMeasureExpression((Measure)expression);
			    coreExpression.append(measure);
			}
			else if (expression instanceof ResourceAwareStringExpression){
				ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
				try {
					// For a RASE, the unique names of its resources are concatenated in order,
					// recursing into DataItems. The loop stops after the first measure.
					List resources = resourceExp.getResources (BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
					for (Iterator it = resources.iterator(); it.hasNext();) {
						BusinessModelResource bmaResource = (BusinessModelResource) it.next();
						if (bmaResource instanceof DataItem){
						    DataItem di = (DataItem)bmaResource;		
						    coreExpression.append(getCoreExpression(di, metaI, di.getStartingLevelName()));
						}else if (bmaResource instanceof Dimension ||
						bmaResource instanceof Hierarchy ||
							bmaResource instanceof NamedSet ||
							bmaResource instanceof CalculatedMember ||
							bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level ||
							bmaResource instanceof Measure ) {
									
							OlapItem item = (OlapItem) bmaResource;
							coreExpression.append(item.getUniqueName());
							if (bmaResource instanceof Measure){
								break;
							}
						}
					}
				}
				catch(MetadataException me) {
					if(_logger.isEnabledFor(ERROR_LEVEL)) {
						_logger.error(me.getLocalizedMessage(), me);
					}
					return null;
				}
			}
			return coreExpression.toString();
		}
		catch(MetadataUnresolvedException mdue) {
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(mdue.getLocalizedMessage(), mdue);
			}
		}
		catch(MetadataException me) {
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(me.getLocalizedMessage(), me);
			}
		}
		return null;
	}

	
	/**
	 * * Obtains the leftExpression and rightExpression of the BusinessQueryDataBasedFilter and 
	 * wraps the current expression in an MDX Filter built from them.
	 * 
	 * @param model			DataSelection the filter belongs to
	 * @param currentExpression MDX expression
	 * @param step			Filter inputs relevant to the current DataBasedFilter
	 * @param metaI			Metadata in the current model's cube
	 * 
	 * @return 	MDX structure for the DataBasedFilter
	 * 
	 * @throws GenerationException
	 */
	private static String  getDataBaseMDXExpression(DataSelection model, String currentExpression, BusinessQueryDataBasedFilter step, MetadataInterface metaI) throws GenerationException 
	{
                // The result has the form "Filter(cur,((n1, n2) > 100))". Both sides must be
                // non-empty, or a GenerationException is raised. Only the first right-hand value
                // is used.
                try {
                	        StringBuffer MDXExpression = new StringBuffer();
			
			List memberNames = step.getLeftExpression();
			List memberValues = step.getRightExpression();
			
			MessageFormatter mft;
			if (memberNames.isEmpty()) {
				mft = IQDataServicesResourceBundle.getMessageFormatter("DataBasedFilterNoLeft.txt");
				throw new GenerationException(mft);
			}
			if (memberValues.isEmpty()) {
				mft = IQDataServicesResourceBundle.getMessageFormatter("DataBasedFilterNoRight.txt");
				throw new GenerationException(mft);
			}
			MDXExpression.append("Filter(").append(currentExpression).append(",(");
			MDXExpression.append("(");
			
			Iterator nameIter = memberNames.iterator();
			while( nameIter.hasNext()) {
				ExpressionInterface e = (ExpressionInterface) nameIter.next();
				if (e instanceof StringExpression){
					StringExpression es = (StringExpression) e;
					MDXExpression.append(es.getText());
				}else{
					String daCore = buildExpression(e, metaI);
					if (daCore == null) {
						return currentExpression;
					} else {
						MDXExpression.append(daCore);
					} 
				}
				MDXExpression.append(", ");
			}

			// Removes the ", " after the last name. memberNames is non-empty here, so at least one
			// separator is present.
			MDXExpression.setLength(MDXExpression.length() - 2);
			MDXExpression.append(")");
			//Append Operator type
			
			MDXExpression.append(" ").append(step.getOperator().toString()).append(" ");
			
			ExpressionInterface value = (ExpressionInterface) (memberValues.get(0));
			// A string value that references a DataItem is replaced by that measure's expression
			// in parentheses. A string with no DataItem resources is written as typed.
			if (value instanceof StringExpression){
				
				StringExpression s = (StringExpression) value;
				String eo = s.getText();
				List  daList = value.getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);
				if (daList.size() > 0){
	  					DataItem da = (DataItem) daList.get(0);
	  					StructureOfDataItem st = da.getStructure();
	  					if (st == StructureOfDataItem.STRUCTURE_MEASURE) {
							String daCore = buildExpression(da, metaI);
							if (daCore == null) {
								return currentExpression;
							} else {
								MDXExpression.append("(").append(daCore).append(")");
							} 
						}
				}else{ //this a DATA option so string value				
					MDXExpression.append(eo);
				}
			}else if(value instanceof ConstantExpression) {
				
				MDXExpression.append(((ConstantExpression)value).getValue());
				
				
			} else {
				mft = IQDataServicesResourceBundle.getMessageFormatter("BusinessQueryDataBasedFilterBadLeftExpression.fmt.txt",
						value.getClass().getName());
				_logger.error(mft);
				throw new GenerationException(mft);
			}

			MDXExpression.append("))");
			return MDXExpression.toString();
                }
                catch (MetadataException ex) {
                	throw new GenerationException(ex);
               }
	}

	/**
	 * Runs a DRILLTHROUGH query against the model's cube, using the given unique member names
	 * in the WHERE clause.
	 * 
	 * @param olapDataSet	the cube (model) object
	 * @param uniqueIdentifiers      Unique names of the members to drill through on
	 * @return     			FlattenResultSet data in the formatted format
	 */
	@SASScope
	public static ResultSet getDetailData(OLAPDataSetInterface olapDataSet, String[] uniqueIdentifiers)
	{
		// Builds "DRILLTHROUGH SELECT FROM [Cube] WHERE (m1, m2)" from the names exactly as given.
		// A missing cube name or an empty array is rejected before any query is built.
		String cubeName = null;
		String query = null;
		StringBuilder queryBuilder = new StringBuilder();
		try {
			cubeName = OLAPUtilities.getCubeNameFromOLAPModel(olapDataSet);
			if((cubeName == null) || (uniqueIdentifiers.length == 0))
			{
				Object[] msgArgs = {"CubeName == " + cubeName, "UniqueIdentifier size == " + uniqueIdentifiers.length};
				ArrayMessageFormatter formatter = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
				if(_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(formatter.toString());
				} 
				throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailNullException.Message.txt"));
			}

			queryBuilder = new StringBuilder();
			if(uniqueIdentifiers.length > 0) {
				queryBuilder.append("DRILLTHROUGH SELECT FROM ").append("[" + cubeName + "]").append(" WHERE (");
				for(int i = 0; i < uniqueIdentifiers.length; i++) {
					queryBuilder.append(uniqueIdentifiers[i]);
					if(i < (uniqueIdentifiers.length - 1)) {
						queryBuilder.append(", ");
					}
				}
				queryBuilder.append(")");
			}
			// This overload always asks for formatted output.
			return getFlatResultSet(olapDataSet.getConnection(), queryBuilder.toString(), FORMAT_FORMATTED);
		}catch(OLAPException se) {
			_logger.error(se);
			query = queryBuilder.toString();
			MDXGenerationUtil.applyDebugStatement(query, ShowDetail.class);
			throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailException.Message.txt"), se);
		}catch(MetadataException se) {
			_logger.error(se);
			query = queryBuilder.toString();
			MDXGenerationUtil.applyDebugStatement(query, ShowDetail.class);
			throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailException.Message.txt"), se);
		}

	}

	/**
	 * Produces flattened result set data with the specified format and row parameters.
	 * 
	 * @param model  OLAPDataSetInterface model object
	 * @param tupleElementInterfaces Array of TupleElementInterface objects holding the tuples to be selected
	 * @param maxRows The maximum number of rows requested for the resultset
	 * @param firstRowSet The first row to be loaded in the resultset
	 * @return Flattened ResultSet data
	 */
	@SASScope
	public static ResultSet getDetailData(OLAPDataSetInterface model, TupleElementInterface[] tupleElementInterfaces, int maxRows, int firstRowSet)
	{
		return getDetailData(model, tupleElementInterfaces, FORMAT_FORMATTED, maxRows, firstRowSet);
	}
	
	/**
	 * Produces flattened result set data per drill-through query for model.
	 * 
	 * @param olapDataSet  OLAPDataSetInterface model object
	 * @param tupleElementInterfaces Array of TupleElementInterface objects holding the tuples to be selected
	 * @return Flattened ResultSet data
	 */
	public static ResultSet getDetailData(OLAPDataSetInterface olapDataSet, TupleElementInterface[] tupleElementInterfaces)
	{
		return getDetailData(olapDataSet, tupleElementInterfaces, FORMAT_FORMATTED, -1, -1);
	}
	
	/**
	 * Produces flattened result set data per format and drill-through query for model.
	 * 
	 * @param olapDataSet OLAPDataSetInterface model object
	 * @param tupleElementInterfaces Array of TupleElementInterface objects holding the tuples to be selected
	 * @param formatType The specified format of the resultset 
	 * @return Flattened ResultSet data
	 */
	public static ResultSet getDetailData(OLAPDataSetInterface olapDataSet, TupleElementInterface[] tupleElementInterfaces, int formatType)
	{
		return getDetailData(olapDataSet, tupleElementInterfaces, formatType, -1, -1);
	}
	
	/**
	 * Produces flattened result set data for model with the specified format and the row parameters.
	 * 
	 * @param olapDataSet OLAPDataSetInterface model object
	 * @param tupleElementInterfaces Array of TupleElementInterface objects holding the tuples to be selected
	 * @param formatType The specified format of the resultset 
	 * @param maxRows The maximum number of rows requested for the resultset
	 * @param firstRowSet The first row to be loaded in the resultset
	 * @return Flattened ResultSet data
	 */
	@SASScope
	public static ResultSet getDetailData(OLAPDataSetInterface olapDataSet, TupleElementInterface[] tupleElementInterfaces, int formatType, int maxRows, int firstRowSet)
	{
		String query = "";
		
		// Only format types 0 to 5 are accepted. Any other value raises
		// IQueryServicesIllegalArgumentException before a query is built.
		if(formatType ==  FORMAT_FORMATTED ||
			formatType == FORMAT_FORMATTEDNOEMPTY ||
			formatType == FORMAT_RAW ||
			formatType == FORMAT_RAWANDFORMATTED ||
			formatType == FORMAT_RAWANDFORMATTEDNOEMPTY ||
			formatType == FORMAT_RAWNOEMPTY)
		{
			try {
						
				query = getQuery(olapDataSet, tupleElementInterfaces, maxRows, firstRowSet);
				MDXGenerationUtil.applyDebugStatement(query, ShowDetail.class);
				Object connection = olapDataSet.getConnection();
				return getFlatResultSet(connection, query, formatType);
			} catch(OLAPException se) {
				_logger.error(query, se);
				throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailException.Message.txt"));
			}
		}
		else{
			throw new IQueryServicesIllegalArgumentException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailIllegalFormatArgument.Message.txt"));
		}
	}
	
	/**
	 * Builds up the dimension expression of the specified dimension. If there is a default 
	 * hierarchy defined for the dimension, that hierarchy will be used, otherwise defaults 
	 * to the first defined hierarchy in the dimension. If there are two or more levels in the 
	 * hierarchy, the first level is usually named 'All.xxx'. If so, the expression will 
	 * default to the second level name.
	 * 
	 * @param dimension The dimension to build the OLAP expression	
	 * @return String which represents the valid OLAP expression of dimension
	 */
    private static String getDimensionExpression(Dimension dimension) throws MetadataException
    {
    	// The default hierarchy is matched by unique name, ignoring case, or the first one is
    	// taken when no default is set. If a default is set but nothing matches, the loop ends on
    	// the last hierarchy. No hierarchy, or a hierarchy without levels, gives "".
    	StringBuilder buildExpression = new StringBuilder();
        String defaultHierarchyName = dimension.getDefaultHierarchy();
        List<Hierarchy> hierarchies = dimension.getHierarchies();
		Hierarchy hierarchy = null;
        for (Iterator iterator = hierarchies.iterator(); iterator.hasNext();) {
			hierarchy = (Hierarchy) iterator.next();
			String uniqueName = hierarchy.getHierarchyUniqueName();
			if ((defaultHierarchyName == null) || defaultHierarchyName.equalsIgnoreCase(uniqueName)) {
				// choose first hierarchy or default hierarchy
				break;
			}
		}
        if (hierarchy != null) {
        	List<com.ralnoro.iquery.metadata.physical.Level> levels = hierarchy.getLevels();
			if (levels.size() > 0) {
				com.ralnoro.iquery.metadata.physical.Level topLevel = levels.get(0);
				String levelName = topLevel.getLevelName();
				// A top level whose name starts with "All" (case-sensitive) is skipped when a
				// second level exists. The set is then the second level's members.
				if (levelName.startsWith("All") && (levels.size() > 1)) {
					topLevel = levels.get(1);
				}
				buildExpression.append(topLevel.getUniqueName()).append(".").append("MEMBERS");
			}
		}
        return buildExpression.toString();
    }
    
    /**
     * Retrieves the dimension name from a potential uniqueLevelName.
     * 
     * @return The dimension name 
     */    
    private static String getDimNameFromUniqueLevelName(String uniqueLevelName)
    {
        // Takes the part before the first '.' and drops its brackets, so "[Time].[Year]" gives
        // "Time". The name must contain a '.'; otherwise substring throws
        // StringIndexOutOfBoundsException.
        String key = uniqueLevelName.substring(0,uniqueLevelName.indexOf(".") );
        key = key.replace('[', ' ');
        key = key.replace(']', ' ');
        key = key.trim();
        return key;
    }

    /**
     *	Builds a flattenedResultSet from the connection and the query.
     * 
     * @param connection Connection of the model, an IMDXServer or an ISession
     * @param query Portion of the DrillThru statement related to the showDetail.
     * @param formatType The format of the resultset
     * @return ResultSet object for the retrieved showDetail query
     */
    private static FlattenResultSet getFlatResultSet(Object connection, String query, int formatType)
    {
    	// The connection must be an IMDXServer or an ISession. Anything else is logged and
    	// rejected.
    	FlattenResultSet flatResultSet = null;
        try {
        	if (connection instanceof IMDXServer) {
	            flatResultSet = new FlattenResultSet((IMDXServer)connection, null, formatType);
        	}
        	else if (connection instanceof ISession) {
	            flatResultSet = new FlattenResultSet((ISession)connection, null, formatType);
        	}
        	else {
            	_logger.error(query);
            	_logger.error(connection);
                throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailNoConnectionException.Message.txt"));
        	}
            	
        	flatResultSet.executeQuery(query);
            // The query text is stored on the result set when it did not keep it itself, so
            // callers can read it back.
            if(flatResultSet.getQueryStatement() == null)
            {
                flatResultSet.setQueryStatement(query);
            }
            return flatResultSet;
        }catch(SQLException e){
            _logger.error(query,e );
            throw new IQueryServicesIllegalStateException(e);
        }
    }


	/**
	 * Builds up the hierarchy string of the specified hierarchy.	
	 * 
	 * @param hierarchy The hierarchy to build the OLAP expression	
	 * @param startingLevelName The name of a level where data from the incoming table should be matched 
	 *	with the level of a dimension entity in the metadata.
	 * @param metaI	Cube metadata
	 * 	
	 * @return String which represents the valid OLAP expression of the Hierarchy
	 */
    private static String getHierarchyExpression(Hierarchy hierarchy, String startingLevelName, MetadataInterface metaI) throws MetadataException
    {

    	StringBuilder buildExpression = new StringBuilder();

    	// The instance from getInstance is given this cube's metadata before each lookup, and it
    	// keeps that setting after the call.
    	OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
    	olapServerUtil.setMetadataInterace(metaI);
 		String hierName = null;
		 		
 		hierName = olapServerUtil.getHierarchyExpression (hierarchy, startingLevelName);
 		
		 // A missing hierarchy expression becomes a MetadataException, which callers report as a
		 // failed show detail.
		 if (hierName ==  null){
			 if(_bqOLAPLogger.isEnabledFor(ERROR_LEVEL)){
                _logger.error(hierarchy.toString());
            }
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("BusinessqueryOLAPNullHier.txt"));

		 }else {
		 	
        	buildExpression.append(hierName).append(".").append("MEMBERS");
        }
       
        return buildExpression.toString();
    }
	
	/**
	 * return the level expression for the specified level.
	 * 
	 * @param level The level to build the OLAP expression
	 * 
	 * @return String which represents the valid OLAP expression of the Level
	 */
    private static String getLevelExpression(com.ralnoro.iquery.metadata.physical.Level level) throws MetadataException
    {
    	StringBuilder buildExpression = new StringBuilder();
        buildExpression.append(level.getLevelUniqueName()).append(".").append("MEMBERS");
        return buildExpression.toString();
    }
 
	/**
	 * Append the measure expression for the specified measure.
	 *      
	 * @param Measure to get the OLAP measure expression for
	 * 
	 * @return String which represents the OLAP expression of the Measure
	 */
    private static String getMeasureExpression(Measure measure)
    {
    	// Returns null when the unique name cannot be read. Callers that check for null report a
    	// bad type.
    	String measureName = null;
        try {

        	measureName = measure.getUniqueName();
        } catch(MetadataException e) {
            if(_logger.isEnabledFor(ERROR_LEVEL)) {
                _logger.error(e.getLocalizedMessage(), e);
                _logger.error(IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationMeasureLevelNameException.txt"));
            }
            return null;
        }
        return measureName;
    }
	
	/**For each tuple get total members and its stack element to add in element map.
	 * 
	 * @param selectedTuples	Each tuple is an axis qualifier (slice) TupleElementInterface
	 * @param totalMembers - LinkedHashMap<String, ArrayList<String>> total members in tuples
	 * @return  Map of all the tuples with its total member combinations
	 */
    private static LinkedHashMap<String, ArrayList<String>> getSubtotalElements(TupleElementInterface[] selectedTuples, LinkedHashMap<String, ArrayList<String>> totalMembers) throws OLAPException{
		// For each subtotal element below the top level, this collects the members the subtotal
		// row covers. It finds the subtotal's member name in the axis tuple at the element's
		// maximum coordinate. It then walks backward along the axis while tuples still carry that
		// name at the same position, taking the innermost element's name from each non-subtotal
		// tuple of the same dimension. The walk stops at the first different name, so only the
		// contiguous block before the subtotal is used. A non-empty result replaces any entry for
		// that dimension.
		for(int aSingleTupleIndex = 0; aSingleTupleIndex < selectedTuples.length;aSingleTupleIndex++){	
			if((selectedTuples[aSingleTupleIndex].getType() == TupleElementType.SUBTOTAL)&&
					(selectedTuples[aSingleTupleIndex].getLevelDepth() > 0)&& !selectedTuples[aSingleTupleIndex].isContextual()){
				
				String dimName = getDimNameFromUniqueLevelName(selectedTuples[aSingleTupleIndex].getUniqueLevelName());
				TupleInterface singleTupleFromSelection = selectedTuples[aSingleTupleIndex].getTuple();
				int tupleDepthIndex = singleTupleFromSelection.getTupleDepth()-1;
				TupleInterface[] allMemberElementsOnAxisForTuple =  singleTupleFromSelection.getAxis().getTuples(-12, -18);
				int lastIndex = selectedTuples[aSingleTupleIndex].getTupleElementIndex();
				int maxCoord = selectedTuples[aSingleTupleIndex].getMaximumCoordinate();
				
				TupleElementInterface[] elems = singleTupleFromSelection.getElement(tupleDepthIndex).getTuple().getElements(0, -1);
				if (elems.length > 1){// if tuple has more than one element
					String subTotalElement = elems[lastIndex].getName();

					if (allMemberElementsOnAxisForTuple.length > 1){// if axis has more than one tuple
						ArrayList<String> insideMembers = new ArrayList<String>();
										
						TupleElementInterface[] maxCoordTupleElements = allMemberElementsOnAxisForTuple[maxCoord].getElements(0, -1);
						// If the subtotal name is not found in that tuple, position 0 is used.
						int subTotalElementIndex = 0;						
						for (int a = 0; a < maxCoordTupleElements.length; a++){
							if(maxCoordTupleElements[a].getName().equalsIgnoreCase(subTotalElement)){
								subTotalElementIndex = a;
								break;
							}
						}
						
						
						for (int b = maxCoord; b >= 0; b--){
							// Tuples too short to have the position are passed over without ending
							// the walk.
							if(allMemberElementsOnAxisForTuple[b].getTupleDepth() > subTotalElementIndex){
								String singleTupleElementName = allMemberElementsOnAxisForTuple[b].getElement(subTotalElementIndex).getName();
								if(singleTupleElementName.equalsIgnoreCase(subTotalElement)){
									//here inside tuple and its elements
									TupleElementInterface insideElements = allMemberElementsOnAxisForTuple[b].getElement(allMemberElementsOnAxisForTuple[b].getTupleDepth()-1);
									if(insideElements.getType() != TupleElementType.SUBTOTAL){
										String dimNameFromTuple = getDimNameFromUniqueLevelName(insideElements.getUniqueLevelName());
										if(dimNameFromTuple.equals(dimName)){
											insideMembers.add(insideElements.getName());
										}
									}
								}
								else{
									break;
								}
							}
						}
						if(!insideMembers.isEmpty()){
							totalMembers.put(dimName, insideMembers);
						}
					}					
				}
			}
		}
		return totalMembers;
	}
	
	
	/**For each tuple get total members.
	 * 
	 * @param axes	Axes of the model (not used)
	 * @param tupleSelected	Each tuple is an axis qualifier (slice) TupleElementInterface
	 * @return  Map of all the tuples with its total member combinations
	 */
	private static LinkedHashMap<String, ArrayList<String>> getTotalMembersInTuples(AxisInterface[] axes, TupleElementInterface[] tupleSelected){
		// Maps each dimension name (brackets stripped) to the distinct names of total and subtotal
		// elements below the top level in the selected element's dimension. Only selected elements
		// that are themselves totals or subtotals, not contextual, and not on axis number -1 are
		// looked at. An OLAPException ends the scan and returns what was collected so far. The
		// axes argument is not read.
		LinkedHashMap<String, ArrayList<String>> totalTupleMembers = new LinkedHashMap<String, ArrayList<String>>();
		try{
			for (int indexOfTupleSelected = 0; indexOfTupleSelected < tupleSelected.length; indexOfTupleSelected++){
				String uniqueLevelName = tupleSelected[indexOfTupleSelected].getUniqueLevelName();
				String dimNameFromUniqueLevel = getDimNameFromUniqueLevelName(uniqueLevelName);				
				TupleInterface singleTuple = tupleSelected[indexOfTupleSelected].getTuple();		
				if(singleTuple.getAxis().getAxisNumber() != -1 && !tupleSelected[indexOfTupleSelected].isContextual() &&
						(tupleSelected[indexOfTupleSelected].getType() == TupleElementType.TOTAL||
								tupleSelected[indexOfTupleSelected].getType() == TupleElementType.SUBTOTAL)){
					TupleElementInterface[] elementsOfSingleTuple = singleTuple.getElements(0, -1);
					for(int indexOfElements = 0; indexOfElements < elementsOfSingleTuple.length; indexOfElements++){
						String uniqueLevelNameEI = elementsOfSingleTuple[indexOfElements].getUniqueLevelName();						
						String dimNameFromTupleElement = getDimNameFromUniqueLevelName(uniqueLevelNameEI);
						if(dimNameFromUniqueLevel.equalsIgnoreCase(dimNameFromTupleElement) && !elementsOfSingleTuple[indexOfElements].isContextual() && (elementsOfSingleTuple[indexOfElements].getLevelDepth() > 0) &&
								(elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.TOTAL||
										elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.SUBTOTAL)){															
							ArrayList<String> membersOfTotalDimension = totalTupleMembers.get(dimNameFromTupleElement);
							if(membersOfTotalDimension == null){
								membersOfTotalDimension = new ArrayList<String>();
							}
							String subTotalNAme = elementsOfSingleTuple[indexOfElements].getName();
							if(!membersOfTotalDimension.contains(subTotalNAme)){
								membersOfTotalDimension.add(subTotalNAme);
								totalTupleMembers.put(dimNameFromTupleElement, membersOfTotalDimension);
							}
						}
					}
				}
			}
		} catch(OLAPException e) {
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
		}	
		return totalTupleMembers;
	}
    
     /**
      * Assembles the MDX query for the showDetail request, utilizing the model passed,
      * the full compliment of tuple indices, and the maximum tuple index needed to query
      * a selected table cell.
      * 
      * @param olapDataSet 	OLAPDataSetInterface the cube metadata
      * @param selectedTupleElements  Tuple elements of the selected table cell
      * @param maxRows The maximum number of rows requested for the resultset
      * @param firstRowSet The first row to be loaded in the resultset
      * @return String represents the MDX statement
      */
	private static String getQuery(OLAPDataSetInterface olapDataSet, TupleElementInterface[] selectedTupleElements, int maxRows, int firstRowSet)
	{
		
		// The query has the form "DRILLTHROUGH MAXROWS 100 FIRSTROWSET 1 SELECT CROSSJOIN({a},{b})
		// ON COLUMNS FROM [Cube] WHERE ([m])". The WHERE part is optional.
		StringBuilder query = new StringBuilder();		
		String cubeName;
		try {
			cubeName = OLAPUtilities.getCubeNameFromOLAPModel(olapDataSet);
			if (cubeName == null){
				if(_logger.isEnabledFor(ERROR_LEVEL)) {
					_logger.error(query.toString());
				}
				throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailNullException.Message.txt"));
			}
			BusinessQuery businessQuery = null;
			if(olapDataSet instanceof BusinessQueryProviderInterface) {
				businessQuery = ((BusinessQueryProviderInterface)olapDataSet).getBusinessQuery();
			}
			else{
				MDXGenerationUtil.applyDebugStatement(olapDataSet.toString(), ShowDetail.class);
				throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailBadModelException.Message.txt"));
			}
			MetadataInterface olapMeta = olapDataSet.getDatabaseMetadata();
			AxisInterface[] axes = OLAPUtilities.getAxisDefinition(olapDataSet);
			if(axes == null){
				throw new IQueryServicesIllegalStateException("Axes is null for " + cubeName);
			}
			
			// Totals below the top level are collected first. Subtotal blocks then overwrite the
			// entry for their dimension, since put replaces by dimension name.
			LinkedHashMap<String, ArrayList<String>> totalTupleMembers = getTotalMembersInTuples(axes, selectedTupleElements);
			totalTupleMembers = getSubtotalElements(selectedTupleElements,totalTupleMembers);
			
			TupleElementInterface[] tupleElementForAllAxis = OLAPUtilities.getTupleElements(axes, selectedTupleElements, cubeName, olapMeta, businessQuery);
			
			//First try with the total members below the top level
			LinkedHashMap<String, ArrayList<String>> elementMap = getMemberElementMap(olapDataSet, olapMeta,tupleElementForAllAxis, businessQuery, cubeName, totalTupleMembers, selectedTupleElements);
			//If elementMap length is 0 then call again with allTotalTuples
			if (elementMap.size() == 0){
				// No member survived, so the map is rebuilt with top-level totals included. If it
				// is still empty, the request fails.
				LinkedHashMap<String, ArrayList<String>> totalAllTupleMembers = getAllTotalMembersInTuples(axes, selectedTupleElements);
				elementMap = getMemberElementMap(olapDataSet, olapMeta,tupleElementForAllAxis, businessQuery, cubeName, totalAllTupleMembers, selectedTupleElements);
				if(elementMap.size() == 0){
					throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailNullException.Message.txt"));
				}
			}
			
			// Both switches are read from system properties on every call and default to true. Any
			// value other than "true" (any case) turns them off.
			boolean isUseNonNestedCJ = Boolean.valueOf(
                    System.getProperty("SASQueryServices.useNonNestedCrossJoin", "true"));

			boolean isMeasureInDrillThru = Boolean.valueOf(
                    System.getProperty("SASQueryServices.measureInDrillThru", "true"));
			
			String crossJoinString = ""; 
	
			if(isUseNonNestedCJ) {
				crossJoinString = buildNonNestedCrossJoin(elementMap);
			} else {
				crossJoinString = buildNestedCrossJoin(elementMap);
			}
			query.append(crossJoinString);
			
		
			StringBuilder lastQuery = new StringBuilder();
			// The MAXROWS/FIRSTROWSET clause is written only when both values are positive. The
			// overloads without row arguments pass -1, -1 to omit it.
			if (maxRows > 0 && firstRowSet > 0){
				// applyAxisFilter may wrap the crossjoin in a Filter or a Top/Bottom call. It only
				// reads the builder and never changes it.
				lastQuery.append("DRILLTHROUGH MAXROWS ").append(maxRows).append(" FIRSTROWSET ").append(firstRowSet).append(" SELECT ").append(applyAxisFilter(selectedTupleElements,businessQuery, query, olapMeta)).append(" ON COLUMNS FROM [" + cubeName + "]");
			}else {
				lastQuery.append("DRILLTHROUGH SELECT ").append(applyAxisFilter(selectedTupleElements,businessQuery, query, olapMeta)).append(" ON COLUMNS FROM [" + cubeName + "]");
			}
			// Only the first MEASURE element of the selection is used, and only the first result
			// item whose label equals that element's label (case-sensitive). If that item's
			// expression is not a Measure, or its name cannot be read, no WHERE clause is added.
			if(isMeasureInDrillThru){
				//Adding this to the WHERE clause.. by adding measureUniqueName there.
				for(int i = 0; i < selectedTupleElements.length; i ++){
					if(selectedTupleElements[i].getType() == TupleElementType.MEASURE){

						String tupleName = selectedTupleElements[i].getLabel();
						String measureUniqueName = "";
					
						//Get List of result items.
						List<DataItem> resultItems = businessQuery.getResultItems();

						//Loop into those and verify if tupleName exist at least one result item.
						for(DataItem dataItem: resultItems){
							if(!dataItem.getLabel().equals(tupleName)){
								continue;
							}
						//Once result item exist.. grab measure unique name, from above-mentioned dataItem.
							//to fill measureUniqueName
							ExpressionInterface expression = dataItem.getExpression();
							if(expression instanceof Measure){
								Measure measure = (Measure)expression;
								try{
									measureUniqueName = measure.getMeasureUniqueName();
								}catch(MetadataException e){
									if(_logger.isEnabledFor(Level.ERROR)) {
										_logger.error(e.getLocalizedMessage() + ":" + measureUniqueName, e);
									}
								}
							}
							break; //Once we find the data result item, that's what we complete the search.
						}
												
						if(!measureUniqueName.isEmpty()){
							//We have a measure unique name, we can add it to the WHERE clause
							//And don't forget: 1 and just one instance.
							lastQuery.append(" WHERE (" + measureUniqueName + ")"); //Cross join + where.
						}
						break;//Once we find MEASURE tuple type, we can stop looking
					}
					
				}
			}
			
			
			if (_logger.isDebugEnabled()) {
				_logger.debug("query===" + lastQuery);
			}

			return lastQuery.toString();
		} catch(OLAPException se) {
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(query.toString());
				_logger.error(se.getLocalizedMessage(), se);
			}
			throw new IQueryServicesIllegalStateException(se.getLocalizedMessage());
		} catch(MetadataException se) {
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(query.toString());
				_logger.error(se.getLocalizedMessage(), se);
			}
			throw new IQueryServicesIllegalStateException(se.getLocalizedMessage());
		}
	}
	
	    
    /**
     * Builds one flat CROSSJOIN over all dimensions, in map order. For {A:[a, b], B:[c]} the
     * result is "CROSSJOIN({a, b},{c})". Adding C:[d] gives "CROSSJOIN({a, b},{c},{d},3)", with
     * the number of dimensions passed as the last argument. A single dimension yields just "{a,
     * b}", and an empty map yields "". Empty strings in a list are skipped.
     */
    private static String buildNonNestedCrossJoin(LinkedHashMap<String, ArrayList<String>> elementMap) {
		int numberOfDimensions = elementMap.size();
		StringBuilder temporaryQueryString = new StringBuilder();
	
		
		if(numberOfDimensions > 1) {
			temporaryQueryString.append("CROSSJOIN(");
		} 
		for (String dimensionName : elementMap.keySet()) {
			ArrayList<String> elementList = elementMap.get(dimensionName);
			temporaryQueryString.append("{");
			int count = 0;
			for(int i=0; i<elementList.size(); i++) {
				String elementString = elementList.get(i);
				if(elementString.length() > 0) {
					temporaryQueryString.append(elementString).append(", ");
					count++;
				}	
			}
			if(count > 0) {
				temporaryQueryString.setLength(temporaryQueryString.length() - 2);
				temporaryQueryString.append("}");
				if(numberOfDimensions > 1) {
					temporaryQueryString.append(",");
				}
			}	
		}

		// With more than two dimensions, the comma after the last set is kept so the count can
		// follow it.
		if(numberOfDimensions > 2) {
			temporaryQueryString.append(numberOfDimensions);
			temporaryQueryString.append(")");
		} else if (numberOfDimensions == 2) {
			// With exactly two dimensions, the comma after the second set is cut off before the
			// call is closed.
			int lastCommaIndex = temporaryQueryString.lastIndexOf(",");
			temporaryQueryString.setLength(lastCommaIndex);
			temporaryQueryString.append(")");
		}
		return temporaryQueryString.toString();
    }
    
    /**
     * Builds right-nested two-argument CROSSJOINs in map order. For {A:[a], B:[b], C:[c]} the
     * result is "CROSSJOIN({a},CROSSJOIN({b},{c}))". Every dimension except the last opens a
     * CROSSJOIN, and a single dimension yields "{a}".
     */
    private static String buildNestedCrossJoin(LinkedHashMap<String, ArrayList<String>> elementMap) {
		int countOfCrossjoins = 0;
		int numberOfDimensions = elementMap.size();
		StringBuilder temporaryQueryString = new StringBuilder();
		for (String dimensionName : elementMap.keySet()) {
			ArrayList<String> elementList = elementMap.get(dimensionName);
			if(numberOfDimensions >= 2 && elementList.size() > 0) {
				temporaryQueryString.append("CROSSJOIN(").append("{");
				countOfCrossjoins++;
			} else if(numberOfDimensions < 2) {
				temporaryQueryString.append("{");
			}
			int count = 0;
			// Decremented before the members are written, so the last dimension gets no trailing
			// comma.
			numberOfDimensions--;
			for(int i=0; i<elementList.size(); i++) {
				String elementString = elementList.get(i);
				if(elementString.length() > 0) {
					temporaryQueryString.append(elementString).append(", ");
					count++;
				}	
			}
			if(count > 0 ) {
				temporaryQueryString.setLength(temporaryQueryString.length() - 2);
				temporaryQueryString.append("}");
				if(numberOfDimensions > 0) {
					temporaryQueryString.append(",");
				}
			}	
		}
		// One closing parenthesis per CROSSJOIN actually opened. A dimension with an empty list
		// opens none, so the parentheses stay balanced.
		for(int i=0; i<countOfCrossjoins; i++ ) {
			temporaryQueryString.append(")");
		}
		return temporaryQueryString.toString();
    }
    
	
	/**
	 * Wraps the current expression in a Top/Bottom Count/Percent/Sum call built from
	 * the rank order, rank type, value and rank qualifiers of the BusinessQueryRankFilter.
	 * 
	 * @param currentExpression
	 *            Mdx expression to be ranked
	 * @param step
	 *            Filter inputs relevant to the current RankFilter
	 * @param metaI
	 *            Cube metadata
	 * @param tupleElements
	 *            Tuple elements of the selected table cell
	 * @return Mdx expression containing complete rank type, or currentExpression
	 *            if the rank filter is not supported.
	 */
	private static String getRankMDXExpression(
			String currentExpression, BusinessQueryRankFilter step,
			MetadataInterface metaI, TupleElementInterface[] tupleElements) {
		final String includeTiesNotCompatibleWithType = "RankFilterIncludeTiesError.txt";
		final String rankOrderNotSupported = "RankFilterRankOrderError.txt";
		final String rankTypeNotSupported = "RankFilterRankTypeError.txt";

		String includeTiesError = IQDataServicesResourceBundle
				.getStringResource(includeTiesNotCompatibleWithType);
		String rankOrderError = IQDataServicesResourceBundle
				.getStringResource(rankOrderNotSupported);
		String rankTypeError = IQDataServicesResourceBundle
				.getStringResource(rankTypeNotSupported);

		// include ties is valid only with a rank type of count
		if (step.isIncludeTies() && !step.getRankType().equalsIgnoreCase("Count") ) {
			_logger.error(includeTiesError);
			return currentExpression;
		}
		
		// MDXExpression
		StringBuffer MDXExpression = new StringBuffer();
		// RankOrder
		if (step.getRankOrder().equals("Top")) {
			MDXExpression.append("Top");
		} else if (step.getRankOrder().equals("Bottom")) {
			MDXExpression.append("Bottom");
		} else {
			_logger.error(rankOrderError);
			return currentExpression;
		}
		// RankType
		if (step.getRankType().equals("Count")) {
			MDXExpression.append("Count(");
		} else if (step.getRankType().equals("Percent")) {
			MDXExpression.append("Percent(");
		} else if (step.getRankType().equals("Sum")) {
			MDXExpression.append("Sum(");
		} else {
			_logger.error(rankTypeError);
			return currentExpression;
		}
		MDXExpression.append("{").append(currentExpression).append("}").append(
				", ");
		// Rank Names

		ArrayList<String> byNames = null;
		// A qualifier whose text or expression cannot be built is dropped. When none remain, or
		// the list is null, the value is the last argument before any TRUE.
		List byRankQualifier = step.getRankQualifiers();
		if (byRankQualifier != null) {
			byNames = new ArrayList<String>();
			for (int i = 0; i < byRankQualifier.size(); i++) {
				Object obj = byRankQualifier.get(i);
				if (obj instanceof StringExpression) {
					StringExpression s = (StringExpression) obj;
					String ss = null;
					try {
						ss = s.getText();
					} catch (MetadataException e) {
					}
					if (ss != null) {
						byNames.add(ss);
					}
				} else if (obj instanceof ExpressionInterface){
					ExpressionInterface da = (ExpressionInterface) obj;
					String daCore = null;
				
					try {
						daCore = buildExpression(da, metaI);
					} catch (GenerationException e) {
						if (_logger.isEnabledFor(ERROR_LEVEL)) {
							_logger.error(e.getLocalizedMessage(), e);
						}
					} 
					if (daCore != null) {
						byNames.add(daCore);
					}
				}
			}
		}
		// value
		MDXExpression.append(step.getValue());
		if (byNames == null) {
            // RankCondition:
            if(step.isIncludeTies()) {
                   MDXExpression.append(", TRUE");
            }
            MDXExpression.append(")");
			return MDXExpression.toString();
		} else if (byNames.size() == 1) {
			String RankName = byNames.get(0);
			if (RankName != null) {
				MDXExpression.append(", ").append(RankName);
			}
		} else {
			// validate each by named expression.
			// if after validation there is more than one by name, add parens.
			StringBuffer RankNameBuf = new StringBuffer();
			int numOfRankNames = 0;
			for (int i = 0; i < byNames.size(); i++) {
				if (i == 0) {
					MDXExpression.append(", ");
				}
				String rankName = byNames.get(i);
				if (rankName == null) {
					i = byNames.size();
				} else {
					if (i > 0) {
						RankNameBuf.append(", ");
					}
					RankNameBuf.append(byNames.get(i));
					numOfRankNames++;
				}
			}
			// The by-names are wrapped in parentheses only when more than one is written.
			if (numOfRankNames > 1) {
				MDXExpression.append("(");
 			}
			MDXExpression.append(RankNameBuf.toString());
			if (numOfRankNames > 1) {
				MDXExpression.append(")");
			}
		}
		// RankCondition:
        if(step.isIncludeTies()) {
               MDXExpression.append(", TRUE");
        }
		MDXExpression.append(")");
		return MDXExpression.toString();
	}
	/**
	 * True when any entry, or the expression of a DataItem entry, is a TimeExpressionMeasure or a
	 * RASE. Such filters are not translated to MDX.
	 */
	private static boolean hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(List listOfMeasures)
	{
		boolean returnValue = false;
		Iterator itr = listOfMeasures.iterator();
		while(itr.hasNext())
		{
			Object object = itr.next();
			if(object instanceof TimeExpressionMeasure || 
					object instanceof ResourceAwareStringExpression)
			{
				returnValue = true;
				break;
			}
			if (object instanceof DataItem){
				DataItem di = (DataItem) object;
				ExpressionInterface e = di.getExpression();
				if (e instanceof TimeExpressionMeasure ||
						e instanceof ResourceAwareStringExpression){
					returnValue = true;
					break;	
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * True when the first and last selected elements are totals. It is also true when the first is
	 * a total and the last is a subtotal whose own tuple starts with a total and ends with a total
	 * or subtotal. The array must be non-empty. An OLAPException gives false.
	 */
	private static boolean isGrandTotalSelected(TupleElementInterface[] tupleElems)
	{
		boolean returnValue = false;
		try {
			TupleElementType firstType = tupleElems[0].getType();
			TupleElementType lastType = tupleElems[tupleElems.length - 1].getType();
			if(firstType == TupleElementType.TOTAL && 
					lastType == TupleElementType.TOTAL)
			{
				returnValue = true;
			}
			else if(firstType == TupleElementType.TOTAL &&
					lastType == TupleElementType.SUBTOTAL)
			{
				TupleInterface tuplesOnLastTupleElement = tupleElems[tupleElems.length - 1].getTuple();
				TupleElementInterface[] tuplesInStackOnLast = tuplesOnLastTupleElement.getElements(0, -1);
				TupleElementType firstTypeLastTuple = tuplesInStackOnLast[0].getType();
				TupleElementType lastTypeLastTuple = tuplesInStackOnLast[tuplesInStackOnLast.length - 1].getType();
				if((firstTypeLastTuple == TupleElementType.TOTAL) && 
						(lastTypeLastTuple == TupleElementType.SUBTOTAL ||
								lastTypeLastTuple == TupleElementType.TOTAL))
				{
					returnValue = true;
				}
			}
		} catch (OLAPException e) {
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
		} 

		return returnValue;
	}
	
	/**
	 * On when the property value starts with Y or T in any case, e.g. "yes" or "True". Unset or
	 * any other value means off.
	 */
	private static boolean isShowDetailAlwaysOnTotalCell(String showDetailAlwaysOnTotalCell){
		boolean returnValue = false;
		String value = System.getProperty(showDetailAlwaysOnTotalCell);
		if(value != null){
						
			if(value.toUpperCase().startsWith("Y")||value.toUpperCase().startsWith("T")){
				returnValue = true;
			}
		}
		return returnValue;
	}
	
	/**
	 * Same rule as isShowDetailAlwaysOnTotalCell: a value starting with Y or T, in any case, turns
	 * it on.
	 */
	private static boolean isShowDetailSelectiveOnTotalCell(String showDetailSelectiveOnTotalCell){
		boolean returnValue = false;
		String value = System.getProperty(showDetailSelectiveOnTotalCell);
		if(value != null){
			if(value.toUpperCase().startsWith("Y")|| value.toUpperCase().startsWith("T")){
				returnValue = true;
			}
		}
		return returnValue;
	}
	
	
	/**
	 * Without a business query the result is false, and non-total cells are always valid. For
	 * total cells, the always property allows show detail. The selective property alone allows it
	 * only when rows and columns have no steps. With neither property set, it is not allowed.
	 */
	@SASScope
	public static boolean isShowDetailValid(OLAPDataSetInterface olapDataSet, TupleElementInterface[] tupleElements){
		boolean returnValue = true;
		BusinessQuery businessQuery = null;
		if(olapDataSet instanceof BusinessQueryProviderInterface){
			businessQuery = ((BusinessQueryProviderInterface)olapDataSet).getBusinessQuery();
			
			if (businessQuery == null){
				_logger.error("This is not a businessQuery. ", new Throwable());
			}
		}
		if (businessQuery == null) returnValue = false;
		else if(isTotalSelected(tupleElements, businessQuery)){
			
			//A total or subtotal has been selected
			Iterator rowIt = businessQuery.getSteps(Role.ROW).iterator();
			Iterator colIt = businessQuery.getSteps(Role.COLUMN).iterator();
			if(isShowDetailSelectiveOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_SELECTIVE_ON_TOTAL_CELL) && !isShowDetailAlwaysOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_ALWAYS_ON_TOTAL_CELL) && (rowIt.hasNext()||colIt.hasNext())){
				//SelectiveMode & tuple has any axisfilter!
				returnValue = false;
			}
			else if(isShowDetailAlwaysOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_ALWAYS_ON_TOTAL_CELL) || isShowDetailSelectiveOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_SELECTIVE_ON_TOTAL_CELL)){
				//AlwaysMode or (SelectiveMode && tuple does not have any axisfilter)
				returnValue = true;
			}
			else{
				returnValue = false;
			}
		}
		return returnValue;
	}
	
	/**
	 * Determines if any of the TupleElementInterfaces represent a TOTAL or SUBTOTAL.
	 * 
	 * @param tupleElems An array of TupleElementInterface
	 * @param model Cube metadata
	 * @return boolean Returns true if the tuple is visual value totals and at least one tuple element holds a 
	 * TOTAL or SUBTOTAL type, otherwise returns false.
	 */ 
	private static boolean isTotalSelected(TupleElementInterface[] tupleElems, BusinessQuery model)
	{
		boolean returnValue = false;
		// In any total mode other than visual values this returns false, even for total cells.
		// Axis filters are then skipped, and isShowDetailValid allows the cell.
		if(model.getTotalMode().equals(BusinessQueryTotalModeType.VISUAL_VALUES)){
			for(int index = 0; index < tupleElems.length; index++){
				try {
					TupleElementType type = tupleElems[index].getType();
					if(type == TupleElementType.TOTAL || type == TupleElementType.SUBTOTAL)
					{
						returnValue = true;
						break;
					}
				} catch (OLAPException e) {
					// An element whose type cannot be read is skipped, and the scan continues.
					if(_logger.isEnabledFor(ERROR_LEVEL)) {
						_logger.error(e.getLocalizedMessage(), e);
					}
				} 
			}

		}
		return returnValue;
	}

	
	/**For each tuple get total members.
	 * 
	 * @param axes	Axes of the model (not used)
	 * @param tupleSelected	Each tuple is an axis qualifier (slice) TupleElementInterface
	 * @return  Map of all the tuples with its total member combinations
	 */
	private static LinkedHashMap<String, ArrayList<String>> getAllTotalMembersInTuples(AxisInterface[] axes, TupleElementInterface[] tupleSelected){
		// Same as getTotalMembersInTuples, except that totals at every level depth count,
		// including the top level. getQuery uses this only when the first map leads to no members
		// at all.
		LinkedHashMap<String, ArrayList<String>> totalTupleMembers = new LinkedHashMap<String, ArrayList<String>>();
		try{
			for (int indexOfTupleSelected = 0; indexOfTupleSelected < tupleSelected.length; indexOfTupleSelected++){
				String uniqueLevelName = tupleSelected[indexOfTupleSelected].getUniqueLevelName();
				String dimNameFromUniqueLevel = getDimNameFromUniqueLevelName(uniqueLevelName);
				
				TupleInterface singleTuple = tupleSelected[indexOfTupleSelected].getTuple();		
				if(singleTuple.getAxis().getAxisNumber() != -1 && !tupleSelected[indexOfTupleSelected].isContextual() &&
						(tupleSelected[indexOfTupleSelected].getType() == TupleElementType.TOTAL||
								tupleSelected[indexOfTupleSelected].getType() == TupleElementType.SUBTOTAL)){
					TupleElementInterface[] elementsOfSingleTuple = singleTuple.getElements(0, -1);
					for(int indexOfElements = 0; indexOfElements < elementsOfSingleTuple.length; indexOfElements++){
						String uniqueLevelNameEI = elementsOfSingleTuple[indexOfElements].getUniqueLevelName();
						String dimNameFromTupleElement = getDimNameFromUniqueLevelName(uniqueLevelNameEI);
						if(dimNameFromUniqueLevel.equalsIgnoreCase(dimNameFromTupleElement) && !elementsOfSingleTuple[indexOfElements].isContextual() &&
								(elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.TOTAL||
										elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.SUBTOTAL)){															
							ArrayList<String> membersOfTotalDimension = totalTupleMembers.get(dimNameFromTupleElement);
							if(membersOfTotalDimension == null){
								membersOfTotalDimension = new ArrayList<String>();
							}
							String subTotalNAme = elementsOfSingleTuple[indexOfElements].getName();
							if(!membersOfTotalDimension.contains(subTotalNAme)){
								membersOfTotalDimension.add(subTotalNAme);
								totalTupleMembers.put(dimNameFromTupleElement, membersOfTotalDimension);
							}
						}
					}
				}
			}
		} catch(OLAPException e) {
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(e.getLocalizedMessage(), e);
			}
		}		
		return totalTupleMembers;
	}


	
	/**For selected slice and its stack get the list of members as required for mdx generation
	 * @param olapDataSet The cube model - contains all the metadata
	 * @param olapMeta Metadata 
	 * @param tupleElementsForAllAxis tupleElements of all axes combination
	 * @param businessQuery Contains all the BusinessQuery related data
	 * @param cubeName Cube Name
	 * @param totalTupleMembers Contains list of total members in the selected tuple and its stack elements
	 * @param selectedTupleElements - TupleElement for the entire stack of combination selected
	 * @return Map of dimension names to their members
	 */
	private static LinkedHashMap<String, ArrayList<String>> getMemberElementMap(OLAPDataSetInterface olapDataSet, 
			MetadataInterface olapMeta, TupleElementInterface[] tupleElementsForAllAxis, 
			BusinessQuery businessQuery, String cubeName, 
			LinkedHashMap<String, ArrayList<String>> totalTupleMembers, TupleElementInterface[] selectedTupleElements){
		
		// Returns dimension name -> list of MDX member or set strings, in the order the dimensions
		// are first met on the axes. The first pass reads the result items into maps keyed by the
		// bracketed dimension name. The second pass walks the tuple elements and chooses what each
		// dimension contributes.
		LinkedHashMap<String, ArrayList<String>> elementMap = new LinkedHashMap<String, ArrayList<String>>(5);
		ArrayList<String> hiddenDataItems = new ArrayList<String>();
		try{
			HashMap<String, String> possibleListOfFilterConditions = new HashMap<String, String>();
			HashMap<String, String> listOfDataLocators = new HashMap<String, String>();
			HashMap<String, String> listOfRASEValues = new HashMap<String, String>();
			ArrayList<String> dimensionsSelected = new ArrayList<String>();

			/*
			 * Get applied filter in dataSelection
			 * 
			 */
			List<DataItem> resultItemsInBusinessQuery = businessQuery.getResultItems();
			// Keys have the form "[Dim]". They must equal the part of a unique level name before
			// the first '.', e.g. "[Time]" from "[Time].[Year]", because that prefix is what the
			// lookups below use.
			for(DataItem dataItem: resultItemsInBusinessQuery) {
				String dimensionName = BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem);
				String dimensionNameKey = "[" + dimensionName + "]" ;
				dimensionsSelected.add(dimensionName);
				Role role = businessQuery.getResultItemRole(dataItem);
				// Hidden and background items are recorded so that their filter conditions can
				// stand in for member names below.
				if(role.equals(Role.HIDDEN) || role.equals(Role.BACKGROUND)){
					hiddenDataItems.add(dimensionNameKey);
				}
				ExpressionInterface exp = dataItem.getExpression();
				if(exp instanceof ResourceAwareStringExpression) {
					ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) exp;
					List resources = resourceExp.getResources (BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
					// A RASE with no model resources is taken as literal MDX. Its steps, if any,
					// are applied through StepManager, and the result is stored as the dimension's
					// RASE value.
					if (resources.isEmpty())
					{
						String value = resourceExp.getText();
						//fix RASE expression
						List<StepInterface> stepForDataItem = dataItem.getSteps();
						if(stepForDataItem.size() > 0 && businessQuery instanceof DataSelection) {
							StepManager stepManager = new StepManager(dataItem);
							value = stepManager.generateMDX((DataSelection)businessQuery, value); 
							if (_logger.isDebugEnabled()) {
								_logger.debug("  Filter found in ShowDetail with RASE: " + value);
							}
						}
						
						if (_logger.isDebugEnabled()) {
							_logger.debug("  RASE in ShowDetail Found: " + value);
						}
						listOfRASEValues.put(dimensionNameKey, value);
						continue;
					}
					if (_logger.isDebugEnabled()) {
						_logger.debug("  RASE in ShowDetail Found: " + resourceExp.getText());
					}					
					for (Iterator it = resources.iterator(); it.hasNext();) {
						BusinessModelResource bmaResource = (BusinessModelResource) it.next();
						
						// Only hierarchy, level and dimension resources are handled. When one item
						// has several of them, each later value overwrites the earlier one under
						// the same key.
						if (bmaResource instanceof Hierarchy ||
								bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level ||
								bmaResource instanceof Dimension)
						{
							String definitionOfExpression = " ";
							
							if(bmaResource instanceof Hierarchy) {
								definitionOfExpression = getHierarchyExpression((Hierarchy) bmaResource, dataItem.getStartingLevelName(), olapDataSet.getDatabaseMetadata());
							}
							else if(bmaResource instanceof NamedSet) {
								NamedSet namedSet = (NamedSet) bmaResource;
								definitionOfExpression = namedSet.getUniqueName();
							}
							else if(bmaResource instanceof CalculatedMember) {
								CalculatedMember calcMem = (CalculatedMember) bmaResource;
								definitionOfExpression = calcMem.getUniqueName();
							}
							else if(bmaResource instanceof Dimension) {
								definitionOfExpression = getDimensionExpression((Dimension) bmaResource);
							}
							else if(bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
								definitionOfExpression = getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) bmaResource);
							}

							//check for steps, if there are steps build and store it
							List<StepInterface> stepForDataItem = dataItem.getSteps();
							// With steps, the expression becomes a filter condition. Without
							// steps, the on-the-fly expression of the whole data item is stored
							// instead.
							if(stepForDataItem.size() > 0 && businessQuery instanceof DataSelection) {
								StepManager stepManager = new StepManager(dataItem);
								if(definitionOfExpression.length() > 0){
									String valueOfStep = stepManager.generateMDX((DataSelection)businessQuery, definitionOfExpression);
									possibleListOfFilterConditions.put(dimensionNameKey, valueOfStep);
									if (_logger.isDebugEnabled()) {
										_logger.debug("  Filter found in ShowDetail with RASE: " + valueOfStep);
									}
								}
							
							}
							else {
								String value = MDXGenerationUtil.buildMDXOnFlyExpression (dataItem);
								listOfRASEValues.put(dimensionNameKey, value);
							}
						}
					}
				}
				else if(exp instanceof Hierarchy) {
					// A hierarchy item is recorded as a data locator. A total on that dimension
					// then adds nothing unless the item also has a filter condition.
					Hierarchy hierarchyOfDataItem = (Hierarchy)exp;
					String hieraryExpression = getHierarchyExpression(hierarchyOfDataItem, dataItem.getStartingLevelName(), olapMeta);
					listOfDataLocators.put(dimensionNameKey, hieraryExpression);
					
					if(dataItem.getSteps().size() > 0 && businessQuery instanceof DataSelection) {
						StepManager stepManager = new StepManager(dataItem);
						String valueOfStep = stepManager.generateMDX((DataSelection)businessQuery, hieraryExpression);
						possibleListOfFilterConditions.put(dimensionNameKey, valueOfStep);
						MDXGenerationUtil.applyDebugStatement("  Filter found in ShowDetail: " + valueOfStep, ShowDetail.class);
					}
				}
			}
			
			/*
			 * Generate dimension List for drillthrough query
			 * 
			 */
			  
	
			for(int index = 0; index < tupleElementsForAllAxis.length; index++){
				
				Filter filter = new Filter();
				filter.setCubeName(cubeName);
				String uniqueLevelName = tupleElementsForAllAxis[index].getUniqueLevelName();
				filter.setUniqueLevelName(uniqueLevelName);
				ArrayList<String> tupleL = null;
				// The dimension is resolved through the cube metadata. Dimensions that no result
				// item belongs to are skipped entirely.
				LevelInterface level = olapMeta.getLevel(filter);
				DimensionInterface dimension = level.getHierarchy().getDimension();
				 String dimName = dimension.getName();

				if(dimensionsSelected.contains(dimName)){
					String dimNameKey = "[" + dimName + "]" ;
					String tupleName = tupleElementsForAllAxis[index].getName();
					
					// Total, subtotal and measure elements add the dimension's filter condition,
					// or else its RASE value. A hierarchy item without a filter adds nothing.
					if(tupleElementsForAllAxis[index].getType() == TupleElementType.TOTAL|| tupleElementsForAllAxis[index].getType() == TupleElementType.SUBTOTAL
							||tupleElementsForAllAxis[index].getType() == TupleElementType.MEASURE){
						String key = uniqueLevelName.substring(0,uniqueLevelName.indexOf(".") );
						// The filter condition is used only when the dimension has no list yet. A
						// list already present is kept unchanged.
						if(possibleListOfFilterConditions.containsKey(key)){// check for filter and add it to the obtained Tuple
							//need to derive correct tuples for elementMap
							if(elementMap.containsKey(dimName)){
								tupleL = elementMap.get(dimName);
								
							}
							else{
								tupleL = new ArrayList<String>();
								tupleL.add(possibleListOfFilterConditions.get(key));
							}
							elementMap.put(dimName, tupleL);
						}
						else if (!listOfDataLocators.containsKey(key)){
							if(elementMap.containsKey(dimName)){
								tupleL = elementMap.get(dimName);
							}
							else{
								tupleL = new ArrayList<String>();
							}
							if (listOfRASEValues.containsKey(key)){
								tupleL.add(listOfRASEValues.get(key));
								elementMap.put(dimName, tupleL);
							}
						}
					}
					else{
						// Other elements add their member name once per dimension. A hidden or
						// background dimension with a filter condition adds that condition in
						// place of the name.
						if(elementMap.containsKey(dimName)){
							tupleL = elementMap.get(dimName);
						}
						else{
							tupleL = new ArrayList<String>();
						}
						if(!tupleL.contains(tupleName)){
							//a hidden dimension with a filter condition uses that condition instead of the member
							if(possibleListOfFilterConditions.containsKey(dimNameKey) && hiddenDataItems.contains(dimNameKey)){
								Object obj = possibleListOfFilterConditions.get(dimNameKey);
								if(obj != null){
									String filterValue = (String)obj;
									tupleL.add(filterValue);
								}
								else{
									tupleL.add(tupleName);
								}
							}
							else{
								tupleL.add(tupleName);
							}
						}
						elementMap.put(dimName, tupleL);
					}
					// Collected total members replace the whole list for the dimension, whatever
					// the steps above put there.
					if(totalTupleMembers.containsKey(dimName)){					
						ArrayList<String> listOfTotalMembers = totalTupleMembers.get(dimName);
						if(!listOfTotalMembers.isEmpty()){
							//just replace the tuples with this values
							ArrayList<String> tupleMember = new ArrayList<String>();
							for(String member: listOfTotalMembers){
								tupleMember.add(member);
							}
							elementMap.put(dimName, tupleMember);
						}
					}
				}
				MDXGenerationUtil.applyDebugStatement("  DimList: " + elementMap, ShowDetail.class);
			}

		} catch(OLAPException oe) {
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(oe.getLocalizedMessage(), oe);
			}
			throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailException.Message.txt"));
		} catch(MetadataException oe){
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(oe.getLocalizedMessage(), oe);
			}
			throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailException.Message.txt"));
		} catch(GenerationException oe){
			if(_logger.isEnabledFor(ERROR_LEVEL)) {
				_logger.error(oe.getLocalizedMessage(), oe);
			}
			throw new IQueryServicesIllegalStateException(IQDataServicesResourceBundle.getMessageFormatter("ShowDetail.ShowDetailException.Message.txt"));

		}
		return elementMap;
	}
	

}
