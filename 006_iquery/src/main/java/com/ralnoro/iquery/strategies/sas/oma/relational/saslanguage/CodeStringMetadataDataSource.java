package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalMetadataDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata data source of a query whose result is loaded into a LASR server from a table
 * registered in metadata (export usage LASR_OMA_TABLE). Besides the libraries of the query's own
 * tables, it allocates the library of the export's LASR source table, which the PROC LASR step
 * reads.
 */
public class CodeStringMetadataDataSource extends RelationalMetadataDataSource {

	private final DataSelectionProcessorAbstract _dataSelectionProcessor;

	/**
	 * Libname statements of the LASR source tables whose libraries are not preassigned.
	 */
	private final List<String> _lasrLibnameStatements = new ArrayList<String>();

	public CodeStringMetadataDataSource(DataSelectionProcessorAbstract dataSelectionProcessor) {
		super(dataSelectionProcessor);
		_dataSelectionProcessor = dataSelectionProcessor;
	}

	/**
	 * Loads the metadata of the query's tables, then the library of the LASR source table of each
	 * LASR_OMA_TABLE export of the query.
	 */
	@Override
	public void initializeData() throws MetadataException, GenerationException {
		super.initializeData();

		for (ExportRule rule : _dataSelectionProcessor.getDataSelection().getEffectiveRules(ExportRule.class)) {
			Export export = rule.getExport();
			DataSourceTable lasrTable = (export == null || export.getUsage() != ExportType.LASR_OMA_TABLE) ? null
				: export.getlasrDataSourceTable();
			if (lasrTable == null || lasrTable.getAccessPath() == null) {
				continue;
			}
			// Only the server's libraries can hold the LASR source table.
			if (!(lasrTable.getAccessPath().getSchema() instanceof SASLibrary)) {
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MetadataDataSource.initializeDataForModel.NonSAS.txt"));
			}
			SASLibrary library = (SASLibrary) lasrTable.getAccessPath().getSchema();
			if (!library.isPreassigned()) {
				String statement = library.getLibnameStatement();
				if (!_lasrLibnameStatements.contains(statement)) {
					_lasrLibnameStatements.add(statement);
				}
			}
		}
	}

	/**
	 * Returns the libname statements of the relational data source followed by those of the LASR
	 * source tables, without duplicates.
	 */
	@Override
	public List getLibraryAllocationStatements() throws GenerationException {
		List statements = new ArrayList(super.getLibraryAllocationStatements());
		for (String statement : _lasrLibnameStatements) {
			if (!statements.contains(statement)) {
				statements.add(statement);
			}
		}
		return statements;
	}
}
