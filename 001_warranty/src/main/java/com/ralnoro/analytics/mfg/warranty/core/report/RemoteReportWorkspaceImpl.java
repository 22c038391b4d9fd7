package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.CheckForJobControlRecordCommand;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.RemoteCallBackImpl;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisManager;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunContextInterface;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisRunListenerInterface;
import com.ralnoro.analytics.mfg.warranty.core.export.ExportAnalysisToPDFCommand;
import com.ralnoro.analytics.mfg.warranty.core.export.GetReportDetailsCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.ByNameInUserNamespaceAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.security.CheckAccessToDataFilterCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.ReportEvent;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.PopulatedReportHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.RemoteReportWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportCategory;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.PublicReportDetailsInformation;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * <pre>
 *
 * Implementation of RemoteReportWorkspaceInterface.
 *
 *</pre>
 */
public class RemoteReportWorkspaceImpl implements RemoteReportWorkspaceInterface, AnalysisRunListenerInterface {
	
	/** the serial version uid */
	private static final long serialVersionUID = 16448L;

	private static Logger _logger = Logger.getLogger(RemoteReportWorkspaceImpl.class.getName());
	
	
	/**
	 * Infrastructure can call this statically to keep logic centralized.
	 * Fires one event per distinct report id; failures are wrapped in a WarrantyException.
	 * @param si
	 * @param reportIds
	 * @param eventType
	 */
	public static void fireReportEvent(SessionInfo si, Collection reportIds, ReportEvent.EventType eventType) throws WarrantyException {

		// Any failure is rethrown as a WarrantyException, including a null collection, a non-ID
		// element or a missing bean. Failures while broadcasting a single event are already
		// swallowed by the per-report overload.
		try {
			// Duplicate ids collapse here so each report gets one event; the order of events is
			// not defined.
			HashSet uniqueReportIds = new HashSet(reportIds);

			// The bean registered under this name must be a RemoteReportWorkspaceImpl, or the cast
			// fails.
			RemoteReportWorkspaceImpl rws = (RemoteReportWorkspaceImpl) AppCon.getApplicationContext().getBean(
					"WarrantyReportWorkspaceService");

			for (Iterator itr = uniqueReportIds.iterator(); itr.hasNext();) {
				ID rid = (ID) itr.next();
				rws.fireReportEvent(si, rid, eventType);
			}
		}catch(Exception e){
			throw new WarrantyException(e);
		}
	}
	
	
	/**
	 * Gets a list of all report categories in the system.
	 * @param sessionInfo Identity information
	 * @return the report categories
	 * @exception WarrantyException 
	 */
	public List getReportCategories(SessionInfo sessionInfo)
	    throws WarrantyException {
	    
		FetchReportCategoryCommand cmd = new FetchReportCategoryCommand(sessionInfo);
		return (List)cmd.execute();

	}

	
	/**
	 * Saves a report category, creating it if it has no ID yet and
	 * updating it otherwise.
	 * @param sessionInfo Identity information
	 * @param category the category
	 * @return the report category ID
	 * @exception WarrantyException 
	 */
	public ID saveReportCategory(SessionInfo sessionInfo, ReportCategory category)
	    throws WarrantyException {
		
		if (category == null){
			throw new IllegalArgumentException("null report category");
		}
	
		 ID id = category.getId();
		
	    // A category with no ID is new. The generated ID is set on the caller's object before
	    // persisting, so it stays set even if the persist fails.
	    if (id == null){
	    	id = IDHelper.newReportCategoryId();
	        category.setId(id);
			PersistReportCategoryCommand cmd = new PersistReportCategoryCommand(sessionInfo, category);
			cmd.execute();
			
	    }else{
			UpdateReportCategoryCommand cmd = new UpdateReportCategoryCommand(sessionInfo, category);
			cmd.execute();
	    }

		return id;
	}

	
	/**
	 * Deletes a report category.
	 * @param sessionInfo Identity information
	 * @param categoryId the identifier of an existing category
	 * @exception WarrantyException 
	 */
	public void deleteReportCategory(SessionInfo sessionInfo, ID categoryId)
		throws WarrantyException  {
	
		if (categoryId == null){
			throw new IllegalArgumentException("null report category ID");
		}

		DeleteReportCategoryCommand cmd = new DeleteReportCategoryCommand(sessionInfo, categoryId);
		cmd.execute();

	}

	
	/**
	 * Saves the report.  The report parameter has a reference
	 * to an Analysis object with a result.
	 * @param si Context info
	 * @param report the report
	 * @return the report ID
	 * @exception WarrantyException
	 */
	public ID updateReportDescription(SessionInfo si, Report report)

