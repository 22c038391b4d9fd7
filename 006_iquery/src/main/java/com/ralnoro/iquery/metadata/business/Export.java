/*
 * Describes an export of a model's data selection to one of the ExportType destinations, which
 * getUsage reports. Option methods return Export, so calls can be chained to set LASR host, port,
 * nodes and signer, metadata server settings, librefs, paths and table names. Generator methods
 * build statement text for CSV, JSON, LASR loads, PROC METALIB and UDF output. The generate and
 * run methods produce or execute the export, and getExportMetadata and getUploadMetadata expose
 * what the selection uses.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;

/**
 * An export of a model.
 */
public interface Export
{
    /**
     * Each of these statement generators takes the input table name, builds its text into a
     * StringBuffer and may fail with DataRetrievalException.
     */
    StringBuffer generateExportStatementForCSV(String inputTable) throws DataRetrievalException;

    StringBuffer generateJSONStatement(String inputTable) throws DataRetrievalException;

    StringBuffer generateLasrStatement(String inputTable) throws DataRetrievalException;

    StringBuffer generateProcMetalib(String inputTable) throws DataRetrievalException;

    ExportSelectionMetadata getExportMetadata() throws MetadataException;

    String getResultSetTableName();

    /** @return the data source table whose library is loaded to the in-memory server (LASR), or null. */
    DataSourceTable getlasrDataSourceTable();

    ExportUploadMetadata getUploadMetadata() throws MetadataException;

    ExportType getUsage();

    boolean isMetalibInEffect();

    boolean isViewOnly();

    /**
     * Unlike the other JSON options, this one takes both the option text and the export table
     * name.
     */
    Export JSONExportOptions(String JSONExportOptions,
			String JSONExportTablename);

    Export JSONOptions(String JSONOptions);

    Export JSONout(String JSONout);

    Export SASLibrary(SASLibrary library);

    Export engine(String engine);

    ExportProperties[] getExportProperties();

    boolean isAllDetail();

    boolean isCreateTableRequiredForExport();

    boolean isDetailWithFilters();

    boolean isTableOnly();

    Export lasrAdd();

    Export lasrCreate();

    Export lasrCreate(String createFile);

    /**
     * lasrData takes the data either as a name or as a Table object, and both forms may fail
     * during generation or data retrieval.
     */
    Export lasrData(String data) throws GenerationException, DataRetrievalException;

    Export lasrData(Table table) throws GenerationException, DataRetrievalException;

    Export lasrHost(String host);

    Export lasrInstall(String install);

    Export lasrNodes(int nodes);

    Export lasrNthreads(int nthreads);

    Export lasrPath(String path);

    Export lasrPort(int port);

    Export lasrSigner(String signer);

    Export libref(String libref);

    Export metaLibref(String metaLibref);

    Export metaPort(String metaPort);

    Export metaPswd(String metaPswd);

    Export metaRepname(String metaRepname);

    Export metaServer(String metaServer);

    Export metaUser(String metaUser);

    Export options(String options);

    Export outfile(String outfile);

    Export path(String path);

    Export server(SASWorkspaceServer server);

    /**
     * The result set table name has a void setter, so it cannot be chained like the option
     * methods.
     */
    void setResultSetTableName(String resultSetTableName);

    Export tableName(String tableName);

    CreateTableDataSelection createTableDataSelection(DataSelection selection, AbstractStrategy strategy) throws MetadataException;

    StringBuffer generateLasrStatement() throws DataRetrievalException;

    /**
     * This check can fail with MetadataException and sits beside the column and table limit
     * accessors below.
     */
    boolean isTooManyTablesOrColumns() throws MetadataException;

    int getColumnLimit();

    void setColumnLimit(int columnLimit);

    int getTableLimit();

    void setTableLimit(int tableLimit);

    /**
     * generate returns a String, with or without a table name, and may fail during execution,
     * intelligent query or metadata work.
     */
    String generate(String tableName) throws ExecutionException, IntelligentQueryException, MetadataException;

    String generate() throws ExecutionException, IntelligentQueryException, MetadataException;

    /**
     * run either returns nothing or, given a QueryConnector, returns a ResultSetInterface, and the
     * two forms declare different exceptions.
     */
    void run() throws DataRetrievalException, ExecutionException, MetadataException;

    ResultSetInterface run(QueryConnector queryConnector) throws DataRetrievalException, MetadataException;

    SASLibrary getSASLibrary();

    /**
     * The format library, UDF output table and column or table inclusion settings each pair a
     * chaining setter with a plain getter.
     */
    Export lasrFormatLibref(String lasrFormatLib);

    boolean getOnlyReferencedUDFs();

    Export onlyReferencedUDFs(boolean onlyReferencedUDFs);

    String getLasrFormatLibref();

    Export lasrFormatLibnameStmt(String lasrFormatLibnameStmt);

    String getLasrFormatLibnameStmt();

    Export udfOutputTableName(String udfTableName);

    String getUdfOutputTableName();

    Export udfOutputTableLibref(String udfTableLibref);

    String getUdfOutputTableLibref();

    String generateUdfStatement() throws DataRetrievalException;

    boolean getIncludeAllColumns();

    Export includeAllColumns(boolean include);

    boolean getIgnoreReachThruTable();

    Export ignoreReachThruTable(boolean ignore);
}
