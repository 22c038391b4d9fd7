package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportStatus;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Updates the definition of an existing data filter in place. The filter ID is given
 * to the constructor or taken from an intertask result of an earlier task.
 *
 */
public class RefreshDataFilterTask extends BaseSqlTask {

	private ID _dataFilterId;
	private ID _reportId;

	public RefreshDataFilterTask(SessionInfo si, ID dataFilterId) {
		super(si);
		_dataFilterId = dataFilterId;
	}

	public boolean assignInfoMapForSecurity() { return true; }

	@Override
	protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
		// The intertask result may be a single ID or a non-empty collection whose first element is
		// an ID. Any other value leaves the ID null.
		if (_dataFilterId == null){
			// Fall back to the filter ID passed along as an intertask result
			Object itResult = this.getInterTaskResult("itcDataFilterId");
			if (itResult instanceof ID){
				_dataFilterId = (ID) itResult;
			} else if ((itResult instanceof Collection)&&(!((Collection)itResult).isEmpty()) ){
				Object id = ((Collection)itResult).iterator().next();
				if (id instanceof ID){
					_dataFilterId = (ID) id;
				}
			}
		}
		// A missing ID is only logged. The task still succeeds and returns null.
		if (_dataFilterId == null){
			_logger.error(this.getClass().getName() + ": _dataFilterId is null");
		} else {
			// If no filter is found for the ID, nothing is updated.
			DataFilterReader dfReader = new DataFilterReader(this.getSQLUtil(), dbx);
			DataFilter dataFilter = dfReader.readDataFilter(_dataFilterId);
			if (dataFilter != null){ // if we can't find the data filter, dont even think about trying to do any update at all
				boolean shouldUpdateFilter = testIfShouldDoFilterUpdate(dataFilter, dbx);
				if (shouldUpdateFilter){
					DataFilterWriter dfWriter = new DataFilterWriter(this.getSQLUtil(), dbx);
					dfWriter.updateDataFilterDefinitionInPlace(dataFilter, null);
				}
			}
		}
		return null;
	}

	/**
	 * Returns true when there is no related report, or when no descriptor is read for it.
	 * Otherwise it returns true only if the report status is OUTDATED_DATA or OUTDATED_DEF.
	 */
	private boolean testIfShouldDoFilterUpdate(DataFilter dataFilter,
			Connection dbx) throws WarrantyException, QueuingException {
		boolean shouldUpdate = true;
		/* Without a related report the filter is always updated; otherwise only
		 * when the report's data or definition is outdated.
		 */


		_reportId = (ID)this.getInterTaskResult("itrReportIdForAnalysisId");
		// The report ID also comes from an earlier task, under itrReportIdForAnalysisId.
		if (_reportId != null){
			Collection reportIds = new ArrayList();
			reportIds.add(_reportId);
			ReportDescriptorReader rdr = new ReportDescriptorReader(this.getSQLUtil(), dbx);
			Collection descrs = rdr.readReportDescriptors(reportIds, true);
			Iterator descrIter = descrs.iterator();
			// Only the first descriptor is checked. An empty result keeps the default of updating.
			if (descrIter.hasNext()){
				ReportDescriptor descr = (ReportDescriptor)descrIter.next();
				if (descr.getStatus().equals(ReportStatus.OUTDATED_DATA)||descr.getStatus().equals(ReportStatus.OUTDATED_DEF) ){
					shouldUpdate = true;
				} else {
					shouldUpdate = false;
				}
			}
		}

		return shouldUpdate;
	}

}