		throws WarrantyException {

		if ((report == null) || (report.getId() == null)) {
			
			throw new IllegalArgumentException("null report or identifier");
		}

		Analysis anal = report.getAnalysis();
		if (anal == null) {
			
			throw new IllegalArgumentException("null analysis");
		}
		
		if (anal.getResult() == null) {
			
			throw new IllegalArgumentException("null analysis result");
		}

		// An empty name fails with a coded WarrantyException, unlike the null checks above, which
		// throw IllegalArgumentException.
		if ((report.getName() == null) || (report.getName().length() == 0)) {
			
			throw new WarrantyException(ErrorCode.SAVE_REPORT_NO_NAME);
		}

		// check we're not trying to use duplicate report names

		ByNameInUserNamespaceAttributeFilter af =
				new ByNameInUserNamespaceAttributeFilter(
						ReportDescriptor.class,
						report.getName());

		BaseCommand cmd = new FetchReportDescriptorCommand(si,af);
		
		List reports = (List)cmd.execute();

		// Zero matches passes and more than one is always a duplicate. Exactly one match passes
		// only if it is this report, so saving under the report's own name is allowed.
		if (!reports.isEmpty()) {
			
			if (reports.size() > 1) {
				
				throw new WarrantyException(ErrorCode.SAVE_REPORT_DUPLICATE_NAME);
			}
			
			ReportDescriptor descriptor = (ReportDescriptor)reports.get(0);
			
			if (!descriptor.getId().equals(report.getId())) {
				
				// Yes, we have duplicate names
				throw new WarrantyException(ErrorCode.SAVE_REPORT_DUPLICATE_NAME);
			}
		}

		// Save State
		cmd = new UpdateReportCommand(si, report);
		cmd.execute();
		
		return report.getId();
	}


	/**
	 * Returns a report.
	 * @param si Context info
	 * @param reportId an existing report
	 * @return the report
	 * @exception WarrantyException
	 */
	public Report getReport(SessionInfo si, ID reportId) throws WarrantyException {

		BaseCommand cmd = new FetchReportCommand(si, reportId,false);
		return (Report)cmd.execute();

	}

	/* checks if current user has access to specified data filter id */
	public boolean isDataFilterAccessible(SessionInfo si, ID dataFilterId) throws WarrantyException{
		
		// With info map security disabled every filter counts as accessible and no check runs.
		boolean isAccessible = true;
		
		if(AppCon.getQueueConfig().isInfoMapSecurityEnabled()){
			BaseCommand cmd = new CheckAccessToDataFilterCommand(si, dataFilterId);
			Boolean result = (Boolean)cmd.execute();
			isAccessible = result.booleanValue(); 
		}
		
		return isAccessible;
	}
	
	
	/**
	 * Returns a populated report holder.
	 * @param si Context info
	 * @param reportId an existing report
	 * @return the report holder
	 * @exception WarrantyException
	 */

	public PopulatedReportHolder getReportHolder(SessionInfo si, ID reportId)

		throws WarrantyException  {

		FetchReportCommand cmd = new FetchReportCommand(si, reportId,true);
		return (PopulatedReportHolder)cmd.execute();

	}

	
	
	/**
	 * Deletes a report.
	 * @param si Context info
	 * @param reportId an existing report identifier
	 * @exception WarrantyException
	 */
	public void deleteReport(SessionInfo si, ID reportId)
		throws WarrantyException  {
			
		// The report is fetched first because the delete command takes the full Report, not its
		// id.
		BaseCommand cmd = new FetchReportCommand(si, reportId,false);
		Report r = (Report)cmd.execute();
		cmd = new DeleteReportCommand(si, r);
		cmd.execute();
	}
	
	
	
