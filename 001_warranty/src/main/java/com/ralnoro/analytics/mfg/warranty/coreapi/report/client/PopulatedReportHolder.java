/*
 * Bundles a report with the input-field holder of its analysis options and the DataFilter
 * components of its data filter, all three fixed at construction.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.report.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;

import java.io.Serializable;
import java.util.Collection;

/**
 * A report with the options of its analysis and the components (DataFilter) of its data filter.
 */
public class PopulatedReportHolder implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final Report _report;
	private final InputFieldHolder _optionsHolder;
	/**
	 * A raw collection kept as given, not copied; its elements are DataFilter objects.
	 */
	private final Collection _dataFilterComponents;

	/**
	 * No argument is checked, so any of the three may be null.
	 */
	public PopulatedReportHolder(Report report, InputFieldHolder optionsHolder, Collection dataFilterComponents) {
		_report = report;
		_optionsHolder = optionsHolder;
		_dataFilterComponents = dataFilterComponents;
	}

	public Report getReport() {
		return _report;
	}

	public Collection getDataFilterComponents() {
		return _dataFilterComponents;
	}
}
