package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcDataSets;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VisualTotalSubStep {

	/**
	 * Default value of the system property that determines whether the code to
	 * instantiate the visual totals in the summary data set should generate an
	 * UPDATE statement or the code which merges in the aggregate summary data set.
	 * The property may be set to "true", in which case we use UPDATE, or anything else.
	 */
	public static final String VISUALTOTALS_VIA_UPDATE_DEFAULT = "false";
	/**
	 * Read once when the class loads. Only a value equal to "true", ignoring case, enables UPDATE.
	 * Any other value, or an unset property, selects merge.
	 */
	private static boolean _genVisualTotalsViaUpdate = Boolean.valueOf(
			System.getProperty(
					IQSystemProperties.VISUALTOTALS_VIA_UPDATE,
					VISUALTOTALS_VIA_UPDATE_DEFAULT)).booleanValue();
	
	/**
	 * Returns true if visual totals should be generated via an update statement.
	 * 
	 * @return true if we should generate code using update instead of merge..
	 */
	public static boolean isVisualTotalsViaUpdate () {
		return _genVisualTotalsViaUpdate;
	}
	
	 /**
	 * Sets whether to generate code which uses update instead of merge of the
	 * various totals. The initial value comes from the system property, which
	 * defaults to VISUALTOTALS_VIA_UPDATE_DEFAULT.
	 * <p>
	 * 
	 * @param useIt
	 *            if true, use update instead of merge, otherwise use merge.
	 */
	public static void setVisualTotalsViaUpdate (boolean useIt) {
		// This is a static flag, so the change applies to every later generation in the JVM, not
		// just one query.
		_genVisualTotalsViaUpdate = useIt;
	}
	
	// Adds code to the specified code list to update visual totals.
	public static void addCode (
		List<SQLComponentAbstract> code,
		RolapDataSelectionProcessor dsProcessor,
		ROLAPBuilderInformation rolapInfo,
		Collection measureItems,	// DataItem
		String updateTableName,
		String vtTempTable,
		String note,
		boolean ignoreDisabledTotals)
	throws GenerationException
	{
		List<SQLComponentAbstract> vtCalcCode = new ArrayList<SQLComponentAbstract>();
		List<SQLComponentAbstract> vtUpdateCode = new ArrayList<SQLComponentAbstract>();
		StringBuffer reasons = null;		
		// Verbosity is checked against AggregatedFilterStep, not this class. When it is off,
		// reasons stays null and no reason text is written.
		if (IQSystemProperties.isVerboseProcCommentsEnabled(
				AggregatedFilterStep.class)) {
			reasons = new StringBuffer();
		}
		// The same table name is passed as both input and output, and measureItems is copied into
		// a new list for the typed overload.
		VisualTotalSubStep.addCode(
				vtCalcCode,
				vtUpdateCode, 
				reasons, 
				dsProcessor, 
				rolapInfo,
				updateTableName,
				updateTableName,
				new ArrayList(measureItems),
				vtTempTable,
				ignoreDisabledTotals);
		
		VisualTotalSubStep.addVtCode(code, updateTableName, reasons, vtCalcCode, vtUpdateCode, note);
	}
	
	public static void addVtCode (
		List<SQLComponentAbstract> code,
		String aggrFilteredSummaryTable,
		StringBuffer reasons,
		List<SQLComponentAbstract> vtCalcCode,
		List<SQLComponentAbstract> vtUpdateCode,
		String note) 
	{
		// Empty lists add nothing, not even the start and end comments.
		if (vtCalcCode.size() > 0) {
			SQLStatementFactory.addText(code, 
				"\n/* start: calculate visual totals" 
				+ note
				+ ((reasons != null) ? reasons.toString() : "") + " */");
			code.addAll(vtCalcCode);
			SQLStatementFactory.addText(code, 
					"\n/* end: calculate visual totals"
					+ note
					+ " */\n");
		}
		if (vtUpdateCode.size() > 0) {
			SQLStatementFactory.addText(code, 
					"\n/* start: update visual totals in "
					+ aggrFilteredSummaryTable
					+ note + " */\n");
			if (isVisualTotalsViaUpdate()) {
				SQLStatementFactory.addText(code, 
					"/* using data step update by _type_ and class vars */\n");
			}
			else {
				SQLStatementFactory.addText(code, 
					"/* using data step merge with drop/keep */\n");
			}
			code.addAll(vtUpdateCode);
			SQLStatementFactory.addText(code, 
					"\n/* end: update visual totals"
					+ note
					+ " */\n");
		}
	}
	
	/**
	 * Adds code to calculate visual totals and update the base summary.
	 * <p>
	 * @param vtCalcCode				Appended to with code to recalc visual totals.
	 * @param vtUpdateCode				Appended to with code to update in visual totals.
	 * @param optReasons				String buffer specified if reasons should be added to a comment in the code.
	 * @param dsProcessor				Current DataSelectionProcessor.
	 * @param rolapInfo                 Info about ROLAP results.
	 * @param inputTableName			Name of summarized table without visual totals.
	 * @param outputTableName			Name to put the updated table in after adding in visual totals.
	 * @param measureItems				Items needing visual totals.
	 * @param tempTableName				Name of temporary work table.
	 * @param ignoreDisabledTotals		If set, ignore disabled totals in figuring out which items to calc.
	 */
	 public static void addCode (
		List<SQLComponentAbstract> vtCalcCode,
		List<SQLComponentAbstract> vtUpdateCode,
		StringBuffer optReasons,
		RolapDataSelectionProcessor dsProcessor,
		ROLAPBuilderInformation rolapInfo,
		String inputTableName,
		String outputTableName,
		Collection<DataItem> measureItems,
		String tempTableName,
		boolean ignoreDisabledTotals)
		throws GenerationException
	{

		List<String> vtResultSetIds;
		if (!ignoreDisabledTotals) {
			// Split the items for total-handling and see if any have
			// totals disabled.
			Set<DataItem> onlyATs = new LinkedHashSet<DataItem>();
			Set<DataItem> onlySTs = new LinkedHashSet<DataItem>();
			Set<DataItem> onlyXTs = new LinkedHashSet<DataItem>();
			Set<DataItem> onlyCells = new LinkedHashSet<DataItem>();
			Collection<DataItem> outputVars =
				new LinkedHashSet<DataItem>(measureItems.size());
			DataSelection dataSelection = dsProcessor.getDataSelection();
			boolean hasDisabledTotals =
				ExpandedProcSummaryStatement.split(
					false, false, false, dataSelection, measureItems, 
					onlyATs, 
						onlySTs, onlyXTs, onlyCells, outputVars);
			// When split reports disabled totals, only the items it placed in onlyATs get visual
			// totals. Otherwise all measure items are considered.
			if (hasDisabledTotals) {
				vtResultSetIds = 
					getVisualTotalMeasureIds(dsProcessor, onlyATs, optReasons);
			} else {
				vtResultSetIds = 
					getVisualTotalMeasureIds(dsProcessor, measureItems, optReasons);
			}
		} else {
			vtResultSetIds = getVisualTotalMeasureIds(dsProcessor, measureItems, optReasons);
		}
		
		// With no qualifying measures, both code lists are left unchanged.
		if (vtResultSetIds.size() > 0) {
			addCode(vtCalcCode, vtUpdateCode, dsProcessor, rolapInfo, 
			  inputTableName, outputTableName, tempTableName, vtResultSetIds);
		}
	}
		
	/**
	 * Adds calculation code to two statement lists for updating the vis totals
	 * <p>
	 * The first list is the statement required to calculate the visual totals and
	 * the second contains the update code to apply those totals to the summarized table.
	 * 
	 * @param vtCalcCode				Appended to with calculation statements.
	 * @param vtUpdateCode				Appended to with update statements.
	 * @param dsProcessor				DataSelectionProcessor.
	 * @param rolapInfo                 Info about ROLAP results.
	 * @param inputTableName			Name of base summarized table.
	 * @param outputTableName			Name to assign the output data set.
	 * @param tempTableName				Name of temporary work table.
	 * @param measureIds				ResultSetIds for the measure items.
	 */
	private static void addCode (
		List<SQLComponentAbstract> vtCalcCode,
		List<SQLComponentAbstract> vtUpdateCode,
		RolapDataSelectionProcessor dsProcessor,
		ROLAPBuilderInformation rolapInfo,
		String inputTableName,
		String outputTableName,
		String tempTableName,
		final List<String> measureIds)
	throws GenerationException
	{
		// This is the _type_ value of the rows that are summed into the visual totals.
		int type = rolapInfo.getTotalTypeValueMax();
		final boolean useUpdate = isVisualTotalsViaUpdate();

		// Get the class variables -- keep those that have a
		// ResultSetID (not null nor empty string).
		final String[] categoryIds = rolapInfo.getCategoryIds();
		List<String> classIds = new ArrayList<String>();
		for (int i = 0; i < categoryIds.length; i++) {
			String rsid = categoryIds[i];
			// Null or empty category ids are skipped. If none remain, nothing is generated.
			if (rsid != null && rsid.length() > 0) {
				classIds.add(rsid);
			}
		}
		// Only bother if we have anything to do
		if (!classIds.isEmpty()) {
			// Next, only get the non-empty measureIds
			List<String> varIds = new ArrayList<String>();
			for (String rsid: measureIds) {
				if (rsid != null && rsid.length() > 0) {
					varIds.add(rsid);
				}
			}
			// As before, only bother if we have anything to do:
			if (!varIds.isEmpty()) {
				// See if we have any embedded totals to update.
				boolean hasEmbeddedTotalsToUpdate = hasEmbeddedTotals(dsProcessor);
				// With no embedded totals, no calc or update code is produced.
				if (hasEmbeddedTotalsToUpdate) {

					// Build classListText
					StringBuffer classListText = new StringBuffer();
					int lineLen = 0;
					for (String rsid: classIds) {
						String identifier = dsProcessor.generateDataStepVar(rsid);
						if (classListText.length() > 0) {
							// Wraps the list before it passes 80 columns. For example, with
							// lineLen 75 and a 6-character name, 75+6+1 = 82, so a newline and tab
							// are added. lineLen restarts at 1, the space brings it to 2, and the
							// name brings it to 8.
							if (lineLen + identifier.length() + 1 > 80) {
								classListText.append("\n\t");
								lineLen = 1;	// account for single tab character
							}
							lineLen++;
							classListText.append (' ');
						}
						classListText.append(identifier);
						lineLen += identifier.length();
					}

					// Build varListText
					lineLen = 0;
					StringBuffer varListText = new StringBuffer();
					for (String rsid: varIds) {
						String identifier = dsProcessor.generateDataStepVar(rsid);
						if (varListText.length() > 0) {
							if (lineLen + identifier.length() + 1 > 80) {
								varListText.append("\n\t");
								lineLen = 1;	// account for single tab character
							}
							lineLen++;
							varListText.append (' ');
						}
						varListText.append(identifier);
						lineLen += identifier.length();
					}

					StringBuffer calcCode = generateVtCalcCode(inputTableName, type,
						tempTableName, useUpdate, classIds.size(), classListText,
						varListText);
					SQLStatementFactory.addText(vtCalcCode, calcCode);

					// The data step always writes to 'outputTableName'.
					StringBuffer updateCode = generateVtUpdateCode(dsProcessor, 
						rolapInfo, inputTableName, outputTableName, tempTableName, useUpdate,
						classListText, varListText);
					SQLStatementFactory.addText(vtUpdateCode, updateCode);
					// The temp table is deleted only after the update code that reads it.
					SQLStatementFactory.addProcDeleteDataByName(vtUpdateCode, 
						dsProcessor, tempTableName);
				}
				// If there is nothing to do, but the names are different, rename:
				else if (!inputTableName.equals(outputTableName)) {
					SQLStatementFactory.addText(vtUpdateCode,
						ProcDataSets.generateRename(inputTableName, outputTableName));
				}
			}
		}
	}

	/**
	 * Returns the SAS language calculation code statement(s) to calculate vis totals.
	 *
	 * @param inputTableName    name of base aggregated table.
	 * @param type              numeric value to select subtype
	 * @param tempTableName     to put the visual totals.
	 * @param useUpdate         uses ways 0 to N (size of class list - 1) if true.
	 * @param numClasses        number of classification variables.
	 * @param classListText     classification variable text sorted appropriately
	 * @param varListText       measure variable text sorted appropriately.
	 */
	private static StringBuffer generateVtCalcCode (String inputTableName,
		int type, String tempTableName, boolean useUpdate,
		int numClasses, StringBuffer classListText, StringBuffer varListText) {
		StringBuffer calcCode = new StringBuffer();

		// Only rows whose _type_ equals rolapInfo.getTotalTypeValueMax() are summed, so the
		// recomputed totals come from those rows alone. MISSING keeps missing class values as
		// their own groups.
		calcCode.append("\nPROC SUMMARY data=")
			.append(inputTableName)
			.append("(where=(_type_ = ")
			.append(type)
			.append(")) missing;\n");
		calcCode.append("  class ")
			.append(classListText)
			.append(";\n");
		calcCode.append("  var   ")
			.append(varListText)
			.append(";\n");
		if (useUpdate) {
			// Only the update form limits the crossings. With 3 class variables this emits "ways 0
			// to 2", leaving out the full 3-way crossing that the detail rows already hold. The
			// merge form emits no WAYS statement.
			calcCode.append ("  ways 0 to ").append(numClasses - 1).append (";\n");
		}
		calcCode.append("  output out=")
			.append(tempTableName)
			.append("(drop=_freq_) sum=;\n");
		calcCode.append("run;");
		return calcCode;
	}

	/**
	 * Returns the SAS language update code statement(s) to update vis totals.
	 *
	 * @param dsProcessor       Used for generating the sas data step variable names
	 * @param rolapInfo         Info about ROLAP results.
	 * @param inputTableName    name of base aggregated table.
	 * @param outputTableName   name of output aggregated table.
	 * @param tempTableName     containing the visual totals.
	 * @param useUpdate         generates an update statement if true, otherwise a merge.
	 * @param classListText     classification variable text sorted appropriately
	 * @param varListText       measure variable text sorted appropriately.
	 * @throws GenerationException if we can't figure out the data step vars
	 */
	private static StringBuffer generateVtUpdateCode (RolapDataSelectionProcessor dsProcessor,
		ROLAPBuilderInformation rolapInfo, String inputTableName, String outputTableName,
		String tempTableName, boolean useUpdate,
		StringBuffer classListText, StringBuffer varListText)
			throws GenerationException
	{
		StringBuffer updateCode = new StringBuffer();

		// The step always writes outputTableName and reads inputTableName and tempTableName. When
		// both names are the same, as in the four-argument caller, the table is rewritten in
		// place.
		updateCode.append("\nData ")
			.append(outputTableName)
			.append(";\n");
		if (useUpdate) {
			// UPDATE matches rows on _type_ plus the class variables. Both inputs must be ordered
			// by those variables.
			updateCode.append ("  update ").append (inputTableName).append (" ").append (tempTableName).append (";\n");
			updateCode.append ("    by  _type_  ").append (classListText).append (";\n");
		}

		else {
			// Otherwise, just merge: keep the column order, drop the measures from
			// the input table and take them from the temp table.
			List retainColumnOrder = ROLAPStepGenerationUtil.getResultColumnsList (dsProcessor, rolapInfo);
			// RETAIN comes before the SET statements so the output columns follow the result
			// column order rather than the order in which the SETs first meet them.
			updateCode.append ("  retain ");
			for (Iterator iter = retainColumnOrder.iterator(); iter.hasNext();) {
				String rsid = (String) iter.next();
				String identifier = dsProcessor.generateDataStepVar(rsid);
				updateCode.append (identifier);
				if (iter.hasNext()) {
					updateCode.append ("\n\t");
				}
			}
			updateCode.append (";\n");
			// The two SET statements read in lockstep, so row n of the input table is paired with
			// row n of the temp table. Pairing is by position only, so both tables must hold the
			// same rows in the same order, and the step stops at the end of the shorter one.
			updateCode.append ("  set ").append (inputTableName).append ("\n");
			updateCode.append ("    (drop= ").append (varListText).append (");\n");
			updateCode.append ("  set ").append (tempTableName).append ("\n");
			updateCode.append ("    (keep= ").append (varListText).append (");\n");
		}
		updateCode.append("run;\n");
		return updateCode;
	}

	/**
	 * Creates a list of result set ID's representing items for which we should generate.
	 *   visual totals. The list returned may be empty and is never null.
	 * Only items with an additive internal aggregation are visual totals.
	 * Uses reasons buffer to record the reasons if it is not null.
	 *
	 * @param dsProcessor ds processor
	 * @param measureItems measure items
	 * @param reasons reasons, if not null
     * @return list of result set ID's
	 */
	private static List<String> getVisualTotalMeasureIds (
		RolapDataSelectionProcessor dsProcessor,
		Collection<? extends DataItem> measureItems,
		StringBuffer reasons)
	throws GenerationException
	{
		final DataSelection dataSelection = dsProcessor.getDataSelection ();
		List<String> measureIds = new ArrayList<String>();
		for (DataItem measure: measureItems) {
			String rsid = measure.getResultSetID();
			Function aggType = measure.getAggregationType();
			boolean isFoT = FractionOfTotalUtilImpl.isFractionOfTotalItem (measure);
			// For a fraction-of-total item whose numerator is not in the query, the numerator's
			// aggregation and id stand in for the item, but only if post-processing needs the
			// numerator. If the numerator is in the query, no visual total is made for this item.
			if (isFoT) {
				Role numeratorRole =
					FractionOfTotalUtilImpl.getNumeratorRoleInQuery (
						dataSelection, measure);
				if (numeratorRole == null) {
					// The numerator is not in the query; use it if it is needed for post-processing.
					DataItem numeratorItem = 
						FractionOfTotalUtilImpl.getFractionOfTotalNumerator (measure);
					boolean isNeeded = 
						dsProcessor.isNeededForPostProcess (dataSelection, numeratorItem, numeratorRole);
					if (isNeeded) {
						aggType = numeratorItem.getAggregationType();
						String numRsid =
							FractionOfTotalStep.getFractionOfTotalNumeratorId 
								(rsid, dsProcessor, dataSelection, measure);
						rsid = numRsid;
					}
				}
				else {
					aggType = null;	// don't calculate vis total
				}
			}
			boolean isVisualTotal = false;
			if (aggType != null) {
				FunctionNameID funcNameId = aggType.getFunctionNameID();
				// Only the internal additive aggregation counts. Any other function, or a null
				// function id, is reported as ignored.
				if (funcNameId != null
						&& funcNameId.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE)) {
					isVisualTotal = true;
				}
			}
			if (isVisualTotal) {
				// Each id is added once. An id reached a second time, such as the same numerator
				// id from two items, is skipped and gets no reason line.
				if (!measureIds.contains (rsid)) {
					measureIds.add(rsid);
					if (reasons != null) {
						reasons.append("\n *    calculating ")
							.append(rsid)
							.append(" : Item is a visual total.");
					}
				}
			}
			else {
				if (reasons != null) {
					reasons.append("\n *    ignoring ")
						.append(rsid)
						.append(" : Item is not a visual total.");
				}
			}
		}
		return measureIds;
	}


	/**
	 * Returns true if the leaves data selection has embedded totals, i.e. if
	 * PROC SUMMARY for it would not use NWAY.
	 *
	 * @param dsProcessor -- the same as the one that the caller's using
	 * @return true if the leaves DS has any.
	 */
	private static boolean hasEmbeddedTotals(RolapDataSelectionProcessor dsProcessor)
			throws GenerationException {
		// Re-extract the leaves DS and mapping data from the dsProcessor.
		DataSelection leafDataItemsDS = dsProcessor.getLeafDataItemsDataSelection();
		Map<String,Map<ExpressionInterface,String>> dataItemLeavesMap =
			dsProcessor.getDataItemLeavesMap();
		ROLAPBuilderInformation leafRolapInfo =
			new ROLAPBuilderInformation(leafDataItemsDS, dataItemLeavesMap);
		ROLAPFilterAndRankExaminer leafFilterExaminer =  new ROLAPFilterAndRankExaminer(leafDataItemsDS);
		// The leaf data selection is examined, not rolapInfo. Embedded totals exist exactly when
		// PROC SUMMARY on the leaves would not use NWAY.
		boolean hasEmbeddedTotalsToUpdate = !ProcSummaryROLAPStatement.useNWay (leafDataItemsDS,
			leafRolapInfo, leafFilterExaminer);
		return hasEmbeddedTotalsToUpdate;
	}
}
