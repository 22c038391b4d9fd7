/*
 * A single shared factory that turns data items into export columns. A column's unique name is
 * built from "Column." and the item's ID, and createObject builds that name itself when the caller
 * passes none. The find method first resolves the names to data items through the base class, then
 * wraps them as columns. Discovery supports one type only, which yields the effective result items
 * of the export's data selection.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ExportColumn;
import com.ralnoro.iquery.metadata.business.ExportDiscoveryType;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;

import java.util.List;

/**
 * An ObjectFactory implementation for the ExportColumn object: one column per result item of the
 * export's data selection.
 */
public class ExportColumnFactory extends ExportObjectFactoryAbstract<DataItem, ExportColumn> {

    /** The ways of discovering columns. */
    public static enum DiscoverResultItems implements ExportDiscoveryType {
        /** Every effective result item of the data selection, in its order. */
        AllResultItemsUsed
    }

    /**
     * Built when the class loads; the private constructor leaves this as the only instance.
     */
    private static final ExportColumnFactory SINGLETON_FACTORY = new ExportColumnFactory();

    private ExportColumnFactory() {
    }

    public static ExportColumnFactory getSingleton() {
        return SINGLETON_FACTORY;
    }

    /**
     * The name is "Column." followed by the item's ID and the qualifiers.
     */
    @Override
    public String makeUniqueExportName(DataItem objectToExport, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException {
        // For an item with ID "DI1" the name starts as "Column.DI1", and qualifyName then adds the
        // qualifiers.
        return qualifyName(new StringBuffer("Column.").append(objectToExport.getID()), qualifiers).toString(); //$NON-NLS-1$
    }

    @Override
    public ExportColumn createObject(String useUniqueExportName, DataItem objectToExport,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException {
        String uniqueExportName = useUniqueExportName;
        // An empty name counts as no name, so a name is built from the item and qualifiers.
        if (uniqueExportName == null || uniqueExportName.length() == 0) {
            uniqueExportName = makeUniqueExportName(objectToExport, exportMetadata, qualifiers);
        }
        return new ExportColumnImpl(objectToExport, uniqueExportName, this, exportMetadata);
    }

    @Override
    public List<ExportColumn> find(List<String> uniqueExportNames, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException {
        // Names are resolved to data items first, then newInstances wraps them as columns with the
        // same metadata and qualifiers.
        return newInstances(exportMetadata, find(uniqueExportNames, DataItem.class, exportMetadata, qualifiers), qualifiers);
    }

    @Override
    public List<DataItem> discoverUnderlyingObjects(ExportDiscoveryType discoveryType,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException {
        // Any other discovery type, including null, ends in a MetadataException.
        if (discoveryType != DiscoverResultItems.AllResultItemsUsed) {
            throw new MetadataException(getInvalidDiscoveryTypeMessage(discoveryType));
        }
        return exportMetadata.getDataSelection().getEffectiveResultItems();
    }
}
