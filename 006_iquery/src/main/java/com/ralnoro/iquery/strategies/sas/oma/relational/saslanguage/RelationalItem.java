package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

/**
 * An item of the result table (a column named by its result set ID) that a post-processing step
 * sorts on, with how it is sorted.
 */
public class RelationalItem {

	private final String _resultSetID;
	private final DataItemActionType _sortDirection;
	private final boolean _isFotItem;
	private final boolean _sortByFormattedValue;
	private final String _format;
	private final boolean _isOutputResultItem;
	private final boolean _isInactiveResultItem;
	private final DataItemActionType _usage;
	private final boolean _groupByFormattedValue;

	public RelationalItem(String resultSetID, DataItemActionType sortDirection, boolean isFotItem,
		boolean sortByFormattedValue, String format, boolean isOutputResultItem,
		boolean isInactiveResultItem, DataItemActionType usage, boolean groupByFormattedValue) {
		_resultSetID = resultSetID;
		_sortDirection = sortDirection;
		_isFotItem = isFotItem;
		_sortByFormattedValue = sortByFormattedValue;
		_format = format;
		_isOutputResultItem = isOutputResultItem;
		_isInactiveResultItem = isInactiveResultItem;
		_usage = usage;
		_groupByFormattedValue = groupByFormattedValue;
	}

	public String getResultSetID() {
		return _resultSetID;
	}

	public boolean isFotItem() {
		return _isFotItem;
	}

	public boolean isSortByFormattedValue() {
		return _sortByFormattedValue;
	}

	/**
	 * Whether the item sorts descending (after inverting, if asked to).
	 */
	private boolean isDescending(boolean invertSortDirection) {
		boolean descending = (_sortDirection == DataItemActionType.SORT_DESCENDING)
			|| (_sortDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING);
		return descending != invertSortDirection;
	}

	/**
	 * Generates the ORDER BY term of the item: its column, wrapped in a PUT with its format when it
	 * sorts by formatted value, followed by DESC when it sorts descending.
	 * @param dsProcessor the processor that makes the column identifier
	 * @param invertSortDirection whether to sort the opposite way (as a rank does)
	 */
	public String generate(DataSelectionProcessorAbstract dsProcessor, boolean invertSortDirection)
		throws GenerationException {
		String sql = dsProcessor.generateColumnIdentifier(_resultSetID);
		if (_sortByFormattedValue) {
			sql = GenerationUtil.generatePut(dsProcessor, sql, _format);
		}
		if (isDescending(invertSortDirection)) {
			sql += " DESC";
		}
		return sql;
	}
}
