package com.ralnoro.iquery.baseinteg;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPStringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.BaseStringComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Reads an information map's data items, data sources, filters and joins as string tables, and
 * edits the aggregation settings of its data items.
 */
public class ProcInfoMaps
{

	// Member variables
	private SessionContextInterface	_session;
	private InformationMap			_map				= null;

	private boolean					_isRelational;
	private ServerProperties		_serverProperties	= null;

	/**
	 * Maps upper-case aggregation names to server function IDs.
	 */
	private Map<String, String>		_AggFunctionsMap	= null;

	/**
	 * Index 0 is the fallback for unmatched join types. The other entries are picked by position
	 * in getDataInfo.
	 */
	private static final String		JOIN_TYPES[]		= new String[] {
														"NONE", "INNER", "LEFT",
														"RIGHT", "FULL" };

	/**
	 * Index 0 is the fallback for unmatched cardinalities. The other entries are picked by
	 * position in getDataInfo.
	 */
	private static final String		CARDINALITY[]		= new String[] {
														"", "ONE_TO_ONE",
														"ONE_TO_MANY",
														"MANY_TO_ONE",
														"MANY_TO_MANY",
														"UNKNOWN" };

	private static final Logger		_infoLogger			= Logger.getLogger(ProcInfoMaps.class);
	private static final Logger		_auditLogger		= Logger.getLogger("com.ralnoro.iquery.audit");

