package com.ralnoro.iquery.strategies.sas.oma.sff.composite;

import com.ralnoro.iquery.dataretrieval.convenience.ByGroupCreator;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASOrderBy;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * SAS version of order by clause modified for the FF handling of the
 * order by.
 */
public class SQLSASFFOrderBy extends SQLSASOrderBy {

	/**
	 * Collection to hold the data item columns used in order by
	 */
	private Collection _columnList = new ArrayList();
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract
	 * #prepareSQL()
	 */
	public void prepareSQL() throws GenerationException {
		// Columns are taken in effective sort precedence, which fixes their order in ORDER BY.
		List dis = _dataSelection.getEffectiveSortOrderPrecedence();

		for (int i = 0; i < dis.size(); i++) {
			DataItem di = (DataItem) dis.get(i);
			try {
				if (useInSort(di)) {

					// Reference mode writes unformatted columns as their alias plus sort
					// direction, not the MIN() declaration.
					SQLComponentAbstract component = _generateColumn(di, EXP_GEN_REFERENCE);
					_columnList.add(component);
				}
			}
			catch (InvalidIDException e) {
				// InvalidIDException from the ID comparison is rethrown as GenerationException.
				throw new GenerationException(
						e,IQDataServicesResourceBundle.getStringResource("SQLSASOrderBy.prepareSQL.InvalidIDException.txt"));
			}

		}
	}

	/**
	 * Decide whether the data item takes part in the order by.
	 */
	private boolean useInSort(DataItem di) throws InvalidIDException {
		boolean useInSort = true;
		// Do not include in order by (even if selected) if the data item's
		// sort is set to none
		if (di.getSortDirection() == DataItemActionType.SORT_NONE) {
			useInSort = false;
		}
		// If the query returns distinct values only, sort only by data
		// items that are among the result items
		else if (_dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES)) {
			// With distinct values, sorting only by result items keeps ORDER BY limited to
			// selected columns.
			useInSort = isDataItemInList(di, _dataSelection.getResultItems());
		}

		return useInSort;
	}

	private boolean isDataItemInList(DataItem di, List diList)
			throws InvalidIDException {
		boolean avail = false;
		Iterator iter = diList.iterator();

		// Both sides are reduced with returnBaseDataItem before their IDs are compared.
		DataItem baseDataItem = ByGroupCreator.returnBaseDataItem(di);

		while (iter.hasNext()) {
			DataItem other = (DataItem) iter.next();
			DataItem baseOther = ByGroupCreator.returnBaseDataItem(other);
			if (baseDataItem.getID().equals(baseOther.getID())) {
				avail = true;
				break;
			}
		}
		return avail;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLOrderByAbstract
	 * #writeSQL()
	 */
	public String writeSQL() {
		StringBuffer sql = new StringBuffer();
		// No sortable items means no ORDER BY clause, but the closing parenthesis is still
		// written.
		if (_columnList.size()>0) {
			sql.append("\nORDER BY\n");
			sql.append("\t");
			Iterator iter = _columnList.iterator();
			while (iter.hasNext()) {
				SQLComponentAbstract component = (SQLComponentAbstract) iter.next();
				sql.append(component.writeSQL());

				if (iter.hasNext()) {
					sql.append(",\n");
					sql.append("\t");
				} else
					sql.append(" ");
			}
		}
		// Example with two columns: ") \nORDER BY\n\tA,\n\tB ". This must stay paired with the "
		// FROM (" opened by SQLSASFFSelect.
		return ") " +  sql.toString(); // closes the subselect opened by the FF select clause
	}

	/**
	 * Overridden to ensure that the unformatted column is returned and not the
	 * normal column. Assumption is that when the sort direction is NONE, no
	 * data item column should be generated.
	 * 
	 * @param item
	 * @param declareOrReference
	 * @return
	 * @throws GenerationException
	 */
	protected SQLComponentAbstract _generateColumn(DataItem item, int declareOrReference) throws GenerationException {
		SQLColumnAbstract component;
		// Formatted output means the RETURN_UNFORMATTED_DATA property is off.
		boolean formatted = !_dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);

		// If formatted data is returned but the data item needs unformatted
		// data, sort on the unformatted column
		if (formatted && FFGeneration.isUnformattedDataNeededForItem(item, _dataSelection)) {
			component = new SQLSASFFUnformattedColumn(declareOrReference);
		} else {
			component = (SQLColumnAbstract) getSQLFactory().createSQLColumn(declareOrReference);
		}
		// All settings are made before prepareSQL, which reads the item and selection.
		component.setJoinGenerator(m_joinGenerator);
		component.setSQLFactory(getSQLFactory());
		component.setDataSelection(_dataSelection);
		component.setDataSelectionProcessor(getDataSelectionProcessor());
		component.setItem(item);
		component.prepareSQL();
		return component;
	}

}
