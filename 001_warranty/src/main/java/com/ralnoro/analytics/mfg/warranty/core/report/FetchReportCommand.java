package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FetchAnalysisOptionsHolderTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FetchAnalysisResultMessageTableTask;
import com.ralnoro.analytics.mfg.warranty.core.analysis.FetchAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.security.CheckAuthorizationTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AccessRestrictedView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.PopulatedReportHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.ResourceBundleUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Returns a fully populated Report, including its Analysis and result, if available.
 *
 */
public class FetchReportCommand extends BaseCommand {

	private final ID _reportId;
	private boolean _returnAsHolder;

	/**
	 * Constructs a FetchReportCommand with the specified arguments.
	 * @param si the SessionInfo for this request.
	 * @param reportId the ID of the report to fetch.
	 * @param returnAsHolder flag to determine if returned as a report holder object
	 * @throws IllegalArgumentException if the ID is null or invalid.
	 */
	public FetchReportCommand(SessionInfo si, ID reportId, boolean returnAsHolder) {
		super(si);
		// Only IDs that IDHelper recognizes as report IDs are accepted, and a null ID is rejected
		// the same way.
		if (reportId == null || !IDHelper.isReportId(reportId)) {
			throw new IllegalArgumentException("invalid report ID");
		}
		_reportId = reportId;
		_returnAsHolder = returnAsHolder;
	}

	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(7);
		// The read permission check is queued first, ahead of the tasks that load the report and
		// its result.
		tasks.add(new CheckAuthorizationTask("WarrantyAnalyticReportDefinition", "Read", _reportId));
		tasks.add(new FetchReportTask(getSessionInfo(), _reportId));
		tasks.add(new FetchAnalysisResultTask(getSessionInfo(), false));
		tasks.add(new FetchAnalysisResultMessageTableTask(getSessionInfo()));
		// The holder tasks are queued only when a holder is requested, and after the report and
		// analysis result tasks. The data filter task reads the Analysis from the inter-task
		// results.
		if (_returnAsHolder) {
			tasks.add( new FetchReportDataFilterComponentsTask(getSessionInfo()));
			tasks.add( new FetchAnalysisOptionsHolderTask(getSessionInfo()));
		}
		return tasks;
	}
	
	/**
	 * Can return the report in the report tasks itcParam, or
	 * a report holder, which contains a report and its data selection (data filter components)
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object rv = null;
		try {
			//Note: since after execution of tasks (i.e. postprocess) "itrParam"
			//is typically an array list of tasks with their respective data objects
			//each item here is iterated over
			Object sqlResults = job.getInterTaskResult("itcSqlResult");
			final Report report;
			InputFieldHolder optionsHolder = null;
						
				//check if Report is an ItcParam (if not use to find report object)
				//If yes, you must have specified a boolean which returns the report as a holder object
				//which holds it data, that is it's analysis options
				if (sqlResults instanceof Report) {
					report = (Report) sqlResults;
				} else{
					//check if report object was used in the tasks (since it is not
					//in the ItrParm and you know you have a holder object)
					report = (Report) QueueUtil.findNamedInterTaskResult((NamedTaskResultList) sqlResults, Report.class.getName());
					// optionsHolder stays null when the result is a bare Report, which makes
					// postprocess return the plain Report.
					optionsHolder = (InputFieldHolder) QueueUtil.findNamedInterTaskResult((NamedTaskResultList) sqlResults, InputFieldHolder.class.getName());
				}
			
			
			//extract analysis, propogate details
			Analysis anal = report.getAnalysis();
			//The analysis gets replaced with a dummy one with an error code
			//when the data access fails in a task in analysis or report command
			//setting it back in the report.
			if (anal != null) {
				// An analysis the user may not view is replaced by a dummy in ERROR state carrying
				// ACCESS_RESTRICTED_FOR_VIEWING_REPORT. Its result holds one restricted view and
				// no data, and only the analysis ID is kept from the original.
				if (! anal.isAccessible()) {
					//User not authorized to view the analysis.
					//Set the dummy analysis containing ERROR code -> ACCESS_RESTRICTED_FOR_VIEWING_REPORT
					anal = createDummyAnalysis(anal.getAnalysisId(), ErrorCode.ACCESS_RESTRICTED_FOR_VIEWING_REPORT);
					ResourceBundle rb = ResourceBundle.getBundle("com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisView", getSessionInfo().getLocale());
					AnalysisResult analysisResult = createAccessDeniedAnalysisResult(rb);
					//ErrorCode is set in the analysis result that will be used for rendering the report in view/edit mode.
					anal.setResult(analysisResult);
					report.setAnalysis(anal);
				} else {
					// account for an analysis with no result
					// also account for a legacy analysis result (message table source instead of catalog source)
					AnalysisResult result = (AnalysisResult) job.getInterTaskResult("itcSASCatalog");
					if (result == null) {
						result = (AnalysisResult) job.getInterTaskResult("itcAnalResultMsgTable");
					}
					if (result == null) {
						result = new AnalysisResult(new HashMap(0), new ArrayList(0));
					}
					anal.setResult(result);
				}
			}
			
			// if holding the selected dataFilterComponents, return the report in a data holder
			if (optionsHolder != null){
				// This key must match ITCPARAM_FILTER_COMPONENTS_RESULT_NAME in
				// FetchReportDataFilterComponentsTask.
				Collection components = (Collection) job.getInterTaskResult("FetchReportDataFilterComponentsTask.FilterComponentsResultName");
				rv = new PopulatedReportHolder(report, optionsHolder, components);			
	
			}else{
				rv = report;
			}
				
			
		} catch (QueuingException e) {
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		
		return rv;
		
	}

	private AnalysisResult createAccessDeniedAnalysisResult(ResourceBundle rb) {
		ArrayList views = new ArrayList(1);
		AccessRestrictedView view = new AccessRestrictedView(ErrorCode.ACCESS_RESTRICTED_FOR_VIEWING_REPORT);
		// The view name is localized with the bundle loaded for the session locale.
		view.setName(ResourceBundleUtil.localizeString(rb, "view.name.restricted.txt", null));
		views.add(view);
		return new AnalysisResult(new HashMap(0), views);
	}

	/**
	 * Create a dummy analysis in error state, with access denied, that contains the given ErrorCode.
	 * @param analysisId the ID of the analysis being replaced
	 * @param code the error code to set on the analysis
	 * @return the dummy analysis
	 */
	public Analysis createDummyAnalysis(ID analysisId, ErrorCode code) {
		Analysis analysis = new Analysis();
		analysis.setAnalysisId(analysisId);
		analysis.setStatus(AnalysisStatus.ERROR);
		analysis.setError(code);
		analysis.denyAccess();
		return analysis;
	}

	/**
	 * Returns a populated collection of DataFilterComponents (or an empty collection if none exist) for
	 * the data filter ID associated with the specified report analysis. The Analysis is retrieved
	 *	from the inter-task results.  
	 */
	private static class FetchReportDataFilterComponentsTask extends BaseSqlTask {

		/**
		 * postprocess reads the components under this same literal, so the two must change
		 * together.
		 */
		private final static String ITCPARAM_FILTER_COMPONENTS_RESULT_NAME = "FetchReportDataFilterComponentsTask.FilterComponentsResultName";

		FetchReportDataFilterComponentsTask(SessionInfo si) {
			super(si);
		}
		
		/**
		 * Returns true to allow infoMap/acl security info to be retrieved/set, specifically for this task.
		 */
		public boolean assignInfoMapForSecurity(){
			return true;
		}
		
		public String getResultName() {
			return ITCPARAM_FILTER_COMPONENTS_RESULT_NAME;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
			Collection components;
			Analysis anal = (Analysis) getInterTaskResult(Analysis.class.getName());
			// Components are read only for an analysis that is present, has a data filter and is
			// accessible. Otherwise an empty list is returned.
			if (anal != null && anal.getDataFilterId() != null && anal.isAccessible()) {
				DataFilterReader reader = new DataFilterReader(getSQLUtil(), dbx);
				components = reader.readDataFilterComponents(anal.getDataFilterId());
			// With info map security on, each component's accessibility is set, and the returned
			// flag is stored on the analysis as its data selection accessibility.
			if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
				boolean hasAccess = reader.setAccessibilityOnFilterComponents(components);
				anal.setDataSelectionAccessible(hasAccess);
			}
			} else {
				components = new ArrayList(0);
			}
			return components;
		}
	}
}
