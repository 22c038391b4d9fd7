/*
 * Defines the boolean switches a business query can carry as a closed set of singleton
 * AbstractEnumerationObject instances, each identified by its persistent form.
 * BusinessQuery.getQueryProperty and setQueryProperty take these values as keys. The private list
 * _allDefined collects the instances through registerInstance. That list is what enumerateSiblings
 * and the static lookups pass to the inherited helpers that resolve a persistent form or attribute
 * into a value.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The boolean properties of a business query.
 */
public class BusinessQueryProperty extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<BusinessQueryProperty> _allDefined = new CopyOnWriteArrayList<BusinessQueryProperty>();

    /**
     * Each constant pairs a resource key, formed as class name, constant name and ".txt", with a
     * persistent form equal to the constant name. For example, RETURN_DISTINCT_VALUES is stored
     * and looked up as "RETURN_DISTINCT_VALUES".
     */
    public static final BusinessQueryProperty RETURN_DISTINCT_VALUES = new BusinessQueryProperty("BusinessQueryProperty.RETURN_DISTINCT_VALUES.txt", "RETURN_DISTINCT_VALUES");
    public static final BusinessQueryProperty EXCLUDE_EMPTY_DATA = new BusinessQueryProperty("BusinessQueryProperty.EXCLUDE_EMPTY_DATA.txt", "EXCLUDE_EMPTY_DATA");
    public static final BusinessQueryProperty RETURN_UNFORMATTED_DATA = new BusinessQueryProperty("BusinessQueryProperty.RETURN_UNFORMATTED_DATA.txt", "RETURN_UNFORMATTED_DATA");
    /**
     * The first six persistent forms match the parts after "PROPERTY_" in BusinessQueryActionType,
     * but the values are separate objects held in separate lists.
     */
    public static final BusinessQueryProperty INLINE_SETOPERATIONDATASELECTION = new BusinessQueryProperty("BusinessQueryProperty.INLINE_SETOPERATIONDATASELECTION.txt", "INLINE_SETOPERATIONDATASELECTION");
    public static final BusinessQueryProperty EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS = new BusinessQueryProperty("BusinessQueryProperty.EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS.txt", "EFFECTIVE_RESULT_ITEMS_IGNORE_PARENT_ITEMS");
    public static final BusinessQueryProperty JOIN_PATH_OPTIMIZATIONS_DISABLED = new BusinessQueryProperty("BusinessQueryProperty.JOIN_PATH_OPTIMIZATIONS_DISABLED.txt", "JOIN_PATH_OPTIMIZATIONS_DISABLED");
    /**
     * From here on, the properties have no counterpart among the PROPERTY_ actions of
     * BusinessQueryActionType.
     */
    public static final BusinessQueryProperty TEMP_IS_VIEW = new BusinessQueryProperty("BusinessQueryProperty.TEMP_IS_VIEW.txt", "TEMP_IS_VIEW");
    public static final BusinessQueryProperty PERSIST_GROUPINGS = new BusinessQueryProperty("BusinessQueryProperty.PERSIST_GROUPINGS.txt", "PERSIST_GROUPINGS");
    public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_SORT_PRECEDENCE = new BusinessQueryProperty("BusinessQueryProperty.BUSINESS_QUERY_OLAP_SORT_PRECEDENCE.txt", "BUSINESS_QUERY_OLAP_SORT_PRECEDENCE");
    public static final BusinessQueryProperty BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED = new BusinessQueryProperty("BusinessQueryProperty.BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED.txt", "BUSINESS_QUERY_PARENT_VALUES_TOTAL_VALUES_IGNORED");
    public static final BusinessQueryProperty OLAP_SELECTED_PARENTS_ONLY = new BusinessQueryProperty("BusinessQueryProperty.OLAP_SELECTED_PARENTS_ONLY.txt", "OLAP_SELECTED_PARENTS_ONLY");
    public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_MEASURE_GROUPING = new BusinessQueryProperty("BusinessQueryProperty.BUSINESS_QUERY_OLAP_MEASURE_GROUPING.txt", "BUSINESS_QUERY_OLAP_MEASURE_GROUPING");
    public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES = new BusinessQueryProperty("BusinessQueryProperty.BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES.txt", "BUSINESS_QUERY_OLAP_DRILLUP_IGNORED_WHEN_GETTING_BYGROUP_VALUES");
    public static final BusinessQueryProperty BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS = new BusinessQueryProperty("BusinessQueryProperty.BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS.txt", "BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS");
    /**
     * Adding a property means adding one line of this shape. Constructing it registers it, so the
     * lookups and enumerateSiblings include it.
     */
    public static final BusinessQueryProperty LIBRARY_ACCESS_READONLY = new BusinessQueryProperty("BusinessQueryProperty.LIBRARY_ACCESS_READONLY.txt", "LIBRARY_ACCESS_READONLY");

    /**
     * Private, so the set of properties is fixed to the constants above.
     */
    private BusinessQueryProperty(String visualKey, String persistentForm)
    {
        // Both of the superclass's form parameters receive the same text, the constant's name.
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<BusinessQueryProperty> enumerateSiblings()
    {
        // Built over this class's own list, so enumerating the siblings of any property yields
        // property values only.
        return new AEOEnumerator<BusinessQueryProperty>(_allDefined);
    }

    @Override
    protected void registerInstance()
    {
        // Adds the value without any duplicate check. Each constant is built once during class
        // initialisation, so each appears once.
        _allDefined.add(this);
    }

    /**
     * @param persistentForm the V1 persistent form
     * @return the value, or <code>null</code> if none has that form
     */
    public static BusinessQueryProperty fromPersistentForm(String persistentForm)
    {
        // Resolves a form only among the properties declared here. For example, "TEMP_IS_VIEW"
        // gives TEMP_IS_VIEW.
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static BusinessQueryProperty fromPersistentFormV2(String attrName, String persistentForm)
    {
        // The attribute name serves only for the message about an unknown form. Matching is
        // limited to this class's list.
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static BusinessQueryProperty consumeValue(AttributesProvider attrsProvider, String attrName, BusinessQueryProperty defaultValue)
    {
        // Passes the provider, the attribute name and the default on unchanged, adding only this
        // class's list of allowed values.
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }
}
