package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Generate a data step to print the <output col>{grand total label}
 */

public class DataStepTotalLabel extends AbstractSASStatement {
	
	/** keywords for data step template */
	protected static final String SUMMARY_TABLE_KEY = "summarytablename";
	/**
	 * Fills the {columnLabel} placeholder that getColumnReferenceTemplate writes into the DIR_TOT
	 * label statement.
	 */
	protected static final String COLUMN_LABEL_KEY = "columnLabel";
	
	/** the name of the temp data set produced by PROC summary */
	private String _summaryTableName = null;

	public DataStepTotalLabel(DataSelection dataSelection, String baseTableName,
			String summaryTableName) throws GenerationException {
		super(dataSelection, baseTableName);
		_summaryTableName = summaryTableName;
	}
	
	public void prepareSQL() throws GenerationException {
		_stringBuff.append(generateTotalLabelDataStep());
	}
	
	private String generateTotalLabelDataStep() throws GenerationException {
		return generateTotalLabelStatement();
	}
	
	/**
	 * Builds two steps. The first computes the macro variables; the second rewrites the result
	 * table with the total label in DIR_TOT.
	 */
	private String generateTotalLabelStatement() throws GenerationException{		
		/* get total label */
		String label = _dataSelection.getTotalLabel(Role.COLUMN, "GRANDTOTAL");		
		DataItem resultItem = getTotalLabelItem(_dataSelection.getResultItems());
		
		/* get result item attribute values for substitution */
		String varname = resultItem.getResultSetID();
		String columnLabel = resultItem.getLabel();
		
		// The keys must match the placeholders of both templates. The length step uses label,
		// varname and tablename; the label step also uses summarytablename and columnLabel.
		HashMap replacementValues = new HashMap();
		StringBuffer dataStep = new StringBuffer();
				
		/* generate the values for substitution */
		replacementValues.put(LABEL_KEY, generateQuotedLiteral(label));
		replacementValues.put(VAR_NAME_KEY, varname);
		replacementValues.put(COLUMN_LABEL_KEY, generateQuotedLiteral(columnLabel));
		replacementValues.put(SUMMARY_TABLE_KEY, _summaryTableName);
		replacementValues.put(BASE_TABLE_KEY, _baseTableName);
		
		/* generate the data step */
		dataStep.append(TemplateFormatter.format(getDataStepCalculateLabelLength(),replacementValues));
		// Order matters: the length step defines totlabel, totcolumn and maxlen, which the label
		// step reads.
		dataStep.append(TemplateFormatter.format(getDataStepTotalLabelTemplate(),replacementValues));
		
		return dataStep.toString();
	}

	private String generateQuotedLiteral(String text) throws GenerationException {
		SQLExpressionAbstract ce = (SQLExpressionAbstract)generateExpression();
		return GenerationUtil.generateQuotedLiteral(text);
	}
	
	
	/**
	 * Iterate over the list of data items, identify the item selected to be
	 * the theTotalLabelItem
	 * @param items the result data items
	 * @return the first item with category usage, or with detail usage and expression type 3; null if none
	 */
	public static DataItem getTotalLabelItem(List items) {
		Iterator itr = items.iterator();

		// Return the item which has the usage and expType associated with the total label data item. 
		// return null if this item is not found.
		while (itr.hasNext()) {
			DataItem item = (DataItem)itr.next();
			// A category item matches on usage alone, while a detail item must also have
			// expression type 3. The first match in list order wins.
			boolean isTotalLabel = DataItemActionType.USAGE_DETAIL.equals(item.getUsage()) && 
					(item.getExpressionType() == 3);
			
			if (DataItemActionType.USAGE_CATEGORY.equals(item.getUsage()) || isTotalLabel) {
				return item;
			}
		}
		
		return null;
	}
	