	//
	// Get the data for the requested kind of items
	// (1 = data items, 4 = data sources, 2 = filters, otherwise joins).
	// The return value is a 2-D array of Strings.
	//
	public String[][] getDataInfo(int what) throws MetadataException
	{
		// Column count per kind: data items 9, data sources 5, filters and joins 6. Cells left
		// unset stay null, e.g. column 4 for cube sources and column 8 for OLAP data items.
		int totalAttributes = what == 1 ? 9 : what == 4 ? 5 : 6;
		String[][] contentsInfo = (String[][]) null;
		List dataList = new ArrayList();
		StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();

		_infoLogger.info("In getDataInfo() method.");

		if (what == 1)
			dataList = _map.getObjects(false, DataItem.class);
		else if (what == 4)
			dataList = _map.getObjects(false, DataSource.class);
		else if (what == 2)
			dataList = _map.getObjects(2,
					FilterItem.class);
		else
			dataList = _map.getObjects(false, Join.class);

		// Rows come back in comparator order, not in the map's own order.
		BaseStringComparator comparator = new BaseStringComparator(true, true);
		Collections.sort(dataList, comparator);

		int totalItems = dataList.size();
		contentsInfo = new String[totalItems][totalAttributes];

		for (int i = 0; i < totalItems; i++)
		{
			BusinessItem item = null;
			if (what == 4)
			{
				DataSource dataSource = (DataSource) dataList.get(i);
				contentsInfo[i][1] = dataSource
						.getIntraModelID();
				contentsInfo[i][3] = dataSource.getDescription();

				if (_isRelational)
				{
					// Relational maps are read as tables and other maps as cubes; the casts rely
					// on that split.
					DataSourceTable table = (DataSourceTable) dataSource;
					SASLibrary sasLibrary = (SASLibrary) table
							.getAccessPath().getSchema();
					String lib = sasLibrary.getLabel();
					contentsInfo[i][0] = lib + "." + table.getSasName();
					contentsInfo[i][2] = table.getLabel();
					// Only the first RequiredDataSources object is consulted. A table is "YES"
					// only when it is listed there.
					List rdsList = _map.getObjects(false,
							RequiredDataSources.class);
					contentsInfo[i][4] = "NO";

					if (rdsList != null && rdsList.size() > 0)
					{
						RequiredDataSources requiredDS = (RequiredDataSources) rdsList
								.get(0);
						List dataSources = requiredDS.getDataSources();
						if (dataSources.contains(table))
							contentsInfo[i][4] = "YES";
					}
				}
				else
				{
					DataSourceCube cube = (DataSourceCube) dataSource;
					Schema schema = cube.getAccessPath()
							.getSchema();
					String schemaName = schema.getLabel();
					contentsInfo[i][0] = schemaName + "."
							+ cube.getCubeName();
					contentsInfo[i][2] = cube.getLabel();
				}
			}
			else if (what == 5)
			{
				Join join = (Join) dataList.get(i);
				contentsInfo[i][0] = join.getIntraModelID();

				DataSourceTable table = join.getLeftDataSource();
				SASLibrary sasLibrary = (SASLibrary) table.getAccessPath()
						.getSchema();
				String lib = sasLibrary.getLabel();
				contentsInfo[i][1] = lib + "." + table.getSasName();

				table = join.getRightDataSource();
				sasLibrary = (SASLibrary) table.getAccessPath().getSchema();
				lib = sasLibrary.getLabel();
				contentsInfo[i][2] = lib + "." + table.getSasName();

				ConditionalExpression condition = join.getJoinCondition();
				Cardinality cardinality = join.getCardinality();
				// Any cardinality not listed maps to the empty string in CARDINALITY[0].
				contentsInfo[i][3] = cardinality == Cardinality.ONE_TO_ONE ? CARDINALITY[1]
						: cardinality == Cardinality.ONE_TO_MANY ? CARDINALITY[2]
								: cardinality == Cardinality.MANY_TO_ONE ? CARDINALITY[3]
										: cardinality == Cardinality.MANY_TO_MANY ? CARDINALITY[4]
												: cardinality == Cardinality.UNKNOWN ? CARDINALITY[5]
														: CARDINALITY[0];

				JoinType joinType = join.getType();
				// Any other join type is reported as "NONE".
				contentsInfo[i][4] = joinType == JoinType.INNER ? JOIN_TYPES[1]
						: joinType == JoinType.LEFT ? JOIN_TYPES[2]
								: joinType == JoinType.RIGHT ? JOIN_TYPES[3]
										: joinType == JoinType.FULL ? JOIN_TYPES[4]
												: JOIN_TYPES[0];

				if (condition instanceof ConditionalExpressionAdapter)
				{
					ConditionalExpressionAdapter jce = (ConditionalExpressionAdapter) condition;
					contentsInfo[i][5] = exprUtil
							.getReadableText(jce.getExpression());
				}
				else if ((Object) condition instanceof CompoundConditionalExpression)
				{
					CompoundConditionalExpression compound = (CompoundConditionalExpression) (Object) condition;
					contentsInfo[i][5] = exprUtil
							.getReadableText(compound.getExpression());
				}
			}
			else
			{
				if (what == 1)
					item = (DataItem) dataList.get(i);
				else
					item = (FilterItem) dataList.get(i);

				contentsInfo[i][0] = item.getLabel();
				contentsInfo[i][1] = item.getIntraModelID();

				MapFolder mapFolder = _map.getMapFolderContaining(item);
				contentsInfo[i][2] = mapFolder.getDisplayPath();
				contentsInfo[i][3] = item.getDescription();

				if (what == 1)
				{
					DataItem di = (DataItem) item;
					ExpressionInterface expr = di.getExpression();
					if (_isRelational)
						contentsInfo[i][4] = exprUtil.getReadableText(expr);
					else
						contentsInfo[i][4] = OLAPStringExpressionUtil
								.getReadableText(expr);

					// Codes 2 to 6 map to type names; anything else is reported as "Not Set".
					int type = expr.getExpressionType();
					String typeString;
					switch (type)
					{
					case 2:
						typeString = "NUMERIC";
						break;
					case 3:
						typeString = "CHARACTER";
						break;
					case 4:
						typeString = "DATE";
						break;
					case 5:
						typeString = "TIME";
						break;
					case 6:
						typeString = "TIMESTAMP";
						break;
					default:
						typeString = "Not Set";
						break;
					}
					contentsInfo[i][5] = typeString;
					// Any usage other than category is reported as MEASURE.
					contentsInfo[i][6] = di
							.getUsage() == DataItemActionType.USAGE_CATEGORY ? "CATEGORY"
									: "MEASURE";
					contentsInfo[i][7] = di.getFormat();
					// Aggregation is given only for relational maps, and is null when none is set.
					contentsInfo[i][8] = _isRelational ? di
							.getAggregationType() != null ? di
									.getAggregationType().getNameID()
									: null : null;
				}
				else
				{
					FilterItem filter = (FilterItem) item;
					ExpressionInterface expr = filter.getExpression();
					contentsInfo[i][4] = exprUtil.getReadableText(expr);
					contentsInfo[i][5] = "NO";

					if (filter.isHidden())
						contentsInfo[i][5] = "YES";
				}
			}
		}

		_infoLogger.info("On return from getDataInfo() method.");
		return contentsInfo;
	}

