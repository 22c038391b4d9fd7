/*
 * Provides the shared frame for tasks that persist a report copy, turning the original analysis
 * into the predecessor of a copied analysis. doExecute runs four steps in a fixed order. First it
 * reads the original analysis and the copy from inter-task results and checks that they agree.
 * Next it adjusts both analyses in memory, and then lets the subclass persist report changes and
 * metadata server changes. Subclasses must set _newReportId while persisting report changes,
 * because it is returned and published under copiedReportId. Any failure in a step is wrapped in a
 * WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisDefinitionTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.Date;

/**
 * Assumes the following inter-task results will be set:
 *  the original Analysis, under Analysis.class.getName()
 *  an array {original analysis ID, analysis copy}, under
 *  CopyAnalysisDefinitionTask.class.getName()
 *
 */
public abstract class PersistReportCopyAbstractBaseAbstractTask extends BaseSqlTask {
	public static final String ITRNAME_COPIED_REPORT_ID = "copiedReportId";

	protected Analysis _analysisOriginal; // from the ITC
	protected ID _originalAnalysisId;
	protected ID _newReportId;
	protected Analysis _analysisCopy;

	public PersistReportCopyAbstractBaseAbstractTask(SessionInfo si) {
		super(si);
	}


	// ---------- overrides
	public String getResultName() { return ITRNAME_COPIED_REPORT_ID; }


	protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
		try {
			// The order matters: the copy operations need the fields filled by
			// retrieveOriginalCopies, and the subclass steps see the analyses as already modified.
			retrieveOriginalCopies(dbx);
			doAnalysisCopyOperations(dbx);
			persistReportChanges(dbx);
			persistMetadataServerChanges(dbx);
		} catch (Exception e) {
			throw new WarrantyException("Failed to execute Persist Report Copy task", e);
		}

		return _newReportId;
	}

	// 原始副本数据检索
	protected void retrieveOriginalCopies(Connection dbx) throws WarrantyException {
		try {
			_analysisOriginal = (Analysis)getInterTaskResult(Analysis.class.getName());
			_originalAnalysisId = _analysisOriginal.getAnalysisId();

			Object[] interTaskResult = (Object[])getInterTaskResult(CopyAnalysisDefinitionTask.class.getName()); // 复制分析定义
			// The array must hold the original analysis ID at index 0 and the copy at index 1; any
			// further elements are ignored.
			if(interTaskResult == null || interTaskResult.length < 2) {
				throw new IllegalArgumentException("invalid interTaskResult array: " + interTaskResult);
			}
			ID testOriginalAnalysisId = (ID)interTaskResult[0];
			_analysisCopy = (Analysis)interTaskResult[1];

			// Rejects the case where the two inter-task results describe different originals, for
			// example a copy made from another analysis.
			if(!testOriginalAnalysisId.equals(_originalAnalysisId)) {
				throw new IllegalStateException("Predecessor tasks provided different original analysis objects");
			}
			if(_analysisCopy == null || _analysisCopy.getAnalysisId() == null || _analysisCopy.getDataFilterId() == null) {
				throw new IllegalArgumentException("invalid analysisCopy inter-task result: " + _analysisCopy);
			}
		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve original copies of objects", e);
		}
	}

	/**
	 * during execution of this method, new instance's report ID is set into _newReportId
	 */
	protected abstract void persistReportChanges(Connection dbx) throws WarrantyException;

	protected abstract void persistMetadataServerChanges(Connection dbx) throws WarrantyException;


	protected void doAnalysisCopyOperations(Connection dbx) throws WarrantyException {
		try {
			if (_analysisOriginal == null) {
				throw new IllegalStateException("Original analysis ID must be " +
						"present to do analysis copy operations");
			}

			// The copy's counter becomes one less than the original's, so 3 on the original gives
			// 2; a counter of zero or below leaves the copy's own counter unchanged.
			int counter = _analysisOriginal.getAutoUpdateCounter();
			if (counter > 0) {
				_analysisCopy.setAutoUpdateCounter(counter - 1);
			}

			_analysisCopy.setStatus(AnalysisStatus.NOT_READY);

			_analysisCopy.setAutoUpdateType(_analysisCopy.getAutoUpdateType());

			Date now = new Date();
			_analysisCopy.setModifiedDate(now);

			// link the copy to the original analysis
			_analysisCopy.setPreviousInstanceId(_originalAnalysisId);

			// the original no longer auto-updates
			_analysisOriginal.setAutoUpdateType(AutoUpdateType.STATIC);
			// The original is set to STATIC with counter 0, so the auto-update settings now live
			// only on the copy.
			_analysisOriginal.setAutoUpdateCounter(0);
		} catch (Exception e) {
			throw new WarrantyException("Failed to do analysis copy operations", e);
		}
	}

}