	/**
	 * Returns descriptors for matching reports.
	 * @param si Context info
	 * @param rf the retrieval filter
	 * @return the descriptors
	 * @exception WarrantyException
	 */
	public List getReports(SessionInfo si, RetrievalFilter rf) throws WarrantyException {
		
		BaseCommand cmd = new FetchReportDescriptorCommand(si,rf);
		return (List)cmd.execute();
	}
	
	
	
	/**
	 * Copy the supplied report by creating an analysis record with a copy 
	 * of the supplied analysis definition and associating it with a new report 
	 * for the same underlying filter set.
	 * 
	 * @param sessionInfo Security
	 * @param reportId Source Report to copy
	 * @return id of newly copied report
	 * @throws WarrantyException
	 */
	private ID copyReport ( SessionInfo sessionInfo, final ID reportId ) throws WarrantyException {

		BaseCommand cmd = new PersistReportCopyCommand(sessionInfo
				, reportId
				, sessionInfo.getUserUniqueName()
				, WorkspaceFlag.REPORT_WORKSPACE);
		
		ID newReportId = (ID)cmd.execute();
		
		return newReportId;
	}
	
	
	/**
	 * Refreshes the report, or a new copy of it when not replacing.
	 * <br>
	 * When info map security is enabled, access to the data filter is checked first.
	 * @param sessionInfo Context info
	 * @param reportId an existing report
	 * @param wsLinkId the data filter the report is based on
	 * @param replace whether to refresh the report itself instead of a copy
	 * @exception WarrantyException
	 */
	public void refreshReport(SessionInfo sessionInfo, ID reportId, ID wsLinkId, boolean replace)
		throws WarrantyException  {
		
		// check to see if the user has access to the data filter that the report is based on.
		if(AppCon.getQueueConfig().isInfoMapSecurityEnabled()){
			// Access is checked before anything else, so a refused user gets no copied report.
			checkAccessToFilterAttributes(sessionInfo, wsLinkId);
		}

		// With replace the report itself is refreshed; otherwise a copy is made first and only the
		// copy is refreshed, never the source.
		if(replace) {
			refreshReport(sessionInfo, reportId);
		}else{
			// copy the underlying analysis def, object, JCT entry and refresh that
			ID newReportId = copyReport(sessionInfo, reportId);
			
			refreshReport(sessionInfo, newReportId);
		}
	}
	
	
	private void checkAccessToFilterAttributes(SessionInfo sessionInfo, ID wsLinkId) throws WarrantyException{
		BaseCommand cmd = new CheckAccessToDataFilterCommand(sessionInfo, wsLinkId);
		Boolean result = (Boolean)cmd.execute();
		 // Only an explicit FALSE blocks the refresh; a null result lets it go on.
		 if(Boolean.FALSE.equals(result)){
			 throw new WarrantyException(
		    	        ErrorCode.ACCESS_RESTRICTED_FOR_UPDATING_REPORT,
		    	        "User does not have access to filter id  [" + wsLinkId + "]");
		    	
		 }
		
	}
	
	
	
