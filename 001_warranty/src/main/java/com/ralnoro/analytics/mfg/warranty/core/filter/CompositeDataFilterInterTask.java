/*
 * Narrows the collection of data filter IDs that FetchAuthorizedTask left as an inter-task result,
 * keeping only the kinds that fit the composite filter named by the retrieval filter. The
 * constructor checks that this filter ID is of a composite type. doExecute then splits the stored
 * IDs by type with DataFilterDescriptorReader. For a non-SIMPLE composite it also drops the
 * composite itself and every complex filter above it, found by the recursive SQL walk in
 * removeAncestors. The narrowed collection then replaces the stored result under the same key, so
 * tasks run after this one read the filtered list.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SqlLikeArg;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchAuthorizedTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataFilterRetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Responsibilities:<br>
 * <ul>
 * <li>Filter out data filters from inter-task result in FetchAuthorizedTask
 * <li>List of data filters are cleaned based on CompositeDataFilterRetrievalFilter ID type
 *
 */
class CompositeDataFilterInterTask extends BaseSqlTask
{
	
	private CompositeDataFilterRetrievalFilter _rf;
	
	/**
	 * @param si          {@link SessionInfo}
	 * @param rf          {@link CompositeDataFilterRetrievalFilter}
	 * @throws            IllegalArgumentException
	 */
	public CompositeDataFilterInterTask(SessionInfo si, CompositeDataFilterRetrievalFilter rf)
	{
		super(si);
		if (rf == null) throw new IllegalArgumentException("null retrieval filter");
		_rf = rf;
		// The type is derived from the composite ID through IDHelper, and a non-composite type is
		// rejected when the task is constructed rather than when it runs.
		if (!DataFilterType.isCompositeDataSelectionType(IDHelper.getDataFilterTypeFromFilterId(_rf.getCompositeFilterId())))
			{
				throw new IllegalArgumentException("CompositeDataFilterRetrievalFilter contains non-composite data filter ID");
			}
	}

	protected Object doExecute(Connection dbx) throws WarrantyException
	{
		DataFilterDescriptorReader reader = new DataFilterDescriptorReader(getSQLUtil(), dbx);
		// The collection left by FetchAuthorizedTask is cleared and refilled in place below, so it
		// must be modifiable.
		Collection<ID> dataFilterIds = (Collection<ID>) getInterTaskResult(FetchAuthorizedTask.class.getName(), false);
		// An empty list needs no filtering and is returned as it is, leaving the stored inter-task
		// result untouched.
		if (dataFilterIds.isEmpty()) return dataFilterIds;
		ID compositeDataFilterId = _rf.getCompositeFilterId();
		DataFilterType compositeDataFilterType = IDHelper.getDataFilterTypeFromFilterId(compositeDataFilterId);
		// A SIMPLE composite keeps only PRODUCT and CLAIM filters; every other type is dropped.
		// Example: IDs of types PRODUCT, SIMPLE, CLAIM leave the PRODUCT and CLAIM ones, product
		// IDs first.
		if (compositeDataFilterType.equals(DataFilterType.SIMPLE))
		{
			Collection<ID> productIds = reader.filterListByDataFilterType(dataFilterIds, DataFilterType.PRODUCT);
			Collection<ID> claimIds = reader.filterListByDataFilterType(dataFilterIds, DataFilterType.CLAIM);
			dataFilterIds.clear();
			dataFilterIds.addAll(productIds);
			dataFilterIds.addAll(claimIds);
		}
		else
		{
			// Any other composite type keeps SIMPLE filters plus those COMPLEX filters that are
			// neither the composite itself nor one of its ancestors.
			Collection<ID> simpleIds = reader.filterListByDataFilterType(dataFilterIds, DataFilterType.SIMPLE);
			Collection<ID> complexIds = reader.filterListByDataFilterType(dataFilterIds, DataFilterType.COMPLEX);
			dataFilterIds.clear();
			dataFilterIds.addAll(simpleIds);

			// traverse up the ancestor tree of the composite
			// removing those complex filters from the list which
			// are ancestors of the current composite
			complexIds.remove(compositeDataFilterId);

			// One statement is created on the first call of the recursive walk and reused by the
			// deeper calls; the finally block closes it once the walk returns.
			PreparedStatement stmt = null;
			try
			{
				stmt = removeAncestors(dbx, null, complexIds, compositeDataFilterId);
			}
			catch (SQLException ex)
			{
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data filter: " + _rf, ex);
			}
			finally
			{
				getSQLUtil().closeStatement(stmt);
			}
			dataFilterIds.addAll(complexIds);
		}
		try
		{
			// Removing before inserting replaces the stored value, so later tasks read the
			// filtered collection under the FetchAuthorizedTask key.
			removeInterTaskResult(FetchAuthorizedTask.class.getName());
			insertInterTaskResult(FetchAuthorizedTask.class.getName(), dataFilterIds);
		}
		catch (Exception ex)
		{
			throw new WarrantyException("Failed to insert inter-task result", ex);
		}
		return dataFilterIds;
	}
	
	/**
	 * Finds each composite whose stored filter IDs contain complexId through a LIKE CONTAINS
	 * match, removes it from complexIdList and recurses on it to climb the ancestor tree. The
	 * matches are copied into a list and the result set is closed before recursing, because each
	 * deeper call re-executes the same statement. Example: if C1 contains C3 and C2 contains C1,
	 * the call for C3 removes C1, then the call for C1 removes C2.
	 */
	private PreparedStatement removeAncestors(Connection dbx, 
			                                  PreparedStatement stmt, 
			                                  Collection<ID> complexIdList, 
			                                  ID complexId) throws SQLException
	{
		// A null statement marks the top call, which prepares and executes the query; deeper calls
		// only bind the new ID and execute again.
		if (stmt == null)
		{
			stmt = getSQLUtil().executePreparedStatement(dbx, 
					                                     "userdl.select.CDS.ID", 
					                                     null, 
					                                     "userdl.where.FILTERIDS.like", 
					                                     new Object[] {new SqlLikeArg(complexId, SqlLikeArg.CONTAINS)}, 
					                                     false);
		}
		else
		{
			getSQLUtil().executePreparedStatement(stmt, null, 
					new Object[] {new SqlLikeArg(complexId, SqlLikeArg.CONTAINS)});
		}
		ResultSet rs = stmt.getResultSet();
		ArrayList<ID> ancestors = new ArrayList<ID>();
		while (rs.next())
		{
			ID ancestorId = getSQLUtil().getIdColumnValue(rs, 1);
			ancestors.add(ancestorId);
		}
		rs.close();
		for (int i = 0, len = ancestors.size(); i < len; i++)
		{
			ID ancestorId = ancestors.get(i);
			complexIdList.remove(ancestorId);
			stmt = removeAncestors(dbx, stmt, complexIdList, ancestorId);
		}
		return stmt;
	}

}
