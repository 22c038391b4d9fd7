package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.List;

/**
 * Updates a totals table with the non-visual totals: each column to update takes its value from
 * the one-row non-visual totals table, and each column to set to one (a non-additive fraction of
 * total) is set to 1.
 */
public final class NonVisualTotalsUpdateStep {

	private NonVisualTotalsUpdateStep() {
	}

	/**
	 * Adds the UPDATE statement, in a PROC SQL block that it opens unless one is open already.
	 * Nothing is added when there is no column to change.
	 * @param code the code list
	 * @param dsProcessor the processor of the query
	 * @param columnsToUpdate the result set IDs of the columns that take the non-visual totals
	 * @param columnsToSetToOne the result set IDs of the columns that are set to 1
	 * @param nvtResultsTableName the table of the non-visual totals
	 * @param totalsTableName the table to update
	 * @param comment the comment written before the statement
	 * @param inProcSQL whether a PROC SQL block is open
	 * @return whether a PROC SQL block is open afterwards
	 */
	public static boolean addCode(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor,
		List<String> columnsToUpdate, List<String> columnsToSetToOne, String nvtResultsTableName,
		String totalsTableName, String comment, boolean inProcSQL) throws GenerationException {
		if (columnsToUpdate.isEmpty() && columnsToSetToOne.isEmpty()) {
			return inProcSQL;
		}
		if (!inProcSQL) {
			SQLStatementFactory.addStartProcSql(code, dsProcessor, true, null);
		}
		StringBuffer update = new StringBuffer();
		update.append("/* update non-visual totals ").append(comment.replace("*/", "* /")).append(" */\n");
		update.append("UPDATE ").append(totalsTableName).append(" SET");
		String delim = "\n\t";
		for (String rsid : columnsToUpdate) {
			String column = dsProcessor.generateColumnIdentifier(rsid);
			update.append(delim).append(column).append(" = (SELECT ").append(column).append(" FROM ")
				.append(nvtResultsTableName).append(")");
			delim = ",\n\t";
		}
		for (String rsid : columnsToSetToOne) {
			update.append(delim).append(dsProcessor.generateColumnIdentifier(rsid)).append(" = 1");
			delim = ",\n\t";
		}
		SQLStatementFactory.addStartSqlStatement(code, dsProcessor);
		SQLStatementFactory.addText(code, update);
		SQLStatementFactory.addEndSqlStatement(code, dsProcessor);
		return true;
	}
}
