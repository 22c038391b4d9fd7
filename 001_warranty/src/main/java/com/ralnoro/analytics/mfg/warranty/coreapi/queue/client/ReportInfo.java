/*
 * Describes one auto-updated report instance as a serializable value, the kind of entry the queue
 * proxy's report listings return; every field is set by the constructor.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.queue.client;

import java.io.Serializable;
import java.util.Date;

/**
 * One auto-updated report instance: its id, status, analysis type, data selection, update
 * counter, previous instance, name, author and run date.
 */
public class ReportInfo implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _analysisId;
	private String _status;
	private String _analysisType;
	private String _dataSelectionId;
	/**
	 * The instance's update counter, kept as a plain int with no range check.
	 */
	private int _counter;
	private String _previousInstanceId;
	private String _name;
	private String _author;
	private Date _runDate;

	/**
	 * Takes the nine values in field order; strings and the Date are kept as given, so a caller
	 * changing the Date later changes this instance too.
	 */
	public ReportInfo(String analysisId, String status, String analysisType, String dataSelectionId, int counter,
			String previousInstanceId, String name, String author, Date runDate) {
		_analysisId = analysisId;
		_status = status;
		_analysisType = analysisType;
		_dataSelectionId = dataSelectionId;
		_counter = counter;
		_previousInstanceId = previousInstanceId;
		_name = name;
		_author = author;
		_runDate = runDate;
	}

	public String getAnalysisId() {
		return _analysisId;
	}

	public String getStatus() {
		return _status;
	}

	public String getAnalysisType() {
		return _analysisType;
	}

	public String getDataSelectionId() {
		return _dataSelectionId;
	}

	public int getCounter() {
		return _counter;
	}

	public String getName() {
		return _name;
	}

	public String getAuthor() {
		return _author;
	}

	public Date getRunDate() {
		return _runDate;
	}
}
