package com.ralnoro.iquery.generation2;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryQueryTable;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.FilterSetQueryGeneration;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Coordinator class for data sources. The class mainly represents the data sources needed for querying or filtering.
 * 
 */
@SASScope
public class MetadataDataSource {

	/** Server the queried data source tables belong to */
	private Server _serverToUse;

	/**
	 * Top-level tables of the query: tables of the result item columns plus the effective table
	 * data sources. All three sets are only ever added to, so several calls combine their results.
	 */
	private final LinkedHashSet<DataSourceTable> _uniqueDataSources = new LinkedHashSet<DataSourceTable>();

	/**
	 * A superset of the top-level tables that also holds tables reached only through explicit or
	 * generated joins and through filter subqueries.
	 */
	private final LinkedHashSet<DataSourceTable> _uniqueDataSourceWithNested = new LinkedHashSet<DataSourceTable>();

	private final LinkedHashSet<SASLibrary> _uniqueLibs = new LinkedHashSet<SASLibrary>();

	private boolean _libraryAccessReadyOnly = false;

	public void initializeData() throws MetadataException, GenerationException {

	}

	/**
	 * Initializes the data about the data sources of the given model that is used for further Metadata operations.
	 * <p>
	 * The selected data is sensitive to the query properties set by {@link DataSelection#setQueryProperty(String, boolean)} or
	 * {@link DataSelection#setQueryProperty(String, String)}. The following query properties are supported:
	 * <table border="1">
	 * <tr>
	 * <td align="center"><b>Query Property</b></td>
	 * <td align="center"><b>Description</b></td>
	 * </tr>
	 * <tr>
	 * <td align="left">{@link BusinessQueryProperty#LIBRARY_ACCESS_READONLY}</td>
	 * <td align="left">Should all queries specify read-only access to all library tables referred in the query?</td>
	 * </tr>
	 * </table>
	 * 
	 * @param model
	 *            - the query object that needs its data sources initialized (Query java bean)
	 * @throws MetadataException
	 * @throws GenerationException
	 */
	public final void initializeDataForModel(final DataSelection model) throws MetadataException, GenerationException {
		initializeDataForOneModel(model);
	}

	/**
	 * Initializes the data about the data sources of the given model, using a temporary cache of effective objects.
	 * 
	 * @param model
	 *            - the query object that needs its data sources initialized (Query java bean)
	 * @throws MetadataException
	 * @throws GenerationException
	 */
	public final void initializeDataForOneModel(final DataSelection model) throws MetadataException, GenerationException {
		// A cache for this call only, cleared in finally even when initialization throws.
		final EffectiveObjectsCache effectiveObjectsCache = new EffectiveObjectsCache();
		try {
			initializeDataForOneModel(model, effectiveObjectsCache);
		} finally {
			effectiveObjectsCache.clear();
		}
	}

