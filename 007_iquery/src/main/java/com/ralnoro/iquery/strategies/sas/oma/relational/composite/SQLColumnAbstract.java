package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.serverprop.Function;

import java.util.Map;

/**
 * The interface for things the live in a Column of the Select Clause
 */
public abstract class SQLColumnAbstract extends SQLComponentAbstract {

    /**
     * _item is the expression that describes this column in the select clause
     */
    protected DataItem _item;

    /**
     * _strColumn is the column in SQL representation
     */
    protected String _strColumn = "";

    /**
     * The Accessor for the _item
     */
    public DataItem getItem() {
        return _item;
    }

    /**
     * Set _item to item
     */
    public void setItem(DataItem item) {
        _item = item;
    }

    /**
     * Generate the ORDER BY SQL for 'call sortdir( "field" )' and 'sortdir( "-field" )'
     */
    protected SQLComponentAbstract _generateSortDirection(DataItem item) throws GenerationException {
        // The factory's sort-direction component must be an SQLOrderAbstract for this cast to
        // hold.
        SQLOrderAbstract orderClause = (SQLOrderAbstract) getSQLFactory().createSQLSortDirection();
        orderClause.setItem(item);
        orderClause.prepareSQL();
        return orderClause;
    }

    /**
     * Builds the SQL string that represents the column in the select clause.
     */
    public void prepareSQL() throws GenerationException {
        try {
            // Appends instead of assigning, so text set earlier through setStrColumn is kept as a
            // prefix. Calling prepareSQL a second time writes the column again.
            _strColumn += _generateDataItem(getItem(), EXP_GEN_REFERENCE, null);
        } catch (MetadataException e) {
            // The metadata failure is wrapped so callers only have to handle GenerationException.
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLColumnAbstract.prepareSQL.MetadataException.txt"));
        }
    }

    public String writeSQL() {
        // Empty until prepareSQL or setStrColumn has run.
        return _strColumn;
    }

    /**
     * @return the select clause column representation in SQL
     */
    public String getStrColumn() {
        return _strColumn;
    }

    /**
     * @param value the string that represents the column in the select clause in SQL
     */
    public void setStrColumn(String value) {
        _strColumn = value;
    }

    /**
     * Makes the column a plain reference to a column that the input table already holds.
     * @param columnName the name of that column, e.g. a result set ID
     */
    public void setColumnReference(String columnName) {
        _strColumn = columnName;
    }

    /**
     * Generates the SQL for a data item through a new expression generator
     */
    private String _generateDataItem(DataItem exp, int mode, Map rngs) throws MetadataException, GenerationException {
        // A new expression generator is created on every call. It picks up the current join
        // generator, selection and processor, so the processor must already be set.
        SQLExpressionAbstract sqlea = (SQLExpressionAbstract) this.generateExpression();
        return sqlea.generateExpressionSQL(exp, mode, rngs);
    }

    protected boolean isPUTFunctionApplicable(DataItem ei) throws GenerationException {
        SQLExpressionAbstract sqlea = (SQLExpressionAbstract) this.generateExpression();
        return sqlea.isPUTFunctionApplicable(ei);
    }

    protected void applyPUTFunction(DataItem ei, StringBuffer function) throws GenerationException {
        SQLExpressionAbstract sqlea = (SQLExpressionAbstract) this.generateExpression();
        sqlea.applyPUTFunction(ei, function);
    }

    protected Function returnAnalysisFunction(DataItem exp) throws GenerationException {
        SQLExpressionAbstract sqlea = (SQLExpressionAbstract) this.generateExpression();
        return sqlea.returnAnalysisFunction(exp);
    }

}
