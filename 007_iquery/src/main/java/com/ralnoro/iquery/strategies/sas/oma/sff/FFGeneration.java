package com.ralnoro.iquery.strategies.sas.oma.sff;

import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.SQLGeneration;
import com.ralnoro.iquery.strategies.sas.oma.sff.composite.FFFactory;

import java.util.Iterator;

/**
 * @exclude
 * 
 * Generator strategy for SAS SFF code.
 */
public class FFGeneration extends SQLGeneration {

	/**
	 * Constructor. Sets the _factory to FFFactory
	 * 
	 * @param policy
	 * @param ds
	 */
	public FFGeneration(RetrievalPolicy policy, DataSelection ds) {
		super();
		// _factory is replaced after super(), so select and order by components come from
		// FFFactory.
		_factory = new FFFactory();
	}

	/**
	 * Determines if unformatted data is needed for the given dataSelection.
	 * 
	 * @param ds
	 * @return
	 */
	public static boolean isUnformattedDataNeeded(DataSelection ds) {
		boolean unformattedDataNeeded = false;

		if (ds != null) {
			Iterator resultItems = ds.getResultItems().iterator();
			// The loop stops at the first item that needs unformatted data. A null ds or no result
			// items gives false.
			while (!unformattedDataNeeded && resultItems.hasNext()) {
				DataItem dataItem = (DataItem) resultItems.next();
				unformattedDataNeeded = isUnformattedDataNeededForItem(dataItem, ds);
			}
		}
		return unformattedDataNeeded;
	}

	/**
	 * Determines if unformatted data is needed for the given dataItem.
	 * 
	 * @param di
	 * @param ds
	 * @return
	 */
	public static boolean isUnformattedDataNeededForItem(DataItem di, DataSelection ds) {
		if (ds == null)
			return false;

		// This local holds the RETURN_DISTINCT_VALUES property.
		boolean returnDistinctValues = ds.getQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES);
		int expressionType = di.getExpression().getExpressionType();

		// All four must hold: formatting forced, category usage, a sort direction or the property
		// set, and an expression type of 2, 4, 5 or 6. A null ds returns false earlier.
		return (di.isFormattingForced() && (di.getUsage() == DataItemActionType.USAGE_CATEGORY) && ((di.getSortDirection() != DataItemActionType.SORT_NONE) || returnDistinctValues) && ((expressionType == 4)
				|| (expressionType == 5) || (expressionType == 6) || (expressionType == 2)));
	}

	/**
	 * Produce an alias that is guaranteed not to conflict with an alias on any
	 * DataItem in this query. First try "RIx", where x is the index of item in
	 * the query's list of resultItems. If this is not unique, try "RIxz" for
	 * each upper case character z, until the alias is unique.
	 * 
	 * @return a unique alias
	 */
	public static String getUniqueAlias(DataItem item, DataSelection ds) {
		// first, try RI0, RI3, etc.

		StringBuffer alias = new StringBuffer();
		alias.append("RI"); //$NON-NLS-1$
		// An item not among the result items gets index -1, giving "RI-1".
		int index = ds.getResultItems().indexOf(item);
		alias.append(index);
		// Example: index 3 tries "RI3", then "RI3A" to "RI3Z". If all are taken, the base becomes
		// "RI3A" and "RI3AA" onward is tried.
		boolean success = _isAliasUnique(alias.toString(), ds);

		// construct an alias that doesn't conflict with any other aliases
		// by appending a character A, B, C, etc. to the end of "RIn".
		while (!success) {
			// try appending an upper case character
			for (char next = 'A'; next <= 'Z'; next++) {

				StringBuffer nextAlias = new StringBuffer(alias.toString());
				nextAlias.append(next);

				success = _isAliasUnique(nextAlias.toString(), ds);

				if (success) {
					alias = nextAlias;
					break;
				} else if (next == 'Z') {
					// lengthen the base alias and try again
					alias.append('A');
				}
			}
		}

		return alias.toString();
	}

	/**
	 * Determine whether the given alias is used by any DataItem in this query.
	 * 
	 * @param alias
	 *            candidate alias
	 * @return true if given alias is not used by any DataItem
	 */
	private static boolean _isAliasUnique(String alias, DataSelection ds) {
		boolean isUnique = true;
		for (Iterator iter = ds.getResultItems().iterator(); iter.hasNext();) {
			DataItem item = (DataItem) iter.next();
			// Matching ignores case, so an existing "ri3" also blocks "RI3".
			if (alias.equalsIgnoreCase(item.getResultSetID())) {
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}
}
