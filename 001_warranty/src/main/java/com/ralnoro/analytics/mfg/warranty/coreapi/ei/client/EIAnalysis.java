package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.util.Date;

/**
 * An emerging issues analysis definition: an analysis with the id of its current analysis
 * record, its validation state and its emerging issues status, and the description, owner and
 * last run date of its EI workspace record.
 */
public class EIAnalysis extends Analysis {
	private static final long serialVersionUID = 16448L;

	private ID _currentAnalysisTableId;
	private boolean _validated;
	private EIStatus _eiStatus;
	private String _description;
	private UserIdentity _owner;
	private Date _runDate;

	public ID getCurrentAnalysisTableId() {
		return _currentAnalysisTableId;
	}

	public void setCurrentAnalysisTableId(ID id) {
		_currentAnalysisTableId = id;
	}

	public void setValidated(boolean validated) {
		_validated = validated;
	}

	public void setEIStatus(EIStatus status) {
		_eiStatus = status;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public UserIdentity getOwner() {
		return _owner;
	}

	public void setOwner(UserIdentity owner) {
		_owner = owner;
	}

	public void setRunDate(Date runDate) {
		_runDate = runDate;
	}
}
