package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Builds ORDER BY from the effective sort order precedence. The order of that list sets the column
 * order in the clause.
 */
public class SQLSASOrderBy extends SQLOrderByAbstract {
	private Collection _columnList = new ArrayList();

	/**
	 * This method decides which fields will be put into
	 * the order by string for the sort
	 *
	 *
	 *@param dataItem
	 *@return
	 *@throws InvalidIDException
	 */
	private boolean useInSort(DataItem dataItem) throws InvalidIDException {

		boolean useInSort = true;
		DataItemActionType iDirection = dataItem.getSortDirection();

		//only return data items from the sort order that aren't marked sort
		// none
		if (iDirection == DataItemActionType.SORT_NONE) {
			// Items marked SORT_NONE are never sorted.
			useInSort = false;
		} else {

			//if not just return true, if true check to see if data item is in
			// in the list of result items
			if (_dataSelection
				.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)) {
				useInSort =
					isDataItemInList(dataItem, _dataSelection.getResultItems());
			}
		}

		return useInSort;
	}

	/**
	 * Mechanism used for finding out if a data item is in a list of data items
	 *
	 *@param dataItem
	 *@param list
	 *@return
	 *@throws InvalidIDException
	 */
	private boolean isDataItemInList(DataItem dataItem, List list)
		throws InvalidIDException {
		boolean found = false;
		// Items are matched by the ID of their base data item. A group item therefore matches the
		// item it is built on. An empty list gives false.
		DataItem baseDI1 = ByGroupCreator.returnBaseDataItem(dataItem);

		for (Iterator iter = list.iterator(); iter.hasNext();) {
			DataItem dataItem2 = (DataItem) iter.next();

			// Have to check to see if the underlying data item of the
			// Group is what we
			// are checking
			DataItem baseDI2 = ByGroupCreator.returnBaseDataItem(dataItem2);

			if (baseDI1.getID().equals(baseDI2.getID())) {
				found = true;
				break;
			}
		}

		return found;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract#prepareSQL()
	 */
	@Override
	public void prepareSQL() throws GenerationException {

		List sortItems = _dataSelection.getEffectiveSortOrderPrecedence();
		for (int i = 0; i < sortItems.size(); i++) {
			DataItem dataItem = (DataItem) sortItems.get(i);
			try {
				if (useInSort(dataItem)) {
					SQLComponentAbstract comp =
						_generateColumn(
							dataItem,
							SQLComponentAbstract.EXP_GEN_REFERENCE);
					_columnList.add(comp);
				}
			} catch (InvalidIDException e) {
				// A bad ID while checking an item is wrapped in a GenerationException with a
				// localized message.
				throw new GenerationException(
					e,
					IQDataServicesResourceBundle
						.getStringResource("SQLSASOrderBy.prepareSQL.InvalidIDException.txt"));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract#writeSQL()
	 */
	public String writeSQL() {
		StringBuffer buff = new StringBuffer();

		// If no item qualified, this returns an empty string with no ORDER BY keyword.
		if (_columnList.size() > 0) {
			buff.append("\nORDER BY\n\t");
		}
		for (Iterator iter = _columnList.iterator(); iter.hasNext();) {
			SQLComponentAbstract comp = (SQLComponentAbstract) iter.next();
			buff.append(comp.writeSQL());

			// Columns are separated by a comma, newline and tab. A single space follows the last
			// one.
			if (iter.hasNext()) {
				buff.append(",\n\t");
			} else {
				buff.append(" ");
			}
		}

		return buff.toString();
	}
}
