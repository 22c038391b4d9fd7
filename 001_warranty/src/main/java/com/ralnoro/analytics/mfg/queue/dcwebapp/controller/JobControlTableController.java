/*
 * Builds the single table of the job control page: each JobSpec row from the queue service's
 * snapshot becomes one table row, in snapshot order, with the awaited job's id and type joined
 * into one column.
 */
package com.ralnoro.analytics.mfg.queue.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.service.RemoteQueueManagerImpl;
import com.ralnoro.analytics.mfg.queue.dcwebapp.view.TableView;
import com.ralnoro.analytics.mfg.queueapi.client.JobSpec;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The rows of the job control table, as the application's queue service hands them out
 * ({@link RemoteQueueManagerImpl#getUnifiedBatchQueueSnapshot()}).
 * <p>
 * Spring properties (besides those of the base): queueService (the application's queue service).
 */
public class JobControlTableController extends BaseTableController {

	/**
	 * Injected by Spring; getTables dereferences it unchecked, so it must be set before the first
	 * request.
	 */
	private RemoteQueueManagerImpl _queueService;

	public void setQueueService(RemoteQueueManagerImpl queueService) {
		_queueService = queueService;
	}

	protected List<TableView.Table> getTables(HttpServletRequest request) throws Exception {
		TableView.Table table = new TableView.Table(null, "dc.col.jobId.txt", "dc.col.job.txt", "dc.col.jobType.txt", "dc.col.subject.txt",
			"dc.col.subjectType.txt", "dc.col.user.txt", "dc.col.runCode.txt", "dc.col.waitsOn.txt");
		List rows = _queueService.getUnifiedBatchQueueSnapshot();
		for (int i = 0; i < rows.size(); i++) {
			JobSpec row = (JobSpec)rows.get(i);
			// The last cell is empty when the row waits on no job; for wait-on id J7 of type batch
			// it reads "J7 (batch)".
			table.addRow(row.getJobId(), row.getJobName(), row.getJobType(), row.getSubjectId(), row.getSubjectType(), row.getUserId(),
				row.getRunCode(), row.getWaitOnJobId() == null ? "" : row.getWaitOnJobId() + " (" + row.getWaitOnJobType() + ")");
		}
		List<TableView.Table> tables = new ArrayList<TableView.Table>();
		tables.add(table);
		return tables;
	}
}
