/* Stand-in for the vendor's storage client library: FlattenResultSet, an MDX query's cell set as a JDBC result set: one row per tuple of the row axis, one column per member of those tuples and one per tuple of the column axis. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.flattened.sasmdx;

import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * The OLAP stand-in computes no values, so the cell columns are empty (null); the member columns
 * hold the members the query names. The format type is kept (1: formatted values).
 */
public class FlattenResultSet extends SimpleResultSet {
	private final Object _connection;
	private final int _formatType;
	private String _queryStatement;

	public FlattenResultSet(IMDXServer server, String query, int formatType) throws SQLException {
		this((Object) server, query, formatType);
	}

	public FlattenResultSet(ISession session, String query, int formatType) throws SQLException {
		this((Object) session, query, formatType);
	}

	private FlattenResultSet(Object connection, String query, int formatType) throws SQLException {
		_connection = connection;
		_formatType = formatType;
		setAutoClose(false);
		if (query != null) executeQuery(query);
	}

	public String getQueryStatement() { return _queryStatement; }

	public void setQueryStatement(String query) { _queryStatement = query; }

	public void executeQuery(String query) throws SQLException {
		_queryStatement = query;
		try {
			OLAPDataSet ds = new OLAPDataSet(_connection, query);
			AxisInterface[] axes = ds.getResultSetMetadata().getAxes(0, -1);
			TupleInterface[] columns = axes[0].getTuples(0, -1);
			TupleInterface[] rows = axes.length > 1 ? axes[1].getTuples(0, -1) : new TupleInterface[0];
			int depth = axes.length > 1 ? axes[1].getMaximumTupleDepth() : 0;
			for (int d = 0; d < depth; d++) addColumn("MEMBER" + (d + 1), Types.VARCHAR, 256, 0);
			for (TupleInterface c : columns) addColumn(label(c), _formatType == 1 ? Types.VARCHAR : Types.DOUBLE, 32, 0);
			for (TupleInterface r : rows.length == 0 ? new TupleInterface[] { null } : rows) {
				Object[] row = new Object[depth + columns.length];
				for (int d = 0; r != null && d < r.getTupleDepth(); d++) row[d] = r.getElement(d).getLabel();
				addRow(row);
			}
		} catch (OLAPException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private static String label(TupleInterface t) throws OLAPException {
		StringBuilder b = new StringBuilder();
		for (TupleElementInterface e : t.getElements(0, -1)) b.append(b.length() > 0 ? "." : "").append(e.getLabel());
		return b.toString();
	}
}
