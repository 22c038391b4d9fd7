/*
 * Where-clause component for ROLAP queries. It keeps the superclass's choice of filters and takes
 * its expression component from its own factory. SQLSASROLAPViewFactory supplies an
 * SQLSASROLAPExpression, whose prepareSQL does nothing and whose writeSQL returns its stored
 * string.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASWhere;

public class SQLSASROLAPWhere extends SQLSASWhere {

    public SQLSASROLAPWhere() {
    }

    /**
     * The result is exactly what super.useFilter returns.
     */
    protected boolean useFilter(FilterItem filter) {
        boolean result = false;
        if (super.useFilter(filter)) {
            result = true;
        }
        return result;
    }

    /**
     * Creates the expression component for the where clause.
     */
    protected SQLComponentAbstract generateExpression() throws GenerationException {
        // the expression component comes from this clause's rolap factory
        SQLComponentAbstract where = getSQLFactory().createSQLExpression();
        where.setJoinGenerator(m_joinGenerator);
        where.setDataSelection(_dataSelection);
        where.setDataSelectionProcessor(getDataSelectionProcessor());
        // Copies this clause's join generator, data selection and processor. Unlike
        // _generateCaseColumn, it does not call prepareSQL here.
        return where;
    }

}
