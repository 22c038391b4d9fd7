package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.Page;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.PagedTableModel;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.Locale;

/**
 * A special Table Model used to get Rows for the EI (Early Indicator) application. The PDF and HTML view columns
 * take their values from the alert key column.
 */
public class EITableModel extends PagedTableModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Per instance, so each model keeps the name set by its own setColumnNames.
     */
    private String ALERT_KEY_COLUMN_NAME;

    /**
     * Assigned only for types other than NEWMODEL; for NEWMODEL it stays 0, and the view columns
     * read data column 0.
     */
    private int alertColumnIndex;

    public EITableModel(EIType eiType, TableProxy proxy, ColumnMappings columnDescription, Locale locale,
            int rowCount) throws WarrantyException
    {
        super(eiType, proxy, columnDescription, locale, rowCount);
    }

    /**
     * Set the name of the alert key column.
     * 
     * @param eiType
     */
    private void setColumnIndentifier(EIType eiType)
    {
        String columnName = Configuration.CONFIG_PARAM_EI_ALERT_KEY_COLUMN_NAME.getValue();
        if (eiType.equals(EIType.THRESHOLD))
        {
            columnName = Configuration.CONFIG_PARAM_EI_THRESHOLD_ALERT_KEY_COLUMN_NAME.getValue();
        }
        ALERT_KEY_COLUMN_NAME = columnName;
    }

    /**
     * Override default to provide the special column names.
     */
    @Override
    protected void setColumnNames(Object optionalColIndentifier, ColumnMappings columnDescription, Locale locale)
            throws WarrantyException
    {

        // Must run before the alert key lookup below, which reads the name it sets.
        setColumnIndentifier((EIType)optionalColIndentifier);
        setColumnIdentifiers(columnDescription.getColumnNames());
        this.columnDescription = columnDescription;

        // New-model tables skip the alert key lookup, so they need no such column.
        if (!EIType.NEWMODEL.equals((EIType)optionalColIndentifier))
        {
            // find the alert key column.
            TableColumnMetadata alertKey = tableMetadata.getColumnMetadata(ALERT_KEY_COLUMN_NAME);

            // Any other type without the alert key column fails with a localized error that names
            // the missing column.
            if (alertKey == null)
            {
                String[] arguments = { ALERT_KEY_COLUMN_NAME };
                throw new WarrantyException(WebUtil.getStringResource("EITableModel.AlertKey.Column.Name.Not.Found.fmt",
                    arguments, locale));
            }

            alertColumnIndex = alertKey.getColumnIndex();
        }
    }

    @Override
    protected void setColumnNames(ColumnMappings columnDescription, Locale locale) throws WarrantyException
    {
        // Intentionally empty; column names are set by the overload taking the EI type.
    }

    @Override
    public Object getValueAt(int rowNumber, int columnIdx)
    {
        Object result = null;

        try
        {
            // The absolute row number is split into a page and a row within it. Only that page is
            // fetched.
            int pageSize = tableMetadata.getPagination().getRowsPerPage();
            int pageNumber = getPageNumber(rowNumber, pageSize);
            Page page = this.getPage(pageNumber);
            int relativeRowIndex = this.getRelativeRowIndex(rowNumber, pageSize);
            int rowsInPage = page.getNumRows();

            // An empty page leaves the value null.
            if (rowsInPage > 0 && relativeRowIndex <= rowsInPage)
            {
                // The PDF and HTML view columns show the row's alert key value instead of a mapped
                // data column.
                if (this.isCustomColumn(columnIdx))
                {
                    result = page.getValueAt(relativeRowIndex, alertColumnIndex);
                }
                else
                {
                    // Other display columns are translated to their data column position through
                    // the column mappings.
                    int dataColumnIndex = columnDescription.getDataColumnIndex(columnIdx);
                    result = page.getValueAt(relativeRowIndex, dataColumnIndex);

                } // end else
            } // end if
        } // end try
        catch (Exception e)
        {
          e.printStackTrace();
          throw new RuntimeException(e);
        }

        return result;
    }

    protected boolean isCustomColumn(int columnIdx)
    {
        boolean result = false;

        // View columns are recognized by display name, ignoring case.
        if (this.getColumnName(columnIdx).equalsIgnoreCase(Configuration.VIEW_PDF_COLUMN_NAME_KEY.getValue())
                || this.getColumnName(columnIdx).equalsIgnoreCase(Configuration.VIEW_HTML_COLUMN_NAME_KEY.getValue()))
        {
            result = true;
        } // end if

        return result;
    }
}
