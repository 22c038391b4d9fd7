/*
 * Models a SAS library for the in-memory model, which either holds a fixed list of tables or, when
 * platform services are enabled, asks the shared factory for tables from its workspace server.
 * Writing an external reference stores path, engine, options and two flags as attributes, and
 * reading consumes the same names back, then appends the tables listed under "Tables" and gives
 * each one a link back to this library. Table lookups first test _usePlatformServices and
 * _hasCurrentListOfTables: getAccessibleTables replaces the list with the factory's result and
 * sets the flag, while getTableWithLabel and getTableLabels query the factory without caching
 * anything. One server field serves as software server, parent resource and accessing server, and
 * together with the session context it is what every factory call receives.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MetadataRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.LibraryResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Library for the in-memory model.
 */
public class InMemorySASLibrary extends InMemorySchema implements SASLibrary, LibraryResource {

	/**
	 * Singleton obtained when the instance is built; each of the four factory calls below (tables,
	 * one table, data set names, validate) goes through it.
	 */
	InMemoryFactory _factory = InMemoryFactory.getInstance();

	/**
	 * Creates a new instance of this class.
	 */
	public InMemorySASLibrary() {
		// Null values here are turned into "" by getEngine, getPath and getOptions, so callers of
		// those getters never see null.
		_engine = null;
		_path = null;
		_options = null;
	}

	/**
	 * Creates a new instance of this class with the values contained in the
	 * given lib. The tables of the given lib are added to this library's
	 * table list; the tables themselves are not copied.
	 */
	public InMemorySASLibrary(final InMemorySASLibrary lib) {
		// The _tables initializer runs after super(lib), so the copy gets its own list holding the
		// same table objects; _hasCurrentListOfTables, _session and _service are not carried over.
		super(lib);
		_engine = lib._engine;
		_path = lib._path;
		_options = lib._options;
		_isPreassigned = lib._isPreassigned;
		_server = lib._server;
		_usePlatformServices = lib._usePlatformServices;
		_tables.addAll(lib._tables);
	}

	/**
	 * Creates a new instance of this class.
	 */
	public InMemorySASLibrary(String libref, String path, String engine, String options) {
		// The libref is stored as the label, which getLibref and the LIBNAME statement read back.
		setLabel(libref);
		_engine = engine;
		_path = path;
		_options = options;
	}

	@Override
	protected String getDefinitionElementName() {
		return "InMemoryLibrary";
	}

	@Override
	protected void writeExternalReference(Element thisElement, WritingContext writingContext)
	throws MetadataException {
		super.writeExternalReference(thisElement, writingContext);

		// Boolean.getBoolean is true only when that system property is set to "true", ignoring
		// case; unless it is, the model version is raised to 9.3.
		boolean suppressVersion93 = Boolean.getBoolean("SASQueryServices.suppressVersion93");

		if (!suppressVersion93) {
			writingContext.adjustModelVersion(ModelVersion.VERSION_93);
		}

		// Null or whitespace-only values are passed as null rather than written as they stand.
		IQModelImplUtilities.setAttr(thisElement, "location",
				(_path != null && _path.trim().length() != 0) ? _path : null);
		IQModelImplUtilities.setAttr(thisElement, "engine",
				(_engine != null && _engine.trim().length() != 0) ? _engine : null);
		IQModelImplUtilities.setAttr(thisElement, "options",
				(_options != null && _options.trim().length() != 0) ? _options : null);
		// The false passed here matches the default used by consumeBooleanAttr when reading, so
		// both sides treat an unset flag the same way.
		IQModelImplUtilities.setBooleanAttr(thisElement, "preassigned", _isPreassigned, false);
		IQModelImplUtilities.setBooleanAttr(thisElement, "usePlatformServices", _usePlatformServices, false);
	}

