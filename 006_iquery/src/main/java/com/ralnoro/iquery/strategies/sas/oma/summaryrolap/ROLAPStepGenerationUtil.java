package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class hosts utility methods used by the ROLAP generation steps.
 * This class holds no instance variables and thus is safe for multithreaded operations
 */
@Immutable
public class ROLAPStepGenerationUtil {
	private static final Logger _logger = LogManager.getLogger(ROLAPStepGenerationUtil.class);

	/**
	 * Adds up the total type values of the given categories.
	 * @param filteredCategoriesList The List of Categories for which total value are to be summed
	 * @param rolapInfo Characteristics of the query
	 * @return The output total type value
	 * @throws GenerationException 
	 */
	static int getSumOfTotalTypeForCategories(List<? extends DataItem> filteredCategoriesList, ROLAPBuilderInformation rolapInfo) throws GenerationException {
		// An empty list gives 0.
		int type = 0;

		for (DataItem item : filteredCategoriesList) {
			type += rolapInfo.getTotalTypeValueForCategory(item);
		}
		return type;
	}

	/**
	 * Parses the tuple criteria and, for each one, adds the matching category to outputCats
	 * and the member value to outputValues.
	 *   @param categoriesOnTheSameAxis
	 *   @param axisTupleCriteria
	 *   @param outputCats
	 *   @param outputValues
	 *   @throws GenerationException if a criterion is malformed or names no known category
	 */
	static void getTupleCriteria(List<? extends DataItem> categoriesOnTheSameAxis, List<String> axisTupleCriteria, List<DataItem> outputCats, List<String> outputValues) throws GenerationException {
		// outputCats and outputValues grow together, one entry per criterion, so equal indexes
		// always pair a category with its value. The append methods below rely on this.
		for (String axisTupleCriterion : axisTupleCriteria) {
			String tupleElementUniqueName = axisTupleCriterion;

			String diUnicName;
			DataItem itemFound = null;

			try {
				// The result set ID runs from index 3 up to the first "]". If there is no "]",
				// indexOf gives -1 and substring throws, which is reported as a syntax error.
				int indexOf = tupleElementUniqueName.indexOf("]");
				diUnicName = tupleElementUniqueName.substring(3, indexOf); // Result set ID of the category
			} catch (IndexOutOfBoundsException e) {
				MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("AggregatedFilterStep.generateCategoryEqualValue.TupleSyntaxError.fmt.txt");
				_logger.error(formatter);
				throw new GenerationException(formatter, e);
			}

			// Stops at the first category whose result set ID matches, so if IDs repeat the
			// earlier category wins.
			for (Iterator<? extends DataItem> iter = categoriesOnTheSameAxis.iterator(); (itemFound == null) && iter.hasNext();) {
				DataItem category = iter.next();

				if (diUnicName.equals(category.getResultSetID())) {
					itemFound = category;
				}
			}

			// A criterion that names no category on this axis fails the whole call. Entries
			// already added to the output lists stay there.
			if (itemFound == null) {
				MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("AggregatedFilterStep.generateCategoryEqualValue.NoCategoryValue.txt");
				throw new GenerationException(mft);
			}

			String value;

			try {
				// If there is no "[", the value starts at index 0. If the last "]" comes before
				// the last "[", substring throws and a syntax error is reported.
				int lastIndexOf = tupleElementUniqueName.lastIndexOf("[");
				int lastIndexOf2 = tupleElementUniqueName.lastIndexOf("]");
				value = tupleElementUniqueName.substring(lastIndexOf + 1, lastIndexOf2); // Text inside the last brackets, e.g. "ATTR" in "..[Column].[ATTR]"
			} catch (IndexOutOfBoundsException e) {
				MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("AggregatedFilterStep.generateCategoryEqualValue.TupleSyntaxError.fmt.txt");
				_logger.error(formatter);
				throw new GenerationException(formatter, e);
			}

			outputCats.add(itemFound);
			outputValues.add(value);
		}
	}

	/**
	 * @param dsProcessor
	 * @param di
	 * @param rbi
	 * @return the start of an "if missing(...) and _type_ in (...) then " statement for the given category
	 * @throws GenerationException 
	 */
	static String createTotalReplacementString(RolapDataSelectionProcessor dsProcessor, DataItem di, ROLAPBuilderInformation rbi) throws GenerationException {
		StringBuffer replacementValueString = new StringBuffer();

		String identifier = dsProcessor.generateDataStepVar(di.getResultSetID());

		replacementValueString.append("\nif missing(" + identifier + ") and ");
		replacementValueString.append(generateExcludedTypeIn(di, rbi));
		replacementValueString.append(" then ");

		return replacementValueString.toString();
	}

