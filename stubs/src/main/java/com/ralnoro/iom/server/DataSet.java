/* Stand-in for the vendor's compute (workspace) server: DataSet, the rows of a query or table, read from the H2 database. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.IDataSet;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.ShortSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfDoubleHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfOctetHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.IntHolder;

/**
 * The result of a query, read whole when the data set is opened. Columns are numeric (type 0,
 * length 8) or character (type 1, length of the column); ReadRecords gives the values of a row in
 * two arrays, character and numeric, each in column order, and flags missing numeric values.
 */
public class DataSet extends ServerObject implements IDataSet {
	private final List<String> _names = new ArrayList<String>();
	private final List<String> _labels = new ArrayList<String>();
	private final List<Boolean> _numeric = new ArrayList<Boolean>();
	private final List<Integer> _lengths = new ArrayList<Integer>();
	private final List<Object[]> _rows = new ArrayList<Object[]>();
	private int _position;
	private boolean _open = true;

	DataSet(Workspace workspace, String query) throws GenericError {
		try (Statement s = workspace.connection().createStatement(); ResultSet rs = s.executeQuery(query)) {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			for (int i = 1; i <= n; i++) {
				boolean num = isNumeric(md.getColumnType(i));
				_names.add(md.getColumnName(i));
				_labels.add(md.getColumnLabel(i));
				_numeric.add(Boolean.valueOf(num));
				_lengths.add(Integer.valueOf(num ? 8 : Math.max(1, Math.min(32767, md.getPrecision(i)))));
			}
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 1; i <= n; i++) row[i - 1] = _numeric.get(i - 1).booleanValue() ? rs.getObject(i) : rs.getString(i);
				_rows.add(row);
			}
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
	}

	private static boolean isNumeric(int type) {
		switch (type) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL: case Types.FLOAT:
			case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: case Types.BOOLEAN: case Types.BIT:
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
				return true;
			default:
				return false;
		}
	}

	int rowCount() { return _rows.size(); }

	int recordLength() {
		int n = 0;
		for (Integer l : _lengths) n += l.intValue();
		return n;
	}

	public void GetColumnDefs(boolean[] columnSelect, IntHolder numberColumns, StringSeqHolder names, LongSeqHolder types, LongSeqHolder lengths,
			StringSeqHolder labels, StringSeqHolder formatNames, ShortSeqHolder formatWidths, ShortSeqHolder formatDecimals, ShortSeqHolder formatLengths,
			StringSeqHolder informatNames, ShortSeqHolder informatWidths, ShortSeqHolder informatDecimals, OctetSeqHolder sortedBy) throws GenericError {
		int n = _names.size();
		numberColumns.value = n;
		names.value = _names.toArray(new String[n]);
		labels.value = _labels.toArray(new String[n]);
		types.value = new int[n];
		lengths.value = new int[n];
		formatNames.value = new String[n];
		informatNames.value = new String[n];
		formatWidths.value = new short[n];
		formatDecimals.value = new short[n];
		formatLengths.value = new short[n];
		informatWidths.value = new short[n];
		informatDecimals.value = new short[n];
		sortedBy.value = new byte[n];
		for (int i = 0; i < n; i++) {
			types.value[i] = _numeric.get(i).booleanValue() ? 0 : 1;
			lengths.value[i] = _lengths.get(i).intValue();
			formatNames.value[i] = "";
			informatNames.value[i] = "";
		}
	}

	public void GetRecordCounts(IntHolder logicalRecordCount, IntHolder physicalRecordCount) throws GenericError {
		logicalRecordCount.value = _rows.size();
		physicalRecordCount.value = _rows.size();
	}

	/** Reads the next numberRecords rows (all that are left when there are fewer). */
	public void ReadRecords(int bookmarkType, int bookmarkOffset, byte[] bookmark, int numberRecords, int columnSelect,
			VariableArray2dOfStringHolder characterValues, VariableArray2dOfDoubleHolder numericValues, VariableArray2dOfOctetHolder missingValues,
			OctetSeqHolder bookmarks, IntHolder status) throws GenericError {
		if (!_open) throw new GenericError("The data set is closed.");
		int count = Math.max(0, Math.min(numberRecords, _rows.size() - _position));
		int nNum = 0;
		for (Boolean b : _numeric) if (b.booleanValue()) nNum++;
		int nChar = _numeric.size() - nNum;
		characterValues.value = new String[count][nChar];
		numericValues.value = new double[count][nNum];
		missingValues.value = new byte[count][nNum];
		for (int r = 0; r < count; r++) {
			Object[] row = _rows.get(_position + r);
			int c = 0, d = 0;
			for (int i = 0; i < row.length; i++) {
				if (_numeric.get(i).booleanValue()) {
					Object v = row[i];
					if (v == null) missingValues.value[r][d] = 1;
					numericValues.value[r][d++] = v instanceof Number ? ((Number) v).doubleValue()
							: v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0)
							: v instanceof java.util.Date ? ((java.util.Date) v).getTime() / 1000.0 : Double.NaN;
				} else {
					characterValues.value[r][c++] = row[i] == null ? "" : (String) row[i];
				}
			}
		}
		_position += count;
		bookmarks.value = new byte[0];
		status.value = 0;
	}

	public void Close() throws GenericError { _open = false; }
}