	/**
	 * No need to check if this report actually belongs to caller, will happen automatically when fetching the report itself
	 * @param sessionInfo
	 * @param reportId
	 * @throws WarrantyException
	 */
	private void refreshReport(SessionInfo sessionInfo, ID reportId)
		throws WarrantyException  {
		
		// Every failure, including the WarrantyException for a missing report, is rewrapped with
		// the same message.
		try{
			// PHASE 1 - Fetch the report object
			FetchReportForRefreshCommand cmd1 = new FetchReportForRefreshCommand(sessionInfo, reportId);
			
			Report report = (Report)cmd1.execute();

            if (report == null){
            	
                throw new WarrantyException(
                    ErrorCode.NO_SUCH_OBJECT_ERROR, reportId.getInternalRep());
            }
			
            
			// PHASE 2 - Gather fields
			
			ID underlyingAnalysisId = report.getAnalysisId();
			
			// default to immediate
			String jobType = "IMMEDIATE";
			
			String existingJobID = null;
			
			// Create-new auto-update reports run as MARTREFRESH and pass on any matching job
			// control record found for their analysis. All others run IMMEDIATE with no preset job
			// id. A null auto-update type or analysis id throws here and ends up wrapped below.
			if(report.getAnalysis().getAutoUpdateType().equals(AutoUpdateType.CREATE_NEW)){			
				jobType = "MARTREFRESH";
				CheckForJobControlRecordCommand checkCmd = new CheckForJobControlRecordCommand(AppCon.getQueueManager(), underlyingAnalysisId.getInternalRep(), "warrantyAnalysis", "warrantyAnalysis.BatchReportRefreshJob", jobType, "LATER", false);
				existingJobID = (String)checkCmd.execute();
			}
			
			
			// PHASE 3 - Fire off the analysis
			
			ReportRunContext context = new ReportRunContext(report, existingJobID);
			
			// The analysis manager takes a list, so this single report is wrapped in a one-element
			// list.
			ArrayList contexts = new ArrayList(1);
			contexts.add(context);
			
			// This instance is passed as the listener, so readyToSubmit, success and failure below
			// receive the context built here.
			AnalysisManager.runAsynchronously(sessionInfo, contexts, this, jobType);
			
		}catch (Exception e) {
			throw new WarrantyException("Failed to refresh report", e);
		}
	}
	
	
	/**
	 * Does nothing for report workspace.
	 * @param sessionInfo Context info
	 */
	public void close(SessionInfo sessionInfo) {
		
		// Nothing to do
		
	}
	
	
	/**
	 * Save an analysis as a report.
	 * @param si Context info
	 * @param suggestedName the suggested name field
	 * @param analysis an analysis containing a computed result
	 * @return the runtime-assigned report ID
	 * @exception WarrantyException
	 */
	public ID addReport(SessionInfo si, String suggestedName, Analysis analysis)
		
		throws WarrantyException {

		if (analysis == null) {
			
			throw new IllegalArgumentException("null analysis");
		}
		
		// The suggested name is stored as given; no empty-name or duplicate-name check is made on
		// this path.
		Report report = new Report();
		report.setName(suggestedName);
		report.setAnalysis(analysis);
        
		PersistReportCommand cmd = new PersistReportCommand(si, report);
		return (ID)cmd.execute();		

	}
	
	
	/**
	 * Will never throw exceptions, otherwise they get thrown up to webapp layer with no effect on actual command
	 * @param si
	 * @param reportId
	 * @param eventType
	 */
	private void fireReportEvent(SessionInfo si, ID reportId, ReportEvent.EventType eventType){

		try{
			// Build the report event
			ReportEvent event = new ReportEvent(si, reportId, eventType, si.getUserIdentity());

			// Instantiate the call back service and broadcast some data to all clients
			RemoteCallBackImpl cbi = (RemoteCallBackImpl) AppCon.getApplicationContext().getBean(
					"WarrantyCallbackService");

			cbi.broadcastEvent(event);

		}catch(Exception e){
			_logger.error(e);
			e.printStackTrace();
		}

	}

    /**
     * Fired before jobs submitted but after sessions are created/opened.
     *
     * @param context An identifier of the analysis run
     */
	public void readyToSubmit(SessionInfo si, AnalysisRunContextInterface context) {
		
		// Contexts of other types are ignored. readyToSubmit, failure and success all send the
		// same UPDATE event, so clients cannot tell these phases apart by event type.
		if (context instanceof ReportRunContext){
			ID reportId = ((ReportRunContext)context).getReportId();
            fireReportEvent(si, reportId, ReportEvent.EVENT_TYPE_UPDATE);
		}
	}


	@Override
	public URL exportReport(SessionInfo si, ID reportId,
			ExportAnalysisOptions options) throws WarrantyException {
		// Any failure in the details fetch or the PDF export is wrapped in a WarrantyException.
		try {
			GetReportDetailsCommand detailsCmd = new GetReportDetailsCommand(si, reportId, true);
			PublicReportDetailsInformation detailsInformation = (PublicReportDetailsInformation)detailsCmd.execute();

			ExportAnalysisToPDFCommand cmd = new ExportAnalysisToPDFCommand(si,
					detailsInformation, options, reportId);
			URL		url =(URL)cmd.execute();
			return url;
		}catch (Exception e) {
			throw new WarrantyException(e);
		}
	}
	
