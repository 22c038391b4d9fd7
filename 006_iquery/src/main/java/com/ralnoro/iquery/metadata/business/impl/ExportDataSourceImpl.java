package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExportDataSource;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportObjectFactoryInterface;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;

/**
 * The export object of a data source. For a table it gives the server's library and names the
 * export code reads the table with; a cube has no table of its own on the server.
 */
class ExportDataSourceImpl extends ExportObjectAbstract<DataSource, ExportDataSource> implements ExportDataSource {

    ExportDataSourceImpl(DataSource objectToExport, String uniqueExportName,
            ExportObjectFactoryInterface<DataSource, ExportDataSource> factory, ExportGeneralMetadata exportMetadata)
            throws MetadataException {
        super(objectToExport, uniqueExportName, factory, exportMetadata);
    }

    @Override
    public String getLabel() {
        return getUnderlyingObject().getLabel();
    }

    /**
     * @return whether the column is a column of this data source
     */
    @Override
    public boolean containsColumn(QualifiedColumn column) throws MetadataException {
        return column != null && column.getDataSource() == getUnderlyingObject();
    }

    /**
     * @return the LIBNAME statement of the table's library (with its options: also for a
     *         pre-assigned library), or <code>null</code> for a data source that is not a table in a
     *         library of the server
     */
    @Override
    public String getSASLibnameStatement(boolean withOptions) throws MetadataException {
        SASLibrary library = getSASLibrary();
        if (library == null) {
            return null;
        }
        return withOptions ? library.getLibnameStatement(true) : library.getLibnameStatement();
    }

    /**
     * @return libref.table of the table, e.g. SALES.ORDERS
     */
    @Override
    public String getSASTableNameFullyQualified() throws MetadataException {
        SASLibrary library = getSASLibrary();
        String tableName = getSASTableNameShort();
        return library == null ? tableName : GenerationUtil.generateFullyQualifiedIdentifier(library.getLibref(), tableName);
    }

    /**
     * @return the server's name of the table, or <code>null</code> for a data source that is not a table
     */
    @Override
    public String getSASTableNameShort() throws MetadataException {
        DataSource dataSource = getUnderlyingObject();
        return dataSource instanceof DataSourceTable ? ((DataSourceTable) dataSource).getSasName() : null;
    }

    private SASLibrary getSASLibrary() {
        DataSource dataSource = getUnderlyingObject();
        if (dataSource instanceof DataSourceTable && ((DataSourceTable) dataSource).getAccessPath() != null) {
            Schema schema = ((DataSourceTable) dataSource).getAccessPath().getSchema();
            if (schema instanceof SASLibrary) {
                return (SASLibrary) schema;
            }
        }
        return null;
    }
}
