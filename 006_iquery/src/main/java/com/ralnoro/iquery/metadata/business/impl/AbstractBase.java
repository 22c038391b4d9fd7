package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotChangeableException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Model;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Common base of business model objects.
 * <p>
 * Supplies changeability and unresolved state, listener support, tracking of referenced items and XML persistence.
 * Subclasses supply an identity string.
 */
public abstract class AbstractBase implements Base {

    /** Whether this object may be changed. */
    private boolean _changeable = true;

    /**
     * If true, then it's OK for a '.setIsChangeable' to change the '.isChangeable' of the object.
     */
    private boolean _setChangeableAllowed = true;

    /**
     * The default initial size of a listener list.
     */
    private static final int INITIAL_SIZE_OF_LISTENER_LIST = 1;

    /**
     * Listeners that are notified when the state of this object changes.
     */
    @Nonnull
    private List<PropertyChangeListener> _listeners =
        new ArrayList<PropertyChangeListener>(INITIAL_SIZE_OF_LISTENER_LIST);

    /**
     * If true, then this object is unresolved (and unchangeable).
     */
    private boolean _unresolved = false;

    /** Logger channel. */
    private static final Logger _logger = LogManager.getLogger(AbstractBase.class);

    /**
     * See documentation on BusinessModelResource.isUnresolved()
     */
    public final boolean isUnresolved() {
        return _unresolved;
    }

  

    /** Trusted */
    protected void setIsUnresolved(boolean value) {
        // Unlike setUnresolved, this can also clear the unresolved state.
        _unresolved = value;
    }
    
    /** Marks this object as unresolved. **/ 
    public void setUnresolved() {
        _unresolved = true;
    }

    /**
     * See documentation on BusinessModelResource.isLive()
     */
    public final boolean isLive() {
        return !_unresolved;
    }

     
    
    /**
     * Throws if this object is unresolved.
     */
    protected final void unresolvedCheck() {
        if (_unresolved) {
            // Only BusinessModelResource objects get the specific exception; any other unresolved
            // subclass gets a plain RuntimeException.
            if (this instanceof BusinessModelResource) {
                throw new MetadataUnresolvedException((BusinessModelResource) this,
                                                      IQModelImplUtilities.getMessageFormatter("BusinessModelUnresolvedCheck.txt"));
            } else {
                String msg = IQModelImplUtilities.getMessage("OMAResourceFactoryUnexpectedCodePathError.txt");
                throw new RuntimeException(msg);
            }
        }
    }

    /**
     * Determine if this object "allows changes to it" or not.
     * 
     * @return true if you can change this object (it is changeable and not unresolved).
     */
    boolean isChangeable() {
        // An unresolved object is never changeable, whatever _changeable holds.
        return _changeable && !_unresolved;
    }

    /**
     * Set whether or not this object is changeable.
     * 
     * @throws MetadataException
     *             If this object is unresolved, or if changing its changeability is not allowed.
     */
    void setIsChangeable(boolean changeable) throws MetadataException {
        // Tested first, so an unresolved object refuses even a request that would change nothing.
        if (_unresolved) {
            MessageFormatter message = IQModelImplUtilities.getMessageFormatter("AbstractBase.CannotModifyUnresolved.fmt.txt",
                                                                                this);
            throw new MetadataException(message);
        }
        boolean current = isChangeable();
        // Compared with the combined state. A request that matches it succeeds even when changes
        // of changeability are forbidden.
        if (current != changeable) {
            if (!isSetIsChangeableAllowed()) {
                MessageFormatter message = IQModelImplUtilities.getMessageFormatter("AbstractBase.CannotModifyIsChangable.fmt.txt",
                                                                                    this);
                throw new MetadataException(message);
            }

            // Only _changeable changes; _unresolved is known to be false here.
            trustedSetIsChangeable(changeable);
        }
    }

    /**
     * Do we allow the IsChangeable to be set?
     * 
     * @return <b>true</b> if you are allowed to call setIsChangeble.
     */
    boolean isSetIsChangeableAllowed() {
        return _setChangeableAllowed;
    }

    /**
     * Methods internal to this package can use this to set the changeability of an object. No further security checks are
     * performed.
     * 
     * @param changeable
     */
    void trustedSetIsChangeable(boolean changeable) {
        _changeable = changeable;
    }

    /**
     * Methods internal to this package can use this to allow / forbid subsequent changes of the changeability through
     * setIsChangeable.
     * 
     * @param setChangeableAllowed
     */
    void trustedSetChangeableAllowed(boolean setChangeableAllowed) {
        _setChangeableAllowed = setChangeableAllowed;
    }

    /**
     * Makes this object not changeable and forbids setIsChangeable from changing that.
     */
    void trustedMarkNeverChangeable() {
        // Both flags are cleared. Afterwards only trustedSetIsChangeable or
        // trustedSetChangeableAllowed can restore changeability.
        _changeable = false;
        _setChangeableAllowed = false;
    }


    /**
     * Throws if this object is not changeable or is unresolved.
     */
    protected void changeableCheck() throws MetadataNotChangeableException {
        // The changeable flag is tested first, so an object that is both unchangeable and
        // unresolved reports MetadataNotChangeableException rather than the unresolved error.
        if (!_changeable) {
            throw new MetadataNotChangeableException(IQModelImplUtilities.getMessageFormatter("BusinessModelObjectImplModelReadOnly.txt"),
                                                     1);
        }
        unresolvedCheck();
    }

    /**
     * Set the AbstractModel to which this object belongs. Does nothing here, but may be overridden.
     */
    void setModel(AbstractModel model) {
        // do nothing.
    }

    /**
     * @return the identity string of this object.
     */
    abstract public String getIdentityString();

        
    /*
       Listenee-related operations
     */

