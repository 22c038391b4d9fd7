package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;

import java.util.List;

/**
 * Assembles all the SQL components to build the relational grand total.
 * 
 */
public class RelationalGrandTotalComposite extends SQLSASComposite {
	
	public static String RESULT_TABLE_NAME = "%RESULT_TABLE_NAME%";	
	
	/**
	 * Components are added in the order of the generated code: create the result table, the base
	 * select, the post-select statement, the summary, then the totals row.
	 */
	public void prepareSQL() throws GenerationException {
		if (_dataSelection == null) {
			throw new GenerationException(IQDataServicesResourceBundle.getStringResource("RelationalGrandTotalComposite.prepareSQL.NoDataSelection.txt"));
		}
			
		// create a proc sql to retrieve the simple data. At the same time create a result table.
		ProcSQLStatement procCreateTable = new ProcSQLStatement();
		procCreateTable.setCreateTableName(RESULT_TABLE_NAME);
		procCreateTable.setSQLFactory(getSQLFactory());
		procCreateTable.prepareSQL();
		_compositeList.add(procCreateTable);		
		
		// super.prepareSQL supplies the select, so it must run between the create-table statement
		// and the post-select statement.
		super.prepareSQL();
		
		ProcSQLPostSelectStatement procSqlPost = new ProcSQLPostSelectStatement();
		procSqlPost.setSQLFactory(getSQLFactory());
		procSqlPost.prepareSQL();
		_compositeList.add(procSqlPost);
		
		String summaryTableName = null;

		// create a new strategy for proc summary
		ProcSummaryStatement procSummary = new ProcSummaryStatement(_dataSelection, RESULT_TABLE_NAME);
		// Without summarizable columns, EmptyDataStep supplies a one-row table, so the label step
		// or the append still has a totals row to add.
		if (procSummary.hasSummarizeableItems()) {	
			procSummary.setSQLFactory(getSQLFactory());
			procSummary.prepareSQL();
			_compositeList.add(procSummary);
			
			summaryTableName = procSummary.getOutputTableName();
		} else {
			EmptyDataStep datastep = new EmptyDataStep(_dataSelection, RESULT_TABLE_NAME);
			datastep.setSQLFactory(getSQLFactory());
			datastep.prepareSQL();
			_compositeList.add(datastep);
			
			summaryTableName = datastep.getOutputTableName();
		}
		
		/* if the total label is applicable, a data step is needed to insert the "Total" label
		 * Otherwise, a Proc append adds the summary table to the result table
		 */
		if (isTotalLabelApplicable(procSummary)) {
			DataStepTotalLabel datastep = new DataStepTotalLabel(_dataSelection, RESULT_TABLE_NAME, summaryTableName,
					_dataSelection.getTotalLocation() == BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT);			
			datastep.setDataSelectionProcessor(getDataSelectionProcessor());
			datastep.setSQLFactory(getSQLFactory());
			datastep.prepareSQL();
			_compositeList.add(datastep);			 
		} else { 
			ProcAppendStatement procAppend = new ProcAppendStatement(_dataSelection, RESULT_TABLE_NAME, summaryTableName);
			procAppend.setSQLFactory(getSQLFactory());
			procAppend.prepareSQL();
			_compositeList.add(procAppend);			
		}
	
	}
	
	
	protected void generateCodeInstructions(ExecutionBlock instructionsBlock, String originalStatement, ExecutionOptions executionOptions) throws GenerationException{						

		// The result table name is passed for both table arguments.
		instructionsBlock.addInstruction(SubmitInstructionFactory.getSubmitInstruction(originalStatement, RESULT_TABLE_NAME, RESULT_TABLE_NAME, executionOptions, _dataSelection));
	}
	
	/**
	 * only if the label item is not an aggregate item, the total label step 
	 * will be applied and only if the default total label is not empty. 
	 *   
	 * @return whether the TotalLabelStep is applicable
	 */ 
	private boolean isTotalLabelApplicable(ProcSummaryStatement procSummary) {  
		
		// The first result item decides. An empty result list makes get(0) throw
		// IndexOutOfBoundsException.
		DataItem item = retrieveTotalLabelDataItem(); 
		String defaultLabel = _dataSelection.getTotalLabel(Role.COLUMN, "GRANDTOTAL");
	
		//check if the label item is not an aggregate item and default total label is not empty. 
		if(!procSummary.isItemToSummarize(item) && 
				(defaultLabel != null && !"".equals(defaultLabel))){			
			return true;
		}else{
			return false;
		}				
	}

	
	/**
	 * Retrieve the item for whose column the total label will be printed;
	 * the selected item is the first item in the result items
	 * 
	 * @return DataItem - the item that is the data item for which the label will be printed
	 */
	private DataItem retrieveTotalLabelDataItem(){
		List resultItems = _dataSelection.getResultItems();
		
		return (DataItem)resultItems.get(0);
	}
}
