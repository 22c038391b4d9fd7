/*
 * Generates a SAS PROC SUMMARY step that groups the base table by the category items and writes
 * one statistic per measure to a work table named after the summary table. prepareSQL validates
 * first and then fills procSummaryTemplate. The class list holds the category result-set IDs, the
 * var list holds the measure IDs, and each output option pairs a measure's statistic with that
 * same ID as the output name. Fraction-of-total measures are left out of the var list and the
 * output options. A static table maps aggregation functions to PROC SUMMARY keywords.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProcSummaryROLAPStatement extends AbstractROLAPSASStatement
{
	private String _summaryTableName;
	//Aggregation function name map.
	private static Map _procSummaryFunctionNames = new HashMap(9);
	private static Map _procSummaryFunctionNameStrings = new HashMap(9);

	/**
	 * The placeholders are {0} the input table, {1} the class variables, {2} the var variables,
	 * {3} the work output table and {4} the statistic options. The missing option keeps missing
	 * class values as groups of their own, and _FREQ_ is dropped from the output.
	 */
	protected static String procSummaryTemplate = 
		"\nPROC SUMMARY data={0} missing;\n" +
		"class {1};\n" + 
		"var {2};\n" + 
		"output out=work.{3}(drop=_freq_) {4};" +
		"run;\n";

	static 
	{
		_procSummaryFunctionNames.put(FunctionNameID.AVG, "MEAN");
		_procSummaryFunctionNames.put(FunctionNameID.COUNT, "N");
		_procSummaryFunctionNames.put(FunctionNameID.FREQ, "N");
		_procSummaryFunctionNames.put(FunctionNameID.MAX, "MAX");
		_procSummaryFunctionNames.put(FunctionNameID.MEAN, "MEAN");
		_procSummaryFunctionNames.put(FunctionNameID.MIN, "MIN");
		_procSummaryFunctionNames.put(FunctionNameID.N, "N");
		_procSummaryFunctionNames.put(FunctionNameID.NMISS, "NMISS");
		_procSummaryFunctionNames.put(FunctionNameID.SUM, "SUM");
		_procSummaryFunctionNames.put("AVG", "MEAN");
		_procSummaryFunctionNames.put("COUNT", "N");
		_procSummaryFunctionNames.put("FREQ", "N");
		_procSummaryFunctionNames.put("MAX", "MAX");
		_procSummaryFunctionNames.put("MEAN", "MEAN");
		_procSummaryFunctionNames.put("MIN", "MIN");
		_procSummaryFunctionNames.put("N", "N");
		_procSummaryFunctionNames.put("NMISS", "NMISS");
		_procSummaryFunctionNames.put("SUM", "SUM");
	}
	
	public ProcSummaryROLAPStatement(DataSelection selection,
									  ROLAPBuilderInformation info,
									  String baseTable,
									  final String summaryTableName)
		throws GenerationException
	{
		super(selection, baseTable, info);
		_summaryTableName = summaryTableName;
	}
	
	public void prepareSQL() throws GenerationException
	{
		// Validation runs before anything is appended, so an invalid selection leaves _stringBuff
		// unchanged.
		checkIsValid();
		
		_stringBuff.append(generateProcSummary());
	}
	
	private String generateProcSummary() throws GenerationException
	{
		final String intoStatement = makeVarStatement();
		
		String[] params = new String[]{
			_baseTableName,
			makeClassStatement(),
			intoStatement,
			_summaryTableName,
			makeStatisticsStatement()};
	
		return MessageFormat.format(procSummaryTemplate, params);
	}
	
	private String makeVarStatement()
	{
		String buff = "";
		Iterator itr = getMeasureItems().iterator();
		while (itr.hasNext())
		{
			DataItem item = (DataItem)itr.next();
			if (skipItem(item))
			{
				continue;
			}
			// Each ID is prefixed with a space, so the result starts with a space, and it is empty
			// when every measure is skipped.
			buff = buff + " " + item.getResultSetID();
		}
		return buff;
	}
	
	/**
	 * makeVarStatement, makeStatisticsStatement and hasSummarizedMeasure all call this, so an
	 * override changes all three at once.
	 */
	protected boolean skipItem(DataItem item)
	{
		if(FractionOfTotalUtil.isFractionOfTotalItem(item))
		{
			return true;
		}
		return false;
	}
	
	private String makeClassStatement()
	{
		String buff = "";
		Iterator itr = getCategoryItems().iterator();
		while (itr.hasNext())
		{
			DataItem item = (DataItem)itr.next();
			buff = buff + " " + item.getResultSetID();
		}
		return buff;
	}

	/**
	 * Requires at least one measure and at least one category.
	 */
	private void checkIsValid() throws GenerationException
	{
		// Fails unless at least one measure passes skipItem and at least one category exists. For
		// example, a selection whose only measure is a fraction-of-total item is rejected.
		if ((hasSummarizedMeasure() && this.getCategoryItems().size() > 0))
		{
			return;
		}
		throw new GenerationException(
			IQDataServicesResourceBundle.getStringResource(
				"ROLAPBuilderInformation.checkIsValid.atLeastOneMeasure.txt"));
	}

	private boolean hasSummarizedMeasure()
	{
		Iterator itr = getMeasureItems().iterator();
		while (itr.hasNext())
		{
			if (!skipItem((DataItem)itr.next()))
			{
				return true;
			}
		}
		return false;
	}

	private String makeStatisticsStatement() throws GenerationException
	{
		StringBuffer buff = new StringBuffer();
		Iterator itr = getMeasureItems().iterator();
		while (itr.hasNext())
		{
			DataItem item = (DataItem)itr.next();
			if (skipItem(item))
			{
				continue;
			}
			
			String function = extractDataItemFunction(item);

			// A SUM measure with ID Sales produces "SUM(Sales)=Sales ", so the output column keeps
			// the input column's name.
			buff.append(
				function + "(" +
				item.getResultSetID() + ")=" +
				item.getResultSetID() + " " );
		}
		return buff.toString();
	}

	private String extractDataItemFunction(DataItem item) throws GenerationException
	{
		Function fnType = item.getAggregationType();
		// A missing aggregation raises a plain GenerationException, while a function with no ID or
		// no mapping raises ROLAPGenerationException.
		if (fnType == null)
		{
			throw new GenerationException(IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPStatement.extractDataItemFunction.noFunction.txt", new Object[]{item.getLabel()}));
		}
		
		FunctionNameID id = fnType.getFunctionNameID();
		if (id == null)
		{
			throw new ROLAPGenerationException(IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPStatement.makeStatisticsStatement.invalidFunction.txt", new Object[]{item.getLabel(), id}));
		}
		// Returns null when the ID has no entry in the map, which leads to the exception below.
		String functionName = getProcSummaryFunctionName(fnType.getFunctionNameID());
		if (functionName != null)
		{
			return functionName;
		}
		throw new ROLAPGenerationException(IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPStatement.makeStatisticsStatement.invalidFunction.txt", new Object[]{item.getLabel(), fnType.getNameID()}));
	}

	/**
	 * Only reads the map, which the static initializer filled once when the class was loaded.
	 */
	public synchronized static String getProcSummaryFunctionName(FunctionNameID functionNameId)
	{
		return (String) _procSummaryFunctionNames.get(functionNameId);
	}
}
