/*
 * Reads data filter descriptors from SQL, running one select per filter type (product, claim,
 * simple, complex, subsetting) under statement keys that SQLUtil resolves. Each public read picks
 * its select keys from the requested types or from the type IDHelper derives from an ID. It runs
 * the query on the inherited connection and passes the result set to loadDataFilterDescriptors,
 * which maps the columns onto a DataFilterDescriptor and records query timings. Other methods
 * check name uniqueness, find filters built on or containing a filter, and collect the objects
 * that reference a filter. Statements are closed in finally blocks, and a SQLException becomes a
 * WarrantyException with SQL_ERROR.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.filter.DataFilterAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.AttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.ByIdListInUserNamespaceAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.AttributeFilterUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SqlLikeArg;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterRetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Uses the SQLUtil and connection held by MetadataReader, and reaches the report, project node and
 * analysis readers through inherited getters when collecting references.
 */
public class DataFilterDescriptorReader extends MetadataReader {

	/**
	 * Select keys, one per filter type; loadDataFilterDescriptors reads every select's rows by
	 * fixed column positions, so all of them must return that layout.
	 */
	private static final String PSC_SELECT = "userdl.select.PSC";
	private static final String ESC_SELECT = "userdl.select.ESC";
	private static final String SDS_SELECT = "userdl.select.SDS";
	private static final String CDS_SELECT = "userdl.select.CDS";
	private static final String SUBSETTING_SELECT = "userdl.select.SUBSETTING";

