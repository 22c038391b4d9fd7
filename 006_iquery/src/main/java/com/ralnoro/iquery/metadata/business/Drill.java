package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * One step of the drill order of a selected item: the level drilled on and the member drilled
 * into. A selected item saves its drill order when it is written with
 * {@link QueryWriteOption#SAVE_DRILLORDER}.
 */
public class Drill extends AbstractModelItem
{
	/** The selected item whose drill order this step belongs to; not persisted. */
	private SelectedItem _selectedItem;
	private String _levelName;
	private String _memberName;
	private String _memberUniqueName;

	/**
	 * Constructs an empty step, to be filled from its persisted attributes.
	 */
	public Drill() {
	}

	/**
	 * @param selectedItem the selected item drilled on
	 * @param levelName the name of the level drilled on
	 * @param memberName the name of the member drilled into
	 * @param memberUniqueName the unique name of the member drilled into
	 */
	public Drill(SelectedItem selectedItem, String levelName, String memberName, String memberUniqueName) {
		_selectedItem = selectedItem;
		_levelName = levelName;
		_memberName = memberName;
		_memberUniqueName = memberUniqueName;
	}

	@Override
	protected String getDefinitionElementName() {
		return "DrillState"; //$NON-NLS-1$
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		IQModelImplUtilities.setAttr(thisElement, "level", _levelName); //$NON-NLS-1$
		IQModelImplUtilities.setAttr(thisElement, "member", _memberName); //$NON-NLS-1$
		IQModelImplUtilities.setAttr(thisElement, "memberUniqueName", _memberUniqueName); //$NON-NLS-1$
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		_levelName = attrsProvider.consumeAttr("level"); //$NON-NLS-1$
		_memberName = attrsProvider.consumeAttr("member"); //$NON-NLS-1$
		_memberUniqueName = attrsProvider.consumeAttr("memberUniqueName"); //$NON-NLS-1$
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
		// A drill step refers to no other model item.
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// A drill step refers to no other model item.
	}

	/**
	 * For debugging only.
	 */
	@Override
	public String toString() {
		return "drill" + (_selectedItem == null ? "" : " of " + _selectedItem.getItem()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " on level " + _levelName + " into member " + _memberName //$NON-NLS-1$ //$NON-NLS-2$
				+ " (" + _memberUniqueName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
