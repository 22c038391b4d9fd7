/*
 * Prepares an analysis run before it is queued: reads the analysis record, works out which filter
 * subset the run should use and stores it in the shared run context along with the result locale,
 * then marks the analysis SUBMITTED, applies any batch type the context asks for and tells the
 * optional listener the run is ready. For a composite data selection built on another data
 * selection with no versioned subset, it looks up an existing subset from the same basis and
 * modified date and links the filter to it.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

public class RunAnalysisPrepTask extends BaseSqlTask {

	/**
	 * Both fields are public and shared with the caller; the context is required, the listener may
	 * be null.
	 */
	public AnalysisRunContextInterface _context;
	public AnalysisRunListenerInterface _listener;

    public RunAnalysisPrepTask(SessionInfo si, AnalysisRunContextInterface context, 
    		AnalysisRunListenerInterface listener) {
        super(si);

        // doExecute calls the context without checking it, so a null one is rejected here.
        if (context == null) {
        	throw new IllegalArgumentException("null context");
        }
        this._context = context;
        this._listener = listener;
    }

    public boolean assignInfoMapForSecurity()
    {
    	return true;
    }
    
	@Override
	protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
		AnalysisReader analReader = new AnalysisReader(getSQLUtil(), dbx);
		Analysis analysis = analReader.readAnalysisRecord(_context.getAnalysisId(), MetadataCache.isCachingActive());
		
		/*
		 * Resolve the filter subset to use for the run and pass it on in the context.
		 */
		ID filterSubsetId = null;

		// The filter type is taken from the filter id itself, before any filter row is read.
		DataFilterType ftype = IDHelper.getDataFilterTypeFromFilterId(analysis.getDataFilterId());
		if (DataFilterType.isCompositeDataSelectionType(ftype))
		{
			DataFilterReader filterReader = new DataFilterReader(getSQLUtil(), dbx);
			CompositeDataSelection f = (CompositeDataSelection)filterReader.readDataFilter(analysis.getDataFilterId());
			FilterSubset fs = f.getFilterSubsetInformation();
			// This starting value is kept if the lookup below finds nothing; a subset id equal to
			// the filter's own id counts as no separate subset.
			filterSubsetId = fs.getId();
			
			/*
			 * Only update the filter subset information if the filter is based on a data selection,
			 * has no separate filter subset yet and has no filter subset version.
			 */
			if (f.getBasedOnDataSelectionId() != null &&
				(filterSubsetId == null || filterSubsetId.equals(f.getId())) &&
				getSQLUtil().isNullOrEmpty(fs.getVersion()))
			{
				/*
				 * Look for another filter subset built from the same basis data selection
				 * and modified date.
				 */
				String sql;
				// SIMPLE filters use the SDS query; every other composite type uses the CDS query.
				if (DataFilterType.SIMPLE.equals(ftype)) {
					sql = "userdl.select.ANALYSIS.SDS.FilterSubset";
				}
				else {
					sql = "userdl.select.ANALYSIS.CDS.FilterSubset";
				}
				
				Statement stmt = null;
				try
				{
					// Parameters bind in order: the basis data selection id, then the filter's
					// modified date.
					stmt = getSQLUtil().executeStatement(
						dbx, 
						sql,
						new Object[] { f.getBasedOnDataSelectionId(), f.getModifiedDate() },
						null,
						null);
					
					ResultSet rs = stmt.getResultSet();
					
					ArrayList fsIds = null;
					// Cleared so that after the loop a non-null fs means a versioned match was
					// found.
					fs = null;
					while (rs.next())
					{
						// Columns 1 to 6 hold status, subset id, version, size and two refresh
						// dates.
						AnalysisStatus fsAnalStatus = getSQLUtil().getAnalysisStatusColumnValue(rs, 1);
						ID fsId = getSQLUtil().getIdColumnValue(rs, 2);
						String fsVersion = getSQLUtil().getStringColumnValue(rs, 3);
						double fsSize = rs.getDouble(4);
						Date fsRefreshDate = getSQLUtil().getDateColumnValue(rs, 5);
						Date etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 6);
						
						// By operator precedence the non-null id check applies only to READY;
						// ERROR, SUBMITTED and UPDATING rows qualify even with a null id.
						if (	(fsId != null && AnalysisStatus.READY.equals(fsAnalStatus)) ||
								AnalysisStatus.ERROR.equals(fsAnalStatus) ||
								AnalysisStatus.SUBMITTED.equals(fsAnalStatus) ||
								AnalysisStatus.UPDATING.equals(fsAnalStatus))
						{
							if (getSQLUtil().isNullOrEmpty(fsVersion))
							{
								/*
								 * No version yet; keep as a fallback. A subset with a version
								 * is preferred and ends the search.
								 */
								if (fsIds == null)
									fsIds = new ArrayList();
								// Unversioned candidates are kept in query order and only the
								// first is used later.
								fsIds.add(fsId);
							}
							else
							{
								// The first qualifying versioned row wins and stops the scan, even
								// if unversioned rows came before it.
								filterSubsetId = fsId;
								fs = new FilterSubset(fsId, fsVersion, fsSize, fsRefreshDate, etlRefreshDate);
								break;
							}
						}
					}
					
					/*
					 * Close now and clear the reference so the finally block does not
					 * close it a second time.
					 */
					getSQLUtil().closeStatement(stmt);
					stmt = null;
					
					if (fs != null)
					{
						/*
						 * Reuse the existing filter subset.
						 */
						f.setFilterSubsetInformation(fs);
						DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
						filterWriter.saveDataFilterDefinitionChanges(f, new ArrayList(0));
					}
					else if (fsIds != null && !fsIds.isEmpty())
					{
						/*
						 * Reference the existing filter subset that has no version yet.
						 */
						filterSubsetId = (ID)fsIds.get(0);
						// With rows [UPDATING unversioned A, READY unversioned B] the filter
						// points to A, with version, dates cleared and size reset to 0.0.
						f.setFilterSubsetId(filterSubsetId);
						f.setFilterSubsetVersion(null);
						f.setSize(0.0);
						f.setWarehouseRefreshDate(null);
						f.setETLRefreshDate(null);
						DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
						filterWriter.saveDataFilterDefinitionChanges(f, new ArrayList(0));
					}
				}
				catch (SQLException e)
				{
					// The error is recorded but the method does not return, so the context update,
					// SUBMITTED status and listener call below still run.
					_logger.error("Failed analysis preparation task", e);
					setExecutionError(e);
				}
				finally
				{
					// stmt is null here when it was already closed after the scan.
					getSQLUtil().closeStatement(stmt);
				}
			}
		} else if (DataFilterType.SUBSETTING.equals(ftype)) {
			DataFilterReader filterReader = new DataFilterReader(getSQLUtil(), dbx);
	        SubsettingDataFilter f = (SubsettingDataFilter)filterReader.readDataFilter(analysis.getDataFilterId());
	        // Subsetting filters take their stored subset id directly, with no lookup.
	        filterSubsetId = f.getFilterSubsetId();
		}

		// Filter types other than composite and subsetting leave this null.
		_context.setFilterSubsetId(filterSubsetId);

		_context.setIntendedLocaleForResults(analysis.getLocale());

		/*
		 * Update the analysis record with a status of SUBMITTED.
		 */
		AnalysisWriter analWriter = new AnalysisWriter(getSQLUtil(), dbx);
		// The status is stamped with the current time and the analysis's locale.
		analWriter.updateAnalysisStatus(analysis.getAnalysisId(),
			AnalysisStatus.SUBMITTED, new Date(), analysis.getLocale());
        
		/*
    	 * Apply the batch type requested by the context, if any.
    	 */
        AnalysisBatchType batchType = _context.getBatchTypeToSet();
        // A null batch type leaves the stored batch type untouched.
        if (batchType != null)
        {
        	analWriter.updateAnalysisBatchType(analysis.getAnalysisId(), batchType);
        }

        // The listener is told only after all database updates above.
        if (_listener != null)
        	_listener.readyToSubmit(getSessionInfo(), _context);
		
		// The task passes nothing on; its output is the context and the updated records.
		return null;
	}
}
