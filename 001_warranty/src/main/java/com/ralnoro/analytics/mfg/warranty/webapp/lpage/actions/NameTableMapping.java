package com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions;

import javax.swing.table.TableModel;

/**
 * A table of an analysis result as the tiles show it: its name, its label (title) and its model.
 */
public class NameTableMapping {

	private final String label;
	private final TableModel table;

	/**
	 * @param name the name of the view, or null for the first table (the tiles show the label)
	 * @param label the title of the view, or null for the first table
	 * @param table the table model
	 */
	public NameTableMapping(String name, String label, TableModel table) {
		this.label = label;
		this.table = table;
	}

	public String getLabel() {
		return label;
	}

	public TableModel getTable() {
		return table;
	}
}
