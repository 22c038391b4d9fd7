package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether totals are computed from the visible values or taken from the cube.
 */
public class BusinessQueryTotalModeType extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<BusinessQueryTotalModeType> _allDefined = new CopyOnWriteArrayList<BusinessQueryTotalModeType>();

    public static final BusinessQueryTotalModeType VISUAL_VALUES = new BusinessQueryTotalModeType("BusinessQueryTotalModeType.VISUAL_VALUES.txt", "VISUAL_VALUES");
    public static final BusinessQueryTotalModeType CUBE_VALUES = new BusinessQueryTotalModeType("BusinessQueryTotalModeType.CUBE_VALUES.txt", "CUBE_VALUES");

    private BusinessQueryTotalModeType(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<BusinessQueryTotalModeType> enumerateSiblings()
    {
        return new AEOEnumerator<BusinessQueryTotalModeType>(_allDefined);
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
    public static BusinessQueryTotalModeType fromPersistentForm(String persistentForm)
    {
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static BusinessQueryTotalModeType fromPersistentFormV2(String attrName, String persistentForm)
    {
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static BusinessQueryTotalModeType consumeValue(AttributesProvider attrsProvider, String attrName, BusinessQueryTotalModeType defaultValue)
    {
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }
}
