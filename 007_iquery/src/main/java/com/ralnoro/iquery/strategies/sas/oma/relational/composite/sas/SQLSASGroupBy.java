/*
 * Builds the GROUP BY clause. prepareSQL walks the data selection's result items and adds each one
 * of category usage, in reference style, to a comma-separated string. writeSQL emits the clause
 * only when that string is not empty.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLGroupByAbstract;

import java.util.List;
import java.util.Map;

public class SQLSASGroupBy extends SQLGroupByAbstract {
	
	/**
	 * prepareSQL appends to this field without clearing it, so it holds the text from every call
	 * made so far on this instance.
	 */
	private String _strGroupBy = ""; //$NON-NLS-1$
	
	public void prepareSQL() throws GenerationException {
		// loop through the result items looking for
		// category data items
		List resultItems = _dataSelection.getResultItems();
		// Result items are visited in list order, so the grouping order follows the select order
		// of the category items.
		for (int i = 0; i < resultItems.size(); ++i) {
			
			// If the DataItem is a Category then add its SQL to 
			// GroupBy String
			
			DataItem dataItem = (DataItem)resultItems.get(i);
			if (dataItem.getUsage() == DataItemActionType.USAGE_CATEGORY) {
				// The separator goes before every item except the first: for category items A and
				// B the text is "A,\n\tB".
				if (_strGroupBy.length() > 0)
				    _strGroupBy += ",\n\t"; //$NON-NLS-1$
				// A MetadataException from expression generation is rethrown as a
				// GenerationException with a resource bundle message.
				try {
				    _strGroupBy += _generateDataItem(dataItem, SQLComponentAbstract.EXP_GEN_REFERENCE, null);
				} catch (MetadataException e) {
				    throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLSASGroupBy.prepareSQL.MetadataException.txt")); //$NON-NLS-1$
				}
			}
		}
	}

	public String writeSQL() {
		StringBuffer sb = new StringBuffer();
		// With no category items the result is an empty string, so no GROUP BY keyword is written.
		if (_strGroupBy.length() > 0) {
		    sb.append("\n GROUP BY\n\t").append(_strGroupBy); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * Delegates to the expression generator; prepareSQL passes a null parameter map.
	 */
	public String _generateDataItem(DataItem dataItem, int expressionGenStyle, Map parmsMap) throws MetadataException, GenerationException {
		return ((SQLExpressionAbstract)generateExpression()).generateExpressionSQL(dataItem, expressionGenStyle, parmsMap);
	}

}