    /**
     * @return a copy of the PropertyChangeListeners of this object
     */
    @Override
    public List<PropertyChangeListener> getListeners() {
        // The copy lets callers iterate or change it without touching this object's list.
        synchronized (_listeners) {
            return new ArrayList<PropertyChangeListener>(_listeners);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void addListener(@Nullable PropertyChangeListener listener) {
        if (listener != null) {
            synchronized (_listeners) {
                ListIterator<PropertyChangeListener> listIter = _listeners.listIterator();
                boolean found = false;
                while (listIter.hasNext()) {
                    // Identity, not equals, decides whether a listener is already registered, so
                    // two equal but distinct listeners are both kept.
                    if (listIter.next() == listener) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    _listeners.add(listener);
                }
            }
        }
    }

    /**
     * Adds a listener without synchronizing; the caller takes care of synchronization.
     * <p>
     * A listener that is already in the list is not added again.
     */
    protected void addListenerUnsynchronized(@Nonnull PropertyChangeListener listener) {
        // The empty case is only a shortcut; both branches add the listener at most once.
        if (_listeners.size() != 0) {
            ListIterator<PropertyChangeListener> listIter = _listeners.listIterator();
            boolean found = false;
            while (listIter.hasNext()) {
                if (listIter.next() == listener) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                _listeners.add(listener);
            }
        } else {
            _listeners.add(listener);
        }
    }

    /**
     * Like one above, but adds each listener of an IdentityList.
     */
    protected void addListenersUnsynchronized(@Nonnull IdentityList listeners) {
        // The caller must hold whatever lock guards _listeners. Duplicates within the argument are
        // also added only once, since each add is visible to the next search.
        for (int i = 0; i < listeners.size(); i++) {
            ListIterator<PropertyChangeListener> listIter = _listeners.listIterator();
            boolean found = false;
            while (listIter.hasNext()) {
                if (listIter.next() == listeners.get(i)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // IdentityList elements come back as Object; they must be PropertyChangeListeners
                // or this cast throws.
                _listeners.add((PropertyChangeListener)listeners.get(i));
            }
        }
    }


    /**
     * Listen to a PropertyChangeListenee: registers "this" as a listener of it.
     * 
     * @param listenee
     *            may be null. will be ignored.
     */
    protected void listenTo(PropertyChangeListenee listenee) {
        if (listenee != null) {
            listenee.addListener(this);
        }
    }

    /**
     * Listen to multiple objects (list can be null; elements that are not PropertyChangeListenees are ignored).
     */
    protected void listenTo(@Nullable List<? extends PropertyChangeListener> objs) {

        if (objs != null) {
            for (Object obj : objs) {
                // Elements that are not PropertyChangeListenees, nulls included, are skipped
                // silently.
                if (obj instanceof PropertyChangeListenee) {
                    ((PropertyChangeListenee)obj).addListener(this);
                }
            }
        }
    }

    /**
     * @param listener
     *            may be null
     */
    @Override
    public void removeListener(@Nullable PropertyChangeListener listener) {
        if (listener != null) {
            synchronized (_listeners) {
                ListIterator<PropertyChangeListener> listIter = _listeners.listIterator();
                while (listIter.hasNext()) {
                    if (listIter.next() == listener) {
                        // Only the first identical entry is removed; addListener never creates a
                        // second one.
                        listIter.remove();
                        break;
                    }
                }
            } // synchronized
        }
    } // method

    /**
     * Stops listening to the base objects directly referenced in the downward definition of this object.
     */
    protected void clearListeningToBaseObjects() {
        removeListeningTo(getDirectlyReferencedBaseObjectsInDownwardDefinition());
    }

    /**
     * Fire a change event with no old and new values.
     * 
     * @param eventID
     *            An identifier that identifies the nature of the event.
     */
    protected void fireChangeEvent(String eventID) {
        fireChangeEvent(eventID, null, null);
    }

    /**
     * Notifies all listeners. An exception thrown by a listener is logged and does not stop the notification of the others.
     */
    protected void fireChangeEvent(String eventID, Object oldObject, Object newObject) {
        // The list is copied once, so listeners added during notification (the same thread may
        // re-enter the lock) are not called in this round. The event is fired even when old and
        // new values are equal.
        if (!_listeners.isEmpty()) {
            PropertyChangeEvent event = new PropertyChangeEvent(this, eventID, oldObject, newObject);
            // Holding the list lock makes addListener and removeListener on other threads wait
            // while listeners run.
            synchronized (_listeners) {
                for (PropertyChangeListener listener : getListeners()) {
                    try {
                        listener.propertyChange(event);
                    } catch (Exception e) {
                        if (_logger.isEnabled(Level.ERROR)) {
                            _logger.error(IQModelImplUtilities.getMessage("Utils.ExceptionDuringListenerNotif.txt"), e);
                        }
                    }
                }
            }
        }
    }

    /*
       END OF: Listenee-related operations
     */


    /**
     * Stops listening to oldItem unless it is referenced more than once in the downward definition of this object.
     */
    protected void removeListeningTo(@Nullable ModelItem oldItem) {
        if (oldItem != null) {
            List<ModelItem> downwardItems = getDirectlyReferencedItemsInDownwardDefinition();
            int referenceCount = 0;

            for (ModelItem modelItem : downwardItems) {
                if (modelItem == oldItem) {
                    referenceCount++;
                }
            }
            // The count still includes the reference about to be dropped, so this expects to run
            // while the old item is still in the downward definition. With two references, one
            // stays after the change and listening goes on; with one or none, the listener is
            // removed.
            if (referenceCount <= 1) {
                oldItem.removeListener(this);
            }
        }

    }

    /**
     * Stops listening to each of the old items that is not referenced more than once in the downward definition of this
     * object.
     */
    protected void removeListeningTo(@Nullable List<? extends PropertyChangeListener> oldItems) {
        if (oldItems != null) {
            List<ModelItem> downwardItems = getDirectlyReferencedItemsInDownwardDefinition();

            for (PropertyChangeListener listener : oldItems) {
                // Each element must be a ModelItem; any other listener type makes this cast throw
                // ClassCastException.
                ModelItem oldItem = (ModelItem)listener;
                int referenceCount = 0;
                for (ModelItem modelItem : downwardItems) {
                    if (modelItem == oldItem) {
                        referenceCount++;
                    }
                }
                if (referenceCount <= 1) {
                    oldItem.removeListener(this);
                }
            }
        }
    }

    /**
     * Stops listening to the old item and listens to the new item instead.
     * 
     * @param oldItem
     * @param newItem
     */
    protected void moveListeningTo(ModelItem oldItem, ModelItem newItem) {
        // Identity comparison; for the same object nothing is removed or re-added.
        if (oldItem != newItem) {
            // Removal counts references in the current definition, so this must run before the
            // field or list holding oldItem is reassigned. Otherwise an item that is still
            // referenced once more counts as 1 and is no longer listened to.
            removeListeningTo(oldItem);
            listenTo(newItem);
        } // if they are unequal
    }

    /**
     * Stops listening to the old items and listens to the new items instead.
     * 
     * @param oldItems
     * @param newItems
     */
    protected void moveListeningTo(List<? extends ModelItem> oldItems, List<? extends ModelItem> newItems) {
        if (oldItems != newItems) {
            removeListeningTo(oldItems);
            listenTo(newItems);
        } // if they are unequal
    }


    /**
     * The clone has no listeners and is changeable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractBase clone = (AbstractBase)super.clone();
        // super.clone copies fields shallowly, so without a new list the clone would share, and
        // notify, the original's listeners. The unresolved flag is copied as is, so a clone of an
        // unresolved object stays unresolved.
        clone._listeners = new ArrayList<PropertyChangeListener>(INITIAL_SIZE_OF_LISTENER_LIST);
        clone._changeable = true;
        clone._setChangeableAllowed = true;
        return clone;
    }

    /**
     * Items directly referenced in the downward definition, without physical Columns and Levels.
     */
    public final List<ModelItem> getDirectlyReferencedItems() {
        List<ModelItem> items = getDirectlyReferencedItemsInDownwardDefinition();
        int size = items.size();
        // Walks backward so that removing by index leaves the unvisited front of the list
        // unchanged. Changing the list is allowed because it is a fresh copy.
        for (int i = size - 1; i >= 0; i--) {
            Object item = items.get(i);
            if (item instanceof Column || item instanceof com.ralnoro.iquery.metadata.physical.Level) {
                items.remove(i);
            }
        }
        return items;
    }

    /**
     * Gets the non-null items directly referenced in the downward definition of this object.
     * <p>
     * Returns a new list that the caller may change at will.
     * 
     * @return list of references from an Object
     */
    public final List<ModelItem> getDirectlyReferencedItemsInDownwardDefinition() {
        ArrayList<ModelItem> outList = new ArrayList<ModelItem>();
        accumulateDirectlyReferencedItemsInDownwardDefinition(outList);
        // Removes every null, not just the first, so callers never see null entries.
        outList.removeAll(Collections.singleton((ModelItem)null));
        return outList;
    }

    /**
     * Helper for getDirectlyReferencedItems: adds the items directly referenced in the downward definition to intoList.
     */
    protected abstract void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList);

    /**
     * Adds directly referenced items that are not part of the downward definition. Does nothing by default.
     */
    protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List<? super ModelItem> intoList) {
        // do nothing in the default case.
    }

    /**
     * Accumulates the directly referenced items, first downward, then non-downward.
     */
    void accumulateDirectlyReferencedItems(List<? super ModelItem> intoList) {
        accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        accumulateDirectlyReferencedItemsInNonDownwardDefinition(intoList);
    }

    /**
     * Find all items recursively referenced from the current object, with no barriers and no container restriction.
     * 
     * @return A list of all items referenced.
     */
    protected final List<ModelItem> getRecursivelyReferencedItemsInDownwardDefinition() {
        // No barriers, no model boundary, and every ModelItem is kept.
        return getRecursivelyReferencedItemsInDownwardDefinition(NO_BARRIER_TYPES, null, ModelItem.class);
    }

    /** Static constant to use for barrierItemTypes to indicate no barriers are in place. */
    protected static final Class<?>[] NO_BARRIER_TYPES = new Class<?>[0];

    /**
     * Find items recursively referenced from this object via the downward definition.
     * 
     * @param barrierItemTypes
     *            items of these types are collected but not recursed into.
     * @param onlyWithinThisContainer
     *            if not null, items that belong to another model are skipped.
     * @param type
     *            only items of this type are returned.
     */
    protected final <T> List<T> getRecursivelyReferencedItemsInDownwardDefinition(@Nonnull Class<?>[] barrierItemTypes,
                                                                                  @Nullable AbstractModel onlyWithinThisContainer,
                                                                                  @Nonnull Class<T> type) {
        // Starts large for deep graphs and is trimmed to the actual size before return.
        ArrayList<T> items = new ArrayList<T>(100);
        _accumulateRecursivelyReferencedItemsInDownwardDefinition(this, items, barrierItemTypes, onlyWithinThisContainer,
                                                                  type);
        items.trimToSize();
        return items;
    }

    /**
     * Recursive helper for getRecursivelyReferencedItemsInDownwardDefinition.
     * 
     * @param thisBase
     * @param intoList
     */
    private static <T> void _accumulateRecursivelyReferencedItemsInDownwardDefinition(AbstractBase thisBase,
                                                                                      List<? super T> intoList,
                                                                                      Class<?>[] barrierItemTypes,
                                                                                      AbstractModel onlyWithinThisContainer,
                                                                                      Class<T> includeType) {
        List<ModelItem> directlyReferencedItems = thisBase.getDirectlyReferencedItemsInDownwardDefinition();
        int size = directlyReferencedItems.size();

        for (int i = 0; i < size; i++) {
            Object object = directlyReferencedItems.get(i);
            // Only AbstractModelItem entries are followed; other ModelItem implementations are
            // neither collected nor searched.
            if (object instanceof AbstractModelItem) {
                AbstractModelItem item = (AbstractModelItem)object;
                boolean outsideBoundary = false;
                //If we are searching within this container ...
                if (onlyWithinThisContainer != null) {
                    AbstractModel itemContainer = item.getModel();
                    // If the item belongs to another container, it is outside the boundary.
                    if (itemContainer != null && itemContainer != onlyWithinThisContainer) {
                        outsideBoundary = true;
                    }

                }

                if (!outsideBoundary) {
                    // Identity search, so that each item is handled only once.
                    int index = IQModelImplUtilities.firstIndexOfUsingEqualsEquals(intoList, item);
                    if (index == -1) {
                        // Barrier items are still collected; only their references are not
                        // followed.
                        if (includeType.isInstance(item)) {
                            intoList.add(includeType.cast(item));
                        }

                        // Items of barrier types are not searched further.
                        boolean typeBarrier = false;
                        for (int j = 0; j < barrierItemTypes.length && !typeBarrier; j++) {
                            if (barrierItemTypes[j].isInstance(item)) {
                                typeBarrier = true;
                            }
                        }
                        if (!typeBarrier) {
                            _accumulateRecursivelyReferencedItemsInDownwardDefinition(item, intoList, barrierItemTypes,
                                                                                      onlyWithinThisContainer, includeType);
                        }
                    }
                }
            }
        }
    }


    /**
     * Adds the models directly referenced in the downward definition to intoList. Does nothing by default.
     * 
     * @param intoList
     */
    protected void accumulateDirectlyReferencedModelsInDownwardDefinition(List<? super Model> intoList) {
    }
    

    /**
     * @return the AbstractBase objects (items and models) directly referenced in the downward definition of this object.
     */
    private List<AbstractBase> getDirectlyReferencedBaseObjectsInDownwardDefinition() {
        List<Object> references = new ArrayList<Object>();
        accumulateDirectlyReferencedBaseObjectsInDownwardDefinition(references);
        ArrayList<AbstractBase> outList = new ArrayList<AbstractBase>(references.size());
        for (Object o : references) {
            // instanceof is false for null, so nulls are dropped, as are references that are not
            // AbstractBase.
            if (o instanceof AbstractBase) {
                outList.add(AbstractBase.class.cast(o));
            }
        }
        return outList;
    }

    /**
     * Accumulates the items and models directly referenced in the downward definition.
     */
    private void accumulateDirectlyReferencedBaseObjectsInDownwardDefinition(List<? super Base> intoList) {
        accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
    }

    /**
     * Accumulates all directly referenced items, followed by the models directly referenced in the downward definition.
     */
    protected final void accumulateDirectlyReferencedBaseObjects(List<? super Base> intoList) {
        // Unlike the downward-only variant, this also includes non-downward items; items come
        // before models.
        accumulateDirectlyReferencedItems(intoList);
        accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
    }

    /**
     * Update links that pointed to the old object with references to a new object instead.
     * 
     * @param oldObject
     * @param newObject
     */
    protected abstract void replaceDirectReferences(Object oldObject, Object newObject);

    /**
     * Replaces references while a resource is being replaced.
     * <p>
     * The default implementation is just a call to replaceDirectReferences.
     */
    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject) {
        replaceDirectReferences(oldObject, newObject);
    }

