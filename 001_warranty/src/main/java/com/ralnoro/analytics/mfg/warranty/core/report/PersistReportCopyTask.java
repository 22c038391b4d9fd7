package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.SmartObjectInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Persists a new report for the analysis copy, with the name (made unique if needed),
 * description, owner and categories of the source report, and updates the source report's
 * analysis after the copy. The new report's smart object information is then published for
 * TaskMetaCreateContentSmartObject.
 * <br>
 * Besides the inter-task results of the base class, the source report must be set under
 * Report.class.getName() (FetchReportTask does so).
 */
public class PersistReportCopyTask extends PersistReportCopyAbstractBaseAbstractTask {

	private Report _reportCopy;

	public PersistReportCopyTask(SessionInfo si) {
		super(si);
	}

	@Override
	protected void persistReportChanges(Connection dbx) throws WarrantyException {
		Report original = (Report) getInterTaskResult(Report.class.getName(), true);
		// the original's analysis was changed by doAnalysisCopyOperations
		original.setAnalysis(_analysisOriginal);

		_reportCopy = new Report();
		_reportCopy.setName(original.getName());
		_reportCopy.setDescription(original.getDescription());
		_reportCopy.setOwner(original.getOwner());
		_reportCopy.setReportCategories(new ArrayList(original.getReportCategories()));
		_reportCopy.setAnalysis(_analysisCopy);

		ReportWriter writer = new ReportWriter(getSQLUtil(), dbx);
		// the copy keeps the owner of the source report
		_newReportId = writer.persistReportCopy(original, _reportCopy);
	}

	@Override
	protected void persistMetadataServerChanges(Connection dbx) throws WarrantyException {
		// define inter-task result for TaskMetaCreateContentSmartObject
		ArrayList smartObjInfo = new ArrayList(1);
		smartObjInfo.add(new SmartObjectInfo(_newReportId.getInternalRep(), _reportCopy.getName()));
		insertInterTaskResult(TaskMetaCreateContentSmartObject.class.getName(), smartObjInfo);
	}
}
