package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalLocationType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * ApplyForcedFormattingStep generates the code for an ApplyForcedFormatting data step to 
 * helps build applyForcedFormatting sections of SAS code.
 */
@Immutable
public final class ApplyForcedFormattingStep {

	/** System property that indicates if category item totals should be cleared when the apply forced formatting code is being built. */
	public static final String PROPERTY_SASQUERYSERVICES_CLEAR_CATEGORY_TOTALS = "SASQueryServices.ClearCategoryTotals"; //$NON-NLS-1$
	/** Maximum allowable number of characters allowed in data step part of generated apply forced formatting SAS program line. */ 
	private final static int MAX_SIZE = 79;

	/**
	 * Is an apply forced formatted step needed?
	 * @param dataSelection The data selection to check.
	 * @param isChildQuery The child query flag to help determine if data is formatted.
	 * @return Is an apply forced formatted step needed?
	 */
	public static boolean isNeeded(DataSelection dataSelection, boolean isChildQuery) {
		boolean isNeeded = false;
		Iterator<SelectedItem> it = dataSelection.getSelectedItems().iterator();
		// The scan stops at the first output item whose data is formatted. This matches the
		// condition that makes addCode emit a data step.
		while (!isNeeded && it.hasNext()) {
			final SelectedItem selectedItem = it.next();
			final Role role = selectedItem.getRole();

			final boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
			if (isOutputResultItem) {
				isNeeded = GenerationUtil.isOutputDataFormatted(dataSelection, selectedItem, isChildQuery);
			}
		}
		return isNeeded;
	}

