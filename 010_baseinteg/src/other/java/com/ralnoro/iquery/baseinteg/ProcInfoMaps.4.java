package com.ralnoro.iquery.baseinteg;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPStringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.PersistenceUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.BaseStringComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class ProcInfoMaps {
	private SessionContextInterface _session;
	private IntelligentQueryMetadataServiceInterface _service;
	private String _mapName; // name of Map.
	private String _serverDef;
	private String _mapPath = "/"; // used when getting folders & creating
									// folders
	private FolderInterface _folder;
	private InformationMap _map = null;
	private boolean _isRelational; // true if relational. false if olap.
	private boolean _hasDataSource; // Map has at least a DataSource
	private boolean _noVerify = false; // set in importInformationMap()

	private ServerProperties _serverProperties = null;
	/**
	 * Keys are looked up upper-cased.
	 */
	private Map _AggFunctionsMap = null; // Map of function name (String) vs ID
											// (String)
	private static final String[] JOIN_TYPES = { "NONE", "INNER", "LEFT",
			"RIGHT", "FULL" };
	/**
	 * Index 0 is the result for a cardinality not listed.
	 */
	private static final String[] CARDINALITY = { "", "ONE_TO_ONE",
			"ONE_TO_MANY", "MANY_TO_ONE", "MANY_TO_MANY", "UNKNOWN" };
	private static final Logger _auditLogger = Logger
			.getLogger("com.ralnoro.iquery.audit");

	public String exportInformationMap(String mapName, String mapPath)
			throws Exception {
		FolderInterface folder = _folder;
		InformationMap map = null;

		// With neither name nor path, the map currently held is exported.
		if ((mapPath == null) && (mapName == null)) {
			return PersistenceUtilities.getMapText(_map, 4);
		} else if (mapPath == null) {
			// With a name but no path, the last used folder is required.
			if (_folder == null) {
				MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapPathMissing.txt");
				throw new MetadataException(errorMsg);
			}

			folder = _folder;
		} else {
			if (mapName == null) {
				mapName = _mapName;
			}
			// check if the path valid
			if ((mapPath != null) && (mapPath.length() != 0)) {
				mapPath = mapPath.trim();
				int index = mapPath.lastIndexOf("/");

				// Drops one trailing slash, e.g. "Sales/Maps/" becomes "Sales/Maps".
				if (index == (mapPath.length() - 1)) {
					mapPath = mapPath.substring(0, index); // Remove trailing
															// '/'
				}
				if ((mapPath.charAt(0) != '/')
						&& !mapPath.startsWith("SBIP://")) {
					mapPath = '/' + mapPath;
				}
				if (mapPath.charAt(0) == '/') {
					mapPath = "SBIP://" + _serverDef + mapPath;
				}
				// The folder is looked up only when the path differs from the cached _mapPath or
				// no folder is cached. Otherwise _folder is reused.
				if (!mapPath.equals(_mapPath) || (_folder == null)) {
					folder = getMetadataInterface(mapPath, false);
				}
			}
		}

		// A name not found in the folder is reported as an error, not returned as null.
		BriefInformationMap briefMap = (BriefInformationMap) folder
				.getItemByType(mapName, "BriefInformationMap");

		if (briefMap != null) {
			map = InformationMapFactory.getInstance().newInformationMap(_session,
					_service, briefMap);
		} else {
			Object[] args = { mapName };
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist2.fmt.txt", args);
			throw new MetadataException(errorMsg);				
		}

		return PersistenceUtilities.getMapText(map, 4);
	}

	public Object[] importInformationMap(String mapName, String mapPath,
			String filename, boolean noVerify) throws Exception {

		String XML = importXML(filename);

		InformationMap imap = PersistenceUtilities.importMap(XML, _session,
				_service, null);

		if (imap == null) {
			Object[] args = { XML };
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.import.failure.fmt.txt", args);
			throw new MetadataException(errorMsg);				
		}

		_map = imap;
		// Must run before any aggregation change, because addRemoveAggregations resolves names
		// through _AggFunctionsMap.
		setAggFunctionsMap(); // Need to resolve function refs

		_mapName = _map.getLabel();
		checkDataSource(); // Need to check for DataSources
		_noVerify = noVerify;
		
		// Slots: [0] duplicate-name warnings or null, [1] the imported map, [2] its label, [3]
		// "TABLE" or "CUBE", left null when the map has no data source.
		Object[] retInfo = { null, null, null, null };
		StringBuffer warnings = null;		
		warnings = checkDupNamesInFolders(_map.getRootMapFolder(), warnings);
		
		retInfo[0] = (warnings == null)?null:warnings.toString();
		retInfo[1] = imap;
		retInfo[2] = _mapName;
		if (_hasDataSource) {
			retInfo[3] = _isRelational ? "TABLE" : "CUBE";
		}

		return retInfo;
	}
	
	
	
	// Walks a '/'-separated path below root and returns the folder it
	// names, creating missing levels if create_folder is set.
	private MapFolder getNestedMapFolder(MapFolder root, String folderName,
			boolean create_folder) throws MetadataException {
		MapFolder mapFolder = root;
		// E.g. "Sales/East" gives ["Sales", "East"], walked one level at a time from root.
		String[] folderNames = folderName.split("/");
		int levels = folderNames.length;

		for (int i = 0; i < levels; i++) {
			mapFolder = getMapFolderByName(mapFolder, folderNames[i],
					create_folder);
		}

		return mapFolder;
	}

	// Checks the path and returns the folder it names.
	// Name of nested folder must start with the deliminator '/';
	private MapFolder getMapFolder(String folderName, boolean create_folder)
			throws MetadataException {
		MapFolder root = _map.getRootMapFolder();

		if ((folderName == null) || (folderName.trim().length() == 0)
				|| folderName.equals("/")) {
			return root;
		} else if (folderName.charAt(0) == '/') {
			return getNestedMapFolder(root, folderName.substring(1),
					create_folder);
		} else {
			return getMapFolderByName(root, folderName, create_folder);
		}
	}

	/*
	 * Returns the subfolder of parent with the given name. If it does not
	 * exist it is created when create_folder is set, otherwise an exception
	 * is thrown.
	 */

	private MapFolder getMapFolderByName(MapFolder parent, String folderName,
			boolean create_folder) throws MetadataException {
		MapFolder mapFolder = parent.getSubfolder(folderName);

		if (mapFolder == null) {
			// Builds the full path for the message. Under the root this gives "/x"; under "/a" it
			// gives "/a/x".
			String path = parent.getDisplayPath();

			if (!path.equals("/")) {
				path = path + "/";
			}

			if (!create_folder) {
				Object[] args = { path + folderName };
				MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFolder.fmt.txt", args);
				throw new MetadataException(errorMsg);					
				
			} else {
				// The subfolder is created before its label can be checked. An invalid name
				// deletes it again so no unlabeled folder is left behind.
				mapFolder = parent.newSubfolder();

				if (!mapFolder.isValidLabel(folderName)) {
					parent.deleteSubfolder(mapFolder);

					Object[] args = { folderName };
					MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFolderName.fmt.txt", args);
					throw new MetadataException(errorMsg);						
				}

				mapFolder.setLabel(folderName);
			}
		}

		return mapFolder;
	}

	private int countOfFolderName(MapFolder parent, String folderName) {
		List folderList = parent.getSubfolders();
		Iterator iterator = folderList.iterator();

		int count = 0;

		while (iterator.hasNext()) {
			MapFolder folder = (MapFolder) iterator.next();

			// Labels are compared without regard to case, so "Sales" and "SALES" count as the same
			// name.
			if (folder.getLabel().equalsIgnoreCase(folderName)) {
				count++;
			}
		}

		return count;
	}

	public String[][] getDataInfo(int what) throws MetadataException {
		// what: 1 = DataItems, 2 = Filters, 4 = DataSources, otherwise Joins
		BusinessItem item;
		DataItem dataItem;
		FilterItem filter;
		DataSource dataSource;
		Join join;
		// Columns per row: 9 for data items, 6 when joins are requested with 5, and 5 otherwise.
		int totalAttributes = (what == 1) ? 9 : ((what == 5) ? 6 : 5);
		String[][] contentsInfo = (String[][]) null;
		List dataList = new ArrayList();

		StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();

		if (what == 1) {
			dataList = _map.getObjects(false, DataItem.class); // DataItems
		} else if (what == 4) {
			dataList = _map.getObjects(false, DataSource.class); // DataSource
		} else if (what == 2) {
			dataList = _map.getObjects(2, FilterItem.class);
		} else {
			dataList = _map.getObjects(false, Join.class);
		}

		BaseStringComparator comparator = new BaseStringComparator(true, true);

		// Rows are returned in comparator order, not in the map's own order.
		Collections.sort(dataList, comparator);

		int totalItems = dataList.size();

		contentsInfo = new String[totalItems][totalAttributes];

		for (int i = 0; i < totalItems; i++) {
			item = null;

			if (what == 4) // DataSource
			{
				dataSource = (DataSource) dataList.get(i);
				// Data source columns: 0 library or schema qualified name, 1 ID, 2 label, 3
				// description, 4 required flag. OLAP rows leave column 4 null.
				contentsInfo[i][1] = dataSource.getIntraModelID();
				contentsInfo[i][3] = dataSource.getDescription();

				if (_isRelational) {
					DataSourceTable table = (DataSourceTable) dataSource;
					SASLibrary sasLibrary = (SASLibrary) table.getAccessPath()
							.getRelationalSchema();
					String lib = sasLibrary.getLabel();

					contentsInfo[i][0] = lib + "." + table.getSasName();
					contentsInfo[i][2] = table.getLabel();

					List rdsList = _map.getObjects(false,
							RequiredDataSources.class);
					// "YES" only when the first RequiredDataSources object lists this table.
					contentsInfo[i][4] = "NO";

					if ((rdsList != null) && (rdsList.size() > 0)) {
						RequiredDataSources requiredDS = (RequiredDataSources) rdsList
								.get(0);
						List dataSources = requiredDS.getDataSources();

						if (dataSources.contains(table)) {
							contentsInfo[i][4] = "YES";
						}
					}
				} else {
					DataSourceCube cube = (DataSourceCube) dataSource;
					OlapSchema olapSchema = cube.getAccessPath()
							.getOlapSchema();
					String schema = olapSchema.getLabel();

					contentsInfo[i][0] = schema + "." + cube.getCubeName();
					contentsInfo[i][2] = cube.getLabel();
				}
			} else if (what == 5) // Join Information
			{
				join = (Join) dataList.get(i);
				// Join columns: 0 ID, 1 left table, 2 right table, 3 cardinality, 4 join type, 5
				// condition text.
				contentsInfo[i][0] = join.getIntraModelID();

				DataSourceTable table = join.getLeftDataSource();
				SASLibrary sasLibrary = (SASLibrary) table.getAccessPath()
						.getRelationalSchema();

				String lib = sasLibrary.getLabel();
				contentsInfo[i][1] = lib + "." + table.getSasName();
				
				table = join.getRightDataSource();
				sasLibrary = (SASLibrary) table.getAccessPath()
						.getRelationalSchema();
				lib = sasLibrary.getLabel();
				contentsInfo[i][2] = lib + "." + table.getSasName();

				ConditionalExpression condition = join.getJoinCondition();
				Cardinality cardinality = join.getCardinality();

				// An unmatched cardinality maps to index 0.
				contentsInfo[i][3] = (cardinality == Cardinality.ONE_TO_ONE) ? CARDINALITY[1]
						: (cardinality == Cardinality.ONE_TO_MANY) ? CARDINALITY[2]
								: (cardinality == Cardinality.MANY_TO_ONE) ? CARDINALITY[3]
										: (cardinality == Cardinality.MANY_TO_MANY) ? CARDINALITY[4]
												: (cardinality == Cardinality.UNKNOWN) ? CARDINALITY[5]
														: CARDINALITY[0];

				JoinType joinType = join.getType();
				// An unmatched join type maps to "NONE".
				contentsInfo[i][4] = (joinType == JoinType.INNER) ? JOIN_TYPES[1]
						: (joinType == JoinType.LEFT) ? JOIN_TYPES[2]
								: (joinType == JoinType.RIGHT) ? JOIN_TYPES[3]
										: (joinType == JoinType.FULL) ? JOIN_TYPES[4]
												: JOIN_TYPES[0];

				// A condition of any other kind leaves column 5 null.
				if (condition instanceof ConditionalExpressionAdapter) {
					ConditionalExpressionAdapter jce = (ConditionalExpressionAdapter) condition;
					contentsInfo[i][5] = exprUtil.getReadableText(jce
							.getExpression());
				} else if ((Object) condition instanceof CompoundConditionalExpression) {
					CompoundConditionalExpression compound = (CompoundConditionalExpression) (Object) condition;
					contentsInfo[i][5] = exprUtil.getReadableText(compound
							.getExpression());
				}
			} else {
				if (what == 1) {
					item = (DataItem) dataList.get(i);
				} else {
					item = (FilterItem) dataList.get(i);
				}

				// Item columns: 0 label, 1 ID, 2 folder path, 3 description, 4 expression text.
				// Data items add 5 type, 6 usage, 7 format and 8 aggregation.
				contentsInfo[i][0] = item.getLabel();
				contentsInfo[i][1] = item.getIntraModelID();

				MapFolder mapFolder = _map.getMapFolderContaining(item);
				contentsInfo[i][2] = mapFolder.getDisplayPath();

				contentsInfo[i][3] = item.getDescription();

				if (what == 1) {
					dataItem = (DataItem) item;
					int type;
					String typeString;
					ExpressionInterface expr = dataItem.getExpression();

					if (_isRelational) {
						contentsInfo[i][4] = exprUtil.getReadableText(expr);
					} else {
						contentsInfo[i][4] = OLAPStringExpressionUtil
								.getReadableText(expr);
					}

					type = expr.getExpressionType();

					// Only expression types 2 to 6 have names; every other value shows "Not Set".
					switch (type) {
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
					}

					contentsInfo[i][5] = typeString;
					contentsInfo[i][6] = (dataItem.getUsage() == DataItemActionType.USAGE_CATEGORY) ? "CATEGORY"
							: "MEASURE";
					contentsInfo[i][7] = dataItem.getFormat();
					// Aggregation is reported only for relational maps and is null for OLAP.
					contentsInfo[i][8] = (_isRelational) ? dataItem
							.getAggregationType().getNameID() : null;
				} else {
					filter = (FilterItem) item;
					ExpressionInterface expr = filter.getExpression();
					contentsInfo[i][4] = exprUtil.getReadableText(expr);
				}
			}
		}

		return contentsInfo;
	}

	// Writes the logoff audit entry and destroys the session.
	public void destroySession() throws Exception {

		// MDC values must be in place before the audit entry is logged, since the entry itself
		// carries an empty message.
		MDC.put("action", "Logoff");
		MDC.put("transID", "\"N/A\"");
		MDC.put("folder", "\"N/A\"");
		MDC.put("map", "\"N/A\"");
		MDC.put("actionID", 2);
		MDC.put("actionType", "Success");
		// The session key and user are read before destroy, which must come last.
		MDC.put("sessionID", _session.getEntityKey());
		MDC.put("user", _session.getUserContext().getResolvedUserId());

		_auditLogger.info("");

		_session.destroy();
		// Any later use of the session on this object needs a new one.
		_session = null;
	}

	// -------------PRIVATE ROUTINES -------------------------------------------

	private void setAggregateForInsert(DataItem dataItem,
			String aggregation, String[] aggregationsList, boolean toDrop)
			throws MetadataException {

		Function aggFunction = null;
		MessageFormatter errorMsg;
		Function savedAggregationType = null;

		// Only column data items carry aggregations.

		StructureOfDataItem itemStruct = dataItem.getStructure();

		// Only column data items carry aggregations.
		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN) {
			return;
		}
		
		// 1) First get all the values if the new DataItem
		if (aggregationsList != null) {
			
			// Get the current DataItem Aggregation
			savedAggregationType = dataItem.getAggregationType();
			
			// Remove it each time with each DataItem
			if(savedAggregationType != null){
				// The current aggregation is cleared before the supported set changes. At the end
				// it is put back only if it is still supported.
				dataItem.setAggregationType(null);
			}
				
					
			// Unless dropping functions, clear all the DataItem functions first
			if(!toDrop) {
				List<Function> functions = dataItem.getValidAggregationTypes();
				Iterator iterator = functions.iterator();
			
				while (iterator.hasNext()) {
					Function function = (Function) iterator.next();
					dataItem.setAggregationTypeSupported(function, false);
				}
				
			}
			addRemoveAggregations(dataItem, aggregationsList, false, toDrop);
		}

		// An explicit aggregation must be among the supported functions. Its name ID is matched
		// without regard to case.
		if ((aggregation != null) && (aggregation.length() != 0)) {
			List<Function> functions = dataItem.getSupportedAggregationTypesList();

			if (functions.size() == 0) {
				Object[] args = { dataItem.getIntraModelID(), "" };

				args[1] = aggregation;
				errorMsg = getMessageFormatter("ProcInfoMaps.AggregationNotSupported.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			aggFunction = null;

			Iterator i = functions.iterator();

			while ((aggFunction == null) && i.hasNext()) {
				Function function = (Function) i.next();

				if (function.getNameID().equalsIgnoreCase(aggregation)) {
					aggFunction = function;
				}
			}

			if (aggFunction == null) {
				Object[] args = { dataItem.getIntraModelID(), aggregation };
				errorMsg = getMessageFormatter("ProcInfoMaps.AggregationNotSupported.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			Function defFunction = dataItem.getAggregationType();

			if (!aggFunction.equals(defFunction)) { // ignore if the same.
				dataItem.setAggregationType(aggFunction);
			}
		} else if (savedAggregationType == null) {
			configureAggFunctions(dataItem);
		} else if (!dataItem.isAggregationTypeSupported(savedAggregationType)) {
			configureAggFunctions(dataItem);
		} else {
			dataItem.setAggregationType(savedAggregationType);
		}
	}

	private void setAggregateForUpdate(DataItem dataItem,
			String aggregation, String[] functionsToAdd, String[] functionsToRemove,int actions) throws MetadataException {
		
		List functions = dataItem.getValidAggregationTypes();
		Function aggFunction = null;
		MessageFormatter errorMsg;

		Function defaultAggregation = dataItem.getAggregationType();
		StructureOfDataItem itemStruct = dataItem.getStructure();

		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN) {
			return;
		}

		// RESET ALL FIRST!
		if (actions == 2) {
			dataItem.setAggregationType(null);
			
			Iterator iterator = functions.iterator();

			while (iterator.hasNext()) {
				Function function = (Function) iterator.next();
				dataItem.setAggregationTypeSupported(function, false);
			}

			
			// Add the valid functions
			addRemoveAggregations(dataItem, functionsToAdd, true, false);
			
			
		} else {
			// Otherwise actions is a bitmask: 1 = all, 8 = remove, 4 = add
			if ((actions & 1) == 1) {
				
				// Set all functions in the list true.
				Iterator iterator = functions.iterator();
				
				while (iterator.hasNext()) {
					Function function = (Function) iterator.next();
					dataItem.setAggregationTypeSupported(function, true);
				}
				
			}
			if ((actions & 8) == 8) {
				
				addRemoveAggregations(dataItem, functionsToRemove, true, true);
				
			}
			// Add runs after remove, so a function named in both lists ends up supported. With
			// actions 13 (1+4+8), every valid function is enabled, the removals are dropped, then
			// the additions are enabled again.
			if ((actions & 4) == 4) {
			
				// Add the functionsToAdd.
				
				addRemoveAggregations(dataItem, functionsToAdd, true, false);
			}
			
		}
		
		// This will set the aggregationFunction
		if ((aggregation != null) && (aggregation.length() != 0)) {
			functions = dataItem.getSupportedAggregationTypesList();

			if (functions.size() == 0) {
				Object[] args = { dataItem.getIntraModelID(), "" };

				args[1] = aggregation;
				errorMsg = getMessageFormatter("ProcInfoMaps.AggregationNotSupported.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			aggFunction = null;

			Iterator i = functions.iterator();

			while ((aggFunction == null) && i.hasNext()) {
				Function function = (Function) i.next();

				if (function.getNameID().equalsIgnoreCase(aggregation)) {
					aggFunction = function;
				}
			}

			if (aggFunction == null) {
				Object[] args = { dataItem.getIntraModelID(), aggregation };
				errorMsg = getMessageFormatter("ProcInfoMaps.AggregationNotSupported.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			dataItem.setAggregationType(aggFunction);
		} else if (!dataItem.isAggregationTypeSupported(defaultAggregation)) {
			Object[] args = { defaultAggregation, dataItem.getIntraModelID() };
			errorMsg = getMessageFormatter("ProcInfoMaps.FunctionInUse.fmt.txt", args);
			throw new MetadataException(errorMsg);
		} else {
			dataItem.setAggregationType(defaultAggregation);
		}
	}

	private void addRemoveAggregations(DataItem dataItem,
			String[] aggregationsList, boolean update, boolean toRemove) throws MetadataException {
		if (aggregationsList == null) {
			return;
		}

		MessageFormatter errorMsg;
		int nFunctions = aggregationsList.length;
		int nError = 0;
		List invalidFunctionIds = null;
		
		List validAggregations = dataItem.getValidAggregationTypes();

		// The server properties are fetched once and then reused.
		if (_serverProperties == null) {
			// Fetched once and reused for later calls on this object.
			_serverProperties = _map.getServerProperties();
		}

		if (nFunctions > 0) {
			invalidFunctionIds = new ArrayList();
			boolean selected = !toRemove;

			for (int i = 0; i < nFunctions; i++) {
				String functionName = aggregationsList[i];
				// The lookup uses the upper-cased name, so "sum" and "Sum" find the same ID.
				// _AggFunctionsMap must be filled before this runs; importInformationMap does
				// that.
				String functionID = (String) _AggFunctionsMap
						.get(functionName.toUpperCase());
				Function function = null;

				if (functionID != null) {
					function = _serverProperties
							.getFunctionByID(functionID);

					// Only functions valid for this DataItem can be changed.
					if (validAggregations.contains(function)) {
						dataItem.setAggregationTypeSupported(function, selected);
					} else {
						function = null;
					}
				}

				// An unknown name and a name not valid for this item are both collected. The loop
				// finishes first, so functions already toggled stay changed when the exception is
				// thrown.
				if (function == null) {
					invalidFunctionIds.add(functionName);
					nError++;
				}
			}
		}

		if (nError > 0) {
			String msgID = (update) ? "ProcInfoMaps.InvalidFunctionsForUpdate.fmt.txt"
					: "ProcInfoMaps.InvalidFunctionsForInsert.fmt.txt";
			errorMsg = getMessageFormatter(msgID, new Object[] {
														dataItem.getIntraModelID(),
														new ArrayMessageFormatter( 1, invalidFunctionIds
																				.toArray()) });
			throw new MetadataException(errorMsg);
		}

	}

}
