package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;

import java.util.Date;

import javax.swing.table.DefaultTableModel;

/**
 * Class used to create a ReportRowData object that contains all the data
 * associated with a selected row.
 */
public class ReportRowData {

    /**
     * Report data
     */
    private String reportName;
    /**
     * The fields are copied from fixed columns of the table model: 2 name, 3 ID, 4 description, 5
     * categories, 6 data selection, 7 analysis type, 8 created date, 9 created by, 10 auto update,
     * 11 data selection status and 12 published. Columns 0 and 1 are never read. If the table
     * layout changes, these indexes must change with it.
     */
    private ID reportId;
    private String reportDesc;
    private String reportCategories;
    private String dataSelectionName;
    private AnalysisType analysisType;
    private Date createdDate;
    private String createdBy;
    private String autoUpdate;
    private String dataSelectionStatus;
    private String published;
    /**
     * Stays false unless column 3 of the given row holds an ID whose string form equals the
     * selected report id. While it is false, every other field stays null.
     */
    private boolean isValid = false;

    /**
     * Constructor for the ReportRowData object
     *
     * @param rowNumber number of the selected row
     * @param selectedReportId id of the selected report
     * @param reportsList list containing the selected report
     */
    public ReportRowData(int rowNumber, String selectedReportId, DefaultTableModel reportsList) {
        // test if the indicated rowNumber contains data for the selectedReportId 
        setIsValid(rowNumber, selectedReportId, reportsList);
        // The row is read only after its ID has been checked. If rowNumber points at a different
        // report, the object stays empty instead of carrying that report's data.
        if (isValid) {
            init(rowNumber, reportsList);
        }
    }

    /*
     * Sets isValid to true if the indicated rowNumber contains data for the
     * selectedReportId; otherwise, leaves isValid false
     * 
     * @param int rowNumber the selected row
     * @param String selectedReportId the id of the selected report
     * @param DefaultTableModel reportsList the list containing the selected report
     */
    private void setIsValid(int rowNumber, String selectedReportId, DefaultTableModel reportsList) {
        // A null model leaves isValid false and gives an empty object instead of an exception. A
        // row index outside the model is not guarded, so DefaultTableModel's out-of-range
        // exception propagates.
        if (reportsList != null) {
            // Column 3 must hold an ID or null, otherwise the cast throws ClassCastException. A
            // null selectedReportId never matches, because equals(null) is false.
            ID reportId = (ID) reportsList.getValueAt(rowNumber, 3);
            if (reportId != null && reportId.toString().equals(selectedReportId)) {
                isValid = true;
            }
        }
    }

	/*
     * Initializes the ReportRowData object variables
     *
     * @param int rowNumber the number of the selected row 
     * @param reportsList list containing the selected report
     */
    private void init(int rowNumber, DefaultTableModel reportsList) {
        // The order of these calls does not matter because each one reads its own column. Every
        // cast throws ClassCastException if a column holds a different type than expected.
        setReportName(rowNumber, reportsList);
        setReportId(rowNumber, reportsList);
        setReportDesc(rowNumber, reportsList);
        setReportCategories(rowNumber, reportsList);
        setDataSelectionName(rowNumber, reportsList);
        setAnalysisType(rowNumber, reportsList);
        setCreatedDate(rowNumber, reportsList);
        setCreatedBy(rowNumber, reportsList);
        setAutoUpdate(rowNumber, reportsList);
        setDataSelectionStatus(rowNumber, reportsList);
        setPublished(rowNumber, reportsList);
    }

