package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.IQueryServicesIllegalStateException;
import com.ralnoro.iquery.execution2.DrillPath;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.IQResultSetMetaData;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.Preconditions;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Represents an item in the "Select statement" section of a query specification.
 * The same DataItem may be selected more than once in the same query; the selections
 * are distinguished by their "role".
 */
@SASScope("ALL")
public class SelectedItem extends AbstractModelItem implements PropertyChangeListenee, Cloneable {

	/**
	 * The fired event when the format type is changed. The event's old value is the old type.
	 */
	@SASScope
	public static final String EVENT_SELECTED_ITEM_FORMAT_TYPE_CHANGED = "The format type of a selected item has changed"; //$NON-NLS-1$

	/**
	 * The event fired when a change occurs to the join behavior of an item.
	 */
	@SASScope
	public static final String EVENT_SELECTED_ITEM_JOIN_BEHAVIOR_CHANGED = "The join behavior of a selected item has changed"; //$NON-NLS-1$

	/**
	 * The data will be returned as specified in the business query.
	 */
	public static final int RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY = 0;
	/**
	 * Both formatted and unformatted data will be returned for the item.
	 */
	public static final int RETURN_FORMATTED_AND_UNFORMATTED_DATA = 1;
	/**
	 * The data will be returned as specified in a join that uses this item.
	 */
	@SASScope
	public static final int RETURN_AS_SPECIFIED_IN_JOIN = 3;
	/**
	 * This indicates that if the underlying physical table is joined to another physical
	 * table, through the metadata join layer, then all the rows for this item are returned
	 * including rows that do not match to the other physical table.
	 */
	@SASScope
	public static final int RETURN_ALL_ROWS = 4;

	/**
	 * Attributes equal to these defaults are left out of the XML, and missing attributes are read
	 * back as these defaults, so changing either value changes the meaning of documents already
	 * saved.
	 */
	private static final int NOXML_FORMAT_TYPE = RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY;
	private static final int NOXML_JOIN_BEHAVIOUR = RETURN_AS_SPECIFIED_IN_JOIN;

	/**
	 * Filled from persisted "DrillState" objects or replaced on each write that requests drill
	 * order saving.
	 */
	private List<Drill> _drillOrder = new LinkedList<>();
	private DataItem _item;
	private Role _role;
	private int _formatType = NOXML_FORMAT_TYPE;
	private int _joinBehavior = NOXML_JOIN_BEHAVIOUR;

	/**
	 * Constructs an empty object for XML persistence
	 */
	@SASScope
	public SelectedItem() {
	}

	/**
	 * Constructs an object representing the given item.
	 * The default role of <code>null</code> and the normal formatted output are used.
	 * @param item data item
	 * @throws NullPointerException if item is null
	 */
	@SASScope
	public SelectedItem(DataItem item) {
		this(item, null, RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY);
	}

	/**
	 * Constructs an object representing the given item.
	 * The normal formatted output is used.
	 * @param item data item
	 * @throws NullPointerException if item is null
	 */
	public SelectedItem(DataItem item, Role role) {
		this(item, role, RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY);
	}

	/**
	 * Constructs an object representing the given item.
	 * @param item data item
	 * @throws NullPointerException if item is null
	 */
	@SASScope
	public SelectedItem(@Nonnull DataItem item, Role role, int formatType) {
		// Only this constructor checks the item; the no-argument constructor leaves it null until
		// consumeRelatedObjects runs.
		Preconditions.ensureNonNull(item);
		_item = item;
		// Role and format type start at null and the business-query default, so passing those
		// values fires no change event here.
		setRole(role);
		setFormatType(formatType);
	}

	/**
	 * Returns the format type for this selected item
	 */
	public int getFormatType() {
		return _formatType;
	}

