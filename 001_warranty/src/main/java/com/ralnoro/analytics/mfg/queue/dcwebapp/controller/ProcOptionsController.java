package com.ralnoro.analytics.mfg.queue.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.JobCommand;
import com.ralnoro.analytics.mfg.queue.dcwebapp.view.LogFileView;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.wsps.TaskWspsSas;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The options of the compute server: a job runs PROC OPTIONS there, and the page shows the job's
 * log, which holds the code and the server's log of it ({@link LogFileView}).
 */
public class ProcOptionsController extends BaseNavigationController {

	protected String getViewTitleKey() {
		return "dc.procOptions.title.txt";
	}

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {
		model.put(LogFileView.MODELATTR_LOG_FILE_NAME, new ProcOptionsCommand().execute());
	}

	/**
	 * The job that runs PROC OPTIONS as the system user; its result is the path of its log.
	 */
	private static class ProcOptionsCommand extends JobCommand {

		ProcOptionsCommand() {
			super(AppCon.getQueueManager(), null, "QueuingSubsystem");
		}

		protected List<TaskInterface> preProcess() {
			List<TaskInterface> tasks = new ArrayList<TaskInterface>();
			tasks.add(new TaskWspsSas("ProcOptions", null) {
				public String[] getSasCode() {
					return new String[] {"proc options;", "run;"};
				}
			});
			return tasks;
		}

		protected Object postProcess(JobInterface job) {
			return QueueUtil.getJobLogFile(job).getPath();
		}
	}
}
