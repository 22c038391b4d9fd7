/*
 * Defines a closed set of query actions as singleton instances of AbstractEnumerationObject rather
 * than as a Java enum. Each constant passes a resource key and its persistent form to the
 * superclass. registerInstance appends an instance to the private list _allDefined.
 * enumerateSiblings and the three static lookups hand that list to the inherited helpers, so all
 * of them see exactly the constants declared here.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The actions a business query allows.
 */
public class BusinessQueryActionType extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<BusinessQueryActionType> _allDefined = new CopyOnWriteArrayList<BusinessQueryActionType>();

    /**
     * The first argument is a resource key built from the class name, the constant name and
     * ".txt". The second is the persistent form, which always equals the constant's name. Changing
     * that text changes what the static lookups below match against.
     */
    public static final BusinessQueryActionType SORT_NONE = new BusinessQueryActionType("BusinessQueryActionType.SORT_NONE.txt", "SORT_NONE");
    public static final BusinessQueryActionType SORT_ASCENDING = new BusinessQueryActionType("BusinessQueryActionType.SORT_ASCENDING.txt", "SORT_ASCENDING");
    public static final BusinessQueryActionType SORT_DESCENDING = new BusinessQueryActionType("BusinessQueryActionType.SORT_DESCENDING.txt", "SORT_DESCENDING");
    public static final BusinessQueryActionType SORT_HIERARCHICAL_ASCENDING = new BusinessQueryActionType("BusinessQueryActionType.SORT_HIERARCHICAL_ASCENDING.txt", "SORT_HIERARCHICAL_ASCENDING");
    public static final BusinessQueryActionType SORT_HIERARCHICAL_DESCENDING = new BusinessQueryActionType("BusinessQueryActionType.SORT_HIERARCHICAL_DESCENDING.txt", "SORT_HIERARCHICAL_DESCENDING");
    public static final BusinessQueryActionType SORT_CRITERIA = new BusinessQueryActionType("BusinessQueryActionType.SORT_CRITERIA.txt", "SORT_CRITERIA");
    /**
     * A new action is added by adding one line of this shape. Its construction puts it in
     * _allDefined, so the lookups and enumerateSiblings pick it up without other changes.
     */
    public static final BusinessQueryActionType SORT_ORDER_PRECEDENCE = new BusinessQueryActionType("BusinessQueryActionType.SORT_ORDER_PRECEDENCE.txt", "SORT_ORDER_PRECEDENCE");
    public static final BusinessQueryActionType FILTER_ITEM = new BusinessQueryActionType("BusinessQueryActionType.FILTER_ITEM.txt", "FILTER_ITEM");
    public static final BusinessQueryActionType RESULT_ITEM = new BusinessQueryActionType("BusinessQueryActionType.RESULT_ITEM.txt", "RESULT_ITEM");
    public static final BusinessQueryActionType TOTAL = new BusinessQueryActionType("BusinessQueryActionType.TOTAL.txt", "TOTAL");
    public static final BusinessQueryActionType FORMAT_EMPTY = new BusinessQueryActionType("BusinessQueryActionType.FORMAT_EMPTY.txt", "FORMAT_EMPTY");
    public static final BusinessQueryActionType STEP_EXCLUDE = new BusinessQueryActionType("BusinessQueryActionType.STEP_EXCLUDE.txt", "STEP_EXCLUDE");
    public static final BusinessQueryActionType EXPLICIT_JOIN_PATH = new BusinessQueryActionType("BusinessQueryActionType.EXPLICIT_JOIN_PATH.txt", "EXPLICIT_JOIN_PATH");
    /**
     * The PROPERTY_ values share the part after their prefix with constants of
     * BusinessQueryProperty, for example RETURN_DISTINCT_VALUES. The two classes keep separate
     * lists, so a lookup here never returns a property value, and the reverse holds too.
     */
    public static final BusinessQueryActionType PROPERTY_RETURN_DISTINCT_VALUES = new BusinessQueryActionType("BusinessQueryActionType.PROPERTY_RETURN_DISTINCT_VALUES.txt", "PROPERTY_RETURN_DISTINCT_VALUES");
    public static final BusinessQueryActionType PROPERTY_EXCLUDE_EMPTY_DATA = new BusinessQueryActionType("BusinessQueryActionType.PROPERTY_EXCLUDE_EMPTY_DATA.txt", "PROPERTY_EXCLUDE_EMPTY_DATA");
    public static final BusinessQueryActionType PROPERTY_RETURN_UNFORMATTED_DATA = new BusinessQueryActionType("BusinessQueryActionType.PROPERTY_RETURN_UNFORMATTED_DATA.txt", "PROPERTY_RETURN_UNFORMATTED_DATA");
    public static final BusinessQueryActionType PROPERTY_INLINE_SETOPERATIONDATASELECTION = new BusinessQueryActionType("BusinessQueryActionType.PROPERTY_INLINE_SETOPERATIONDATASELECTION.txt", "PROPERTY_INLINE_SETOPERATIONDATASELECTION");
    public static final BusinessQueryActionType PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS = new BusinessQueryActionType("BusinessQueryActionType.PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS.txt", "PROPERTY_EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS");
    public static final BusinessQueryActionType PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED = new BusinessQueryActionType("BusinessQueryActionType.PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED.txt", "PROPERTY_JOIN_PATH_OPTIMIZATIONS_DISABLED");

    /**
     * Private, so no code outside this class can create values, and the constants above are the
     * only instances in the set.
     */
    private BusinessQueryActionType(String visualKey, String persistentForm)
    {
        // The persistent form fills both of the superclass's last two parameters. For SORT_NONE,
        // both are therefore "SORT_NONE".
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<BusinessQueryActionType> enumerateSiblings()
    {
        // The enumerator is built over this class's own list, so the siblings are
        // BusinessQueryActionType values only and never values of the other enumeration classes.
        return new AEOEnumerator<BusinessQueryActionType>(_allDefined);
    }

    @Override
    protected void registerInstance()
    {
        // Appends without any check for duplicates. The list holds each value once only because
        // each constant is constructed a single time, during static initialisation.
        _allDefined.add(this);
    }

    /**
     * @param persistentForm the V1 persistent form
     * @return the value, or <code>null</code> if none has that form
     */
    public static BusinessQueryActionType fromPersistentForm(String persistentForm)
    {
        // Delegates to the inherited helper with this class's list, so only forms declared here
        // can match. For example, "TOTAL" gives TOTAL.
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static BusinessQueryActionType fromPersistentFormV2(String attrName, String persistentForm)
    {
        // The attribute name is passed on only to build the message for an unknown value. The
        // matching itself runs against this class's list.
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static BusinessQueryActionType consumeValue(AttributesProvider attrsProvider, String attrName, BusinessQueryActionType defaultValue)
    {
        // The provider and the default are handed on unchanged. The list restricts which values
        // the attribute may name.
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }
}
