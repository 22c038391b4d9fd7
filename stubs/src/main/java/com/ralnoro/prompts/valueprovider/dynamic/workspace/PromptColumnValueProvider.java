/* Stand-in for the vendor platform's value provider that takes prompt values from a column of a table (see README, "Stand-ins"). */
package com.ralnoro.prompts.valueprovider.dynamic.workspace;

import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import org.w3c.dom.Element;

/**
 * Names the table (by metadata URL) and the value and label columns whose values a prompt
 * offers, and the sort. The table URL and the options are persisted; the columns are not kept,
 * as nothing here reads them.
 */
public class PromptColumnValueProvider extends AbstractPersistence implements DynamicValueProviderInterface {
	private String _tableUrl;
	private String _sortFirst;
	private boolean _distinct;
	private boolean _valueDisplayed;

	public void setTableUrl(String url) {
		_tableUrl = url;
	}

	public void setValueColumn(ColumnInfo column) {
	}

	public void setLabelColumn(ColumnInfo column) {
	}

	public void setSortFirst(String sortFirst) {
		_sortFirst = sortFirst;
	}

	public void setDistinct(boolean distinct) {
		_distinct = distinct;
	}

	public void setValueDisplayed(boolean displayed) {
		_valueDisplayed = displayed;
	}

	protected void writeContent(Element e, PromptsWritingContext context) {
		if (_tableUrl != null)
			e.setAttribute("tableUrl", _tableUrl);
		if (_sortFirst != null)
			e.setAttribute("sortFirst", _sortFirst);
		e.setAttribute("distinct", Boolean.toString(_distinct));
		e.setAttribute("valueDisplayed", Boolean.toString(_valueDisplayed));
	}

	protected void readContent(Element e, PromptsReadingContext context) {
		_tableUrl = e.hasAttribute("tableUrl") ? e.getAttribute("tableUrl") : null;
		_sortFirst = e.hasAttribute("sortFirst") ? e.getAttribute("sortFirst") : null;
		_distinct = Boolean.parseBoolean(e.getAttribute("distinct"));
		_valueDisplayed = Boolean.parseBoolean(e.getAttribute("valueDisplayed"));
	}
}
