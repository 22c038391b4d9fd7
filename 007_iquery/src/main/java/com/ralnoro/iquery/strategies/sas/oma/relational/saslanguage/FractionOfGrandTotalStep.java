package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFUnformattedColumn;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ProcSummaryROLAPStatement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// This class creates a temporary table with the grand totals of the result
// table, builds a comparison table holding the fractions of grand total and
// substitutes it for the result table
public class FractionOfGrandTotalStep {

	/**
	 * An empty string is returned when checkGrandTotalComparisonItems rejects the selection, so
	 * callers can append the result unconditionally. The steps must stay in this order: the totals
	 * table, then the comparison table that reads both tables, then the drop and rename.
	 */
	public static String generate(DataSelection dataSelection, String tableName) {
		
		// return earlier if needed
		if (!FractionOfTotalUtil.checkGrandTotalComparisonItems(dataSelection)) {
			return "";
		}
		
		StringBuffer result = new StringBuffer();
		
		// e.g. tableName "res" gives "resgt" and "rescomp". Neither may clash with an existing
		// table.
		final String grandTotalTableName = tableName + "gt";
		final String comparisonTableName = tableName + "comp";
		
		result.append("\n\n/* Grand total comparison step begin */\n");
		
		// first let's generate the table with the grand totals
		result.append(generateGrandTotalTable(dataSelection, tableName, grandTotalTableName));
		
		// now we compare both tables to produce the comparison table
		// for each fraction of grand total item the numerator is divided
		// by the value from the grand total table
		result.append(generateComparisonTable(dataSelection, tableName, grandTotalTableName, comparisonTableName));
		
		result.append(generateTableSubstitution(tableName, comparisonTableName)); 
		
		result.append("\n/* Grand total comparison step end */\n");
		
		return result.toString();
	}

	private static String generateComparisonTable(DataSelection dataSelection,
			String inputTableName, String grandTotalTableName, String outputComparisonTableName) {
		StringBuffer colsDefinition = new StringBuffer();
		List dataItems = dataSelection.getResultItems();
		
		// iterate of the result data items
		Iterator it = dataItems.iterator();
		// A fraction item becomes its numerator divided by the grand total. Any other item passes
		// through, together with its unformatted companion column when one is needed.
		while(it.hasNext()) {
			DataItem item = (DataItem)it.next();
			
			// fraction of grand total item?
			if (FractionOfTotalUtil.isFractionOfGrandTotalItem(item)) {
				// add the numerator and the grand total value
				// for calculating the fraction of total
				colsDefinition.append(generateFractionColumn(item));
			} else {
				// For other simple data items we just select whatever it is in the data table
				colsDefinition.append("\tdat." + item.getResultSetID());
				
				// same for the unformatted data
				if (FFGeneration.isUnformattedDataNeededForItem(item, dataSelection)) {
					colsDefinition.append(", dat." + SQLSASFFUnformattedColumn.getUnformattedAlias(item));
				}
			}
			// need to add the comma to separate columns?
			if (it.hasNext()) {
				colsDefinition.append(", ");
			}
			colsDefinition.append("\n");
		}

		// build the table with the templates
		HashMap args = new HashMap();
		args.put("tableName", inputTableName);
		args.put("grandTotalTableName", grandTotalTableName);
		args.put("outputComparisonTableName", outputComparisonTableName);
		args.put("columns", colsDefinition.toString());
		
		// The FROM joins dat and gt with no condition. PROC SUMMARY without CLASS writes a single
		// row, so each data row is paired with the same totals.
		String tableContent = TemplateFormatter.format(PROC_SQL_TABLE_CREATE_COMPARISON, args);
		
		return tableContent;
	}
	
	private static final String PROC_SQL_TABLE_CREATE_COMPARISON =
		"proc sql;\n" +
		"  create table {outputComparisonTableName} as\n" +
		"  select\n" +
		"{columns}" +
		"\tfrom {tableName} as dat, {grandTotalTableName} as gt;\n" +
		"quit;\n\n";
	
