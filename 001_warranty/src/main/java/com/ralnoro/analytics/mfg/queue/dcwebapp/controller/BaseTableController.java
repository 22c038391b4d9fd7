package com.ralnoro.analytics.mfg.queue.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.JobRecord;
import com.ralnoro.analytics.mfg.queue.dcwebapp.view.TableView;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the console pages that show tables computed from what the queue holds (rendered by
 * {@link TableView}). One subclass may serve several pages: the page title is the Spring
 * property viewTitleKey.
 */
public abstract class BaseTableController extends BaseNavigationController {

	private String _viewTitleKey;

	public void setViewTitleKey(String viewTitleKey) {
		_viewTitleKey = viewTitleKey;
	}

	protected String getViewTitleKey() {
		return _viewTitleKey;
	}

	/**
	 * @return the tables of the page, in order
	 */
	protected abstract List<TableView.Table> getTables(HttpServletRequest request) throws Exception;

	protected void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException {
		try {
			model.put(TableView.MODELATTR_TABLES, getTables(request));
		} catch (Exception e) {
			throw new QueuingException("Failed to initialize the model for " + getClass().getName(), e);
		}
	}

	/** @return a cell linking to the page that shows the log; empty when there is none */
	protected static Object logLink(File log) {
		return log == null ? "" : new TableView.Link(log.getName(), "retrieveLog.dc", "LogFile", log.getPath());
	}

	/** @return the duration for display; empty when unknown */
	protected static String duration(Long millis) {
		return millis == null ? "" : QueueClientUtil.displayTimeStandard(millis.longValue(), true);
	}

	/** A table of jobs: id, name, user, subject, status, start, duration and log. */
	protected static TableView.Table jobTable(String title, List<JobRecord> records) {
		TableView.Table table = new TableView.Table(title, "dc.col.jobId.txt", "dc.col.job.txt", "dc.col.user.txt", "dc.col.subject.txt",
			"dc.col.status.txt", "dc.col.started.txt", "dc.col.duration.txt", "dc.col.log.txt");
		for (JobRecord r : records) {
			table.addRow(r.getJobId(), r.getJobName(), r.getUser(), r.getSubjectId(), r.getStatus(), r.getStart(), duration(r.getDurationMillis()),
				logLink(r.getLogFile()));
		}
		return table;
	}
}
