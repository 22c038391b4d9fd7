/*
 * Makes the export objects of the filters a data selection applies; each is an ExportFilterImpl,
 * nested here, that gives only a label. The single discovery type returns the selection's
 * effective filters. Names are "Filter." plus the filter's ID and the qualifiers, and createObject
 * builds that name when none is given. Callers reach the shared instance through getSingleton,
 * because the constructor is private.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ExportDiscoveryType;
import com.ralnoro.iquery.metadata.business.ExportFilter;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.FilterItem;

import java.util.List;

/**
 * An ObjectFactory implementation for the ExportFilter object: one per filter the export's data
 * selection applies.
 */
public class ExportFilterFactory extends ExportObjectFactoryAbstract<FilterItem, ExportFilter> {

    /** The ways of discovering filters. */
    public static enum DiscoverFilterItems implements ExportDiscoveryType {
        /** Every effective filter of the data selection, in its order. */
        AllFilterItemsUsed
    }

    private static final ExportFilterFactory SINGLETON_FACTORY = new ExportFilterFactory();

    private ExportFilterFactory() {
    }

    public static ExportFilterFactory getSingleton() {
        return SINGLETON_FACTORY;
    }

    /**
     * The name is "Filter." followed by the filter's ID and the qualifiers.
     */
    @Override
    public String makeUniqueExportName(FilterItem objectToExport, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException {
        // The prefix keeps a filter apart from a join or data source with the same ID in the
        // single name map that ExportMetadataAbstract keeps for all export objects.
        return qualifyName(new StringBuffer("Filter.").append(objectToExport.getID()), qualifiers).toString(); //$NON-NLS-1$
    }

    @Override
    public ExportFilter createObject(String useUniqueExportName, FilterItem objectToExport,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException {
        String uniqueExportName = useUniqueExportName;
        // Empty counts as missing, so both "" and null lead to the generated name.
        if (uniqueExportName == null || uniqueExportName.length() == 0) {
            uniqueExportName = makeUniqueExportName(objectToExport, exportMetadata, qualifiers);
        }
        return new ExportFilterImpl(objectToExport, uniqueExportName, this, exportMetadata);
    }

    @Override
    public List<ExportFilter> find(List<String> uniqueExportNames, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException {
        // The lookup by FilterItem.class and newInstances are inherited; the qualifiers are passed
        // to both.
        return newInstances(exportMetadata, find(uniqueExportNames, FilterItem.class, exportMetadata, qualifiers), qualifiers);
    }

    @Override
    public List<FilterItem> discoverUnderlyingObjects(ExportDiscoveryType discoveryType,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException {
        // Any type but AllFilterItemsUsed, null included, throws a MetadataException.
        if (discoveryType != DiscoverFilterItems.AllFilterItemsUsed) {
            throw new MetadataException(getInvalidDiscoveryTypeMessage(discoveryType));
        }
        return exportMetadata.getDataSelection().getEffectiveFilters();
    }

    /**
     * The export object of a filter.
     */
    private static final class ExportFilterImpl extends ExportObjectAbstract<FilterItem, ExportFilter> implements ExportFilter {

        ExportFilterImpl(FilterItem objectToExport, String uniqueExportName, ExportFilterFactory factory,
                ExportGeneralMetadata exportMetadata) throws MetadataException {
            super(objectToExport, uniqueExportName, factory, exportMetadata);
        }

        @Override
        public String getLabel() {
            // The label is read from the filter on each call; this class stores nothing beyond
            // what the parent keeps.
            return getUnderlyingObject().getLabel();
        }
    }
}
