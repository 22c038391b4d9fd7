package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * A set operation subquery written inline in a FROM clause: "(SELECT ... UNION SELECT ...)".
 */
public class SubSelectSetOperationColumn extends SubSelectSASColumn {

	protected SQLComponentAbstract createComposite() {
		return new SetOperationDataSelectionSASComposite();
	}
}