    /**
     * Method for rapidly replacing reference objects. This avoids endless if-then... tests.
     * 
     * @param referencedObject
     * @param oldObject
     * @param newObject
     * @return newObject if referencedObject is oldObject, otherwise referencedObject
     */
    protected static <T> T replace(T referencedObject, T oldObject, T newObject) {
        T out = referencedObject;
        // Identity comparison; equal but distinct objects are left alone.
        if (referencedObject == oldObject) {
            out = newObject;
        }
        return out;
    }


    /**
     * Replaces, by identity, oldItem with newItem in the list and in any nested lists.
     * 
     * @param referencedItems
     *            won't act on nulls or empty lists.
     * @param oldItem
     * @param newItem
     */
    protected static void replaceInList(List referencedItems, Object oldItem, Object newItem) {
        if (referencedItems != null) {
            int size = referencedItems.size();
            for (int i = 0; i < size; i++) {
                Object obj = referencedItems.get(i);
                // Tested before the List check, so a nested list that is itself oldItem is
                // replaced whole rather than searched. The list must support set; its size never
                // changes here.
                if (obj == oldItem) {
                    referencedItems.set(i, newItem);
                } else if (obj instanceof List) {
                    List nextLevel = (List)obj;
                    replaceInList(nextLevel, oldItem, newItem);
                }
            }
        }
    }


