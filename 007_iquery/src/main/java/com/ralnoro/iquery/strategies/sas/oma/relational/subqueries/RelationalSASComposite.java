package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class creates the necessary queries in order to convert the InternalOMA query in
 * a query compatible with the DBMS syntax for relational sources. The main query is the 
 * last item in the SQL tree and the temp tables necessary to the subqueries are first
 * items in the SQL tree.
 * 
 */
public class RelationalSASComposite extends SPDSCompositeAbstract {
	
	/**
	 * Empty by default, so writeSQL adds nothing around PROC SQL unless this is a create-table
	 * selection.
	 */
	private String _preprocessingStatement="";
	private String _postprocessingStatement="";
	
	public RelationalSASComposite(DataSelectionProcessorAbstract dspa) {
		super(dspa);
	}
	
	/**
	 * Process the data selections from main data selection and the child data
	 * selections into temp tables and drop statements in the SQL tree.
	 */
	public void prepareSQL() throws GenerationException {
		DataSelection mainDataSelection = getDataSelectionProcessor().getDataSelection();
		Collection sds = getDataSelectionProcessor().getMultipleDataSelections();
		
		// Child temp tables are added to the composite list first, so the main query comes after
		// the tables it reads from.
		createChildQueries(sds);
		if (_dataSelection instanceof CreateTableDataSelection) {
			RelationalSchema relationalSchema = ((CreateTableDataSelection) _dataSelection).getRelationalSchemaForCreation();
			if(relationalSchema instanceof SASLibrary) {
			    CreateTablePreProcessingStatement preStatement = new CreateTablePreProcessingStatement();
			    preStatement.setDataSelection(_dataSelection);
			    // The pre-processing SQL is produced here, before the libref lookup, which can
			    // still fail.
			    preStatement.prepareSQL();
			    _preprocessingStatement = preStatement.writeSQL();
			    
			    SASLibrary schema = (SASLibrary) relationalSchema;
			    String libref = null;
				try {
					libref = schema.getLibref();
				} catch (MetadataException e) {
					throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("RelationalSASComposite.prepareSQL.MetadataException.txt"));
				}
				// The output table name is the libref plus the table name, for example libref WORK
				// and name SALES give "WORK.SALES".
				_outputTableName = libref + "." + ((CreateTableDataSelection) _dataSelection).getName();
				createTableCreateStatement(_dataSelection);
			} else {
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource("RelationalSASComposite.prepareSQL.NonSAS.txt"));
			}
			
			// The main query follows the create statement. Its post-processing SQL is captured
			// afterwards.
			createTempTableQuery(mainDataSelection);
		    CreateTablePostProcessingStatement postStatement = new CreateTablePostProcessingStatement();
		    postStatement.setDataSelection(_dataSelection);
		    postStatement.prepareSQL();
		    _postprocessingStatement = postStatement.writeSQL();
		} else {
			// Not a create-table selection: the main selection gets an ordinary table statement,
			// then its query.
			createTableStatement(mainDataSelection);
			createTempTableQuery(mainDataSelection);
		}
	}
	
	/**
	 * Creates table statements and temp table queries for the child data selections that are
	 * temp tables and inserts them in the SQL tree.
	 * @param dataSelections a Collection of data selections.
	 * @throws com.ralnoro.iquery.generation2.GenerationException
	 */
	private void createChildQueries(final Collection dataSelections) throws GenerationException {
		Iterator iterator = dataSelections.iterator();
		while (iterator.hasNext()) {
			DataSelection dataSelection = (DataSelection) iterator.next();
			
			RelationalDataSelectionProcessor processor = (RelationalDataSelectionProcessor)getDataSelectionProcessor();
			
			// Children that are not temp tables get no statements here. RelationalSASFrom renders
			// them as sub-selects instead.
			if(processor.isTempTable(dataSelection)) {
				createTableStatement(dataSelection);
				createTempTableQuery(dataSelection);
			}
		}
	}
	
	/**
	 * Adds the child query, a post-processing statement and a drop table statement
	 * for the data selection to the SQL tree.
	 * 
	 * @param dataSelection The data selection processed for generate SQL.
	 * @throws com.ralnoro.iquery.generation2.GenerationException Exception when the generation of child query failed.
	 */
	protected void createTempTableQuery(final DataSelection dataSelection) throws GenerationException {
		// Each query is followed in the list by a post-processing statement and then a drop
		// statement for the same selection.
		SQLComponentAbstract child = getSQLFactory().createSQLChildComposite(dataSelection);
		child.setDataSelectionProcessor(getDataSelectionProcessor());
		child.prepareSQL();
		_compositeList.add(child);
		PostProcessingStatement postProcessingStatement = new PostProcessingStatement();
		postProcessingStatement.prepareSQL();
		_compositeList.add(postProcessingStatement);
		DropTableStatement dropTable = new DropTableStatement();
		dropTable.setDataSelection(dataSelection);
		dropTable.setDataSelectionProcessor(getDataSelectionProcessor());
		dropTable.prepareSQL();
		_compositeList.add(dropTable);
	}
	
	/**
	 * Override in order to get RelationalDataSelectionProcessor and to allow additional
	 * libname metadata information about temp tables to use in relational libnames.
	 * 
	 * @return A RelationalMetadataDataSource instance.
	 * @see com.ralnoro.iquery.generation2.MetadataDataSource
	 */
	protected MetadataDataSource createMetadataDataSource() throws GenerationException {
		// The cast requires the processor to be a RelationalDataSelectionProcessor.
		MetadataDataSource dataSource = new RelationalMetadataDataSource((RelationalDataSelectionProcessor)getDataSelectionProcessor());
		try {
			dataSource.initializeDataForModel(getDataSelectionProcessor().getDataSelection());
		} catch (MetadataException e) {
			throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("RelationalSASComposite.createMetadataDataSource.MetadataException.txt"));
		}
		
		return dataSource;
	}
	
	/**
	 * Generates the SQL for a SAS query, wrapped in a PROC SQL with the SPDS connection
	 * and surrounded by the pre- and post-processing statements.
	 */
	public String writeSQL() {
		// The base SQL is passed through generateSPDSConnect inside PROC SQL ... quit. The pre-
		// and post-processing text goes outside that block.
		StringBuffer stringBuffer = new StringBuffer(super.writeSQL());
		return new StringBuffer().append(_preprocessingStatement)
		.append("PROC SQL;\n")
		.append(generateSPDSConnect(stringBuffer))
		.append("quit;\n")
		.append(_postprocessingStatement).toString();
	}
}
