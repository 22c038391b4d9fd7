package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where totals are placed in a result.
 */
public class BusinessQueryTotalLocationType extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<BusinessQueryTotalLocationType> _allDefined = new CopyOnWriteArrayList<BusinessQueryTotalLocationType>();

    public static final BusinessQueryTotalLocationType TOTAL_ROW_BOTTOM_COLUMN_RIGHT = new BusinessQueryTotalLocationType("BusinessQueryTotalLocationType.TOTAL_ROW_BOTTOM_COLUMN_RIGHT.txt", "TOTAL_ROW_BOTTOM_COLUMN_RIGHT");
    public static final BusinessQueryTotalLocationType TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT = new BusinessQueryTotalLocationType("BusinessQueryTotalLocationType.TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT.txt", "TOTAL_TOTAL_ROW_TOP_COLUMN_LEFT");
    public static final BusinessQueryTotalLocationType TOTAL_PARENT_PLACEHOLDER = new BusinessQueryTotalLocationType("BusinessQueryTotalLocationType.TOTAL_PARENT_PLACEHOLDER.txt", "TOTAL_PARENT_PLACEHOLDER");

    private BusinessQueryTotalLocationType(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<BusinessQueryTotalLocationType> enumerateSiblings()
    {
        return new AEOEnumerator<BusinessQueryTotalLocationType>(_allDefined);
    }

    @Override
    protected void registerInstance()
    {
        _allDefined.add(this);
    }

    /**
     * @param persistentForm the V1 persistent form
     * @return the value, or <code>null</code> if none has that form
     */
    public static BusinessQueryTotalLocationType fromPersistentForm(String persistentForm)
    {
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static BusinessQueryTotalLocationType fromPersistentFormV2(String attrName, String persistentForm)
    {
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static BusinessQueryTotalLocationType consumeValue(AttributesProvider attrsProvider, String attrName, BusinessQueryTotalLocationType defaultValue)
    {
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }
}
