/* Stand-in for the vendor's storage client library: ColumnInfo, a column of a simple SQL model (name, sort order, format). Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.simplesqlmodel;

public class ColumnInfo {
	/** The format of a column that has none of its own: values shown as they are. */
	public static final String DEFAULT_FORMAT = "$CHAR.";

	private final String _name;
	private String _sortOrder;
	private String _format;

	public ColumnInfo(String name) {
		this(name, null, null);
	}

	public ColumnInfo(String name, String sortOrder, String format) {
		_name = name;
		_sortOrder = sortOrder;
		_format = format;
	}

	public String getName() { return _name; }
	public String getSortOrder() { return _sortOrder; }
	public void setSortOrder(String sortOrder) { _sortOrder = sortOrder; }
	public String getFormat() { return _format; }
}