	/**
	 * Destroy the session.
	 */
	public void destroySession() throws Exception
	{
		MDC.put("action", "Logoff");
		MDC.put("transID", "\"N/A\"");
		MDC.put("folder", "\"N/A\"");
		MDC.put("map", "\"N/A\"");
		MDC.put("actionID", new Integer(2));
		MDC.put("actionType", "Success");
		MDC.put("sessionID", _session.getEntityKey());
		MDC.put("user", _session.getUserContext()
				.getResolvedUserId());
		// The audit event carries its data in the MDC values above. It must be logged while the
		// session key and user can still be read.
		_auditLogger.info("");

		_session.destroy();
		// After this, a second call fails when it reads the session key.
		_session = null;
	}

	private void setAggregateForInsert(DataItem dataItem, String aggregation,
			String[] aggregationsList, boolean toDrop)
					throws MetadataException
	{

		Function aggFunction = null;
		Function savedAggregationType = null;
		StructureOfDataItem itemStruct = dataItem.getStructure();

		// Only column-structured items carry aggregation settings here; others are left as they
		// are.
		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN)
			return; // no op if item structure is not STRUCTURE_COLUMN

		// Aggregation functions substitution/removals.

		// Remove the existing aggregation function (if any) before
		// changing the support settings.
		if (aggregationsList != null)
		{
			savedAggregationType = dataItem.getAggregationType();
			if (savedAggregationType != null)
				dataItem.setAggregationType(null);

			// Insert replaces the set: every valid function is switched off, and only the listed
			// ones are switched back on. With toDrop the listed ones are instead switched off from
			// the current set.
			if (!toDrop)
			{
				List<Function> functions = dataItem
						.getValidAggregationTypes();
				Iterator iterator = functions.iterator();
				while (iterator.hasNext())
				{
					Function function = (Function) iterator.next();
					dataItem.setAggregationTypeSupported(function,
							false);
				}
			}
			addRemoveAggregations(dataItem, aggregationsList, false, toDrop);
		}

		// Check the aggregation with the new supported aggregations list.
		if (aggregation == null || aggregation.length() == 0)
		{
			// When aggregationsList is null nothing was saved, so this path runs.
			// configureAggFunctions then keeps the current aggregation if it is still supported.
			if (savedAggregationType == null)
				// No aggregation was saved, set the default one.
				configureAggFunctions(dataItem);
			else
			{
				if (!dataItem.isAggregationTypeSupported(savedAggregationType))
				{
					// Set default if user has previously set one
					// but now it's not in the supported functions.
					configureAggFunctions(dataItem);
				}
				else
					// User has set default to the one that exists
					// in the supported functions list.
					dataItem.setAggregationType(savedAggregationType);
			}
			return;
		}

		// User specified the aggregation that he wants to set
		// on the dataItem. Make sure its supported.

