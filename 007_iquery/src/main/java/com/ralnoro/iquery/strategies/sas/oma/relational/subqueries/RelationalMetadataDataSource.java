package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A relational implementation of a metadata data source that is a provider of metadata
 * information like data source and library allocation statements.
 * 
 */
public class RelationalMetadataDataSource extends MetadataDataSource {
	
	private DataSelectionProcessorAbstract _dataSelectionProcessor;
	/**
	 * Holds libname statements only for create-table target libraries that are not preassigned.
	 */
	private Collection _libnameStatements =  new ArrayList();
	
	public RelationalMetadataDataSource(DataSelectionProcessorAbstract dataSelectionProcessor) {
		_dataSelectionProcessor = dataSelectionProcessor;
	}
	
	/**
	 * Loads all metadata information related to tables used in a Data selection.
	 * Getting into the multiple child data selections allocate the information
	 * related to libraries and data sources. 
	 * 
	 * @see com.ralnoro.iquery.generation2.MetadataDataSource#initializeData()
	 */
	public void initializeData() throws MetadataException, GenerationException {
		// The set drops the main selection if it is already among the child selections. Children
		// are processed first and the main selection last.
		Collection sds = new LinkedHashSet();
		sds.addAll(_dataSelectionProcessor.getMultipleDataSelections());
		
		sds.add(_dataSelectionProcessor.getDataSelection());
		
		Iterator iteratorDSs = sds.iterator();
		while (iteratorDSs.hasNext()) {

			DataSelection dataSelection = (DataSelection) iteratorDSs.next();
			// The base initialization runs for every selection, including create-table ones,
			// before the target schema is checked.
			super.initializeDataForModel(dataSelection);
			
			if(dataSelection instanceof CreateTableDataSelection) {
				RelationalSchema relationalSchema = ((CreateTableDataSelection)dataSelection).getRelationalSchemaForCreation();
				// Only SAS libraries can be create-table targets. Any other schema type fails the
				// generation.
				if(relationalSchema instanceof SASLibrary) {
					// A preassigned library needs no libname statement.
					if (!((SASLibrary) relationalSchema).isPreassigned()) {
						_libnameStatements.add(((SASLibrary) relationalSchema).getLibnameStatement());
					}
				} else {
					throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MetadataDataSource.initializeDataForModel.NonSAS.txt"));
				}
				
			} else if(dataSelection instanceof SetOperationDataSelection) {
				
				// Each member of a set operation is initialized on its own. Only one level of
				// nesting is walked here.
				Collection innerDataSelections = ((SetOperationDataSelection)dataSelection).getDataSelections();
				Iterator iterator = innerDataSelections.iterator();
				
				
				while (iterator.hasNext()) {					
					DataSelection innerDataSelection = (DataSelection) iterator.next();
					super.initializeDataForModel(innerDataSelection);
				}
			}
		} 
	}
	
	/**
	 * Returns the libname statements of the created tables, of the super class and of the
	 * data selection processor, without duplicates.
	 * 
	 * @return List of libname statements.
	 */
	public List getLibraryAllocationStatements() throws GenerationException {
		// Order is created-table libnames, then base ones, then the processor's. A duplicate keeps
		// its first position.
		Collection allLibnameStmts = new LinkedHashSet();
		allLibnameStmts.addAll(_libnameStatements);
		allLibnameStmts.addAll(super.getLibraryAllocationStatements());
		allLibnameStmts.addAll(_dataSelectionProcessor.getLibnameStatements());
		return new ArrayList(allLibnameStmts);
	}

}
