package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The type of a join.
 */
public class JoinType extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<JoinType> _allDefined = new CopyOnWriteArrayList<JoinType>();

    public static final JoinType NONE = new JoinType("JoinType.NONE.txt", "NONE");
    public static final JoinType INNER = new JoinType("JoinType.INNER.txt", "INNER");
    public static final JoinType LEFT = new JoinType("JoinType.LEFT.txt", "LEFT");
    public static final JoinType RIGHT = new JoinType("JoinType.RIGHT.txt", "RIGHT");
    public static final JoinType FULL = new JoinType("JoinType.FULL.txt", "FULL");
    public static final JoinType CROSS = new JoinType("JoinType.CROSS.txt", "CROSS");

    private JoinType(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<JoinType> enumerateSiblings()
    {
        return new AEOEnumerator<JoinType>(_allDefined);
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
    public static JoinType fromPersistentForm(String persistentForm)
    {
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static JoinType fromPersistentFormV2(String attrName, String persistentForm)
    {
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static JoinType consumeValue(AttributesProvider attrsProvider, String attrName, JoinType defaultValue)
    {
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }
}
