package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kind of totals.
 */
public class TotalingType extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<TotalingType> _allDefined = new CopyOnWriteArrayList<TotalingType>();

    public static final TotalingType TOTAL_NONE = new TotalingType("TotalingType.TOTAL_NONE.txt", "TOTAL_NONE");
    public static final TotalingType SUBTOTAL = new TotalingType("TotalingType.SUBTOTAL.txt", "SUBTOTAL");
    public static final TotalingType AXISTOTAL = new TotalingType("TotalingType.AXISTOTAL.txt", "AXISTOTAL");
    public static final TotalingType ALLTOTAL = new TotalingType("TotalingType.ALLTOTAL.txt", "ALLTOTAL");

    private TotalingType(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<TotalingType> enumerateSiblings()
    {
        return new AEOEnumerator<TotalingType>(_allDefined);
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
    public static TotalingType fromPersistentForm(String persistentForm)
    {
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static TotalingType fromPersistentFormV2(String attrName, String persistentForm)
    {
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static TotalingType consumeValue(AttributesProvider attrsProvider, String attrName, TotalingType defaultValue)
    {
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }

    /**
     * @return the string form of this type of total, the one {@link #fromValue(String)} reads
     */
    public String getTotalType()
    {
        return getPersistentForm();
    }

    /**
     * @param totalType the string form of a type of total, such as {@link BusinessQuery#SUBTOTAL}
     * @return the type of total, or <code>null</code> for <code>null</code> or an unknown form
     */
    public static TotalingType fromValue(String totalType)
    {
        return fromPersistentForm(totalType);
    }
}