    /**
     * Replaces, by identity, oldItem with newItem among the values of the map and inside values that are lists.
     * 
     * @param map
     *            Can be null (will do nothing).
     * @param oldItem
     *            the old item that is being replaced.
     * @param newItem
     *            the item that is replacing it.
     */
    protected static void replaceInJavaMap(Map map, Object oldItem, Object newItem) {
        if (map != null) {
            // Maintained outside to avoid concurrent modification exception.
            Map additionalChangesToMake = null;

            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                Object value = entry.getValue();
                // Map values are compared by identity. Keys are never replaced.
                if (value == oldItem) {
                    if (additionalChangesToMake == null) {
                        additionalChangesToMake = new HashMap();
                    }
                    Object key = entry.getKey();
                    additionalChangesToMake.put(key, newItem);
                } else
                    if (value instanceof List) {
                        List list = (List)value;
                        int size = list.size();
                        for (int i = 0; i < size; i++) {
                            if (list.get(i) == oldItem) {
                                list.set(i, newItem);
                            }
                        }
                    }
            }

            if (additionalChangesToMake != null) {
                Iterator it1 = additionalChangesToMake.entrySet().iterator();
                while (it1.hasNext()) {
                    Map.Entry entry = (Map.Entry)it1.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // Each key already exists in the map, so these puts overwrite values rather
                    // than add entries.
                    map.put(key, value);
                }
            }
        }
    }

 
    /*
       CYCLE-DETECTION GROUP
     */


    /**
     * @return true if the downward definition reachable from this object contains a cycle.
     */
    protected final boolean hasCycleInDownwardDefinition() {
        UnsynchronizedStack stack = new UnsynchronizedStack<AbstractBase>();
        // The root is on the stack from the start, so a reference back to this object, including a
        // direct self-reference, is found as a cycle.
        stack.push(this);
        return hasCycleInDownwardDefinition(stack);
    }

    /**
     * Find cycles in downward definition by a depth-first search. The stack holds the objects of the current path.
     * 
     * @return true if a cycle was found; false if not.
     */
    private boolean hasCycleInDownwardDefinition(UnsynchronizedStack stack) {
        boolean hasCycle = false;

        List<AbstractBase> baseObjs = getDirectlyReferencedBaseObjectsInDownwardDefinition();

        // Duplicates are removed, by identity and not by equals, so that an object referenced
        // twice by the same parent is searched once.
        removeDuplicatesUsingEqualsEquals(baseObjs);
        int size = baseObjs.size();
        for (int i = 0; i < size && !hasCycle; i++) {
            AbstractBase baseObj = baseObjs.get(i);

            // If it's already on the stack (identity check), then a cycle exists!
            if (IQModelImplUtilities.firstIndexOfUsingEqualsEquals(stack, baseObj) >= 0) {
                hasCycle = true;
            } else {
                // Add it to the stack, then go down.
                stack.push(baseObj);
                hasCycle = baseObj.hasCycleInDownwardDefinition(stack);
                // Popped after the recursive call, so the stack again holds exactly the path to
                // this object for the next sibling.
                stack.pop();
            }
        } // looping base objects

        return hasCycle;
    }

    /**
     * Removes duplicates (by identity) from the list, keeping the first occurrence.
     * 
     * @param list
     */
    private static <T> void removeDuplicatesUsingEqualsEquals(List<T> list) {
        int size = list.size();
        // Walks backward so that removing at index i does not shift the entries still to be
        // visited. For [a, b, a] the last a has first index 0, not 2, and is removed, leaving [a,
        // b].
        for (int i = size - 1; i >= 0; i--) {
            Object obj = list.get(i);
            if (IQModelImplUtilities.firstIndexOfUsingEqualsEquals(list, obj) != i) {
                list.remove(i);
            }
        }
    }

    /*
       END OF: CYCLE-DETECTION GROUP
     */

    
    
    /**
     * Writes this object under parentNode: as a reference if it was already written, is external or is lazily written;
     * otherwise as a definition.
     * 
     * @param parentNode
     * @throws MetadataException
     */
    protected final void write(Node parentNode, WritingContext writingContext) throws MetadataException {
        // The order of tests matters. An object already written always becomes a reference, even
        // if it is external or lazily written. Only otherwise is it tested for being external, and
        // that test also records it in the context.
        if (writingContext.hasBeenWritten(this)) {
            writeReferenceUnder(parentNode, writingContext);
        } else
            if (writingContext.testForAndAccumulateExternalObject(this)) {
                writeReferenceToExternalReferenceUnder(parentNode, writingContext);
                registerExternalResources(writingContext);
            } else
                if (this instanceof LazyWrittenInterface) {
                    // A lazily written object gets a reference here even on its first write; its
                    // definition is not written under this node.
                    writeReferenceUnder(parentNode, writingContext);
                } else {
                    writeDefinitionUnder(parentNode, writingContext);
                }
    }

    /**
     * Registers external resources, if need be. The default implementation does nothing.
     */
    protected void registerExternalResources(WritingContext writingContext) throws MetadataException {
        // Does nothing here.
    }

    /**
     * Writes a reference element pointing at the internal persistence ID of this object.
     * 
     * @param parentNode
     * @param writingContext
     */
    private void writeReferenceUnder(Node parentNode, WritingContext writingContext) throws MetadataException {
        Element refElement = IQModelImplUtilities.newSubelement(parentNode, getWriteUseElementName());
        String idValue = writingContext.getInternalPersistenceIDForWritingReferenceTo(this);
        // A reference to an internal ID is recorded as used; references to external IDs never are.
        writingContext.markInternalPersistenceIDReferenced(idValue);
        IQModelImplUtilities.setAttr(refElement, "ref", idValue);
    }

    /**
     * Writes the definition using the internal persistence ID of this object.
     * 
     * @param parentNode
     * @param writingContext
     */
    final Element writeDefinitionUnder(Node parentNode, WritingContext writingContext) throws MetadataException {
        String persistenceID = writingContext.getInternalPersistenceIDFor(this);
        return writeDefinitionUnder(parentNode, writingContext, persistenceID);
    }

    /**
     * @param parentNode
     * @param writingContext
     * @param persistenceID
     * @return the Element at which the definition was made.
     * @throws MetadataException
     */
    final Element writeDefinitionUnder(Node parentNode, WritingContext writingContext, String persistenceID) throws MetadataException {
        // Marked as written before the definition is written, so a reference cycle that leads back
        // here writes a reference instead of recursing without end.
        writingContext.markObjAsWritten(this);

        Element thisElement;
        if (this instanceof AbstractModel && this != writingContext.getModel()) {
            // A model other than the one being written is written with its model definition.
            AbstractModel modelToWrite = (AbstractModel)this;
            thisElement = modelToWrite.writeElementWithModelDefinition(parentNode, writingContext, persistenceID, false);
        } else {
            thisElement = writeElementWithDefinition(parentNode, writingContext, persistenceID);
        }

        return thisElement;
    }

    /**
     * Helper for writeDefinitionUnder. Creates the definition element, sets its persistence ID and writes the definition
     * into it.
     */
    protected final Element writeElementWithDefinition(Node parentNode, WritingContext writingContext, String persistenceID) throws MetadataException {
        Element thisElement = createDefinitionElement(parentNode, writingContext);
        IQModelImplUtilities.setAttr(thisElement, "obj", persistenceID);
        writeDefinition(thisElement, writingContext);
        return thisElement;
    }

    /**
     * Helper for writeDefinitionUnder. Override this to have a more class-specific version.
     */
    protected Element createDefinitionElement(Node parentNode, WritingContext writingContext) {
        return IQModelImplUtilities.newSubelement(parentNode, getDefinitionElementName());
    }

    /**
     * Helper for writeDefinitionUnder. Override this to have a more class-specific version.
     */
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        // By default, nothing is written.
    }

    /**
     * The name of the element that holds the definition of this object.
     */
    protected abstract String getDefinitionElementName();

    /**
     * @return Returns the element name that is used when referring to this object. By default, this is the definition
     *         element name.
     */
    protected String getReferredToElementName() {
        return getDefinitionElementName();
    }

    private String getWriteUseElementName() {
        String objElementName = getReferredToElementName();
        return XMLV2.getObjectUseElementName(objElementName);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException {
    }

    /**
     * @return false by default
     */
    protected boolean mustCallConsumeRelatedObjects() {
        return false;
    }

    public void consumeAttributes(AttributesProvider attrsHolder) throws SAXException {
    }

    /**
     * Writes a reference element pointing at the external persistence ID of this object.
     */
    private void writeReferenceToExternalReferenceUnder(Node parentNode, WritingContext writingContext) {
        Element refElement = IQModelImplUtilities.newSubelement(parentNode, getWriteUseElementName());
        String idValue = writingContext.getExternalPersistenceIDFor(this);
        IQModelImplUtilities.setAttr(refElement, "ref", idValue);
    }

    /**
     * Writes this object as an external reference definition under parentNode.
     * 
     * @param parentNode
     * @param writingContext
     * @throws MetadataException
     */
    final Element writeExternalReferenceUnder(Node parentNode, WritingContext writingContext) throws MetadataException {
        Element xrefElement = IQModelImplUtilities.newSubelement(parentNode, getDefinitionElementName());
        // Marked as written before the reference content is written, so any later write of this
        // object produces a reference.
        writingContext.markObjAsWritten(this);

        String persistenceID = writingContext.getExternalPersistenceIDFor(this);
        IQModelImplUtilities.setAttr(xrefElement, "obj", persistenceID);

        writeExternalReference(xrefElement, writingContext);
        return xrefElement;

    }

    /**
     * Helper for writeExternalReferenceUnder. Override this to have a more class-specific version; unsupported by default.
     */
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        // Subclasses whose objects can be written as external references must override this; the
        // default always fails.
        throw new UnsupportedOperationException();
    }

    /**
     * Marks this object as unresolved.
     * 
     * @param attrsProvider
     *            not used here.
     */
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        // Once unresolved, isChangeable is false and changeableCheck throws; the attributes are
        // not read.
        _unresolved = true;
    }

    /**
     * Does nothing by default.
     * 
     * @param rilsHolder
     *            not used here.
     */
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
        // DO NOTHING
    }

    abstract boolean isReachableViaPersistenceFromGivenModel(AbstractModel outerModel);

    /**
     * Determine if this object is located external to the model passed in.
     * 
     * @param outerModel
     * @return true/false
     */
    abstract boolean isLocatedExternalToGivenModel(AbstractModel outerModel);


    /*
       Distributed Unresolved resource
     */


    /**
     * Notes in mapping the relationships of this object, and recursively of the objects it is related to, with other
     * unresolved resources. Objects that are already in mapping are not visited again.
     * 
     * @param mapping
     *            cannot be null.
     */
    protected final void recursivelyNoteRelationshipsWithOtherUnresolvedResources(IdentityHashMap<AbstractBase, List<RelatedObjectList>> mapping) {

        // An object is in mapping once visited, either with its relationship list or with an empty
        // list. Each object is therefore processed once, and cycles among related objects end.
        List<RelatedObjectList> listOfRelationships = mapping.get(this);
        if (listOfRelationships == null) {
            addRelationshipsToUnresolvedResources(mapping);
            listOfRelationships = mapping.get(this);
            if (listOfRelationships == null) {
                // Mark as visited, with no relationships.
                mapping.put(this, Collections.<RelatedObjectList> emptyList());
            } else {
                int nRelations = listOfRelationships.size();
                for (int i = 0; i < nRelations; i++) {
                    RelatedObjectList relatedItems = listOfRelationships.get(i);
                    List<Object> items = relatedItems.getObjects();
                    for (int j = 0; j < items.size(); j++) {
                        // Every related object must be an AbstractBase; any other type makes this
                        // cast throw.
                        AbstractBase relatedItem = (AbstractBase)items.get(j);
                        relatedItem.recursivelyNoteRelationshipsWithOtherUnresolvedResources(mapping);
                    }
                }
            }
        }

    }

    /**
     * Override to note the relationships of this object with other unresolved resources in mapping.
     * 
     * @param mapping
     *            not null.
     */
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap<AbstractBase, List<RelatedObjectList>> mapping) {
        // Does nothing in this implementation.
    }


    /**
     * Attach a related resource list of an object.
     * 
     * @param mapping
     *            cannot be null.
     * @param relationshipName
     * @param otherUnresolvedObjects
     *            nothing is noted if this is null or empty.
     */
    protected void noteRelationshipsWithOtherUnresolvedResources(IdentityHashMap<AbstractBase, List<RelatedObjectList>> mapping, String relationshipName, List<? extends Object> otherUnresolvedObjects) {
        // Null or empty lists add nothing, so an object with no related objects gets no entry from
        // this call.
        if (otherUnresolvedObjects != null && otherUnresolvedObjects.size() > 0) {
            List<RelatedObjectList> listOfRelationships = mapping.get(this);
            // Created on first use.
            if (listOfRelationships == null) {
                listOfRelationships = new ArrayList<RelatedObjectList>();
                mapping.put(this, listOfRelationships);
            }

            // Each call appends a new RelatedObjectList; two calls with the same name give two
            // entries.
            RelatedObjectList relatedItems = new RelatedObjectList(relationshipName, otherUnresolvedObjects);
            listOfRelationships.add(relatedItems);
        }
    }

    /**
     * Writes the object under a new subelement named relationshipName.
     */
    protected static void writeRelatedObject(Base object, Node parentNode, WritingContext writingContext, String relationshipName) throws MetadataException {
        writeRelatedObject(object, parentNode, writingContext, relationshipName, null);
    }

    /**
     * Writes the object under a new subelement named relationshipName.
     */
    protected static final void writeRelatedObject(Base object, Node parentNode, WritingContext writingContext,
                                                   String relationshipName, ModelVersion adjustedModelVersion)
                                                                                                              throws MetadataException {
        if (object != null) {
            Element newSubelement = IQModelImplUtilities.newSubelement(parentNode, relationshipName);
            // The object must be an AbstractBase; other Base implementations make this cast throw.
            AbstractBase obj = (AbstractBase)object;
            obj.write(newSubelement, writingContext);
            // The version adjustment runs after the write, and only when an object was written.
            if (adjustedModelVersion != null) {
                writingContext.adjustModelVersion(adjustedModelVersion);
            }
        }

    }

    /**
     * Writes the objects under a new subelement named relationshipName.
     */
    protected static final void writeRelatedObjects(List<? extends Object> objsToWrite, Node parentNode, WritingContext writingContext, String relationshipName) throws MetadataException {
        writeRelatedObjects(objsToWrite, parentNode, writingContext, relationshipName, null);
    }

    /**
     * Writes the objects under a new subelement named relationshipName.
     */
    protected static final void writeRelatedObjects(List<? extends Object> objsToWrite, Node parentNode, WritingContext writingContext, String relationshipName, ModelVersion adjustedModelVersion) throws MetadataException {
        if (objsToWrite != null) {
            int size = objsToWrite.size();
            // No subelement is created for a null or empty list, so on reading back, absence and
            // emptiness look the same.
            if (size > 0) {
                Element newSubelement = IQModelImplUtilities.newSubelement(parentNode, relationshipName);
                for (int i = 0; i < size; i++) {
                    Object objToWrite = objsToWrite.get(i);
                    // Objects that are not AbstractBase are silently skipped.
                    if (objToWrite instanceof AbstractBase) {
                        AbstractBase obj = (AbstractBase)objToWrite;
                        obj.write(newSubelement, writingContext);
                        // Applied once per written object, after its write.
                        if (adjustedModelVersion != null) {
                            writingContext.adjustModelVersion(adjustedModelVersion);
                        }
                    }
                }
            }
        }

    }

    /**
     * Assigned before the static block below runs, since static initializers run in textual order.
     */
    private static IntegratedObjectWriter _integratedObjectWriter = IntegratedObjectWriter.getInstance();

    static {
        // Refuse to run if classes of an obsolete deployment can be loaded.
        checkForDeploymentError("com.ralnoro.iquery.metadata.business.impl.InMemoryInformationMapImpl");
        checkForDeploymentError("com.ralnoro.iquery.dataservices.FileBasedInformationMapFactory");

    }

    /**
     * Writes the locale under a new subelement.
     * 
     * @param locale
     * @param parentNode
     */
    protected void writeDataLocale(Locale locale, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
        writeForeignObjectUnderNewSubelement(locale, parentNode, writingContext, newSubelementName);
    }

    /**
     * Support for writing Locale, LinkedHashMap, EntityInterface, LocalizableString and PersistenceInterface objects out.
     * 
     * @param object
     * @param parentNode
     * @param writingContext
     * @param newSubelementName
     * @throws MetadataException
     *             for objects of any other type.
     */
    protected static void writeForeignObjectUnderNewSubelement(Object object, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
        if (object != null) {
            // The order of tests matters for objects of several of these types: EntityInterface
            // wins over LocalizableString and PersistenceInterface, and LocalizableString wins
            // over PersistenceInterface. A null object writes nothing.
            if (object instanceof Locale) {
                writeRelatedObject(PersistenceProvider.newProviderForWritingLocale((Locale)object), parentNode,
                                   writingContext, newSubelementName);

            } else
                if (object instanceof LinkedHashMap) {
                    writeRelatedObject(PersistenceProvider.newProviderForWritingLinkedHashMap((LinkedHashMap)object),
                                       parentNode, writingContext, newSubelementName);

                } else
                    if (object instanceof EntityInterface) {
                        _integratedObjectWriter.writeUnderNewSubelement((EntityInterface)object, parentNode,
                                                                        writingContext, newSubelementName);

                    } else
                        if (object instanceof LocalizableString) {
                            _integratedObjectWriter.writeUnderNewSubelement((LocalizableString)object, parentNode,
                                                                            writingContext, newSubelementName);

                        } else
                            if (object instanceof PersistenceInterface) {
                                _integratedObjectWriter.writeUnderNewSubelement((PersistenceInterface)object, parentNode,
                                                                                writingContext, newSubelementName);

                            } else {
                                MessageFormatter message = IQModelImplUtilities.getMessageFormatter("AbstractBase.CannotPersistNoSupportForObject.fmt.txt",
                                                                                                    object.getClass().getName());
                                throw new MetadataException(message);
                            }
        }
    }


    /**
     * Reads the definition of this object from a V1 element.
     * 
     * @param parentElement
     * @param readingContext
     * @throws MetadataException
     */
    protected abstract void readDefinitionV1(Element parentElement, ReadingContext readingContext) throws MetadataException;

    /**
     * @param parentElement
     * @param readingContext
     * @param subelementName
     * @param allowedTypes
     * @return the item read from the first subelement named subelementName inside parentElement, or null.
     */
    protected static AbstractModelItem v1_readItemDirectlyUnderElement(Element parentElement, ReadingContext readingContext,
                                                                    String subelementName, Class<?>[] allowedTypes)
                                                                                                                       throws MetadataException {
        AbstractModelItem out = null;
        Element subelement = IQModelImplUtilities.getFirstSubelementNamed(parentElement, subelementName);
        if (subelement != null) {
            out = readingContext.readModelElement(subelement);
            if (out != null)
                v1_validateItemTypeDuringReading(out, allowedTypes);
        }
        return out;
    }

    /**
     * @param parentElement
     * @param readingContext
     * @param subelementName
     *            can be null. In this case, it will accept any subelement of parentElement.
     * @param allowedTypes
     *            not checked.
     * @return the modelitems of the subelements named subelementName (or of any subelement if subelementName is null)
     *         directly under parentElement.
     */
    protected static List v1_readItemListDirectlyUnderElement(Element parentElement, ReadingContext readingContext,
                                                              String subelementName, Class[] allowedTypes)
                                                                                                              throws MetadataException {
        List subelements = null;
        // A null name reads every subelement. Items here are neither type-checked nor filtered,
        // and null results stay in the list.
        if (subelementName == null) {
            subelements = IQModelImplUtilities.getSubelements(parentElement);
        } else {
            subelements = IQModelImplUtilities.getSubelementsNamed(parentElement, subelementName);
        }

        int size = subelements.size();
        List outList = ListUtils.newList(size);
        for (int i = 0; i < size; i++) {
            Element subelement = (Element)subelements.get(i);
            AbstractModelItem item = readingContext.readModelElement(subelement);
            outList.add(item);
        }

        return outList;
    }

    /**
     * Reads the item whose persistence ID is the value of the given attribute.
     * <p>
     * This method does NO validity checking.
     * 
     * @param thisElement
     * @param attributeName
     * @param readingContext
     * @return the object at the attribute
     */
    protected static AbstractModelItem v1_readItemUseFromAttribute(Element thisElement, String attributeName,
                                                                final ReadingContext readingContext) throws MetadataException {
        String persistenceID = IQModelImplUtilities.getAttr(thisElement, attributeName);
        // A missing attribute throws. Whatever getDefinition returns, null included, is passed
        // back unchecked.
        if (persistenceID == null) {
            MessageFormatter message = IQModelImplUtilities.getMessageFormatter("AbstractBase.InvalidNullID.txt");
            throw new MetadataException(message);
        }
        return readingContext.getDefinition(persistenceID);
    }

    /**
     * @param parentNode
     *            a custom context under which is the subelement holding the item element
     * @param readingContext
     * @param subelementName
     * @param allowedTypes
     * @return the modelitem defined by the only element under the first subelement named subelementName, or null.
     * @throws MetadataException
     */
    protected static AbstractModelItem v1_readItemUnderSubelement(Node parentNode, ReadingContext readingContext,
                                                                  String subelementName, Class<?>[] allowedTypes)
                                                                                                                 throws MetadataException {
        AbstractModelItem out = null;
        Element subelement = IQModelImplUtilities.getFirstSubelementNamed(parentNode, subelementName);
        if (subelement != null) {
            // pick up the objects element
            Element objElement = IQModelImplUtilities.getOnlySubelement(subelement);
            if (objElement != null) {
                out = readingContext.readModelElement(objElement);
                if (out != null)
                    v1_validateItemTypeDuringReading(out, allowedTypes);
            }
        }
        return out;
    }

    /**
     * @param parentNode
     *            a custom context under which is an "objects" element.
     * @param readingContext
     * @param subelementName
     * @param allowedTypes
     * @return a list containing the modelitems under the subelement; empty if there is no such subelement.
     * @throws MetadataException
     */
    protected static List v1_readItemListUnderSubelement(Node parentNode, ReadingContext readingContext, String subelementName, Class<?>[] allowedTypes) throws MetadataException {
        List outList = null;
        Element subelement = IQModelImplUtilities.getFirstSubelementNamed(parentNode, subelementName);
        if (subelement != null) {
            // pick up the objects element
            List itemElements = IQModelImplUtilities.getSubelements(subelement);
            int size = itemElements.size();
            outList = ListUtils.newList(size);
            for (int i = 0; i < size; i++) {
                Element itemElement = (Element)itemElements.get(i);
                AbstractModelItem item = readingContext.readModelElement(itemElement);
                // Null results skip validation but are kept, so list positions match the item
                // elements.
                if (item != null) {
                    v1_validateItemTypeDuringReading(item, allowedTypes);
                }
                outList.add(item);
            }
        } else {
            outList = ListUtils.newList(0);
        }
        return outList;
    }

    /**
     * Same as the other form of this method, but skips elements whose tag name is ignoreElementNamed.
     * 
     * @param parentNode
     *            a custom context under which is an "objects" element.
     * @param readingContext
     * @param subelementName
     * @param allowedTypes
     * @return a list containing the modelitems under the subelement; empty if there is no such subelement.
     * @throws MetadataException
     */
    protected static final List v1_readItemListUnderSubelementIgnoreElementNamed(Node parentNode,
                                                                              ReadingContext readingContext,
                                                                              String subelementName,
                                                                              Class[] allowedTypes,
                                                                              String ignoreElementNamed)
                                                                                                        throws MetadataException {
        List outList = null;
        Element subelement = IQModelImplUtilities.getFirstSubelementNamed(parentNode, subelementName);
        if (subelement != null) {
            // pick up the objects element
            List itemElements = IQModelImplUtilities.getSubelements(subelement);
            int size = itemElements.size();
            outList = ListUtils.newList(size);
            for (int i = 0; i < size; i++) {
                Element itemElement = (Element)itemElements.get(i);
                // ignoreElementNamed must not be null, or this throws NullPointerException.
                if (!ignoreElementNamed.equals(itemElement.getTagName())) {
                    AbstractModelItem item = readingContext.readModelElement(itemElement);
                    if (item != null) {
                        v1_validateItemTypeDuringReading(item, allowedTypes);
                    }
                    outList.add(item);
                }
            }
        } else {
            outList = ListUtils.newList(0);
        }
        return outList;
    }


    /**
     * Verify an item is an instance of one of the allowed types.
     * 
     * @param item
     *            the object that is being validated.
     * @param allowedTypes
     * @throws MetadataException
     *             if the item is not an instance of any of the allowed types.
     */
    protected static void v1_validateItemTypeDuringReading(AbstractModelItem item, Class<?>[] allowedTypes)
                                                                                                           throws MetadataException {
        boolean isOfType = false;
        // An empty allowedTypes array rejects every item.
        for (Class<?> c : allowedTypes) {
            if (c.isInstance(item)) {
                isOfType = true;
                break;
            }
        }

        if (!isOfType) {
            ArrayMessageFormatter messageFormatter = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG,
                                                                               (Object[])allowedTypes);
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("AbstractBase.WrongObjectType.fmt.txt",
                                                                                 item.getClass().getName(),
                                                                                 messageFormatter));
        }
    }

    /**
     * Extract the extended attributes in element parentElement. Either supported via the "entity" attribute of an
     * ExtendedAttribute subelement or via an "ExtendedAttributes" subelement whose subelement is "Entity".
     * 
     * @param parentElement
     * @return entity or null
     */
    protected EntityInterface v1_readExtendedAttributes(Element parentElement) throws MetadataException {
        EntityInterface out = null;
        Element xasElement = IQModelImplUtilities.getFirstSubelementNamed(parentElement, "ExtendedAttribute");
        // The ExtendedAttribute form wins; ExtendedAttributes is read only when it is absent.
        if (xasElement != null) {
            out = IQModelImplUtilities.getEntityAttr(xasElement, "entity");
        } else {
            xasElement = IQModelImplUtilities.getFirstSubelementNamed(parentElement, "ExtendedAttributes");
            if (xasElement != null) {
                Element entityElement = IQModelImplUtilities.getFirstSubelementNamed(xasElement, "Entity");
                if (entityElement != null) {
                    out = EntityPersistenceUtility.read(entityElement);
                }
            }
        }
        return out;
    }

   
    
    /**
     * Fails if the named class can be loaded, as it belongs to an invalid deployment.
     */
    private static void checkForDeploymentError(String classname) {
        try {
            Class.forName(classname);
            // If the class loads, the exception thrown here is caught by the generic catch below,
            // which throws again. Either way the static initializer fails: the first use of this
            // class ends in ExceptionInInitializerError, and later uses end in
            // NoClassDefFoundError.
            invalidIqueryDeployment(); // Only reaches this point if the class was found.
        } catch (ClassNotFoundException e) {
            // Expected: the class is absent, caller continues as normal.
        } catch (Exception e) {
            // Any Exception other than ClassNotFoundException is also treated as an invalid
            // deployment.
            invalidIqueryDeployment();
        }
    }

    /**
     * Don't allow the engine to run with an invalid deployment.
     * 
     * @throws IQueryServicesRuntimeException
     *             always.
     */
    private static void invalidIqueryDeployment() {
        MessageFormatter message = IQModelImplUtilities.getMessageFormatter("AbstractBase.ErrorVersion92DeploymentRequiresJarRemoval.txt");
        throw new IQueryServicesRuntimeException(message);
    }

    /** Defaults to true. */
    protected boolean isReferrableToWithinModel() {
        return true;
    }


}
