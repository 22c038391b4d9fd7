/* Stand-in for the vendor platform's value provider that takes prompt values from a data item of an information map (see README, "Stand-ins"). */
package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.util.xmlpersist.IntegratedReadingContext;
import com.ralnoro.util.xmlpersist.IntegratedWritingContext;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Names the data item whose (distinct) values a prompt offers, the data item that labels them,
 * the label format and the sort. The host runs the query; the data items are written as host
 * references.
 */
public class RelationalDataItemValueProvider extends AbstractPersistence
		implements DynamicValueProviderInterface, PromptDefinition.ReferencingProvider {
	private Object _dataItem;
	private Object _labelDataItem;
	private String _labelDataItemId;
	private String _labelFormat;
	private String _sortFirst;
	private String _sortOrder;
	private boolean _distinct;
	private boolean _valueDisplayed;
	private boolean _formattedLabels;

	public Object getDataItem() {
		return _dataItem;
	}

	public void setDataItem(Object dataItem) {
		_dataItem = dataItem;
	}

	public void setLabelDataItem(Object dataItem) {
		_labelDataItem = dataItem;
	}

	public void setLabelDataItemId(String id) {
		_labelDataItemId = id;
	}

	public void setLabelFormatString(String format) {
		_labelFormat = format;
	}

	public void setSortFirst(String sortFirst) {
		_sortFirst = sortFirst;
	}

	public void setSortOrder(String sortOrder) {
		_sortOrder = sortOrder;
	}

	public void setDistinct(boolean distinct) {
		_distinct = distinct;
	}

	public void setValueDisplayed(boolean displayed) {
		_valueDisplayed = displayed;
	}

	public void setFormattedLabels(boolean formatted) {
		_formattedLabels = formatted;
	}

	public List<Object> getReferencedObjects() {
		List<Object> out = new ArrayList<Object>();
		if (_dataItem != null)
			out.add(_dataItem);
		if (_labelDataItem != null)
			out.add(_labelDataItem);
		return out;
	}

	protected void writeContent(Element e, PromptsWritingContext context) {
		IntegratedWritingContext host = context.getIntegratedWritingContext();
		if (host != null && _dataItem != null && host.getReference(_dataItem) != null)
			e.setAttribute("dataItem", host.getReference(_dataItem));
		if (host != null && _labelDataItem != null && host.getReference(_labelDataItem) != null)
			e.setAttribute("labelDataItem", host.getReference(_labelDataItem));
		set(e, "labelDataItemId", _labelDataItemId);
		set(e, "labelFormat", _labelFormat);
		set(e, "sortFirst", _sortFirst);
		set(e, "sortOrder", _sortOrder);
		e.setAttribute("distinct", Boolean.toString(_distinct));
		e.setAttribute("valueDisplayed", Boolean.toString(_valueDisplayed));
		e.setAttribute("formattedLabels", Boolean.toString(_formattedLabels));
	}

	private static void set(Element e, String name, String value) {
		if (value != null)
			e.setAttribute(name, value);
	}

	private static String get(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	protected void readContent(Element e, PromptsReadingContext context) {
		IntegratedReadingContext host = context.getIntegratedReadingContext();
		if (host != null && e.hasAttribute("dataItem"))
			_dataItem = host.getObject(e.getAttribute("dataItem"));
		if (host != null && e.hasAttribute("labelDataItem"))
			_labelDataItem = host.getObject(e.getAttribute("labelDataItem"));
		_labelDataItemId = get(e, "labelDataItemId");
		_labelFormat = get(e, "labelFormat");
		_sortFirst = get(e, "sortFirst");
		_sortOrder = get(e, "sortOrder");
		_distinct = Boolean.parseBoolean(e.getAttribute("distinct"));
		_valueDisplayed = Boolean.parseBoolean(e.getAttribute("valueDisplayed"));
		_formattedLabels = Boolean.parseBoolean(e.getAttribute("formattedLabels"));
	}
}
