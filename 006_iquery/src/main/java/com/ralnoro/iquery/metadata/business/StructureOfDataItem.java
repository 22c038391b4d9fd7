package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The structure a data item stands on.
 */
public class StructureOfDataItem extends AbstractEnumerationObject
{
    /** Every value, in the order of declaration; declared first because the constructors fill it. */
    private static final List<StructureOfDataItem> _allDefined = new CopyOnWriteArrayList<StructureOfDataItem>();

    public static final StructureOfDataItem STRUCTURE_COLUMN = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_COLUMN.txt", "STRUCTURE_COLUMN");
    public static final StructureOfDataItem STRUCTURE_MEASURE = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_MEASURE.txt", "STRUCTURE_MEASURE");
    public static final StructureOfDataItem STRUCTURE_DIMENSION = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_DIMENSION.txt", "STRUCTURE_DIMENSION");
    public static final StructureOfDataItem STRUCTURE_HIERARCHY = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_HIERARCHY.txt", "STRUCTURE_HIERARCHY");
    public static final StructureOfDataItem STRUCTURE_LEVEL = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_LEVEL.txt", "STRUCTURE_LEVEL");
    public static final StructureOfDataItem STRUCTURE_NAMED_SET = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_NAMED_SET.txt", "STRUCTURE_NAMED_SET");
    public static final StructureOfDataItem STRUCTURE_CALCULATED_MEMBER = new StructureOfDataItem("StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER.txt", "STRUCTURE_CALCULATED_MEMBER");

    private StructureOfDataItem(String visualKey, String persistentForm)
    {
        super(visualKey, persistentForm, persistentForm);
    }

    @Override
    public Enumeration<StructureOfDataItem> enumerateSiblings()
    {
        return new AEOEnumerator<StructureOfDataItem>(_allDefined);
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
    public static StructureOfDataItem fromPersistentForm(String persistentForm)
    {
        return fromPersistentForm(persistentForm, _allDefined);
    }

    /**
     * @param attrName the attribute name, for the message of an unknown value
     * @param persistentForm the V2 persistent form
     * @return the value, or <code>null</code> for a <code>null</code> form
     */
    public static StructureOfDataItem fromPersistentFormV2(String attrName, String persistentForm)
    {
        return fromPersistentFormV2(attrName, persistentForm, _allDefined);
    }

    /**
     * Consumes the named attribute from the provider.
     * @return the value, <code>defaultValue</code> if the attribute is absent
     */
    public static StructureOfDataItem consumeValue(AttributesProvider attrsProvider, String attrName, StructureOfDataItem defaultValue)
    {
        return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
    }

    /**
     * @return whether the item stands on an OLAP structure, that is on anything but a column
     */
    public boolean isOLAP()
    {
        return this != STRUCTURE_COLUMN;
    }
}
