/*
 * Collects select-list column text for ROLAP declarations. Each prepareSQL call appends one entry:
 * the item's expression in declaration mode plus the suffix createColumnSuffix adds for its result
 * set ID. writeSQL then joins all entries, so prepareSQL must run before writeSQL, and every extra
 * call adds another entry.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFromColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Version of SQL From clause that creates comma separated list of columns.
 * 
 * 
 */
public class SQLSASROLAPFromColumn extends SQLSASFromColumn {

    /**
     * Column strings in the order prepareSQL produced them.
     */
    private Collection _columnList = new ArrayList();

    /**
     * Generates SQL for the column component.
     * 
     * @throws GenerationException
     */
    public void prepareSQL() throws GenerationException {
        DataItem dataItem = this.getItem();
        StringBuffer sqlColumn = new StringBuffer();

        // initialize the column with the expression
        sqlColumn.append(this._generateExpressionSQL(dataItem.getExpression(), SQLComponentAbstract.EXP_GEN_DECLARATION));

        // The suffix goes into the same buffer, right after the expression.
        createColumnSuffix(sqlColumn, dataItem, dataItem.getResultSetID());
        _columnList.add(sqlColumn.toString());
    }
    
   @Override
public String writeSQL() {
        StringBuffer destBuffer = new StringBuffer();
        Iterator i = _columnList.iterator();
        while (i.hasNext()) {
            String column = (String) i.next();
            // Every column except the last is followed by ",\n\t", and the last by a space. For
            // ["a AS X", "b AS Y"] the result is "a AS X,\n\tb AS Y ". An empty list gives "".
            if (i.hasNext()) {
                destBuffer.append(column + ",\n\t");
            }
            else{
                destBuffer.append(column + " ");
            }
        }      
        return destBuffer.toString();
    }

}
