/*
 * Extends an existing where clause so that, for each selected category item, the query's category
 * value must match the same column of rankTable, with a null on both sides also counting as a
 * match. prepareSQL builds these conditions into a buffer, and writeSQL later merges that buffer
 * with the wrapped clause's text, so prepareSQL must run first. The conditions are joined with
 * AND. When an item groups by formatted value and has a non-blank format, both sides are compared
 * through generatePut. With debug logging on, each condition is preceded by an explanatory SQL
 * comment.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class NonVisualTotalsSQLWhere extends SQLComponentAbstract {

    // the where clause being extended
    private SQLComponentAbstract _where = null;

    // selected category items
    private List _selectedItemCategories;

    // query has rankings
    private boolean _hasRankings = false;

    private List _dropKeys = new ArrayList();

    public List getDropKeys() {
        return _dropKeys;
    }

    /**
     * Filled only by prepareSQL and left empty when there are no selected categories, which makes
     * writeSQL return the wrapped clause unchanged.
     */
    private StringBuffer _rejoinWhereClause = new StringBuffer();

    private static final Logger _logger = LogManager.getLogger(NonVisualTotalsSQLWhere.class );

    NonVisualTotalsSQLWhere(
            final SQLComponentAbstract where,
            final List selectedItemCategories,
            final boolean hasRankings) {

        _where = where;
        _selectedItemCategories = selectedItemCategories;
        _hasRankings = hasRankings;
    }

    public void prepareSQL() throws GenerationException {
        // The factory and processor come from the wrapped clause, so identifiers generated here
        // follow the same naming as the clause being extended.
        SQLFactoryInterface factory = _where.getSQLFactory();
        DataSelectionProcessorAbstract dsProcessor = _where.getDataSelectionProcessor();

        // match each category value with the corresponding rank table value
        if (_selectedItemCategories.size() > 0) {
            Iterator iterator = _selectedItemCategories.iterator();
            while (iterator.hasNext()) {
                SelectedItem selectedItem = (SelectedItem) iterator.next();
                DataItem category = selectedItem.getItem();

                String rsid = category.getResultSetID();
                // The rank table side is the column identifier derived from the item's result set
                // ID, qualified by the rankTable alias.
                String rankTableCategory = "rankTable." + dsProcessor.generateColumnIdentifier(rsid);
                SQLExpressionAbstract sqlExpression = factory.createSQLExpression();
                sqlExpression.setSQLFactory(this.getSQLFactory());
                sqlExpression.setDataSelection(_dataSelection);
                sqlExpression.setDataSelectionProcessor(dsProcessor);
                sqlExpression.setJoinGenerator(m_joinGenerator);
                // The query side is the item's short declaration, so each item yields "(decl =
                // rankTable.id or (decl is null and rankTable.id is null))".
                String nvtQueryCategory = sqlExpression.generateDataItemShortDeclarationSQL(category,null,false);

                if(_logger.isDebugEnabled()) {
                    _rejoinWhereClause.append(
                            "/* biq-016: calculate NVT total by matching values for " +
                                    rankTableCategory + " with values of " +
                                    category.getResultSetID() + " in the original query results");
                }

                // When grouping uses formatted values, both sides are passed through generatePut
                // with the same format, so values that format alike match. A null or blank format
                // keeps the raw comparison.
                boolean joinByFormattedValue = GenerationUtil.useFormattedValueForGrouping(category);
                if(joinByFormattedValue) {
                    String format = GenerationUtil.generateFormat(category);
                    boolean useFormat = format != null && format.trim().length() > 0;
                    if(useFormat) {
                        if(_logger.isDebugEnabled()) {
                            _rejoinWhereClause.append(" using the " +
                                   format + " format */\n    ");
                        }
                        rankTableCategory = GenerationUtil.generatePut(dsProcessor, rankTableCategory, format);
                        nvtQueryCategory = GenerationUtil.generatePut(dsProcessor, nvtQueryCategory, format);
                    } else if(_logger.isDebugEnabled()){
                        _rejoinWhereClause.append(" without using invalid format */\n    ");
                    }
                } else if(_logger.isDebugEnabled()){
                    _rejoinWhereClause.append(" without using a format */\n    ");
                }

                // The debug text above opens a SQL comment and is closed in one of the three
                // branches, so it never spills into the condition itself.
                _rejoinWhereClause.append("(")
                    .append(nvtQueryCategory)
                    .append(" = ")
                    .append(rankTableCategory);

                // match nulls
                    _rejoinWhereClause.append(" or (").append(nvtQueryCategory)
                    .append(" is null and ")
                    .append(rankTableCategory)
                    .append(" is null");

               _rejoinWhereClause.append("))");

                // AND is written only between conditions, so nothing dangles after the last one.
                if (iterator.hasNext()) {
                    _rejoinWhereClause.append("\nAND ");
                }
            }
        }
    }


    public String writeSQL() {
    	String whereText = _where.writeSQL();
        // Three cases: with nothing to add, the wrapped text is returned unchanged. With an empty
        // wrapped clause, a new where keyword is started. Otherwise the conditions are ANDed onto
        // the existing text.
        if (_rejoinWhereClause.length() == 0){
            return whereText;
        } else if (whereText.trim().length() == 0) {
            return "\nwhere " + _rejoinWhereClause;
        }
        else {
            StringBuffer sql = new StringBuffer();
            sql.append(whereText);
            sql.append("\nAND ");
            sql.append(_rejoinWhereClause);
            return sql.toString();
        }
    }
}
