/*
 * Collects the analysis options XML for each requested analysis type, using the metadata cache
 * where it can and queuing tasks only for the types it misses. The constructor validates its
 * arguments, stores cache hits in _inputFieldViewXMLMap and builds _tasks. preprocess hands that
 * task list out, and postprocess walks the same list and copies each task's XML into the map,
 * which becomes the command's result. In stub mode one canned-XML task replaces the stored-process
 * and catalog-read pair for a type.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.stub.ISampleDynamicViews;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AnalysisOptionXMLCommand extends BaseCommand {
	private List<TaskInterface> _tasks;
	private AnalysisOptionsRetrievalMode _mode;
	private Locale _locale;
	/**
	 * Keyed by analysis type: the constructor fills it with cache hits and postprocess adds task
	 * results, so the returned map covers both.
	 */
	private Map<AnalysisType, String> _inputFieldViewXMLMap = new HashMap<AnalysisType, String>();

	public AnalysisOptionXMLCommand(SessionInfo si, Locale locale,
			AnalysisOptionsRetrievalMode mode, ID dataSourceId,
			ID dataSelectionId, WarrantyType wrtyType,
			Collection<AnalysisType> analTypes) throws WarrantyException {
		super(si);
		// SAS logging is disabled unless XML log capture is enabled.
		setDisableSASLogging(!LogCaptureUtil.isCaptureXMLEnabled());
		_locale = locale;
		// A null locale falls back to the session locale; the resolved locale is used as a cache
		// key and is passed to the catalog-read task.
		if (_locale == null) {
			_locale = si.getLocale();
		}
		if (mode == null) {
			throw new IllegalArgumentException(
					"null analysis options retrieval mode");
		}
		_mode = mode;

		if (analTypes == null || analTypes.isEmpty()) {
			throw new IllegalArgumentException("null or empty analTypes: "
					+ analTypes);
		}
		// Non-DSSPECIFIC modes need a data source ID and DSSPECIFIC needs a data selection ID; for
		// example, STANDARD with a null dataSourceId fails, while DSSPECIFIC with a null
		// dataSourceId passes.
		if (dataSourceId == null
				&& !mode.equals(AnalysisOptionsRetrievalMode.DSSPECIFIC)) {
			throw new IllegalArgumentException(
					"null dataSourceId for data selection-agnostic AOXML retrieval");
		}
		if (dataSelectionId == null
				&& mode.equals(AnalysisOptionsRetrievalMode.DSSPECIFIC)) {
			throw new IllegalArgumentException(
					"null dataSelectionId for data selection-specific AOXML retrieval");
		}
		if (wrtyType == null) {
			throw new IllegalArgumentException("null wrtyType");
		}

		// Only one ID is passed on: DSSPECIFIC keeps the data selection ID and nulls the data
		// source ID, and other modes do the reverse, so cache keys and tasks never see the unused
		// ID.
		ID dataSourceIdToUseAsCachingParameter = !_mode
				.equals(AnalysisOptionsRetrievalMode.DSSPECIFIC) ? dataSourceId
				: null;
		ID dataSelectionIdToUseAsCachingParameter = _mode
				.equals(AnalysisOptionsRetrievalMode.DSSPECIFIC) ? dataSelectionId
				: null;
		_tasks = new ArrayList<TaskInterface>();

		boolean stubOutModeEnabled = Configuration.isStubOutModeEnabled();
		// Only stored-process tasks advance this counter, so it gives each one's position in a
		// shared result list; for types A, B, C with B cached, A gets 0 and C gets 1.
		int resultIdx = 0;
		for (Iterator<AnalysisType> itr = analTypes.iterator(); itr.hasNext();) {
			AnalysisType analType = itr.next();
			if (analType == null) {
				throw new IllegalArgumentException(
						"analTypes contains a null instance");
			}
			String inputFieldViewXML = null;
			// The cache is consulted only while caching is active; a hit skips task creation for
			// that type.
			if (MetadataCache.isCachingActive()) {
				inputFieldViewXML = MetadataCache.instance()
						.getAnalysisOptionsXML(_mode, _locale,
								dataSourceIdToUseAsCachingParameter,
								dataSelectionIdToUseAsCachingParameter,
								analType);
			}
			if (inputFieldViewXML != null) {
				_inputFieldViewXMLMap.put(analType, inputFieldViewXML);
			}
			if (inputFieldViewXML == null) {
				if (stubOutModeEnabled) {
					createTasksForStubMode(analType, si);
				} else {
					_tasks.add(new AnalysisOptionXMLStpTask(si, _mode, wrtyType,
							analType,
							dataSourceIdToUseAsCachingParameter,
							dataSelectionIdToUseAsCachingParameter,
							resultIdx++));
					_tasks.add(new ReadAnalysisOptionsXMLFromSASCatalogTask(si,
							_locale, _mode, dataSourceIdToUseAsCachingParameter,
							analType, dataSelectionIdToUseAsCachingParameter));
				}
			}
		}
		// When every type was a cache hit, a do-nothing task is added so the job still has a task
		// to run.
		if (_tasks.size() == 0) {
			_tasks.add(new AllXMLOptionsAlreadyCachedDoNothingTask());
		}
	}

	/**
	 * Loads SampleDynamicViews reflectively and refuses a type with no sample XML for the resolved
	 * locale; any failure, including a missing class, surfaces as WarrantyException.
	 */
	private void createTasksForStubMode(AnalysisType analType, SessionInfo si)
			throws WarrantyException {
		TaskInterface xmlTask;
		try {
			Class theClass = Class
					.forName("com.ralnoro.analytics.mfg.warranty.core.dview.SampleDynamicViews");
			ISampleDynamicViews stub = (ISampleDynamicViews) theClass
					.newInstance();

			if (!stub.isSampleAnalysisOptionsXMLAvailable(analType, _locale)) {
				throw new QueuingException(
						"Sample Analysis option xmls are not available to run in stub mode for Analysis Type"
								+ analType);
			}
			xmlTask = new AnalysisOptionXMLStpStubOutTask(si, analType);
			_tasks.add(xmlTask);
		} catch (Exception exp) {
			throw new WarrantyException(
					"Error while creating tasks to run in stub mode", exp);
		}
	}

	/**
	 * This is the session locale when the constructor was given a null locale.
	 */
	public Locale getOverrideLocale() {
		return _locale;
	}

	private class AllXMLOptionsAlreadyCachedDoNothingTask extends TaskJava {
		public AllXMLOptionsAlreadyCachedDoNothingTask() {
			super(null);
		}

		public void execute() {
		}
	}

	protected List<TaskInterface> preprocess() throws WarrantyException {
		return _tasks;
	}

	/**
	 * Tasks not implementing AnalysisOptionXMLTaskIfc, such as the do-nothing task, are skipped;
	 * cached types have no task, so their map entries stay as stored.
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		AnalysisOptionXMLTaskIfc task;
		TaskInterface testTask;
		int len = _tasks.size();
		for (int i = 0; i < len; i++) {
			testTask = _tasks.get(i);
			if (testTask instanceof AnalysisOptionXMLTaskIfc) {
				task = (AnalysisOptionXMLTaskIfc) _tasks.get(i);
				_inputFieldViewXMLMap
						.put(task.getAnalType(), task.getInputFieldViewXML());
			}
		}
		return _inputFieldViewXMLMap;
	}
}
