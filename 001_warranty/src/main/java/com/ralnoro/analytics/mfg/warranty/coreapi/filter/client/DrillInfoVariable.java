package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A variable of a drill-down step with the operator and values it was restricted to, and once
 * resolved, its source and data type record.
 */
public class DrillInfoVariable implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _id;
	private LogicalOperator _op;
	private List _values = new ArrayList();
	private VariableSource _variableSource;
	private DataTypeRecord _dataTypeRecord;

	public DrillInfoVariable(ID id, LogicalOperator op, String value) {
		_id = id;
		_op = op;
		_values.add(value);
	}

	public DrillInfoVariable(ID id, LogicalOperator op, List values) {
		_id = id;
		_op = op;
		addValues(values);
	}

	public ID getId() {
		return _id;
	}

	public void setId(ID id) {
		_id = id;
	}

	public LogicalOperator getOp() {
		return _op;
	}

	public void setOp(LogicalOperator op) {
		_op = op;
	}

	/** The values (String), in the order added. */
	public List getValues() {
		return _values;
	}

	public void setValues(List values) {
		_values = values == null ? new ArrayList() : new ArrayList(values);
	}

	public void addValue(String value) {
		_values.add(value);
	}

	public void addValues(List values) {
		if (values != null) {
			_values.addAll(values);
		}
	}

	public void setVariableSource(VariableSource src) {
		_variableSource = src;
	}

	public void setDataTypeRecord(DataTypeRecord record) {
		_dataTypeRecord = record;
	}
}
