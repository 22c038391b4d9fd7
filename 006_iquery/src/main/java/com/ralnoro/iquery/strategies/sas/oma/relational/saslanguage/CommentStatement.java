package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * A comment block of the server's language (/* ... *&#47;) in the generated code, with blank lines before and after
 * it. The text is built with append; "*&#47;" in the text is broken up so it cannot end the
 * comment early.
 */
public class CommentStatement extends SQLComponentAbstract {

	private final int _linesBefore;
	private final int _linesAfter;
	private final StringBuffer _text = new StringBuffer();

	/**
	 * @param linesBefore the number of line breaks written before the comment
	 * @param linesAfter the number of line breaks written after the comment
	 */
	public CommentStatement(int linesBefore, int linesAfter) {
		_linesBefore = linesBefore;
		_linesAfter = linesAfter;
	}

	/**
	 * A comment on a line of its own, starting with the given text.
	 */
	public CommentStatement(String text) {
		this(1, 1);
		_text.append(text);
	}

	/**
	 * Appends the text of the given value to the comment.
	 * @return this comment
	 */
	public CommentStatement append(Object text) {
		_text.append(text);
		return this;
	}

	/**
	 * Appends a description of the query: each selected item with its role, alias and label.
	 */
	public void commentOnDataSelection(DataSelection dataSelection) {
		if (dataSelection == null) {
			return;
		}
		for (SelectedItem selectedItem : dataSelection.getSelectedItems()) {
			DataItem item = selectedItem.getItem();
			_text.append("\n *   ").append(selectedItem.getRole()).append(' ')
				.append(item.getResultSetID()).append(" (").append(item.getLabel()).append(')');
		}
		_text.append('\n');
	}

	public void prepareSQL() {
	}

	public String writeSQL() {
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < _linesBefore; i++) {
			sql.append('\n');
		}
		sql.append("/*").append(_text.toString().replace("*/", "* /")).append("*/");
		for (int i = 0; i < _linesAfter; i++) {
			sql.append('\n');
		}
		return sql.toString();
	}
}
