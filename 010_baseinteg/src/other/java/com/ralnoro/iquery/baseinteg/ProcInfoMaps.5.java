package com.ralnoro.iquery.baseinteg;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class ProcInfoMaps
{
	private SessionContextInterface _session;
	private IntelligentQueryMetadataServiceInterface _service;
	private InformationMap _map = null;
	private boolean _isRelational;
	private Properties _options;
	private boolean _hasDataSource;
	private boolean _noVerify = false;
	private ServerProperties _serverProperties = null;
	private IQDataServices _dataServices = null;
	private DataSourceCube _cube = null;

	/**
	 * Only column-structured items get an aggregation. Server properties are fetched once and
	 * cached; without them the item is left unchanged.
	 */
	private void configureAggFunctions(DataItem item) throws com.ralnoro.iquery.metadata.MetadataException 
	{
		if (_serverProperties == null)
			_serverProperties = _map.getServerProperties();

		if (_serverProperties != null)
		{
			int type = item.getExpressionType();

			StructureOfDataItem itemStruct = item.getStructure();
			if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN) {

				// Aggregation functions the item supports
				List supportedFunctions = item.getSupportedAggregationTypesList();
				Function newAggFunction;


				// An explicit aggregation type is kept if supported and otherwise replaced by the
				// first supported one. The defaults below apply only when no type is set.
				if ((newAggFunction = item.getAggregationType()) != null) {
					// Just make sure the function is one of the supported functions.
					if (!item.isAggregationTypeSupported(newAggFunction)) {
						newAggFunction = (Function) supportedFunctions.get(0);
						item.setAggregationType(newAggFunction);
					}
					return;
				}
		
				// count, sum functions aggregation type depending upon its datatype
				Function countFunction = _serverProperties.getFunctionByNameID(FunctionNameID.COUNT);
				Function sumFunction = _serverProperties.getFunctionByNameID(FunctionNameID.SUM);
		
				// The default is COUNT. Expression type 2, which setFormatValue maps to numeric
				// formats, gets SUM, except a qualified column of type 3, which keeps COUNT.
				newAggFunction = countFunction;
		
				if (type == 2) {
					newAggFunction = sumFunction;
		
					ExpressionInterface expr = item.getExpression();
					if (expr instanceof QualifiedColumn) {
						QualifiedColumn column = (QualifiedColumn) expr;
						if (column.getExpressionType() == 3)
							newAggFunction = countFunction;
					}
				}

				// Make sure that the function is one of the supported functions.
				if (!item.isAggregationTypeSupported(newAggFunction)) {
					// An unsupported default falls back to the first supported function. An item
					// supporting none is an error naming its intra-model ID.
					if (supportedFunctions.size() == 0) {
						Object [] args = {item.getIntraModelID()};
						MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.EmptyAggregationsList.fmt.txt", args);
						throw new com.ralnoro.iquery.metadata.MetadataException(errorMsg);
					}
					newAggFunction = (Function) supportedFunctions.get(0);
				}
				item.setAggregationType(newAggFunction);
			}
		}
	}

	/**
	 * Column, dimension, hierarchy and level items get all usages and plain sorts, defaulting to
	 * category usage and no sort; only the last three also get hierarchical sorts. Measures cannot
	 * be categories, default to aggregate usage and keep their sort actions. Other structures are
	 * unchanged.
	 */
	private void setDefaultActionsSupported(DataItem  item) throws com.ralnoro.iquery.metadata.MetadataException
	{
		StructureOfDataItem struct = item.getStructure();

		if (struct == StructureOfDataItem.STRUCTURE_COLUMN) {
			item.setActionSupported(DataItemActionType.USAGE_DETAIL, true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY, true);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE, true);

			item.setActionSupported(DataItemActionType.SORT_NONE, true);
			item.setActionSupported(DataItemActionType.SORT_DESCENDING, true);
			item.setActionSupported(DataItemActionType.SORT_ASCENDING , true);
			item.setUsage(DataItemActionType.USAGE_CATEGORY);
			item.setSortDirection(DataItemActionType.SORT_NONE);
		}
		else if (struct == StructureOfDataItem.STRUCTURE_DIMENSION || 
				 struct == StructureOfDataItem.STRUCTURE_HIERARCHY  ||
				 struct == StructureOfDataItem.STRUCTURE_LEVEL		
				)
		{
			item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_ASCENDING, true);
			item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_DESCENDING, true);
			item.setActionSupported(DataItemActionType.USAGE_DETAIL, true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY, true);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE, true);

			item.setActionSupported(DataItemActionType.SORT_NONE, true);
			item.setActionSupported(DataItemActionType.SORT_DESCENDING, true);
			item.setActionSupported(DataItemActionType.SORT_ASCENDING , true);
			item.setUsage(DataItemActionType.USAGE_CATEGORY);
			item.setSortDirection(DataItemActionType.SORT_NONE);
		}
		else if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
			item.setActionSupported(DataItemActionType.USAGE_DETAIL, true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY, false);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE, true);
			item.setUsage(DataItemActionType.USAGE_AGGREGATE);
		}
	}

	/**
	 * Sets the display format of column and measure items, from a business resource first and then
	 * from physical resources. Other structures are left alone.
	 */
	private void setFormatValue(DataItem dataItem) throws com.ralnoro.iquery.metadata.MetadataException, SASFormatException
	{
		int actualDataItemType = dataItem.getExpressionType();
		ExpressionInterface expr = dataItem.getExpression();
		StructureOfDataItem itemStruct = dataItem.getStructure();

		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN && 
			itemStruct != StructureOfDataItem.STRUCTURE_MEASURE) 
		{
			return;
		}

		SASFormatCategory formatType;
		List formatsList = null;

		// Decide the Format type, used to get the first format from the list
		if (_serverProperties == null)
			_serverProperties = _map.getServerProperties();

		// Type 2 uses numeric formats, 3 uses character formats, and every other type uses
		// date/time formats.
		formatType = (actualDataItemType == 2) ? SASFormatCategory.NUMERIC_CATEGORY :
					 (actualDataItemType == 3) ? SASFormatCategory.CHARACTER_CATEGORY :
                      SASFormatCategory.DATE_TIME_CATEGORY;

		formatsList = _serverProperties.getSASFormatDescriptions(formatType);

		String firstValidFormat = null;

		// assign it to the first available SAS format (format + width).
		Iterator iter = formatsList.iterator();
		if (iter.hasNext()) {
			SASFormatDescription fmtDescription = (SASFormatDescription) iter.next();

			// The text is base name, width, a dot, and the decimal width when it is 0 or more.
			// Base "F", width 8 and decimals 2 give "F8.2"; decimals -1 gives "F8.". With an empty
			// list this stays null, so every fallback below sets no format.
			firstValidFormat = fmtDescription.getBaseFormatName() + fmtDescription.getDefaultWidth() + ".";
			int d = fmtDescription.getDefaultDecimalWidth();
			if (d > -1)
				firstValidFormat += d;
		}

		DataItemActionType usageType = dataItem.getUsage();

		// Expression Resources of the dataitem
		Class expressionClass = (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE) ? Measure.class : Column.class;
		List exprResources = dataItem.getResources(expressionClass, 0);

		// Business Resources of the data item
		List businessResources = dataItem.getResources(DataItem.class, 0);

		// If the number of businessResources is greater than 1,  set format to null.
		if (businessResources.size() > 1) {
			dataItem.setFormat(null);
			return;
		}

		if (businessResources.size() == 1) {

			// Without expression resources and with the same type, inherit the format of the business resource.
			if ((exprResources.size() == 0) &&
				(dataItem.getExpressionType() == ((DataItem) businessResources.get (0)).getExpressionType())) {
				dataItem.setFormat(((DataItem) businessResources.get(0)).getFormat());
				return;
			}else{
				// Otherwise no format is inherited.
				dataItem.setFormat(null);
				return;
			}
		}

		if (businessResources.size() == 0) {
			// get default format from the physical resource,
			// if the structure of dataItem is STRUCTURE_COLUMN.
			if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN){

				List columns = exprResources;

				if ( columns.size() > 1) {

					// This reads the expression's own type, not the item's. Only types 3 to 6 in
					// aggregate usage get the default format.
					int type = dataItem.getExpression().getExpressionType();

					switch (type) {

					 case 3:
					 case 4:
					 case 5:
					 case 6:
							if (usageType == DataItemActionType.USAGE_AGGREGATE)
								dataItem.setFormat(firstValidFormat);
							else
								dataItem.setFormat(null);

							break;

					 default:
					 	 	dataItem.setFormat(null);
							break;
					}
					return;
				}

				// The column is the single column resource or, when there are none, the expression
				// itself. A column item with no column resources and a non-column expression falls
				// through and keeps its current format.
				if ((columns.size() == 1) || (expr instanceof QualifiedColumn)){

					QualifiedColumn thisColumn;

					if ((columns.size()) == 0) {
						thisColumn = (QualifiedColumn) expr;
					}
					else {
						thisColumn = (QualifiedColumn) columns.get(0);
					}

					String SASFormat = thisColumn.getSasFormat();
					if (SASFormat != null && SASFormat.length() > 0){
						if (isValidFormat(dataItem, SASFormat, false))
							dataItem.setFormat(SASFormat);
						else
							dataItem.setFormat(firstValidFormat);
					}
					else {
						// Without a column format, types 2 and 3 get no format and other types get
						// the default.
						if (actualDataItemType == 3 ||
								actualDataItemType == 2) {
							dataItem.setFormat(null);
						}
						else
							dataItem.setFormat(firstValidFormat);
					}

					return;
				 }

			}

			if (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE){

				List measures = exprResources;
				// Needs exactly one measure resource, or an OMAMeasure expression when there are
				// none. An invalid measure format gives no format rather than the default.
				if ((measures.size() == 1) || (expr instanceof OMAMeasure)){

					OMAMeasure measure;
					if ((measures.size()) == 0)
						measure = (OMAMeasure) expr;
					else
						measure = (OMAMeasure) measures.get (0);

					String SASFormat = measure.getSasFormat();
					if (SASFormat != null && SASFormat.length() > 0) {
						if (isValidFormat(dataItem, SASFormat, false))
							dataItem.setFormat (SASFormat);
						else
							dataItem.setFormat (null);
					}
					else
						dataItem.setFormat(null);

					return;
				}else{
					//Without a single measure resource there is no
					//reasonable default format.
					dataItem.setFormat(null);
					return;
				}
			}
		}
	}

	private DataSourceCube newDataSourceCube(String serverName, String cubeName) throws com.ralnoro.iquery.metadata.MetadataException
	{
		DataSourceCube dataSourceCube = null;
		String schemaName = null;
		List serverTypes = new ArrayList();
		serverTypes.add(SASOlapServer.class);

		List servers = _service.getSoftwareServers(_session, serverTypes);
		SASOlapServer server = null;
		Cube thisCube;
		OlapSchema schema = null;
		Iterator itServers = servers.iterator();
		while (itServers.hasNext())
		{
			SASOlapServer thisServer = (SASOlapServer)itServers.next();
			// Server labels and cube names match case-sensitively. Only the first schema of the
			// first matching server is searched, and the loop stops at that server even when the
			// cube is absent, which then raises CubeNotFound.
			if (thisServer.getLabel().equals(serverName))
			{
				server = thisServer;
				List schemas = thisServer.getOlapSchemas();
				Iterator itSchemas = schemas.iterator();
				schema = (OlapSchema)itSchemas.next();
				schemaName = schema.getLabel();
				List cubes = schema.getCubes();
				Iterator itCubes = cubes.iterator();
				while (itCubes.hasNext())
				{
					thisCube = (Cube)itCubes.next();
					if (thisCube.getCubeName().equals(cubeName))
					{
						dataSourceCube = _map.newDataSourceCube(server, schema, thisCube);
						dataSourceCube.setLabel(cubeName);
						break;
					}
				}
				break;
			}
		}
		if (server==null)
		{
			// Message - Server not found
			String[] msgArgs = {serverName};
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ServerNotFound.fmt.txt", msgArgs);
			throw new MetadataException(message);
		}

		if (dataSourceCube==null)
		{
			// Message - Cube not found
			String[] msgArgs = {cubeName,  schemaName, serverName};
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.CubeNotFound.fmt.txt", msgArgs);
			throw new MetadataException(message);
		}

		return dataSourceCube;
	}


	private void checkDataSource()
	{
		// Only the first data source decides whether the map is relational; a non-relational one
		// is kept as the cube. With no data source the flags keep their previous values.
		List dsList = _map.getObjects(false, DataSource.class);
		if (dsList != null && dsList.size() != 0)
		{
			_hasDataSource = true;
			DataSource dataSource = (DataSource)dsList.get(0);
			StructureOfData dataSourceStruct = dataSource.getStructure();
			_isRelational = dataSourceStruct.isRelational();
			if (!_isRelational)
				_cube = (DataSourceCube)dataSource;
		}
	}

	// Limited parser for member filter expressions.
	private MemberFilterExpression parseForMemberFilterExpression(ResourceAwareStringExpression rase)
		throws com.ralnoro.iquery.metadata.MetadataException
	{
		List idents = rase.getExpressionIdentifiers();

		boolean isNegated = false;  // true means NOT IN
		int indexOfCond = -1;

		for (int i = 0; i < idents.size(); i++)
		{
			ExpressionIdentifier ei = (ExpressionIdentifier)idents.get(i);
			String value = ei.getStringValue();

			if (ei.isString() && value != null)
			{
				// NOT IN, <> and != are tested before IN and = because each negated operator
				// contains a positive one as a substring. All tests are case-insensitive substring
				// matches, and the first string token holding any of them marks the operator.
				if (value.trim().toUpperCase().indexOf("NOT IN") != -1 ||
						value.trim().toUpperCase().indexOf("<>") != -1 ||
						value.trim().toUpperCase().indexOf("!=") != -1)
				{
					indexOfCond = i;
					isNegated = true;
					break;
				}else
				if (value.trim().toUpperCase().indexOf("IN") != -1 ||
						value.trim().toUpperCase().indexOf("=") != -1)
				{
					indexOfCond = i;
					break;
				}
			}
		}

		if (indexOfCond ==  -1)
		{
			MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidOlapOperator.txt");
			throw new MetadataException(message);
		}

		// LHS
		DataItem dataItem = null;
		// Left of the operator exactly one resource is allowed, and it must be a data item. Plain
		// strings are skipped and any other token is rejected.
		for (int i = 0; i < indexOfCond; i++)
		{
			ExpressionIdentifier ei = (ExpressionIdentifier)idents.get(i);

			if (ei.isResource() == true)
			{
				BusinessModelResource bmo = ei.getBusinessModelResource();

				if (dataItem != null)
				{
					Object[] args = {dataItem.getIdentityString(), bmo.getIdentityString()};
					MessageFormatter message = getMessageFormatter("ProcInfoMaps.NoExpressionsOnLHS.fmt.txt", args);
					throw new MetadataException(message);
				}

				if ((bmo instanceof DataItem))
				{
					dataItem = (DataItem)bmo;
				}
				else
				{
					Object[] args = {bmo.getIdentityString()};
					MessageFormatter message = getMessageFormatter("ProcInfoMaps.DataItemExpectedOnLHS.fmt.txt", args);
					throw new MetadataException(message);
				}
			}else if(ei.isString() == false){
				Object[] args = {ei.getStringValue()};
				MessageFormatter message = getMessageFormatter("ProcInfoMaps.DataItemExpectedOnLHS.fmt.txt", args);
				throw new MetadataException(message);
			}
		}

		if (dataItem == null)
		{
			MessageFormatter message = getMessageFormatter("ProcInfoMaps.NoDataItemInFilter.txt");
			throw new MetadataException(message);
		}
		int type = dataItem.getExpressionType();

		List members = new ArrayList();
		for (int i = indexOfCond+1  ; i < idents.size(); i++)
		{
			ExpressionIdentifier ei = (ExpressionIdentifier)idents.get(i);

			if (ei.isOlapMember()){
				String value = ei.getStringValue();
				// Wrapping and then collapsing bracket runs leaves exactly one bracket on each
				// side. "A" becomes "[A]", and "[A]" becomes "[[A]]" and then "[A]".
				String value1 = "["+value+"]";
				String value2 = value1.replaceAll("^[\\[]*","[");
				String value3 = value2.replaceAll("[\\]]+$","]");

				StringExpression memberExpression  = new StringExpression();
				memberExpression.setText(value3);
				// Each member takes the left-hand data item's expression type. Strings on the
				// right are skipped and other non-member tokens are rejected.
				memberExpression.setExpressionType(type);
				members.add(memberExpression);
			}else if(ei.isString() == false){
				Object[] args = {ei.getStringValue()};
				MessageFormatter message = getMessageFormatter("ProcInfoMaps.OlapMemberExpectedOnRHS.fmt.txt", args);
				throw new MetadataException(message);
			}
		}

		MemberFilterExpression mfe = new MemberFilterExpression();

		mfe.setWhatToCompare(dataItem);
		mfe.setIsNegated(isNegated);
		mfe.setMemberNames( members );

		return mfe;
	}

	/**
	 * Splits at the first underscore only: "en_US" gives language "en" and country "US", while
	 * "a_b_c" gives country "b_c". The variant is always empty, and null or blank input gives the
	 * JVM default locale.
	 */
	static Locale convertSASLocaleToJavaLocale(String sasLocale)
	{
		if (sasLocale == null || sasLocale.trim().length() == 0)
		{
			return Locale.getDefault();
		}
		sasLocale = sasLocale.trim();
		String language = "";
		String country = "";
		String variant = "";
		int sep = sasLocale.indexOf('_');
		if (sep != -1)
		{
			language = sasLocale.substring(0, sep);
			country = sasLocale.substring(sep+1);
		}
		else
		{
			language = sasLocale;
		}
		Locale javaLocale = new Locale(language, country, variant);

		return javaLocale;
	}

	/**
	 * Returns 1 when there is no data source, and 2 when no stored process matches the name and,
	 * if given, the location. Returns 0 after replacing the stored process.
	 */
	public int setStoredProcess(String storedProcess, String storedProcessLoc)
		throws Exception
	{
		// Cannot set a stored process if there is no active data source
		if (!_hasDataSource)
			return 1;

		StoredProcessInterface spi = null;
		storedProcessLoc = (storedProcessLoc == null) ? null : storedProcessLoc.trim();
		List spList = _map.getAvailableStoredProcesses(true);
		boolean found = false;
		boolean hasLocation = (storedProcessLoc != null) && storedProcessLoc.trim().length() > 0;
		storedProcess = storedProcess.trim();
		if (storedProcess.length() == 0)
		{
			// A blank name counts as found without searching. The existing RunStoredProcess is
			// then removed and spi stays null, so the map is left with no stored process.
			found = true;
		}
		if (hasLocation && !storedProcessLoc.endsWith("/"))
		{
			storedProcessLoc = storedProcessLoc + '/';
		}

		Iterator it = spList.iterator();
		while (found == false && it.hasNext())
		{
			spi = (StoredProcessInterface)it.next();
			// Names match ignoring case, and the first match in the list wins.
			if (spi.getName().equalsIgnoreCase(storedProcess) == false)
				continue;
			if (hasLocation == false)
			{
				// No location was specified, and this SP has the correct name
				found = true;
				break;
			}

			// Check SP location
			PathUrl url = spi.getPathUrl();
			// Built to compare case-insensitively with the slash-terminated location. Root tree
			// "R" and path "P" give "/R/P/"; with no path the result is "/R/".
			String sbipPath = "/" + url.getRootTree() + '/';
			if (url.getPath() != null)
			{
				sbipPath = sbipPath + url.getPath();
				if (!sbipPath.endsWith("/"))
					sbipPath = sbipPath + "/";
			}
			if (sbipPath.equalsIgnoreCase(storedProcessLoc))
			{
				found = true;
				break;
			}
		}
		if (!found)
			return 2;

		// remove the existing stored process, if any
		List<BusinessRule> rules = _map.getObjects(false, BusinessRule.class);
		// Only the first RunStoredProcess rule is removed.
		for (BusinessRule rule : rules)
		{
			if (rule instanceof RunStoredProcess)
			{
				_map.removeBusinessRule(rule);
				break;
			}
		}

		if (spi != null)
		{	
			// set the new stored process
			StoredProcess spr = (StoredProcess)(Object)JFSResourceFactory.newJFSResource(spi);
			RunStoredProcess rsp = _map.newRunStoredProcess();
			rsp.setStoredProcess(spr);
			rsp.setLabel(spi.getName());
			_map.addBusinessRule(rsp);
		}
		return 0;
	}

	/**
	 * Returns null when the expression was built and, unless _noVerify is set, verified without
	 * complaint.
	 */
	private String setDataItemExpression(RootDataItem dItem, String expressionText, int exprType)
		throws com.ralnoro.iquery.metadata.MetadataException, DataServicesException
	{
		ExpressionInterface expression = null;
		String warning = null;
		try
		{
			expression = StringExpressionUtil.getInstance().newExpression(_map, 
												expressionText, exprType, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);

			if (!_noVerify)
				_dataServices.verify(_map, expression);
		}
		catch (DataServicesException e)
		{
			// if verification fails with reason code -2,
			// still set the expression and return a warning
			if (e.getReasonCode() != -2) 
				throw e;
			// Reason code -2 still sets the expression and returns the message wrapped in "%2z"
			// and "%n". Any other code propagates before setExpression, so the item keeps its old
			// expression.
			warning = "%2z" + e.getMessage() + "%n";
		}
		dItem.setExpression(expression);
		return warning;
	}


	private DataItem getDataItemFromColumn(String dsName, String columnName)
		throws com.ralnoro.iquery.metadata.MetadataException
	{
		DataItem dItem = null;
		// The name is looked up as a data source ID, and the result is treated as a table.
		DataSourceTable dsTable = (DataSourceTable)_map.getDataSourceByID(dsName);
		if ( dsTable == null)
		{
			Object[] args = { dsName };
			MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidDataSource.fmt.txt", args);
			throw new MetadataException(message);
		}
		List columns = dsTable.getColumns();
		Iterator itColumns = columns.iterator();
		while (itColumns.hasNext())
		{
			QualifiedColumn thisColumn = (QualifiedColumn)itColumns.next();
			String column = thisColumn.getSasName();
			// Column SAS names match ignoring case, and the first match becomes a new data item
			// built with _options.
			if (columnName.equalsIgnoreCase(column))
			{
				dItem = _map.newDataItem(thisColumn, _options);
				break;
			}
		}
		if (dItem == null)
		{
			Object[] args = { columnName ,  dsName }; 
			MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidColumn.fmt.txt", args);
			throw new MetadataException(message);
		}
		return dItem;
	}
}
