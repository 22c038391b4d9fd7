package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataretrieval.convenience.DataRetrievalUtil;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.SQLSASFFUnformattedColumn;

import java.text.MessageFormat;
import java.util.List;

public class RelationalSortingStep 
{
    /**
     * Helper method to generate proc sort to resort result table based on the effective sort order.
     * Proc sort is generated only when the model is ranked or has grand total comparison items.
     * 
     * @param model The DataSelection.
     * @param tableName name of the result table 
     * @return the proc sort code, or an empty string if none is needed. 
     */    
    public static String generate(DataSelection model, String tableName)
    {
        // The empty string lets callers add the result unconditionally when neither rank nor grand
        // total comparison items are present.
        if ( !isSortingStepNeeded(model) )
            return ""; 
        
        String procStmt = "";
    
        // Set sort direction based on data item
        StringBuffer orderBy = new StringBuffer();
        StringBuffer dropCols = new StringBuffer();
        List sortCols = model.getEffectiveSortOrderPrecedence();
        for (int i = 0; i < sortCols.size(); i++)
        {
            DataItem item = (DataItem)sortCols.get(i);
    
            // use descending option if needed. default is ascending
            if ( item.getSortDirection() == DataItemActionType.SORT_DESCENDING )
            {
                // add descending option before var name per proc sort syntax
                orderBy.append("DESCENDING ");
            }
            // When unformatted data is needed, the sort uses the unformatted alias, and that alias
            // is collected into the drop list so it is removed from the sorted output.
            if ( FFGeneration.isUnformattedDataNeededForItem(item, model) )
            {
                // add drop data option for unformatted column
                String drop = SQLSASFFUnformattedColumn.getUnformattedAlias(item);
                orderBy.append(drop);
                dropCols.append( drop + " " );
            }
            else
            {
                //--- use the alias 
                orderBy.append(item.getResultSetID());
            }
            // add space between items
            orderBy.append(" ");
        }
        
        // make sure valid order by 
        if ( orderBy.length() > 0 )
        {
            // {0} is used for both data= and out=, so the table is sorted in place. For example,
            // table T with items a (descending) and b gives "by DESCENDING a b ;".
            String TEMPLATE = dropCols.length() > 0 ? "\nPROC SORT data={0} out={0} (drop={2});\nby {1};\nrun;\n" : "\nPROC SORT data={0} out={0};\nby {1};\nrun;\n";
            procStmt = MessageFormat.format(TEMPLATE, tableName, orderBy.toString(), dropCols.toString() );
        }
        
        
        return procStmt;
    }
    
    public static boolean isSortingStepNeeded(DataSelection model)
    {
        return DataRetrievalUtil.isModelRanked(model) || FractionOfTotalUtil.checkGrandTotalComparisonItems(model);    
    }
}
