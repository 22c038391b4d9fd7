package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASSelect;

import java.util.List;

/**
 * SQL select component for the rolap strategy.
 * 
 *
 */
public class SQLSASROLAPSelect extends SQLSASSelect {

    /**
     * Override the superclass since Rolap doesn't require the select distinct
     * 
     * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLSelectAbstract#applyDistinct(java.lang.StringBuffer)
     */
    protected void applyDistinct(StringBuffer strBuffer) {
        // ignore distinct, not required for rolap selects
    }

    /**
     * list of DataItems for which we need to either call _generateColumn or _generateCaseColumn based on whether the aggregation is
     * count
     * 
     * @throws GenerationException
     */
    protected void addResultItemsToColumnList(List resultItems) throws GenerationException {
        // Each item is validated before the skip check, so even skipped items can raise a
        // GenerationException.
        for (int i = 0; i < resultItems.size(); i++) {
            DataItem dataItem = (DataItem) resultItems.get(i);
            checkValidRolapItem(dataItem);
            if (!skipItem(dataItem)) {
                // Count-type aggregations get the CASE column; every other item gets the plain
                // declaration column.
                if (isCountFunctionOnItem(dataItem)) {
                    addToColumnList(_generateCaseColumn(dataItem));
                } else {
                    addToColumnList(_generateColumn(dataItem, SQLComponentAbstract.EXP_GEN_DECLARATION));
                }
            }
        }
    }

    /**
     * generates an instance of SQLSASCASEColumn from the data item
     * 
     * @param dataItem
     * @return the generated Component
     */
    protected SQLComponentAbstract _generateCaseColumn(DataItem dataItem) throws GenerationException {
        // The join generator, factory, selection, processor and item must all be set before
        // prepareSQL, because it reads the item and generates its expression.
        SQLColumnAbstract columnComponent = new SQLSASCASEColumn();

        columnComponent.setJoinGenerator(m_joinGenerator);
        columnComponent.setSQLFactory(this.getSQLFactory());
        columnComponent.setDataSelection(_dataSelection);
        columnComponent.setDataSelectionProcessor(getDataSelectionProcessor());
        columnComponent.setItem(dataItem);

        // Prepared here so the column text is ready when it is added to the list.
        columnComponent.prepareSQL();
        return columnComponent;
    }

    /**
     * return true (if an only if) we should generate a Case statement for the DataItem's column
     * 
     * @param dataItem
     * @return true (if an only if) the data item has count function
     */
    private boolean isCountFunctionOnItem(DataItem dataItem) throws GenerationException {
        boolean result = false;
        int expressionType = dataItem.getExpression().getExpressionType();
        DataItemActionType usage = dataItem.getUsage();
        // First check the expression type then check the aggregation.
        if (expressionType == 3 && usage == DataItemActionType.USAGE_AGGREGATE) {
            ServerProperties sp = null;
            try {
                // A metadata failure is rethrown as a GenerationException with a localized
                // message.
                sp = _dataSelection.getServerProperties();
            } catch (MetadataException e) {
                throw new GenerationException(e,
                        IQDataServicesResourceBundle.getStringResource("SQLSASROLAPSelect.isCountFunctionOnItem.MetadataException.txt"));
            }

            // The IDs of COUNT, FREQ and N come from the server properties and are compared with
            // the item's function ID.
            Function countFunction = sp.getFunctionByNameID(FunctionNameID.COUNT);
            String idCount = countFunction.getID();

            Function freqFunction = sp.getFunctionByNameID(FunctionNameID.FREQ);
            String idFreq = freqFunction.getID();

            Function nFunction = sp.getFunctionByNameID(FunctionNameID.N);
            String idN = nFunction.getID();

            Function aggregationFunction = dataItem.getAggregationType();
            // An aggregate item with no aggregation type is not treated as a count.
            if (aggregationFunction != null) {
                String itemFuncId = aggregationFunction.getID();
                if (idCount.equals(itemFuncId) || idFreq.equals(itemFuncId) || idN.equals(itemFuncId)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * validate a data item for specific ROLAP errors: only aggregate and category usages are allowed, and COUNT DISTINCT or
     * N DISTINCT aggregations are not allowed.
     * 
     * @param dataItem
     * @throws GenerationException
     */
    private void checkValidRolapItem(DataItem dataItem) throws GenerationException {
        // ---- validate the expression first
        validateExpression(dataItem);

        // only aggregate or category usage allowed in ROLAP queries
        DataItemActionType itemUsage = dataItem.getUsage();
        // Any usage other than aggregate or category is rejected before the aggregation is
        // checked.
        if (!itemUsage.equals(DataItemActionType.USAGE_AGGREGATE) && !itemUsage.equals(DataItemActionType.USAGE_CATEGORY)) {
            throw new GenerationException(IQDataServicesResourceBundle.getMessageString(
                    "SQLSASROLAPSelect.checkValidRolapItem.wrongUsage.fmt.txt", new Object[]{new String(itemUsage.toString())}));
        }
        // COUNT Distinct not allowed in ROLAP queries
        Function function = dataItem.getAggregationType();
        // Distinct counts are rejected only for aggregate usage. A category item that carries an
        // aggregation type passes.
        if (function != null && itemUsage.equals(DataItemActionType.USAGE_AGGREGATE)) {
            FunctionNameID nameID = function.getFunctionNameID();
            if (FunctionNameID.COUNT_DISTINCT.equals(nameID) || FunctionNameID.N_DISTINCT.equals(nameID)) {
                throw new GenerationException(IQDataServicesResourceBundle.getMessageString(
                        "SQLSASROLAPSelect.checkValidRolapItem.CountDistincNotAllowed.fmt.txt",
                        new Object[]{dataItem.getLabel()}));
            }
        }
    }

    /**
     * Rejects data items whose expression contains a user typed aggregation.
     * 
     * @param dataItem
     * @throws GenerationException
     */
    private void validateExpression(DataItem dataItem) throws GenerationException {
        try {
            // A MetadataException during this check is rethrown as the parse-error
            // GenerationException.
            if (dataItem.containsUserTypedAggregation()) {
                // Expression contains User typed Aggregation
                throw new GenerationException(IQDataServicesResourceBundle.getStringResource("SQLSASROLAPSelect.validateExpression.userTypedAggregation.txt"));
            }
        } catch (MetadataException me) {
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("SQLSASROLAPSelect.validateExpression.parseError.txt"));
        }
    }

}
