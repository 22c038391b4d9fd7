/*
 * Keeps a Vector whose incoming elements are first passed to the subclass's checkObject, and tells
 * registered PropertyChangeListeners about each change by event name. Methods that add or insert
 * fire the element-added event. Methods that set, remove, clear, retain or resize fire the
 * object-property-changed event. Listeners are kept in a separate vector, and events go out only
 * while at least one listener is registered.
 */
package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Since checkObject returns nothing, a subclass can reject an element only by throwing, which
 * happens before the vector is changed and before any event fires.
 */
public abstract class TypedVector extends Vector {

	/**
	 * The event names are read from the resource bundle once, when the class is initialized, so
	 * listeners should compare against these fields rather than literal text.
	 */
	public static final String EVENT_OBJECT_PROPERTY_CHANGED = IQMetadataResourceBundle.getStringResource("EventNames.ObjectPropertyChange.txt");

	public static final String EVENT_LIST_ELEMENT_ADDED = IQMetadataResourceBundle.getStringResource("EventNames.ListElementAdded.txt");

	public static final String EVENT_LIST_ELEMENT_REMOVED = IQMetadataResourceBundle.getStringResource("EventNames.ListElementRemoved.txt");

	/**
	 * Property change listeners registered on this object.
	 */
	protected Vector listeners = new Vector();

	/**
	 * Checks that the object is of the proper class for this vector...
	 * @param object the object about to be stored
	 */
	protected abstract void checkObject(Object object);

	/**
	 * Delegating to insertElementAt keeps the check and the event in one place for indexed
	 * inserts.
	 */
	public void add(int index, Object element) {
		insertElementAt(element, index);
	}

	/**
	 * Delegates to addElement for the check and event, and always reports true because a rejected
	 * element throws instead.
	 */
	public boolean add(Object e) {
		addElement(e);
		return true;
	}

	public void addElement(Object obj) {
		checkObject(obj);
		super.addElement(obj);
		fireChangeEvent(EVENT_LIST_ELEMENT_ADDED);
	}

	/**
	 * Every element of c is checked before any is stored, so one rejected element leaves the
	 * vector unchanged. A single event covers the whole batch, and it fires even when c is empty.
	 */
	public boolean addAll(Collection c) {
		for (Iterator it = c.iterator(); it.hasNext();) {
			Object obj = it.next();
			checkObject(obj);
		}
		boolean val = super.addAll(c);
		fireChangeEvent(EVENT_LIST_ELEMENT_ADDED);
		return val;
	}

	public boolean addAll(int index, Collection c) {
		for (Iterator it = c.iterator(); it.hasNext();) {
			Object obj = it.next();
			checkObject(obj);
		}
		boolean val = super.addAll(index, c);
		fireChangeEvent(EVENT_LIST_ELEMENT_ADDED);
		return val;
	}

	public void insertElementAt(Object obj, int index) {
		checkObject(obj);
		super.insertElementAt(obj, index);
		fireChangeEvent(EVENT_LIST_ELEMENT_ADDED);
	}

	/**
	 * Replacing an element fires the property-changed event rather than the added one; the
	 * previous element is returned.
	 */
	public Object set(int index, Object element) {
		checkObject(element);
		Object obj = super.set(index, element);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
		return obj;
	}

	public void setElementAt(Object obj, int index) {
		checkObject(obj);
		super.setElementAt(obj, index);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
	}

	public void clear() {
		super.clear();
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
	}

	public Object remove(int index) {
		Object obj = super.remove(index);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
		return obj;
	}

	/**
	 * The event fires whether or not o was present, so listeners cannot assume that something was
	 * removed.
	 */
	public boolean remove(Object o) {
		boolean val = super.remove(o);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
		return val;
	}

	public boolean removeAll(Collection c) {
		boolean val = super.removeAll(c);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
		return val;
	}

	public void removeAllElements() {
		super.removeAllElements();
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
	}

	public boolean removeElement(Object obj) {
		boolean val = super.removeElement(obj);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
		return val;
	}

	public void removeElementAt(int index) {
		super.removeElementAt(index);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
	}

	protected void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
	}

	public boolean retainAll(Collection c) {
		boolean val = super.retainAll(c);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
		return val;
	}

	public void setSize(int newSize) {
		super.setSize(newSize);
		fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
	}

	/**
	 * Adds a change listener to this vector.
	 * @param listener A PropertyChangeListener to listen for events.
	 */
	public void addListener(PropertyChangeListener listener) {
		Utils.addListener(listeners, listener);
	}

	/**
	 * Removes a change listener from this vector.
	 * @param listener A PropertyChangeListener to stop listening for events.
	 */
	public void removeListener(PropertyChangeListener listener) {
		Utils.removeListener(listeners, listener);
	}

	/**
	 * Fires an event to the registered listeners when this vector changes.
	 * @param eventName the name of the event.
	 */
	private void fireChangeEvent(String eventName) {
		// The Utils call is skipped entirely while no listener is registered.
		if (listeners.size() > 0) {
			Utils.fireChangeEvent(listeners, this, eventName, null, null);
		}
	}
}
