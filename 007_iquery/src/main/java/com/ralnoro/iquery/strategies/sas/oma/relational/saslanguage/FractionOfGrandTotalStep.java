package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFUnformattedColumn;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ProcSummaryROLAPStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// This class creates a temporary table with the grand totals of the result
// table, builds a comparison table holding the fractions of grand total and
// substitutes it for the result table
public class FractionOfGrandTotalStep {

	/** addCode mode: the step also sorts the result by the query's sort items. */
	public static final int GEN_FOT_WITH_SORTING = 1;

	/** addCode mode: the result is already sorted, and the step keeps the rows in their order. */
	public static final int GEN_FOT_PERSERVING_ORDER = 2;

	/** addCode mode: the result is sorted by a later step, so row order does not matter here. */
	public static final int GEN_FOT_IGNORING_ORDER = 3;

	/**
	 * Adds the code that replaces the numerators of the Fraction of Grand Total items in the
	 * table by their fraction of the numerator's grand total. The data step reads the rows in
	 * their order, so the order is kept; with GEN_FOT_WITH_SORTING the table is sorted afterwards.
	 * Nothing is added when the query has no Fraction of Grand Total item.
	 * @param compositeList the code list
	 * @param dsProcessor the processor of the query
	 * @param dataSelection the query
	 * @param factory the SQL factory of the composite (unused by the data step)
	 * @param tableName the result table, changed in place
	 * @param sortingItems the sort items of the query
	 * @param applySort one of the GEN_FOT_ modes
	 */
	public static void addCode(List<SQLComponentAbstract> compositeList, DataSelectionProcessorAbstract dsProcessor,
		DataSelection dataSelection, SQLFactoryInterface factory, String tableName, List<RelationalItem> sortingItems,
		int applySort) throws GenerationException {
		List<DataItem> fotItems = new ArrayList<DataItem>();
		for (Object resultItem : dataSelection.getResultItems()) {
			DataItem item = (DataItem) resultItem;
			if (FractionOfTotalUtilImpl.isFractionOfGrandTotalItem(item)) {
				fotItems.add(item);
			}
		}
		if (fotItems.isEmpty()) {
			return;
		}
		String grandTotalTableName = tableName + "gt";
		StringBuffer vars = new StringBuffer();
		StringBuffer totals = new StringBuffer();
		StringBuffer statements = new StringBuffer();
		for (int i = 0; i < fotItems.size(); i++) {
			DataItem item = fotItems.get(i);
			String alias = dsProcessor.generateColumnIdentifier(item.getResultSetID());
			String inputVar = generateFoTInputVarName(alias, dsProcessor, dataSelection, item);
			String total = "_GT" + i;
			vars.append(inputVar).append(' ');
			totals.append(total).append(' ');
			statements.append("  if ").append(total).append(" ne 0 then ").append(alias).append(" = ")
				.append(inputVar).append(" / ").append(total).append(";\n  else ").append(alias).append(" = .;\n");
			String format = GenerationUtil.generateFormat(item);
			if (format != null && format.trim().length() > 0) {
				statements.append("  format ").append(alias).append(' ').append(format).append(";\n");
			}
			if (item.getLabel() != null) {
				statements.append("  label ").append(alias).append(" = ")
					.append(GenerationUtil.generateQuotedLiteral(item.getLabel())).append(";\n");
			}
		}
		StringBuffer code = new StringBuffer();
		code.append("\n/* Fraction of grand total step */\n");
		code.append("PROC SUMMARY data=").append(tableName).append(" missing;\n");
		code.append("  var ").append(vars).append(";\n");
		code.append("  output out=").append(grandTotalTableName).append(" (drop=_freq_ _type_) sum=")
			.append(totals).append(";\nrun;\n");
		code.append("DATA ").append(tableName).append(";\n");
		code.append("  if _n_ = 1 then set ").append(grandTotalTableName).append(";\n");
		code.append("  set ").append(tableName).append(";\n");
		code.append(statements);
		code.append("  drop ").append(totals).append(";\nrun;\n");
		SQLStatementFactory.addText(compositeList, code);
		SQLStatementFactory.addProcDeleteDataByName(compositeList, dsProcessor, grandTotalTableName);
		if (applySort == GEN_FOT_WITH_SORTING) {
			SQLStatementFactory.addText(compositeList,
				RelationalSortingStep.generate(dsProcessor, dataSelection, tableName, sortingItems));
		}
	}

	/**
	 * Whether the non-visual total of the item is to be calculated as a fraction of grand total:
	 * the item is a Fraction of Grand Total whose numerator is not additive, so its total cannot
	 * be summed from the rows and its share of the grand total is 1 (100 percent).
	 * @param reason receives why, when not null
	 */
	public static boolean needsNonVisualTotalCalc(DataSelection dataSelection, DataItem item, Role role, StringBuffer reason) {
		if (!FractionOfTotalUtilImpl.isFractionOfGrandTotalItem(item)) {
			return false;
		}
		DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
		boolean needed = DataRetrievalUtil.isNonAdditiveMeasure(numerator);
		if (reason != null) {
			reason.append("Fraction-of-Grand-Total item (alias=").append(item.getResultSetID())
				.append(") has a ").append(needed ? "non-additive" : "additive")
				.append(" numerator (alias=").append(numerator.getResultSetID()).append(").");
		}
		return needed;
	}

	/**
	 * Returns the column of the result table that holds the numerator values of the Fraction of
	 * Grand Total item: the numerator's own column when the query selects it (see
	 * useNumeratorAliasForInputVar), else the item's column, which the query fills with the
	 * numerator values.
	 * @param alias the column identifier of the item
	 */
	public static String generateFoTInputVarName(String alias, DataSelectionProcessorAbstract dsProcessor,
		DataSelection dataSelection, DataItem item) throws GenerationException {
		DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
		if (useNumeratorAliasForInputVar(dsProcessor, dataSelection, item, numerator)) {
			return dsProcessor.generateColumnIdentifier(numerator.getResultSetID());
		}
		return alias;
	}

	/**
	 * Whether the grand total step reads the numerator's own column: the query selects the
	 * numerator in an active role, so its values are in the result table already.
	 */
	public static boolean useNumeratorAliasForInputVar(DataSelectionProcessorAbstract dsProcessor,
		DataSelection dataSelection, DataItem item, DataItem numeratorItem) {
		Role role = FractionOfTotalUtilImpl.getNumeratorRoleInQuery(dataSelection, item);
		return role != null && role != Role.BACKGROUND && !Role.isInactiveRole(dataSelection, role);
	}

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
		FunctionNameID function = dataItem.getAggregationType().getFunctionNameID();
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
