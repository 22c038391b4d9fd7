package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLSelectAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;

/**
 * SQL component factory for the rolap strategy.
 * 
 * 
 */
public class SQLSASROLAPViewFactory extends SQLSASFactory {

    private DataSelection _dataSelection = null;

    /**
     * Create a SQLSASROLAPViewFactory with a specific DataSelection
     * 
     * @param dataSelection
     */
    public SQLSASROLAPViewFactory(DataSelection dataSelection) {
        super();
        _dataSelection = dataSelection;
    }

    /**
     * Returns the column component corresponding to the specified expression type.
     */
    public SQLComponentAbstract createSQLColumn(int expressionType) throws GenerationException {
        SQLComponentAbstract columnComponent = null;
        // column component is based on the type of expression (Declaration, Select, Group by etc)
        if (expressionType == SQLComponentAbstract.EXP_GEN_DECLARATION) {
            // Only declaration columns use the ROLAP column. Other expression types come from a
            // new plain SAS factory.
            columnComponent = new SQLSASROLAPFromColumn();
        } else {
            columnComponent = new SQLSASFactory().createSQLColumn(expressionType);
        }
        // Points the column back at this factory, including columns built by the plain SAS
        // factory.
        columnComponent.setSQLFactory(this);
        return columnComponent;
    }

    /**
     * Returns the GroupBy component
     */
    public SQLComponentAbstract createSQLGroupBy() {
        // Every component gets this factory, so components they create through getSQLFactory also
        // come from the ROLAP factory.
        SQLSASROLAPGroupBy groupBy = new SQLSASROLAPGroupBy();
        groupBy.setSQLFactory(this);
        return groupBy;
    }

    /**
     * @return WhereComponent
     */
    public SQLComponentAbstract createSQLWhere() {
        SQLSASROLAPWhere whereClause = new SQLSASROLAPWhere();
        whereClause.setSQLFactory(this);
        return whereClause;
    }

    /**
     * Creates the SQL Select component
     * 
     * @return SQLSelectAbstract
     */
    public SQLComponentAbstract createSQLSelect() {
        // _generateCaseColumn passes getSQLFactory() on to each CASE column, so CASE columns also
        // use this factory.
        SQLSelectAbstract selectComponent = new SQLSASROLAPSelect();
        selectComponent.setSQLFactory(this);
        return selectComponent;
    }

    /**
     * Creates the OrderBy component
     * 
     * @return SQLComponentAbstract - OrderBy
     */
    public SQLComponentAbstract createSQLOrderBy() {
        SQLComponentAbstract orderBy = new SQLSASROLAPOrderBy();
        orderBy.setSQLFactory(this);
        return orderBy;
    }

    /**
     * Creates an expression component
     */
    public SQLExpressionAbstract createSQLExpression() {
        // This component's writeSQL returns its stored string as is.
        SQLExpressionAbstract expression = new SQLSASROLAPExpression();
        expression.setSQLFactory(this);
        return expression;
    }
}
