package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.DefaultDataComparator;
import com.ralnoro.swing.models.SortableTableModelAdapter;
import com.ralnoro.util.GenericComparator;

import java.util.Locale;

import javax.swing.table.TableModel;

/**
 * A sortable table model for the reports list.
 */
public class ReportsSortableTableModelAdapter extends SortableTableModelAdapter {

	private static final long serialVersionUID = 1L;

	/**
     * Creates a sortable table model and assigns a locale aware comparator
     * to every column.
     *      
     * @param dataModel the table model to be sorted
     * @param locale locale of the user logged in            
     */
    public ReportsSortableTableModelAdapter(TableModel dataModel, Locale locale) {
        // The wrapped model must be in place first, because setColumnComparators reads the column
        // count and column names through it.
        super(dataModel);
        setColumnComparators(locale);
    }

    /**
     * Overrides the isColumnSortable method to provide sort capabilities on all columns except
     * for the view html and view pdf columns
     *
     * @param column the name of the column to check for the sort capability
     * 
     * @return true if the column is sortable; otherwise, false
     */
     public boolean isColumnSortable(String column) {
        boolean isSortable = true;
        if (column != null) {
			// Columns are matched by name against the configured values, not by index. A null
			// name, or any name that differs from both values, stays sortable.
			if (column.equals(Configuration.VIEW_PDF_COLUMN_NAME_KEY.getValue())) {
                isSortable = false;
            } else if (column.equals(Configuration.VIEW_HTML_COLUMN_NAME_KEY.getValue())) {
                isSortable = false;
            } 
        
        }
        return isSortable;
    }
    

    /**
     * Assigns a DefaultDataComparator to all the columns in the data model.
     *
     * @param locale locale of the user logged in            
     */
     private void setColumnComparators(Locale locale) {
		// A single comparator instance is shared by every column, so it must not keep per-column
		// state.
		GenericComparator comparator = new DefaultDataComparator(locale);
		int columnCount = getColumnCount();
        for(int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            setColumnComparator(getColumnName(columnIndex), comparator);
        }
    }

}
