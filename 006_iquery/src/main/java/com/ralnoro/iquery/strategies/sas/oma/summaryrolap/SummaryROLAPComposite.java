package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.ROLAPSASSubmitInstruction;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Top-level composite that generates the SAS code and instructions for summary ROLAP queries.
 */

public class SummaryROLAPComposite extends SQLSASComposite {
	private static final Logger _logger = LogManager.getLogger(SummaryROLAPComposite.class);

	/**
	 * Populates the data selection processor and caches the temp table information.
	 */
	@Override
	public void prepareSQL() throws GenerationException {		
		// The temp table name and view flag are called here only so they are cached; their return
		// values are not used.
		RolapDataSelectionProcessor ds = (RolapDataSelectionProcessor) getDataSelectionProcessor();
		
		ds.populate();

		//Cache the temp table name
		ds.getTempTableName(_dataSelection);

		//Cache whether the TempTable is a view
		ds.getTempTableIsView(_dataSelection);
	}

	@Override
	public String writeSQL() {
		// Returns only a note naming this class. The real code is built in
		// generateCodeInstructions.
		StringBuffer sb = new StringBuffer();
		sb.append("\n writeSQL from ");
		sb.append(this.getClass().getName());
		sb.append(" was called.\n");

		return sb.toString();
	}

	/**
	 * Generates the SAS code for all ROLAP steps and adds a SAS submit instruction and a
	 * ROLAP builder instruction to the execution block.
	 */
	@Override
	protected void generateCodeInstructions(ExecutionBlock executionBlock, String sasCode, ExecutionOptions executionOptions) throws GenerationException {
		RolapDataSelectionProcessor dsProcessor = (RolapDataSelectionProcessor) getDataSelectionProcessor();

		DataSelection dataSelection = getDataSelectionProcessor().getDataSelection();

		ROLAPBuilderInformation rolapInfo = new ROLAPBuilderInformation(dataSelection);

		// The temp table name as calculated by the Util class
		String outputTable = dsProcessor.getTempTableName(_dataSelection);
		// Mark the temp table as a view in the data selection processor
		dsProcessor.setTempTableIsView(_dataSelection, true);

		String outputTablePattern = DataSelectionProcessorAbstract.getTempTablePattern();

		// Intermediate names derive from the temp table name. Example: for "T" they are
		// "TSUMMARY_FINAL", "T_SUMMARY", "TAxis" and "T_AggVt". The detail data is written under
		// "T" itself.
		String tempTableStem = outputTable + "_";

		// Give simple names to the intermediate steps
		String detailTable = outputTable;
		String summaryFinalTable = outputTable + "SUMMARY_FINAL";
		String summaryTable = tempTableStem + "SUMMARY";
		String tupleTablesStem = outputTable + "Axis";
		String tupleTableNames[] = new String[6]; // Tuple table names, filled by AxisBuildingAndSortingStep

		//The SQLComponentAbstracts to be used as pieces for sas code generation
		List<SQLComponentAbstract> steps2 = new ArrayList<SQLComponentAbstract>();

		boolean isInfo = IQSystemProperties.isVerboseProcCommentsEnabled(this);

		// Each step reads tables written by earlier steps, so the order of the addCode calls
		// matters. The verbose comment numbers do not match the step numbers in the code comments.
		try {
			if (isInfo) {
				SQLStatementFactory.addText(steps2, "/* ROLAP STEP 1. DataExtractionStep */\n");
			}
			//STEP 1: Use the DataExtractionStep to extract the detail data
			DataExtractionStep.addCode(steps2, dsProcessor, detailTable);

			if (isInfo) {
				SQLStatementFactory.addText(steps2, "/* ROLAP STEP 2. AggregatedFilterStep */\n");
			}
			//STEP 2: Use the AggregatedFilterStep to apply aggregated filters
			AggregatedFilterStep.addCode(steps2, dsProcessor, detailTable, tempTableStem);

			if (isInfo) {
				SQLStatementFactory.addText(steps2, "/* ROLAP STEP 3. RankingStep */\n");
			}
			//STEP 3: Use the RankingStep to generate the ranking code
			RankingStep.addCode(steps2, dsProcessor, detailTable, summaryFinalTable, tempTableStem);

			if (isInfo) {
				SQLStatementFactory.addText(steps2, "/* ROLAP STEP 4. AggregationSubStep */\n");
			}
			//STEP 4: Use the AggregationSubStep to generate the totals
			final boolean ignoreDisabledTotals = false;
			// Passing false keeps disabled totals from being ignored in this step.
			AggregationSubStep.addCode(steps2, dsProcessor, detailTable, summaryTable, summaryFinalTable, ignoreDisabledTotals);

			//STEP 5: Compute the visual totals for the measures

			List<DataItem> calcs = rolapInfo.getMeasureItems();

			String existsValueName;

			String tempVtTableName = tempTableStem + "AggVt";

			// An empty name is passed for the exists value.
			existsValueName = "";

			// The whole list of measures is passed in at once
			VisualTotalSubStep.addCode(steps2, dsProcessor, rolapInfo, calcs, summaryFinalTable, tempVtTableName, existsValueName, false);

			if (isInfo) {
				SQLStatementFactory.addText(steps2, "/* ROLAP STEP 5. FractionOfTotalStep */\n");
			}
			//STEP 6: Compute the fraction of total columns
			FractionOfTotalStep.addCode(steps2, dsProcessor, summaryFinalTable, tempTableStem);
		} catch (MetadataException e) {

			MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("SummaryROLAPComposite.generateCodeInstructions.couldNotCreate.txt");
			throw new GenerationException(formatter, e);
		}

		if (isInfo) {
			SQLStatementFactory.addText(steps2, "/* ROLAP STEP 6. AxisBuildingAndSortingStep */\n");
		}
		//STEP 7: Use the AxisBuildingAndSortingStep to generate the tuple tables
		AxisBuildingAndSortingStep.addCode(steps2, dsProcessor, summaryFinalTable, tupleTablesStem, tupleTableNames);

		if (isInfo) {
			SQLStatementFactory.addText(steps2, "/* ROLAP STEP 7. DropRemainingHiddenColumnsStep */\n");
		}
		addDropRemainingHiddenColumnsStep(steps2, dsProcessor, dataSelection, rolapInfo, summaryFinalTable);

		if (isInfo) {
			SQLStatementFactory.addText(steps2, "/* ROLAP STEP 8. JDBC Accesses follow */\n");
		}

		//Create a SASSubmitInstruction holding the SAS code generated
		String generatedSAS = SQLComponentAbstract.writeCompositeList(steps2);

		if (_logger.isDebugEnabled()) {
			_logger.debug(generatedSAS);
		}

		ROLAPSASSubmitInstruction sasInstruction = new ROLAPSASSubmitInstruction(generatedSAS, outputTablePattern, executionOptions, dataSelection);
		// Added before the builder instruction, which reads the final summary table and the tuple
		// tables this code produces.
		executionBlock.addInstruction(sasInstruction);

		ROLAPBuilderInstruction summaryROLAPBuilderInstruction;
		// Both exception types are wrapped with the same message as the generation failures above.
		try {
			//Build the ROLAP result from the final summary table and the tuple tables
			summaryROLAPBuilderInstruction = new ROLAPBuilderInstruction(summaryFinalTable, tupleTableNames, outputTablePattern, dataSelection, rolapInfo);
		} catch (MetadataException e) {
			MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("SummaryROLAPComposite.generateCodeInstructions.couldNotCreate.txt");
			throw new GenerationException(formatter, e);
		} catch (ExecutionException e) {
			MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("SummaryROLAPComposite.generateCodeInstructions.couldNotCreate.txt");
			throw new GenerationException(formatter, e);
		}

		executionBlock.addInstruction(summaryROLAPBuilderInstruction);

	}

