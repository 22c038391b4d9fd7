/*
 * Generates SAS code that adds fraction-of-total measures to the summary table. With no such
 * measures the result is empty. Otherwise it copies SUMMARY_FINAL to SUMMARY_TMP and runs a
 * row-first pass, then a column-first pass. Each pass that has measures sorts the table into
 * SUMMARY_HIERARCHIES with one _bit_ flag per category, taken from _type_, and runs a DATA step
 * that rewrites SUMMARY_TMP. The denominator type of each measure decides which pass handles it.
 * SUMMARY_FINAL is finally rebuilt from SUMMARY_TMP in category, _TYPE_, measure column order.
 * Table names start with a token that addCode replaces.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.TemplateFormatter;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FractionOfTotalStep
{

	/**
	 * The first constant uses the SAS BY-group first. flag of the denominator column, true on the
	 * first row of each group. "(_n_ = 1)" is true only on the first row the DATA step reads, so
	 * the denominator is taken once for the whole table.
	 */
	final static String CHANGE_CRITERIA_SUBTOTAL = "first.{denominatorId}";
	final static String CHANGE_CRITERIA_GRAND_TOTAL = "(_n_ = 1)";

	public static String generate(final RolapDataSelectionProcessor builderProcessor) throws GenerationException
	{
		/*
		 * Copies the summary table, computes the fraction-of-total measures in
		 * one pass per axis ordering (each pass builds a sorted table with the
		 * _TYPE_ bits of every category and runs a DATA step over it), and
		 * finally restores the original column order of the summary table.
		 */
		final DataSelection dataSelection = builderProcessor.getDataSelection();
		// An empty string makes addCode add nothing.
		if (FractionOfTotalUtil.getFractionOfTotalItems(dataSelection).isEmpty())
		{
			return "";
		}
		final ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(dataSelection);
		final StringBuffer sb = new StringBuffer();
		sb.append("\n\n/* FractionOfTotalStep begin */\n");
		sb.append(generateSummaryTableCopy());
		// The row-first pass writes SUMMARY_TMP, and the column-first pass reads it afterwards, so
		// the second pass sees the fractions computed by the first.
		sb.append(generateAxisFractions(rolapInfo, true));
		sb.append(generateAxisFractions(rolapInfo, false));
		sb.append(generateCorrectColumnOrdering(rolapInfo));
		sb.append("\n/* FractionOfTotalStep end */\n\n");
		return sb.toString();
	}

	/**
	 * Adds the code of {@link #generate} for the given final summary table; its work tables are
	 * named tempTableStem followed by their role (for example SUMMARY_TMP).
	 */
	public static void addCode(final List<SQLComponentAbstract> code, final RolapDataSelectionProcessor builderProcessor,
		final String summaryFinalTable, final String tempTableStem) throws GenerationException
	{
		final String text = generate(builderProcessor);
		if (text.length() > 0)
		{
			// One pass, since the names given may hold the token themselves
			final Matcher matcher = Pattern.compile(Pattern.quote("%RESULT_TABLE_NAME%") + "(SUMMARY_FINAL)?").matcher(text);
			final StringBuffer named = new StringBuffer();
			while (matcher.find())
			{
				matcher.appendReplacement(named, Matcher.quoteReplacement(
					matcher.group(1) != null ? summaryFinalTable : tempTableStem));
			}
			matcher.appendTail(named);
			SQLStatementFactory.addText(code, named);
		}
	}

	/**
	 * Returns the result set ID of the column the fraction of total measure is computed from: its
	 * numerator's column.
	 * @param fractionId the result set ID of the measure, returned when it has no numerator
	 */
	public static String getFractionOfTotalNumeratorId(final String fractionId, final RolapDataSelectionProcessor processor,
		final DataSelection dataSelection, final DataItem item)
	{
		// Assumes the item's expression is a FractionOfTotalExpression; any other expression makes
		// the cast throw ClassCastException.
		final DataItem numerator = ((FractionOfTotalExpression) item.getExpression()).getNumerator();
		return (numerator == null) ? fractionId : numerator.getResultSetID();
	}

	private static String generateSummaryTableCopy()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("proc sql;\n\tcreate table ").append("%RESULT_TABLE_NAME%SUMMARY_TMP").append(" as\n\tselect * from ").append(
				"%RESULT_TABLE_NAME%SUMMARY_FINAL").append(";");
		sb.append("\nquit;\n");
		return sb.toString();
	}

	private static String generateCorrectColumnOrdering(final ROLAPBuilderInformation rolapInfo)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("\nproc sql;\n");
		// Rebuilds the final table from the work table in the column order given by
		// generateResultColumnsList, then drops both work tables.
		sb.append("\tcreate table %RESULT_TABLE_NAME%SUMMARY_FINAL as\n");
		sb.append("\t\tselect ").append(generateResultColumnsList(rolapInfo));
		sb.append("\n\t\tfrom %RESULT_TABLE_NAME%SUMMARY_TMP;");
		sb.append("\n\tdrop table %RESULT_TABLE_NAME%SUMMARY_TMP;");
		sb.append("\n\tdrop table %RESULT_TABLE_NAME%SUMMARY_HIERARCHIES;");
		sb.append("\nquit;");
		return sb.toString();
	}

	private static String generateResultColumnsList(final ROLAPBuilderInformation rolapInfo)
	{
		final StringBuffer sb = new StringBuffer();
		final List categoryItems = rolapInfo.getCategoryItems();
		for (int i = 0; i < categoryItems.size(); i++)
		{
			final DataItem item = (DataItem) categoryItems.get(i);
			final String resultId = item.getResultSetID();
			sb.append(resultId).append(", ");
		}
		// The ", " left after the last category separates it from _TYPE_. With no categories, the
		// list starts at _TYPE_.
		sb.append("\n\t\t_TYPE_");
		final List measureItems = rolapInfo.getMeasureItems();
		for (int i = 0; i < measureItems.size(); i++)
		{
			sb.append(", ");
			final DataItem item = (DataItem) measureItems.get(i);
			sb.append(item.getResultSetID());
		}
		return sb.toString();
	}

	private static String generateAxisFractions(final ROLAPBuilderInformation rolapInfo, final boolean rowFirst) throws GenerationException
	{
		final List fractionItems = getFractionOfTotalItems(rolapInfo, rowFirst);
		if (fractionItems.isEmpty())
		{
			return "";
		}
		final StringBuffer sb = new StringBuffer();
		sb.append(generateHierarchies(rolapInfo, rowFirst));
		sb.append(generateFractions(rolapInfo, rowFirst, fractionItems));
		return sb.toString();
	}

	private static String generateFractions(final ROLAPBuilderInformation rolapInfo, final boolean rowFirst, final List fractionItems) throws GenerationException
	{
		final StringBuffer sb = new StringBuffer();
		final StringBuffer fractionCalculations = new StringBuffer();
		for (final Iterator iterator = fractionItems.iterator(); iterator.hasNext();)
		{
			final DataItem item = (DataItem) iterator.next();
			final FractionOfTotalExpression fote = (FractionOfTotalExpression) item.getExpression();
			final DataItem numerator = fote.getNumerator();
			final String changeCriteria = generateDenominatorChangeCriteria(rolapInfo, fote);
			final HashMap strings = new HashMap();
			// With no numerator, the fraction's own column serves as the numerator.
			strings.put("numeratorId", (numerator == null) ? item.getResultSetID() : numerator.getResultSetID());
			strings.put("changeCriteria", changeCriteria);
			strings.put("fractionId", item.getResultSetID());
			strings.put("fractionFormat", GenerationUtil.generateFormatEqStatement(item));
			strings.put("fractionLabel", GenerationUtil.generateLabelEqStatement(item));
			final String calculamodel = "\t/* ********* a denominator for a fraction ********* */\n";
			// retain keeps the denominator from row to row; it starts at 1.00 until the first
			// change row sets it.
			final String retainmodel = "\tretain _denom_{fractionId} 1.00;\n";
			// On a row where the change criteria hold, the denominator becomes that row's
			// numerator. Every _bit_ flag sorts ahead of its category, and '0' sorts before '1',
			// so a row whose flag is 0 comes first in its group and supplies the denominator for
			// the rows after it.
			final String calcmodel = "\t_newd_{fractionId} = {changeCriteria};\n\n\tif _newd_{fractionId} then _denom_{fractionId} = {numeratorId};\n";
			// A zero denominator gives a SAS missing value instead of a division.
			final String calcmodel2 = "\tif _denom_{fractionId} = 0 then\n\t\t{fractionId} = .;\n\telse\n\t\t{fractionId} = {numeratorId} / _denom_{fractionId};\n\n";
			final String formatmodel = "{fractionFormat}";
			final String labelmodel = "{fractionLabel}";
			fractionCalculations.append(TemplateFormatter.format(calculamodel + retainmodel + "\tattrib {fractionId} " + formatmodel + " " + labelmodel + ";\n\n" + calcmodel + calcmodel2, strings));
		}
		final String orderByList = generateOrderByList(rowFirst, rolapInfo, " ");
		// The BY list matches the ORDER BY of SUMMARY_HIERARCHIES, as BY processing requires. The
		// drop removes all helper variables by their name prefixes.
		final String datama = "data %RESULT_TABLE_NAME%SUMMARY_TMP;\n\tset %RESULT_TABLE_NAME%SUMMARY_HIERARCHIES;\n\tby {orderByList};\n\n {fractionCalculations}\n\tdrop _bit_: _newd_: _denom_:;\nrun;\n";
		sb.append(TemplateFormatter.format(datama, "fractionCalculations", fractionCalculations.toString(), "orderByList", orderByList));
		return sb.toString();
	}

	private static String generateDenominatorChangeCriteria(final ROLAPBuilderInformation rolapInfo, final FractionOfTotalExpression fote) throws GenerationException
	{
		final int denominatorType = fote.getDenominatorType();
		final String changeCriteria;
		switch (denominatorType)
		{
		case 0:
		{
			changeCriteria = TemplateFormatter.format(CHANGE_CRITERIA_SUBTOTAL, "denominatorId", fote.getDenominator().getResultSetID());
		}
			break;
		case 1:
		{
			changeCriteria = CHANGE_CRITERIA_GRAND_TOTAL;
		}
			break;
		case 2:
		{
			// Type 2 takes its change criteria from axis 1, and type 3 from axis 0.
			changeCriteria = createChangeCriteria(rolapInfo, 1);
		}
			break;
		case 3:
		{
			changeCriteria = createChangeCriteria(rolapInfo, 0);
		}
			break;
		default:
			throw new GenerationException(IQDataServicesResourceBundle.getMessageString("FractionOfTotalStep.getFractionOfTotalItems.UnknownDenominatorType.fmt.txt",
					new Object[] { new Integer(denominatorType) }));
		}
		return changeCriteria;
	}

	private static String createChangeCriteria(final ROLAPBuilderInformation rolapInfo, final int axisIndex)
	{
		final List categoryDataItems = rolapInfo.getAxisInformation(axisIndex).getCategoryDataItems();
		final String s;
		// With no categories on the axis, the whole table is one group.
		if (categoryDataItems.isEmpty())
		{
			s = CHANGE_CRITERIA_GRAND_TOTAL;
		}
		else
		{
			// The last category of the axis is used, so its first. flag starts a new denominator
			// whenever any category value on that axis changes.
			final DataItem item = (DataItem) CollectionUtil.lastElement(categoryDataItems);
			s = TemplateFormatter.format(CHANGE_CRITERIA_SUBTOTAL, "denominatorId", item.getResultSetID());
		}
		return s;
	}

	private static List getFractionOfTotalItems(final ROLAPBuilderInformation rolapInfo, final boolean rowFirst) throws GenerationException
	{
		final List relevantCategories;
		if (rowFirst)
		{
			// The row-first pass checks denominators against the axis 1 categories, and the
			// column-first pass against axis 0.
			relevantCategories = CollectionUtil.newArrayList(rolapInfo.getAxisInformation(1).getCategoryDataItems());
		}
		else
		{
			relevantCategories = CollectionUtil.newArrayList(rolapInfo.getAxisInformation(0).getCategoryDataItems());
		}
		final List list = new ArrayList();
		final List fotItems = FractionOfTotalUtil.getFractionOfTotalItems(rolapInfo.getDataSelection());
		for (final Iterator iterator = fotItems.iterator(); iterator.hasNext();)
		{
			final DataItem item = (DataItem) iterator.next();
			final FractionOfTotalExpression expr = (FractionOfTotalExpression) item.getExpression();
			boolean includeOnThisPass = false;
			final int denominatorType = expr.getDenominatorType();
			switch (denominatorType)
			{
			case 0:
			{
				// A type 0 item runs only in the pass whose checked axis holds its denominator.
				// Types 1 and 3 run row-first, and type 2 runs column-first.
				includeOnThisPass = relevantCategories.contains(expr.getDenominator());
			}
				break;
			case 1:
			{
				includeOnThisPass = rowFirst;
			}
				break;
			case 2:
			{
				includeOnThisPass = !rowFirst;
			}
				break;
			case 3:
			{
				includeOnThisPass = rowFirst;
			}
				break;
			default:
				throw new GenerationException(IQDataServicesResourceBundle.getMessageString("FractionOfTotalStep.getFractionOfTotalItems.UnknownDenominatorType.fmt.txt",
						new Object[] { new Integer(denominatorType) }));
			}
			if (includeOnThisPass)
			{
				list.add(item);
			}
		}
		return list;
	}

	private static String generateHierarchies(final ROLAPBuilderInformation rolapInfo, final boolean rowFirst)
	{
		final StringBuffer datastep = new StringBuffer();
		final StringBuffer categoryBits = new StringBuffer();
		final int categoryCount = rolapInfo.getCategoryCount();
		final String[] categoryIds = rolapInfo.getCategoryIds();
		for (int i = 0; i < categoryCount; i++)
		{
			final String categoryId = categoryIds[i];
			final HashMap bitValues = new HashMap();
			bitValues.put("categoryId", categoryId);

			// position of this category's bit within the 32-character binary form of _type_
			bitValues.put("bitIndex", Integer.toString(33 - categoryCount + i));

			final String bitmodel = "\tsubstring(put(_type_, binary32.) from {bitIndex} for 1) as _bit_{categoryId} length=1";
			categoryBits.append(TemplateFormatter.format(bitmodel, bitValues));

			if (i != categoryCount - 1)
			{
				categoryBits.append(",\n");
			}
		}

		final String orderByList = generateOrderByList(rowFirst, rolapInfo, ", ");
		final String model = "\n\nproc sql;\ncreate table %RESULT_TABLE_NAME%SUMMARY_HIERARCHIES as\n  select *,\n{categoryBits}\n      from %RESULT_TABLE_NAME%SUMMARY_TMP\n      order by {orderByList};\nquit;\n\n\n";
		datastep.append(TemplateFormatter.format(model, "categoryBits", categoryBits.toString(), "orderByList", orderByList));
		return datastep.toString();
	}

	private static String generateOrderByList(final boolean rowFirst, final ROLAPBuilderInformation rolapInfo, final String separator)
	{
		final StringBuffer sb = new StringBuffer();
		final int[] axisOrder;
		if (rowFirst)
		{
			// Row-first sorts by the axis 0 categories and then axis 1; column-first reverses that
			// order.
			axisOrder = new int[] { 0, 1 };
		}
		else
		{
			axisOrder = new int[] { 1, 0 };
		}
		for (int i = 0; i < axisOrder.length; i++)
		{
			final String[] axisCatIds = rolapInfo.getAxisInformation(axisOrder[i]).getCategoryIds();
			for (int j = 0; j < axisCatIds.length; j++)
			{
				final String ids = axisCatIds[j];
				sb.append("_bit_").append(ids).append(separator).append(ids).append(separator);
			}
		}
		// Trims the trailing separator. For example, axis 0 {A} and axis 1 {B} with ", " give
		// "_bit_A, A, _bit_B, B". At least one category is needed; otherwise the length goes
		// negative and setLength throws.
		sb.setLength(sb.length() - separator.length());
		return sb.toString();
	}
}
