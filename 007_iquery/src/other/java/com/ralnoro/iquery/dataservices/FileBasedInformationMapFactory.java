package com.ralnoro.iquery.dataservices;

import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.ILibref;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SAS.NoAccessMethod;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.dataretrieval.convenience.ConnectionObjectInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.InMemoryInformationMapImpl;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Credentials;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryConnection;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryFactory;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySoftwareServer;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.impl.JFSUserIdentityInterface;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.rio.MVAConnection;
import com.ralnoro.services.connection.BridgeServer;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ManualConnectionFactoryConfiguration;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.UserException;

/**
 * Class responsible for creating information maps based on physical tables. The map
 * creation algorithm is as follows:
 * <ul>
 * <li>Set connection information
 * <li>Set library information
 * <li>Query server for a list of available tables
 * <li>Create a map for a particular table
 * <li>Repeat last two steps as necessary
 * <li>Call dispose when done
 * </ul>
 */
public class FileBasedInformationMapFactory {

	/*
	 * The session against which all tables in this information map are declared.
	 */
	private SessionContextInterface _session;

	/*
	 * Repository name.
	 */
	private String _repositoryName;

	/*
	 * The connection object.
	 */
	private ConnectionObjectInterface _connectionObject;

	/*
	 * The user context.
	 */
	private UserContextInterface _userContext;

	/*
	 * The JFS user identity. This identity applies only to a particular connection.
	 */
	private UserIdentityInterface _userIdentity;

	/*
	 * The JFS in memory connection. Represents connection info for a server.
	 */
	private InMemoryConnection _connection;

	/*
	 * The JFS in memory library.
	 */
	private InMemorySASLibrary _library;

	/*
	 * The physical representation of the SAS server.
	 */
	private RelationalServer _softwareServer;

	/*
	 * List of tables available through _mvaConnection.
	 */
	private List _tableNames;

	/*
	 * MVA connection to a SAS server.
	 */
	private MVAConnection _mvaConnection;

	/*
	 * IDataService interface used to talk to MVA connection.
	 */
	private IDataService _rio;

	/*
	 * IWorkspace interface used by _rio to get services.
	 */
	private IWorkspace _iWorkspace;

