/*
 * Builds the SELECT and FROM of a SAS summary query: category columns, then a labelled _TYPE_
 * column, then measure columns, all read from the statement's table. prepareSQL fills
 * procSQLTemplate with the two column lists and appends the result to the inherited buffer.
 * Measures that are fraction-of-total items are left out of the list.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SQLStatement extends AbstractROLAPSASStatement {
	/**
	 * Maps a measure's result set ID to the Map passed to expression generation for that measure,
	 * as given to the constructor.
	 */
	private Map _resultItemsMap;

	String _tableName;

	/**
	 * MessageFormat turns '' into one quote, giving LABEL='_TYPE_'. {0} must end with a comma and
	 * {1} must be empty or start with one, so the columns join with no stray comma. {3} is a
	 * suffix after the table name, empty in prepareSQL.
	 */
	protected static String procSQLTemplate = "\n" +
		"SELECT\n\t" +
		"{0}_TYPE_ AS _TYPE_ LABEL=''_TYPE_''" +
		"{1}\n" +
		"FROM {2}{3}\n";
	
	
    /**
     * Constructor
     *
     * @param dataSelection
     * @param tableName
     *
     * @throws GenerationException
     */
    public SQLStatement(DataSelection dataSelection, String tableName, Map resultItemMap, ROLAPBuilderInformation builder) throws GenerationException {
        super(dataSelection, tableName, builder);
        _tableName = tableName;
        _resultItemsMap = resultItemMap;
    }

    
    /**
     * Overrides parent Statement method
     */
	public void prepareSQL() throws GenerationException {
        Object[] args = new Object[]{makeSummaryCategoryColumns(getCategoryItems()),
        							makeSummaryMeasureColumns( CollectionUtil.filter(getMeasureItems(), new Predicate(){
								        							public boolean evaluate(final Object obj){
								        								return !FractionOfTotalUtil.isFractionOfTotalItem((DataItem) obj);
								        							}
	        														} ) ),
        							_tableName,
        							""};
        _stringBuff.append(MessageFormat.format(procSQLTemplate, args));
	}
	
	private String makeSummaryMeasureColumns(Collection measureItems) throws GenerationException {
		Iterator iter = measureItems.iterator();
		DataItem dataItem;
		StringBuffer stringBuffer = new StringBuffer();
		String sql;
		Map singleResultItemMap;
		
		while (iter.hasNext()){
			dataItem = (DataItem)iter.next();
			singleResultItemMap = (Map)_resultItemsMap.get(dataItem.getResultSetID());
			sql = _generateExpressionSQL(dataItem, SQLComponentAbstract.EXP_GEN_DECLARATION, singleResultItemMap);
			// A comma is written between measures and before the first one, so the last measure is
			// followed by a space and no comma.
			if (iter.hasNext()){
				stringBuffer.append(sql + ",\n\t");
			}else{
				stringBuffer.append(sql + " ");
			}
		}
		// With measures A and B this returns a comma and A, a comma and B, then a space. No
		// measures returns "", so no comma follows _TYPE_.
		return stringBuffer.length() == 0 ? "" : ",\n\t" + stringBuffer.toString();
	}
	
	

    private String makeSummaryCategoryColumns(Collection categoryItems) throws GenerationException {
    	
    	StringBuffer returnStringBuffer = new StringBuffer();
        DataItem currentItem;
        String sql;
        
        // One map is shared across the loop, so each category is generated with the
        // expression-to-result-ID renames of itself and of every category before it.
        Map renameMap = new HashMap();
        for (Iterator categoryItemsIter = categoryItems.iterator(); categoryItemsIter.hasNext();) {
            currentItem = (DataItem) categoryItemsIter.next();
            renameMap.put(currentItem.getExpression(), currentItem.getResultSetID());
            sql = _generateExpressionSQL(currentItem, SQLComponentAbstract.EXP_GEN_DECLARATION, renameMap);
            // Each column ends with a comma, so the template's _TYPE_ follows the last category
            // directly.
            returnStringBuffer.append(sql + ",\n\t");
        }
        return returnStringBuffer.toString();
    }
}
