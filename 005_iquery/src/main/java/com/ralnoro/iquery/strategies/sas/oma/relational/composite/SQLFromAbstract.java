/*
 * Builds the FROM clause text of a generated query from its joins or from a single data source.
 * genSQLFromClauseString resets per-call state and drives an anonymous SQLJoinPathFormatter. The
 * formatter calls back into _insertTable to render each table and into the expression generator to
 * render each join predicate. Join conditions the formatter collects apart from the FROM text are
 * handed on through setCrossJoinConditionsText. _insertTable writes a nested query as a temp-table
 * or sub-select component. It writes a plain table as an optional libref prefix, an identifier, a
 * parenthesised option list and an alias. Every alias comes from m_joinGenerator, so that field
 * must be set before any table is written.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite.SQLSASROLAPViewFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class generates from clause and join conditions inside where clause.
 * 
 */
public abstract class SQLFromAbstract extends SQLComponentAbstract
{
    /**
     * Last join written. It is reset to null at the start of each genSQLFromClauseString call.
     */
    protected Join _previousJoinWritten = null;
    /**
     * Receives the join condition text the formatter collects apart from the FROM text. It is
     * recreated on every call, and its contents go to setCrossJoinConditionsText.
     */
    protected StringBuffer _crossJoinConditionsBuffer = null;
    protected List _crossJoinConditionsFound = null;


    /**
     * Generates from clause from underlying joins.
     * If JoinPathOptimization property is enabled, join paths are optimized prior to generation.
     * 
     * The DataSelectionProcessor must be setup prior to this method
     * being called.
     * 
     * @param joinImplList joins used in query
     * @return a from clause generated from this context. The
     * string will not contain the prefix <code>from</code>.
     * @throws MetadataException
     * @throws GenerationException 
     */
    protected String genSQLFromClauseString(List joinImplList) throws MetadataException, GenerationException
    {
        StringBuffer sqlString = new StringBuffer();

        // Resetting these first keeps a second generation on the same instance from carrying over
        // joins or conditions from the previous one.
        _previousJoinWritten = null;
        _crossJoinConditionsFound = new ArrayList();
        _crossJoinConditionsBuffer = new StringBuffer();

        List<SelectedItem> selectedItems = _dataSelection.getSelectedItems();

        // Tables are rendered through _insertTable into a fresh buffer, so a joined table is
        // written exactly as in the single-table case.
        SQLJoinPathFormatter jpf = new SQLJoinPathFormatter()
        {
            public String formatTable(DataSourceTable table) throws GenerationException
            {
                return _insertTable(new StringBuffer(), table).toString();
            }

            public String formatPredicate(ExpressionInterface joinExp) throws GenerationException
            {
                SQLExpressionAbstract sqlExpression = (SQLExpressionAbstract)generateExpression();
                return sqlExpression.generateExpressionSQL(joinExp, 3, null);
            }
        };

        // The property disables optimization, so the flag is inverted. When the property is false,
        // the formatter optimizes join paths.
        boolean disableJoinPathOptimization = _dataSelection.getQueryProperty(BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED);
        jpf.setOptimizingSQL(!disableJoinPathOptimization);
        // Writes the FROM text into sqlString and the separately collected join conditions into
        // _crossJoinConditionsBuffer.
        jpf.format(sqlString, _crossJoinConditionsBuffer, joinImplList, selectedItems);

        // This must follow format, because the buffer is only filled there.
        setCrossJoinConditionsText(_crossJoinConditionsBuffer.toString());

        return sqlString.toString();
    }


    /**
     * If there are not joins, generate the from clause
     * for one table.
     * @return a from clause generated from this context. The
     * string will not contain the prefix <code>from</code>.
     * @param _uniqueDataSourceList
     */
    protected String _constructJoinSqlForOneDataSource(List _uniqueDataSourceList) throws GenerationException
    {
        StringBuffer sqlString = new StringBuffer();

        // Only the first entry is used. The list must be non-empty and hold a DataSourceTable
        // first, or get or the cast throws.
        DataSource tempDataSource = (DataSource)_uniqueDataSourceList.get(0);
        DataSourceTable tempTable = (DataSourceTable)tempDataSource;
        _insertTable(sqlString, tempTable);

        return sqlString.toString();
    }


