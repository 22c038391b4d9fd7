/*
 * A serializable bean that holds one analysis: its identity, type, data filter, options, run
 * status, error and result, plus its auto-update settings. Most fields can be null until they are
 * set. The exceptions are the option list, which is never null, the two access flags, which start
 * as true, and the numbers, which start at zero.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An analysis: its type and options (input fields) run on a data filter, with run status, error
 * and result, and how it follows data refreshes.
 */
public class Analysis implements Serializable {
	/**
	 * Fixed version of the serialized form. Adding, removing or changing fields alters what older
	 * serialized copies contain.
	 */
	private static final long serialVersionUID = 16448L;

	private ID _analysisId;
	private String _name;
	private AnalysisType _analysisType;
	private WarrantyType _warrantyType;
	private ID _dataFilterId;
	/**
	 * Starts as an empty list, and setInputFields turns null into a new empty list, so
	 * getInputFields never returns null.
	 */
	private List _inputFields = new ArrayList();
	private AnalysisStatus _status;
	private ErrorCode _error;
	private AnalysisResult _result;
	private AnalysisExecutionType _executionType;
	private AnalysisBatchType _batchType;
	private AutoUpdateType _autoUpdateType;
	/**
	 * Starts at 0. This class only stores the value; other code decides when it changes.
	 */
	private int _autoUpdateCounter;
	private ID _previousInstanceId;
	private Date _createdDate;
	private Date _modifiedDate;
	private Locale _locale;
	/**
	 * Starts at 0.0 until a size is set.
	 */
	private double _size;
	/**
	 * Starts as true. denyAccess is the only way to change it, and nothing in this class sets it
	 * back to true.
	 */
	private boolean _accessible = true;
	/**
	 * Starts as true, unlike _accessible, it can be set either way.
	 */
	private boolean _dataSelectionAccessible = true;

	public ID getAnalysisId() {
		return _analysisId;
	}

	public void setAnalysisId(ID id) {
		_analysisId = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public AnalysisType getAnalysisType() {
		return _analysisType;
	}

	public void setAnalysisType(AnalysisType t) {
		_analysisType = t;
	}

	public WarrantyType getWarrantyType() {
		return _warrantyType;
	}

	public void setWarrantyType(WarrantyType t) {
		_warrantyType = t;
	}

	public ID getDataFilterId() {
		return _dataFilterId;
	}

	public void setDataFilterId(ID id) {
		_dataFilterId = id;
	}

	/** The analysis options (InputField), never null. */
	public List getInputFields() {
		// The list itself is returned, not a copy, so changes made by callers change this
		// analysis.
		return _inputFields;
	}

	public void setInputFields(List fields) {
		// A non-null list is stored as given, not copied. For example, setInputFields(null) leaves
		// an empty list, never null.
		_inputFields = fields == null ? new ArrayList() : fields;
	}

	public AnalysisStatus getStatus() {
		return _status;
	}

	public void setStatus(AnalysisStatus status) {
		_status = status;
	}

	public ErrorCode getError() {
		return _error;
	}

	public void setError(ErrorCode error) {
		_error = error;
	}

	public AnalysisResult getResult() {
		return _result;
	}

	public void setResult(AnalysisResult result) {
		_result = result;
	}

	public AnalysisExecutionType getExecutionType() {
		return _executionType;
	}

	public void setExecutionType(AnalysisExecutionType t) {
		_executionType = t;
	}

	public AnalysisBatchType getBatchType() {
		return _batchType;
	}

	public void setBatchType(AnalysisBatchType t) {
		_batchType = t;
	}

	public AutoUpdateType getAutoUpdateType() {
		return _autoUpdateType;
	}

	public void setAutoUpdateType(AutoUpdateType t) {
		_autoUpdateType = t;
	}

	public int getAutoUpdateCounter() {
		return _autoUpdateCounter;
	}

	public void setAutoUpdateCounter(int n) {
		_autoUpdateCounter = n;
	}

	/** The analysis this one replaced on an automatic update, or null. */
	public ID getPreviousInstanceId() {
		return _previousInstanceId;
	}

	public void setPreviousInstanceId(ID id) {
		_previousInstanceId = id;
	}

	public Date getCreatedDate() {
		return _createdDate;
	}

	public void setCreatedDate(Date d) {
		_createdDate = d;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}

	public void setModifiedDate(Date d) {
		_modifiedDate = d;
	}

	/** The locale the results are produced in. */
	public Locale getLocale() {
		return _locale;
	}

	public void setLocale(Locale locale) {
		_locale = locale;
	}

	/** The size of the stored results. */
	public double getSize() {
		return _size;
	}

	public void setSize(double size) {
		_size = size;
	}

	public boolean isAccessible() {
		return _accessible;
	}

	/** Marks the analysis as not accessible to the user. */
	public void denyAccess() {
		// Nothing in this class can set this back to true, so the denial is permanent for this
		// instance.
		_accessible = false;
	}

	public boolean isDataSelectionAccessible() {
		return _dataSelectionAccessible;
	}

	public void setDataSelectionAccessible(boolean b) {
		_dataSelectionAccessible = b;
	}

	public String toString() {
		// Only the ID and the name are shown. For example, an analysis with ID 42 and name
		// "Claims" gives "Analysis[42, Claims]", given how the ID prints itself.
		return "Analysis[" + _analysisId + ", " + _name + "]";
	}
}