	private static String generateFractionColumn(DataItem item) {
		StringBuffer s = new StringBuffer();
		
		// first get the numerator dataItem (of type simple)
		DataItem numeratorItem = getFractionOfTotalNumerator(item);
		
		// building the column definition with the "dat." qualifier
		s.append("\t").append("dat.").append(numeratorItem.getResultSetID());
		// this will do a divide of the column value by the total
		s.append(" / ").append("gt.").append(numeratorItem.getResultSetID());
		// add the alias
		s.append(" as ").append(item.getResultSetID()).append(" ");
		// adding format and label
		s.append(GenerationUtil.generateFormatEqStatement(item)).append(" ");
		s.append(GenerationUtil.generateLabelEqStatement(item));
		
		return s.toString();
	}

	private static DataItem getFractionOfTotalNumerator(DataItem item) {
		DataItem result = null;
		
		// The item must be a fraction of total, so we get the numerator item
		ExpressionInterface expr = item.getExpression();
		// Any expression other than FractionOfTotalExpression throws IllegalArgumentException, and
		// the message carries the item's result set ID.
		if (!(expr instanceof FractionOfTotalExpression)) {
			throw new IllegalArgumentException(IQDataServicesResourceBundle.getMessageString("FractionOfGrandTotalStep.getFractionOfTotalNumerator.NotFraction.fmt.txt", new String[]{item.getResultSetID()}));
		}
		FractionOfTotalExpression fracExpr = (FractionOfTotalExpression)expr;
		
		// getting the numerator dataItem
		result = fracExpr.getNumerator();
		
		return result;
	}

	private static String generateTableSubstitution(String tableName,
			String newTableName) {
		HashMap args = new HashMap();
		args.put("originalTableName", tableName);
		args.put("replacementTableName", newTableName);
		
		return TemplateFormatter.format(PROC_SQL_DROP_AND_SUBSTITUTE, args);
	}

	/**
	 * The original table is dropped first so that PROC DATASETS can rename the comparison table to
	 * the freed name.
	 */
	private static final String PROC_SQL_DROP_AND_SUBSTITUTE = 
		"proc sql;\n" +
		"\tdrop table {originalTableName};\n" +
		"quit;\n" +
		"\n" +
		"proc datasets;\n" +
		"   change {replacementTableName}={originalTableName};\n" +
		"run;";
	
	private static String generateGrandTotalTable(DataSelection dataSelection,
			String inputTableName, String outputTableName) {
		StringBuffer grandTotalVars = new StringBuffer();
		
		List dataItems = dataSelection.getResultItems();
		Iterator it = dataItems.iterator();
		while(it.hasNext()) {
			DataItem dataItem = (DataItem)it.next();
			String resultSetID = dataItem.getResultSetID();
			
			// Fraction-of-total items are left out, since their fractions are built from their
			// numerators' totals. Only summarizable non-fraction columns are totaled.
			if (isItemToGrandTotal(dataItem)) {
				grandTotalVars.append(resultSetID + " ");
			}
		}
		
		HashMap args = new HashMap();
		args.put("inputtable", inputTableName);
		args.put("outputtable", outputTableName);
		args.put("vars", grandTotalVars.toString());
		
		String grandTotalTable = TemplateFormatter.format(PROC_SUMMARY_GRAND_TOTAL_TEMPLATE, args);
		
		return grandTotalTable;
	}
	
	private static String getAggregationFunction(DataItem dataItem) {
		String function = dataItem.getAggregationType().getFunctionNameID();
		String resultFunction = ProcSummaryROLAPStatement.getProcSummaryFunctionName(function);
		
		return resultFunction;
	}

	/**
	 * @see com.ralnoro.iquery.dataretrieval.convenience.DataRetrievalUtil.isItemToSummarize(DataItem) 
	 *
	 */ 
	private static boolean isItemToGrandTotal(DataItem dataItem) {
		boolean result = false;
		if (DataRetrievalUtil.isItemToSummarize(dataItem) && 
		!FractionOfTotalUtil.isFractionOfTotalItem(dataItem)) {
			result = true;
		}
		
		return result;
	}
	
	private static final String PROC_SUMMARY_GRAND_TOTAL_TEMPLATE =
		"PROC SUMMARY data={inputtable} missing;\n" +
		"var {vars};\n" +
		"output out={outputtable}\n" +
		"  (drop=_freq_ _type_) \n" +
		"  sum=\n" +
		";run;\n\n";
}
