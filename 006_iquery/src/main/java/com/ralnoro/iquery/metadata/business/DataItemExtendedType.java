package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The extended type of a data item.
 */
public class DataItemExtendedType extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<DataItemExtendedType> _allDefined = new CopyOnWriteArrayList<DataItemExtendedType>();

    public static final DataItemExtendedType NONE = new DataItemExtendedType("DataItemExtendedType.NONE.txt", "NONE");

    private DataItemExtendedType(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<DataItemExtendedType> enumerateSiblings()
    {
        return new AEOEnumerator<DataItemExtendedType>(_allDefined);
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
    public static DataItemExtendedType fromPersistentForm(String persistentForm)
    {
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static DataItemExtendedType fromPersistentFormV2(String attrName, String persistentForm)
    {
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static DataItemExtendedType consumeValue(AttributesProvider attrsProvider, String attrName, DataItemExtendedType defaultValue)
    {
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }
}
