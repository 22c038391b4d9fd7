/*
 * Runs the SAS driver stored process with module CREATEAOXML to build the analysis options XML for
 * one analysis type. defineJustInTimeInterTaskResults checks the task's state and publishes the
 * six parameters named in STP_PARAM_NAMES as inter-task results, and
 * removeJustAfterTimeInterTaskResults deletes those same six. getInputFieldViewXML reads the
 * output under itcInputFieldViewXml. That output is either a single string or a
 * NamedTaskResultList shared by several such tasks and indexed by _resultIdx.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.util.List;

public class AnalysisOptionXMLStpTask extends
		BaseSynchronousStoredProcessTask implements AnalysisOptionXMLTaskIfc {
	private static final String MODULE_PARAM_NAME = "s_module";
	private static final String MODULE_PARAM_VALUE = "CREATEAOXML";
	private static final String WARRANTY_TYPE_PARAM_NAME = "s_warrantyType";
	private static final String ANALYSIS_TYPE_PARAM_NAME = "s_analysisType";
	private static final String DATA_SOURCE_ID_PARAM_NAME = "s_datasourceid";
	private static final String DATA_FILTER_ID_PARAM_NAME = "s_filterid";
	/**
	 * Sent as the filter ID when there is no data selection ID and the mode is ADMINDEFAULTS or
	 * stub mode is on.
	 */
	private static final String DATA_FILTER_ID_PARAM__DUMMY_VALUE = "SF00000000";
	private static final String MODE_PARAM_NAME = "s_mode";
	/**
	 * Position of this task's XML in a shared NamedTaskResultList; it stays 0 with the
	 * five-argument constructor.
	 */
	private int _resultIdx;

	/**
	 * These names are handed to the base class and must match the keys inserted and removed below.
	 */
	private final static String[] STP_PARAM_NAMES = { MODULE_PARAM_NAME,
			WARRANTY_TYPE_PARAM_NAME, ANALYSIS_TYPE_PARAM_NAME,
			DATA_SOURCE_ID_PARAM_NAME, DATA_FILTER_ID_PARAM_NAME,
			MODE_PARAM_NAME };

	private AnalysisType _analType;
	private WarrantyType _wrtyType;
	private ID _dataSourceId;
	private ID _dataSelectionId;
	private AnalysisOptionsRetrievalMode _mode;

	/**
	 * This form leaves the data selection ID null and the result index 0.
	 */
	public AnalysisOptionXMLStpTask(SessionInfo si,
			AnalysisOptionsRetrievalMode mode, WarrantyType wrtyType,
			AnalysisType analType, ID dataSourceId) {
		super(si, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES);
		_mode = mode;
		_wrtyType = wrtyType;
		_analType = analType;
		_dataSourceId = dataSourceId;
	}

	public AnalysisOptionXMLStpTask(SessionInfo si,
			AnalysisOptionsRetrievalMode mode, WarrantyType wrtyType,
			AnalysisType analType, ID dataSourceId, ID dataSelectionId, int resultIdx) {
		this(si, mode, wrtyType, analType, dataSourceId);
		_dataSelectionId = dataSelectionId;
		_resultIdx = resultIdx;
	}

	public void defineJustInTimeInterTaskResults() throws QueuingException {
		if (_analType == null) {
			throw new QueuingException("null analysis type");
		}
		if (_wrtyType == null) {
			throw new QueuingException("null warranty type");
		}
		if (_mode == null) {
			throw new QueuingException("null mode value");
		}
		// A data selection ID is required only in DSSPECIFIC mode, and even then not for the
		// automated EI type, whose name is compared case-insensitively.
		if (_dataSelectionId == null
				&& !_analType.getInternalRepresentation()
						.equalsIgnoreCase(EIType.AUTOMATED.getMetadataName())
				&& _mode.equals(AnalysisOptionsRetrievalMode.DSSPECIFIC)) {
			throw new QueuingException("null data selection ID");
		}
		insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
		insertInterTaskResult(WARRANTY_TYPE_PARAM_NAME,
				_wrtyType.getInternalRep());
		insertInterTaskResult(ANALYSIS_TYPE_PARAM_NAME,
				_analType.getInternalRepresentation());
		insertInterTaskResult(MODE_PARAM_NAME, _mode.getModeName());
		// A missing data source ID, as in DSSPECIFIC mode where the command drops it, is sent as
		// an empty string.
		String dataSourceIDToPassToSAS = _dataSourceId != null ? _dataSourceId
				.getInternalRep() : "";
		insertInterTaskResult(DATA_SOURCE_ID_PARAM_NAME,
				dataSourceIDToPassToSAS);
		String dsIDToPassToSAS;
		// ADMINDEFAULTS with no selection sends the dummy ID, while STANDARD with no selection and
		// stub mode off sends "".
		if (_dataSelectionId != null) {
			dsIDToPassToSAS = _dataSelectionId.getInternalRep();
		} else if (_mode.equals(AnalysisOptionsRetrievalMode.ADMINDEFAULTS)
				|| Configuration.isStubOutModeEnabled()) {
			dsIDToPassToSAS = DATA_FILTER_ID_PARAM__DUMMY_VALUE;
		} else {
			dsIDToPassToSAS = "";
		}
		insertInterTaskResult(DATA_FILTER_ID_PARAM_NAME, dsIDToPassToSAS);
	}

	/**
	 * A failure is logged, not thrown; because all removals share one try block, a failure skips
	 * the names after it.
	 */
	public void removeJustAfterTimeInterTaskResults() {
		try {
			removeInterTaskResult(MODULE_PARAM_NAME);
			removeInterTaskResult(WARRANTY_TYPE_PARAM_NAME);
			removeInterTaskResult(ANALYSIS_TYPE_PARAM_NAME);
			removeInterTaskResult(DATA_SOURCE_ID_PARAM_NAME);
			removeInterTaskResult(DATA_FILTER_ID_PARAM_NAME);
			removeInterTaskResult(MODE_PARAM_NAME);
		} catch (Exception e) {
			_logger.error("Failed to remove after-execution inter-task results: " + e.getLocalizedMessage());
		}
	}

	public AnalysisType getAnalType() {
		return _analType;
	}

	/**
	 * A String result is returned as is; for a list, index 1 takes the second value. A null
	 * result, an unexpected type or an out-of-range index all end as the generic
	 * IllegalStateException from the outer catch.
	 */
	public String getInputFieldViewXML() {
		String inputFieldXML = null;
		try {
			Object obj = getInterTaskResult("itcInputFieldViewXml");
			if (obj instanceof String) {
				inputFieldXML = (String) obj;
			} else if (obj instanceof NamedTaskResultList) {
				NamedTaskResultList namedResults = (NamedTaskResultList) obj;
				List<Object> values = namedResults.getValues();
				inputFieldXML = (String) values.get(_resultIdx);
			} else {
				throw new IllegalStateException(
						"Found unexpected inter-task result class: "
								+ obj.getClass().getName());
			}
			return inputFieldXML;
		} catch (Exception e) {
			throw new IllegalStateException(
					"Failed to retrieve input field XML in inter-task results");
		}
	}
}
