package com.ralnoro.analytics.mfg.queue.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.JobRecord;
import com.ralnoro.analytics.mfg.queue.dcwebapp.view.TableView;
import com.ralnoro.analytics.mfg.queueapi.client.ExecutionQueueInfo;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The execution queues of the queue manager with their run-time counts (workers, active,
 * waiting and completed jobs). For one queue (the run-time statistics of the interactive or the
 * batch jobs) the jobs of that kind are counted by status below.
 * <p>
 * Spring properties (besides those of the base): queueName (interactive or batch; all queues when
 * unset).
 */
public class ExecutionQueuesController extends BaseTableController {

	private String _queueName;

	public void setQueueName(String queueName) {
		_queueName = queueName;
	}

	protected List<TableView.Table> getTables(HttpServletRequest request) throws Exception {
		TableView.Table queues = new TableView.Table(null, "dc.execQueue.colNum.txt", "dc.execQueue.colName.txt", "dc.execQueue.colWorkers.txt",
			"dc.execQueue.colActive.txt", "dc.execQueue.colWaiting.txt", "dc.execQueue.colCompleted.txt");
		List infos = getQM(request).getExecutionQueueInformation();
		for (int i = 0; i < infos.size(); i++) {
			ExecutionQueueInfo info = (ExecutionQueueInfo)infos.get(i);
			if (_queueName == null || _queueName.equals(info.getQueueName())) {
				queues.addRow(Integer.valueOf(i + 1), info.getQueueName(), Integer.valueOf(info.getWorkerCount()),
					Integer.valueOf(info.getActiveJobCount()), Integer.valueOf(info.getWaitingJobCount()), Long.valueOf(info.getCompletedJobCount()));
			}
		}
		List<TableView.Table> tables = new ArrayList<TableView.Table>();
		tables.add(queues);
		if (_queueName != null) {
			List<JobRecord> jobs = new ArrayList<JobRecord>();
			for (JobRecord r : JobRecord.readAll()) {
				if (r.isBatch() == "batch".equals(_queueName)) {
					jobs.add(r);
				}
			}
			tables.add(JobSummaryController.summaryTable("dc.jobsByStatus.txt", jobs, "kind"));
		}
		return tables;
	}
}