	@Override
	public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeExternalReferenceAttributes(attrsProvider);
		// Attribute names must match those used in writeExternalReference for a round trip to
		// restore the same values.
		_path = attrsProvider.consumeAttr("location");
		_engine = attrsProvider.consumeAttr("engine");
		_options = attrsProvider.consumeAttr("options");
		_isPreassigned = attrsProvider.consumeBooleanAttr("preassigned", false);
		_usePlatformServices = attrsProvider.consumeBooleanAttr("usePlatformServices", false);
	}

	@Override
	public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
		super.consumeExternalReferenceRelatedItems(rilsHolder);
		// Tables are appended, so any already in the list, for example from the copy constructor,
		// are kept.
		_tables.addAll(rilsHolder.consumeObjects("Tables", InMemoryTable.class));

		// Give tables a way back to their owner, since that's not intrinsic to
		// how they're defined:
		for (InMemoryTable table : _tables) {
			// The loop covers every table in the list, including ones present before this call.
			table.setAccessingSASLibraryWhenUnresolved(this);
		}
	}

	@Override
	public String getLibref() throws MetadataException {
		return getLabel();
	}

	@Override
	public String getEngine() throws MetadataException {
		String engine = (_engine != null) ? _engine : "";	// $NON-NLS-1$
		return engine;
	}

	@Override
	public boolean isPreassigned() throws MetadataException {
		return _isPreassigned;
	}

	@Override
	public String getLibnameStatement() throws MetadataException {
		return getLibnameStatement(false);
	}

	@Override
	public String getLibnameStatement(boolean ignorePreassigned) throws MetadataException {
		return getLibnameStatement(ignorePreassigned, false);
	}

	@Override
	public String getLibnameStatement(boolean ignorePreassigned, boolean createAsReadonly) throws MetadataException {
		// Example: label MYLIB, no engine, path /data, no options gives "LIBNAME MYLIB  '/data'
		// ;", with the double space from the empty engine; with createAsReadonly the end becomes
		// "'/data'  ACCESS=READONLY;".
		StringBuilder returnValue;
		// A preassigned library yields an empty string unless the caller asks to ignore that flag.
		if (_isPreassigned && !ignorePreassigned) {
			returnValue = new StringBuilder();
		} else {
			returnValue = new StringBuilder();
			returnValue.append("LIBNAME "); //$NON-NLS-1$
			String label = getLabel();
			if (label != null) {
				returnValue.append(getLabel() + " "); //$NON-NLS-1$
			}
			String engine = getEngine();
			// getEngine turns null into "", so this test always passes and an empty engine still
			// adds one space.
			if (engine != null) {
				returnValue.append(getEngine() + " "); //$NON-NLS-1$
			}
			String path = getPath();
			// getPath never returns null either, so only the length test decides; an empty path is
			// left out and the quotes are only added around a non-empty one.
			if (path != null && path.length() > 0) {
				returnValue.append("'" + path + "' "); //$NON-NLS-1$
			}
			String options = getOptions();
			if (options != null) {
				// Options are added with no trailing space, so ";" follows them directly, while
				// the read-only option brings its own leading space.
				returnValue.append(options);
			}
			returnValue.append(createAsReadonly ? " ACCESS=READONLY;" : ";"); //$NON-NLS-1$
		}

		return returnValue.toString();
	}

	/**
	 * Not supported for in-memory libraries; always throws.
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	public String getConnectStatementForExplicitPassThru(String connectionName) throws MetadataException {
		throw new UnsupportedOperationException(
		IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.ConnectToStatement.txt")
		);
	}

	/**
	 * Returns the SASWorkspaceServer if there is one.
	 * 
	 * @return a list containing 0 or 1 SASWorkspaceServers.
	 */
	@Override
	public List<SoftwareServer> getSoftwareServers() {
		// Both collections are immutable, so callers cannot add servers through the returned list.
		List<SoftwareServer> servers =
			_server == null ? Collections.<SoftwareServer>emptyList() : Collections.singletonList((SoftwareServer)_server);
		return servers;
	}

	/**
	 * Gets a List of tables contained within this library.
	 * 
	 * @return list of Tables.
	 * @throws MetadataException
	 */
	public List<InMemoryTable> getTables() throws MetadataException {
		// Returns the internal list itself, so changes a caller makes show up in this library; no
		// factory fetch happens here.
		return _tables;
	}

	/**
	 * Returns a List of Tables contained within this SASLibrary.
	 * 
	 * @return a list of Tables
	 * @see com.ralnoro.iquery.metadata.physical.SASLibrary#getContainedTables()
	 * @throws MetadataException
	 */
	@Override
	public List<Table> getAccessibleTables() throws MetadataException {
		// The first call with platform services enabled fetches the tables and caches them;
		// nothing in this class sets the flag back to false, so later calls reuse that list.
		if (usePlatformServices() && !_hasCurrentListOfTables) {
			List<InMemoryTable> inMemoryTables;
			try {
				inMemoryTables = _factory.newTables(getSessionContext(), getSASWorkspaceServer(), this);
			} catch (ExecutionException e) {
				// Factory failures reach callers as MetadataException, the same wrapping used by
				// the other factory calls.
				throw new MetadataException(e);
			}

			_tables = inMemoryTables;
			_hasCurrentListOfTables = true;
		}
		// A new list is returned, so callers may change it without touching _tables.
		List<Table> tables = new ArrayList<Table>(_tables);
		return tables;
	}

	/**
	 * Returns a List of Tables contained within this SASLibrary.
	 * 
	 * @return a list of Tables
	 * @see com.ralnoro.iquery.metadata.physical.SASLibrary#getContainedTables()
	 * @throws MetadataException
	 */
	@Override
	public List<Table> getContainedTables() throws MetadataException {
		// Contained and accessible tables are the same set here.
		return getAccessibleTables();
	}

	/**
	 * Gets the table with <code>tableLabel</code> Label contained within this
	 * in-memory schema.
	 * 
	 * @param tableLabel
	 * @return the table if found, else null.
	 * @throws MetadataException
	 */
	@Override
	@CheckForNull
	public Table getTableWithLabel(String tableLabel) throws MetadataException {
		Table outTable = null;
		// While no list is cached, each call asks the factory for one table by label; the result
		// is neither cached nor added to _tables.
		if (usePlatformServices() && !_hasCurrentListOfTables) {
			try {
				InMemoryTable inMemoryTable =
					_factory.newTable(getSessionContext(), getSASWorkspaceServer(), this, tableLabel);
				outTable = inMemoryTable;
			} catch (ExecutionException e) {
				throw new MetadataException(e);
			}
		} else {

			// The whole list is scanned even after a match so duplicates are found: with tables
			// "Sales" and "SALES", looking up "sales" throws on the second match.
			for (Table table : _tables) {
				if (IQModelImplUtilities.sameIgnoreCase(table.getLabel(), tableLabel)) {
					if (outTable != null) {
						Object[] args = { tableLabel, this };
						String msgKey = "OMARelationalSchema.DuplicateTableFound.fmt.txt"; //$NON-NLS-1$
						MessageFormatter errorMsg = IQModelImplUtilities.getMessageFormatter(msgKey, args);
						Reason reason = new Reason(this, Reason.REASON_PHYSICAL_QUERY_FAILED, Reason.SUBREASON_DUPLICATE_PHYSICAL_METADATA_ITEM_FOUND, msgKey, args);
						MetadataException me = new MetadataException(errorMsg, Arrays.asList(reason));
						throw me;
					}
					outTable = table;
				}
			}
		}
		return outTable;
	}

	/**
	 * Set the list of tables (InMemoryTables) in this SASLibrary.
	 * 
	 * @param tables
	 *            the list of Tables
	 */
	public void setTables(List<InMemoryTable> tables) {
		// Replaces the list by reference and leaves the cached flag unchanged.
		_tables = tables;
	}

	/**
	 * Sets the workspace server to the first SASWorkspaceServer found in the
	 * given list, if there is one.
	 * 
	 * @param servers
	 *            the list of SoftwareServers.
	 */
	public void setSoftwareServers(List servers) {
		// A null list, or one with no SASWorkspaceServer, leaves the current server as is; only
		// the first match is used.
		if (servers != null) {
			for (Iterator it = servers.iterator(); it.hasNext();) {
				Object obj = it.next();
				if (obj instanceof SASWorkspaceServer) {
					setSASWorkspaceServer((SASWorkspaceServer) obj);
					return;
				}
			}
		}
	}

	/**
	 * Returns the SASWorkspaceServer this library belongs to.
	 * 
	 * @return the SASWorkspaceServer
	 */
	public SASWorkspaceServer getSASWorkspaceServer() {
		return _server;
	}

	/**
	 * Sets the server (the SASWorkspaceServer) this library belongs to.
	 * 
	 * @param server
	 *            the SASWorkspaceServer
	 */
	public void setSASWorkspaceServer(SASWorkspaceServer server) {
		_server = server;
	}

	public String getPath() {
		String path = (_path != null) ? _path : "";	// $NON-NLS-1$
		return path;
	}

	public String getOptions() {
		String options = (_options != null) ? _options : "";	// $NON-NLS-1$
		return options;
	}

	public void setIsPreassigned(boolean flag) {
		_isPreassigned = flag;
	}

	public boolean usePlatformServices() {
		return _usePlatformServices;
	}

	public void setUsePlatformServices(boolean usePlatformServices) {
		this._usePlatformServices = usePlatformServices;
	}

	/**
	 * Adds nothing, so this library reports no directly referenced items in either kind of
	 * definition.
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List<? super ModelItem> intoList) {
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// Only a workspace server or a table is swapped; any other old object is ignored, and
		// newObject is cast to the same kind.
		if (oldObject instanceof SASWorkspaceServer) {
			_server = (SASWorkspaceServer) newObject;
		} else if (oldObject instanceof Table) {
			replaceInList(_tables, oldObject, newObject);
		}
	}

	@Override
	public String getDBMSHost() throws MetadataException {
		// Host and port do not apply to this library, so both throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDBMSPort() throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType() {
		return IQModelImplUtilities.getMessage("Type.SASLibrary.txt");	// $NON-NLS-1$
	}

	@Override
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
	}

	@Override
	public List<PhysicalResource> getChildResources(ExternalResourceType type) throws MetadataException {
		// The type argument is ignored and the current _tables are returned as they stand, without
		// a factory fetch.
		return ListUtils.newList(_tables);
	}

	@Override
	public PhysicalResource getParentResource() throws MetadataException {
		return _server;
	}

	@Override
	public String getSearchString() throws MetadataException {
		// Builds "*", the label predicate, then the server's used-by string for the Library type
		// in brackets; the cast and call need a server that implements
		// ResourceRelationshipInterface.
		StringBuilder search = new StringBuilder("*"); //$NON-NLS-1$
		search.append(IQModelImplUtilities.namePredicate(getLabel()));
		search.append("["); //$NON-NLS-1$
		ResourceRelationshipInterface parent = (ResourceRelationshipInterface) _server;
		ExternalResourceType ctype = getResourceType();
		search.append(parent.getUsedBySearchString(ctype));
		search.append("]"); //$NON-NLS-1$
		return search.toString();
	}

	@Override
	public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
		ResourceRelationshipInterface parent = (ResourceRelationshipInterface) _server;
		ExternalResourceType type = getResourceType();
		// The path runs from the using type's association to Library, through this library's name
		// step, then up through the server's used-by string.
		String associationName = usingType.getAssociationToTypeName(type);
		StringBuilder search = new StringBuilder(associationName);
		search.append(IQModelImplUtilities.nameSearchStep(getLabel())).append('/').append(
				parent.getUsedBySearchString(type));
		return search.toString();
	}

	@Override
	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
	}

	@Override
	public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
	}

	@Override
	public MetadataRepositoryResource getConstrainingResource() throws MetadataException {
		// No constraining resource exists for this library, so callers get null.
		return null;
	}

	@Override
	public String getRelationshipNameFromKnownConstrainer() {
		return "SASLibraries"; //$NON-NLS-1$
	}

	@Override
	public void setAccessingServerWhenUnresolved(SASWorkspaceServer server) {
		// Writes the same field as setSASWorkspaceServer, so the parent and software server change
		// too.
		_server = server;
	}

	@Override
	public SASWorkspaceServer getAccessingServerWhenUnresolved() {
		return _server;
	}

	@Override
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Library;
	}

	public SessionContextInterface getSessionContext() {
		return _session;
	}

	public void setSessionContext(SessionContextInterface session) {
		this._session = session;
	}

	public IntelligentQueryMetadataServiceInterface getService() {
		return _service;
	}

	public void setService(IntelligentQueryMetadataServiceInterface service) {
		this._service = service;
	}

	/**
	 * Returns the labels of the tables in this SASLibrary.
	 * 
	 * @return a list of table labels
	 * @throws MetadataException
	 */
	@Override
	public List<String> getTableLabels() throws MetadataException {
		List<String> tableLabels;
		// Uses the same gate as getTableWithLabel: names come from the factory on every call until
		// getAccessibleTables has cached a list, then from _tables in order.
		if (usePlatformServices() && !_hasCurrentListOfTables) {
			try {
				tableLabels = _factory.getDataSetNames(getSessionContext(), getSASWorkspaceServer(), this);
			} catch (ExecutionException e) {
				throw new MetadataException(e);
			}
		} else {

			tableLabels = new ArrayList<String>();
			for (Table table : _tables) {
				tableLabels.add(table.getLabel());
			}
		}
		return tableLabels;
	}

	public void validate() throws MetadataException {
		SASWorkspaceServer workspaceServer = getSASWorkspaceServer();
		SessionContextInterface sessionContext = getSessionContext();

		// Only platform-services libraries can be validated; others fail with the bundle message
		// before the factory is called.
		if (!_usePlatformServices) {
			String msg = IQMetadataResourceBundle.getStringResource("InMemorySASLibrary.ValidateNonPfsLibrary.txt");	// $NON-NLS-1$
			MetadataException me = new MetadataException(msg);
			throw me;
		}
		try {
			_factory.validate(sessionContext, workspaceServer, this);
		} catch (ExecutionException e) {
			throw new MetadataException(e);
		}
	}

	private String _engine;

	private String _path;

	private String _options;

	private boolean _isPreassigned;

	/**
	 * Set only in getAccessibleTables after a successful fetch; it gates the factory use in the
	 * three table lookups.
	 */
	private boolean _hasCurrentListOfTables = false;

	/**
	 * When true, table lists and labels are obtained through the factory while no list is cached.
	 */
	private boolean _usePlatformServices = false;

	/**
	 * Owned list that setTables or a factory fetch may replace entirely.
	 */
	private List<InMemoryTable> _tables = new ArrayList<InMemoryTable>();

	/**
	 * Read as software server, parent resource and accessing server, and passed to every factory
	 * call.
	 */
	private SASWorkspaceServer _server;

	private SessionContextInterface _session;

	private IntelligentQueryMetadataServiceInterface _service;

}