	/**
	 * Sets the format type for this selected item.
	 * @throws IllegalArgumentException if formatType is not one of RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY or RETURN_FORMATTED_AND_UNFORMATTED_DATA
	 */
	public void setFormatType(int formatType) {
		// Validation runs only for a new value, so re-setting the current value never throws.
		if (_formatType != formatType) {
			int oldFormatType = _formatType;
			if (formatType != RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY && formatType != RETURN_FORMATTED_AND_UNFORMATTED_DATA) {
				throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("SelectedItem.InvalidFormatType.txt")); //$NON-NLS-1$
			}
			_formatType = formatType;
			fireChangeEvent(EVENT_SELECTED_ITEM_FORMAT_TYPE_CHANGED, oldFormatType, formatType);
		}
	}

	/**
	 * Get the current join behaviour for this item.
	 * @return int the current join behaviour.
	 */
	@SASScope
	public int getJoinBehavior() {
		return _joinBehavior;
	}

	/**
	 * Set the behaviour to be used if the underlying data item that this selected item
	 * represents is joined to another item.
	 * @param joinBehavior Set to RETURN_ALL_ROWS to always return all the rows. Set to
	 * RETURN_AS_SPECIFIED_IN_JOIN to only return rows specified in the defined joins for
	 * the selected item.
	 */
	@SASScope
	public void setJoinBehavior(int joinBehavior) {
		// Unlike the other setters, there is no equality check: every valid call fires the change
		// event, even when the value is unchanged.
		int oldJoinBehavior = _joinBehavior;
		if (joinBehavior != RETURN_AS_SPECIFIED_IN_JOIN && joinBehavior != RETURN_ALL_ROWS) {
			throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("SelectedItem.InvalidBehaviorType.txt", joinBehavior)); //$NON-NLS-1$
		}
		_joinBehavior = joinBehavior;
		fireChangeEvent(EVENT_SELECTED_ITEM_JOIN_BEHAVIOR_CHANGED, oldJoinBehavior, joinBehavior);
	}

	/**
	 * Returns the result role that uniquely identifies this selected item in its query.
	 * If the same data item is selected more than once in a query, the role is needed to distinguish them.
	 */
	public Role getRole() {
		return _role;
	}

	/**
	 * Sets the role that uniquely identifies this selected item in its query.
	 * @param role result role
	 */
	public void setRole(Role role) {
		// Roles are compared by identity, not with equals.
		if (role != _role) {
			Object oldObj = _role;
			_role = role;
			fireChangeEvent("The role of a result item has changed", oldObj, role); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the item this object references
	 * @throws IllegalStateException if no item is set.
	 */
	@Nonnull
	public DataItem getItem() throws IllegalStateException {
		if (_item == null) {
			throw new IQueryServicesIllegalStateException(IQMetadataResourceBundle.getMessageFormatter("SelectedItem.MissingDataItem.txt")); //$NON-NLS-1$
		}
		return _item;
	}

	/**
	 * Gets the list of Drill objects for this selected item.
	 * @return the list of Drills for this item. It holds the drill state read from the persisted
	 *         form, or the drill state captured from the result set metadata the last time this
	 *         item was written with drill order saving requested. Otherwise it is empty.
	 */
	public List<Drill> getDrillOrder() {
		// Read-only view of the live list, so later writes or reads that change the drill order
		// show through it.
		return Collections.unmodifiableList(_drillOrder);
	}

	@Override
	@SASScope
	public Object clone() throws CloneNotSupportedException {
		// The copy gets its own drill-order list, holding the same Drill objects.
		SelectedItem copy = (SelectedItem) super.clone();
		copy._drillOrder = new LinkedList<>(_drillOrder);
		return copy;
	}

	@Override
	@SASScope
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj != null) {
			if (this == obj) {
				equal = true;
			} else if (obj instanceof SelectedItem) {
				SelectedItem rhs = (SelectedItem) obj;

				// The item must be set on both sides. Join behavior and drill order are ignored,
				// matching hashCode.
				if (_item.equals(rhs._item) && _role == rhs._role && _formatType == rhs._formatType) {
					equal = true;
				}
			}
		}

		return equal;
	}

	@Override
	@SASScope
	public int hashCode() {
		int result = 17;
		// Example: with item hash h, a null role and format type 1, the result is ((629 + h) * 37
		// + 0) * 37 + 1.
		result = 37 * result + _item.hashCode();
		result = 37 * result + (_role == null ? 0 : _role.hashCode());
		result = 37 * result + _formatType;
		return result;
	}

	/**
	 * For debugging only.
	 */
	@SASScope
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("item "); //$NON-NLS-1$
		// The item may still be null after the no-argument constructor.
		if (_item == null) {
			buffer.append("null"); //$NON-NLS-1$
		} else {
			buffer.append("'").append(_item).append("' (as '").append(_item.getResultSetID()).append("')"); //$NON-NLS-1$//$NON-NLS-2$
		}
		buffer.append(" on role="); //$NON-NLS-1$
		buffer.append(_role);

		switch (_formatType) {
			case RETURN_FORMATTED_AND_UNFORMATTED_DATA:
				buffer.append(", returning both formatted and unformatted values"); //$NON-NLS-1$
				break;

			case RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY:
			default:
				// Intentionally empty
				break;
		}

		switch (_joinBehavior) {
			case RETURN_ALL_ROWS:
				buffer.append(", return all rows for this item"); //$NON-NLS-1$
				break;

			case RETURN_AS_SPECIFIED_IN_JOIN:
			default:
				// Intentionally empty
				break;
		}

		if (!_drillOrder.isEmpty()) {
			for (Drill drill : _drillOrder) {
				buffer.append("\n" + drill.toString()); //$NON-NLS-1$
			}
		}
		return buffer.toString();
	}

	/**
	 * Add the listener to this object, add it also to the underlying data item
	 * @param listener
	 */
	@Override
	@SASScope
	public void addListener(PropertyChangeListener listener) {
		super.addListener(listener);
		// The listener also hears changes made to the underlying data item. The item must already
		// be set.
		_item.addListener(listener);
	}

	/**
	 * Remove the listener from this object, remove it also from the underlying
	 * data item
	 * @param listener
	 */
	@Override
	@SASScope
	public void removeListener(PropertyChangeListener listener) {
		super.removeListener(listener);
		_item.removeListener(listener);
	}

	@Override
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		writeRelatedObject(_item, thisElement, writingContext, "Item"); //$NON-NLS-1$

		// When SAVE_DRILLORDER is present, its value must be the IQResultSetMetaData that supplies
		// the current drill paths.
		Map<QueryWriteOption, Object> options = writingContext.getWritingOptions();
		if (options != null && options.containsKey(QueryWriteOption.SAVE_DRILLORDER)) {
			List<Drill> drillOrder = getDrillOrder((IQResultSetMetaData) options.get(QueryWriteOption.SAVE_DRILLORDER));
			if (!drillOrder.isEmpty()) {
				writeRelatedObjects(drillOrder, thisElement, writingContext, "DrillState", ModelVersion.VERSION_93); //$NON-NLS-1$
			}
			// The stored drill order is replaced even when nothing was read, so a failed or empty
			// lookup leaves it empty.
			_drillOrder.clear();
			_drillOrder.addAll(drillOrder);
		}

		// The role is written on every write, but format type and join behavior only when they
		// differ from their defaults.
		IQModelImplUtilities.setEnumAttr(thisElement, "role", _role); //$NON-NLS-1$
		if (_formatType != NOXML_FORMAT_TYPE)
			IQModelImplUtilities.setAttr(thisElement, "fmtType", formatValueMapper.stringValue(_formatType)); //$NON-NLS-1$
		if (_joinBehavior != NOXML_JOIN_BEHAVIOUR)
			IQModelImplUtilities.setAttr(thisElement, "joinBehavior", joinBehaviourMapper.stringValue(_joinBehavior)); //$NON-NLS-1$
	}

	private List<Drill> getDrillOrder(IQResultSetMetaData rsMetaData) {
		List<Drill> drillOrder = new LinkedList<Drill>();
		try {
			List<DrillPath> drillPathList = rsMetaData.getDrillPaths(_item);
			for (DrillPath dp : drillPathList) {
				drillOrder.add(new Drill(this, dp.getLevelName(), dp.getMemberName(), dp.getMemberUniqueName()));
			}
		} catch (ExecutionException e) {
			Logger logger = LogManager.getLogger(SelectedItem.class);
			if (logger.isDebugEnabled()) {
				logger.debug("Unable to get drill order history from result set for selected item"); //$NON-NLS-1$
			}
		}
		return drillOrder;
	}

	/**
	 * Names and ints are paired by position. Each name is the string written to and read from the
	 * XML.
	 */
	private static final MonotonicIntegerToStringMapping formatValueMapper = new MonotonicIntegerToStringMapping(new String[] { "RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY", //$NON-NLS-1$
			"RETURN_FORMATTED_AND_UNFORMATTED_DATA" }, //$NON-NLS-1$
			new int[] { RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY, RETURN_FORMATTED_AND_UNFORMATTED_DATA });

	/**
	 * The entries for 0, 1 and 2 keep the int array in ascending order, position for position with
	 * the names.
	 */
	private static final MonotonicIntegerToStringMapping joinBehaviourMapper = new MonotonicIntegerToStringMapping(new String[] { "0", "1", //$NON-NLS-1$ //$NON-NLS-2$
			"2", "RETURN_AS_SPECIFIED_IN_JOIN", //$NON-NLS-1$//$NON-NLS-2$
			"RETURN_ALL_ROWS" }, //$NON-NLS-1$
			new int[] { 0, 1, 2, RETURN_AS_SPECIFIED_IN_JOIN, RETURN_ALL_ROWS });

	@Override
	@SASScope
	protected String getDefinitionElementName() {
		return "SelectedItem"; //$NON-NLS-1$
	}

	@Override
	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// A missing role attribute yields a null role.
		_role = Role.fromPersistentForm(attrsProvider.consumeAttr("role"), null); //$NON-NLS-1$

		String formatTypeAttr = attrsProvider.consumeAttr("fmtType"); //$NON-NLS-1$
		// A missing attribute yields the default, matching what writeDefinition leaves out.
		_formatType = formatValueMapper.intValueNoCheckedException(formatTypeAttr, NOXML_FORMAT_TYPE);

		String joinBehaviourAttr = attrsProvider.consumeAttr("joinBehavior"); //$NON-NLS-1$
		_joinBehavior = joinBehaviourMapper.intValueNoCheckedException(joinBehaviourAttr, NOXML_JOIN_BEHAVIOUR);
	}

	@Override
	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		_item = (DataItem) riHolder.consumeObject("Item"); //$NON-NLS-1$
		// The persisted drills are appended to the current list, which is not cleared first.
		_drillOrder.addAll(riHolder.consumeObjects("DrillState", Drill.class)); //$NON-NLS-1$
	}

	@Override
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
		// The item and every drill are reported, so both take part in downward definition
		// traversal.
		intoList.add(_item);
		intoList.addAll(_drillOrder);
	}

	@Override
	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// The item and the drills are both updated, so a replacement reaches every reference that
		// accumulateDirectlyReferencedItemsInDownwardDefinition reports.
		_item = (DataItem) replace(_item, oldObject, newObject);
		replaceInList(_drillOrder, oldObject, newObject);
	}

}
