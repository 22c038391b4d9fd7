package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Restricts the rows of a table by searches on its columns.
 */
public class TableFilter implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final List _columnSearchEntries = new ArrayList();

	/** Adds a search of the column for the words with the search option. */
	public void addColumnSearchEntry(TableColumnMetadata column, SearchOption option, List words) {
		_columnSearchEntries.add(new ColumnSearchEntry(column, option, words, null));
	}

	/** The searches (ColumnSearchEntry) in the order added. */
	public List getColumnSearchEntries() {
		return _columnSearchEntries;
	}

	public boolean hasColumnSearchEntries() {
		return !_columnSearchEntries.isEmpty();
	}

	/**
	 * One search of a column: option and words, and whether rows missing a value in the column
	 * are left out (null when not set).
	 */
	public static class ColumnSearchEntry implements Serializable {
		private static final long serialVersionUID = 16448L;

		private final TableColumnMetadata _columnMetadata;
		private final SearchOption _columnSearchOption;
		private final List _words;
		private final Boolean _excludeMissingData;

		public ColumnSearchEntry(TableColumnMetadata columnMetadata, SearchOption option, List words, Boolean excludeMissingData) {
			_columnMetadata = columnMetadata;
			_columnSearchOption = option;
			_words = words;
			_excludeMissingData = excludeMissingData;
		}

		public TableColumnMetadata getColumnMetadata() {
			return _columnMetadata;
		}

		public SearchOption getColumnSearchOption() {
			return _columnSearchOption;
		}

		public List getWords() {
			return _words;
		}

		public Boolean getExcludeMissingData() {
			return _excludeMissingData;
		}
	}
}
