package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFrom;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;

/**
* <p>
* This class generates the SQL for a <code>DataSourceTable</code> sub-select. 
* </p>
* <p>
* When the business query of a source is a temp table, a select from the temp table
* is generated, otherwise a sub-select.
* </p>
* 
*/
public class RelationalSASFrom extends SQLSASFrom {
	/**
	 * If the table is a relational query, generates its select; otherwise falls back 
	 * on the behavior of the SQLSASFrom.
	 */
	protected StringBuffer _insertTable(final StringBuffer dateItemsStringBuffer, final DataSourceTable dataSource) throws GenerationException {
		
		// Relational query sources are rendered from their business query.
		if (dataSource instanceof DataSourceRelationalQuery) {
			createDataSourceRelationalQueryColumn(dateItemsStringBuffer, dataSource);
		} else {
			super._insertTable(dateItemsStringBuffer, dataSource);
		}
		
		return dateItemsStringBuffer;
	}
	
	
	/**
	 * Appends the select of the relational query source, either from its temp table or as a
	 * sub-select, followed by the table alias.
	 * 
	 * @param dateItemsStringBuffer The string buffer temporary data item.
	 * @param dataSource The physical table used to generate the table.
	 * @throws GenerationException Generation exception if generation of temp table sub-select failed.
	 */
	private void createDataSourceRelationalQueryColumn(final StringBuffer dateItemsStringBuffer, final DataSource dataSource) throws GenerationException {
		DataSourceTable dSourceTable = (DataSourceTable) dataSource;
		DataSelection dataSelection = (DataSelection) (((DataSourceRelationalQuery) dataSource).getBusinessQuery());
		
        SQLComponentAbstract composite = null;
        
        // The processor must be a RelationalDataSelectionProcessor. Temp-table selections are read
        // from their table, and others are inlined as a sub-select.
        if(((RelationalDataSelectionProcessor)getDataSelectionProcessor()).isTempTable(dataSelection)) {
        	composite = getSQLFactory().createTempTableSASColumn(dataSelection);
        } else {
        	composite = getSQLFactory().createSubSelectSASColumn(dataSelection);
        }
        // The processor must be set before prepareSQL so the inner query shares alias numbering
        // and temp-table state.
        composite.setDataSelectionProcessor(getDataSelectionProcessor());
		composite.prepareSQL();
        dateItemsStringBuffer.append(composite.writeSQL());
        // The spaces keep the alias separate from the sub-select and from what follows.
        dateItemsStringBuffer.append(" ");
        dateItemsStringBuffer.append(getDataSelectionProcessor().generateTableIdentifier(m_joinGenerator.getCorrelatedTableName(dSourceTable)));
        dateItemsStringBuffer.append(" ");
	}
	
	protected JoinGenerationInterface generateJoinGeneration() {
		// The join generation gets this processor so its "tableN" aliases come from the shared
		// counter.
		RelationalJoinGeneration join = new RelationalJoinGeneration();
		join.setDataSelectionProcessor(getDataSelectionProcessor());
		join.setDataSelection(_dataSelection);
		
		return join;
	}
}
