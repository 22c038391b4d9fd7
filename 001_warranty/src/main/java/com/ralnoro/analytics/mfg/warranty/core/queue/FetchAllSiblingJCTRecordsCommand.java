package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.JobCommand;
import com.ralnoro.analytics.mfg.queue.jct.ReadJobAttributesTableTask;
import com.ralnoro.analytics.mfg.queue.jct.ReadJobControlTableTask;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.JCTActivationRequest;
import com.ralnoro.analytics.mfg.queueapi.client.JobStatus;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.util.ArrayList;
import java.util.List;

/**
 * FetchAllSiblingJCTRecordsCommand retrieves all JCT-based analyses that work on the same underlying warranty data and have the same run code.
 * 
 */
public class FetchAllSiblingJCTRecordsCommand extends JobCommand {
	private String existingJobId = null;
	private List<JCTActivationRequest> siblings = new ArrayList<JCTActivationRequest> ();
	
	public FetchAllSiblingJCTRecordsCommand(String existingJobId) {
		super(AppCon.getQueueManager(), null, "warrantyAnalysis");
		this.existingJobId = existingJobId;
	}
	
    @Override
	protected List<TaskInterface> preProcess() throws QueuingException {
		String jobControlLibraryName = getQueueManager().getConfigurationPropertyProvider().getQueueJobControlTableSchemaName();

		ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface > ();

		// read the job control rows and their attributes, then pick out the siblings
		tasks.add(new ReadJobControlTableTask(null, jobControlLibraryName, null));
		tasks.add(new ReadJobAttributesTableTask(null, jobControlLibraryName));
		tasks.add(new FigureOutSiblingsForJob());
		
		return tasks;
	}

	@Override
	protected Object postProcess(JobInterface job) throws QueuingException {
		// Returns the list that FigureOutSiblingsForJob filled.
		return this.siblings;
	}	
	
	
	private class FigureOutSiblingsForJob extends TaskJava {

		public FigureOutSiblingsForJob() {
			super(null);		
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void execute() throws QueuingException {
			String topDSID = null;
			String targetRunCode = null;
			
			List<JobStatus> jctRows = (List<JobStatus>) this.getInterTaskResult("InterTaskResultName_JCTAllRows");
			
			// find the row that is the job that we're working with, so that we can get the "original" topDSID
			for (int i = 0; topDSID == null && i < jctRows.size(); i++) {
				JobStatus js = jctRows.get(i);
				
				if (js.getJobId().equalsIgnoreCase(existingJobId)) {
					topDSID = js.getJobAttribute("TopDSID");
					targetRunCode = js.getRunCode();
				}
			}
			
			// now find all the rows that have the same topDSID and run code
			for (int i = 0; QueueClientUtil.isEmpty(topDSID) == false && i < jctRows.size(); i++) {
				JobStatus js = jctRows.get(i);
				
				String testDSID = js.getJobAttribute("TopDSID");
				String testRunCode = js.getRunCode();
				
				if (topDSID.equalsIgnoreCase(testDSID) && testRunCode.equalsIgnoreCase(targetRunCode)) {
					JCTActivationRequest ar = new JCTActivationRequest(js.getSubjectId(),
													js.getSubjectType(),
													js.getJobName(),
													js.getJobType(),
													js.getJobId(),
													false);
					
					siblings.add(ar);
				}
			}
		}
	}
}
