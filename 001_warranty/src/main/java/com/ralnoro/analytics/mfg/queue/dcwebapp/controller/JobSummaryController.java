package com.ralnoro.analytics.mfg.queue.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.JobRecord;
import com.ralnoro.analytics.mfg.queue.dcwebapp.view.TableView;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Counts the jobs of the queue ({@link JobRecord}) in groups: per job name (job performance),
 * per user (activity by user), per hour they started (batch density) or per kind (interactive,
 * batch). Each row holds the number of jobs by status, the shortest, average and longest run of
 * the jobs that ended, and the latest start.
 * <p>
 * Spring properties (besides those of the base): groupBy (job, user, hour or kind), batch (true:
 * batch jobs only, false: interactive jobs only, unset: both; the request parameter batchFlag Y or
 * N sets it too).
 */
public class JobSummaryController extends BaseTableController {

	private String _groupBy = "job";
	private Boolean _batch;

	public void setGroupBy(String groupBy) {
		_groupBy = groupBy;
	}

	public void setBatch(Boolean batch) {
		_batch = batch;
	}

	protected List<TableView.Table> getTables(HttpServletRequest request) throws Exception {
		String batchFlag = request.getParameter("batchFlag");
		Boolean batch = batchFlag == null ? _batch : Boolean.valueOf("Y".equalsIgnoreCase(batchFlag));
		List<JobRecord> jobs = new ArrayList<JobRecord>();
		for (JobRecord r : JobRecord.readAll()) {
			if (batch == null || batch.booleanValue() == r.isBatch()) {
				jobs.add(r);
			}
		}
		List<TableView.Table> tables = new ArrayList<TableView.Table>();
		tables.add(summaryTable(null, jobs, _groupBy));
		return tables;
	}

	/**
	 * @return a table of the jobs counted in groups (see the class comment)
	 */
	protected static TableView.Table summaryTable(String title, List<JobRecord> jobs, String groupBy) {
		SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH:00");
		Map<String, List<JobRecord>> groups = new TreeMap<String, List<JobRecord>>();
		for (JobRecord r : jobs) {
			String key = "user".equals(groupBy) ? r.getUser() : "kind".equals(groupBy) ? (r.isBatch() ? "batch" : "interactive")
				: "hour".equals(groupBy) ? (r.getStart() == null ? "" : hour.format(r.getStart())) : r.getJobName();
			key = String.valueOf(key);
			if (!groups.containsKey(key)) {
				groups.put(key, new ArrayList<JobRecord>());
			}
			groups.get(key).add(r);
		}
		TableView.Table table = new TableView.Table(title, "dc.col.group." + groupBy + ".txt", "dc.col.jobs.txt", "dc.col.waiting.txt",
			"dc.col.running.txt", "dc.col.finished.txt", "dc.col.failed.txt", "dc.col.shortest.txt", "dc.col.average.txt", "dc.col.longest.txt",
			"dc.col.lastStarted.txt");
		for (Map.Entry<String, List<JobRecord>> e : groups.entrySet()) {
			int waiting = 0, running = 0, finished = 0, failed = 0, ended = 0;
			long shortest = Long.MAX_VALUE, longest = 0, total = 0;
			Date last = null;
			for (JobRecord r : e.getValue()) {
				String status = r.getStatus();
				running += JobInterface.STATUS_RUNNING.equals(status) ? 1 : 0;
				finished += JobInterface.STATUS_FINISHED.equals(status) ? 1 : 0;
				failed += JobInterface.STATUS_FAILED.equals(status) ? 1 : 0;
				waiting += JobInterface.STATUS_WAITING.equals(status) || JobInterface.STATUS_CREATED.equals(status) ? 1 : 0;
				if (r.getDurationMillis() != null) {
					long d = r.getDurationMillis().longValue();
					ended++;
					total += d;
					shortest = Math.min(shortest, d);
					longest = Math.max(longest, d);
				}
				if (r.getStart() != null && (last == null || r.getStart().after(last))) {
					last = r.getStart();
				}
			}
			table.addRow(e.getKey(), Integer.valueOf(e.getValue().size()), Integer.valueOf(waiting), Integer.valueOf(running),
				Integer.valueOf(finished), Integer.valueOf(failed), duration(ended == 0 ? null : Long.valueOf(shortest)),
				duration(ended == 0 ? null : Long.valueOf(total / ended)), duration(ended == 0 ? null : Long.valueOf(longest)), last);
		}
		return table;
	}
}
