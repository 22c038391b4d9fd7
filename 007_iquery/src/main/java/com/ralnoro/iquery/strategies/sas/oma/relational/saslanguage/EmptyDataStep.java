package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;

import java.util.HashMap;

/**
 * For a data step that has no aggregation functions the query results has 
 * only one record. Current implementation requires that the data needed for 
 * the total label data step is generated via the PROC SUMMARY step. So, 
 * in this scenario, this class generates a data step to produce some 
 * summarized data with just 1 record
 */

public class EmptyDataStep extends AbstractSASStatement {
	
	/** keywords for data step template */
	protected static final String SUMMARY_TABLE_NAME_KEY = "summarytablename";
	/**
	 * Fills {value} with "" for expression type 3 and with . otherwise, so the table holds one row
	 * with a missing value.
	 */
	protected static final String VALUE_KEY = "value";
	
	/** name of the summarized output table **/ 
	private static String OUTPUT_TABLE_NAME = "empty";
	

	public EmptyDataStep(DataSelection dataSelection, String baseTableName)
			throws GenerationException {
		super(dataSelection, baseTableName);
	}
	
	/** generate the code **/
	public void prepareSQL() throws GenerationException {
		_stringBuff.append(generateEmptyDataStep());
	}
	
	/** returns SAS code to simply 
	 * create a dataset with the results column labeled
	 * e.g. 'column 1'n=".";
	 **/
	public String getDataStepTotalLabelTemplate() {
		return _emptyDataStepTemplate;
	}	
	
	/** returns the name of output table to be expected from this statement**/
	public String getOutputTableName() {
		return OUTPUT_TABLE_NAME;
	}	
	
	/**
	 * Generation of the empty datastep
	 * Name of the only column will be obtained as the ResultSetID in the first result data item
	 * @return SAS empty datastep code
	 * @throws GenerationException
	 */
	private String generateEmptyDataStep() throws GenerationException {
		
		// Only the first result item is used. An empty result list makes get(0) throw
		// IndexOutOfBoundsException.
		DataItem item = _dataSelection.getResultItems().get(0);
		String varname = item.getResultSetID();
	
		HashMap replacementValues = new HashMap();
		StringBuffer dataStep = new StringBuffer();
				
		replacementValues.put(VAR_NAME_KEY, varname);
		// The table is always named "empty", and baseTableName is not used. Callers read the name
		// back through getOutputTableName.
		replacementValues.put(SUMMARY_TABLE_NAME_KEY, getOutputTableName());
		
		String value = null;
		/* character missing value */
		if (item.getExpressionType() == 3) {
			value = "\"\"";
		/* numeric missing value */
		} else {
			value = ".";
		}
		replacementValues.put(VALUE_KEY, value);		
		
		dataStep.append(TemplateFormatter.format(getDataStepTotalLabelTemplate(),replacementValues));
		
		return dataStep.toString();
	}
	
	/** empty data step template **/
	private String _emptyDataStepTemplate = 
			"\nDATA {summarytablename};"+
			"\n{varname}={value};"+
			"\noutput;"+
			"\nrun;" +
			"\n";
	
}
