/* Stand-in for the vendor platform's sortable table contract (see README, "Stand-ins"). */
package com.ralnoro.table;

/** A table whose rows can be sorted by columns; direction 0 is ascending, 1 descending. */
public interface SortableInterface {
	int ASCENDING = 0;
	int DESCENDING = 1;

	void sort(String[] columnNames, int[] directions) throws SortException;

	String[] getSortedColumns();

	int[] getSortedDirections();

	boolean isSortAllowed();

	void setSortAllowed(boolean allowed);

	boolean isColumnSortable(String columnName);
}