	/**
	 * Fired when a job associated with a particular context failed.
	 * <p>
	 * Note - in this workspace, an instance of <code>ReportRunContext</code> is fired.
	 * <p>
	 * @param context An identifier of the analysis
	 */
	public void failure(SessionInfo si, AnalysisRunContextInterface context){

		if (context instanceof ReportRunContext){
			ID reportId = ((ReportRunContext)context).getReportId();
			fireReportEvent(si, reportId, ReportEvent.EVENT_TYPE_UPDATE);
		}
	}


	/**
	 * Fired when a job associated with a particular context was
	 * successfully moved to a terminal state.
	 * <p>
	 * Note - in this workspace, an instance of <code>ReportRunContext</code> is fired.
	 * <p>
	 * @param context An identifier of the analysis
	 */
	public void success(SessionInfo si, AnalysisRunContextInterface context){
		
		if (context instanceof ReportRunContext){
			ID reportId = ((ReportRunContext)context).getReportId();
			fireReportEvent(si, reportId, ReportEvent.EVENT_TYPE_UPDATE);
		}
	}
	

	/**
	 * An implementation of the call back for analysis runs that run
	 * with this workspace.
	 */
	private static class ReportRunContext implements AnalysisRunContextInterface {
		
		private ID _analysisId = null;;
		private ID _reportId = null;
		private ID _dataSelectionId = null;
		/**
		 * Starts null and is only filled in through setFilterSubsetId.
		 */
		private ID _filterSubsetId = null;
		private String _name = null;
		private String _analysisTypeName = null;
		private String _overrideJobId = null;;
        private boolean _ignoreETLRefresh;
        /**
         * Filter subset views are deleted unless a caller turns this off; ETL refresh is not
         * ignored unless set.
         */
        private boolean _deleteFilterSubsetViews = true;
		/**
		 * Starts as the analysis locale and may be replaced through setIntendedLocaleForResults.
		 */
		private Locale _intendedResultsLocale;
		
		/**
		 * Reads the report's analysis, analysis type and locale, so a report without an analysis
		 * or analysis type throws a NullPointerException here.
		 */
		ReportRunContext(Report report, String overrideJobId){
			
			_analysisId = report.getAnalysisId();
			_reportId = report.getId();
			_name = report.getName();
			_dataSelectionId = report.getAnalysis().getDataFilterId();
			_analysisTypeName = report.getAnalysis().getAnalysisType().getInternalRepresentation();
			// Holds the job id found in refreshReport, or null for an immediate run;
			// getPreExistingJobId hands it on.
			_overrideJobId = overrideJobId;
			_intendedResultsLocale = report.getAnalysis().getLocale();
		}
		
		ID getReportId(){
			return _reportId;
		}
		
		public String getAnalysisName(){
			return _name;
		}
		
		public void setAnalysisType(String type){
			_analysisTypeName = type;
		}
		
		public String getAnalysisType(){
			return _analysisTypeName;
		}
		
		public ID getAnalysisId(){
			return _analysisId;
		}
		
		public ID getDataSelectionId(){
			return _dataSelectionId;
		}
		
        public ID getParentDataSelectionId() {
            // Report runs have no parent data selection
            return null;
        }
		
		public void setFilterSubsetId(ID id){
			_filterSubsetId = id;
		}
		
		public ID getFilterSubsetId(){
			return _filterSubsetId;
		}
        
        public void setIgnoreETLRefresh(boolean set) {
            _ignoreETLRefresh = set;
        }
    
        public boolean getIgnoreETLRefresh() {
            return _ignoreETLRefresh;
        }

        public String getPreExistingJobId() {
            return _overrideJobId;
        }

        public AnalysisBatchType getBatchTypeToSet() {
            // No batch type is set for report runs
            return null;
        }

        public void setDeleteFilterSubsetViews(boolean set) {
            _deleteFilterSubsetViews = set;
        }

        public boolean getDeleteFilterSubsetViews() {
            return _deleteFilterSubsetViews;
        }

		public void setIntendedLocaleForResults(Locale locale) {
			_intendedResultsLocale = locale;
		}
		
		public Locale getIntendedLocaleForResults() {
			return _intendedResultsLocale;
		}

    }
}