	/**
	 * Initializes the data about the data sources of the given model, using the given cache of effective objects.
	 * 
	 * @param model
	 *            - the query object that needs its data sources initialized (Query java bean)
	 * @throws MetadataException
	 * @throws GenerationException
	 */
	public final void initializeDataForOneModel(final DataSelection model, final EffectiveObjectsCache effectiveObjectsCache) throws MetadataException,
			GenerationException {
		// get all data source objects from query (already effective)
		final List<DataItem> dataItems = effectiveObjectsCache.getEffectiveResultItems(model);
		for (final DataItem item : dataItems) {
			// Collects every qualified column the item refers to. The set keeps each table once,
			// in first-seen order.
			final List<QualifiedColumn> cols = item.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
			for (final QualifiedColumn qc : cols) {
				final DataSourceTable dst = qc.getDataSource();
				_uniqueDataSources.add(dst);
			}
		}
		// get all data source objects from query (need to take into account embedded objects
		final List<DataSource> realDataSources = effectiveObjectsCache.getEffectiveDataSources(model);
		for (final DataSource dataSource : realDataSources) {
			if (dataSource instanceof DataSourceTable) {
				final DataSourceTable dst = (DataSourceTable) dataSource;
				_uniqueDataSources.add(dst);
			} else {
				// only table data sources are supported here
				final String className = dataSource.getClass().toString();
				final MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("MetadataDataSource.extractServer.fmt.txt", className);
				throw new MetadataException(msg);
			}
		}
		// This check runs after both loops. Tables kept from an earlier call also count, so it
		// fails only when no call has found any table.
		if (_uniqueDataSources.isEmpty()) {
			final MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("MetadataDataSource.initializeDataForModel.NoData.txt");
			throw new GenerationException(msg);
		}
		// A working copy, so tables found through joins and filters go into the nested set only,
		// never into the top-level set.
		final LinkedHashSet<DataSourceTable> uniqueWithNested = new LinkedHashSet<DataSourceTable>(_uniqueDataSources);
		// Single database, Explicit join path
		if (model instanceof ExplicitJoinPathSupport) {
			final List<Join> explicitJoinPath = ((ExplicitJoinPathSupport) model).getExplicitJoinPath();
			final Set<DataSourceTable> explicitJoinDataSources = extractDataSourcesFromJoins(explicitJoinPath);
			uniqueWithNested.addAll(explicitJoinDataSources);
		}
		// single-database, Implicit auto-generated
		final JoinGeneration joinGenerator = new JoinGeneration();
		joinGenerator.setDataSelection(model);
		// The join generator reuses the caller's cache, so effective objects are not computed a
		// second time.
		joinGenerator.getDataSelectionProcessor().setEffectiveObjectsCache(effectiveObjectsCache); // share a local cache
		final List<BusinessModelObject> joinPath = joinGenerator.generateJoinPath();
		final Set<DataSourceTable> joinDataSources = extractDataSourcesFromJoins(joinPath);
		uniqueWithNested.addAll(joinDataSources);
		// filtering
		if (FilterSetQueryGeneration.canHandle(model, realDataSources)) {
			final FilterSetQueryGeneration filteredGen = new FilterSetQueryGeneration();
			filteredGen.setDataSelection(model);
			filteredGen.setEffectiveDataSources(realDataSources);
			DataSelection temporaryDataSelection = null;
			try {
				temporaryDataSelection = filteredGen.getGeneratedDataSelection();
				final List<DataSource> prefilteredDataSources = temporaryDataSelection.getEffectiveDataSources();
				for (final DataSource dataSource : prefilteredDataSources) {
					// Unlike the earlier loop, non-table data sources of the generated selection
					// are skipped without an error.
					if (dataSource instanceof DataSourceTable) {
						final DataSourceTable dst = (DataSourceTable) dataSource;
						uniqueWithNested.add(dst);
					}
				}
			} finally {
				if (temporaryDataSelection != null) {
					// Only dispose the generated selection if it is a separate object; disposing
					// the caller's model would destroy the caller's query.
					if (temporaryDataSelection != model) {
						temporaryDataSelection.dispose();
					}
				}
			}
		}
		// Overwritten on every call, so allocation statements follow the last model initialized.
		_libraryAccessReadyOnly = model.getQueryProperty(BusinessQueryProperty.LIBRARY_ACCESS_READONLY);
		_uniqueDataSourceWithNested.addAll(uniqueWithNested);
		// Passes the whole accumulated nested set. The server check therefore covers tables from
		// earlier calls as well, and the set drops libraries already collected.
		_uniqueLibs.addAll(extractLibrariesAndServer(_uniqueDataSourceWithNested));
	}

	private static Set<DataSourceTable> extractDataSourcesFromJoins(final List<? extends BusinessModelObject> joinPath) {
		final LinkedHashSet<DataSourceTable> joinDataSources = new LinkedHashSet<DataSourceTable>();
		for (final BusinessModelObject bmo : joinPath) {
			if (bmo instanceof DataSourceTable) {
				joinDataSources.add((DataSourceTable) bmo);
			} else {
				// Any element that is not a table is assumed to be a Join; any other type would
				// throw ClassCastException. Example: joins A-B and B-C give {A, B, C}.
				final Join join = (Join) bmo;
				joinDataSources.add(join.getLeftDataSource());
				joinDataSources.add(join.getRightDataSource());
			}
		}
		return joinDataSources;
	}

	/**
	 * This function extracts the server and library information for the collection of queried data source tables. These tables need to belong to maximum 1
	 * server.
	 * 
	 */
	@Nonnull
	private Set<SASLibrary> extractLibrariesAndServer(final Collection<? extends DataSourceTable> dataSourceTables) throws GenerationException {
		// With no tables, the server stays as it was and an immutable empty set is returned.
		if (dataSourceTables.isEmpty()) {
			return Collections.emptySet();
		}
		final Set<SASLibrary> libraries = new LinkedHashSet<SASLibrary>();
		// Runs before any library is collected, so tables on different servers fail before
		// libraries are gathered.
		extractServer(dataSourceTables);
		for (final DataSourceTable dst : dataSourceTables) {
			final SASLibrary requiredLibrary = getRequiredLibraryForAllocation(dst);
			if (requiredLibrary != null) {
				libraries.add(requiredLibrary);
			}
		}
		return libraries;
	}

