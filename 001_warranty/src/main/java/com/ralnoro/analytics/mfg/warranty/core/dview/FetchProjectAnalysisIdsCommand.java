/*
 * Fetches the IDs of all available analyses in one queued SQL task. The task does not return the
 * list. It stores the list in the job under ProjectAnalysisIds, and postprocess reads the same
 * name back after the job has run. Both sides use the shared constant, so renaming the result on
 * one side alone would make postprocess lose it.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * FetchProjectAnalysisIdsCommand.
 */
public class FetchProjectAnalysisIdsCommand extends BaseCommand {

	private static final String ITRNAME_PROJECT_ANALYSIS_IDS = "ProjectAnalysisIds";

	public FetchProjectAnalysisIdsCommand(SessionInfo si) {
		super(si);
	}

	/**
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
	 */
	protected List preprocess() throws WarrantyException {
		// Put tasks to be executed in the process into a list and return them.
		List tasks = new ArrayList();

		// Add a task.
		tasks.add(new FetchProjectAnalysisIdsTask(getSessionInfo()));

		return tasks;
	}

	/**
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(JobInterface)
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		// Any exception while fetching the result, checked or unchecked, is wrapped in a
		// WarrantyException.
		try {
			return job.getInterTaskResult(ITRNAME_PROJECT_ANALYSIS_IDS);
		} catch (Exception e) {
			throw new WarrantyException("Failed to retrieve project-based analysis IDs", e);
		}
	}

	/**
	 * Task class to fetch the IDs of all available analyses.
	 */
	class FetchProjectAnalysisIdsTask extends BaseSqlTask {
		/**
		 * Constructor.
		 * 
		 * @param si Session information.
		 */
		protected FetchProjectAnalysisIdsTask(SessionInfo si)
		{
			super(si);
		}

		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {

			// The reader works on the connection supplied for this execution only.
			AnalysisReader reader = new AnalysisReader(getSQLUtil(), dbx);
			List projectAnalysisIds = reader.readAllAvailableAnalysisIds();
			// Publishing the list as an inter-task result is what makes it reachable from
			// postprocess; the null return value is not used by this command.
			insertInterTaskResult(ITRNAME_PROJECT_ANALYSIS_IDS, projectAnalysisIds);

			return null;
		}
	}
}
