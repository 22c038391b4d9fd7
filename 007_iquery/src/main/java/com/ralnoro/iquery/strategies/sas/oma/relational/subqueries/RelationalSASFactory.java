package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SPDSComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

import java.util.Collection;

/**
 * Relational SQL generation factory for DBMSs data sources.
 * 
 */
public class RelationalSASFactory extends SQLSASFactory {

	/**
	 * Base composite of the InternalOMAQuery for the case of a relational source.
	 */
	public SQLCompositeAbstract createSQLComposite(DataSelection dataSelection) throws GenerationException {
		// A fresh processor per call, so its alias counter and drop list start empty for each
		// top-level query.
		DataSelectionProcessorAbstract processor  = new RelationalDataSelectionProcessor(dataSelection);
		
		// populate must run before getMultipleDataSelections is read.
		processor.populate();
		
		SQLComponentAbstract composite = null;
		Collection multipleDataSelection = processor.getMultipleDataSelections();
		// The subquery composites are used only when there are child selections, a set operation
		// or a create table. Otherwise the plain SAS path is used.
		if(multipleDataSelection.size() > 0
				|| (dataSelection instanceof SetOperationDataSelection)
				|| (dataSelection instanceof CreateTableDataSelection)) {
			if(processor.isSPDS()) {
				composite = new RelationalSPDSComposite(processor);
			} else {
				composite = new RelationalSASComposite(processor);
			}
			composite.setDataSelection(dataSelection);
			// This factory is handed down, so children get the relational FROM, GROUP BY and
			// temp-table components.
			composite.setSQLFactory(this);
		} else {
			// The plain path uses the base factory, so the relational FROM and GROUP BY are not
			// used there.
			SQLFactoryInterface sqlFactory = new SQLSASFactory();
			if(processor.isSPDS()) {
				composite = new SPDSComposite(processor);
			} else {
				composite = sqlFactory.createSQLComposite(dataSelection);
				// The processor is set explicitly only in this branch. SPDSComposite receives it
				// through its constructor.
				composite.setDataSelectionProcessor(processor);
			}
			composite.setDataSelection(dataSelection);
			
			composite.setSQLFactory(sqlFactory);
		}
		
		// The cast requires every composite built above to be an SQLCompositeAbstract.
		return (SQLCompositeAbstract) composite;
	}
	
	/**
	 * From component of SQL statement for the case of relational data sources.
	 */
	public SQLComponentAbstract createSQLFrom() {
		SQLComponentAbstract from = new RelationalSASFrom();
		from.setSQLFactory(this);

		return from;		
	}
	
	/**
	 * Returns the correct composite for SetOperation or other normal SAS composites.
	 */
	public SQLComponentAbstract createSQLChildComposite(DataSelection dataSelection) throws GenerationException {
		SQLComponentAbstract composite = null;
			
		// At this point check if is a set operation data selection.
		if(dataSelection instanceof SetOperationDataSelection) {
			composite = new SetOperationDataSelectionSASComposite();
			composite.setDataSelection(dataSelection);
			composite.setSQLFactory(this);
			
		} else {
			composite = new SQLSASComposite();
			composite.setDataSelection(dataSelection);
			composite.setSQLFactory(this);
		}
		
		return composite;
	}
	
	/**
	 * Creates a sub-select composite for relational sources.
	 * @return depends on the  type of data selection it could be a simple subselect or one specific for setoperations.
	 */
	public SQLComponentAbstract createSubSelectSASColumn(DataSelection dataSelection) {
		SQLComponentAbstract composite = null;
		
		if(dataSelection instanceof SetOperationDataSelection) {
			composite = new SubSelectSetOperationColumn();
			composite.setDataSelection(dataSelection);
		} else {
			composite = new SubSelectSASColumn();
			composite.setDataSelection(dataSelection);
		}
		
		// Sub-selects build their inner parts with SubSelectFactory, not with this factory.
		composite.setSQLFactory(new SubSelectFactory());
		
		return composite;
	}
	
	/**
	 * Creates a temp table composite for relational sources in order to replace the DataSelection in a query.
	 * 
	 * @param dataSelection child data selection to create.
	 * @return the select from the temp table.
	 */
	public SQLComponentAbstract createTempTableSASColumn(DataSelection dataSelection) {
		SQLComponentAbstract composite = null;
		
		composite = new TempTableSASColumn();
		composite.setDataSelection(dataSelection);
		composite.setSQLFactory(this);

		return composite;
	}
	
	/**
	 * Create a RelationalSASGroupBy object in order to be able to use the PUT function
	 * coming from the metadata information.
	 */
	public SQLComponentAbstract createSQLGroupBy() {
		SQLComponentAbstract groupBy = new RelationalSASGroupBy();
		groupBy.setSQLFactory(this);
			
		return groupBy;
	}
}
