package com.ralnoro.iquery.metadata.resourceutil.memberRepair;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where an orphaned member string was found, which tells how it is repaired: in a filter step of
 * a data item (child filter), in a filter of the map (parent filter), in the expression of a
 * customized data item, or in a sort.
 */
public class FilterType extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<FilterType> _allDefined = new CopyOnWriteArrayList<FilterType>();

    public static final FilterType CHILD_FILTER = new FilterType("FilterType.CHILD_FILTER.txt", "CHILD_FILTER");
    public static final FilterType PARENT_FILTER = new FilterType("FilterType.PARENT_FILTER.txt", "PARENT_FILTER");
    public static final FilterType CUSTOMIZED_ITEM = new FilterType("FilterType.CUSTOMIZED_ITEM.txt", "CUSTOMIZED_ITEM");
    public static final FilterType SORT_ITEM = new FilterType("FilterType.SORT_ITEM.txt", "SORT_ITEM");

    private FilterType(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<FilterType> enumerateSiblings()
    {
        return new AEOEnumerator<FilterType>(_allDefined);
    }

    @Override
    protected void registerInstance()
    {
        _allDefined.add(this);
    }
}