	/**
	 * Generate the code for an apply forced formatting data step step to help assemble child sub query SAS code.
	 * @param compositeList A list used to add new components and collect generated SAS code.
	 * @param dsProcessor Current dataset processor.
	 * @param dataSelection Parent data selection used to determine properties to control code generation and alias naming. 
	 * @param isChildQuery Child query flag.
	 * @param inputTableName Input table for data step.
	 * @param outputTableName Output table for data step.
	 * @param distinctValues Distinct values flag.
	 * @param inProcSQL In PROC SQL entering flag.
	 * @return In PROC SQL leaving flag.
	 * @throws GenerationException Unable to generate apply forced formatted data step.
	 */
	public static boolean addCode(
			List<SQLComponentAbstract> compositeList,
			DataSelectionProcessorAbstract dsProcessor, 
			DataSelection dataSelection,
			boolean isChildQuery,
			String inputTableName, String outputTableName,
			boolean distinctValues,
			boolean inProcSQL
			)
	throws GenerationException {
		final HashMap<String, String> tooLongAlias = new HashMap<String, String>();
		boolean transform = false;
		List<String> outputColumnIdentifiers = new ArrayList<String>();
		// order is used...
		Map<String, String> outputColumnLabels = new LinkedHashMap<String, String>();
		Map<String, String> ffColumnSources = new LinkedHashMap<String, String>();
		Map<String, String> ffColumnFormats = new LinkedHashMap<String, String>();
		List<String> ffColumnCategories = new ArrayList<String>();
		for (SelectedItem selectedItem : dataSelection.getSelectedItems()) {
			final DataItem dataItem = selectedItem.getItem();
			final Role role = selectedItem.getRole();

			final boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
			if (isOutputResultItem) {
				final String alias = dataItem.getResultSetID();
				final boolean formatOutput = GenerationUtil.isOutputDataFormatted(dataSelection, selectedItem, isChildQuery);
				String label = dataItem.getLabel();
				if (formatOutput) {
					transform = true;
					String format = GenerationUtil.generateFormat(dataItem);
					boolean useFormat = (format != null) && (format.trim().length() > 0);
					if (useFormat) {
						if ("$.".equals(format)) { //$NON-NLS-1$
							// replace the bare "$." format with "$char."
							format = "$char."; //$NON-NLS-1$
						}
						// the unformatted source column is renamed to a unique alias suffixed with _unf
						final String oldColumnAlias = createAlias(tooLongAlias, "", alias, "_unf"); //$NON-NLS-1$ //$NON-NLS-2$
						// Sources are keyed by output alias, while formats are keyed by the
						// renamed source alias. writeNewOutputColumnCalcs relies on following that
						// two-step lookup.
						ffColumnSources.put(alias, oldColumnAlias);
						ffColumnFormats.put(oldColumnAlias, format);
					}
				}
				// Every output item is kept and labelled, formatted or not. The list order fixes
				// both the keep list and the attrib order of the output columns.
				outputColumnIdentifiers.add(alias);
				outputColumnLabels.put(alias, label);
				// Category items are recorded whether or not they are formatted. Clearing applies
				// only to those that also have a source alias.
				if (dataItem.getUsage().equals(DataItemActionType.USAGE_CATEGORY)) {
					ffColumnCategories.add(alias);
				}
			}
		}
		if (transform) {
			// The data step and the delete that follows are emitted outside PROC SQL, so an open
			// PROC SQL is ended first and false is handed back to the caller.
			if (inProcSQL) {
				// Exit PROC SQL...
				SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);
				inProcSQL = false;
			}
			final StringBuffer dataStep = generateApplyForcedFormattingDataStep(dsProcessor, dataSelection, inputTableName, outputTableName, outputColumnIdentifiers, outputColumnLabels, ffColumnSources, ffColumnFormats, ffColumnCategories);
			SQLStatementFactory.addText(compositeList, dataStep);
			// SAS table names ignore case, so equal names mean the data step rewrote the input in
			// place and there is nothing left to delete.
			if (!inputTableName.equalsIgnoreCase(outputTableName)) {
				SQLStatementFactory.addProcDeleteDataByName(compositeList, dsProcessor, inputTableName);
			}
		} else {
			// Without forced formatting the input is simply renamed to the output. When the names
			// match, no code at all is emitted and PROC SQL stays open.
			if (!inputTableName.equalsIgnoreCase(outputTableName)) {
				if (inProcSQL) {
					// Exit PROC SQL...
					SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);
					inProcSQL = false;
				}
				SQLStatementFactory.addProcDataSetsRename(compositeList, inputTableName, outputTableName);
			}
		}
		return inProcSQL;
	}

	/**
	 * Generate the ApplyForcedFormatting data step SAS code.
	 * @param dsProcessor Current dataset processor.
	 * @param dataSelection Parent data selection used to determine properties to control code generation and alias naming. 
	 * @param inputTableName Input table for data step.
	 * @param outputTableName Output table for data step.
	 * @param outputColumnIdentifiers A list of output column identifiers.
	 * @param outputColumnLabels A map of output columns and their labels.
	 * @param ffColumnSources A map of columns to aliases.
	 * @param ffColumnFormats A map of columns to formats. 
	 * @param ffColumnCategories A list of columns with categories 
	 * @return The apply forced formatting data step SAS code.
	 * @throws GenerationException Generation of the data step failed.
	 */
	private static StringBuffer generateApplyForcedFormattingDataStep(
			DataSelectionProcessorAbstract dsProcessor, 
			DataSelection dataSelection,
			String inputTableName, String outputTableName,
			List<String> outputColumnIdentifiers,
			Map<String, String> outputColumnLabels,
			Map<String, String> ffColumnSources,
			Map<String, String> ffColumnFormats,
			List<String> ffColumnCategories
			)
	throws GenerationException {
		boolean clearCatTotalsAtStart = false;
		boolean clearCatTotalsAtEnd = false;
		final TotalingType totalingType = dataSelection.getTotalingType(Role.COLUMN);
		// Clearing is considered only when the column role has a real total and at least one
		// column is forced formatted.
		if ((totalingType != null) && !TotalingType.TOTAL_NONE.equals(totalingType)) {
			// A column side item is computed for this total...
			if (!ffColumnFormats.isEmpty()) {
				final BusinessQueryTotalLocationType totalLocation = dataSelection.getTotalLocation();
				for (int i = 0; i < outputColumnIdentifiers.size(); i++) {
					final String outputColumnName = outputColumnIdentifiers.get(i);
					String oldColumnAlias = ffColumnSources.get(outputColumnName);
					// Only a category item that is also forced formatted counts, and the loop
					// stops at the first one, so at most one of the two clear flags is set. With
					// the total row at top and column at left, the first observation is blanked.
					// With any other location, the last one is.
					if ((oldColumnAlias != null) && ffColumnCategories.contains(outputColumnName)) {
						// There is a category item that needs cleared...
						if (totalLocation.equals(BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT)) {
							clearCatTotalsAtStart = true;
							break;
						} else {
							clearCatTotalsAtEnd = true;
							break;
						}
					}
				}
			}
		}
		
		boolean clearCategoryTotals = false;
		try {
			// Boolean.getBoolean is true only when the system property equals "true", ignoring
			// case. Any failure reading it, such as a security manager refusing access, leaves
			// clearing off, so totals are blanked only when this property and a location flag are
			// both set.
			clearCategoryTotals = Boolean.getBoolean(PROPERTY_SASQUERYSERVICES_CLEAR_CATEGORY_TOTALS);
		} catch (Throwable t) {
			// no props
			clearCategoryTotals = false;
		}

		final StringBuffer dataStep = new StringBuffer();
		dataStep.append("data ").append(outputTableName).append("("); //$NON-NLS-1$ //$NON-NLS-2$
		
		/*
		 * keep=column1             
		 *      ...
		 *      column99
		 */
		dataStep.append("\n   keep="); //$NON-NLS-1$
		// The primer 8 is the width of "   keep=" already on the line.
		writeOutputColumns(dataStep, dsProcessor, outputColumnIdentifiers, 8);
		dataStep.append("\n   );"); //$NON-NLS-1$

		/*
		 * Order is added here in order to get the var order preserved in the generated data set.
		 * attrib column1 label='...';
		 *    ...
		 * attrib column99 label='...';
		 */
		dataStep.append("\n   /* pre-assign the label for output columns in order to preserve their order */"); //$NON-NLS-1$
		writeOutputColumnAttribs(dataStep, outputColumnIdentifiers, outputColumnLabels, dsProcessor);
		dataStep.append("\n"); //$NON-NLS-1$
		
		dataStep.append("\n   set ").append(inputTableName); //$NON-NLS-1$
		if (!ffColumnSources.isEmpty()) {
			/*
			 * rename=(column1=column1_unf ...
			 *         column2=column2_unf)
			 */
			dataStep.append("(\n      rename=("); //$NON-NLS-1$
			writeRenameColumns(dataStep, outputColumnIdentifiers, ffColumnSources, dsProcessor, 14);
			dataStep.append(")\n      )"); //$NON-NLS-1$
		}
			
		// "end=eof" must be added exactly when the "if not eof" branch in
		// writeNewOutputColumnCalcs can be generated, or the generated code would test an
		// undefined variable.
		if (clearCatTotalsAtEnd && clearCategoryTotals) {
			dataStep.append(" end=eof"); //$NON-NLS-1$
		}
		
		dataStep.append(";\n"); //$NON-NLS-1$

		// The renamed "_unf" sources are read by set but are not in the keep list, so only the
		// recalculated formatted columns reach the output table.
		if (!ffColumnFormats.isEmpty()) {
			/*
			 * column1 = <formatted column1_unf>;
			 *    ...
			 * column99 = <formatted column99_unf>;
			 */
			dataStep.append("\n   /* calculate forced formatted output columns */"); //$NON-NLS-1$
			writeNewOutputColumnCalcs(dataStep, outputColumnIdentifiers, ffColumnSources, ffColumnFormats, dsProcessor, ffColumnCategories, clearCatTotalsAtStart, clearCatTotalsAtEnd, clearCategoryTotals);
			dataStep.append("\n"); //$NON-NLS-1$
		}
		
		dataStep.append("\nrun;"); //$NON-NLS-1$

		return dataStep;
	}

	/**
	 * Helper method to add a new alias for a column that is being forced formatted.
	 * @param aliasMap A map of alias to aliases.
	 * @param prefix A string prefix to be added to label.
	 * @param stem The base string to prefix.
	 * @param suffix A string suffix to be appended to the stem.
	 * @return Generated unique alias stem. 
	 * @throws GenerationException A unique alias could not be generated.
	 */
	/* package */ static String createAlias(Map<String, String> aliasMap, String prefix, String stem, String suffix)
	throws GenerationException {
		final String requested = prefix + stem + suffix;
		int i = 0;
		String testAlias = requested; 

		while (aliasMap.containsKey(testAlias)) {
			// Only an alias that collides is checked for length; a free requested alias is
			// returned at once whatever its length. Once a colliding candidate passes 31
			// characters, the stem is swapped for "ID" and numbering restarts, so "ID_unf" itself
			// is skipped and the next try is "ID_unf1". If the stem is already "ID", generation
			// fails.
			if (testAlias.length() > 31) {
				// too long: retry once with the stem "ID", fail if that is too long as well
				if (stem.equalsIgnoreCase("ID")) { //$NON-NLS-1$
					final MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter(
							"ApplyForcedFormattingStep.UniqueAliasFail.fmt.txt", requested, testAlias); //$NON-NLS-1$
					throw new GenerationException(mft);
				} else {
					// First failure...
					stem = "ID"; //$NON-NLS-1$
					i = 0;
				}
			}
			i++;
			testAlias = prefix + stem + suffix + i;
		} 
		// The map is keyed by the generated alias and holds the requested name, so a later call
		// with the same stem numbers on. For example, two items with result set ID "SALES" get
		// "SALES_unf" and then "SALES_unf1".
		aliasMap.put(testAlias, requested);
		return testAlias;
	}

	/**
	 * Write out a list of columns with formatted line breaks.
	 * @param dataStep Data step text being assembled.
	 * @param dsProcessor Dataset processor.
	 * @param outputColumnIdentifiers A list of output column identifiers.
	 * @param len Primer length for column line.
	 * @throws GenerationException
	 */
	public static void writeOutputColumns(StringBuffer dataStep, DataSelectionProcessorAbstract dsProcessor, Collection<String> outputColumnIdentifiers, int len) throws GenerationException {
		// len is the running width of the current line. A wrap restarts it at the 6 indent spaces
		// plus the identifier. For example, with primer 8 and a 10-character identifier, len
		// becomes 18, then 19 after the separating space.
		boolean first = true;
		for (String columnName : outputColumnIdentifiers) {
			String identifier = dsProcessor.generateDataStepVar(columnName);
			len += identifier.length();
			if (len + (first ? 0 : 1) > MAX_SIZE) {
				dataStep.append("\n      "); //$NON-NLS-1$
				len = 6 + identifier.length();
			} else {
				if (first) {
					first = false;
				} else {
					dataStep.append(' ');
					len++;
				}
			}
			dataStep.append(identifier);
		}
	}

	/**
	 * Write out the list of columns with rename aliasing.
	 * @param dataStep Data step text being assembled.
	 * @param outputColumnIdentifiers A list of output column identifiers.
	 * @param ffColumnSources A map of columns that have forced formatting rename aliases.
	 * @param dsProcessor Dataset processor.
	 * @param len Primer length for column line.
	 * @throws GenerationException
	 */
	private static void writeRenameColumns(StringBuffer dataStep, 
			List<String> outputColumnIdentifiers, Map<String, String> ffColumnSources,
			DataSelectionProcessorAbstract dsProcessor, int len)
	throws GenerationException {
		int found = 0;
		for (int i = 0; i < outputColumnIdentifiers.size(); i++) {
			final String fromColumnName = outputColumnIdentifiers.get(i);
			final String destColumnName = ffColumnSources.get(fromColumnName);
			if (destColumnName != null) {
				final String fromIdentifier = dsProcessor.generateDataStepVar(fromColumnName);
				final String destIdentifier = dsProcessor.generateDataStepVar(destColumnName);
				
				// Each pair counts as its two identifiers plus the "=" sign. A wrap restarts the
				// width at the 9 indent spaces plus that pair.
				len += fromIdentifier.length() + 1 + destIdentifier.length();
				if (len + (found > 0 ? 1 : 0) > MAX_SIZE) {
					dataStep.append("\n         "); //$NON-NLS-1$
					len = 9 + fromIdentifier.length() + 1 + destIdentifier.length();
				} else {
					// found, rather than the loop index, decides the separator, because output
					// columns without a source alias are skipped.
					if (found > 0) {
						dataStep.append(' ');
						len++;
					}
				}
				dataStep.append(fromIdentifier).append('=').append(destIdentifier);
				found++;
			}
		}
	}

	/**
	 * Generate attribute SAS code for each output item.
	 * @param dataStep Data step text being assembled.
	 * @param outputColumnIdentifiers A list of output column identifiers.
	 * @param outputColumnLabels A map of output columns and their labels.
	 * @param dsProcessor Dataset processor.
	 * @throws GenerationException
	 */
	private static void writeOutputColumnAttribs(StringBuffer dataStep, List<String> outputColumnIdentifiers, Map<String, String> outputColumnLabels, DataSelectionProcessorAbstract dsProcessor) 
	throws GenerationException {
		
		for (int i = 0; i < outputColumnIdentifiers.size(); i++) {
			final String outputColumnName = outputColumnIdentifiers.get(i);
			final String outputIdentifier = dsProcessor.generateDataStepVar(outputColumnName);
			final String quotedLabel = GenerationUtil.generateQuotedLiteral(outputColumnLabels.get(outputColumnName));
			dataStep.append("\n   attrib ").append(outputIdentifier).append(" label=").append(quotedLabel).append(';'); //$NON-NLS-1$ //$NON-NLS-2$ 
		}

	}
	
	/**
	 * Generate new output columns for columns that are forced formatted.
	 * The format specified for the alias is used.
	 * The contents of the variable are converted to a string using the format.
	 * @param dataStep Data step text being assembled.
	 * @param outputColumnIdentifiers A list of output column identifiers.
	 * @param ffColumnSources A map of columns that have forced formatting rename aliases.
	 * @param ffColumnFormats A map of columns to formats. 
	 * @param dsProcessor Dataset processor.
	 * @param ffColumnCategories A list of columns with categories 
	 * @param clearCatTotalsAtEnd Clear category totals at end
	 * @param clearCatTotalsAtStart Clear category totals at start
	 * @param clearCategoryTotals Whether category totals are blanked at all
	 * @throws GenerationException
	 */
	private static void writeNewOutputColumnCalcs(StringBuffer dataStep, List<String> outputColumnIdentifiers,
			Map<String, String> ffColumnSources, Map<String, String> ffColumnFormats,
			DataSelectionProcessorAbstract dsProcessor, List<String> ffColumnCategories,
			boolean clearCatTotalsAtStart, boolean clearCatTotalsAtEnd, boolean clearCategoryTotals) throws GenerationException {
		for (int i = 0; i < outputColumnIdentifiers.size(); i++) {
			final String outputColumnName = outputColumnIdentifiers.get(i);
			final String oldColumnAlias = ffColumnSources.get(outputColumnName);
			// Columns that are not forced formatted pass through unchanged from the set statement,
			// so no assignment is written for them.
			if (oldColumnAlias != null) {
				final String newOutputIdentifier = dsProcessor.generateDataStepVar(outputColumnName);
				final String format = ffColumnFormats.get(oldColumnAlias);
				final String oldColumnIdentifier = dsProcessor.generateDataStepVar(oldColumnAlias);
				
				final String code = GenerationUtil.generateDataStepPut(oldColumnIdentifier, format);
				if (clearCategoryTotals) {
					if (ffColumnCategories.contains(outputColumnName)) {
						if (clearCatTotalsAtEnd) {
							// eof is true only on the last observation read, so the formatted
							// value is written everywhere except the bottom total row, which gets
							// a blank.
							dataStep.append("\n   if not eof then"); //$NON-NLS-1$
							dataStep.append("\n      ").append(newOutputIdentifier).append(" = ").append(code).append(';'); //$NON-NLS-1$ //$NON-NLS-2$
							dataStep.append("\n   else ").append(newOutputIdentifier).append(" = ' ';"); //$NON-NLS-1$ //$NON-NLS-2$
						} else if (clearCatTotalsAtStart) {
							// _n_ counts data step iterations from 1, so only the first
							// observation, the top total row, is left blank.
							dataStep.append("\n   if _n_ > 1 then"); //$NON-NLS-1$
							dataStep.append("\n      ").append(newOutputIdentifier).append(" = ").append(code).append(';'); //$NON-NLS-1$ //$NON-NLS-2$
							dataStep.append("\n   else ").append(newOutputIdentifier).append(" = ' ';"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							dataStep.append("\n   ").append(newOutputIdentifier).append(" = ").append(code).append(';'); //$NON-NLS-1$ //$NON-NLS-2$ 
						}
					} else {
						dataStep.append("\n   ").append(newOutputIdentifier).append(" = ").append(code).append(';'); //$NON-NLS-1$ //$NON-NLS-2$ 
					}
				} else {
					// default code unless clearCatTotals... 
					dataStep.append("\n   ").append(newOutputIdentifier).append(" = ").append(code).append(';'); //$NON-NLS-1$ //$NON-NLS-2$ 
				}
			}
		}
	}
}
