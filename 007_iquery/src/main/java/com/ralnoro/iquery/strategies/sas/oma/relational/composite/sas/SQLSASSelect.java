/*
 * Builds the SELECT clause of a SAS SQL query from the data selection's result items. prepareSQL
 * stores the keyword prefix ("SELECT ", an optional DISTINCT, then a newline and tab) in
 * _selectStr. It then generates a declaration-form column component for each result item that
 * skipItem does not reject, keeping list order. writeSQL reads only state that prepareSQL filled,
 * so prepareSQL must run first. DISTINCT is applied when the distinct-values query property is
 * set, or when the result items include categories but no detail items and no aggregates backed by
 * qualified columns.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLSelectAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SQLSASSelect extends SQLSelectAbstract {
	/**
	 * Keyword prefix built by prepareSQL; it stays empty until then, so writeSQL called earlier
	 * emits nothing for it.
	 */
	private String _selectStr = "";
	/**
	 * Column components in the order addToColumnList received them; writeSQL renders them in this
	 * order.
	 */
	private Collection _columnList = new ArrayList();

	/**
	 * Determines whether the query should select distinct rows
	 *
	 *@param dataSelection
	 *@return
	 */
	protected boolean isDistinct(DataSelection dataSelection) {
		boolean bDistinct = false;

		// When the distinct-values property is off, DISTINCT is inferred from usage counts. For
		// example, two category items plus one computed aggregate give categoryItems 2 and
		// detailAggregateItems 0, so DISTINCT applies. Adding one detail item makes
		// detailAggregateItems 1, and DISTINCT is dropped.
		if (!dataSelection
			.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)) {
			int categoryItems = 0;
			int detailAggregateItems = 0;
			List resultItems = dataSelection.getResultItems();

			for (Iterator iter = resultItems.iterator(); iter.hasNext();) {
				DataItem dataItem = (DataItem) iter.next();
				DataItemActionType usage = dataItem.getUsage();

				if (usage == DataItemActionType.USAGE_CATEGORY) {
					categoryItems++;
				} else if (usage == DataItemActionType.USAGE_AGGREGATE) {
					boolean isComputed = false;
					// An aggregate counts as computed when a search through all models finds no
					// QualifiedColumn resources for it. Computed aggregates do not block DISTINCT.
					isComputed = (dataItem.getResources(QualifiedColumn.class,
							BusinessModel.SEARCH_THRU_ALL).size()
							== 0) ? true : false;

					if (!isComputed) {
						detailAggregateItems++;
					}
				} else if (usage == DataItemActionType.USAGE_DETAIL) {
					detailAggregateItems++;
				}
			}

			//if there are only category type items the query should apply
			// a distinct
			if (categoryItems > 0 && detailAggregateItems == 0) {
				bDistinct = true;
			}
		} else {
			// The distinct-values property forces DISTINCT whatever the result items are.
			bDistinct = true;
		}
		return bDistinct;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract#prepareSQL()
	 */
	public void prepareSQL() throws GenerationException {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SELECT ");
		applyDistinct(buffer);
		buffer.append("\n\t");
		_selectStr = buffer.toString();

		// Receives the full result list, hidden items included; skipItem filters those out per
		// item.
		addResultItemsToColumnList(_dataSelection.getResultItems());
	}

	/**
	 * Helper method to add the result items into the column list
	 *
	 * @param list
	 * @throws GenerationException
	 */
	protected void addResultItemsToColumnList(List list)
		throws GenerationException {

		for (int i = 0; i < list.size(); i++) {
			DataItem dataItem = (DataItem) list.get(i);

			if (!skipItem(dataItem)) {
				addToColumnList(
					_generateColumn(
						dataItem,
						SQLComponentAbstract.EXP_GEN_DECLARATION));
			}
		}
	}

	/**
	 * Helper method used to determine if a data item should be skipped
	 *
	 * @param dataItem
	 * @return
	 * @throws GenerationException
	 */
	protected boolean skipItem(DataItem dataItem) throws GenerationException {

		boolean skip = false;

		try {
			// Both checks run, and either one is enough to skip the item. A MetadataException from
			// the role lookup or the fraction-of-total test is rethrown as a GenerationException
			// with a resource-bundle message.
			if (_dataSelection.getResultItemRole(dataItem) == Role.HIDDEN) {
				skip = true;
			}

			if (FractionOfTotalUtil.isFractionOfTotalItem(dataItem)) {
				skip = true;
			}
		} catch (MetadataException e) {
			throw new GenerationException(
				e,
				IQDataServicesResourceBundle
					.getStringResource("SQLSASSelect.skipItem.MetadataException.txt"));
		}

		return skip;
	}

	/**
	 * Add a SQLComponent to the columnList
	 *
	 * @param component
	 *            SQLComponent to be added
	 */
	protected void addToColumnList(SQLComponentAbstract component) {
		_columnList.add(component);
	}

	/**
	 * Appends DISTINCT to the buffer when the data selection calls for it
	 *
	 * @param buffer
	 */
	protected void applyDistinct(StringBuffer buffer) {
		if (isDistinct(_dataSelection)) {
			// Combined with the prefix, this yields "SELECT  DISTINCT " before the newline and
			// tab.
			buffer.append(" DISTINCT ");
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract#writeSQL()
	 */
	public String writeSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append(_selectStr);
		for (Iterator iter = _columnList.iterator(); iter.hasNext();) {
			SQLComponentAbstract comp = (SQLComponentAbstract) iter.next();
			buff.append(comp.writeSQL());

			// Columns are separated by a comma, newline and tab, and the last one gets a trailing
			// space. With no columns, the output is just the prefix.
			if (iter.hasNext()) {
				buff.append(",\n\t");
			} else {
				buff.append(" ");
			}
		}

		return buff.toString();
	}

}