    /**
     * generates a join generation class for processing joins.
     * 
     * @return a join generator
     * 
     * @throws GenerationException
     */
    protected JoinGenerationInterface generateJoinGeneration() throws GenerationException
    {
        // A new generator is created on each call and wired to this component's processor and data
        // selection.
        JoinGeneration joinGeneration = new JoinGeneration();
        joinGeneration.setDataSelectionProcessor(getDataSelectionProcessor());
        joinGeneration.setDataSelection(_dataSelection);

        return joinGeneration;
    }


    /**
     * Inserts a table into a SQL String.
     * 
     * @param sqlString a string to have table data appended.
     * @param tempTable
     * 
     * @return the passed in string, after appending table information.
     * 
     * @throws GenerationException 
     */
    protected StringBuffer _insertTable(StringBuffer sqlString, DataSourceTable tempTable) throws GenerationException
    {
        // The subtype is tested first because a DataSourceRelationalQuery is also a
        // DataSourceTable. In the other order, nested queries would be written as plain tables.
        if (tempTable instanceof DataSourceRelationalQuery) {
            DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery)tempTable;
            createDataSourceRelationalQueryColumn(sqlString, dsrq);
        }
        else if (tempTable instanceof DataSourceTable) {
            createDataSourceTableColumn(sqlString, tempTable);
        }
        else {
            // Reached only when tempTable is null, since any non-null argument already passes one
            // of the instanceof tests.
            throw new GenerationException(IQDataServicesResourceBundle.getMessageString("SQLFromAbstract.genSQLFromClauseString.RightTableNotATable.fmt.txt", new Object[] {tempTable}));
        }

