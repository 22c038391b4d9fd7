package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.util.List;

/**
 * Makes the rows of a main query's output distinct over its output columns. The SQL of a query
 * that returns distinct values applies DISTINCT to every column it selects, including the ones
 * it selects only for sorting or filtering; once those are dropped from the output, rows can
 * repeat. This step keeps only the output columns, distinct.
 */
public final class DistinctDataStep {

	private DistinctDataStep() {
	}

	/**
	 * Whether the step is needed: for a main query that returns distinct values and selects items
	 * that are not part of its output.
	 * @param dataSelection the query
	 * @param isChildQuery whether the query is a subquery (whose columns all stay)
	 */
	public static boolean isNeeded(DataSelection dataSelection, boolean isChildQuery) {
		if (isChildQuery || !dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)) {
			return false;
		}
		for (SelectedItem selectedItem : dataSelection.getSelectedItems()) {
			if (!Role.isOutputResultRole(dataSelection, selectedItem.getRole())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the code of the step.
	 * @param compositeList the code list
	 * @param dsProcessor the processor of the query
	 * @param dataSelection the query
	 * @param isChildQuery whether the query is a subquery
	 * @param inputTableName the table to read
	 * @param outputTableName the table to write; may be the input table
	 * @param inProcSQL whether a PROC SQL block is open on entry
	 * @return whether a PROC SQL block is open on return
	 */
	public static boolean addCode(List<SQLComponentAbstract> compositeList, DataSelectionProcessorAbstract dsProcessor,
		DataSelection dataSelection, boolean isChildQuery, String inputTableName, String outputTableName, boolean inProcSQL)
		throws GenerationException {
		StringBuffer columns = new StringBuffer();
		for (SelectedItem selectedItem : dataSelection.getSelectedItems()) {
			if (Role.isOutputResultRole(dataSelection, selectedItem.getRole())) {
				if (columns.length() > 0) {
					columns.append(", ");
				}
				columns.append(selectedItem.getItem().getResultSetID());
			}
		}
		if (!inProcSQL) {
			SQLStatementFactory.addStartProcSql(compositeList, dsProcessor, false, null);
		}
		boolean inPlace = inputTableName.equalsIgnoreCase(outputTableName);
		String targetTableName = inPlace
			? dsProcessor.getTempLibname() + "._BIQDST" + dsProcessor.getNameCounter()
			: outputTableName;
		SQLStatementFactory.addStartSqlStatement(compositeList, dsProcessor);
		SQLStatementFactory.addCreateTableAs(compositeList, dsProcessor, targetTableName);
		SQLStatementFactory.addText(compositeList, "SELECT DISTINCT " + columns + " FROM " + inputTableName);
		SQLStatementFactory.addEndSqlStatement(compositeList, dsProcessor);
		if (!inPlace) {
			return true;
		}
		// The input is replaced by the distinct rows: drop it, then rename the new table to it.
		SQLStatementFactory.addDropTableByName(compositeList, dsProcessor, inputTableName);
		SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);
		SQLStatementFactory.addProcDataSetsRename(compositeList, targetTableName, outputTableName);
		return false;
	}
}
