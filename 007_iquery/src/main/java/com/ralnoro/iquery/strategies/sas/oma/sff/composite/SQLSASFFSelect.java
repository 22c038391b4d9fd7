/*
 * Builds the outer SELECT of a flat-file query, which wraps the inner SQL select produced by the
 * superclass. prepareSQL first lets the superclass prepare the inner select. selectColumns then
 * adds an unformatted column for each result item that needs one, and picks the visible items. The
 * outer select lists those items by result-set ID and ends with " FROM (" followed by the inner
 * SQL. The FF order by component closes that parenthesis.
 */
package com.ralnoro.iquery.strategies.sas.oma.sff.composite;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASSelect;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalSortingStep;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An extension of the {@link SQLSASSelect} class. This class is responsible for
 * building the (select) clause for SQL including columns and
 * <tt>from (<i>subSelect</i>)</tt> statement.
 */
public class SQLSASFFSelect extends SQLSASSelect {
	
	/**
	 * Holds the whole outer statement, filled only by prepareSQL; writeSQL returns an empty string
	 * before then.
	 */
	private StringBuffer _code;

	/**
	 * Constructor
	 */
	public SQLSASFFSelect() {
		super();
		_code = new StringBuffer();
	}

	/**
	 * Generate the select statement.
	 */
	public void prepareSQL() throws GenerationException {
		// Must run first: the inner select has to be prepared before selectColumns adds
		// unformatted columns to it and before super.writeSQL prints it at the end.
		super.prepareSQL();
		List dataItems = selectColumns();
		_code.append("SELECT \n\t");
		
		// When a later sorting step runs, the unformatted value is also carried out as its own
		// column so that step can sort on it.
		boolean isSortingStepNeeded = RelationalSortingStep.isSortingStepNeeded(_dataSelection);
		boolean returnUnformattedData = _dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
		
		for(Iterator it=dataItems.iterator();it.hasNext();){
			DataItem dataItem = (DataItem) it.next();
			boolean addUnformattedColumn = FFGeneration.isUnformattedDataNeededForItem(dataItem, _dataSelection);
			boolean deleteUnformatted = true;
			// With unformatted data requested, the unformatted column is output under the item's
			// own ID, e.g. "UNF_X AS X".
			if (addUnformattedColumn && returnUnformattedData) {
				_code.append(SQLSASFFUnformattedColumn.getUnformattedAlias(dataItem));
				if (isSortingStepNeeded) {
					if (((Object) DataItemActionType.SORT_NONE).equals(dataItem.getSortDirection())) {
						deleteUnformatted = false;
					}
				}
				_code.append(" AS ");
			}
			/*
			 * get the alias for the dataItem.
			 */
			_code.append(dataItem.getResultSetID());
			// Example: ID X, sorting step needed, formatted data returned: "X, UNF_X". With
			// unformatted data returned and sort NONE, only "UNF_X AS X" is written.
			if (addUnformattedColumn && isSortingStepNeeded && deleteUnformatted) {
				_code.append(", ");
				_code.append(SQLSASFFUnformattedColumn.getUnformattedAlias(dataItem));
			}
			
			if(it.hasNext()){
				_code.append(", ");
			}
		}
		// The parenthesis opened here is closed by the ") " that SQLSASFFOrderBy.writeSQL writes
		// before its ORDER BY.
		_code.append(" FROM (\n");
		_code.append(super.writeSQL());
	}
	
	/**
	 * Collect the result items shown in the select clause and add the
	 * unformatted columns to the column list.
	 * 
	 * @return
	 * @throws GenerationException
	 */
	private List selectColumns() throws GenerationException {
		// Holds the Columns for the SELECT <theseColumns>.
		List selectedDataItems = new ArrayList();
		List dataItems = _dataSelection.getResultItems();

		for (Iterator iter = dataItems.iterator(); iter.hasNext();) {
			DataItem dataItem = (DataItem) iter.next();
			
			try {
				// Hidden items and fraction-of-grand-total items stay out of the outer list. They
				// still get an inner unformatted column when they need one.
				boolean addColumn = (_dataSelection.getResultItemRole(dataItem) != Role.HIDDEN);
				// Suppress the grand total values in fraction of total reports
				addColumn = addColumn && !FractionOfTotalUtil.isFractionOfGrandTotalItem(dataItem);
				if (addColumn) {
					selectedDataItems.add(dataItem);
				}
				if(FFGeneration.isUnformattedDataNeededForItem(dataItem, _dataSelection)){
					addToColumnList(_generateUnformattedColumn(dataItem));
				}
			} catch (MetadataException e) {
				throw new GenerationException(e, IQDataServicesResourceBundle.getMessageString(
						"SQLSASFFSelect.prepareSQL.UnformattedException.fmt.txt", new Object[] { dataItem }));
			}
		}
		
		return selectedDataItems;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASSelect#_generateUnformattedColumn(com.ralnoro.iquery.metadata.business.DataItem)
	 */
	protected SQLComponentAbstract _generateUnformattedColumn(DataItem item) throws GenerationException {
		// The default constructor makes a declaration, so this writes "MIN(expression) AS
		// UNF_<id>" plus any label and format.
		SQLColumnAbstract component = (SQLColumnAbstract)new SQLSASFFUnformattedColumn();
		component.setJoinGenerator(m_joinGenerator);
		component.setSQLFactory(getSQLFactory());
		component.setDataSelection(_dataSelection);
		component.setDataSelectionProcessor(getDataSelectionProcessor());
		component.setItem(item);
		component.prepareSQL();
		return component;
	}
	
	/**
	 * Write out the complete select statement.
	 */
	public String writeSQL() {
		return _code.toString();
	}
}
