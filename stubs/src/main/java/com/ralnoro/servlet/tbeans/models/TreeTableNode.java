/* Stand-in for the vendor platform's tree table bean model node (servlet tag beans): a tree node with a label and column values (see README, "Stand-ins"). */
package com.ralnoro.servlet.tbeans.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row of a tree table: the first label is the node's name (shown in the tree column), the
 * following labels are the values of the other columns.
 */
public class TreeTableNode extends TreeNode {
	private static final long serialVersionUID = 1L;

	private final List<String> columns;

	public TreeTableNode(String[] labels) {
		super(labels == null || labels.length == 0 ? "" : labels[0]);
		columns = labels == null || labels.length < 2 ? new ArrayList<String>()
			: new ArrayList<String>(Arrays.asList(labels).subList(1, labels.length));
	}

	/** The values of the columns after the tree column. */
	public List<String> getColumns() {
		return columns;
	}
}
