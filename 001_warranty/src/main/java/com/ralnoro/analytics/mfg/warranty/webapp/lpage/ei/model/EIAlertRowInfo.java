package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * What is shown about one emerging issues alert: its category, run group, run date, status and
 * alert count, and the labels and values of the columns of its row in the alerts table.
 */
public class EIAlertRowInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String alertCategoryName;
	private final boolean threshold;
	private final String runGroupLabel;
	private final Date runDate;
	private final String status;
	private final int noOfAlerts;
	private final List columnLabels = new ArrayList();
	private final List columnValues = new ArrayList();

	public EIAlertRowInfo(String alertCategoryName, boolean threshold, String runGroupLabel, Date runDate,
			String status, int noOfAlerts) {
		this.alertCategoryName = alertCategoryName;
		this.threshold = threshold;
		this.runGroupLabel = runGroupLabel;
		this.runDate = runDate;
		this.status = status;
		this.noOfAlerts = noOfAlerts;
	}

	/**
	 * Takes the column names and the values of the given row of the table model; a row the model
	 * does not have leaves the alert without columns.
	 */
	public void addColumnInfoForRow(TableModel model, int rowIndex) {
		columnLabels.clear();
		columnValues.clear();
		if (model == null || rowIndex < 0 || rowIndex >= model.getRowCount()) {
			return;
		}
		for (int col = 0; col < model.getColumnCount(); col++) {
			columnLabels.add(model.getColumnName(col));
			Object value = model.getValueAt(rowIndex, col);
			columnValues.add(value == null ? "" : value);
		}
	}

	public int getColumnCount() {
		return columnLabels.size();
	}

	public String getColumLabel(int index) {
		return (String) columnLabels.get(index);
	}

	/**
	 * @return the value of the column; an empty string for a missing value
	 */
	public Object getColumnValue(int index) {
		return columnValues.get(index);
	}

	public String getAlertCategoryName() {
		return alertCategoryName;
	}

	public boolean isThreshold() {
		return threshold;
	}

	public String getRunGroupLabel() {
		return runGroupLabel;
	}

	public Date getRunDate() {
		return runDate;
	}

	public String getStatus() {
		return status;
	}

	public int getNoOfAlerts() {
		return noOfAlerts;
	}
}