        return sqlString;
    }


    /**
     * Appends "libref.identifier(options) alias ". For example, with libref WORK, identifier
     * ORDERS, no options and alias t1, it appends "WORK.ORDERS t1 ".
     */
    protected StringBuffer createDataSourceTableColumn(StringBuffer sqlString, DataSourceTable tempTable) throws GenerationException
    {
        if (tempTable.getAccessPath() != null) {
            SASLibrary sasLibrary = (SASLibrary)tempTable.getAccessPath().getSchema();

            if (sasLibrary != null) {
                if (!(sasLibrary instanceof SASLibrary)) {
                    throw new GenerationException(IQDataServicesResourceBundle.getMessageString("SQLFromAbstract.genSQLFromClauseString.NotASASLibrary.fmt.txt", new Object[] {sasLibrary}));
                }

                String libString = null;
                try {
                    libString = sasLibrary.getLibref();
                }
                catch (MetadataException e) {
                    throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLFromAbstract.genSQLFromClauseString.MetadataException.txt"));
                }

                // A null or blank libref adds no prefix, so the table name is written unqualified.
                if ((libString != null) && (libString.trim().length() > 0)) {
                    sqlString.append(libString);
                    sqlString.append(".");
                }
            }
        }

        // This switches TSSQL off on the shared processor, and the change holds for the rest of
        // the generation, not just this table.
        if (getSQLFactory() instanceof SQLSASROLAPViewFactory) {
            getDataSelectionProcessor().disableTSSQL();
        }

        String tempTableIdentifier = getDataSelectionProcessor().generateTableIdentifier(tempTable);
        sqlString.append(tempTableIdentifier);

        try {
            sqlString.append(getDataSetOptionsAsString(tempTable));
        }
        catch (MetadataException e) {
            throw new GenerationException(e, null);
        }

        sqlString.append(" ");

        // The alias is looked up from m_joinGenerator, so that generator must already know this
        // table.
        String tableAlias = m_joinGenerator.getCorrelatedTableName(tempTable);
        String aliasIdentifier = getDataSelectionProcessor().generateTableIdentifier(tableAlias);
        sqlString.append(aliasIdentifier);
        sqlString.append(" ");

        return sqlString;
    }


    /**
     * Merges the table's own options and the IMLE options, separated by a space, inside one pair
     * of parentheses. For example, "obs=10" and "aggregate=yes" give "(obs=10 aggregate=yes)".
     * When neither exists, it returns an empty string and nothing is appended.
     */
    protected String getDataSetOptionsAsString(DataSourceTable dst) throws MetadataException, GenerationException
    {
        StringBuffer optionsBuf = new StringBuffer();

        // The cast requires every data source passed here to also be a Table.
        String tableOptions = ((Table)dst).getDataSetOptionsAsString();

        if (tableOptions != null) {
            optionsBuf.append(tableOptions);
        }

        String imleOptions = getIMLEOptions(dst);

        // getIMLEOptions starts from "" and never returns null, so the length check cannot fail on
        // a null.
        if (imleOptions.length() > 0) {
            if (optionsBuf.length() > 0) {
                optionsBuf.append(' ');
            }

            optionsBuf.append(imleOptions);
        }

        if (optionsBuf.length() > 0) {
            optionsBuf.insert(0, '(').append(')');
        }

        return optionsBuf.toString();
    }


    /**
     * Returns "" for non-IMLE tables. For IMLE tables it may hold an aggregate flag and a KEEP
     * list. An aggregation setting other than AGGREGATE or DETAIL adds no aggregate option.
     */
    private String getIMLEOptions(DataSourceTable dst) throws MetadataException, GenerationException
    {
        String imleOptions = "";

        // Add the IMLE options
        if (dst.isIMLETable()) {
            StringBuffer imleOptionsBuf = new StringBuffer();
            DataSourceTable.IMLETableAggregation howToAggregateIMLEDataSource = dst.getAggregateIMLEData();

            if (howToAggregateIMLEDataSource == DataSourceTable.IMLETableAggregation.AGGREGATE) {
                imleOptionsBuf.append("aggregate=yes");
            }
            else if (howToAggregateIMLEDataSource == DataSourceTable.IMLETableAggregation.DETAIL) {
                imleOptionsBuf.append("aggregate=no");
            }

            // If the IMLE columns have actually been generated for this data source,
            // generate code to explictly select them.
            if (dst.getColumnsAreManaged()) {
                ColumnManager colMgr = dst.getColumnMgr();
                List keptColumns = colMgr.getKeptColumns();
                // Only keep the columns that have been actually used in the query.

                if (keptColumns.size() > 0) {
                    if (imleOptionsBuf.length() > 0) {
                        imleOptionsBuf.append(' ');
                    }

                    imleOptionsBuf.append("KEEP=");

                    // Identifiers are space-separated with no trailing space. For example, kept
                    // columns A and B with AGGREGATE give "aggregate=yes KEEP=A B" when the
                    // identifiers come back unchanged.
                    for (Iterator it = keptColumns.iterator(); it.hasNext(); ) {
                        Column col = (Column)it.next();
                        String sasColumnName = col.getSasName();
                        String identifierToKeep = getDataSelectionProcessor().generateColumnIdentifier(sasColumnName, dst);
                        imleOptionsBuf.append(identifierToKeep);

                        if (it.hasNext()) {
                            imleOptionsBuf.append(' ');
                        }
                    }
                }
            }

            imleOptions = imleOptionsBuf.toString();
        }

        return imleOptions;
    }


    /**
     * Writes a nested query either as a temp table or as a sub-select, as the processor's
     * isTempTable decides, then appends its correlation name.
     */
    private void createDataSourceRelationalQueryColumn(StringBuffer sqlString, DataSourceRelationalQuery tempDataSource) throws GenerationException
    {
        DataSourceTable tempTable = tempDataSource;
        DataSelection dataSourceDataSelection = (DataSelection)tempDataSource.getBusinessQuery();

        DataSelectionProcessorAbstract dsProcessor = getDataSelectionProcessor();
        SQLComponentAbstract sqlColumn = null;
        boolean createTable = dsProcessor.isTempTable(dataSourceDataSelection);

        if (createTable) {
            sqlColumn = getSQLFactory().createTempTableSASColumn(dataSourceDataSelection);
        }
        else {
            sqlColumn = getSQLFactory().createSubSelectSASColumn(dataSourceDataSelection);
        }

        // Order matters here: the processor must be set before prepareSQL, and prepareSQL must run
        // before writeSQL produces the text.
        sqlColumn.setDataSelectionProcessor(dsProcessor);
        sqlColumn.prepareSQL();
        sqlString.append(sqlColumn.writeSQL());
        sqlString.append(" ");

        // add the correlation name to the column
        String tableAlias = m_joinGenerator.getCorrelatedTableName(tempTable);
        sqlString.append(getDataSelectionProcessor().generateTableIdentifier(tableAlias));
        sqlString.append(" ");
    }
}
