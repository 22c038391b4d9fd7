/*
 * Defines the fixed set of actions a data item may carry as enumeration constants: usages, sort
 * directions and criteria, sort and group formatting choices, step kinds and other actions. Each
 * value is built once during class initialization, and the private _allDefined list holds the
 * registered values that the static lookups and enumerateSiblings read. Four unmodifiable lists
 * group some of the constants for callers that offer one family of choices. The static helpers
 * delegate to the superclass, passing this type's list as the set of candidates.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The actions allowed on a data item.
 */
public class DataItemActionType extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<DataItemActionType> _allDefined = new CopyOnWriteArrayList<DataItemActionType>();

    /**
     * The three usages, which ALL_USAGE_ACTIONS lists in this order. Each constant's persistent
     * form equals its field name, so a stored "USAGE_CATEGORY" names USAGE_CATEGORY; changing a
     * form string changes what the lookups accept.
     */
    public static final DataItemActionType USAGE_DETAIL = new DataItemActionType("DataItemActionType.USAGE_DETAIL.txt", "USAGE_DETAIL");
    public static final DataItemActionType USAGE_AGGREGATE = new DataItemActionType("DataItemActionType.USAGE_AGGREGATE.txt", "USAGE_AGGREGATE");
    public static final DataItemActionType USAGE_CATEGORY = new DataItemActionType("DataItemActionType.USAGE_CATEGORY.txt", "USAGE_CATEGORY");
    /**
     * SORT_NONE through SORT_HIERARCHICAL_DESCENDING are exactly the five entries of
     * ALL_SORT_TYPE_ACTIONS.
     */
    public static final DataItemActionType SORT_NONE = new DataItemActionType("DataItemActionType.SORT_NONE.txt", "SORT_NONE");
    public static final DataItemActionType SORT_ASCENDING = new DataItemActionType("DataItemActionType.SORT_ASCENDING.txt", "SORT_ASCENDING");
    public static final DataItemActionType SORT_DESCENDING = new DataItemActionType("DataItemActionType.SORT_DESCENDING.txt", "SORT_DESCENDING");
    public static final DataItemActionType SORT_HIERARCHICAL_ASCENDING = new DataItemActionType("DataItemActionType.SORT_HIERARCHICAL_ASCENDING.txt", "SORT_HIERARCHICAL_ASCENDING");
    public static final DataItemActionType SORT_HIERARCHICAL_DESCENDING = new DataItemActionType("DataItemActionType.SORT_HIERARCHICAL_DESCENDING.txt", "SORT_HIERARCHICAL_DESCENDING");
    /**
     * Declared among the sort values but part of none of the four grouping lists.
     */
    public static final DataItemActionType SORT_CRITERIA = new DataItemActionType("DataItemActionType.SORT_CRITERIA.txt", "SORT_CRITERIA");
    /**
     * These three make up ALL_SORT_FORMATTING_ACTIONS, with the default behavior first.
     */
    public static final DataItemActionType SORT_FORMATTING_BY_DEFAULT_BEHAVIOR = new DataItemActionType("DataItemActionType.SORT_FORMATTING_BY_DEFAULT_BEHAVIOR.txt", "SORT_FORMATTING_BY_DEFAULT_BEHAVIOR");
    public static final DataItemActionType SORT_FORMATTING_BY_FORMATTED_VALUES = new DataItemActionType("DataItemActionType.SORT_FORMATTING_BY_FORMATTED_VALUES.txt", "SORT_FORMATTING_BY_FORMATTED_VALUES");
    public static final DataItemActionType SORT_FORMATTING_BY_UNFORMATTED_VALUES = new DataItemActionType("DataItemActionType.SORT_FORMATTING_BY_UNFORMATTED_VALUES.txt", "SORT_FORMATTING_BY_UNFORMATTED_VALUES");
    /**
     * These three make up ALL_GROUP_FORMATTING_ACTIONS; they are distinct objects from the
     * sort-formatting values of parallel name, so a group-formatting value never equals a
     * sort-formatting one.
     */
    public static final DataItemActionType GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR = new DataItemActionType("DataItemActionType.GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR.txt", "GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR");
    public static final DataItemActionType GROUP_FORMATTING_BY_FORMATTED_VALUES = new DataItemActionType("DataItemActionType.GROUP_FORMATTING_BY_FORMATTED_VALUES.txt", "GROUP_FORMATTING_BY_FORMATTED_VALUES");
    public static final DataItemActionType GROUP_FORMATTING_BY_UNFORMATTED_VALUES = new DataItemActionType("DataItemActionType.GROUP_FORMATTING_BY_UNFORMATTED_VALUES.txt", "GROUP_FORMATTING_BY_UNFORMATTED_VALUES");
    /**
     * The step values, like the OTHER_ values below, belong to no grouping list; code reaches them
     * by field, by persistent form or through enumerateSiblings.
     */
    public static final DataItemActionType STEP_RANK = new DataItemActionType("DataItemActionType.STEP_RANK.txt", "STEP_RANK");
    public static final DataItemActionType STEP_MEMBER_FILTER = new DataItemActionType("DataItemActionType.STEP_MEMBER_FILTER.txt", "STEP_MEMBER_FILTER");
    public static final DataItemActionType STEP_MEMBER_PROPERTY_FILTER = new DataItemActionType("DataItemActionType.STEP_MEMBER_PROPERTY_FILTER.txt", "STEP_MEMBER_PROPERTY_FILTER");
    public static final DataItemActionType STEP_DATE_FILTER = new DataItemActionType("DataItemActionType.STEP_DATE_FILTER.txt", "STEP_DATE_FILTER");
    public static final DataItemActionType STEP_DATABASED_FILTER = new DataItemActionType("DataItemActionType.STEP_DATABASED_FILTER.txt", "STEP_DATABASED_FILTER");
    public static final DataItemActionType STEP_NAVIGATE = new DataItemActionType("DataItemActionType.STEP_NAVIGATE.txt", "STEP_NAVIGATE");
    public static final DataItemActionType OTHER_FORMAT = new DataItemActionType("DataItemActionType.OTHER_FORMAT.txt", "OTHER_FORMAT");
    public static final DataItemActionType OTHER_LOOKUP = new DataItemActionType("DataItemActionType.OTHER_LOOKUP.txt", "OTHER_LOOKUP");
    public static final DataItemActionType OTHER_CALCULATED_MEMBER = new DataItemActionType("DataItemActionType.OTHER_CALCULATED_MEMBER.txt", "OTHER_CALCULATED_MEMBER");
    public static final DataItemActionType OTHER_ALL_ROWS_INCLUDED = new DataItemActionType("DataItemActionType.OTHER_ALL_ROWS_INCLUDED.txt", "OTHER_ALL_ROWS_INCLUDED");

    /** The usages. */
    public static final List<DataItemActionType> ALL_USAGE_ACTIONS = Collections.unmodifiableList(
            Arrays.asList(USAGE_DETAIL, USAGE_AGGREGATE, USAGE_CATEGORY));

    /** The sort directions, none included. */
    public static final List<DataItemActionType> ALL_SORT_TYPE_ACTIONS = Collections.unmodifiableList(
            Arrays.asList(SORT_NONE, SORT_ASCENDING, SORT_DESCENDING, SORT_HIERARCHICAL_ASCENDING,
                    SORT_HIERARCHICAL_DESCENDING));

    /** How values are grouped: by formatted or unformatted values, or the default. */
    public static final List<DataItemActionType> ALL_GROUP_FORMATTING_ACTIONS = Collections.unmodifiableList(
            Arrays.asList(GROUP_FORMATTING_BY_DEFAULT_BEHAVIOR, GROUP_FORMATTING_BY_FORMATTED_VALUES,
                    GROUP_FORMATTING_BY_UNFORMATTED_VALUES));

    /** How values are sorted: by formatted or unformatted values, or the default. */
    public static final List<DataItemActionType> ALL_SORT_FORMATTING_ACTIONS = Collections.unmodifiableList(
            Arrays.asList(SORT_FORMATTING_BY_DEFAULT_BEHAVIOR, SORT_FORMATTING_BY_FORMATTED_VALUES,
                    SORT_FORMATTING_BY_UNFORMATTED_VALUES));

    /**
     * Private, so no code outside this class can create further values; the persistent form fills
     * both the second and third superclass argument, making the two identical for every value.
     */
    private DataItemActionType(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<DataItemActionType> enumerateSiblings()
    {
        // Builds a new enumerator on each call over this type's own list, so two callers never
        // share a position and the siblings never include values of other enumeration types.
        return new AEOEnumerator<DataItemActionType>(_allDefined);
    }

    @Override
    protected void registerInstance()
    {
        // CopyOnWriteArrayList copies its backing array on each add; in return, reads and
        // iteration need no locking.
        _allDefined.add(this);
    }

    /**
     * @param persistentForm the V1 persistent form
     * @return the value, or <code>null</code> if none has that form
     */
    public static DataItemActionType fromPersistentForm(String persistentForm)
    {
        // Passes this type's list as the candidates: "SORT_DESCENDING" yields SORT_DESCENDING,
        // while "CUBE_VALUES", the form of a BusinessQueryTotalModeType, is no form here and gives
        // null.
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static DataItemActionType fromPersistentFormV2(String attrName, String persistentForm)
    {
        // Shares the candidate list with fromPersistentForm, so a constant added to this class is
        // found by both formats at once.
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static DataItemActionType consumeValue(AttributesProvider attrsProvider, String attrName, DataItemActionType defaultValue)
    {
        // Example: for an element without the named attribute, passing SORT_NONE as defaultValue
        // returns SORT_NONE.
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }
}