		List<Function> functions = dataItem.getSupportedAggregationTypesList();
		if (functions.size() == 0)
		{
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.AggregationNotSupported.fmt.txt",
							dataItem.getIntraModelID(), aggregation);
			throw new MetadataException(errorMsg);
		}

		// Check if aggregation specified exists in the supported list.
		aggFunction = null;
		Iterator i = functions.iterator();
		// Name IDs are matched ignoring case, and the first match wins.
		while (aggFunction == null && i.hasNext())
		{
			Function function = (Function) i.next();
			if (function.getNameID().equalsIgnoreCase(aggregation))
				aggFunction = function;
		}

		if (aggFunction == null)
		{
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.AggregationNotSupported.fmt.txt",
							dataItem.getIntraModelID(), aggregation);
			throw new MetadataException(errorMsg);
		}

		// OK to set, if the current one (in the dataItem) is not the same
		// as the one specified by user as the new aggregation function.
		Function defFunction = dataItem.getAggregationType();
		// Set only when it differs from the current aggregation.
		if (!aggFunction.equals(defFunction))
			dataItem.setAggregationType(aggFunction);
	}

	private void setAggregateForUpdate(DataItem dataItem, String aggregation,
			String[] functionsToAdd, String[] functionsToRemove, int actions)
					throws MetadataException
	{
		List functions = dataItem.getValidAggregationTypes();
		Function aggFunction = null;
		// Captured before any support change, because the replace path clears the aggregation. It
		// is checked and put back below when no new aggregation is named.
		Function defaultAggregation = dataItem.getAggregationType();
		Iterator iterator;
		// Aggregation functions substitution/removals
		StructureOfDataItem itemStruct = dataItem.getStructure();

		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN)
			return; // no op if item structure is not STRUCTURE_COLUMN

		// Bit tests: 2 on its own replaces the supported set. Otherwise 1 enables every valid
		// function, then 8 removes the listed names and 4 adds them back. Because removal runs
		// before addition, a name in both lists ends up supported. A value of 2 combined with
		// other bits takes the second path, where bit 2 is never tested.
		if (actions == 2)
		{
			// Replace the supported set with the given functions.
			dataItem.setAggregationType(null);

			iterator = functions.iterator();
			while (iterator.hasNext())
			{
				Function function = (Function) iterator.next();
				dataItem.setAggregationTypeSupported(function, false);
			}
			addRemoveAggregations(dataItem, functionsToAdd, true, false);
		}
		else
		{
			if ((actions & 1) == 1)
			{
				iterator = functions.iterator();
				while (iterator.hasNext())
				{
					Function function = (Function) iterator.next();
					dataItem.setAggregationTypeSupported(function, true);
				}
			}

			if ((actions & 8) == 8)
				addRemoveAggregations(dataItem, functionsToRemove, true, true);

			if ((actions & 4) == 4)
				addRemoveAggregations(dataItem, functionsToAdd, true, false);
		}

		// Special handling needed for AggregationType.
		if (aggregation == null || aggregation.length() == 0)
		{
			// If the current aggregation is no longer in the supported list,
			// report that it is still in use.
			if (!dataItem.isAggregationTypeSupported(defaultAggregation))
			{
				MessageFormatter errorMsg = BaseIntegResourceBundle
						.getMessageFormatter(
								"ProcInfoMaps.FunctionInUse.fmt.txt",
								defaultAggregation,
								dataItem.getIntraModelID());
				throw new MetadataException(errorMsg);
			}

			// Restores the captured aggregation, which the replace path cleared.
			dataItem.setAggregationType(defaultAggregation);
		}
		else
		{
			// Check the aggregation with the new supported aggregations list.
			List functionsList = dataItem.getSupportedAggregationTypesList();

			if (functionsList.size() == 0)
			{
				MessageFormatter errorMsg = BaseIntegResourceBundle
						.getMessageFormatter(
								"ProcInfoMaps.AggregationNotSupported.fmt.txt",
								dataItem.getIntraModelID(), aggregation);
				throw new MetadataException(errorMsg);
			}

			// Check if aggregation specified exists in the supported list.
			aggFunction = null;
			Iterator i = functionsList.iterator();
			while (aggFunction == null && i.hasNext())
			{
				Function function = (Function) i.next();
				if (function.getNameID().equalsIgnoreCase(aggregation))
					aggFunction = function;
			}

			if (aggFunction == null)
			{
				MessageFormatter errorMsg = BaseIntegResourceBundle
						.getMessageFormatter(
								"ProcInfoMaps.AggregationNotSupported.fmt.txt",
								dataItem.getIntraModelID(), aggregation);
				throw new MetadataException(errorMsg);
			}

			// Set the aggregation function specified by the user.
			dataItem.setAggregationType(aggFunction);
		}
	}

	private void addRemoveAggregations(DataItem dataItem,
			String[] aggregationsList, boolean update, boolean toRemove)
					throws MetadataException
	{

		// A null or empty list changes nothing and raises no error.
		if (aggregationsList == null)
			return;

		int nFunctions = aggregationsList.length;
		int nError = 0;
		List invalidFunctionIds = null;
		List validAggregations = dataItem.getValidAggregationTypes();

		// Server properties are fetched from the map once and then cached.
		if (_serverProperties == null)
			_serverProperties = _map.getServerProperties();

		if (nFunctions > 0)
		{
			invalidFunctionIds = new ArrayList();
			boolean selected = !toRemove;
			// Each valid name is applied as soon as it is met. When the invalid ones cause an
			// exception, the valid changes already made stay on the item.
			for (int i = 0; i < nFunctions; i++)
			{
				String functionName = aggregationsList[i];
				// The lookup uses the upper-cased name, so keys of _AggFunctionsMap must be upper
				// case, and the map must be set before this runs. A name is invalid if it has no
				// key or if its function is not among the item's valid aggregation types.
				String functionID = (String) _AggFunctionsMap
						.get(functionName.toUpperCase());

				Function function = null;
				if (functionID != null)
				{
					function = (Function) _serverProperties
							.getFunctionByID(functionID);
					if (validAggregations.contains(function))
						dataItem.setAggregationTypeSupported(function,
								selected);
					else
						function = null;
				}

				if (function == null)
				{
					invalidFunctionIds.add(functionName);
					nError++;
				}
			}
		}

		// Throw an exception if any of the functions was invalid
		if (nError > 0)
		{
			// update only selects which message text is used.
			String msgID = update ? "ProcInfoMaps.InvalidFunctionsForUpdate.fmt.txt"
					: "ProcInfoMaps.InvalidFunctionsForInsert.fmt.txt";
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter(msgID, dataItem.getIntraModelID(),
							new ArrayMessageFormatter(
									ArrayMessageFormatter.LISTSTYLE_LONG,
									invalidFunctionIds.toArray()));
			throw new MetadataException(errorMsg);
		}
	}

	// This will set the default aggregation function,
	// if none has already been set for the specified DataItem
	private void configureAggFunctions(DataItem item)
			throws MetadataException
	{
		// Without server properties no default is set.
		if (_serverProperties == null)
			_serverProperties = _map.getServerProperties();

		if (_serverProperties != null)
		{
			int type = item.getExpressionType();
			StructureOfDataItem itemStruct = item.getStructure();

			if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN)
			{
				List supportedFunctions = item
						.getSupportedAggregationTypesList();
				Function newAggFunction;
				// An aggregation that is already set is kept while it is supported; otherwise it
				// is replaced by the first supported function.
				if ((newAggFunction = item.getAggregationType()) != null)
				{
					if (!item.isAggregationTypeSupported(newAggFunction))
					{
						newAggFunction = (Function) supportedFunctions
								.get(0);
						item.setAggregationType(newAggFunction);
					}
					return;
				}

				Function countFunction = _serverProperties
						.getFunctionByNameID(FunctionNameID.COUNT);

				Function sumFunction = _serverProperties
						.getFunctionByNameID(FunctionNameID.SUM);

				// The default is COUNT. Expression type 2 (reported as NUMERIC by getDataInfo)
				// gets SUM instead. A QualifiedColumn whose own type is 3 (CHARACTER) still keeps
				// COUNT.
				newAggFunction = countFunction;
				if (type == 2)
				{
					newAggFunction = sumFunction;
					ExpressionInterface expr = item.getExpression();
					if (expr instanceof QualifiedColumn)
					{
						QualifiedColumn column = (QualifiedColumn) expr;
						if (column
								.getExpressionType() == 3)
							newAggFunction = countFunction;
					}
				}

				// If the preferred default is not supported, the first supported function is
				// taken. An empty supported list is an error.
				if (!item.isAggregationTypeSupported(newAggFunction))
				{
					if (supportedFunctions.size() == 0)
					{
						MessageFormatter errorMsg = BaseIntegResourceBundle
								.getMessageFormatter(
										"ProcInfoMaps.EmptyAggregationsList.fmt.txt",
										item.getIntraModelID());
						throw new MetadataException(errorMsg);
					}

					newAggFunction = (Function) supportedFunctions.get(0);
				}

				item.setAggregationType(newAggFunction);
			}
		}
	}

	/**
	 * Column items support all plain usages and sorts and start as category, unsorted. Dimension,
	 * hierarchy and level items also get hierarchical sorts. Measures cannot be categories, start
	 * as aggregates and keep their sort direction. Other structures are unchanged.
	 */
	private void setDefaultActionsSupported(DataItem item)
			throws MetadataException
	{
		StructureOfDataItem struct = item.getStructure();
		_infoLogger.info("In setDefaultActionsSupported() method.");

		if (struct == StructureOfDataItem.STRUCTURE_COLUMN)
		{
			item.setActionSupported(DataItemActionType.USAGE_DETAIL,
					true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY,
					true);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE,
					true);
			item.setActionSupported(DataItemActionType.SORT_NONE, true);
			item.setActionSupported(DataItemActionType.SORT_DESCENDING,
					true);
			item.setActionSupported(DataItemActionType.SORT_ASCENDING,
					true);

			// Set default usage and sort.
			item.setUsage(DataItemActionType.USAGE_CATEGORY);
			item.setSortDirection(DataItemActionType.SORT_NONE);
		}
		else if (struct == StructureOfDataItem.STRUCTURE_DIMENSION
				|| struct == StructureOfDataItem.STRUCTURE_HIERARCHY
				|| struct == StructureOfDataItem.STRUCTURE_LEVEL)
		{
			item.setActionSupported(
					DataItemActionType.SORT_HIERARCHICAL_ASCENDING, true);
			item.setActionSupported(
					DataItemActionType.SORT_HIERARCHICAL_DESCENDING, true);
			item.setActionSupported(DataItemActionType.USAGE_DETAIL,
					true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY,
					true);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE,
					true);
			item.setActionSupported(DataItemActionType.SORT_NONE, true);
			item.setActionSupported(DataItemActionType.SORT_DESCENDING,
					true);
			item.setActionSupported(DataItemActionType.SORT_ASCENDING,
					true);
			item.setUsage(DataItemActionType.USAGE_CATEGORY);
			item.setSortDirection(DataItemActionType.SORT_NONE);
		}
		else if (struct == StructureOfDataItem.STRUCTURE_MEASURE)
		{
			item.setActionSupported(DataItemActionType.USAGE_DETAIL, true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY,
					false);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE,
					true);

			// Set default usage to AGGREGATE.
			item.setUsage(DataItemActionType.USAGE_AGGREGATE);
		}
	}
}