	public DataFilterDescriptorReader(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/** 
	 * Reads the data filter descriptors matching the attribute filter. An ID list filter
	 * is delegated to the ID based read.
	 */
	public Collection readDataFilterDescriptors(AttributeFilter attrFilter) throws WarrantyException {

		// Rejects null at once, before any SQL is built.
		if (attrFilter == null) throw new IllegalArgumentException("null attribute filter");

		// An ID list filter takes the ID based read with a null retrieval filter, so no
		// data-source pruning is applied on this path.
		if (attrFilter instanceof ByIdListInUserNamespaceAttributeFilter) {
			return this.readDataFilterDescriptors(((ByIdListInUserNamespaceAttributeFilter)attrFilter).getIdList(), null);
		}

		// build up our I/O collection
		HashSet descriptors = new HashSet();
		// where clause and arguments for the sql statement
		AttributeFilterUtil afu = this.getSQLUtil().newAttributeFilterUtil(attrFilter);
		// One where clause and one argument array serve every type's select below, so each select
		// key must accept the same filter columns.
		String whereClause = afu.getWhereClause();
		Object[] whereArgs = afu.getWhereArgs();
		Collection ftypes = null;
		if (attrFilter instanceof DataFilterAttributeFilter) {
			ftypes = ((DataFilterAttributeFilter)attrFilter).getDataFilterTypes();
		}
		// Any attribute filter that is not a DataFilterAttributeFilter, or one with no types,
		// queries all five types.
		if (ftypes == null || ftypes.isEmpty()) {
			ftypes = new ArrayList(4);
			ftypes.add(DataFilterType.PRODUCT);
			ftypes.add(DataFilterType.CLAIM);
			ftypes.add(DataFilterType.SIMPLE);
			ftypes.add(DataFilterType.COMPLEX);
			ftypes.add(DataFilterType.SUBSETTING);
		}
		// build the select statement for the given filter types
		Iterator itr = ftypes.iterator();
		// Each type runs its own query into the shared set; for example, types {CLAIM, COMPLEX}
		// run the ESC select and then the CDS select.
		while (itr.hasNext()) {
			DataFilterType ftype = (DataFilterType) itr.next();
			String selectKey = null;
			if (DataFilterType.PRODUCT.equals(ftype)) {
				selectKey = PSC_SELECT;
			}
			else if (DataFilterType.CLAIM.equals(ftype)) {
				selectKey = ESC_SELECT;
			}
			else if (DataFilterType.SIMPLE.equals(ftype)) {
				selectKey = SDS_SELECT;
			}
			else if (DataFilterType.COMPLEX.equals(ftype)) {
				selectKey = CDS_SELECT;
			}
			else if (DataFilterType.SUBSETTING.equals(ftype)) {
				selectKey = SUBSETTING_SELECT;
			}
			else {
				// An unknown or null type throws here, after the queries for earlier types in the
				// iteration have already run; this exception is not caught by the SQLException
				// handler.
				throw new IllegalArgumentException("Unknown data filter type: " + ftype);
			}
			Statement stmt = null;
			try {
				// Taken before execution so that the timing written by loadDataFilterDescriptors
				// covers both running the query and reading its rows.
				long startQuery = System.currentTimeMillis();
				stmt = this.getSQLUtil().executePreparedStatement(this.getSqlConnection(), selectKey, null, whereClause, whereArgs, false);
				ResultSet rs = stmt.getResultSet();
				this.loadDataFilterDescriptors(startQuery, rs, descriptors);
			}
			catch (SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data filter by attribute: " + attrFilter, e);
			}
			finally {
				// Closed on every iteration, so at most one statement is open at a time.
				this.getSQLUtil().closeStatement(stmt);
			}
		}

		return descriptors;
	}

	/** 
	 * This method simply checks the uniqueness of the name, nothing else
	 * 
	 * @param fname
	 * @param ftype
	 * @throws WarrantyException
	 */
	public void assertFilterWorkspaceNameUniqueness(String fname, DataFilterType ftype) throws WarrantyException {
		// Looks only in the caller's workspace for a filter of this type with this exact name.
		DataFilterAttributeFilter af = new DataFilterAttributeFilter(DataFilterAttributeFilter.CONFINE_TO_CALLER_WORKSPACE, ftype, fname);
		AttributeFilterUtil afu = this.getSQLUtil().newAttributeFilterUtil(af);
		String whereClause = afu.getWhereClause();
		Object[] whereArgs = afu.getWhereArgs();
		boolean exists = false;
		Statement stmt = null;
		try {
			String selectKey = null;
			// A null type matches no branch and ends in IllegalArgumentException, because equals
			// against null is false.
			if (DataFilterType.PRODUCT.equals(ftype)) {
				selectKey = PSC_SELECT;
			}
			else if (DataFilterType.CLAIM.equals(ftype)) {
				selectKey = ESC_SELECT;
			}
			else if (DataFilterType.SIMPLE.equals(ftype)) {
				selectKey = SDS_SELECT;
			}
			else if (DataFilterType.COMPLEX.equals(ftype)) {
				selectKey = CDS_SELECT;
			}
			else if (DataFilterType.SUBSETTING.equals(ftype)) {
				selectKey = SUBSETTING_SELECT;
			}
			else {
				throw new IllegalArgumentException("Unknown data filter type: " + ftype);
			}
			stmt = this.getSQLUtil().executePreparedStatement(this.getSqlConnection(), selectKey, null, whereClause, whereArgs, false);
			ResultSet rs = stmt.getResultSet();
			// A single matching row is enough to count the name as taken; the rows are not read.
			exists = rs.next();
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data filter by name and type: " + af, e);
		}
		finally {
			this.getSQLUtil().closeStatement(stmt);
		}
		// Thrown after the statement is closed in finally, carrying the name as the message.
		if (exists) {
			throw new WarrantyException(ErrorCode.DUPLICATE_DATA_FILTER_NAME, fname);
		}
	}

	/**
	 * Finds the filters that contain the given filter as a component, using one select chosen by
	 * the type encoded in the ID.
	 */
	public Collection componentOf(ID dataFilterId) throws WarrantyException {
		HashSet descriptors = new HashSet();
		Statement stmt = null;
		try {
			DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(dataFilterId);
			long startQuery = System.currentTimeMillis();
			if (ftype.equals(DataFilterType.PRODUCT)) {
				// A product filter is a component of simple filters whose PSCID column equals its
				// ID; claim filters match the ESCID column in the same way.
				stmt = this.getSQLUtil().executeStatement(this.getSqlConnection(), SDS_SELECT, null, "userdl.where.PSCID.eq", new Object[]{dataFilterId});
			}
			else if (ftype.equals(DataFilterType.CLAIM)) {
				stmt = this.getSQLUtil().executeStatement(this.getSqlConnection(), SDS_SELECT, null, "userdl.where.ESCID.eq", new Object[]{dataFilterId});
			}
			else if (ftype.equals(DataFilterType.SIMPLE) || ftype.equals(DataFilterType.COMPLEX)) { // get all subsets in which it is used
				// Simple and complex filters are found inside complex filters by a contains match
				// of the ID against the FILTERIDS column.
				stmt = this.getSQLUtil().executeStatement(this.getSqlConnection(), CDS_SELECT, null, "userdl.where.FILTERIDS.like", new Object[]{new SqlLikeArg(dataFilterId, SqlLikeArg.CONTAINS)});
			}
			else {
				// Subsetting and any other type have no containers; finally still runs, with a
				// null statement.
				return descriptors; // no components
			}
			ResultSet rs = stmt.getResultSet();
			this.loadDataFilterDescriptors(startQuery, rs, descriptors);
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem getting referencing data filter: " + dataFilterId, e);
		}
		finally {
			this.getSQLUtil().closeStatement(stmt);
		}
		return descriptors;
	}

	/**
	 * Leverage this method on both data filters and their descriptors
	 * Note that this method only returns the FIRST level of dependency.
	 * To get ALL of the dependents, the caller will need to recursively invoke 
	 * this method one each returned object and add the results to the current
	 * input list until the recursive invocations return empty.  That is, get all
	 * of the Collected objects for a nested collection and then walk the nested list
	 * attaching any/all children found for each leaf reported by this method.
	 *   
	 * @param filter
	 * @return collection of objects
	 * @throws WarrantyException
	 */
	public Collection referencedBy(Object filter) throws WarrantyException {
		// Anything that is not a DataFilter is cast to DataFilterDescriptor, so another type fails
		// with ClassCastException.
		ID dataFilterId;
		WorkspaceFlag wsFlag;
		if (filter instanceof DataFilter) {
			dataFilterId = ((DataFilter)filter).getId();
			wsFlag = ((DataFilter)filter).getWorkspaceFlag();
		}
		else {
			dataFilterId = ((DataFilterDescriptor)filter).getId();
			wsFlag = ((DataFilterDescriptor)filter).getWorkspaceFlag();
		}
		HashSet referencing = new HashSet();
		// components ... good for all known 
		Collection c = this.componentOf(dataFilterId); // don't remove.  Not limited to just filter types
		referencing.addAll(c);
		// non-component references, such as reports
		if (WorkspaceFlag.FILTER_WORKSPACE.equals(wsFlag)) {
			c = this.getReportDescriptorReader().readReferencingReportDescriptors(dataFilterId);
			referencing.addAll(c);
			// also get data nodes and script nodes, but do not walk these relationships 
			// since this could go very deep
			c = this.getProjectNodeDescriptorReader().readReferencingDataNodes(dataFilterId, false, true);
			referencing.addAll(c);
			// also get Interactive Investigation, but do not walk this relationship
			c = this.getEIAnalysisReader().readReferencingEIAnalyses(dataFilterId);
			referencing.addAll(c);
		}
		else if (WorkspaceFlag.REPORT_WORKSPACE.equals(wsFlag)) {
			c = this.getReportDescriptorReader().readReferencingReportDescriptors(dataFilterId);
			referencing.addAll(c);
		}
		else if (WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(wsFlag)) {
			// since this is a name, we go down to find process nodes 
			// WHICH might use this data filter
			c = this.getProjectNodeDescriptorReader().readReferencingDataNodes(dataFilterId, true, true);
			referencing.addAll(c);
		}
		return referencing;
	}

	/**
	 * Reads the product, claim, simple or complex data filters whose workspace link
	 * is the given data selection, that is, the filters based on it.
	 *  
	 * @param basedOnDSId
	 * @return collection of data filter descriptors
	 * @throws WarrantyException
	 */
	public Collection findDataFiltersBasedOnAnother(ID basedOnDSId) throws WarrantyException {
		ArrayList descriptors = new ArrayList();
		// The type is decoded from the ID itself, not read from the database.
		DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(basedOnDSId);
		Statement stmt = null;
		try {
			String sqlKey = null;
			if (DataFilterType.PRODUCT.equals(ftype)) {
				sqlKey = PSC_SELECT;
			}
			else if (DataFilterType.CLAIM.equals(ftype)) {
				sqlKey = ESC_SELECT;
			}
			else if (DataFilterType.SIMPLE.equals(ftype)) {
				sqlKey = SDS_SELECT;
			}
			else if (DataFilterType.COMPLEX.equals(ftype)) {
				sqlKey = CDS_SELECT;
			}
			// Subsetting and other types leave the key null, so no query runs and the result is an
			// empty list.
			if (sqlKey != null) {
				long startQuery = System.currentTimeMillis();
				// Matches rows whose WSLINK column equals the given ID.
				stmt = this.getSQLUtil().executeStatement(this.getSqlConnection(), sqlKey, null, "userdl.where.WSLINK.eq", new ID[]{basedOnDSId});
				ResultSet rs = stmt.getResultSet();
				this.loadDataFilterDescriptors(startQuery, rs, descriptors);
			}
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem finding data filters based on: " + basedOnDSId, e);
		}
		finally {
			this.getSQLUtil().closeStatement(stmt);
		}
		return descriptors;
	}

	/**
	 * Wraps the single ID in a list; returns null when nothing is found, else the first descriptor
	 * the iteration yields.
	 */
	public DataFilterDescriptor readDataFilterDescriptor(ID fid) throws WarrantyException {
		ArrayList fids = new ArrayList(1);
		fids.add(fid);
		Collection descriptors = this.readDataFilterDescriptors(fids, null);
		if (descriptors.isEmpty()) return null;
		Iterator itr = descriptors.iterator();
		return (DataFilterDescriptor) itr.next();
	}

	public Collection readDataFilterDescriptors(Collection authorizedFilterIds, RetrievalFilter rf) throws WarrantyException {
		HashSet descriptors = new HashSet();
		// A null or empty ID collection returns an empty set without touching the database.
		if (authorizedFilterIds == null || authorizedFilterIds.isEmpty()) return descriptors;
		// Splits the IDs by the type each encodes; IDs whose type is none of these five are never
		// queried.
		Collection productIds = this.filterListByDataFilterType(authorizedFilterIds, DataFilterType.PRODUCT);
		Collection claimIds = this.filterListByDataFilterType(authorizedFilterIds, DataFilterType.CLAIM);
		Collection simpleIds = this.filterListByDataFilterType(authorizedFilterIds, DataFilterType.SIMPLE);
		Collection complexIds = this.filterListByDataFilterType(authorizedFilterIds, DataFilterType.COMPLEX);
		Collection subsettingIds = this.filterListByDataFilterType(authorizedFilterIds, DataFilterType.SUBSETTING);
		Collection[] idLists = new Collection[]{productIds, claimIds, simpleIds, complexIds, subsettingIds};
		Statement stmt = null;
		String selectKey = null;
		try {
			for (int i = 0; i < idLists.length; i++) {
				if (idLists[i].isEmpty()) continue;
				// Identity comparison decides which of the five lists is current and therefore
				// which select key to use.
				if (idLists[i] == productIds) {
					selectKey = PSC_SELECT;
				}
				else if (idLists[i] == claimIds) {
					selectKey = ESC_SELECT;
				}
				else if (idLists[i] == simpleIds) {
					selectKey = SDS_SELECT;
				}
				else if (idLists[i] == complexIds) {
					selectKey = CDS_SELECT;
				}
				else {
					selectKey = SUBSETTING_SELECT;
				}
				// The ID collection is written into the SQL text itself, which is logged and then
				// run through a plain Statement.
				String sql = this.getSQLUtil().constructSqlString(selectKey, null, "userdl.where.ID.in", new Object[]{idLists[i]});
				if (stmt == null) {
					stmt = this.getSqlConnection().createStatement();
				}
				this.getSQLUtil().logSql(sql);
				long startQuery = System.currentTimeMillis();
				ResultSet rs = stmt.executeQuery(sql);
				this.loadDataFilterDescriptors(startQuery, rs, descriptors);
				// Closed and cleared after each type, so the next type gets a new statement and
				// finally only closes one left open by a failure.
				this.getSQLUtil().closeStatement(stmt);
				stmt = null;
			}
		}
		catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data filter descriptors: " + authorizedFilterIds, e);
		}
		finally {
			this.getSQLUtil().closeStatement(stmt);
		}
		// Called for every result, whether or not a retrieval filter prunes it afterwards.
		this.propogateIdSharedFlag(descriptors, authorizedFilterIds);
		
		// If rf has a DataSource, post-process the list of data filter descriptors to
		// remove any that do not use the data source
		if(rf!=null && rf instanceof DataFilterRetrievalFilter) {
			if(((DataFilterRetrievalFilter)rf).getDataSource()!=null) {
				Iterator itr = descriptors.iterator();
				DataFilterDescriptor dfd;
				Set dataSources;
				while(itr.hasNext()) {
					dfd = (DataFilterDescriptor)itr.next();
					dataSources = dfd.getDataSources();
					if(!dataSources.contains(((DataFilterRetrievalFilter)rf).getDataSource())) {
						itr.remove();
					}
				}
			}
		}
		return descriptors;
	}

