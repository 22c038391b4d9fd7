package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a join path (joins ordered so that each one shares a table with an earlier one, as
 * JoinGeneration arranges them) as the table list of a FROM clause:
 * "T1 INNER JOIN T2 ON (...) LEFT JOIN T3 ON (...)". The caller supplies how a table and a join
 * condition are written.
 * <ul>
 * <li>A join whose tables are not yet written starts a new table reference after a comma.</li>
 * <li>The conditions of CROSS joins are not written after ON; they go to the cross join
 * conditions, which belong in the WHERE clause.</li>
 * <li>A join between two tables that are both written already adds its condition to the ON of the
 * earlier join between them when SQL is optimized, else to the cross join conditions.</li>
 * </ul>
 */
public abstract class SQLJoinPathFormatter {

	private boolean _optimizingSQL = true;

	/** Writes the table with its alias, as it appears in the FROM clause. */
	public abstract String formatTable(DataSourceTable table) throws GenerationException;

	/** Writes a join condition. */
	public abstract String formatPredicate(ExpressionInterface joinExp) throws GenerationException;

	public void setOptimizingSQL(boolean optimizingSQL) {
		_optimizingSQL = optimizingSQL;
	}

	/**
	 * Writes the join path.
	 * @param sql receives the table list of the FROM clause
	 * @param crossJoinConditions receives the conditions that belong in the WHERE clause, joined
	 * by AND
	 * @param joins the joins, in order
	 * @param selectedItems the selected items of the query
	 */
	public void format(StringBuffer sql, StringBuffer crossJoinConditions, List joins, List<SelectedItem> selectedItems)
		throws GenerationException {
		List<DataSourceTable> written = new ArrayList<DataSourceTable>();
		// The ON clause written for each pair of tables, so a later join between them can extend it.
		Map<String, StringBuffer> onClauses = new HashMap<String, StringBuffer>();
		List<StringBuffer> pieces = new ArrayList<StringBuffer>();
		for (Object o : joins) {
			Join join = (Join) o;
			DataSourceTable left = join.getLeftDataSource();
			DataSourceTable right = join.getRightDataSource();
			JoinType type = join.getType();
			String condition = (join.getJoinCondition() == null) ? null
				: formatPredicate((ExpressionInterface) join.getJoinCondition());
			boolean leftWritten = written.contains(left);
			boolean rightWritten = written.contains(right);
			if (leftWritten && rightWritten) {
				StringBuffer on = onClauses.get(pairKey(left, right));
				if (_optimizingSQL && on != null && condition != null) {
					on.append(" AND (").append(condition).append(')');
				} else {
					addCondition(crossJoinConditions, condition);
				}
				continue;
			}
			StringBuffer piece = new StringBuffer();
			DataSourceTable newTable = right;
			if (!leftWritten && !rightWritten) {
				piece.append(written.isEmpty() ? "" : ", ").append(formatTable(left));
				written.add(left);
			} else if (leftWritten == false) {
				// The left table is the new one, so the join is written the other way round.
				newTable = left;
				if (type == JoinType.LEFT) {
					type = JoinType.RIGHT;
				} else if (type == JoinType.RIGHT) {
					type = JoinType.LEFT;
				}
			}
			written.add(newTable);
			if (type == JoinType.CROSS || condition == null) {
				piece.append("\n\tCROSS JOIN ").append(formatTable(newTable));
				addCondition(crossJoinConditions, condition);
			} else {
				StringBuffer on = new StringBuffer("(").append(condition).append(')');
				piece.append("\n\t").append(joinKeyword(type)).append(' ').append(formatTable(newTable)).append(" ON ");
				pieces.add(piece);
				pieces.add(on);
				onClauses.put(pairKey(left, right), on);
				continue;
			}
			pieces.add(piece);
		}
		for (StringBuffer piece : pieces) {
			sql.append(piece);
		}
	}

	private static String joinKeyword(JoinType type) {
		if (type == JoinType.LEFT) {
			return "LEFT JOIN";
		} else if (type == JoinType.RIGHT) {
			return "RIGHT JOIN";
		} else if (type == JoinType.FULL) {
			return "FULL JOIN";
		}
		return "INNER JOIN";
	}

	private static String pairKey(DataSourceTable a, DataSourceTable b) {
		int ha = System.identityHashCode(a);
		int hb = System.identityHashCode(b);
		return Math.min(ha, hb) + ":" + Math.max(ha, hb);
	}

	private static void addCondition(StringBuffer conditions, String condition) {
		if (condition == null || condition.length() == 0) {
			return;
		}
		if (conditions.length() > 0) {
			conditions.append(" AND ");
		}
		conditions.append('(').append(condition).append(')');
	}
}
