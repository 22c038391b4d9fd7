package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds filter items and nested FilterSetRuleItems. Its items are combined with OR when _isUnion
 * is set and with AND otherwise. _isPostFilters is a separate flag: it is not part of equality,
 * and flattening does not carry it over.
 */
public class FilterSetRuleItemsImpl extends AbstractModelItem
    implements FilterSetRuleItems {

  /**
   * If true, this list combines list items with UNION logic. If false, this
   * list combines list items with INTERSECTION logic.
   */
  protected boolean _isUnion = false;
  /**
   * The items in the set (can be FilterItems or other FilterSetRuleItems)
   */
  protected List /* of Object */_items;
  /**
   * True if these filters should be applied after preliminary data discovery
   * (i.e. in the main processing cycle), but before aggregation.
   */
  protected boolean _isPostFilters = false;

  private static final Logger _logger = LogManager
      .getLogger(FilterSetRuleItemsImpl.class);
  private static final Logger _sessionLogger = LogManager
      .getLogger("com.ralnoro.services.session.SessionService");

  public FilterSetRuleItemsImpl(List /* of FilterItems */items,
      boolean unionResults) {
    super();
    _isUnion = unionResults;
    // The list is copied, so later changes to the caller's list do not reach this container. A
    // null list throws NullPointerException here.
    _items = new ArrayList(items); // copy the list
  }

  public FilterSetRuleItemsImpl() {
    // set defaults
    super();
    _items = new ArrayList();
  }

  /**
   * {@inheritDoc}
   */
  public int size() {
    if (_items == null) {
      return 0;
    } else {
      return _items.size();
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean isUnionList() {
    return _isUnion;
  }

  /**
   * {@inheritDoc}
   */
  public List getList() {
    return ListUtils.newList(_items);
  }

  /**
   * Merges all filter objects into a target filter list. This method handles
   * nested filter set lists and ensures setting for unionization are taken into
   * account.
   * 
   * @return Whether the given filter list was modified in any way.
   * @throws MetadataException
   *           if the merge could not be completed
   */
  public static boolean mergeIntoFilterList(
      /* Context */BusinessModel subQuery,
      /* 0..N */List current/* of Filter[Item] */,
      /* ?Nested */FilterSetRuleItems FSRIfilters) throws MetadataException {

    //
    // Preconditions
    //

    boolean isDirty = false;

    if (FSRIfilters == null) {
      return false;
    }

    List newFilters = FSRIfilters.getList();

    if (newFilters == null) {
      return false;
    }
    // A union cannot be spread into the target list one item at a time, because each item added
    // there stands on its own. So it is folded into one OR tree and added as a single filter.
    // Intersection lists, and empty unions, add each member separately and recurse into nested
    // containers.
    if (FSRIfilters.isUnionList() && newFilters.size() > 0) {
      // Convert it into a filter tree
      FilterItem nestedFilters = convertToFilterTree(subQuery, FSRIfilters);
      if (nestedFilters != null) {
        // The OR tree's expression text is compared against the filters already present, so an
        // identical tree is not added twice.
        if (_isUniqueFilter(current, nestedFilters)) {
          current.add(nestedFilters);
          isDirty = true;
        }
      }
    } else {
      // Returns true if any single member was added, even when the others were duplicates.
      for (int i = 0; i < newFilters.size(); i++) {
        Object item = newFilters.get(i);
        if (_mergeIntoFilterList(subQuery, current, item)) {
          isDirty = true;
        }
      }
    }

    return isDirty;
  }

  /**
   * Returns a filter tree from a FilterSetRuleItems container. The filter tree
   * is a hierarchy of {@link CompoundFilter}s whose leaves are the
   * {@link FilterItem}s of the container and its nested containers.
   */
  public static FilterItem convertToFilterTree(
      /* Context */BusinessModel subQuery, FilterSetRuleItems FSRIfilters)
      throws MetadataException {
    if (FSRIfilters == null) {
      return null;
    }

    List newFilters = FSRIfilters.getList();
    if ((newFilters == null) || (newFilters.size() == 0)) {
      return null;
    }
    // Folds left: items A, B, C give ((A op B) op C). A single item is returned as is, with no
    // compound created. An empty or null container returns null.
    ConditionalRelationType type = FSRIfilters.isUnionList()
        ? ConditionalRelationType.OR
        : ConditionalRelationType.AND;
    Object item = newFilters.get(0);
    FilterItem left = _convertToFilterTree(subQuery, item);
    for (int i = 1; i < newFilters.size(); i++) {
      item = newFilters.get(i);
      FilterItem right = _convertToFilterTree(subQuery, item);

      // Each compound is registered with subQuery, so every step of the fold becomes a business
      // item of that model.
      CompoundFilter compound = subQuery.newCompoundFilter();
      compound.setRelationType(type);
      compound.setLeftFilter(left);
      compound.setRightFilter(right);
      subQuery.addBusinessItem(compound);
      left = compound;
    }
    return left;
  }

  private static FilterItem _convertToFilterTree(
      /* Context */BusinessModel subQuery, Object condition)
      throws MetadataException {
    // Nested containers are followed only when they are FilterSetRuleItemsImpl. Any other object,
    // including null, is logged and then rejected with MetadataException.
    if (condition instanceof FilterItem) {
      return (FilterItem)condition;
    } else if (condition instanceof FilterSetRuleItemsImpl) {
      return convertToFilterTree(subQuery, (FilterSetRuleItems)condition);
    } else {
      Object[] msgArgs = {FilterSetRuleItemsImpl.class.getName(),
                          FilterItem.class.getName(),
                          "" + condition,
                          condition == null ? "" : "("
                              + condition.getClass().getName() + ")"};
      MessageFormatter msg = IQModelImplUtilities
          .getMessageFormatter("FilterSetRuleItemsImpl.UnknownObjectType.fmt.txt", //$NON-NLS-1$
              msgArgs);
      // Nothing is logged unless this class's logger has WARN enabled. When it does, the session
      // logger takes the message if it also has WARN enabled. The exception is thrown either way.
      if (_logger.isEnabled(Level.WARN)) {
        if (_sessionLogger.isEnabled(Level.WARN)) {
          _sessionLogger.warn(msg.toString());
        } else {
          _logger.warn(msg.toString());
        }
      }
      throw new MetadataException(msg);
    }
  }

  /**
   * Merges all filter objects into a target filter list. This method
   * handles nested filter set lists and ensures setting for unionization are
   * taken into account.
   * 
   * @return Whether the given filter list was modified in any way.
   * @throws MetadataException
   *           if the merge could not be completed
   */
  private static boolean _mergeIntoFilterList(
      /* Context */BusinessModel subQuery,
      /* 0..N */List current/* of Filter[Item] */, Object condition)
      throws MetadataException {
    boolean isDirty = false;

    // Unlike _convertToFilterTree, a null condition is skipped here without error and reports no
    // change.
    if (condition instanceof FilterItem) {
      FilterItem filterItem = (FilterItem)condition;
      if ((filterItem != null) && _isUniqueFilter(current, filterItem)) { // only
        // merge
        // unique
        // filters
        current.add(filterItem);
        isDirty = true;
      }

    } else if (condition instanceof FilterSetRuleItemsImpl) {
      isDirty = mergeIntoFilterList(subQuery, current,
          (FilterSetRuleItems)condition);
    } else if (condition != null) {
      Object[] msgArgs = {FilterSetRuleItemsImpl.class.getName(),
                          FilterItem.class.getName(),
                          "" + condition,
                          condition == null ? "" : "("
                              + condition.getClass().getName() + ")"};
      MessageFormatter msg = IQModelImplUtilities
          .getMessageFormatter("FilterSetRuleItemsImpl.UnknownObjectType.fmt.txt",
              msgArgs);
      if (_logger.isEnabled(Level.WARN)) {
        if (_sessionLogger.isEnabled(Level.WARN)) {
          _sessionLogger.warn(msg.toString());
        } else {
          _logger.warn(msg.toString());
        }
      }
      throw new MetadataException(msg);
    }

    return isDirty;
  }

  /**
   * Filters are treated as duplicates when their expression text matches, even if they are
   * different objects. Only FilterItem entries in the list are compared. An item with no
   * expression counts as not unique, so it is never merged.
   */
  private static boolean _isUniqueFilter(/* 0..N */List filters,
      FilterItem item) throws MetadataException {
    StringExpressionUtil util = StringExpressionUtil.getInstance();

    ExpressionInterface expr = item.getExpression();
    if (expr == null) {
      return false;
    }
    String startText = util.getText(expr);

    for (int i = 0; i < filters.size(); i++) {
      Object obj = filters.get(i);
      if (obj instanceof FilterItem) {
        String itemText = util.getText(((FilterItem)obj).getExpression());
        if (startText.compareTo(itemText) == 0) {
          return false;
        }
      }
    }
    return true;
  }

  /////////////////////////////////////////////////////////////////////
  // 
  // Miscellaneous utility methods
  //
  /////////////////////////////////////////////////////////////////////

  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
    // Adds the items themselves, nested containers included, not the contents of those containers.
    if (_items != null) {
      intoList.addAll(_items);
    }
  }

  protected void replaceDirectReferences(
      /* not null */Object oldObject, /* not null */Object newObject) {
    replaceInList(_items, oldObject, newObject);
  }

  /** {@inheritDoc} */
  public void replaceResource(/*@null*/BusinessModelResource oldResource,
      /*@null*/BusinessModelResource newResource,
      /* modified */BusinessModel model) throws MetadataException
  {
    replaceResource(oldResource, newResource, model, true);
  }

  /** {@inheritDoc} */
  public void replaceResource(/*@null*/BusinessModelResource oldResource,
      /*@null*/BusinessModelResource newResource,
      /* modified */BusinessModel model, boolean recursive)
      throws MetadataException
  {
    // Items are replaced in place, so their order is kept. Listening moves to the replacement only
    // when both the old and new values are ModelItems.
    if (_items != null) {
      // Replace in the filter list
      for (int i = 0; i < _items.size(); i++) {
        Object value = _items.get(i);
        Object newValue = Utils.replaceResource(value, oldResource,
          newResource, model, recursive);
        boolean valueSame = IQModelImplUtilities.same(value, newValue);
        if (!valueSame) {
          _items.set(i, newValue);
          if ((value instanceof ModelItem) && (newValue instanceof ModelItem)) {
            moveListeningTo((ModelItem)value, (ModelItem)newValue);
          }
        }
      }
    }
  }

  /////////////////////////////////////////////////////////////////////
  // 
  // Overridden core methods
  //
  /////////////////////////////////////////////////////////////////////

  public Object clone() throws CloneNotSupportedException {
    // Nested FilterSetRuleItemsImpl entries are cloned recursively. FilterItems are shared between
    // the original and the clone.
    FilterSetRuleItemsImpl clone = (FilterSetRuleItemsImpl)super.clone();

    // Specially copy the items.
    List list = new ArrayList();
    for (Iterator iter = _items.iterator(); iter.hasNext();) {
      Object entry = iter.next();
      if (entry instanceof FilterSetRuleItemsImpl) {
        entry = ((FilterSetRuleItemsImpl)entry).clone();
      }
      list.add(entry);
    }
    clone._items = list;

    return clone;
  }

  /**
   * return true if the given object is equal to this one.
   */
  public boolean equals(Object o) {
    // Compares only the union flag and the items in order; _isPostFilters is ignored.
    if (o instanceof FilterSetRuleItemsImpl) {
      return _isUnion == ((FilterSetRuleItemsImpl)o)._isUnion
          && _items.equals(((FilterSetRuleItemsImpl)o)._items);

    } else {
      return false;
    }
  }

  public int hashCode() {
    // Adding 7 for unions keeps a union from hashing the same as an intersection with the same
    // items.
    return (_items == null ? 0 : _items.hashCode()) + (_isUnion ? 7 : 0)
        + getClass().hashCode();
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    // Braces mark a union and brackets an intersection. For example, a post-filter union of A and
    // B prints as {post:A,B}. A null item leaves an empty slot between its commas.
    buffer.append(_isUnion ? '{' : '[');
    if (_isPostFilters) {
      buffer.append("post:"); //$NON-NLS-1$
    }
    for (int i = 0; i < _items.size(); i++) {
      Object item = _items.get(i);
      String text;
      if (item != null) {
        if (item instanceof BusinessItem) {
          text = ((BusinessItem)item).getIntraModelID();
        } else {
          text = item.toString();
        }
        buffer.append(text);
      }
      if (i < _items.size() - 1) {
        buffer.append(",");
      }
    }
    buffer.append(_isUnion ? '}' : ']');
    return buffer.toString();
  }

  /////////////////////////////////////////////////////////////////////
  // 
  // Element name and XML writing methods
  //
  /////////////////////////////////////////////////////////////////////

  /**
   * Returns a flattened FilterSetRulItems container. Given that the
   * <code>rulestoFlatten<code> is a FSRI container that shows filter preference,
   * this method will flatten out the evaluation of filter rule evaluation. In
   * essence, the outermost container represents the final evaluation. If it is a
   * union list, then result will be collection of all nested FSRI containers.
   * If it is is an intersection (AND) list, then result will be collection of
   * Filter items that are an AND, having resovled all nested FSRI containers.
   * 
   * @param rulesToFlatten
   * @return flattened FilterSetRuleItems container
   */
  public static FilterSetRuleItems flattenFilterSetRuleItems(
      FilterSetRuleItems rulesToFlatten) {
    // Get immediate list
    boolean workingOnUnionList = rulesToFlatten.isUnionList();
    // rulesToFlatten must not be null. A nested list with the same union flag as this one can be
    // merged into it, because OR inside OR, and AND inside AND, mean the same once merged.
    // Example: AND[a, AND[b, c], OR[d]] becomes AND[a, b, c, OR[d]].
    List listOfFilterSetLists = rulesToFlatten.getList();

    boolean again = true;
    // we want to keep reducing nested calls where we can
    while (again) {
      // A pass replaces listOfFilterSetLists only if it merged at least one same-type nested list.
      // The loop stops after the first pass that merges nothing.
      again = false; // init - assume this flattening will not occur
      List optimizedList = new ArrayList();

      for (Iterator iter = listOfFilterSetLists.iterator(); iter.hasNext();) {
        // we iterate through the list of filtersets (size n) and optimize the
        // FSLs based on their union
        Object obj = iter.next();
        if (obj == null) {
          continue;
        }

        // we do something here if/only if element of outer loop is a FSRI
        if (obj instanceof FilterSetRuleItems) {
          FilterSetRuleItems fsl = (FilterSetRuleItems)obj;

          // as we check to see whether to just collect nested elements, we will
          // keep resetting this until we know there are no more flattening to
          // be done
          boolean nestedUnionList = fsl.isUnionList();

          if (workingOnUnionList == nestedUnionList) {
            // This means that this nested list can be immediately flattened out
            again = true; // we are potentially flattening again
            for (Iterator iter2 = fsl.getList().iterator(); iter2.hasNext();) {
              // the nested list.getList() returns a list of filter items
              Object item = iter2.next();

              if (item != null) {
                // Merged items and plain filter items are de-duplicated by equals(). Opposite-type
                // nested lists are flattened on their own and appended without a duplicate check.
                if (!optimizedList.contains(item))
                  optimizedList.add(item);
              }
            } // end the foriteration of nested list

          }
          // this means that this required nested fsl is required for later
          // evaluation
          else {
            // get whatever this filterset looks like flattened itself
            fsl = flattenFilterSetRuleItems(fsl);
            optimizedList.add(fsl);

          }
        } // end final check of obj instanceof FSRI
        else {
          // filter item - no need to flatten ...
          if (!optimizedList.contains(obj))
            optimizedList.add(obj);
        }
      } // end ITERATION of filterlist items

      // Now will flatten again if need be
      if (again)
        listOfFilterSetLists = optimizedList;
    } // end of while again flattening

    // The result is always a new container with _isPostFilters false, whatever the input's flag
    // was. Callers that need the flag must set it afterwards.
    FilterSetRuleItems filterSetList = new FilterSetRuleItemsImpl(
                                listOfFilterSetLists, workingOnUnionList);
    return filterSetList;
  }

  /**
   * Returns a FSRI container whose sub-lists are all either {@link FilterItem}s
   * or FSRI elements themselves. Returns null if the results FSRI container would
   * be empty (whether pre or post).Note that the results list will be flattened
   * (per <code>flattenFilterSetRuleItems</code>).
   * 
   * We remove all objects that identify to 'post' filters indicated by 'true'
   * from the incoming filter set. Thus we remove unusable data. In case the
   * filter set is nested, we return the ONLY flattened filter set that refers to
   * the instruction required --- otherwise a null container.
   * 
   * @param rulesToSubset
   * @param removePreFilters -
   *          if TRUE, then we REMOVE pre-filters flagged as false. Vice Versa.
   * @return a new FilterSetRuleItems container, marked as post filters when
   *         pre-filters were removed, or null if unusable
   */
  public static FilterSetRuleItems removePreOrPostFilters(
      FilterSetRuleItems rulesToSubset, /* if true, remove pre-filters */
      boolean removePreFilters) {

    // A null input gives null, which the recursion below relies on for dropped children.
    if (rulesToSubset == null) {
      return null;
    }

    // If this whole list is not pre-filters, we need find pre/post filters in
    // child lists.
    boolean isPreList = !rulesToSubset.isPostFilters();
    // Slightly optimized clone.

    // Here newList refers to the newly reset container (pre or post set)
    List newList = new ArrayList(rulesToSubset.getList());

    // Remove pre- or post-filters from every path.
    for (int index = newList.size() - 1; index >= 0; index--) {
      Object obj = newList.get(index);
      if (obj instanceof FilterSetRuleItems) {
        // We need to assess the filterset within this container
        FilterSetRuleItems fsl = (FilterSetRuleItems)obj;
        // we will reset the fsl
        FilterSetRuleItems newFsl = removePreOrPostFilters(fsl, removePreFilters);
        // Set the new recursive list reference
        newList.remove(index);
        // A nested container left with nothing in it is dropped rather than kept empty.
        if (newFsl != null) {
          // Use new reference in list.
          newList.add(index, newFsl);
        }

      } else if (obj != null) {
        // This is a filter item
        if (isPreList == removePreFilters) { // isPreList and removePreFilter
          // are both true or both false
          newList.remove(index);
        }
      } else {
        // Remove nulls.
        newList.remove(index);
      }
    }

    // Is our new list still useful?
    FilterSetRuleItems filterSetList = null;
    // An empty result gives null, not an empty container.
    if (!newList.isEmpty()) {
      filterSetList = new FilterSetRuleItemsImpl(newList,
          rulesToSubset.isUnionList());

      // Clean up the FSRI element - ensuring a final flattened container
      filterSetList = flattenFilterSetRuleItems(filterSetList);

      // If we removed pre-filters, mark this list as only post filters
      // (otherwise, just leave it as it is)
      if (removePreFilters) {
        // Flattening cleared the post flag, so a result with post-filters removed stays a pre
        // list.
        filterSetList.setPostFilters(true);
      }
    }
    return filterSetList;
  }

  /** {@inheritDoc} */
  protected void writeDefinition(/* not null */Element thisElement,
      /* definedIn */WritingContext writingContext) throws MetadataException {
    super.writeDefinition(thisElement, writingContext);

    IQModelImplUtilities.setBooleanAttr(thisElement, "isUnionList", //$NON-NLS-1$
        _isUnion, false);

    // The attribute is written only for post lists. Writing it raises the document's model version
    // to VERSION_93a; lists without post filters do not change the version.
    if (_isPostFilters) {
      IQModelImplUtilities.setBooleanAttr(thisElement, "postFilters", //$NON-NLS-1$
          _isPostFilters, false);
      writingContext.adjustModelVersion(ModelVersion.VERSION_93a);
    }
    writeRelatedObjects(_items, thisElement, writingContext, "Items"); //$NON-NLS-1$
  }

  /** {@inheritDoc} */
  public void consumeAttributes(
      /* attrsProvider */AttributesProvider attrsProvider) throws SAXException {
    super.consumeAttributes(attrsProvider);
    // A missing attribute reads as false.
    _isUnion = attrsProvider.consumeBooleanAttr("isUnionList", false); //$NON-NLS-1$
    _isPostFilters = attrsProvider.consumeBooleanAttr("postFilters", false); //$NON-NLS-1$
  }

  /** {@inheritDoc} */
  public void consumeRelatedObjects(
      /* riHolder */RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);
    _items = riHolder.consumeObjects("Items", Object.class); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  protected void readDefinitionV1(Element thisElement,
      ReadingContext readingContext) throws MetadataException {
    // V1 definitions carry no postFilters attribute, so _isPostFilters keeps its default of false.
    // Items are limited to FilterItem and FilterSetRuleItems.
    _isUnion = IQModelImplUtilities.getBooleanAttr(thisElement, "isUnionList", //$NON-NLS-1$
        false);
    _items = v1_readItemListUnderSubelement(thisElement, readingContext,
        "Items", //$NON-NLS-1$
        new Class[] {FilterItem.class, FilterSetRuleItems.class});
  }

  protected String getDefinitionElementName() {
    return "FilterSetRuleItems"; //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ralnoro.iquery.metadata.business.FilterSetRuleItems#isPostFilters()
   */
  public boolean isPostFilters() {
    return _isPostFilters;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ralnoro.iquery.metadata.business.FilterSetRuleItems#setPostFilters(boolean)
   */
  public void setPostFilters(boolean isPostFilters) {
    this._isPostFilters = isPostFilters;

  }

} // end of FilterSetRuleItemsImpl
