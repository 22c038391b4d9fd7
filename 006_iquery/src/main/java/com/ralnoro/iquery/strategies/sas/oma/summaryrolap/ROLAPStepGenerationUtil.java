package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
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
	 * The macro that drops tableName when the step before it failed.
	 */
	static String generatePerformStepMacro(String tableName) throws GenerationException {
		List<SQLComponentAbstract> code = new ArrayList<SQLComponentAbstract>();
		ExpandedProcSummaryStatement.addPerformStepMacro(code, null, tableName);
		return SQLComponentAbstract.writeCompositeList(code);
	}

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

	//force the result table name to have useful syntax
	static final String RESULT_TABLE_NAME = "%RESULT_TABLE_NAME%"; //$NON-NLS-1$

	/**
	 * Generate code to drop a table of a name that will be substituted with generation context.
	 * 
	 * @param tableName
	 * @return
	 */
	static String generateDropTable(final String tableName) {
		return generateDropViewsAndTables(new String[] {"table", tableName}); //$NON-NLS-1$
	}

	/**
	 * Generate a PROC SQL code fragment to drop a list of views and tables.
	 * <p>
	 * The parameter is a String Array in which each even index is a data definition type and it's odd neighbor is
	 * the name of the data definition to be dropped. Every occurance of these substrings will be replaced by a
	 * predefined values, so you can use them to drop a table or view generated by the SQL engine at a later step.
	 * <p>
	 * The substitutable names are the following:
	 * <ul>
	 * <li>%RESULT_TABLE_NAME%</li>
	 * </ul>
	 * 
	 */
	static String generateDropViewsAndTables(final String[] dataDefinitionsToDrop) {
		StringBuffer code = new StringBuffer();
		code.append("\nproc sql;"); //$NON-NLS-1$
		// The array is read in (type, name) pairs, so an odd length makes the i+1 read throw
		// ArrayIndexOutOfBoundsException. For example, {"view","A","table","B"} produces "drop
		// view A; drop table B;". An empty array yields only "proc sql;" and "quit;".
		for (int i=0; i<dataDefinitionsToDrop.length; i+=2) {
			code.append("\n\tdrop ").append(dataDefinitionsToDrop[i]).append(" "); //$NON-NLS-1$  //$NON-NLS-2$
			code.append(dataDefinitionsToDrop[i+1]);
			code.append(";"); //$NON-NLS-1$
		}
		code.append("\nquit;\n"); //$NON-NLS-1$
		return code.toString();
	}

	/**
	 * Drop and recreate result_view.
	 * 
	 * 
	 * @param sourceTable - must be part of program
	 * @return - string for step
	 */
	static String generateView(final String sourceTable) {
		StringBuffer buf = new StringBuffer();
		buf.append("\nproc sql;"); //$NON-NLS-1$
		// The view is dropped and then created in the same step, so each call replaces any
		// previous view of that name.
		buf.append("\n\tdrop view "); //$NON-NLS-1$
		buf.append(RESULT_TABLE_NAME);
		buf.append(";"); //$NON-NLS-1$
		//create result_table
		buf.append("\n\tcreate view "); //$NON-NLS-1$
		buf.append(RESULT_TABLE_NAME);
		buf.append(" as select * from "); //$NON-NLS-1$
		buf.append(sourceTable);
		buf.append(";"); //$NON-NLS-1$
		buf.append("\nquit;\n"); //$NON-NLS-1$
		return buf.toString();
	}

	/**
	 * Build the ON statement of a series of category name fields.
	 * 
	 * @param leftResultSet
	 * @param rightResultSet
	 * @param categories
	 * @return
	 */
	private static String generateONStatement(final String leftResultSet, final String rightResultSet, final List categories) throws GenerationException {
		StringBuffer buf = new StringBuffer("\n\ton "); //$NON-NLS-1$
		int categoryCount = 0;
		for (Iterator iter = categories.iterator(); iter.hasNext();) {
			// Only the second and later conditions get a leading "and". An empty category list
			// would leave a bare "on".
			if (categoryCount > 0) {
				buf.append("\n\tand "); //$NON-NLS-1$
			}
			final DataItem category = (DataItem) iter.next();
			final String resultID = category.getResultSetID();
			final String format = GenerationUtil.generateFormat(category);
			// A format of "$." means compare the raw columns. Otherwise both sides are compared
			// through PUT with the same format, so rows join on formatted values, for example
			// PUT(L.id,fmt)=PUT(R.id,fmt).
			if (!format.equals("$.")) { //$NON-NLS-1$
				buf.append("PUT("); //$NON-NLS-1$
				buf.append(leftResultSet);
				buf.append("."); //$NON-NLS-1$
				buf.append(resultID);
				buf.append(","); //$NON-NLS-1$
				buf.append(format);
				buf.append(")"); //$NON-NLS-1$
				buf.append("="); //$NON-NLS-1$
				buf.append("PUT("); //$NON-NLS-1$
				buf.append(rightResultSet);
				buf.append("."); //$NON-NLS-1$
				buf.append(resultID);
				buf.append(","); //$NON-NLS-1$
				buf.append(format);
				buf.append(")"); //$NON-NLS-1$
				buf.append(" "); //$NON-NLS-1$
			}
			else {
				buf.append(leftResultSet);
				buf.append("."); //$NON-NLS-1$
				buf.append(resultID);
				buf.append("="); //$NON-NLS-1$
				buf.append(rightResultSet);
				buf.append("."); //$NON-NLS-1$
				buf.append(resultID);
				buf.append(" "); //$NON-NLS-1$
			}

			categoryCount++;
		}
		return buf.toString();
	}

	/**
	 * Generates sql code that does an inner join on the RESULT TABLE and
	 * sql list.
	 * 
	 * @param categoriesToFilter
	 * @param outputTableName
	 * @param sqlList
	 * @return
	 * @throws GenerationException
	 */
	static String generateFilteredData(final List categoriesToFilter, final String outputTableName, final String sqlList) throws GenerationException {
		StringBuffer buf = new StringBuffer();
		// An empty list is rejected here because it would leave the ON clause without conditions.
		if (categoriesToFilter.size()==0) {
			throw new GenerationException(IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateFilteredData.NoFilteredCategoriesList.txt")); //$NON-NLS-1$
		}
		buf.append("\nproc sql;\ncreate table "); //$NON-NLS-1$
		buf.append(outputTableName);
		// The tables are qualified by aliases, since their names may carry a library.
		buf.append(" as\n\tselect L.*\n\tfrom "); //$NON-NLS-1$
		buf.append(RESULT_TABLE_NAME);
		buf.append(" L inner join "); //$NON-NLS-1$
		buf.append(sqlList);
		buf.append(" R"); //$NON-NLS-1$
		buf.append(generateONStatement("L", "R", categoriesToFilter)); //$NON-NLS-1$  //$NON-NLS-2$
		buf.append(";\nquit;\n"); //$NON-NLS-1$
		return buf.toString();
	}

	/**
	 * Get the sql string for filtering a category by id. It performs the needed format comparison
	 * but only handles string literals.
	 * 
	 * @param field
	 * @param operator
	 * @param literalValue
	 * @return
	 */
	private static String generateCategoryFilter(final DataItem field, final ComparisonOperator operator, final String literalValue) throws GenerationException {
		StringBuffer sqlCode = new StringBuffer();
		//check format
		final String format = GenerationUtil.generateFormat(field);
		if (!format.equals("$.")) {  //$NON-NLS-1$
			//use fields id to get build
			sqlCode.append("PUT("); //$NON-NLS-1$
			sqlCode.append(field.getResultSetID());
			sqlCode.append(","); //$NON-NLS-1$
			sqlCode.append(format);
			sqlCode.append(")"); //$NON-NLS-1$
			sqlCode.append(operator.toString());
			// The literal is always quoted, so the comparison is only correct for character
			// values.
			sqlCode.append(GenerationUtil.generateQuotedLiteral(literalValue));
			sqlCode.append(" "); //$NON-NLS-1$
		}
		else {
			sqlCode.append(field.getResultSetID());
			sqlCode.append(operator.toString());
			sqlCode.append(GenerationUtil.generateQuotedLiteral(literalValue));
			sqlCode.append(" "); //$NON-NLS-1$
		}
		return sqlCode.toString();
	}

	/**
	 * Build the filter for a list of drill tuples - these are AND'd together.
	 * 
	 * @param categories
	 * @param drillTuples
	 * @return
	 * @throws GenerationException
	 */
	static String generateCategoriesEqualValues(final List categories, final List drillTuples) throws GenerationException {
		StringBuffer buf = new StringBuffer();
		int filterCount = 0;
		for (Iterator iter = drillTuples.iterator(); iter.hasNext();) {
			final String drillTuple = (String) iter.next();
			// Every condition, the first included, starts with "and", so the result can only be
			// appended to an existing WHERE clause. An empty tuple list gives "".
			buf.append("\n\t\tand "); //$NON-NLS-1$
			buf.append(generateCategoryEqualValue(drillTuple, categories));
			filterCount++;
		}
		return buf.toString();
	}

	/**
	 * Given a single drill tuple and the list of categories, build the where clause
	 * that compares the matching category with the tuple value and return it as a
	 * string. The string will not start with an AND.
	 * 
	 * @param drillTuple
	 * @param categories
	 * @return
	 * @throws GenerationException
	 */
	static String generateCategoryEqualValue(final String drillTuple, final List categories) throws GenerationException {
		try {
			// The category ID is the text from index 3 up to the first "]", and the value is the
			// text between the last "[" and the last "]". A tuple that is too short or lacks these
			// brackets raises IndexOutOfBoundsException, which is reported as a syntax error.
			final String categoryID = drillTuple.substring(3, drillTuple.indexOf("]")); //$NON-NLS-1$
			for (Iterator iter = categories.iterator(); iter.hasNext();) {
				DataItem category = (DataItem) iter.next();
				if (categoryID.equals(category.getResultSetID())) {
					String value = drillTuple.substring(drillTuple.lastIndexOf("[") + 1, drillTuple.lastIndexOf("]")); //$NON-NLS-1$  //$NON-NLS-2$
					return generateCategoryFilter(category, ComparisonOperator.COMPARE_EQ, value);
				}
			}
			// A tuple whose ID matches no category throws; an empty condition is never returned.
			throw new GenerationException(IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateCategoryEqualValue.NoCategoryValue.txt")); //$NON-NLS-1$
		}
		catch(IndexOutOfBoundsException e) {
			throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateCategoryEqualValue.TupleSyntaxError.txt")); //$NON-NLS-1$
		}
	}
}
