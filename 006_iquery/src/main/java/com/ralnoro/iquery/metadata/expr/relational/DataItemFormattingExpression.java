package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Relational Business Layer: the value of a data item, either formatted with the item's format
 * (a character value) or raw. Used where a query must compare with exactly the value that was
 * shown, for example the formatted value of a cell.
 */
public class DataItemFormattingExpression extends AbstractExpression implements ExpressionInterface
{
	/** Event fired when the data item or a flag changes. */
	public static final String EVENT_FORMATTING_CHANGED = "Formatting changed";

	/** The expression type of a character value. */
	private static final int CHARACTER_TYPE = 3;

	private DataItem _dataItem;
	private boolean _isFormatted = true;
	private boolean _isCharacterFormattedWhenNoFormat = false;

	public DataItem getDataItem()
	{
		return _dataItem;
	}

	public void setDataItem(DataItem dataItem)
	{
		DataItem old = _dataItem;
		if (old != dataItem)
		{
			moveListeningTo(old, dataItem);
			_dataItem = dataItem;
			fireChangeEvent(EVENT_FORMATTING_CHANGED, old, dataItem);
		}
	}

	/**
	 * @return true if the formatted value of the item is used, false for its raw value
	 */
	public boolean isFormatted()
	{
		return _isFormatted;
	}

	public void setIsFormatted(boolean isFormatted)
	{
		_isFormatted = isFormatted;
		fireChangeEvent(EVENT_FORMATTING_CHANGED);
	}

	/**
	 * @return true if an item without a format is still turned into a character value
	 */
	public boolean isCharacterFormattedWhenNoFormat()
	{
		return _isCharacterFormattedWhenNoFormat;
	}

	public void setIsCharacterFormattedWhenNoFormat(boolean value)
	{
		_isCharacterFormattedWhenNoFormat = value;
		fireChangeEvent(EVENT_FORMATTING_CHANGED);
	}

	/**
	 * @return character when the formatted value is used, else the item's own type
	 */
	public int getExpressionType()
	{
		if (_isFormatted || _dataItem == null)
		{
			return CHARACTER_TYPE;
		}
		return _dataItem.getExpressionType();
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "DataItemFormattingExpr";
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		writeRelatedObject(_dataItem, thisElement, writingContext, "DataItem");
		IQModelImplUtilities.setBooleanAttr(thisElement, "isFormatted", _isFormatted);
		IQModelImplUtilities.setBooleanAttr(thisElement, "isCharFormattedWhenNoFormat",
				_isCharacterFormattedWhenNoFormat);
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		_isFormatted = attrsProvider.consumeBooleanAttr("isFormatted", true);
		_isCharacterFormattedWhenNoFormat = attrsProvider.consumeBooleanAttr("isCharFormattedWhenNoFormat", false);
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		_dataItem = (DataItem) riHolder.consumeObject("DataItem");
		listenTo(_dataItem);
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
	{
		if (_dataItem != null)
		{
			intoList.add(_dataItem);
		}
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		_dataItem = (DataItem) replace(_dataItem, oldObject, newObject);
	}
}
