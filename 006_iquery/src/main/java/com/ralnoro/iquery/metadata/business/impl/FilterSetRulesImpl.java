/*
 * Maps each filter set member to its rule items, in the order members were first added. put and
 * remove keep listener registration in step with the map, and each change fires a "filterset
 * member rule changed" event that carries the new and old rule items. replaceResource rewrites
 * keys and values through Utils.replaceResource. When two keys collapse onto one member, their
 * rule items are joined into one AND container and flattened by
 * FilterSetRuleItemsImpl.flattenFilterSetRuleItems. The map is written under a "RulesMap"
 * subelement and read back either through consumeRelatedObjects or through the V1 DOM reader.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRules;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class FilterSetRulesImpl extends AbstractModelItem
    implements FilterSetRules {

  /**
   * Insertion order drives getMembers, toString and the written XML. Putting an existing key again
   * keeps its original position.
   */
  protected LinkedHashMap/* that is <FilterSetMember, FilterSetRuleItems> */_map = new LinkedHashMap();

  /** {@inheritDoc} */
  public Object put(FilterSetMember key, FilterSetRuleItems value) {
    // The key is listened to only when it is a PropertyChangeListenee. A replaced old value stops
    // being listened to before the new value is listened to.
    Object old = _map.put(key, value);
    if (key instanceof PropertyChangeListenee) {
      listenTo((PropertyChangeListenee)key);
    }
    if (old instanceof ModelItem) {
      removeListeningTo((ModelItem)old);
    }

    // Add listener to the values.
    listenTo(value);

    // Fire the event
    IQModelImplUtilities.fireChangeEvent(getListeners(), key,
        "filterset member rule changed", value, old);

    // This is null when the key was new or was mapped to null.
    return old;
  }

  /** {@inheritDoc} */
  public FilterSetRuleItems get(FilterSetMember key) {
    return (FilterSetRuleItems)_map.get(key);
  }

  /** {@inheritDoc} */
  public boolean containsMember(FilterSetMember key) {
    return _map.containsKey(key);
  }

  /** {@inheritDoc} */
  public FilterSetMember[] getMembers() {
    // Members come back in insertion order, and the array length equals the map size.
    return (FilterSetMember[])_map.keySet().toArray(
        new FilterSetMember[_map.size()]);
  }

  public FilterSetRuleItems remove(FilterSetMember key) {
    // The old value is read before removal so that listening can be dropped and the event can
    // carry it. An absent key still fires an event, with null as the old value, and returns null.
    Object old = _map.get(key);
    if (key instanceof ModelItem) {
      removeListeningTo((ModelItem)key);
    }
    if (old instanceof ModelItem) {
      removeListeningTo((ModelItem)old);
    }
    _map.remove(key);

    // Fire the event
    IQModelImplUtilities.fireChangeEvent(getListeners(), key,
        "filterset member rule changed", null, old);

    return (FilterSetRuleItems)old;
  }

  public void clear() {
    // Iterate over a copy, since remove() modifies the map
    Set keys = _map.keySet();
    for (Iterator iter = new ArrayList(keys).iterator(); iter.hasNext();) {
      Object key = iter.next();
      // Going through remove means every member gets its own removal event and listener cleanup,
      // instead of being dropped silently.
      remove((FilterSetMember)key);
    }
    // After the loop the map is already empty, so this only resets it.
    _map.clear();
  }

  public boolean isEmpty() {
    return _map.isEmpty();
  }

  /**
   * Keys are shared with the clone, but FilterSetRuleItems values are cloned. Editing the clone's
   * rule items therefore leaves this object's items alone, while null values are copied as null.
   */
  public Object clone() throws CloneNotSupportedException {
    FilterSetRulesImpl clone = (FilterSetRulesImpl)super.clone();

    // Specially copy the map
    clone._map = new LinkedHashMap();
    for (Iterator iter = _map.keySet().iterator(); iter.hasNext();) {
      /* FilterSetMember */Object key = iter.next();
      /* FilterSetRuleItems */Object obj = _map.get(key);
      if (obj instanceof FilterSetRuleItems) {
        obj = ((FilterSetRuleItems)obj).clone();
      }
      clone._map.put(key, obj);
    }

    return clone;
  }

  public boolean equals(Object o) {
    if (o instanceof FilterSetRulesImpl) {
      // Map equality ignores entry order. Two instances with the same pairs in a different order
      // are equal.
      return _map.equals(((FilterSetRulesImpl)o)._map);
    } else {
      return false;
    }
  }

  public int hashCode() {
    // Equal maps give equal hashes and the class term is constant, so this stays consistent with
    // equals.
    return (_map == null ? 0 : _map.hashCode()) + getClass().hashCode();
  }

  /**
   * The output is "id:rules" pairs, with rules in FilterSetRuleItemsImpl form such as [f1,f2] or
   * {f1,f2}. Keys that are not BusinessModelObjects, or whose ID is null, are left out.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    Set keys = _map.keySet();
    for (Iterator iter = keys.iterator(); iter.hasNext();) {
      Object key = iter.next();
      if (key != null && key instanceof FilterSetMember) {
        String text = null;
        if (key instanceof BusinessModelObject) {
          text = ((BusinessModelObject)key).getIntraModelID();
        }
        if (text != null) {
          // An ID containing a bracket, brace, colon or comma is quoted, with inner quotes
          // escaped. For example, a:b becomes "a:b", so the separators stay unambiguous.
          if (text.indexOf('[') > -1 || text.indexOf(']') > -1
              || text.indexOf('{') > -1 || text.indexOf('}') > -1
              || text.indexOf(':') > -1 || text.indexOf(',') > -1) {
            text = "\"" + text.replace("\"", "\\\"") + "\"";
          }
          buffer.append(text);
          buffer.append(":");
          FilterSetMember member = (FilterSetMember)key;
          FilterSetRuleItems list = this.get(member);

          // nested rule items supply their own string form
          text = (list == null) ? "" : list.toString();
          buffer.append(text);
          if (iter.hasNext() && buffer.length() > 0) {
            buffer.append(",");
          }
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Keys are added themselves. For each value, the items it directly references are added instead
   * of the value container itself.
   */
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
      List/* <? super ModelItem> */intoList) {
    if (_map != null) {
      for (Iterator iter = _map.keySet().iterator(); iter.hasNext();) {
        // Accumulate the key
        Object key = iter.next();
        if (key instanceof AbstractModelItem) {
          Utils.accumulate(intoList, key);
        }
        // Accumulate the value
        Object obj = _map.get(key);
        if (obj instanceof AbstractModelItem) {
          AbstractModelItem bmi = (AbstractModelItem)obj;
          Utils.accumulate(intoList,
              bmi.getDirectlyReferencedItemsInDownwardDefinition());
        }
      }
    }
  }

  protected void replaceDirectReferences(/* not null */Object oldObject,
      /* not null */Object newObject) {
    replaceInJavaMap(_map, oldObject, newObject);
  }

  /** {@inheritDoc} */
  public void replaceResource(/*@null*/BusinessModelResource oldResource,
      /*@null*/BusinessModelResource newResource,
      /* modified */BusinessModel model) throws MetadataException
  {
    // This form always recurses into nested items.
    replaceResource(oldResource, newResource, model, true);
  }

  /** {@inheritDoc} */
  public void replaceResource(/*@null*/BusinessModelResource oldResource,
      /*@null*/BusinessModelResource newResource,
      /* modified */BusinessModel model, boolean recursive)
      throws MetadataException
  {
    if (_map != null) {
      // Iterate over a copy of the keys, since keys may be replaced below
      for (Iterator iter = new ArrayList(_map.keySet()).iterator(); iter.hasNext();) {
        // Replace the key
        Object key = iter.next();
        // Keys are iterated from a copy because entries are removed and re-put inside the loop.
        Object newKey = Utils.replaceResource(key, oldResource, newResource,
          model, recursive);

        // Replace the value.
        Object value = _map.get(key);
        Object newValue = Utils.replaceResource(value, oldResource,
          newResource, model, recursive);

        boolean keySame = IQModelImplUtilities.same(key, newKey);
        boolean valueSame = IQModelImplUtilities.same(value, newValue);

        // If both are unchanged, just continue.
        if (keySame && valueSame) {
          continue;
        }

        // Otherwise, change the key or value.
        if (!keySame) {
          // If we're changing the key, move listening, remove old key and fire
          // event for removal.
          if ((key instanceof ModelItem) && (newKey instanceof ModelItem)) {
            // Listening moves from the old key to the new one before the old entry leaves the map.
            // The removal event reports the old key with its old value.
            moveListeningTo((ModelItem)key, (ModelItem)newKey);
          }
          _map.remove(key);
          IQModelImplUtilities.fireChangeEvent(getListeners(), key,
              "filterset member rule changed", null, value);
        }
        if (!valueSame) {
          // If we're changing the value, there's nothing to remove or fire, but
          // we do need to move the listener.
          if ((value instanceof ModelItem) && (newValue instanceof ModelItem)) {
            // A changed value needs no removal of its own, because the put below overwrites it.
            moveListeningTo((ModelItem)value, (ModelItem)newValue);
          }
        }

        // If we're adding a new key

        if ((!keySame && _map.containsKey(newKey))){
          // Get Current value
          FilterSetRuleItems currentValue = (FilterSetRuleItems)_map.get(newKey);

          // Create a preflattened container
          List newRuleItems = new ArrayList();
          // currentValue is whatever newKey already maps to, either a member placed earlier in
          // this loop or one that was already present. It is kept first, ahead of the incoming
          // value.
          newRuleItems.add(currentValue);
          newRuleItems.add(newValue);

          // Forcing this nested list to be an Intersection list
          boolean isUnion = false;
          // Two members that collapse onto one key must satisfy both rule sets, so they are joined
          // by AND. For example, if A and B both become C, B's pass finds C holding A's rules and
          // stores flatten([rulesA, rulesB] as AND). If both are AND lists, their items merge into
          // one AND list without duplicates.
          FilterSetRuleItemsImpl newValuePreFlatten = new FilterSetRuleItemsImpl(
                                              newRuleItems, isUnion);

          // Now flatten it out as needed
          newValue = FilterSetRuleItemsImpl
              .flattenFilterSetRuleItems(newValuePreFlatten);
        }
        // Now we can put it and fire the event
        _map.put(newKey, newValue);
        // The event reports no old value, even when only the value changed. A changed key is
        // appended at the end of the insertion order, while an unchanged key keeps its place.
        IQModelImplUtilities.fireChangeEvent(getListeners(), newKey,
            "filterset member rule changed", newValue, null);
      } // end iteration
    } // end if _map not null
  }

  protected void writeDefinition(/* not null */Element thisElement,
      /* definedIn */WritingContext writingContext) throws MetadataException {
    super.writeDefinition(thisElement, writingContext);

    // consumeRelatedObjects reads the same "RulesMap" name, so the two names must match.
    writeForeignObjectUnderNewSubelement(_map, thisElement, writingContext,
        "RulesMap");//$NON-NLS-1$
  }

  public void consumeRelatedObjects(
      /* riHolder */RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);
    // This replaces the whole map with the stored one, which is expected to be a LinkedHashMap.
    _map = (LinkedHashMap)riHolder.consumeForeignObject("RulesMap");//$NON-NLS-1$
  }

  protected void readDefinitionV1(Element thisElement,
      ReadingContext readingContext) throws MetadataException {
    // In the V1 format only FilterSetMember keys and FilterSetRuleItems values are accepted.
    _map = readLinkedHashMapUnderSubelementV1(thisElement, readingContext,
        "RulesMap",
        new Class[] {FilterSetMember.class},
        new Class[] {FilterSetRuleItems.class});
  }

  /**
   * The expected nesting is subelement, then LinkedHashMap, then EntryList, then Entry elements,
   * each holding a Key and a Value. If any level is missing, the result is an empty map rather
   * than an error.
   */
  private static final LinkedHashMap readLinkedHashMapUnderSubelementV1(
      Node parentNode,
      ReadingContext readingContext,
      String subelementName,
      Class/* NonNullBusinessItemOrTestObject */[] allowedKeyTypes,
      Class/* NonNullBusinessItemOrTestObject */[] allowedValueTypes)
      throws MetadataException {
    LinkedHashMap out = new LinkedHashMap();
    Element subelement = IQModelImplUtilities.getFirstSubelementNamed(
        parentNode, subelementName);
    if (subelement != null) {
      Element hashMapElement = IQModelImplUtilities.getFirstSubelementNamed(
          subelement, "LinkedHashMap");
      if (hashMapElement != null) {
        Element entryListElement = IQModelImplUtilities
            .getFirstSubelementNamed(hashMapElement, "EntryList");
        if (entryListElement != null) {
          List entryElements = IQModelImplUtilities.getSubelementsNamed(
              entryListElement, "Entry");
          int entryCount = entryElements.size();
          for (int i = 0; i < entryCount; i++) {
            Element entryElement = (Element)entryElements.get(i);
            AbstractModelItem key = v1_readItemUnderSubelement(
                entryElement, readingContext, "Key", allowedKeyTypes);
            AbstractModelItem value = v1_readItemUnderSubelement(
                entryElement, readingContext, "Value", allowedValueTypes);
            // Entries keep document order. A repeated key keeps its first position but takes the
            // later value.
            out.put(key, value);
          }
        }
      }
    }
    return out;
  }

  protected String getDefinitionElementName() {
    // This name is used as the XML element name for this item.
    return "FilterSetRules"; //$NON-NLS-1$
  }
}
