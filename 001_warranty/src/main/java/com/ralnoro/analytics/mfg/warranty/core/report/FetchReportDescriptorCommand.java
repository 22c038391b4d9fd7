package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.AttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchAuthorizedTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Returns a sorted list of ReportDescriptor instances.
 *	This command supports two filter objects to return ReportDescriptors: 
 * <UL>
 * <LI>RetrievalFilter identifying the group of reports to return (i.e. shared)
 * <LI>AttributeFilter filtering the search by attributes  
 * </UL>
 *
 */
public class FetchReportDescriptorCommand extends BaseCommand {

	/**
	 * Holds either a RetrievalFilter or an AttributeFilter. The constructors reject null, so it is
	 * never null.
	 */
	private Object _filteringObject;
	
	/**
	 * Constructs FetchReportDescriptorCommand with the specified arguments which is used to search the reports 
	 *		to fetch based on the retrieval filter type.
	 * @param si the SessionInfo for this request.
	 * @param rf the RetrievalFilter for this request
	 */
	public FetchReportDescriptorCommand(SessionInfo si, RetrievalFilter rf) {
		super(si);
		if (rf == null) {
			throw new IllegalArgumentException("null retrieval filter");
		}
		_filteringObject = rf;
	}
	
	/**
	 * Constructs FetchReportDescriptorCommand with the specified arguments which is used to 
	 * find reports for the given Attribute Filter.
	 * @param si the SessionInfo for this request.
	 * @param af the AttributeFilter for this request
	 */
	public FetchReportDescriptorCommand(SessionInfo si, AttributeFilter af) {
		super(si);
		if (af == null) {
			throw new IllegalArgumentException("null attribute filter");
		}
		_filteringObject = af;
	}
	
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(2);
		// a RetrievalFilter first needs the IDs of the reports the user is authorized for
		if (_filteringObject instanceof RetrievalFilter) {
			// Only the RetrievalFilter path needs the authorized IDs. This task is queued before
			// the descriptor task, which reads its result.
			tasks.add(new FetchAuthorizedTask(ReportDescriptor.class, (RetrievalFilter)_filteringObject));
		}
		tasks.add(new FetchReportDescriptorTask(getSessionInfo(), _filteringObject));
		return tasks;
	}

	protected Object postprocess(JobInterface job) throws WarrantyException {
		Collection result = null;
		try {
			result = (Collection) job.getInterTaskResult("itcReportDescriptor");
			// AppUtilShared.sort needs a List, so a set is copied first, such as the empty one
			// returned when nothing is authorized.
			if (!(result instanceof List)) {
				// ensure correct collection type for client usage
				result = new ArrayList(result);
			}
			// The list is sorted in place before it is returned.
			AppUtilShared.sort((List)result);
		} catch (QueuingException e) {
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		return result;
	}

	/**
	 * Returns a collection of ReportDescriptors depending on the type of filter specified 
	 * on the command.
	 * <UL>
	 * <LI>'RetrievalFilterType.SHARED' returns the authorized reports not owned by the current user.
	 * <LI>'RetrievalFilterType.I_OWN' returns the authorized reports owned by the current user.
	 * <LI>Any other retrieval filter type returns all authorized reports.
	 * <LI>'AttributeFilter' returns the reports matching the filter's attributes.
	 * </UL>
	 *
	 */
	static class FetchReportDescriptorTask extends BaseSqlTask {
		private Object _filteringObject; 
		
		public FetchReportDescriptorTask(SessionInfo si, Object filteringObject) {
			super(si);
			_filteringObject = filteringObject;
		}
		
		/**
		 * This must match the key that postprocess reads.
		 */
		public String getResultName() {
			return "itcReportDescriptor";
		}
		
		/**
		 * There are two cases depending on the type of filtering object specified.
		 * 
		 */
		protected Object doExecute(Connection dbx) throws WarrantyException {

			if (_filteringObject instanceof RetrievalFilter ) {
				RetrievalFilterType filterType = ((RetrievalFilter) _filteringObject).getType();
				Collection authorizedReportIds = (Collection)getInterTaskResult(FetchAuthorizedTask.class.getName(), false);
				// With no authorized IDs, whether null or empty, no query runs and an empty set is
				// returned.
				if (authorizedReportIds != null && !authorizedReportIds.isEmpty()) {
					ReportDescriptorReader reader = new ReportDescriptorReader(getSQLUtil(), dbx);
					Collection reports = reader.readReportDescriptors(authorizedReportIds);
					
					//further retrieval filtering by filterType
					UserIdentity userIdentity = getSessionInfo().getUserIdentity();	
					// SHARED drops reports owned by the current user, and I_OWN keeps only those.
					// Any other type returns every authorized report. Removal goes through the
					// iterator, so the reader's collection must support remove.
					if (RetrievalFilterType.SHARED.equals(filterType) ) {								
						Iterator i = reports.iterator();
						while (i.hasNext()) {
							ReportDescriptor report = (ReportDescriptor) i.next();
							if (report.getOwner().equals(userIdentity)) {
								i.remove();
							}
						}
					} else if (RetrievalFilterType.I_OWN.equals(filterType)){					
						Iterator i = reports.iterator();
						while (i.hasNext()) {
							ReportDescriptor report = (ReportDescriptor) i.next();
							if (! report.getOwner().equals(userIdentity)) {
								i.remove();
							}
						}
					}
					return reports;
				
				} else {
					return new HashSet();
				}	
				
			} else { //advanced attribute filter instance	
				// This path does not consult authorized IDs, because preprocess queues
				// FetchAuthorizedTask only for a RetrievalFilter.
				ReportDescriptorReader reader = new ReportDescriptorReader(getSQLUtil(), dbx);
				return reader.readReportDescriptors((AttributeFilter)_filteringObject);
			}
		}
	}
}