    /**
     * Assigns the value of the report name column in the table
     * model to reportName
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setReportName(int rowNumber, DefaultTableModel reportsList) {
        reportName = (String) reportsList.getValueAt(rowNumber, 2);
    }

    /**
     * Assigns the value of the report id column in the table model
     * to reportId
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setReportId(int rowNumber, DefaultTableModel reportsList) {
        // This reads the same column that setIsValid checked, so reportId is never null when
        // isValid is true.
        reportId = (ID) reportsList.getValueAt(rowNumber, 3);
    }

    /**
     * Assigns the value of the report description column in the table
     * model to reportDesc
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setReportDesc(int rowNumber, DefaultTableModel reportsList) {
        reportDesc = (String) reportsList.getValueAt(rowNumber, 4);
    }

    /**
     * Assigns the value of the report categories column in the
     * table model to reportCategories
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setReportCategories(int rowNumber, DefaultTableModel reportsList) {
        reportCategories = (String) reportsList.getValueAt(rowNumber, 5);
    }

    /**
     * Assigns the value of the data selection column in the
     * table model to dataSelectionName
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setDataSelectionName(int rowNumber, DefaultTableModel reportsList) {
        dataSelectionName = (String) reportsList.getValueAt(rowNumber, 6);
    }

    /**
     * Assigns the value of the report type column in the table
     * model to analysisType
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setAnalysisType(int rowNumber, DefaultTableModel reportsList) {
        analysisType = (AnalysisType) reportsList.getValueAt(rowNumber, 7);
    }

    /**
     * Assigns the value of the creation date column in the
     * table model to createdDate
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setCreatedDate(int rowNumber, DefaultTableModel reportsList) {
        // Column 8 must hold a java.util.Date object, not a formatted date string.
        createdDate = (Date) reportsList.getValueAt(rowNumber, 8);
    }

    /**
     * Assigns the value of the created by column in the
     * table model to createdBy
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setCreatedBy(int rowNumber, DefaultTableModel reportsList) {
        createdBy = (String) reportsList.getValueAt(rowNumber, 9);
    }

    /**
     * Assigns the value of the auto update column in the
     * table model to autoUpdate
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setAutoUpdate(int rowNumber, DefaultTableModel reportsList) {
        autoUpdate = (String) reportsList.getValueAt(rowNumber, 10);
    }

    /**
     * Assigns the value of the data selection status column
     * in the table model to dataSelectionStatus
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setDataSelectionStatus(int rowNumber, DefaultTableModel reportsList) {
        dataSelectionStatus = (String) reportsList.getValueAt(rowNumber, 11);
    }

    /**
     * Assigns the value of the published column in the table
     * model to published
     *
     * @param rowNumber number of the selected row
     * @param reportsList list containing the selected report
     */
    private void setPublished(int rowNumber, DefaultTableModel reportsList) {
        published = (String) reportsList.getValueAt(rowNumber, 12);
    }

    /**
     * Returns the report name
     *
     * @return reportName the name of the report
     */
    public String getReportName() {
        return reportName;
    }

    /**
     * Returns the report ID
     *
     * @return ID the id of the report
     */
    public ID getReportId() {
        return reportId;
    }

    /**
     * Returns the report description
     *
     * @return reportDesc the description of the report
     */
    public String getReportDesc() {
        return reportDesc;
    }

    /**
     * Returns the categories the selected report belongs to
     *
     * @return reportCategories the categories associated with the report
     */
    public String getReportCategories() {
        return reportCategories;
    }

    /**
     * Returns the data selection name associated with the selected report
     *
     * @return dataSelectionName name of the data selection associated with the
     * report
     */
    public String getDataSelectionName() {
        return dataSelectionName;
    }

    /**
     * Returns analysis type of the selected report
     *
     * @return analysisType type of the selected report
     */
    public AnalysisType getAnalysisType() {
        return analysisType;
    }

    /**
     * Returns the selected report creation date
     *
     * @return createdDate creation date of the report
     */
    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * Returns the author of the selected report
     *
     * @return createdBy owner of the report
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Returns the autoUpdate status of the selected report
     *
     * @return autoUpdate autoUpdate status of the report
     */
    public String getAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Returns the data selection status of the selected report
     *
     * @return dataSelectionStatus status of the report
     */
    public String getDataSelectionStatus() {
        return dataSelectionStatus;
    }

    /**
     * Tests if the ReportRowData object has a value
     *
     * @return isValid true the ReportRowData object contains valid data; false
     * otherwise
     */
    public boolean isValid() {
        // Callers should test this before using the getters, because every getter returns null
        // when it is false.
        return isValid;
    }

    /**
     * Returns the publish status of the selected report
     *
     * @return published publish status of the report
     */
    public String getPublished() {
        return published;
    }
}
