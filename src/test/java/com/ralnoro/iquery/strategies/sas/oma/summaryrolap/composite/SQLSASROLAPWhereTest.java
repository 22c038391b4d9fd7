package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

/** The where clause of a ROLAP query, as its factory makes it. */
class SQLSASROLAPWhereTest {

	/** The filters are written through the ROLAP expression of the clause's factory. */
	@Test
	void filtersUseTheRolapExpression() throws Exception {
		SQLSASROLAPWhere where = (SQLSASROLAPWhere) new SQLSASROLAPViewFactory(null).createSQLWhere();
		assertInstanceOf(SQLSASROLAPExpression.class, where.generateExpression());
	}
}