	/**
	 * Keeps only the IDs of the given type; for example, IDs of types product, simple and product
	 * with PRODUCT give a set of the two product IDs, and a repeated ID is kept once.
	 */
	public Set filterListByDataFilterType(Collection fids, DataFilterType ftype) {
		HashSet filteredList = new HashSet();
		Iterator itr = fids.iterator();
		while (itr.hasNext()) {
			ID id =  (ID) itr.next();
			if (ftype.equals(IDHelper.getDataFilterTypeFromFilterId(id))) {
				filteredList.add(id);
			}
		}
		return filteredList;
	}

	/* **************************************************************************************************************************************
	 * PRIVATE 
	 * **************************************************************************************************************************************
	 */

	// there are too many places to require the load of data filter descriptors to make any 
	// complex assumptions about the SQL read 
	private final void loadDataFilterDescriptors(long startQuery, ResultSet rs, Collection descriptors) throws WarrantyException, SQLException {
		// Marks where row reading begins; finally records the start, read-start and end times even
		// if reading fails.
		long startQueryResults = System.currentTimeMillis();
		try {
			while (rs.next()) {
				// Fixed column layout shared by all selects: 1 ID, 2 name, 3 description, 4 owner,
				// 5 created, 6 modified, 8 data source IDs, 9 workspace flag, 10 based-on
				// selection, 11 data type IDs.
				WorkspaceFlag wsFlag = this.getSQLUtil().getWorkspaceFlagColumnValue(rs, 9);
				DataFilterDescriptor dfd = new DataFilterDescriptor(wsFlag);
				// the filter type is derived from the id
				ID id = this.getSQLUtil().getIdColumnValue(rs, 1);
				DataFilterType dfType = IDHelper.getDataFilterTypeFromFilterId(id);
				dfd.setType(dfType);
				dfd.setId(id);
				dfd.setName(this.getSQLUtil().getStringColumnValue(rs, 2));
				dfd.setDescription(this.getSQLUtil().getStringColumnValue(rs, 3));
				dfd.setOwner(this.getSQLUtil().getUserIdentityColumnValue(rs, 4));
				dfd.setCreatedDate(this.getSQLUtil().getDateColumnValue(rs, 5));
				dfd.setModifiedDate(this.getSQLUtil().getDateColumnValue(rs, 6));
				//set DataSources
				List dataSourceIds = this.getSQLUtil().getIdListColumnValue(rs, 8);
				List dataSources;
				if (MetadataCache.isCachingActive()) {
					dataSources = MetadataCache.instance().getDataSources(this.getSQLUtil(), this.getSqlConnection(), dataSourceIds);
				} else {
					dataSources = this.getDataSources(dataSourceIds);
				}
				dfd.setDataSources(dataSources);
				dfd.setBasedOnDataSelectionId(this.getSQLUtil().getIdColumnValue(rs, 10));
				// if product, claim or simple, set the data types!
				if ((dfType.equals(DataFilterType.PRODUCT) || dfType.equals(DataFilterType.CLAIM)
					|| dfType.equals(DataFilterType.SIMPLE)) && !dataSources.isEmpty()) {
					List dataTypes; 
					if (MetadataCache.isCachingActive()) {
						//load datatype ids
						List dataTypeIds = this.getSQLUtil().getIdListColumnValue(rs, 11);
						dataTypes = MetadataCache.instance().getDataTypes(this.getSQLUtil(), this.getSqlConnection(), dataSourceIds, dataTypeIds);
					} else {
						DataSource dataSource = (DataSource)dataSources.get(0);
						//load datatype ids
						List dataTypeIds = this.getSQLUtil().getIdListColumnValue(rs, 11);
						dataTypes = this.getDataTypes(dataSource, dataTypeIds);
					}
					dfd.setDataTypes(dataTypes);
				}
				// Simple rows carry their subset columns one position later than complex rows,
				// running from 14 to 19 instead of 13 to 18.
				if (dfType.equals(DataFilterType.SIMPLE)) {
					dfd.setSubsetDataSelectionComponentId(this.getSQLUtil().getIdColumnValue(rs, 14));
					dfd.setFilterSubsetId(this.getSQLUtil().getIdColumnValue(rs, 15));
					dfd.setFilterSubsetVersion(this.getSQLUtil().getStringColumnValue(rs, 16));
					dfd.setSize(rs.getDouble(17));
					dfd.setWarehouseRefreshDate(this.getSQLUtil().getDateColumnValue(rs, 18));
					dfd.setETLRefreshDate(this.getSQLUtil().getDateColumnValue(rs, 19));
				}
				else if (dfType.equals(DataFilterType.COMPLEX)) {
					dfd.setSubsetDataSelectionComponentId(this.getSQLUtil().getIdColumnValue(rs, 13));
					dfd.setFilterSubsetId(this.getSQLUtil().getIdColumnValue(rs, 14));
					dfd.setFilterSubsetVersion(this.getSQLUtil().getStringColumnValue(rs, 15));
					dfd.setSize(rs.getDouble(16));
					dfd.setWarehouseRefreshDate(this.getSQLUtil().getDateColumnValue(rs, 17));
					dfd.setETLRefreshDate(this.getSQLUtil().getDateColumnValue(rs, 18));
				}
				else if (dfType.equals(DataFilterType.SUBSETTING)) {
					dfd.setSubsetDataSelectionComponentId(null);
					dfd.setFilterSubsetId(this.getSQLUtil().getIdColumnValue(rs, 14));
					dfd.setFilterSubsetVersion(this.getSQLUtil().getStringColumnValue(rs, 15));
					dfd.setSize(rs.getDouble(16));
					dfd.setWarehouseRefreshDate(this.getSQLUtil().getDateColumnValue(rs, 17));
					dfd.setETLRefreshDate(this.getSQLUtil().getDateColumnValue(rs, 18));
				}
				else {
					dfd.setSubsetDataSelectionComponentId(null);
					dfd.setFilterSubsetId(null);
					dfd.setFilterSubsetVersion(null);
					dfd.setSize(0.0);
					dfd.setWarehouseRefreshDate(null);
					dfd.setETLRefreshDate(null);
				}
				descriptors.add(dfd);
			}			
		}
		finally {
			long endQueryResults = System.currentTimeMillis();
			QueueUtil.writeTimingsToSummaryIndex("SQLTime", startQuery, startQueryResults, endQueryResults);
		}
	}

	/**
	 * Passes each descriptor's ID with the caller's full ID collection to
	 * IDHelper.propogateSharedFlag.
	 */
	private void propogateIdSharedFlag(Collection busObjs, Collection primaryIds) {
		Iterator i = busObjs.iterator();
		while (i.hasNext()) {
			DataFilterDescriptor filter = (DataFilterDescriptor) i.next();
			IDHelper.propogateSharedFlag(filter.getId(), primaryIds);
		}
	}
}
