package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;

import java.util.List;

/**
 * This class assigns a specific name of correlation to a table.
 * For relational use the counter of aliases is unique.
 * 
 */
public class RelationalJoinGeneration extends JoinGeneration {
	
	private DataSelectionProcessorAbstract _processor;
	
	/**
	 * Override method to assign a distinct name of correlation to a table.
	 * @param tableList
	 * @throws GenerationException
	 * @see com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration#_assignCorrelationNames(java.util.List)
	 */
	protected void _assignCorrelationNames(final List tableList) throws GenerationException {
		// Only DataSourceTable entries consume a counter value. For example, three tables on a
		// fresh processor become table0, table1 and table2, and other sources get no name here.
		for (int i = 0; i < tableList.size(); i++) {

			DataSource dataSource = (DataSource) tableList.get(i);

			if (dataSource instanceof DataSourceTable) {
				// The processor must be set and must be a RelationalDataSelectionProcessor.
				// Otherwise this throws.
				int number = ((RelationalDataSelectionProcessor)this.getDataSelectionProcessor()).getAliasCounter();
				setCorrelationName((DataSourceTable) dataSource, "table" + number);
			}
		}
	}
	
	public DataSelectionProcessorAbstract getDataSelectionProcessor() {
		return _processor;
	}

	public void setDataSelectionProcessor(DataSelectionProcessorAbstract processor) {
		_processor = processor;
	}
}