	/** the template for the header of the DATA step */
	private String _dataStepTotalLabelTemplateHeader = "\nDATA {tablename}(rename=(DIR_TOT=&totcolumn));";
	/* the template for the body of a DATA step*/	
	private String _dataStepTotalLabelTemplateBody = 
			"\n set {tablename} {summarytablename} end=eof;"+
			"\n_format_ = vformat(&totcolumn);\n" +
			" if _format_ ne '' then\n " +
			" do;\n " +
			"   if vtype(&totcolumn) = 'C' then\n " +
			"    do;\n " +
			"\t    DIR_TOT = putc(&totcolumn, _format_);\n " +
			"\t    DIR_TOT = left(DIR_TOT);\n " +
			"    end;\n " +
			"   else\n " +
			"    do;\n " +
			"\t    DIR_TOT = putn(&totcolumn, _format_);\n " +
			"\t    DIR_TOT = right(DIR_TOT);\n " +
			"    end;\n " +
			" end;\n" +
			" else\n " +
			" DIR_TOT = repeat('*', &maxlen);"+
			"\n if eof then\n" +
			"  do;\n" +
			"   DIR_TOT = &totlabel;\n" +
			"   if vtype(&totcolumn) = 'C' then\n"+
			"     DIR_TOT = left(DIR_TOT);\n" +
			"   else\n" +
			"     DIR_TOT = right(DIR_TOT);\n" +
			"\t  output;\n" +
			"  end;\n" +
			" else\n" +
			"   output;\n" +
			" drop &totcolumn _format_;\n"+
			"run;";
	
	/**
	 * This is a composition of the header, getColumnReferenceTemplate and the body
	 */
	public String getDataStepTotalLabelTemplate(){
		// The header renames DIR_TOT back to the total column's name, so the output keeps that
		// name but holds formatted text. In the body, each ordinary row puts its formatted value
		// into DIR_TOT: left-aligned for character, right-aligned for numeric. An unformatted
		// value becomes maxlen asterisks. Only the eof row, the last row read from the summary
		// table, gets the total label.
		StringBuffer buff = new StringBuffer();
		buff.append(_dataStepTotalLabelTemplateHeader);
		buff.append(getColumnReferenceTemplate());
		buff.append(_dataStepTotalLabelTemplateBody);
		return buff.toString();
	}
	
	
	/**
	 * Generate the code that references every result column, declaring the
	 * DIR_TOT column in place of the total label column
	 * @return String- data step code 
	 */
	private String getColumnReferenceTemplate(){
		StringBuffer buff = new StringBuffer();
		// _n_ is never 0, so these SET statements never execute. They only make the compiler
		// define the columns in result order, with DIR_TOT declared in place of the label column.
		buff.append( "\nif _n_ = 0 then do;");
						
		List items = _dataSelection.getResultItems();
		DataItem resultItem = getTotalLabelItem(items);
		//get the variable names of all columns and include in list
		Iterator itrSet = items.iterator();
		boolean createReferenceColumn = false;
		
		while(itrSet.hasNext()){
			DataItem item = (DataItem)itrSet.next();
			String varname = item.getResultSetID();
			// The flag gives the DIR_TOT declaration only to the first item equal to the label
			// item. Any later equal item is kept as an ordinary column.
			if(!createReferenceColumn && item.equals(resultItem)){
				// The original column stays in the step so vformat and vtype in the body can
				// inspect it before it is dropped.
				buff.append("\n  set %RESULT_TABLE_NAME%(keep= &totcolumn);");
				buff.append("\n  length DIR_TOT $&maxlen;");
				buff.append("\n  label DIR_TOT={columnLabel};");	
				
				createReferenceColumn = true;
			} else {		
				buff.append(new StringBuffer("\n  set %RESULT_TABLE_NAME%(keep= ")
							.append(varname)
							.append(");") );
			}
		}
		
		buff.append("\nend;\n");
		
		return buff.toString();
	}	
	
	/** template to calculate label length of width for column or label*/
	private String _dataStepCalculateLabelLength =
			"\n%let totlabel={label};"+
			"\n%let totcolumn=%str({varname});"+
			"\n%let maxlen = 0;"+
			"\ndata _null_;" +
			"\n if _n_ = 0 then set {tablename};" +
			"\n if _n_ = 1 then" +
			"\n do;" +
			"\n\t _format_ = vformat(&totcolumn);"+ 
			"\n\t if _format_ ne '' then"+ 
			"\n\t   width = vformatw(&totcolumn);" +
			"\n\t else" +
			"\n\t   width = vlength(&totcolumn);" +
			"\n\t maxlen = max(width, length(&totlabel));" +
			"\n\t call symput('maxlen',maxlen);" +
			"\n\t stop;" +
			"\n end;" +
			"\nrun;";
	/**
	 * maxlen is the larger of the column's format width (storage length when unformatted) and the
	 * length of the quoted label, e.g. width 8 with 'Grand Total' gives 11. The step reads only
	 * variable attributes and stops on its first pass.
	 */
	private String getDataStepCalculateLabelLength( ){		
		return _dataStepCalculateLabelLength;
	}
}
