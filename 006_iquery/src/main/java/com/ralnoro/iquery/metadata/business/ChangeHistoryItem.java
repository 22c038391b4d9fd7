package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * One entry of the change history of a model: when it was saved, by whom, and the note given.
 */
public class ChangeHistoryItem extends AbstractModelItem
{
	private Date _timestamp;
	private String _timeZoneID;
	private String _userName = ""; //$NON-NLS-1$
	private String _description = ""; //$NON-NLS-1$

	/**
	 * Constructs an empty entry, to be filled from its persisted attributes.
	 */
	public ChangeHistoryItem() {
	}

	/**
	 * @param timestamp when the change was saved; the time zone is the default one
	 */
	public ChangeHistoryItem(Date timestamp) {
		this(timestamp, TimeZone.getDefault().getID());
	}

	/**
	 * @param timestamp when the change was saved
	 * @param timeZoneID the ID of the time zone the change was saved in
	 */
	public ChangeHistoryItem(Date timestamp, String timeZoneID) {
		_timestamp = timestamp;
		_timeZoneID = timeZoneID;
	}

	public Date getTimestamp() {
		return _timestamp;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	@Override
	protected String getDefinitionElementName() {
		return "Change"; //$NON-NLS-1$ (the element name ReadFactoryV2 reads)
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		// The timestamp is written as epoch milliseconds.
		if (_timestamp != null)
			IQModelImplUtilities.setAttr(thisElement, "timestamp", String.valueOf(_timestamp.getTime())); //$NON-NLS-1$
		IQModelImplUtilities.setAttr(thisElement, "timezoneID", _timeZoneID); //$NON-NLS-1$
		IQModelImplUtilities.setAttr(thisElement, "label", _userName); //$NON-NLS-1$
		IQModelImplUtilities.setAttr(thisElement, "desc", _description); //$NON-NLS-1$
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		String timestamp = attrsProvider.consumeAttr("timestamp"); //$NON-NLS-1$
		_timestamp = timestamp == null ? null : new Date(Long.parseLong(timestamp));
		_timeZoneID = attrsProvider.consumeAttr("timezoneID"); //$NON-NLS-1$
		_userName = attrsProvider.consumeAttr("label"); //$NON-NLS-1$
		_description = attrsProvider.consumeAttr("desc"); //$NON-NLS-1$
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
		// A history entry refers to no other model item.
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// A history entry refers to no other model item.
	}
}