	/**
	 * Creates a new factory.
	 * <p>
	 * 
	 * @param sci
	 *            A session
	 */
	public FileBasedInformationMapFactory(SessionContextInterface sci) {
		// A session is required because setConnectionInformation takes its user context from it.
		if (sci == null)
			throw new IllegalArgumentException(IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.SessionNull.Message.txt"));

		_session = sci;

		// Until these are set, getTables and newInformationMap throw IllegalStateException.
		_connection = null;
		_library = null;
	}

	/**
	 * Sets connection information.
	 * <p>
	 * 
	 * @param hostname
	 *            Name of host to connect
	 * @param port
	 *            Port on that host
	 * @param userid
	 *            SAS login ID
	 * @param password
	 *            SAS password
	 * @throws DataServicesException
	 *             An error occurred while setting connection information.
	 */
	public void setConnectionInformation(String hostname, String port, String userid,
			String password) throws DataServicesException {
		try {
			// Create the user context.
			_userContext = _session.getUserContext();
			// The session's own user context is renamed to the login ID and receives the new
			// identity, so the change is visible outside this factory.
			_userContext.setName(userid);

			// Create the user identity and add it to the context.
			_userIdentity = new JFSUserIdentityInterface();
			_userIdentity.setPrincipal(userid);
			_userIdentity.setCredential(password);
			_userIdentity.setDomain("InMemoryDomain");
			// Only RemoteException is converted here. Other failures propagate unchanged.
			_userContext.addIdentity(_userIdentity);
		} catch (RemoteException e) {
			throw new DataServicesException(e, IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.UnableToCreateuserIdentity.Message.txt"));
		}

		try {
			// Try to create a connection.
			_connection.setHostname(hostname);
			// Host and port must be stored on the connection before _connect runs, because
			// _connect reads them back from it. A DataServicesException from _connect passes
			// through, since only MetadataException is caught.
			_connection.setPort(port);

			// Connect using MVA services.
			_connect();
		} catch (MetadataException e) {
			throw new DataServicesException(e, IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.UnableToCreateConnection.Message.txt"));
		}
	}

	/**
	 * Stores the library information.
	 * <p>
	 * 
	 * @param libraryID
	 *            LIBREF for library
	 * @param libraryEngine
	 *            Engine to use, for example "V6"
	 * @param libraryPath
	 *            Physical path for files. This should be a SAS-qualifed file name, like
	 *            "SASHELP"
	 * @throws DataServicesException
	 *             Thrown if an error occurred while getting the tables for the library.
	 */
	public void setLibnameInformation(String libraryID, String libraryEngine, String libraryPath)
			throws DataServicesException {
		// Requires setConnectionInformation to have been called first.
		if (_connection == null)
			throw new IllegalStateException(IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.ConnectionMustExist.Message.txt"));

		try {
			// Create library.
			_library = new InMemorySASLibrary("INMEMORY", libraryID, libraryEngine, libraryPath);

			// Get the version of the SAS server.
			String version = "";
			try {
				// A failure to read the version is only logged. Library setup still continues.
				version = _mvaConnection.getMetaData().getDatabaseProductVersion();
			} catch (SQLException e) {
				Logger.error(IQDataServicesResourceBundle
						.getStringResource("FileBasedInformationMapFactory.ErrorVersionNumber.txt"),
						getClass(), e);
			}

			((InMemorySoftwareServer) _softwareServer).setVersion(version);

			List softwareServers = new ArrayList();
			// The library is tied to this factory's single server.
			softwareServers.add(_softwareServer);

			_library.setSoftwareServers(softwareServers);

			// Get a list of tables for this library.
			_readTableNames();
		} catch (MetadataException e) {
			throw new DataServicesException(e, IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.ErrorGettingTables.Message.txt"));
		}
	}

	/**
	 * Obtains a List of Strings that represent the tables in the library that was
	 * previously configured by setLibnameInformation().
	 * <p>
	 * 
	 * @return The List of available tables
	 * @exception IllegalStateException
	 *                Thrown if connection information or library information have not
	 *                been previously set.
	 */
	public List getTables() throws DataServicesException {
		if (_connection == null)
			throw new IllegalStateException(IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.ConnectionMustExist.Message.txt"));
		if (_library == null)
			throw new IllegalStateException(IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.LibraryMustExist.Message.txt"));

		List result = null;

		// Returns the factory's own list, not a copy. After dispose, the checks above throw
		// instead.
		result = _tableNames;

		return result;
	}

	/**
	 * Creates a map for the specified table.
	 * <p>
	 * 
	 * @param tableName
	 *            Name of table
	 * @return A map
	 * @exception DataServicesException
	 *                Thrown if the map could not be created.
	 * @exception IllegalArgumentException
	 *                Thrown if the table name is null.
	 * @exception IllegalStateException
	 *                Thrown if connection information or library information have not
	 *                been previously set.
	 */
	public InformationMap newInformationMap(String tableName) throws DataServicesException {
		if (tableName == null)
			throw new IllegalArgumentException(IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.TableIsNull.Message.txt"));

		if (_connection == null)
			throw new IllegalStateException(IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.ConnectionMustExist.Message.txt"));
		if (_library == null)
			throw new IllegalStateException(IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.LibraryMustExist.Message.txt"));

		InformationMap result = null;

		result = _createMap(tableName);

		return result;
	}

	/**
	 * Cleans up and must be called when the caller is finished with this class.
	 * <p>
	 */
	public void dispose() {
		if (_userIdentity != null) {
			// The identity was added to the session's user context, which outlives this factory,
			// so its credentials are cleared before the reference is dropped.
			_userIdentity.setDomain(null);
			_userIdentity.setPrincipal(null);
			_userIdentity.setCredential(null);
		}
		_userContext = null;
		_userIdentity = null;
		_connection = null;

		_library = null;
		_softwareServer = null;
		_tableNames = null;

		// Close failures are only logged, so the workspace close below still runs. If no
		// connection was ever made, the null dereference is caught here as well.
		try {
			_mvaConnection.close();
		} catch (Exception e) {
			Logger.error(IQDataServicesResourceBundle.getStringResource(
					"FileBasedInformationMapFactory.ErrorClosingConnection.Message.txt"), getClass());
		}
		_mvaConnection = null;
		_rio = null;

		// The workspace is closed after the MVA connection, which was built on its data service.
		try {
			_iWorkspace.Close();
		} catch (Exception e) {
			Logger.error(IQDataServicesResourceBundle.getStringResource(
					"FileBasedInformationMapFactory.ErrorClosingWorkspace.Message.txt"), getClass());
		}
		_iWorkspace = null;
	}

	/**
	 * Converts a string to a data item ID by delegating to the map's
	 * generateIntraModelID().
	 * 
	 * @param map
	 *            map
	 * @param text
	 *            text
	 */
	public String convertToDataItemID(InformationMap map, String text) {
		String tempLabel = null;
		tempLabel = map.generateIntraModelID(text);

		return tempLabel;
	}

	/**
	 * Provides the logic for converting a string to a valid data item label. This method
	 * ensures that the string looks nice by removing extraneous spaces and proper nouning.
	 * 
	 * @param str
	 *            String
	 */
	public String convertToDataItemLabel(String str) {
		// str must not be null. Letters and digits are kept, and each run of other characters
		// becomes one space. Example: "ORDER_date  2" becomes "ORDER date 2". A leading or
		// trailing separator stays as a single space.
		StringBuffer label = new StringBuffer();

		for (int index = 0; index < str.length(); index++) {
			char ch = str.charAt(index);
			if (Character.isLetterOrDigit(ch))
				label.append(ch);
			else {
				if (label.length() == 0 || !Character.isWhitespace(label.charAt(label.length() - 1)))
					label.append(' ');
			}
		}

		// Upper- and lowercase.
		boolean isUpper = false;
		for (int index = 0; index < label.length(); index++) {
			// The first character and any character after a space are uppercased, and all others
			// lowercased. Example: "ORDER date 2" becomes "Order Date 2".
			isUpper = (index == 0) || Character.isWhitespace(label.charAt(index - 1));

			char ch = label.charAt(index);
			if (isUpper)
				label.setCharAt(index, Character.toUpperCase(ch));
			else
				label.setCharAt(index, Character.toLowerCase(ch));
		}

		return label.toString();
	}

	/**
	 * Creates a client-to-server MVA connection to a SAS server.
	 * <p>
	 * 
	 * @exception DataServicesException
	 *                Thrown when the MVA connection creation fails.
	 */
	private void _connect() throws DataServicesException {
		String hostname = null;

		try {
			hostname = _connection.getHostname();

			// The first credentials entry supplies the user and password. An empty list fails here
			// and is reported as a connection error.
			Credentials credential = (Credentials) _connection.getCredentialsList().get(0);
			// The port string given to setConnectionInformation must parse as an int. Otherwise
			// the failure is wrapped below.
			int port = Integer.parseInt(_connection.getPort());

			// Create the system's bridge description.
			BridgeServer bridge = new BridgeServer("440196d4-90f0-11d0-9f41-00a024bb830c", hostname, port);

			// Create the connection factory configuration object.
			ManualConnectionFactoryConfiguration config = new ManualConnectionFactoryConfiguration(bridge);

			// Request the Workspace object and narrow to IWorkspace.
			_iWorkspace = IWorkspaceHelper.narrow(ConnectionFactoryManager.getConnectionFactory(config)
					.getConnection(credential.getUserid(), credential.getPassword()).getObject());

			_rio = _iWorkspace.DataService();

			// Create the MVA connection.
			Properties props = new Properties();
			_mvaConnection = new MVAConnection(_rio, props);
		} catch (Exception e) {
			// hostname is still null if the failure came before it was read.
			String[] args = {hostname};
			throw new DataServicesException(e, IQDataServicesResourceBundle.getMessageString(
					"FileBasedInformationMapFactory.ErrorMakingConnection.Message.fmt.txt", args));
		}
	}

	/**
	 * Builds a list of tables that are in the library for this object.
	 * <p>
	 * 
	 * @exception DataServicesException
	 *                Thrown if the list of tables could not be obtained.
	 */
	private void _readTableNames() throws DataServicesException {
		try {
			// Add the LIBNAME.
			ILibref libref = _assignLibref();

			// Obtain a list of tables.
			StringSeqHolder holder = new StringSeqHolder();
			libref.ListDataSets(holder);

			_tableNames = new ArrayList();

			// Each returned name must be non-empty, because its first and last characters are
			// read. An empty name throws, and the throw is reported as a table listing error.
			for (int index = 0; index < holder.value.length; index++) {
				String table = holder.value[index];

				// Skip names enclosed in single quotes.
				if (!(table.charAt(0) == '\'' && table.charAt(table.length() - 1) == '\''))
					_tableNames.add(table);
			}
		} catch (Exception e) {
			throw new DataServicesException(e, IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.ErrorGettingTables.Message.txt"));
		} finally {
			// Remove the LIBNAME.
			_deassignLibref();
		}
	}

	/**
	 * Creates an information map for the specified table. This method iterates
	 * through all columns in the table and creates data items for each column.
	 * <p>
	 * 
	 * @param tableName
	 *            The name of the table for which the map will be created
	 * @return The newly-created information map.
	 * @exception DataServicesException
	 *                Thrown when the map could not be created
	 */
	private InformationMap _createMap(String tableName) throws DataServicesException {
		InformationMap map = null;
		ResultSet columnInfo = null;

		try {
			// The libref must be assigned so the metadata query below can see the library's
			// tables. It is removed after the map is built.
			_assignLibref();

			// Get metadata about the table.
			map = InMemoryInformationMapImpl.newInformationMap(IntelligentQueryMetadataServiceFactory
					.newService(), _session);
			// The library label is used as the schema pattern, and "%" matches every column of the
			// table.
			columnInfo = _mvaConnection.getMetaData().getColumns(null, _library.getLabel(),
					tableName, "%");

			// Create the path used when accessing this table.
			AccessPathToRelationalData accessPath = new AccessPathToRelationalData(_softwareServer,
					_library);

			// Create the table.
			InMemoryTable table = InMemoryFactory.getInstance().newTable();
			table.setLabel(tableName);
			table.setAccessPath(accessPath);

			List columns = new ArrayList();

			// Warnings are logged only and do not stop map creation.
			SQLWarning warning = columnInfo.getWarnings();
			if (warning != null)
				Logger.warn(warning.getLocalizedMessage(), this, warning);

			List tables = new ArrayList();
			List dataItems = new ArrayList();

			// One Column is created per result row, in result set order.
			while (columnInfo.next()) {
				Column column = _createColumn(columnInfo, table);
				columns.add(column);
			}

			table.setColumns(columns);

			tables.add(table);

			DataSourceTable dataSourceTable = map.newDataSourceTable(_softwareServer, _library,
					table);
			map.addDataSource(dataSourceTable);

			// Now create the data item for each column.
			DataItem dataItem = null;

			// Data items are fetched by position from the data source table's columns. This
			// assumes that list matches columns in order and count.
			for (int index = 0; index < columns.size(); index++) {
				dataItem = _createDataItem(dataSourceTable, index, map);
				dataItems.add(dataItem);
			}

			// Associate the table with the library.
			_library.setTables(tables);
		} catch (Exception e) {
			throw new DataServicesException(e, IQDataServicesResourceBundle
					.getStringResource("FileBasedInformationMapFactory.ErrorCreatingMap.Message.txt"));
		} finally {
			if (columnInfo != null) {
				try {
					columnInfo.close();
				} catch (SQLException e) {
					Logger.error(e.getLocalizedMessage(), getClass(), e);
				}
			}

			// Don't need LIBREF
			_deassignLibref();
		}

		return map;
	}

	/**
	 * Creates a column that represents a "real" column in the physical layer. Information
	 * from columnInfo is copied into the DBMS- and SAS-specific parts of the JFS
	 * InMemoryColumn.
	 * <p>
	 * 
	 * @param columnInfo
	 *            Information gathered from calling getColumns() on a JDBC connection.
	 * @param table
	 *            The table to which the column belongs
	 * @return The newly-created column
	 * @exception MetadataException
	 *                Thrown when a column can't be created.
	 * @exception SQLException
	 *                Thrown when information from columnInfo cannot be read.
	 */
	private Column _createColumn(ResultSet columnInfo, InMemoryTable table)
			throws MetadataException, SQLException {

		// Create the values for the DBMS- and SAS-specific columns.
		String dbmsColumnName = _getStringValue(columnInfo, 4);
		// Standard getColumns result positions: 4 is COLUMN_NAME, 5 DATA_TYPE, 6 TYPE_NAME, 7
		// COLUMN_SIZE, 12 REMARKS and 16 CHAR_OCTET_LENGTH.
		String dbmsRemarks = _getStringValue(columnInfo, 12);

		int dbmsPrecision = columnInfo.getInt(7);

		String sasColumnName = _getStringValue(columnInfo, 4);
		int sasLength = columnInfo.getInt(16);
		String sasFormat = _getStringValue(columnInfo, 6);
		int dbmsDataType = columnInfo.getInt(5);

		// From an MVA connection, we will get one of the following data types:
		// VARCHAR (JDBC type 12)
		// FLOAT (JDBC type 6)
		// DATE (JDBC type 91)
		int dbmsSQLType = 2;
		String dbmsTypeName = "double";
		String sasDataType = "N";

		// Any other JDBC type keeps the "double" and "N" defaults set above.
		if (dbmsDataType == 12) {
			dbmsSQLType = 3;
			dbmsTypeName = "character";
			sasDataType = "C";
		} else if (dbmsDataType == 91) {
			dbmsSQLType = 4;
			dbmsTypeName = "date";
			sasDataType = "N";
		} else if (dbmsDataType == 6) {
			dbmsSQLType = 2;
			dbmsTypeName = "double";
			sasDataType = "N";
		}

		InMemoryColumn column = InMemoryFactory.getInstance().newColumn();
		column.setOwningTable(table);
		column.setLabel(dbmsColumnName);
		column.setDescription(dbmsRemarks);
		column.setDbmsName(dbmsTypeName);
		// The raw JDBC type code from position 5 is stored, not the mapped value.
		column.setDbmsType(dbmsDataType);
		column.setDbmsLength(dbmsPrecision);
		column.setSasName(sasColumnName);
		column.setSasType(sasDataType);
		column.setSasLength(sasLength);
		column.setSasFormat(sasFormat);

		return column;
	}

	/**
	 * Creates a data item for the specified table column.
	 * <p>
	 * 
	 * @param table
	 *            The data source table that owns this data item
	 * @param columnIndex
	 *            The column to base the logical data item on
	 * @param map
	 *            map
	 * @return A newly-created DataItem
	 * @exception MetadataException
	 *                Thrown when there is a problem creating the data item
	 */
	private DataItem _createDataItem(DataSourceTable table, int columnIndex, InformationMap map)
			throws MetadataException {
		// columnIndex must be within the data source table's column list.
		QualifiedColumn qualifiedColumn = (QualifiedColumn) table.getColumns().get(columnIndex);

		DataItem dataItem = map.newDataItem();
		dataItem.setExpression(qualifiedColumn);

		// Make all actions valid except "OTHER_LOOKUP"
		List validActions = dataItem.getValidActions();
		Iterator iter = validActions.iterator();

		while (iter.hasNext()) {
			DataItemActionType actionType = (DataItemActionType) iter.next();
			// All valid actions except OTHER_LOOKUP are enabled. The comparison is by reference.
			if (actionType != DataItemActionType.OTHER_LOOKUP) {
				dataItem.setActionSupported(actionType, true);
			}
		}

		String intraModelID = convertToDataItemID(map, qualifiedColumn.getLabel());
		dataItem.setIntraModelID(intraModelID);

		String label = convertToDataItemLabel(qualifiedColumn.getLabel());
		dataItem.setLabel(label);

		String description = IQDataServicesResourceBundle.getMessageString(
				"FileBasedInformationMapFactory.PhysicalColumn.Message.txt",
				new String[] {qualifiedColumn.getLabel()});

		dataItem.setDescription(description);
		// Category usage is the default. It is replaced below for expression type 2 when server
		// properties exist.
		dataItem.setUsage(DataItemActionType.USAGE_CATEGORY);

		List aggregationTypes = dataItem.getSupportedAggregationTypesList();
		Iterator iter2 = aggregationTypes.iterator();

		while (iter2.hasNext()) {
			// Every aggregation the item lists as supported is enabled before a default is chosen.
			dataItem.setAggregationTypeSupported((Function) iter2.next(), true);
		}

		ServerProperties serverProperties = map.getServerProperties();

		// Without server properties, no default aggregation is set and usage stays category.
		if (serverProperties != null) {
			Function countFunction = serverProperties
					.getFunctionByNameID(FunctionNameID.COUNT);
			Function sumFunction = serverProperties.getFunctionByNameID(FunctionNameID.SUM);

			if (dataItem.getExpressionType() == 2) {
				// SUM with aggregate usage makes this item one that
				// DataRetrievalUtil.isItemToSummarize accepts.
				dataItem.setAggregationTypeSupported(sumFunction, true);
				dataItem.setAggregationType(sumFunction);
				dataItem.setUsage(DataItemActionType.USAGE_AGGREGATE);
			} else {
				dataItem.setAggregationTypeSupported(countFunction, true);
				dataItem.setAggregationType(countFunction);
			}
		}

		String format = qualifiedColumn.getSasFormat();

		// A null or empty SAS format leaves the item's format unset.
		if (format != null && format.length() > 0)
			dataItem.setFormat(format);

		dataItem.setSortDirection(DataItemActionType.SORT_NONE);
		dataItem.setIsHidden(false);

		// Add the business item to the map.
		map.getRootMapFolder().addBusinessItem(dataItem);

		return dataItem;
	}

	/**
	 * Adds the library and returns a reference to it.
	 * <p>
	 * 
	 * @return An ILibref interface reference.
	 * @exception MetadataException
	 *                Thrown when the libname can't be added
	 * @exception UserException
	 *                Thrown when the LIBNAME isn't allowed.
	 * @exception NoAccessMethod,
	 *                GenericError Thrown if an internal SAS error occurs
	 */
	private ILibref _assignLibref() throws MetadataException, UserException, NoAccessMethod,
			GenericError {
		// List the currently assigned librefs before assigning this one.
		StringSeqHolder libRefs = new StringSeqHolder();
		_rio.ListLibrefs(libRefs);
		// The libref takes the library label as its name, with the library's engine, path and
		// options. Assignment errors propagate to the caller.
		return _rio.AssignLibref(_library.getLabel(), _library.getEngine(), _library.getPath(),
				_library.getOptions());
	}

	/**
	 * Removes the library from SAS.
	 * <p>
	 */
	private void _deassignLibref() {
		try {
			// Only UserException is caught and logged, so removing the libref never raises a
			// checked exception to callers.
			_rio.DeassignLibref(_library.getLabel());
		} catch (UserException e) {
			Logger.error(IQDataServicesResourceBundle.getStringResource(
					"FileBasedInformationMapFactory.ErrorRemovingLIBNAME.Message.txt"), getClass(),
					e);
		}
	}

	/**
	 * Retrieves string data from a column in columnInfo. This method strips away leading
	 * and trailing blanks.
	 * <p>
	 * 
	 * @param columnInfo
	 *            The result set which contains column information
	 * @param columnIndex
	 *            The ordinal position of the column to get from columnInfo
	 * @return The string that was retrieved.
	 */
	private String _getStringValue(ResultSet columnInfo, int columnIndex) throws SQLException {

		String value = columnInfo.getString(columnIndex);

		if (value != null)
			value = value.trim();

		// wasNull refers to the column just read, so a SQL NULL is returned as null. Other values
		// are trimmed, so "  ABC " becomes "ABC".
		if (columnInfo.wasNull())
			value = null;

		return value;
	}
}