	/**
	 * Returns null for relational query data sources and for schemas that are not SAS libraries.
	 * It also returns null for a SASIOLA library whose libname statement contains "startserver" in
	 * any case, when the table is an InMemoryQueryTable.
	 */
	@CheckForNull
	private static SASLibrary getRequiredLibraryForAllocation(final DataSourceTable dst) throws GenerationException {
		final boolean isDSRQ = dst instanceof DataSourceRelationalQuery; // Check if we have DSQ inside
		final boolean isInMemoryQueryTable = dst.getTable() instanceof InMemoryQueryTable;
		SASLibrary required = null;
		try {
			if (!isDSRQ) {
				final Schema schema = dst.getAccessPath().getSchema();
				if (schema instanceof SASLibrary) {
					final SASLibrary sasLibrary = (SASLibrary) schema;
					final String engine = sasLibrary.getEngine();
					final boolean suppressLibrary = "SASIOLA".equalsIgnoreCase(engine) && sasLibrary.getLibnameStatement().toLowerCase().contains("startserver")
							&& isInMemoryQueryTable;
					if (!suppressLibrary) {
						required = sasLibrary;
					}
				}
			}
			return required;
		} catch (final MetadataException e) {
			throw new GenerationException(e);
		}
	}

	/**
	 * This function extracts the server information for the collection of queried data source tables. These tables need to belong to maximum 1
	 * server.
	 * 
	 * @param dataSources
	 *            list with <code>DataSourceTable</code> objects
	 * @throws GenerationException
	 *             if the tables belong to different servers
	 */
	private void extractServer(final Collection<? extends DataSourceTable> dataSources) throws GenerationException {
		for (final DataSourceTable dst : dataSources) {
			final Server server = dst.getServer();
			// Only two non-null servers are compared. Servers set earlier, including one set by
			// setServer, must match every table's server, or generation fails with both servers in
			// the message.
			if (_serverToUse != null && server != null) {
				if (!_serverToUse.equals(server)) {
					// error: only one server should be found, cannot be on two different servers
					final MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
							"MetadataDataSource.extractServer.MultipleServersFound.fmt.txt", Arrays.asList(server, _serverToUse).toString());
					throw new GenerationException(msg);
				}
			}
			if (server != null) {
				_serverToUse = server;
			}
		}
	}

	public LogicalServerInterface getLogicalServerInterface() throws MetadataException {
		LogicalServerInterface lsi = null;
		// Gives null unless the server is a SoftwareServer, including when no server has been
		// found.
		if (_serverToUse instanceof SoftwareServer) {
			lsi = ((SoftwareServer) _serverToUse).getLogicalServerInterface();
		}
		return lsi;
	}

	/**
	 * @param server
	 *            the server to use instead of the one extracted from the data sources
	 */
	public void setServer(final Server server) {
		_serverToUse = server;
	}

	/**
	 * Utility method to retrieve the List of SASLibrary objects the user queried.
	 * 
	 * @return A List with SASLibrary objects. Could be empty.
	 */
	public List<SASLibrary> getLibraryList() {
		// Returns a copy in first-found order, so changes to the list do not affect this object.
		return new ArrayList<SASLibrary>(_uniqueLibs);
	}

	/**
	 * Utility method to retrieve the List of library allocated statements the user queried.
	 * 
	 * @return A List with String items. Each item contains a statement.
	 */
	public List<String> getLibraryAllocationStatements() throws GenerationException {
		final List<String> allocList = new ArrayList<String>();
		for (final SASLibrary lib : _uniqueLibs) {
			try {
				// Preassigned libraries need no libname statement and are left out. One metadata
				// failure aborts the whole list.
				if (!lib.isPreassigned()) {
					final String statement = lib.getLibnameStatement(false, _libraryAccessReadyOnly);
					allocList.add(statement);
				}
			} catch (final MetadataException e) {
				final MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("MetadataDataSource.library.MetadataException.txt");
				throw new GenerationException(msg, e);
			}
		}
		return allocList;
	}

	/**
	 * Returns a collection of the top-level data sources of the query.
	 * 
	 * @return Collection of unique data source objects
	 */
	public List<DataSource> getUniqueDataSources() {
		return getUniqueDataSources(false);
	}

	/**
	 * Returns a collection of data sources of the query.
	 * 
	 * @param includeNested
	 *            flag that if set also returns the nested data sources
	 * 
	 * @return Collection of unique data source objects
	 */
	public List<DataSource> getUniqueDataSources(final boolean includeNested) {
		if (!includeNested) {
			return new ArrayList<DataSource>(_uniqueDataSources); // just top-level data sources
		} else {
			return new ArrayList<DataSource>(_uniqueDataSourceWithNested); // top-level and any query tables
		}
	}

	/**
	 * Utility method to retrieve the query tables text the user created.
	 * 
	 * @return A List with String items. Each item contains a query table text.
	 */
	public List<String> getQueryTablesTexts() throws GenerationException {
		return new ArrayList<String>();
	}

	/**
	 * Utility method to retrieve the query tables prepare logs the user created.
	 * 
	 * @return A List with String items. Each item contains a query table prepare log.
	 */
	public List<String> getQueryTablesPrepareLogs() throws GenerationException {
		return new ArrayList<String>();
	}

}
