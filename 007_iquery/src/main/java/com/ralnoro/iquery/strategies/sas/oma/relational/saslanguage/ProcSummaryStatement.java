package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Generate a call to PROC SUMMARY SAS procedure
 *
 */
public class ProcSummaryStatement extends AbstractSASStatement {
	
	// name for summary output table. Watch for name collisions
	private static String OUTPUT_TABLE_NAME = "%RESULT_TABLE_NAME%_sum";
	
	/**
	 * The %RESULT_TABLE_NAME% marker stays in the output name, so the summary table follows the
	 * result table's name once the marker is replaced. sum= without names keeps each summed
	 * column's own name, which lets append or the label step line it up with the result.
	 */
	protected static final String procSummaryTemplate = 
		"\nPROC SUMMARY data={tablename};\n" +
		"var {varname};\noutput out=work."+OUTPUT_TABLE_NAME+"(drop=_freq_ _type_) "+
		"sum=;" +
		"run;\n";
	
	
	public ProcSummaryStatement(DataSelection dataSelection, String baseTableName)
			throws GenerationException {
		super(dataSelection, baseTableName);

	}

	public void prepareSQL() throws GenerationException {
		_stringBuff.append(generateProcSummary());
	}

	public String getOutputTableName() {
		return OUTPUT_TABLE_NAME;
	}	
	//is there any columns to summarize?
	public boolean hasSummarizeableItems() throws GenerationException {
		return DataRetrievalUtil.hasSummarizeableItems(_dataSelection);
	}

	//check any columns that needs to be summarized.
	public boolean isItemToSummarize(DataItem item) {
		// A fraction-of-total item counts as summarized when its numerator is, even if the item
		// itself would not be.
		if(FractionOfTotalUtil.isFractionOfTotalItem(item) && 
				DataRetrievalUtil.isItemToSummarize(((FractionOfTotalExpression)item.getExpression()).getNumerator())){
			return true;
		}		
		return DataRetrievalUtil.isItemToSummarize(item);
	}
	
	private String generateProcSummary() {
		
		HashMap values = new HashMap();
		List items = _dataSelection.getResultItems();
			
		//get the variable names of all columns and include in list
		Iterator itrSet = items.iterator();
		 
		//store the variable names summarized/ aggregated in stringbuffer
		StringBuffer aVarnames = new StringBuffer();
		
		//store the variable names that are not summarized in stringbuffer
		StringBuffer mVarnames = new StringBuffer();		
		
		while(itrSet.hasNext()){
			DataItem item = (DataItem)itrSet.next();	
			String varname = item.getResultSetID();
			// Only summarizable items enter the VAR list, e.g. items a and b give "var a b ;".
			if(DataRetrievalUtil.isItemToSummarize(item)) {
				//if any columns to be summarized then put it into a string list
				aVarnames.append(varname + " ");
			} else {
				mVarnames.append(varname + " ");
			}
			
		}
	
		values.put(BASE_TABLE_KEY, _baseTableName);
		values.put(VAR_NAME_KEY, aVarnames.toString());
		
		return TemplateFormatter.format(procSummaryTemplate, values);
	}
}
