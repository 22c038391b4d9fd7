package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportProperties;
import com.ralnoro.iquery.metadata.business.ExportSelectionMetadata;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.ExportUploadMetadata;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryFactory;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.text.SASFormat;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ExportAbstract implements Export {
	
	private static final Logger _logger = LogManager.getLogger("ExportAbstract.class");
	

	private final BusinessModel _origBusinessModel;

	/**  * The Use of this Export*/
	private final ExportType _usage;
	
	/** The PROPERTIES to use for this export */
	private final LinkedHashSet<ExportProperties> _exportProperties = new LinkedHashSet<>();

	/** The maximum number of columns allowed in this export.   Default is 1,000 columns */
	private int _columnLimit = 1_000;

	/** The maximum number of tables allowed in this export.   Default is 10 tables */
	private int _tableLimit = 10;

	/** Output table information */
	private SASLibrary _SASLibrary = null;
	private String _libref = null;
	private String _path = null;
	private String _engine = null;
	private String _options = null;
	private String _tableName = null;
	
	private String _lasrData = null;
	private DataSourceTable _lasrDataSourceTable = null;
	private String _lasrCreateFile = null;
	private boolean _lasrCreate = false;
	private boolean _lasrAdd = false;
	private String _lasrPath = null;
	private int _lasrPort = 0;
	private String _lasrSigner = null;
	private String _lasrHost = null;
	private String _lasrInstall = null;
	private int _lasrNodes = 0;
	private int _lasrNthreads = 0;
	private String _outfile = null;
	private String _resultSetTableName = "";
	private String _JSONout = null;
	private String _JSONExportOptions[] = { "", "" };
	private StringBuffer _JSONOptions = null;
	private boolean _JSONMultipleOptions = false;
	private String _metaUser = null;
	private String _metaPswd = null;
	private String _metaServer = null;
	private String _metaRepname = null;
	private String _metaPort = null;
	private String _metaLibref = null;
	private SASWorkspaceServer _server = null;

	private DataSelection _exportDataSelection = null;
	private ExportSelectionMetadata _exportMetadata = null;
	private DataSelection _uploadDataSelection = null;
	private Boolean _preSummarized = false;
	private ExportUploadMetadata _uploadMetadata = null;
	
	// Default UDFS variables
	private String _lasrFormatLibref = null;
	private String _lasrFormatLibnameStmt = null;
	private String _udfTableName = null;
	private String _udfTableLibref = null;
	private boolean _onlyReferencedUdfs = true;
	private boolean _ignoreReachThruTable = false;

	/** Include all columns from tables involved -- just like "CreateTableAs by tablename" */
	private boolean _includeAllColumns = false;

	
	/**
	 * Must store its result through setUploadDataSelection() and may call setPreSummarized().
	 */
	protected abstract void buildUploadDataSelection() throws MetadataException;
	
	/**
	 * Must store its result through setExportMetadata().
	 */
	protected abstract void buildExportMetadata() throws MetadataException;
	
	/**
	 * Creates the empty export selection that buildExportDataSelection() then fills from
	 * origBusinessModel.
	 */
	protected abstract DataSelection newExportDataSelection(BusinessModel origBusinessModel) throws MetadataException;


	/**
	 * Duplicate properties collapse, and the caller's order is kept. If no data level is given,
	 * CSV and JSON default to AGGREGATE and every other usage defaults to ALL_DETAIL. If no output
	 * form is given, FULL_EXPORT is added. Defaults are appended after the given properties.
	 */
	ExportAbstract(BusinessModel businessModel, ExportType usage, final ExportProperties...properties) throws MetadataException {
		_origBusinessModel = businessModel;
		_usage = usage;
		// This buffer exists only for JSON usage. JSONOptions() and generateJSONStatement() both
		// use it.
		if (usage == ExportType.JSON) {
			_JSONOptions = new StringBuffer();
		}
		_exportProperties.addAll(Arrays.asList(properties));

		if ((!_exportProperties.contains(ExportProperties.AGGREGATE)) && 
			(!_exportProperties.contains(ExportProperties.ALL_DETAIL)) &&
			(!_exportProperties.contains(ExportProperties.DETAIL_WITH_FILTERS))) {
			if ((usage == ExportType.CSV) || (usage == ExportType.JSON)) {
				_exportProperties.add(ExportProperties.AGGREGATE);
			} else {
				// Everybody else has a default of All items at the detail level.
				_exportProperties.add(ExportProperties.ALL_DETAIL);
			}
		}
		if ((!_exportProperties.contains(ExportProperties.VIEW_ONLY)) &&
				(!_exportProperties.contains(ExportProperties.TABLE_ONLY)) &&
				(!_exportProperties.contains(ExportProperties.FULL_EXPORT))) {
			_exportProperties.add(ExportProperties.FULL_EXPORT);
		}

	}
	
	
	/**
	 * Without data items in the model or its ancestors, default items are generated from every
	 * data source in a new "DefaultItems" model, and all of them are added. With items, a
	 * DataSelection's own selected items are copied with their roles. All items are added as
	 * COLUMN only when that selection has none, or when the model is not a DataSelection.
	 */
	protected void buildExportDataSelection() throws MetadataException {

		BusinessModel origBusinessModel = getOrigBusinessModel();

		// One set is shared across every add in a single build. The base addRefToSelectedItems()
		// does not read it.
		Set<String> dimsAddedAlready = new HashSet<>();

		List<DataItem> dataItems = findExistingDataItemsToAdd(origBusinessModel);
		boolean noDataItems = dataItems.isEmpty();

		DataSelection exportDS;
		boolean addAllItems;
		if (noDataItems) {
			// generate dataItems
			BusinessModel defaultItemsModel = DataSelectionFactory.newDataSelection(origBusinessModel);
			defaultItemsModel.setLabel("Default items");
			defaultItemsModel.setID("DefaultItems");
			createDefaultDataItemsToAdd(defaultItemsModel, dataItems);
			exportDS = newExportDataSelection(defaultItemsModel);
			addAllItems = true;
		} else {
			// use exisiting dataItems
			exportDS = newExportDataSelection(origBusinessModel);

			if (origBusinessModel instanceof DataSelection) {
				DataSelection parentDs = (DataSelection) origBusinessModel;
				List<SelectedItem> selectedItems = parentDs.getSelectedItems();
				addAllItems = selectedItems.isEmpty();
				for (SelectedItem selectedItem : selectedItems) {
					DataItem item = selectedItem.getItem();
					DataItem itemRef = newRef(exportDS, item);
					addRefToSelectedItems(exportDS, itemRef, selectedItem.getRole(), dimsAddedAlready);
				}
			} else {
				addAllItems = true;
			}
		}
		
		if (addAllItems) {
			// add all existing dataItems
			addDataItems(exportDS, dimsAddedAlready, dataItems);
		}
		
		setExportDataSelection(exportDS);

	}
	
	protected void addDataItems(final DataSelection exportDS, final Set<String> dimsAddedAlready,
			final List<DataItem> dataItems) throws MetadataException {

		for (DataItem item : dataItems) {
			DataItem itemRef = newRef(exportDS, item);
			addRefToSelectedItems(exportDS, itemRef, Role.COLUMN, dimsAddedAlready);
		}
	}
	
	/**
	 * The reference copies the result set ID, usage and, only where the reference supports it, the
	 * format of the item it refers to. It is registered with the selection before usage and format
	 * are set.
	 */
	protected DataItemReference newRef(DataSelection selection, DataItem item) throws MetadataException {
		DataItemReference itemRef = selection.newDataItemReference(item);
		itemRef.setResultSetID(item.getResultSetID());

		selection.addBusinessItem(itemRef);
		itemRef.setUsage(item.getUsage());
		
		if (itemRef.isActionSupported(DataItemActionType.OTHER_FORMAT)) {
			itemRef.setFormat(item.getFormat());
		}

		return itemRef;
	}
	
	/**
	 * The model's own items come first. If it has none, the first ancestor with items supplies
	 * them. If every level is empty, the result is an empty list.
	 */
	protected List<DataItem> findExistingDataItemsToAdd(BusinessModel origBusinessModel) {
		List<DataItem> dataItems = origBusinessModel.getObjects(false, DataItem.class);

		if (dataItems.isEmpty()) {
			BusinessModel search = origBusinessModel.getParentBusinessModel();
			while (search != null) {
				dataItems = search.getObjects(false, DataItem.class);
				if (!dataItems.isEmpty()) {
					return dataItems;
				}
				search = search.getParentBusinessModel();
			}
		}

		return dataItems;
	}
	
	/**
	 * Items are appended to the caller's list. Data sources are found recursively.
	 */
	protected void createDefaultDataItemsToAdd(BusinessModel model, List<DataItem> dataItems) throws MetadataException {
		List<DataSource> dataSources = model.getObjects(true, DataSource.class);
		for (DataSource dataSource : dataSources) {
			List<DataItem> newItems = createDefaultDataItemsToAdd(model, dataSource);
			if (newItems != null && newItems.size() > 0) {
				dataItems.addAll(newItems);
			}
		}
	}
	
	protected List<DataItem> createDefaultDataItemsToAdd(BusinessModel model, DataSource dataSource)
			throws MetadataException {
		List<DataItem> dataItems = ExportCubeDataDsBuilder.newDataItems(model, dataSource);

		for (DataItem dataItem : dataItems) {
			String rsid = GenerationUtil.generateResourceBasedRSID(model, dataItem);
			dataItem.setResultSetID(rsid);
			
			// Items that can be detail are forced to detail usage, enabling the action first if it
			// is currently off.
			if (dataItem.getValidActions().contains(DataItemActionType.USAGE_DETAIL)) {
				if (!dataItem.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
					dataItem.setActionSupported(DataItemActionType.USAGE_DETAIL, true);
				}
				dataItem.setUsage(DataItemActionType.USAGE_DETAIL);
			}

			model.addBusinessItem(dataItem);
		}

		return dataItems;
	}
	
	
	protected void addRefToSelectedItems(final DataSelection dataSelection, final DataItem itemRef, final Role role,
			final Set<String> alreadyAdded) throws MetadataException {

		dataSelection.addResultItem(itemRef, role);
	}
	
	
	/**
	 * Calling this builds the export metadata and the upload selection if they are not built yet.
	 */
	protected void buildUploadMetadata() throws MetadataException {
		
		ExportSelectionMetadata exportMD = getExportMetadata();
		DataSelection uploadDS = getUploadDataSelection();
		boolean uploadDataPresummarized = isPreSummarized();

		ExportUploadMetadata uploadMD = ExportMetadataFactory.newExportMetadataUploaded(uploadDS,
				uploadDataPresummarized, exportMD);

		setUploadMetadata(uploadMD);
	}
	
	
	public BusinessModel getOrigBusinessModel() { 
		return _origBusinessModel;
	}
	

	/**
	 * Built on first call and then cached. A subclass build that never calls
	 * setExportDataSelection() leaves this null and causes a rebuild on every call.
	 */
	public DataSelection getExportDataSelection() throws MetadataException {

		if (_exportDataSelection == null) {
			buildExportDataSelection();
		}

		return _exportDataSelection;
	}

	protected void setExportDataSelection(DataSelection exportDataSelection) throws MetadataException {
		_exportDataSelection = exportDataSelection;
	}

	
	
	/**
	 * Lazy like getExportDataSelection(). buildUploadDataSelection() must call
	 * setUploadDataSelection().
	 */
	public DataSelection getUploadDataSelection() throws MetadataException {

		if (_uploadDataSelection == null) {
				buildUploadDataSelection();
		}

		return _uploadDataSelection;
	}
	
	protected void setUploadDataSelection(DataSelection uploadDataSelection) throws MetadataException {
		_uploadDataSelection = uploadDataSelection;
	}

	
	/**
	 * _preSummarized starts as false, so this reads false until setPreSummarized() is called. A
	 * null value also reads as false.
	 */
	public boolean isPreSummarized() throws MetadataException {

		if (_preSummarized == null) {
				buildUploadDataSelection();
		}

		return (_preSummarized == null) ? false : _preSummarized;
	}
	
	protected void setPreSummarized(boolean preSummarized) throws MetadataException {
		_preSummarized = preSummarized;
	}


	/**
	 * get the Export Metadata
	 */
	@Override
	public ExportSelectionMetadata getExportMetadata() throws MetadataException {
		
		if (_exportMetadata == null) {
			buildExportMetadata();
		}
		
		return _exportMetadata;
	}
	
	protected void setExportMetadata(ExportSelectionMetadata exportMetadata) throws MetadataException {
		_exportMetadata = exportMetadata;
	}


	/**
	 * get the Upload Metadata
	 */
	@Override
	public ExportUploadMetadata getUploadMetadata() throws MetadataException {

		if (_uploadMetadata == null) {
			buildUploadMetadata();
		}

		return _uploadMetadata;
	}
	
	protected void setUploadMetadata(ExportUploadMetadata uploadMetadata) throws MetadataException {
		_uploadMetadata = uploadMetadata;
	}

	
	

	/**
	 * Sets the SASLibrary
	 * @param library The InMemorySASLibrary to Use
	 * @return "this" for method chaining
	 */
	@Override
	public Export SASLibrary(final SASLibrary library) {
		_SASLibrary = library;
		return this;
	}


	/**
	 * Sets the sasLibref information for CSV and JSON exports as
	 * SasLibrary is empty.
	 * @param libref The libref or memname to search for
	 * @return "this" for method chaining
	 */
	@Override
	public Export libref(final String libref) {
		_libref = libref;
		return this;
	}

	
	/**
	 * Set the SAS Libref path
	 * @param path A valid SAS Path (ie. /home/userid/mydata.sas7bdat)
	 * @return "this" for method chaining
	 */
	@Override
	public Export path(final String path) {
		_path = path;
		return this;
	}

	
	/**
	 * Set the SAS Libref engine
	 * @param engine A valid SAS Libref engine (ie. BASE, CSV, etc)
	 * @return "this" for method chaining
	 */
	@Override
	public Export engine(final String engine) {
		_engine = engine;
		return this;
	}

	
	/**
	 * Set the SAS Libref options
	 * @param options Libref options (ie. SPDE)
	 * @return "this" for method chaining
	 */
	@Override
	public Export options(final String options) {
		_options = options;
		return this;
	}

	
	/**
	 * Set the TableName
	 * @param tableName A table name  to Use
	 * @return "this" for method chaining
	 */
	@Override
	public Export tableName(final String tableName) {
		_tableName = tableName;
		return this;
	}

	
	/**
	 * Set outlfile fileRef , which has the extension .csv
	 * @param outfile A csv file
	 * @return "this" for method chaining
	 */
	@Override
	public Export outfile(final String outfile) {
		_outfile = outfile;
		return this;
	}
	
	
	/**
	 * Set JSONout , which has the extension .json
	 * @param JSONout A json file
	 * @return "this" for method chaining
	 */
	@Override
	public Export JSONout(final String JSONout) {
		_JSONout = JSONout;
		return this;
	}

	

	/**
	 * Set JSONExportOptions,tableName
	 * @param JSONExportOptions tableName
	 * @return "this" for method chaining
	 */
	@Override
	public Export JSONExportOptions(final String JSONExportOptions,
			final String JSONExportTablename) {
		// Index 0 is written in parentheses after the table, and index 1 as /tablename='...'. An
		// empty string leaves that part out.
		_JSONExportOptions[0] = JSONExportOptions;
		_JSONExportOptions[1] = JSONExportTablename;
		return this;
	}

	/**
	 * Set JSOnOptions
	 * @param JSONOptions of libname statement
	 * @return "this" for method chaining
	 */
	@Override
	public Export JSONOptions(final String JSONOptions) {
		// Each call adds "option;", with a newline between calls. "pretty" then "nosastags" gives
		// "pretty;\nnosastags;".
		if (_JSONMultipleOptions) {
			_JSONOptions.append("\n");
		}
		_JSONOptions.append(JSONOptions).append(";");
		_JSONMultipleOptions = true;
		return this;
	}
	/**
	 * Set LASR data text as it should appear in the Proc LASR statement
	 * @param data data value (ie. test.cars)
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrData(final String data) throws GenerationException, DataRetrievalException {
		// Valid only for LASR_RESULT_SET usage. Any other usage throws.
		if (_usage != ExportType.LASR_RESULT_SET)
			throw new DataRetrievalException(IQDataServicesResourceBundle
					.getMessageFormatter("DataServices.ExportDataSelectionInvalidParms.Message.txt"));
		_lasrData = data;
		return this;
	}

	
	/**
	 * Set LASR data text using a DataBaseTable or OMABaseTable as the source of data for the LASR.
	 * @param table a Table to be the source of data for the LASR statement
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrData(final Table table) throws GenerationException, DataRetrievalException {
		// Valid only for LASR_OMA_TABLE usage. Any failure while building the data source table is
		// reported as the same invalid-parameters error, without the cause.
		if (_usage != ExportType.LASR_OMA_TABLE)
			throw new DataRetrievalException(IQDataServicesResourceBundle
					.getMessageFormatter("DataServices.ExportDataSelectionInvalidParms.Message.txt"));
		try {
			createLasrDataSourceTable(table);
		} catch (Exception e) {
			throw new DataRetrievalException(IQDataServicesResourceBundle
					.getMessageFormatter("DataServices.ExportDataSelectionInvalidParms.Message.txt"));
		}
		return this;
	}

	
	/**
	 * sets value for the "create" parameter for the proc lasr statement
	 * @param createFile file name optional
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrCreate(final String createFile) {
		_lasrCreateFile = createFile;
		_lasrCreate = true;
		return this;
	}
	
	
	/**
	 * sets a value for the "create" parameter for the proc lasr statement
	 * tells SAS to automatically create a file name to create a new signature
	 * file
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrCreate() {
		_lasrCreate = true;
		return this;
	}

	
	/**
	 * Adds a LASR Add parameter to the LASR statement
	 * @return "this" for method chaining, LASR variable  add
	 */
	@Override
	public Export lasrAdd() {
		_lasrAdd = true;
		return this;
	}

	
	/**
	 * Sets the LASR Path (ie. /users/lasr/signature.txt)
	 * @param path A path for the LASR
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrPath(final String path) {
		_lasrPath = path;
		return this;
	}
	
	/**
	 * Sets the LASR Host (ie. lasrhost.example)
	 * @param host A Hostname for the LASR
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrHost(final String host) {
		_lasrHost = host;
		return this;
	}
	
	
	/**
	 * Sets an optional LASR Port
	 * @param port A port to use
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrPort(final int port) {
		_lasrPort = port;
		return this;
	}
	
	/**
	 * Sets an optional LASR SIgnature file
	 * @param signer path and/or filename
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrSigner(final String signer) {
		_lasrSigner = signer;
		return this;
	}
	
	/**
	 * Sets an optional LASR install value
	 * @param install path to where the LASR install is located
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrInstall(final String install) {
		_lasrInstall = install;
		return this;
	}
	
	/**
	 * Sets an optional LASR nodes value
	 * @param nodes number of nodes to use
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrNodes(final int nodes) {
		_lasrNodes = nodes;
		return this;
	}
	
	/**
	 * Sets an optional LASR nthreads value
	 * @param nthreads number of nthreads
	 * @return "this" for method chaining
	 */
	@Override
	public Export lasrNthreads(final int nthreads) {
		_lasrNthreads = nthreads;
		return this;
	}
	
	
	
	/**
	 * Sets an optional PROC METALIB username
	 * @param metaUser username
	 * @return "this" for method chaining
	 */
	@Override
	public Export metaUser(final String metaUser) {
		_metaUser = metaUser;
		return this;
	}
	/**
	 * Sets an optional PROC METALIB password
	 * @param metaPswd password
	 * @return "this" for method chaining
	 */
	@Override
	public Export metaPswd(final String metaPswd) {
		_metaPswd = metaPswd;
		return this;
	}
	/**
	 * Sets an optional PROC METALIB server
	 * @param metaServer the metadata server running OMA to use target
	 * @return "this" for method chaining
	 */
	@Override
	public Export metaServer(final String metaServer) {
		_metaServer = metaServer;
		return this;
	}
	/**
	 * Sets an optional PROC METALIB repname
	 * @param metaRepname repository name (ie. Foundation)
	 * @return "this" for method chaining
	 */
	@Override
	public Export metaRepname(final String metaRepname) {
		_metaRepname = metaRepname;
		return this;
	}
	/**
	 * Sets an optional PROC METALIB port number
	 * @param metaPort port number to use to access the OMA
	 * @return "this" for method chaining
	 */
	@Override
	public Export metaPort(final String metaPort) {
		_metaPort = metaPort;
		return this;
	}

	/**
	 * Sets an optional PROC METALIB libref
	 * @param metaLibref name of pointer to Library metadata object for one table
	 * @return "this" for method chaining
	 */
	@Override
	public Export metaLibref(final String metaLibref) {
		_metaLibref = metaLibref;
		return this;
	}


	/**
	 * Sets the SASWorkspaceServer
	 * @param server the SASWorkspaceServer to user for this execution
	 * @return "this" for method chaining
	 */
	@Override
	public Export server(final SASWorkspaceServer server) {
		_server = server;
		return this;
	}

	/**
	 * Gets the export properties
	 * @return Array of Set Export properties
	 */
	@Override
	public ExportProperties[] getExportProperties() {
		// Returns a copy. _getExportProperties() returns the live set, so changes made through it
		// change this export.
		return _exportProperties.toArray(new ExportProperties[_exportProperties.size()]);
	}
	
	/**
	 * Gets the export properties
	 * @return Set of Export properties
	 */
	protected Set<ExportProperties> _getExportProperties() {
		return _exportProperties;
	}


	/**
	 * Determines if this Export should access the tables at their
	 * detail level.  
	 * @return  true or false
	 */
    @Override
	public boolean isAllDetail() {
		return _exportProperties.contains(ExportProperties.ALL_DETAIL);
	}


	/**
	 * Determines if ALL Filter items from the Intelligent Query Model
	 * should be used to filter this Export.
	 * @return  true or false
	 */
    @Override
	public boolean isDetailWithFilters() {
		return _exportProperties.contains(ExportProperties.DETAIL_WITH_FILTERS);
	}
	
	
	/**
	 * Determines if the Export should be a View or a physical Table at the completion
	 * of the execution.
	 * @return  true or false
	 */
    @Override
	public boolean isViewOnly() {
		return _exportProperties.contains(ExportProperties.VIEW_ONLY);
	}

	
	/**
	 * Determines if the Export should be a View or a physical Table at the completion
	 * of the execution.
	 * @return  true or false
	 */
    @Override
	public boolean isTableOnly() {
		return _exportProperties.contains(ExportProperties.TABLE_ONLY);
	}
    
    /**
	 * Determines if the usage of this Export requires a table to be created.
	 * @return  true or false
	 */
    @Override
    public boolean isCreateTableRequiredForExport() {
    	// Only these four usages write a physical table.
    	if (getUsage() == ExportType.EXPORT_AND_LASR_SAS_LIBNAME ||
				getUsage() == ExportType.EXPORT_AND_LASR_SAS_OMALIB ||
				getUsage() == ExportType.EXPORT_TO_SAS_LIBNAME ||
				getUsage() == ExportType.EXPORT_TO_SAS_OMA_LIBRARY)
			return true;
		return false;
    }

    /**
	 * Determines if PROC METALIB is in effect (a metadata user was set).
	 * @return  true or false
	 */
    @Override
	public boolean isMetalibInEffect() {
		if (_metaUser != null)
			return true;
		return false;
	}
	
    @Override
	public String getResultSetTableName() {
		return _resultSetTableName;
	}
	
    @Override
	public void setResultSetTableName(String resultSetTableName) {
		this._resultSetTableName = resultSetTableName;
	}
    
    
    /**
	 * A DataSourceTable based off of the given DataBaseTable/OMABaseTable
	 * will be created					
	 * @param table -DataBaseTable or OMABaseTable to use in the creationof the DataSourceTable
	 * @exception Exception for unforeseen errors
	 */
	private void createLasrDataSourceTable(final Table table) throws Exception {

		SoftwareServer sws;
		LogicalServerInterface logicalServer;
		SASLibrary lib = null;
		SASWorkspaceServer server = null;
		String tablename = null;
		String libname = null;
		DataSourceTable dataSourceTable = null;
		
		findServer: {
			// -- Find the workspace server on the Parent SASLibrary
			if (((ResourceRelationshipInterface) table).getParentResource() instanceof SASLibrary) {
				lib = (SASLibrary) ((ResourceRelationshipInterface) table).getParentResource();
				if (lib instanceof OMASASLibrary) {
					List<SoftwareServer> servers = lib.getSoftwareServers();
					for (Iterator it = servers.iterator(); it.hasNext();) {
						sws = (SoftwareServer) it.next();
						logicalServer = sws.getLogicalServerInterface();
						if (logicalServer != null) {
							// The parent library's software servers are scanned in order. The
							// first one whose logical server class identifier matches either of
							// these two values, compared case-insensitively, is taken, and the
							// labeled break leaves the whole findServer block. If none matches,
							// server stays null and is still passed to the access path below.
							if (logicalServer.getClassIdentifier().equalsIgnoreCase("440196d4-90f0-11d0-9f41-00a024bb830c") ||
								logicalServer.getClassIdentifier().equalsIgnoreCase("620963ee-32bf-4128-bf5f-4b0df8ff90eb")) {
								server = (SASWorkspaceServer) sws;
								break findServer;
							}
						}
					}
				} else {
					throw new DataRetrievalException(IQDataServicesResourceBundle
							.getMessageFormatter("DataServices.ExportDataSelectionInvalidParms.Message.txt"));
				}
			}
		} // End of findServer block
		// The new data source table is added to the upload selection before the libref and SAS
		// name are read. If either read fails, the table stays added even though the call throws.
		DataSelection uploadDS = getUploadDataSelection();
		AccessPathToRelationalData ap = new AccessPathToRelationalData(server, lib);
		dataSourceTable = uploadDS.newDataSourceTable(ap, table);
		uploadDS.addDataSource(dataSourceTable);
		_lasrDataSourceTable = dataSourceTable;
		try {
			libname = lib.getLibref();
		} catch (MetadataException e) {
			throw new DataRetrievalException(IQDataServicesResourceBundle
					.getMessageFormatter("DataServices.ExportDataSelectionInvalidParms.Message.txt"));
		}
		try {
			tablename = table.getSasName();
		} catch (MetadataException e) {
			throw new DataRetrievalException(IQDataServicesResourceBundle
					.getMessageFormatter("DataServices.ExportDataSelectionInvalidParms.Message.txt"));
		}
		// Stored as "libref.sasname", for example "mylib.cars", which is the text
		// generateLasrStatement() puts after data=.
		_lasrData = libname + "." + tablename;

	} // end of createLasrDataSourceTable()
	
	

	@Override
	public CreateTableDataSelection createTableDataSelection(final DataSelection selection, final AbstractStrategy strategy)
			throws MetadataException {

		CreateTableDataSelection createTableDataSelection = DataSelectionFactory.getInstance().newCreateTableDataSelection(selection);

		// The create-table selection is registered with the strategy before its schema and name
		// are set.
		strategy.addAuxDataSelection(createTableDataSelection);

		// Without a library, a user-defined in-memory library is built from libref, path, engine
		// and options. It uses the set server or else the first data source's server. The library
		// is kept, so later calls reuse it. With a library, _libref is overwritten by the
		// library's libref.
		if (_SASLibrary == null) {
			IntelligentQueryMetadataServiceInterface service = selection.getMetadataService();
			SessionContextInterface session = selection.getSession();

			SASWorkspaceServer server;
			if (_server != null) {
				server = _server;
			} else {
				List<DataSource> dsList = selection.getObjects(true, DataSource.class);
				assert (!dsList.isEmpty());
				DataSource dataSource = dsList.get(0);
				Server dataSourceServer = dataSource.getServer();
				assert (dataSourceServer instanceof SASWorkspaceServer);
				server = (SASWorkspaceServer) dataSourceServer;
			}

			InMemorySASLibrary inMemorySASLibrary = InMemoryFactory.getInstance().newUserDefinedSASLibrary(_libref,
					_path, _engine, _options, session, service, server);
			_SASLibrary = inMemorySASLibrary;

		} else {
			_libref = _SASLibrary.getLibref();
		}

		createTableDataSelection.setSchemaForCreation(_SASLibrary);
		createTableDataSelection.setName(_tableName);

		return createTableDataSelection;
	}


	/**
	 * Generates the PROC EXPORT statement for the inputTable based on the
	 * values provided to this Export object
	 * 
	 * @param inputTable  - Combining multiple library.table names for "override"
	 * @return A PROC EXPORT statement as a StringBuffer
	 */
	@Override
	public StringBuffer generateExportStatementForCSV(final String inputTable)
			throws DataRetrievalException {
		if (_outfile == null)
			throw new DataRetrievalException(IQDataServicesResourceBundle
					.getMessageFormatter("DataServices.ExportDataSelectionInvalidParms.Message.txt"));
		StringBuffer exportToCSVStatement = new StringBuffer();
		// Example: "proc export data= lib.t\noutfile='/x/out.csv'\ndbms=csv replace;run;". Throws
		// when no outfile is set.
		exportToCSVStatement.append("proc export data=").append(" ")
				.append(inputTable).append("\n").append("outfile=").append("'")
				.append(_outfile).append("'").append("\n").append(
						"dbms=csv replace");
		exportToCSVStatement.append(";run;");
		return exportToCSVStatement;
	}


	/**
	 * Generates the PROC JSON statement for the inputTable based on the
	 * values provided to this Export object
	 * 
	 * @param inputTable  - Combining multiple library.table names for "override"
	 * @return A PROC JSON statement as a StringBuffer
	 */
	@Override
	public StringBuffer generateJSONStatement(final String inputTable)
			throws DataRetrievalException {
		if (_JSONout == null)
			throw new DataRetrievalException(IQDataServicesResourceBundle
					.getMessageFormatter("DataServices.ExportDataSelectionInvalidParms.Message.txt"));
		StringBuffer JSONStatement = new StringBuffer();
		// Example: "proc JSON out='/x/o.json';\n<options>\nexport lib.t(opts)
		// /tablename='t';\nrun;". With no JSONOptions() calls, the options line is empty.
		JSONStatement.append("proc JSON out=").append("'").append(_JSONout)
				.append("'").append(";").append("\n");
		JSONStatement.append(_JSONOptions).append("\n");
		JSONStatement.append("export ").append(inputTable);
		if (_JSONExportOptions != null && _JSONExportOptions.length != 0) {
			if (_JSONExportOptions.length > 0
					&& !_JSONExportOptions[0].isEmpty()) {
				JSONStatement.append("(");
				JSONStatement.append(_JSONExportOptions[0]);
				JSONStatement.append(")");
			}
			if (_JSONExportOptions.length > 1
					&& !_JSONExportOptions[1].isEmpty()) {
				JSONStatement.append(" ").append("/");
				JSONStatement.append("tablename='").append(
						_JSONExportOptions[1]).append("'");
			}
		}
		JSONStatement.append(";").append("\n");
		JSONStatement.append("run;");
		return JSONStatement;
	}


	/**
	 * Generates the PROC LASR statement for the lasrData for this Export object
	 * @return A PROC LASR statement as a StringBuffer
	 */
	@Override
	public StringBuffer generateLasrStatement() throws DataRetrievalException {
		if (_lasrData == null)
			throw new DataRetrievalException(IQDataServicesResourceBundle
					.getMessageFormatter("DataServices.ExportDataSelectionInvalidParms.Message.txt"));
		return generateLasrStatement(_lasrData);
	}


	/**
	 * Generates the PROC LASR statement for the inputTable based on the values
	 * provided to this Export object
	 * 
	 * @param inputTable  - Combining multiple library.table names for "override"
	 * @return A PROC LASR statement as a StringBuffer
	 */
	@Override
	public StringBuffer generateLasrStatement(final String inputTable) throws DataRetrievalException {

		StringBuffer lasrStatement = new StringBuffer();
		String procfmtCode = "";

		// Don't generate the LASR statements (for LASR), if the VIEW_ONLY or
		// TABLE_ONLY was specified or the LASR host wasn't specified.
		procfmtCode = generateUdfStatement();
		// The user-defined format code is prepended even when the proc lasr step itself is skipped
		// for VIEW_ONLY, TABLE_ONLY or a missing host. Whether it is non-empty also decides if
		// fmtlibxml= is written.
		if (procfmtCode.length() > 0) {
			lasrStatement.append(procfmtCode);
		}

		if (!isViewOnly() && !isTableOnly() && _lasrHost != null) {
			String addOrCreate = " add ";
			// " add " is the default. A create file gives " create='file'", and lasrCreate() with
			// no file gives a bare " create ".
			if (_lasrCreate || _lasrCreateFile != null) {
				addOrCreate = (_lasrCreateFile == null) ? " create "
						: " create='" + _lasrCreateFile + "'";
			}

			String lasrFormatLibref = getLasrFormatLibref();
			buildLasrStatement(lasrStatement, addOrCreate, inputTable, procfmtCode, lasrFormatLibref);
		} // endif
		return lasrStatement;
	}

	
	// shared code of both import/constructed export strategies
	protected StringBuffer buildLasrStatement(StringBuffer lasrStatement, String addOrCreate, String inputTable,
			String procfmtCode, String lasrFormatLibref) {
		lasrStatement.append("proc lasr ").append("data=").append(
				inputTable).append(addOrCreate).append("\n");

		// A port of 0 means none, and the signer is written only together with a port. Nodes and
		// nthreads are written only when above 0. Example: "proc lasr data=lib.t add \n
		// port=1234\n path='/p';\n performance host='h'\n;\nrun;".
		if (_lasrPort != 0) {
			if (_lasrSigner == null) {
				lasrStatement.append(" port=").append(_lasrPort).append(
						"\n");
			} else {
				lasrStatement.append(" port=").append(_lasrPort).append(
						"\n");
				lasrStatement.append(" signer='").append(_lasrSigner)
						.append("'\n");
			}
		}
		if (_lasrPath != null) {
			lasrStatement.append(" path=")
					.append("'").append(_lasrPath).append("'");
		}
		if (procfmtCode.length() > 0) {
			lasrStatement.append("\n fmtlibxml=").append(lasrFormatLibref);
		}
		lasrStatement.append(";\n");

		// performance stuff
		lasrStatement.append(" performance").
				append(" host='").append(_lasrHost).append("'\n");
		if (_lasrInstall != null) {
			lasrStatement.append(" install=").append("'").append(
					_lasrInstall).append("'\n");
		}
		if (_lasrNodes > 0) {
			lasrStatement.append(" nodes=").append(_lasrNodes).append("\n");
		}
		if (_lasrNthreads > 0) {
			lasrStatement.append(" nthreads=").append(_lasrNthreads)
					.append(
					"\n");
		}
		lasrStatement.append(";\nrun;");
		return lasrStatement;
	}

	
	/**
	 * Tells if the export is too large. Currently it only checks to see if the
	 * number of tables or columns is too large. Subclasses can check other
	 * criteria.
	 * @return true if the number of tables or columns is too large
	 * @throws MetadataException on all errors
	 */
	@Override
	public boolean isTooManyTablesOrColumns() throws MetadataException {
		DataSelection exportDS = getExportDataSelection();
		return isTooManyTablesOrColumns(exportDS);
	}
	


	public boolean isTooManyTablesOrColumns(final DataSelection dataSelection) throws MetadataException {
		int QCCount = 0;
		HashSet<QualifiedColumn> QCColumns = new HashSet<>();

		// How many unique columns are there?
		for (SelectedItem selectedItem : dataSelection.getSelectedItems()) {
			DataItem dataItem = selectedItem.getItem();
			List<QualifiedColumn> QCList = dataItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
			if (QCList.isEmpty()) {
				QCCount++;
			} else {
				QCColumns.addAll(QCList);
			}
		}
		QCCount += QCColumns.size();

		// how many unique tables?
		int tableCount = 0;
		try {
			List<DataSource> effectiveDataSources = dataSelection.getEffectiveDataSources();
			tableCount = effectiveDataSources.size();
		} catch (MetadataException me) {
			tableCount = 0;
		}
		
		// Both limits are inclusive: 1,000 columns and 10 tables pass, 1,001 columns fails. If the
		// effective data sources cannot be determined, the table count is 0, so only the column
		// limit can reject.
		return !(QCCount <= getColumnLimit() && tableCount <= getTableLimit());
	}

	
	/**
	 * Gets the current maximum number of columns allowed in this export.
	 * @return the maximum number of columns allowed in this export
	 */
	@Override
	public int getColumnLimit() {
		return (_columnLimit);
	}

	/**
	 * Sets the maximum number of columns allowed in this export.
	 * @param columnLimit - the maximum number of columns allowed in this export
	 */
	@Override
	public void setColumnLimit(final int columnLimit) {
		_columnLimit = columnLimit;
	}

	
	/**
	 * Gets the current maximum number of tables allowed in this export.
	 * @return the maximum number of tables allowed in this export
	 */
	@Override
	public int getTableLimit() {
		return (_tableLimit);
	}

	/**
	 * Sets the maximum number of tables allowed in this export.
	 * @param tableLimit - the maximum number of tables allowed in this export
	 */
	@Override
	public void setTableLimit(final int tableLimit) {
		_tableLimit = tableLimit;
	}

	/**
	 * Generates the PROC METALIB statements for the input tables based on the
	 * values provided to this Export object
	 * 
	 * @param inputTable - Combining multiple library.table names for "override"
	 * @return A PROC METALIB statement as a StringBuffer
	 */
	@Override
	public StringBuffer generateProcMetalib(final String inputTable)
			throws DataRetrievalException {
		// metalib should be called for each table in the inputTable
		if (_metaUser != null && _metaPswd != null && _metaServer != null &&
			_metaRepname != null && _metaPort != null && _metaLibref != null) {
			StringBuffer metalibStatement = new StringBuffer();
			metalibStatement.append("\n");
			metalibStatement.append("proc metalib;").append(" ").append(
					"OMR=(LIBRARY=").append("'").append(_metaLibref).append("'").
					append("\n");
			metalibStatement.append(" USER=").append("'").append(_metaUser)
					.append("'").append(
					"\n");
			metalibStatement.append(" PASSWORD=").append("'").append(_metaPswd)
					.append("'").append("\n");
			metalibStatement.append(" SERVER=").append("'").append(
					_metaServer).append("'").append("\n");
			metalibStatement.append(" REPNAME=").append("'").append(_metaRepname)
					.append(
					"'").append("\n");
			metalibStatement.append(" PORT=").append("'").append(
					_metaPort).append("'").append(
					");").append("\n");
			metalibStatement.append(" select(").append(inputTable).append(
					");").append("\n");
			metalibStatement.append("run;");
			return metalibStatement;
		} else {
			throw new DataRetrievalException(
					getMsgExportDataSelectionWrongMetaLibraryUsage());
		}
	}

	
	@Override
	public String generate(final String tableName) throws ExecutionException, IntelligentQueryException,
			MetadataException {
		// The table name is stored before generating and stays set afterwards.
		setResultSetTableName(tableName);
		return generate();
	}


	@Override
	public String generate() throws ExecutionException, IntelligentQueryException, MetadataException {

		// check parameters
		if (isMetalibInEffect() &&
			(getUsage() == ExportType.JSON
				|| getUsage() == ExportType.CSV || getUsage() == ExportType.LASR_OMA_TABLE))
			throw new DataRetrievalException(getMsgExportDataSelectionWrongMetaLibraryUsage());

		DataSelection exportDS = getExportDataSelection();
		if (isTooManyTablesOrColumns(exportDS)) {
			throw new DataRetrievalException(getMsgExportDataSelectionTooLarge());
		}

		DataSelection uploadDS = getUploadDataSelection();
		SessionContextInterface session = uploadDS.getSession();

		String physicalQuery;

		List<FilterItem> filters = uploadDS.getFilters();
		try {
		// For ALL_DETAIL the upload selection's filters are removed only while the physical query
		// is produced. The outer finally puts the original list back even when the connector or
		// query generation throws, so the selection is never left unfiltered.
		if (isAllDetail() && !filters.isEmpty()) {
			List<FilterItem> filterItems = new ArrayList<>();
			uploadDS.setFilters(filterItems);
			}

		QueryConnector qc =(QueryConnector) IQDataServices.newQueryConnector(session, 1, 1);
		
		try {
			physicalQuery = qc.getPhysicalQuery(uploadDS);
		} finally {
			if (qc != null)
				IQDataServices.closeQueryConnector(qc, session, null);
			}

		} finally {
			if (isAllDetail() && !filters.isEmpty()) {
				uploadDS.setFilters(filters);
			}
		}

		return physicalQuery;
	}


	@Override
	public void run() throws DataRetrievalException, ExecutionException, MetadataException {
		
		DataSelection exportDS = getExportDataSelection();
		if (isTooManyTablesOrColumns(exportDS)) {
			throw new DataRetrievalException(getMsgExportDataSelectionTooLarge());
		}

		DataSelection uploadDS = getUploadDataSelection();
		SessionContextInterface session = uploadDS.getSession();
		
		QueryConnector qc =(QueryConnector) IQDataServices.newQueryConnector(session, 1, 1);
		
		ResultSetInterface resultSetInterface = null;
		try {
			resultSetInterface = run(qc);
		} finally {
			// The result set is closed before the connector, and both close even when the run
			// throws.
			if (resultSetInterface != null) resultSetInterface.close();
			if (qc != null) 
				IQDataServices.closeQueryConnector(qc, session, null);
		}
	}

	
	@Override
	public ResultSetInterface run(final QueryConnector queryConnector) throws DataRetrievalException,
			MetadataException {

		if (isMetalibInEffect() &&
			(getUsage() == ExportType.JSON
			|| getUsage() == ExportType.CSV || getUsage() == ExportType.LASR_OMA_TABLE))
			throw new DataRetrievalException(
					getMsgExportDataSelectionWrongMetaLibraryUsage());

		DataSelection exportDS = getExportDataSelection();
		if (isTooManyTablesOrColumns(exportDS)) {
			throw new DataRetrievalException(getMsgExportDataSelectionTooLarge());
		}

		DataSelection uploadDS = getUploadDataSelection();

		List<FilterItem> filters = uploadDS.getFilters();
		// Same temporary filter removal as in generate(). Filters are restored after retrieval,
		// and the returned result set was produced without them.
		if (isAllDetail() && !filters.isEmpty()) {
			List<FilterItem> filterItems = new ArrayList<>();
			uploadDS.setFilters(filterItems);
		}
		
		try {
			// The caller owns both queryConnector and the returned result set. This method closes
			// neither. The result is looked up by the upload selection's ID and is null if the map
			// has no entry for it.
			Map<String, ResultSetInterface> results = queryConnector
					.retrieveQueryResultMap(Collections.singletonList((BusinessQuery) uploadDS));
			
			ResultSetInterface resultSetInterface = results.get(uploadDS.getID());
			return resultSetInterface;
		} finally {
			if (isAllDetail() && !filters.isEmpty()) {
				uploadDS.setFilters(filters);
			}
		}
	}
	
	@Override
	public DataSourceTable getlasrDataSourceTable() {
		return _lasrDataSourceTable;
	}

	
	@Override
	public ExportType getUsage() {
		return _usage;
	}
	
	@Override
	public SASLibrary getSASLibrary() {
		return _SASLibrary;
	}
	
	private MessageFormatter getMsgExportDataSelectionWrongMetaLibraryUsage() {
		return IQDataServicesResourceBundle
				.getMessageFormatter("DataServices.ExportDataSelectionWrongMetalibUsage.Message.txt");
	}
	
	private MessageFormatter getMsgExportDataSelectionTooLarge() {
		return IQDataServicesResourceBundle
				.getMessageFormatter("DataServices.ExportDataSelectionTooLarge.Message.txt");
	}

	
	@Override
	public Export lasrFormatLibref(final String lasrFormatLib) {
		_lasrFormatLibref = lasrFormatLib;
		return this;
	}
	
	@Override
	public boolean getOnlyReferencedUDFs() {
		return _onlyReferencedUdfs;
	}
	

	@Override
	public Export onlyReferencedUDFs(final boolean onlyReferencedUDFs) {
		_onlyReferencedUdfs = onlyReferencedUDFs;
		return this;
	}
	
	@Override
	public String getLasrFormatLibref() {
		String lasrFormatLibref;
		if (_lasrFormatLibref == null) {
			// Defaults to "lsrfmts". The same name serves as fileref and XML libref in the format
			// code.
			lasrFormatLibref = "lsrfmts";
		} else {
			lasrFormatLibref = _lasrFormatLibref;
		}
		return lasrFormatLibref;
	}
	
	
	@Override
	public Export lasrFormatLibnameStmt(final String lasrFormatLibnameStmt) {
		_lasrFormatLibnameStmt = lasrFormatLibnameStmt;
		return this;
	}
	
	@Override
	public String getLasrFormatLibnameStmt() {
		String lasrFormatLibnameStmt;
		if (_lasrFormatLibnameStmt == null) {
			// Default: "libname lsrfmts XML92 xmltype=sasfmt tagset=tagsets.XMLsuv;", built from
			// the current format libref.
			lasrFormatLibnameStmt = "libname " + getLasrFormatLibref() + " XML92 "
					+ "xmltype=sasfmt tagset=tagsets.XMLsuv;";
		} else {
			lasrFormatLibnameStmt = _lasrFormatLibnameStmt;
		}

		return lasrFormatLibnameStmt;
	}
	
	
	
	@Override
	public Export udfOutputTableName(final String udfTableName) {
		_udfTableName = udfTableName;
		return this;
	}
	
	
	@Override
	public String getUdfOutputTableName() {
		String udfTableName;
		if (_udfTableName == null) {
			// Defaults to "iqfmts".
			udfTableName = "iqfmts";
		} else {
			udfTableName = _udfTableName;
		}

		return udfTableName;
	}
	
	
	@Override
	public Export udfOutputTableLibref(final String udfTableLibref) {
		_udfTableLibref = udfTableLibref;
		return this;
	}
	
	
	@Override
	public String getUdfOutputTableLibref() {
		String udfTableLibref;
		if (_udfTableLibref == null) {
			// Defaults to "work".
			udfTableLibref = "work";
		} else {
			udfTableLibref = _udfTableLibref;
		}

		return udfTableLibref;
	}
	
	@Override
	public String generateUdfStatement() throws DataRetrievalException {
		String procfmtCode;

		try {
			procfmtCode = buildUdfFormatCode(getOnlyReferencedUDFs());
		} catch (MetadataException e) {
			throw new DataRetrievalException(e);
		}

		return procfmtCode;
	}
	
	
	protected String buildUdfFormatCode(final boolean onlyReferencedResultItems) 
			throws MetadataException, DataRetrievalException {

		String procfmtCode = "";

		String udfTableLibref = getUdfOutputTableLibref();
		String udfTableName = getUdfOutputTableName();
		String udfTableFullName = GenerationUtil.generateFullyQualifiedIdentifier(udfTableLibref, udfTableName);

		String lasrFormatLibnameStmt = getLasrFormatLibnameStmt();
		String lasrFormatLibref = getLasrFormatLibref();
		// The XML table reuses the UDF table name in the format libref. With the defaults, formats
		// go from work.iqfmts to lsrfmts.iqfmts.
		String lasrFormatTableName = getUdfOutputTableName();
		String lasrFormatFullName = GenerationUtil.generateFullyQualifiedIdentifier(lasrFormatLibref,
				lasrFormatTableName);

		DataSelection uploadDS = getUploadDataSelection();
		Set<String> baseFmtNames = getBaseFormatNames(onlyReferencedResultItems, uploadDS);

		procfmtCode = getUserDefinedFormats(uploadDS, udfTableLibref, udfTableName,
				udfTableFullName, lasrFormatLibnameStmt, lasrFormatLibref,
				lasrFormatTableName, lasrFormatFullName, baseFmtNames);

		if (_logger.isDebugEnabled()) {
			if (procfmtCode.length() > 0) {
				_logger.debug(
						"Map has user-defined formats.  Code for the XML was generated. Code = \n" + procfmtCode);
			} else {
				_logger.debug("Map does not have user-defined formats.  No code for the XML was generated.");
			}
		}

		return procfmtCode;
	}


	protected Set<String> getBaseFormatNames(final boolean onlyReferencedResultItems, final DataSelection uploadDS)
			throws MetadataException, DataRetrievalException {
		List<DataItem> dataItems = null;
		// Only effective result items by default. Otherwise every data item in the selection is
		// included, found recursively.
		if (onlyReferencedResultItems) {
			dataItems = uploadDS.getEffectiveResultItems();
		} else {
			dataItems = uploadDS.getObjects(true, DataItem.class);
		}
		Set<String> baseFmtNames = getBaseFormatNames(dataItems);

		return baseFmtNames;
	}


	protected String getUserDefinedFormats(final DataSelection uploadDs, final String udfTableLibref, final String udfTableName,
			final String udfTableFullName, final String lasrFormatLibnameStmt, final String lasrFormatLibref,
			final String lasrFormatTableName, final String lasrFormatFullName, Set<String> baseFmtNames)
			throws DataRetrievalException {
		String procfmtCode;
		String[][] udfs = queryForUDFs(uploadDs, baseFmtNames, udfTableLibref, udfTableName, udfTableFullName);

		procfmtCode = "";
		if (udfs.length > 0) {
			procfmtCode = generateUDFXML(udfs, udfTableLibref, udfTableName,
					udfTableFullName, lasrFormatLibnameStmt, lasrFormatLibref,
					lasrFormatTableName, lasrFormatFullName);
		}

		return procfmtCode;
	}
	
	
	protected String[][] queryForUDFs(final DataSelection uploadDs, Set<String> baseFmtNames,
			final String udfOutputTableLibref, final String udfOutputTableName, final String udfOutputTableFullName)
			throws DataRetrievalException {
		String[][] fmtInfo = new String[0][];

		SessionContextInterface session = uploadDs.getSession();
		IntelligentQueryMetadataServiceInterface service = uploadDs.getMetadataService();

		QueryConnector qc = null;
		Map<String, ResultSetInterface> results = null;
		try {
			StringBuilder fmtNames = new StringBuilder();
			// - if no base formats, then skip everything and returned empty format
			// info.
			if (!baseFmtNames.isEmpty()) {

				// The names are sorted so the generated SQL text does not depend on set order.
				// Example: {"B","A"} gives the condition fmtname="A" OR fmtname="B".
				List<String> sorted = new ArrayList<>(baseFmtNames);
				Collections.sort(sorted);
				Iterator<String> it = sorted.iterator();
				while (it.hasNext()) {
					String fmtName = it.next();
					if (it.hasNext()) {
						fmtNames.append("  fmtname=").append("\"").append(fmtName)
								.append("\" OR\n");
					} else {
						fmtNames.append("  fmtname=").append("\"").append(fmtName)
								.append("\"");
					}
				}

				StringBuilder sasCode = new StringBuilder();
				sasCode.append("proc sql;\n");
				sasCode.append(" create table ").append(udfOutputTableFullName).append(
						" as\n");
				// The selected columns are libname, memname and fmtname in this order.
				// getFormatInfoFromResult() reads them by position and asserts that there are
				// three.
				sasCode.append("  select libname, memname, fmtname\n");
				sasCode.append("    from dictionary.formats\n");
				sasCode.append("   where (").append(fmtNames.toString()).append(
						")\n");
				sasCode.append("     AND (fmttype='F' AND source='C');\n");
				sasCode.append("quit;\n");

				if (_logger.isDebugEnabled()) {
					_logger.debug("Query for user-defined formats =\n"
							+ sasCode);
				}

				InMemoryQueryTable qt = getInMemQueryTable(uploadDs, sasCode, session, service, udfOutputTableName);
				qt.setOutputSchemaName(udfOutputTableLibref);
				qt.setComplexQuery(true);

				qc = (QueryConnector) IQDataServices.newQueryConnector(session, 0, 0);
				qt.setQueryConnector(qc);
				qt.prepare();

				AccessPath ap = qt.getAccessPaths().get(0);
				assert ap != null;

				DataSelection ds = DataSelectionFactory.newDataSelection(session, service);
				DataSourceTable dst = ds.newDataSourceTable(ap, qt);
				ds.addDataSource(dst);

				for (DataItem di : ds.newDataItems(dst, null)) {
					ds.addBusinessItem(di);
					di.setUsage(DataItemActionType.USAGE_DETAIL);
					ds.addResultItem(di, Role.COLUMN);
				}

				results = qc.retrieveQueryResultMap(Collections
						.singletonList((BusinessQuery) ds));

				ResultSetInterface rsi = results.get(ds.getID());
				ResultSet rs = (ResultSet) rsi.getResultSet();
				fmtInfo = getFormatInfoFromResult(rs);
			}

		} catch (MetadataException e) {
			throw new DataRetrievalException(e);
		} catch (ExecutionException e) {
			throw new DataRetrievalException(e);
		} catch (GenerationException e) {
			throw new DataRetrievalException(e);
		} catch (SQLException e) {
			throw new DataRetrievalException(e);
		} finally {
			// Close failures are only logged, so they cannot replace an exception already thrown
			// in the try block.
			try {
				IQDataServices.closeQueryConnector(qc, session, results);
			} catch (ExecutionException e) {
				_logger.warn(e);
			}
		}

		return fmtInfo;
	}

	
	protected Set<String> getBaseFormatNames(final List<DataItem> dataItems) throws MetadataException {
		Set<String> formats = new LinkedHashSet<>();

		// Both the item's own format and, for a plain column expression, the column's SAS format
		// are collected. Values are trimmed, blanks are skipped and duplicates collapse.
		for (DataItem di : dataItems) {
			String format = di.getFormat();
			if (format != null && format.trim().length() > 0) {
				formats.add(format.trim());
			}
			ExpressionInterface expression = di.getExpression();
			if (expression instanceof QualifiedColumn) {
				QualifiedColumn qc = (QualifiedColumn) expression;
				format = qc.getSasFormat();
				if (format != null && format.trim().length() > 0) {
					formats.add(format.trim());
				}
			}
		}

		return getBaseFormatNames(formats);
	}
	
	
	protected Set<String> getBaseFormatNames(final Set<String> formats) {
		Set<String> baseFormats = new LinkedHashSet<>();

		for (String format : formats) {
			// Element 0 of the parsed format is taken as its base name. Blank bases are dropped.
			String[] result = SASFormat.parseFormat(format);
			String base = result[0];

			if (base.trim().length() != 0) {
				baseFormats.add(base.trim());
			}
		}

		return baseFormats;
	}
	
	
	private InMemoryQueryTable getInMemQueryTable(BusinessModel businessModel, final StringBuilder sasCode,
			SessionContextInterface session, IntelligentQueryMetadataServiceInterface service,
			String udfOutputTableName) throws MetadataException {

		List<SASWorkspaceServer> servers = service.getSoftwareServers(session,
				Collections.singletonList(SASWorkspaceServer.class));

		List<DataSource> sources = businessModel.getObjects(true, DataSource.class);
		// The server is matched by the first data source's server label, case-insensitively,
		// against the workspace servers from the metadata service. An empty source list throws at
		// get(0). The asserts run only with assertions enabled, so otherwise a null server can
		// reach the factory.
		DataSource dataSource = sources.get(0);
		assert (dataSource != null);
		String serverName = dataSource.getServer().getLabel();
		SASWorkspaceServer server = null;
		for (SASWorkspaceServer serv : servers) {
			String serverLabel = serv.getLabel();
			if (serverName.equalsIgnoreCase(serverLabel)) {
				server = serv;
				break;
			}
		}

		assert (server != null);

		String queryText = sasCode.toString();
		InMemoryQueryTable qt = InMemoryFactory.getInstance().newSimpleQueryTable(udfOutputTableName, businessModel,
				queryText, Collections.emptyList(), server);

		return qt;
	}


	protected String[][] getFormatInfoFromResult(final ResultSet rs) throws SQLException {
		String[][] formats = new String[0][];

		ResultSetMetaData rsMetaData = rs.getMetaData();
		int columnCount = rsMetaData.getColumnCount();

		assert (columnCount == 3);

		// find the number of rows
		int rows;
		// Row counting relies on last() and beforeFirst(), so the result set must be scrollable.
		// The array is sized from the last row number before the rows are read.
		rs.last();
		rows = rs.getRow();

		formats = new String[rows][];

		// Move to beforeFirst
		rs.beforeFirst();

		int i = 0;
		while (rs.next()) {
			String libname = (rs.getString(1) == null) ? "" : rs.getString(1).trim();
			String memname = (rs.getString(2) == null) ? "" : rs.getString(2).trim();
			String fmtname = (rs.getString(3) == null) ? "" : rs.getString(3).trim();

			// A blank memname leaves just the libname. Example: LIBRARY, FORMATS, MYFMT becomes
			// {"LIBRARY.FORMATS", "MYFMT"}. Null columns read as "".
			String catalog = (memname.equals("")) ? libname : libname + "." + memname;

			// Each row keeps columnCount - 1 = 2 entries, catalog and format name, because libname
			// and memname are merged into one.
			formats[i] = new String[columnCount - 1];
			formats[i][0] = catalog;
			formats[i][1] = fmtname;

			i++;
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("Catalogs and UDFs =\n" + Arrays.deepToString(formats));
		}

		return formats;
	}
	
	
	protected String generateUDFXML(String[][] udfs, String udfOutputTableLibref, String udfOutputTableName,
			String udfOutputFullName, String lasrFormatLibnameStmt, String lasrFormatLibref, String lasrFormatTableName,
			String lasrFormatFullName) {

		// Use an ordered map for the catalog/format files. The value of the
		// map is a List of formats.
		Map<String, List<String>> catalogsWithFmts = new LinkedHashMap<>();
		// Formats are grouped by catalog in first-seen order, so each catalog gets exactly one
		// proc catalog step.
		for (String[] formatRow : udfs) {
			List<String> fmts = catalogsWithFmts.get(formatRow[0]);
			if (fmts == null) {
				fmts = new ArrayList<>();
				fmts.add(formatRow[1]);
				catalogsWithFmts.put(formatRow[0], fmts);
			} else {
				fmts.add(formatRow[1]);
			}
		}

		StringBuilder procCat = new StringBuilder();
		String pc = "\nproc catalog catalog=";
		String pad = " ";
		String pad2 = "\n         ";

		for (String catalog : catalogsWithFmts.keySet()) {
			procCat.append(pc).append(catalog).append(";\n");
			procCat.append(" copy out=").append(udfOutputFullName).append(";\n");
			procCat.append("  select");
			List<String> fmts = catalogsWithFmts.get(catalog);
			int fnum = 0;
			for (String fmt : fmts) {
				fnum++;
				String fmtType = ".FORMAT";

				// if char, it starts with $. remove it
				if (fmt.startsWith("$")) {
					fmt = fmt.substring(1);
					fmtType = ".FORMATC";
				}
				if (fnum > 1) {
					procCat.append(pad2);
				} else {
					procCat.append(pad);
				}

				procCat.append(fmt).append(fmtType);
			}
			procCat.append(";\nrun;\n");
		}
		procCat.append("quit;\n\n");

		StringBuilder procfmtCode = new StringBuilder("");
		procfmtCode.append(procCat);

		// generate xml file
		procfmtCode.append("\n/* \"bridge\" user-defined formats to LASR */\n");
		procfmtCode.append("/* setup XML libref */\n");
		// The fileref and the XML libref share the name from getLasrFormatLibref(), and the
		// fileref points at a TEMP file. xmlpath records that file's path.
		procfmtCode.append("filename ").append(lasrFormatLibref).append(" TEMP;\n");
		procfmtCode.append(lasrFormatLibnameStmt).append("\n");
		procfmtCode.append("%let xmlpath=%sysfunc(pathname(").append(lasrFormatLibref).append(", F));\n");
		procfmtCode.append("%put &xmlpath;\n\n");
		procfmtCode.append("/* copy formats to one catalog in work ").append("to xml file */");
		procfmtCode.append("/* Generate temporary XML file used in LASR */\n");
		// All formats copied into the UDF output catalog are written in one pass to
		// lasrFormatFullName in the XML library. That is the libref that buildLasrStatement()
		// passes as fmtlibxml=.
		procfmtCode.append("proc format library=").append(udfOutputFullName).append(" cntlout=").append(lasrFormatFullName)
				.append(";\n");
		procfmtCode.append("run;\n");
		procfmtCode.append("quit;\n\n");

		if (_logger.isDebugEnabled()) {
			_logger.debug("Code to create XML:\n" + procfmtCode.toString());
		}

		return procfmtCode.toString();
	}


	@Override
	public boolean getIncludeAllColumns() {
		return _includeAllColumns;
	}


	@Override
	public Export includeAllColumns(boolean include) {
		_includeAllColumns = include;
		return this;
	}

	@Override
	public boolean getIgnoreReachThruTable() {
		return _ignoreReachThruTable;
	}

	@Override
	public Export ignoreReachThruTable(boolean ignore) {
		_ignoreReachThruTable = ignore;
		return this;
	}
}
