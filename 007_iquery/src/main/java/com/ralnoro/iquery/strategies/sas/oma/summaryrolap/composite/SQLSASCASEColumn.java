/*
 * Builds one select-list column that is 1 when the data item's expression is not null and the SAS
 * missing value "." otherwise, named by the item's result set ID. SQLSASROLAPSelect creates it for
 * aggregate items whose function is COUNT, FREQ or N. prepareSQL stores the text in the inherited
 * _strColumn.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFromColumn;

import java.text.MessageFormat;

/**
 * Extension of SQLSASFromColumn implementing the CASE statement
 * 
 * 
 */
public class SQLSASCASEColumn extends SQLSASFromColumn {

    /**
     * Placeholder {0} takes the generated expression and {1} the alias; "." keeps a null row
     * missing rather than turning it into 0.
     */
    private static final String CREATE_CASE_STATEMENT_TEMPLATE = "CASE WHEN {0} IS NOT NULL THEN 1 ELSE . END AS {1}";

    /**
     * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract#prepareSQL()
     */
    public void prepareSQL() throws GenerationException {
        DataItem dataItem = getItem();
        String expression = null;
        String exprAlias = null;

        // Declaration mode, the same mode the ROLAP select passes for ordinary columns.
        expression = _generateExpressionSQL(dataItem.getExpression(), SQLComponentAbstract.EXP_GEN_DECLARATION);

        exprAlias = dataItem.getResultSetID();

        // For expression t.amt and alias COL1 this gives "CASE WHEN t.amt IS NOT NULL THEN 1 ELSE
        // . END AS COL1".
        String strColumn = MessageFormat.format(CREATE_CASE_STATEMENT_TEMPLATE, new Object[]{expression, exprAlias});
        _strColumn = strColumn;
    }
}
