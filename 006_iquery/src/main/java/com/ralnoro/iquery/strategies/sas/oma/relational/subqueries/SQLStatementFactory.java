package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.CodeStringAdapterComponent;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.ProcDataSets;

import java.util.List;

/**
 * Adds the pieces of the server's code that surround generated SQL (PROC SQL blocks, CREATE/DROP
 * statements, PROC DATASETS and PROC DELETE steps) to a list of SQL components.
 * <p>
 * A PROC SQL started with pass-through allowed on a processor that uses an explicit SPDS
 * connection (connect to) opens that connection; each SQL statement inside it is then wrapped in
 * EXECUTE ( ... ) BY SASSPDS and the connection is closed before QUIT.
 */
public final class SQLStatementFactory {

	private SQLStatementFactory() {
	}

	/**
	 * The start of a PROC SQL block; remembers whether it opened an SPDS connection.
	 */
	private static final class ProcSqlStart extends CodeStringAdapterComponent {
		private final boolean _connected;

		ProcSqlStart(String code, boolean connected) {
			super(code);
			_connected = connected;
		}
	}

	/** The end of a PROC SQL block. */
	private static final class ProcSqlEnd extends CodeStringAdapterComponent {
		ProcSqlEnd(String code) {
			super(code);
		}
	}

	/**
	 * Whether the PROC SQL block open at the end of the list connected to SPDS.
	 */
	private static boolean isConnected(List<SQLComponentAbstract> code) {
		for (int i = code.size() - 1; i >= 0; i--) {
			Object component = code.get(i);
			if (component instanceof ProcSqlEnd) {
				return false;
			}
			if (component instanceof ProcSqlStart) {
				return ((ProcSqlStart) component)._connected;
			}
		}
		return false;
	}

	/**
	 * Adds the given text unchanged.
	 */
	public static void addText(List<SQLComponentAbstract> code, CharSequence text) {
		code.add(new CodeStringAdapterComponent(text.toString()));
	}

	/**
	 * Adds a line break.
	 */
	public static void addNewLine(List<SQLComponentAbstract> code) {
		addText(code, "\n");
	}

	/**
	 * Returns the options of the PROC SQL statement for the query: NOPRINT always, since results
	 * go to tables. TS-SQL queries are passed to the server as they are, so NOREMERGE keeps PROC
	 * SQL from re-merging summary statistics with detail rows, which TS-SQL cannot do.
	 * @param isTSSQL whether the SQL is TS-SQL
	 * @param dataSelection the query
	 * @return the options, without the leading PROC SQL and the closing semicolon
	 */
	public static String getProcSqlOptions(boolean isTSSQL, DataSelection dataSelection) {
		StringBuffer options = new StringBuffer("NOPRINT");
		if (isTSSQL) {
			options.append(" NOREMERGE");
		}
		return options.toString();
	}

	/**
	 * Starts a PROC SQL block.
	 * @param code the code list
	 * @param dsProcessor the processor of the query
	 * @param allowPassThrough whether the statements of this block may be passed to SPDS over an
	 * explicit connection, when the processor uses one
	 * @param options the PROC SQL options, or null
	 * @throws GenerationException if the block cannot be started for the processor
	 */
	public static void addStartProcSql(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor,
		boolean allowPassThrough, String options) throws GenerationException {
		StringBuffer text = new StringBuffer("PROC SQL");
		if (options != null && options.trim().length() > 0) {
			text.append(' ').append(options.trim());
		}
		text.append(";\n");
		boolean connect = allowPassThrough && dsProcessor != null && dsProcessor.isUseConnectionTo()
			&& dsProcessor.getSPDSConnectStatement() != null;
		if (connect) {
			text.append(dsProcessor.getSPDSConnectStatement()).append('\n');
		}
		code.add(new ProcSqlStart(text.toString(), connect));
	}

	/**
	 * Ends the PROC SQL block, closing its SPDS connection if it opened one.
	 */
	public static void addEndProcSql(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor) {
		String text = isConnected(code) ? "DISCONNECT FROM SASSPDS;\nQUIT;\n" : "QUIT;\n";
		code.add(new ProcSqlEnd(text));
	}

	/**
	 * Starts an SQL statement inside the open PROC SQL block.
	 */
	public static void addStartSqlStatement(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor) {
		if (isConnected(code)) {
			addText(code, "EXECUTE (\n");
		}
	}

	/**
	 * Ends the SQL statement started by addStartSqlStatement.
	 */
	public static void addEndSqlStatement(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor) {
		addText(code, isConnected(code) ? "\n) BY SASSPDS;\n" : ";\n");
	}

	/**
	 * Adds "CREATE TABLE name AS" or "CREATE VIEW name AS".
	 */
	public static void addCreateAs(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor,
		String name, boolean isView) {
		if (isView) {
			addCreateViewAs(code, dsProcessor, name);
		} else {
			addCreateTableAs(code, dsProcessor, name);
		}
	}

	public static void addCreateTableAs(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor, String name) {
		addText(code, "CREATE TABLE " + name + " AS\n");
	}

	public static void addCreateViewAs(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor, String name) {
		addText(code, "CREATE VIEW " + name + " AS\n");
	}

	/**
	 * Adds a complete DROP TABLE statement to the open PROC SQL block.
	 */
	public static void addDropTableByName(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor, String name) {
		addStartSqlStatement(code, dsProcessor);
		addText(code, "DROP TABLE " + name);
		addEndSqlStatement(code, dsProcessor);
	}

	/**
	 * Adds a complete DROP VIEW statement to the open PROC SQL block.
	 */
	public static void addDropViewByName(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor, String name) {
		addStartSqlStatement(code, dsProcessor);
		addText(code, "DROP VIEW " + name);
		addEndSqlStatement(code, dsProcessor);
	}

	/**
	 * Adds a PROC DELETE step (outside PROC SQL) that deletes the named table.
	 */
	public static void addProcDeleteDataByName(List<SQLComponentAbstract> code, DataSelectionProcessorAbstract dsProcessor, String name) {
		addText(code, "PROC DELETE DATA=" + name + ";\nRUN;\n");
	}

	/**
	 * Adds a PROC DATASETS step (outside PROC SQL) that renames a table within its library.
	 */
	public static void addProcDataSetsRename(List<SQLComponentAbstract> code, String fromTableName, String toTableName) {
		addText(code, ProcDataSets.generateRename(fromTableName, toTableName));
	}
}