	/**
	 * Adds a data step that drops the selected columns which the ROLAP information marks
	 * to be dropped from the final table.
	 * @param compositeList
	 * @param dsProcessor
	 * @param dataSelection
	 * @param rolapInfo
	 * @param summaryFinalTable
	 * @throws GenerationException 
	 */
	public static void addDropRemainingHiddenColumnsStep(List<SQLComponentAbstract> compositeList, RolapDataSelectionProcessor dsProcessor, DataSelection dataSelection, ROLAPBuilderInformation rolapInfo, String summaryFinalTable) throws GenerationException {
		ArrayList<DataItem> dropList = new ArrayList<DataItem>();
		// Walks the selected items in order, so the drop list follows selection order. Columns
		// marked for dropping that are not selected are ignored.
		List<SelectedItem> selectedItems = dataSelection.getSelectedItems();

		// Collect the selected items that the ROLAP information marks to be dropped
		for (SelectedItem selectedItem : selectedItems) {
			DataItem selectedDataItem = selectedItem.getItem();

			boolean rolapInfoSaysDrop = rolapInfo.getColumnsToBeDropped().contains(selectedDataItem);

			if (rolapInfoSaysDrop) {
				dropList.add(selectedDataItem);
			}
		}

		// No data step is generated when nothing is to be dropped.
		if (!dropList.isEmpty()) {
			StringBuffer code = new StringBuffer();
			code.append("/* Drop remaining hidden columns from the final data table */\n");
			// The data step reads and rewrites the same final table. Example: drops of A and B
			// produce "Data T (drop=A B); set T; run;", with each name on its own line.
			code.append("Data ").append(summaryFinalTable).append("\n");
			code.append("  (drop=");

			String sep = "";

			for (DataItem item : dropList) {
				String rsid = item.getResultSetID();
				String identifier = dsProcessor.generateDataStepVar(rsid);

				code.append(sep).append(identifier).append("\n");

				// The first identifier gets no indent; later ones get four spaces.
				sep = "    ";
			}

			code.append("  );\n");
			code.append("  set ").append(summaryFinalTable).append(";\n");
			code.append("run;\n");

			SQLStatementFactory.addText(compositeList, code);
		}
	}
}
