package com.ralnoro.analytics.mfg.queue.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.dcwebapp.view.TableView;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The daily logs of the messages exchanged with the metadata server (MetaMessages_day.log in the
 * job log directory), the latest first, each linked to the page that shows it.
 */
public class MetaMessageLogListController extends BaseTableController {

	protected List<TableView.Table> getTables(HttpServletRequest request) throws Exception {
		TableView.Table table = new TableView.Table(null, "dc.col.log.txt", "dc.col.size.txt", "dc.col.modified.txt");
		String prefix = "MetaMessages_";
		File[] files = new File(QueueUtil.getJobLogDirectoryPath()).listFiles();
		List<File> logs = new ArrayList<File>(files == null ? Collections.<File>emptyList() : Arrays.asList(files));
		Collections.sort(logs, Collections.reverseOrder());
		for (File log : logs) {
			if (log.isFile() && log.getName().startsWith(prefix) && log.getName().endsWith(".log")) {
				table.addRow(new TableView.Link(log.getName(), "retrieveMetaMesgLog.dc", "LogFile", log.getAbsolutePath()),
					Long.valueOf(log.length()), new Date(log.lastModified()));
			}
		}
		List<TableView.Table> tables = new ArrayList<TableView.Table>();
		tables.add(table);
		return tables;
	}
}
