package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.PagedTableModel;

import java.util.Locale;

import javax.swing.table.TableModel;

/**
 * TableModel that is capable of sorting column data in pre determined format.
 */
public class EISortableTabelModel extends DefaultSortableTabelModel
{
    /**
     * Passed on to EITableModel, which uses it to choose the alert key column.
     */
    private EIType type;

    /**
     * Creates a sortable table model based on an existing TableModel.
     * 
     * @param delegateTableModel
     *        the table model that is to be made sortable.
     */
    public EISortableTabelModel(EIType type, TableProxy tableProxy, TableModel delegateTableModel,
            ColumnMappings columnDescription, Locale locale) throws WarrantyException
    {
        super(tableProxy, delegateTableModel, columnDescription, locale);
        this.type = type;
    }

    /**
     * @return false for the PDF and HTML view columns, true otherwise
     */
    @Override
    public boolean isColumnSortable(String colunName)
    {
        // A null column name counts as sortable.
        boolean isSortable = true;

        if (colunName != null)
        {
            // The view columns show the alert key value rather than their own data, so they are
            // excluded from sorting. The match here is case-sensitive, while EITableModel matches
            // these names ignoring case.
            if (colunName.equals(Configuration.VIEW_PDF_COLUMN_NAME_KEY.getValue()))
            {
                isSortable = false;
            } // end if
            else if (colunName.equals(Configuration.VIEW_HTML_COLUMN_NAME_KEY.getValue()))
            {
                isSortable = false;
            }
        }

        return isSortable;
    }

    /**
     * Create the PagedTableModel
     */
    @Override
    protected void setModel() throws WarrantyException
    {
        // The current row count is handed to the paged model so it keeps the same total.
        PagedTableModel newOne = new EITableModel(this.type, this.tableProxy, this.columnMappings, locale,
                getRowCount());
        setModel(newOne);
    }
}
