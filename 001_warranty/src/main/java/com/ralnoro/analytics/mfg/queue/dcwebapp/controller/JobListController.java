package com.ralnoro.analytics.mfg.queue.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.JobRecord;
import com.ralnoro.analytics.mfg.queue.dcwebapp.view.TableView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Lists jobs of the queue ({@link JobRecord}), the latest first: the job status pages and the job
 * log lists. The request parameters NameFilter and NameFilterMatch keep the jobs whose log file
 * name starts (NameFilterMatch Y) or does not start (N) with the filter.
 * <p>
 * Spring properties (besides those of the base): batch (true: batch jobs only, false: interactive
 * jobs only, unset: both), logsOnly (jobs that wrote a log), errorsOnly (failed jobs), byUser (one
 * table per user).
 */
public class JobListController extends BaseTableController {

	private Boolean _batch;
	private boolean _logsOnly;
	private boolean _errorsOnly;
	private boolean _byUser;

	public void setBatch(Boolean batch) {
		_batch = batch;
	}

	public void setLogsOnly(boolean logsOnly) {
		_logsOnly = logsOnly;
	}

	public void setErrorsOnly(boolean errorsOnly) {
		_errorsOnly = errorsOnly;
	}

	public void setByUser(boolean byUser) {
		_byUser = byUser;
	}

	protected List<TableView.Table> getTables(HttpServletRequest request) throws Exception {
		String nameFilter = request.getParameter("NameFilter");
		boolean match = !"N".equalsIgnoreCase(request.getParameter("NameFilterMatch"));
		List<JobRecord> jobs = new ArrayList<JobRecord>();
		for (JobRecord r : JobRecord.readAll()) {
			if ((_batch != null && _batch.booleanValue() != r.isBatch()) || (_logsOnly && r.getLogFile() == null)
					|| (_errorsOnly && !r.isFailed())) {
				continue;
			}
			if (nameFilter != null && (r.getLogFile() == null || r.getLogFile().getName().startsWith(nameFilter) != match)) {
				continue;
			}
			jobs.add(r);
		}
		List<TableView.Table> tables = new ArrayList<TableView.Table>();
		if (!_byUser) {
			tables.add(jobTable(null, jobs));
			return tables;
		}
		Map<String, List<JobRecord>> byUser = new TreeMap<String, List<JobRecord>>();
		for (JobRecord r : jobs) {
			String user = String.valueOf(r.getUser());
			if (!byUser.containsKey(user)) {
				byUser.put(user, new ArrayList<JobRecord>());
			}
			byUser.get(user).add(r);
		}
		for (Map.Entry<String, List<JobRecord>> e : byUser.entrySet()) {
			tables.add(jobTable(e.getKey(), e.getValue()));
		}
		if (tables.isEmpty()) {
			tables.add(jobTable(null, jobs));
		}
		return tables;
	}
}
