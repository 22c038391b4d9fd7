/*
 * Wraps a required data item with an optional role and a format-type flag, and reports changes to
 * the role and the format type to registered property change listeners. Listeners added here are
 * also registered on the wrapped data item, so they hear its events too. The clone, equals and
 * hashCode methods all use the same three fields.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.util.ListFactory;

import java.beans.PropertyChangeListener;
import java.util.List;

public class SelectedItem implements PropertyChangeListenee, Cloneable {
	public static final String EVENT_SELECTED_ITEM_FORMAT_TYPE_CHANGED = "The format type of a selected item has changed";
	/**
	 * These two constants are the only values setFormatType accepts.
	 */
	public static final int RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY = 0;
	public static final int RETURN_FORMATTED_AND_UNFORMATTED_DATA = 1;

	private DataItem item;
	private Role role;
	private int formatType;

	// listener reference list
	private List listerners = ListFactory.newList();

	public SelectedItem(DataItem item) {

		// The one-argument form leaves the role null and uses the default format type.
		this(item, (Role) null, RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY);
	}

	public SelectedItem(DataItem item, Role role) {
		this(item, role, RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY);
	}

	public SelectedItem(DataItem item, Role role, int formatType) {

		// A null item is rejected before any field is set, which matters because equals and
		// hashCode dereference the item without checking it.
		Utils.ensureNonNullArgument(item);

		this.item = item;
		// Both setters fire events here, but the listener list has only just been created empty,
		// so construction notifies no one.
		setRole(role);
		setFormatType(formatType);
	}

	public int getFormatType() {
		return formatType;
	}

	public void setFormatType(int formatType) {
		int oldFormatType = this.formatType;

		// Any value other than 0 or 1 throws before the field changes, so a failed call keeps the
		// old format type and fires no event.
		if (formatType != RETURN_AS_SPECIFIED_IN_BUSINESS_QUERY
				&& formatType != RETURN_FORMATTED_AND_UNFORMATTED_DATA)
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("SelectedItem.InvalidFormatType.txt"));

		this.formatType = formatType;

		fireChangeEvent(EVENT_SELECTED_ITEM_FORMAT_TYPE_CHANGED, new Integer(
				oldFormatType), new Integer(formatType));
	}

	public Role getRole() {
		return this.role;
	}

	public void setRole(Role role) {
		Role oldRole = this.role;

		this.role = role;
		
		fireChangeEvent("The role of a result item has changed", oldRole, role);
	}

	public DataItem getItem() {
		return this.item;
	}

	public Object clone() {
		// The clone gets its own empty listener list, because it is built through the constructor.
		return new SelectedItem(this.item, this.role, this.formatType);
	}

	public boolean equals(Object obj) {

		boolean result = false;

		if (obj != null) {
			if (this == obj)
				result = true;
			else {
				if (obj instanceof SelectedItem) {
					SelectedItem other = (SelectedItem) obj;

					// The role is compared by reference, while the item is compared with equals.
					result = this.item.equals(other.item) && this.role == other.role && this.formatType == other.formatType;
				}
			}
		}

		return result;
	}

	public int hashCode() {
		int result = 17;

		// For example, with item hash h, a null role and format type 1, the result is (629 + h) *
		// 37 * 37 + 1.
		result = 37 * result + this.item.hashCode();
		result = 37 * result + ((this.role == null) ? 0 : this.role.hashCode());
		result = 37 * result + this.formatType;

		return result;
	}

	/**
	 * @see com.ralnoro.iquery.metadata.PropertyChangeListenee#getListeners()
	 */
	public List getListeners() {
		return ListFactory.newList(this.listerners);
	}

	/**
	 * @see com.ralnoro.iquery.metadata.PropertyChangeListenee#addListener(PropertyChangeListener)
	 */
	public void addListener(PropertyChangeListener listener) {
		Utils.addListener(this.listerners, listener);
		// The listener is also attached to the item, so removeListener must detach it from both.
		this.item.addListener(listener);
	}

	/**
	 * @see com.ralnoro.iquery.metadata.PropertyChangeListenee#removeListener(PropertyChangeListener)
	 */
	public void removeListener(PropertyChangeListener listener) {
		Utils.removeListener(this.listerners, listener);
		this.item.removeListener(listener);
	}

	/**
	 * Convenience method for firing off a change event
	 * 
	 * @param eventName
	 *            The name of the event we are firing.
	 * @param oldValue
	 *            The old value of whatever is changing.
	 * @param newValue
	 *            The new value of whatever is changing.
	 */
	private void fireChangeEvent(String eventName, Object oldValue,
			Object newValue) {

		Utils.fireChangeEvent(this.listerners, this, eventName, oldValue,
				newValue);
	}

}
