package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLSetOperatorAbstract;

/**
 * The set operator (UNION, INTERSECT, UNION ALL, EXCEPT) written between the queries of a set
 * operation data selection.
 */
public class SQLSASSetOperator extends SQLSetOperatorAbstract {

	private String _operator = "";

	public void prepareSQL() {
		_operator = "";
		if (_dataSelection instanceof SetOperationDataSelection) {
			_operator = returnSQLSetOperationType(((SetOperationDataSelection) _dataSelection).getSetOperation());
		}
	}

	public String writeSQL() {
		return "\n" + _operator + "\n";
	}
}
