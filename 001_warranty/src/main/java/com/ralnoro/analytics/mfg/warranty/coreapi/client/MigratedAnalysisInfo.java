package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;
import java.util.Properties;

/**
 * One analysis result to migrate: its filter subset, locale, type and owner, the processed and
 * error flags, the stored process parameters read from its S_ columns, and the job that runs it.
 */
public class MigratedAnalysisInfo implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _filterSubsetId;
	private String _locale;
	private String _analysisType;
	private String _owningUserUniqueName;
	private boolean _processed;
	private boolean _error;
	private Properties _columnProperties = new Properties();
	private String _jobId;
	private MigratedAnalysisInfo _locomotiveAnalysisSpec;

	public MigratedAnalysisInfo(String filterSubsetId, String locale, String analysisType,
			String owningUserUniqueName, boolean processed, boolean error) {
		_filterSubsetId = filterSubsetId;
		_locale = locale;
		_analysisType = analysisType;
		_owningUserUniqueName = owningUserUniqueName;
		_processed = processed;
		_error = error;
	}

	public String getFilterSubsetId() {
		return _filterSubsetId;
	}

	public String getLocale() {
		return _locale;
	}

	public String getAnalysisType() {
		return _analysisType;
	}

	public String getOwningUserUniqueName() {
		return _owningUserUniqueName;
	}

	public boolean isProcessed() {
		return _processed;
	}

	public boolean isError() {
		return _error;
	}

	/**
	 * A null value is not stored, so it reads back as null.
	 */
	public void addColumnValue(String columnName, String value) {
		if (value != null) {
			_columnProperties.setProperty(columnName, value);
		}
	}

	public String getColumnValue(String columnName) {
		return _columnProperties.getProperty(columnName);
	}

	public Properties getColumnProperties() {
		return _columnProperties;
	}

	public String getJobId() {
		return _jobId;
	}

	public void setJobId(String jobId) {
		_jobId = jobId;
	}

	/**
	 * The first analysis of the same filter subset, whose job this one waits for; null when this
	 * is that first one.
	 */
	public MigratedAnalysisInfo getLocomotiveAnalysisSpec() {
		return _locomotiveAnalysisSpec;
	}

	public void setLocomotiveAnalysisSpec(MigratedAnalysisInfo spec) {
		_locomotiveAnalysisSpec = spec;
	}
}
