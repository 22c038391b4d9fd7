package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Table;

/**
 * An export of a model.
 */
public interface Export
{
    StringBuffer generateExportStatementForCSV(String inputTable) throws DataRetrievalException;

    StringBuffer generateJSONStatement(String inputTable) throws DataRetrievalException;

    StringBuffer generateLasrStatement(String inputTable) throws DataRetrievalException;

    StringBuffer generateProcMetalib(String inputTable) throws DataRetrievalException;

    ExportSelectionMetadata getExportMetadata() throws MetadataException;

    String getResultSetTableName();

    ExportUploadMetadata getUploadMetadata() throws MetadataException;

    ExportType getUsage();

    boolean isMetalibInEffect();

    boolean isViewOnly();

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

    void setResultSetTableName(String resultSetTableName);

    Export tableName(String tableName);
}