	/**
	 * Builds the list of _type_ values from 0 to getMaxTotalTypes(), inclusive, that share no bit
	 * with the category's mask. Example: mask 2 and max 3 give "_type_ in (0,1)". 0 & mask is
	 * always 0, so type 0 is always written and the list is never empty.
	 */
	static String generateExcludedTypeIn(DataItem di, ROLAPBuilderInformation rbi) {
		StringBuffer replacementValueString = new StringBuffer();

		replacementValueString.append("_type_ in (");

		int typeMask = rbi.calculateTotalTypeMask(di);

		int maxTotalTypes = rbi.getMaxTotalTypes();

		boolean excluded = true;
		boolean inTotal = false;
		boolean foundValue = false;

		for (int i = 0; i <= maxTotalTypes; i++) {
			inTotal = false;
			if ((i & typeMask) > 0) {
				inTotal = true;
			}

			if ((inTotal && (!excluded)) || ((!inTotal) && (excluded))) {
				// Write the type when its membership in the mask differs from the excluded flag

				if (foundValue) {
					replacementValueString.append(",");
				}

				replacementValueString.append(i);
				foundValue = true;
			}
		}

		replacementValueString.append(")");

		return replacementValueString.toString();
	}

	/**
	 * @param dsProcessor
	 * @param rolapInfo
	 * @return the ordered list of columns that show up in the result
	 * @throws GenerationException 
	 */
	public static List<String> getResultColumnsList(RolapDataSelectionProcessor dsProcessor, ROLAPBuilderInformation rolapInfo) throws GenerationException {
		// Column order is the categories, then _TYPE_, then the measures. Example: two categories
		// and one measure give four columns, with _TYPE_ at index 2.
		ArrayList<String> columns = new ArrayList<String>();
		List<DataItem> categories = rolapInfo.getCategoryItems();

		for (int i = 0; i < categories.size(); i++) {
			DataItem category = categories.get(i);
			columns.add(category.getResultSetID());
		}

		// Add the total type now
		columns.add("_TYPE_");

		// Get all measurement items

		List<DataItem> measures = rolapInfo.getMeasureItems();

		for (Iterator<DataItem> iter = measures.iterator(); iter.hasNext();) {
			DataItem measure = iter.next();
			columns.add(measure.getResultSetID());
		}

		return columns;
	}

	/**
	 * Appends the quoted tuple filters into the sql
	 */
	static void appendSqlTupleFilters(StringBuffer sql, DataSelectionProcessorAbstract dsProcessor, List<? extends DataItem> whereTupleCats, List<String> whereTupleValues) throws GenerationException {
		// A null list appends nothing. whereTupleValues must hold at least as many entries as
		// whereTupleCats. Each filter starts with "and", so the caller's where clause must already
		// hold a condition.
		if (whereTupleCats != null) {
			for (int i = 0; i < whereTupleCats.size(); i++) {
				DataItem itemFound = whereTupleCats.get(i);
				String value = whereTupleValues.get(i);

				sql.append("\n     and ");

				String categoryAlias = dsProcessor.generateColumnIdentifier(itemFound.getResultSetID());
				String format = GenerationUtil.generateFormat(itemFound);

				// A blank format or "$." compares the raw column. Any other format compares the
				// formatted value through a put.
				boolean useFormat = (format != null) && (format.trim().length() > 0) && (!format.equals("$."));

				if (useFormat) {
					String putSql = GenerationUtil.generatePut(dsProcessor, categoryAlias, format);
					sql.append(putSql);
				} else {
					sql.append(categoryAlias);
				}

				sql.append("=");
				sql.append(GenerationUtil.generateQuotedLiteral(value));
				sql.append(" ");
			}
		}
	}

	/**
	 * Appends the quoted tuple filters into the PROC RANK
	 */
	static void appendProcRankTupleFilters(StringBuffer procRank, DataSelectionProcessorAbstract dsProcessor, List<? extends DataItem> whereTupleCats, List<String> whereTupleValues) throws GenerationException {
		if (whereTupleCats != null) {
			for (int i = 0; i < whereTupleCats.size(); i++) {
				DataItem itemFound = whereTupleCats.get(i);
				String value = whereTupleValues.get(i);

				procRank.append("\n     and ");

				// Same as appendSqlTupleFilters but for PROC RANK, so it uses data step variable
				// names and a data step put instead of SQL column identifiers.
				String categoryAlias = dsProcessor.generateDataStepVar(itemFound.getResultSetID());
				String format = GenerationUtil.generateFormat(itemFound);

				boolean useFormat = ((format != null) && (format.trim().length() > 0) && (!format.equals("$.")));

				if (useFormat) {
					procRank.append(GenerationUtil.generateDataStepPut(categoryAlias, format));
				} else {
					procRank.append(categoryAlias);
				}

				procRank.append("=");
				procRank.append(GenerationUtil.generateQuotedLiteral(value));
				procRank.append(" ");
			}
		}
	}
}
