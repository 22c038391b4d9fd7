package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableColumnMetadata;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A column of the alerts table that the filter can search, as the filter page lists it: its index
 * (eiFilterColumnIndex), its label, and its search operations (eiFilterColumnOperation: the ordinal
 * of a search option) with their texts in the user's locale.
 */
public class TableColumnSearchOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int columnIndex;
	private final String label;
	private final Map<Integer, String> options = new LinkedHashMap<Integer, String>();

	public TableColumnSearchOption(TableColumnMetadata column, Locale locale) {
		columnIndex = column.getColumnIndex();
		String columnLabel = column.getLabel();
		label = columnLabel == null || columnLabel.trim().length() == 0 ? column.getName() : columnLabel;
		List searchOptions = column.getSearchOptions();
		for (int i = 0; i < searchOptions.size(); i++) {
			SearchOption option = (SearchOption) searchOptions.get(i);
			options.put(new Integer(option.getOrdinalValue()),
					locale == null ? option.toString() : option.toString(locale));
		}
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return search option ordinal to its text, in the column's order
	 */
	public Map<Integer, String> getOptions() {
		return options;
	}
}
