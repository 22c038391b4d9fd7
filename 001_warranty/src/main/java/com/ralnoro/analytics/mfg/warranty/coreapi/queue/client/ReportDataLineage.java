/*
 * Holds one serializable snapshot of a report's lineage: the job and report ids, name, author,
 * analysis id and run date, then the same five facts (id, name, create, modify and ETL times) for
 * the primary data source and for the workspace-linked one, plus the ReportInfo list of its
 * auto-update instances. All fields are set once, by the constructor.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.queue.client;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Where the data of a report came from: the report, its analysis, the primary data source and the
 * workspace-linked data source with their dates, and the auto-update instances of the report.
 */
public class ReportDataLineage implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _jobId;
	private String _reportId;
	private String _name;
	private String _author;
	private String _analysisId;
	private Date _runDate;
	/**
	 * Fields of the primary data source; the five wsLink fields below mirror them for the
	 * workspace-linked source.
	 */
	private String _primaryDSID;
	private String _primaryDSName;
	private Date _primaryDSCreateDateTime;
	private Date _primaryDSModifyDateTime;
	private Date _primaryDSETLDateTime;
	private String _wsLinkDSID;
	private String _wsLinkDSName;
	private Date _wsLinkDSCreateDateTime;
	private Date _wsLinkDSModifyDateTime;
	private Date _wsLinkDSETLDateTime;
	private List<ReportInfo> _reports;

	public ReportDataLineage(String jobId, String reportId, String name, String author, String analysisId,
			Date runDate, String primaryDSID, String primaryDSName, Date primaryDSCreateDateTime,
			Date primaryDSModifyDateTime, Date primaryDSETLDateTime, String wsLinkDSID, String wsLinkDSName,
			Date wsLinkDSCreateDateTime, Date wsLinkDSModifyDateTime, Date wsLinkDSETLDateTime,
			List<ReportInfo> reports) {
		_jobId = jobId;
		_reportId = reportId;
		_name = name;
		_author = author;
		_analysisId = analysisId;
		_runDate = runDate;
		_primaryDSID = primaryDSID;
		_primaryDSName = primaryDSName;
		_primaryDSCreateDateTime = primaryDSCreateDateTime;
		_primaryDSModifyDateTime = primaryDSModifyDateTime;
		_primaryDSETLDateTime = primaryDSETLDateTime;
		_wsLinkDSID = wsLinkDSID;
		_wsLinkDSName = wsLinkDSName;
		_wsLinkDSCreateDateTime = wsLinkDSCreateDateTime;
		_wsLinkDSModifyDateTime = wsLinkDSModifyDateTime;
		_wsLinkDSETLDateTime = wsLinkDSETLDateTime;
		// The caller's list is stored as given, not copied, so later changes to it show here.
		_reports = reports;
	}
}
