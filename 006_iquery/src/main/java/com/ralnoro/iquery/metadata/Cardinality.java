package com.ralnoro.iquery.metadata;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cardinality of a relationship, such as a join, between two sets of rows.
 */
public class Cardinality extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<Cardinality> _allDefined = new CopyOnWriteArrayList<Cardinality>();

    public static final Cardinality UNKNOWN = new Cardinality("Cardinality.UNKNOWN.txt", "UNKNOWN");
    public static final Cardinality ONE_TO_ONE = new Cardinality("Cardinality.ONE_TO_ONE.txt", "ONE_TO_ONE");
    public static final Cardinality ONE_TO_MANY = new Cardinality("Cardinality.ONE_TO_MANY.txt", "ONE_TO_MANY");
    public static final Cardinality MANY_TO_ONE = new Cardinality("Cardinality.MANY_TO_ONE.txt", "MANY_TO_ONE");
    public static final Cardinality MANY_TO_MANY = new Cardinality("Cardinality.MANY_TO_MANY.txt", "MANY_TO_MANY");

    private Cardinality(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<Cardinality> enumerateSiblings()
    {
        return new AEOEnumerator<Cardinality>(_allDefined);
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
    public static Cardinality fromPersistentForm(String persistentForm)
    {
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static Cardinality fromPersistentFormV2(String attrName, String persistentForm)
    {
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static Cardinality consumeValue(AttributesProvider attrsProvider, String attrName, Cardinality defaultValue)
    {
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }
}
