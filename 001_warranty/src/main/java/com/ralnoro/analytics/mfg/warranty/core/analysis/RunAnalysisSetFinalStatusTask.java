package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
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
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class is responsible for making any necessary updates after an analysis
 * run is complete and for setting the final analysis status.
 */
public class RunAnalysisSetFinalStatusTask extends BaseSqlTask
{
	/**
	 * RunAnalysisNotifyFinishedExecutionTask reads these keys, so a rename must change both
	 * classes.
	 */
	public static final String ITRNAME_EXECUTION_STATUS = "itrName_ExecutionStatus";
	public static final String ITRNAME_FILTER = "itrName_Filter";

	AnalysisRunContextInterface _context;
	private ID _analysisId;
	private ID _parentDataSelectionId;

	public RunAnalysisSetFinalStatusTask(SessionInfo si, AnalysisRunContextInterface context) {
		super(si);

		if (si == null) {
			throw new IllegalArgumentException("Analysis post-process SessionInfo object");
		}

		if (context == null) {
			throw new IllegalArgumentException("Analysis post-process AnalysisRunContextInterface object");
		}

		this._context = context;
		// Read once at construction. doExecute uses these fields rather than asking the context
		// again.
		this._analysisId = context.getAnalysisId();
		this._parentDataSelectionId = context.getParentDataSelectionId();
	}
	
	public boolean getIsCleanupTask() {
		return true;
	}
	
    public boolean assignInfoMapForSecurity()
    {
    	return true;
    }

	@Override
	protected Object doExecute(Connection dbx) throws WarrantyException,
			QueuingException {
		boolean analysisRunSuccessful = false;

		try {
			/*
			 * Determine if the analysis step completed successfully or not and
			 * set the status of the analysis step.
			 */
			analysisRunSuccessful = doAnalysisPostProcessing(dbx);
		} finally {
			// Stored in finally, so the notify task always finds a status. It is false when
			// post-processing throws.
			insertInterTaskResult(ITRNAME_EXECUTION_STATUS, new Boolean(analysisRunSuccessful));
		}
		return null;
	}

	/**
	 * Executes post processing and sets the final analysis status.
	 *
	 * @return true if the analysis run succeeded.
	 */
	private boolean doAnalysisPostProcessing(Connection dbx)
			throws WarrantyException, QueuingException {
		Boolean success = Boolean.FALSE;

		AnalysisReader analReader = new AnalysisReader(getSQLUtil(), dbx);
		Analysis analysisRecord = analReader.readAnalysisRecord(_analysisId, MetadataCache.isCachingActive());

		if (analysisRecord == null) {
			/*
			 * The record may not be readable yet; retry a configured number of times.
			 */
			int retries = Configuration.ANALYSISEXEC_READ_ANALYSIS_RECORD_RETRIES.getNumericValue();
			long sleepMillis = Configuration.ANALYSISEXEC_READ_ANALYSIS_RECORD_SLEEP_MILLIS.getNumericValue();
			
			int i = 1;
			while (analysisRecord == null && i <= retries)
			{
				try {
					// An interrupt ends the retry loop and the interrupt flag is kept.
					Thread.sleep(sleepMillis);
				}
				catch (InterruptedException ie)
				{
					Thread.currentThread().interrupt();
					break;
				}
				analysisRecord = analReader.readAnalysisRecord(_analysisId, MetadataCache.isCachingActive());
				i++;
			}
		}

		if (null != analysisRecord) {
			// Stored under the class name so later tasks can read the record.
			insertInterTaskResult(Analysis.class.getName(), analysisRecord);
			
			/*
			 * Do any post-processing necessary.
			 */
			ID dataFilterId = analysisRecord.getDataFilterId();
			DataFilterType ftype = IDHelper
					.getDataFilterTypeFromFilterId(dataFilterId);

			DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(),
					dbx);

			if (DataFilterType.SUBSETTING.equals(ftype)) {
				if (_parentDataSelectionId != null
						&& DataFilterType.isCompositeDataSelectionType(IDHelper
								.getDataFilterTypeFromFilterId(_parentDataSelectionId))) {
					// Only a composite parent triggers this. Other parents leave the subsetting
					// filter untouched.
					filterWriter.updateSubsettingFilterSubsetInformation(
							dataFilterId, _parentDataSelectionId);

					/*
					 * If the parent is the run's own data selection, break the
					 * subsetting data filter linkage.
					 */
					if (_parentDataSelectionId.equals(_context
							.getDataSelectionId())) {
						filterWriter.breakSubsettingDataFilterLinkage(dataFilterId);
					}
				}
			} else if (DataFilterType.isCompositeDataSelectionType(ftype)) {
				DataFilterReader filterReader = new DataFilterReader(
						getSQLUtil(), dbx);
				CompositeDataSelection f = (CompositeDataSelection) filterReader
						.readDataFilter(dataFilterId);

				// Subset information is filled in only for selection-based filters that have no
				// subset version yet.
				if (f.getBasedOnDataSelectionId() != null
						&& getSQLUtil().isNullOrEmpty(
								f.getFilterSubsetVersion())) {
					filterWriter.setFilterSubsetInformation(f);
					filterWriter.saveDataFilterDefinitionChanges(f,
							new ArrayList());
				}
				
				/*
				 * Pass project workspace filters on as an inter-task result so
				 * update events can be fired for them.
				 */
				if (WorkspaceFlag.PROJECT_WORKSPACE_DN.equals(f.getWorkspaceFlag()))
				{
					insertInterTaskResult(ITRNAME_FILTER, f);
				}
			}

			/*
			 * Check the job termination errors for a fatal error.
			 */
			boolean hasFatalError = scanJobTerminationErrorsForFatalError();

			/*
			 * The run succeeded only without a fatal error and with a READY status.
			 */
			AnalysisStatus runStat = analysisRecord.getStatus();

			// A fatal error overrides a READY status, and the record is then saved as ERROR.
			if (!hasFatalError && AnalysisStatus.READY.equals(runStat)) {
				success = Boolean.TRUE;
			} else {
				analysisRecord.setStatus(AnalysisStatus.ERROR);

				/*
				 * Set error code only if not already set.
				 */
				if (analysisRecord.getError() == null) {
					analysisRecord.setError(ErrorCode.RUN_ANALYSIS_ERROR);
				}
			}

			/*
			 * Update the analysis information.
			 */
			analysisRecord.setModifiedDate(new Date());
			AnalysisWriter analWriter = new AnalysisWriter(getSQLUtil(), dbx);
			// Written on success too, so that the new modified date is saved.
			analWriter.updateAnalysisRecord(analysisRecord);

		} else {
			/*
			 * A status may already have been stored as an inter-task result.
			 */
			AnalysisStatus finalStat = AnalysisStatus.ERROR;
			// When another task has stored a status under this key, it is used as is and nothing
			// is written. The run counts as a success only if that status is READY.
			AnalysisStatus fromStoredProc = (AnalysisStatus) getInterTaskResult("itrSASLogAnalysisStatus");
			if (fromStoredProc != null) {
				finalStat = fromStoredProc;
			} else {
				AnalysisWriter analWriter = new AnalysisWriter(getSQLUtil(),
						dbx);
				// With no record and no stored status, ERROR is written with a null locale.
				analWriter.updateAnalysisStatus(_analysisId, finalStat,
						new Date(), null);
			}

			if (AnalysisStatus.READY.equals(finalStat)) {
				success = Boolean.TRUE;
			}
		}

		return success;
	}
}
