/*
 * Makes the export objects of the data sources a data selection uses. The single discovery type
 * returns the selection's effective data sources, and each one becomes an ExportDataSourceImpl
 * named "DataSource." plus its ID and the qualifiers. ExportMetadataAbstract builds the name
 * first, looks it up in its cache, and calls createObject with that name only on a miss, so asking
 * again for a data source gives back the object already made.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExportDataSource;
import com.ralnoro.iquery.metadata.business.ExportDiscoveryType;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;

import java.util.List;

/**
 * An ObjectFactory implementation for the ExportDataSource object: one per data source (table or
 * cube) the export's data selection uses.
 */
public class ExportDataSourceFactory extends ExportObjectFactoryAbstract<DataSource, ExportDataSource> {

    /** The ways of discovering data sources. */
    public static enum DiscoverDataSources implements ExportDiscoveryType {
        /** Every effective data source of the data selection, in its order. */
        AllDataSourcesUsed
    }

    /**
     * One stateless shared instance; the private constructor below keeps it the only one.
     */
    private static final ExportDataSourceFactory SINGLETON_FACTORY = new ExportDataSourceFactory();

    private ExportDataSourceFactory() {
    }

    public static ExportDataSourceFactory getSingleton() {
        return SINGLETON_FACTORY;
    }

    /**
     * The name is "DataSource." followed by the data source's ID and the qualifiers.
     */
    @Override
    public String makeUniqueExportName(DataSource objectToExport, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException {
        return qualifyName(new StringBuffer("DataSource.").append(objectToExport.getID()), qualifiers).toString(); //$NON-NLS-1$
    }

    @Override
    public ExportDataSource createObject(String useUniqueExportName, DataSource objectToExport,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException {
        String uniqueExportName = useUniqueExportName;
        // A null or empty name falls back to the generated one, so a caller may pass null and get
        // "DataSource." followed by the ID. A non-empty name is used as given, without a check
        // that it matches the data source.
        if (uniqueExportName == null || uniqueExportName.length() == 0) {
            uniqueExportName = makeUniqueExportName(objectToExport, exportMetadata, qualifiers);
        }
        return new ExportDataSourceImpl(objectToExport, uniqueExportName, this, exportMetadata);
    }

    @Override
    public List<ExportDataSource> find(List<String> uniqueExportNames, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException {
        return newInstances(exportMetadata, find(uniqueExportNames, DataSource.class, exportMetadata, qualifiers), qualifiers);
    }

    @Override
    public List<DataSource> discoverUnderlyingObjects(ExportDiscoveryType discoveryType,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException {
        // Only AllDataSourcesUsed is accepted; any other type, null included, throws instead of
        // returning an empty list.
        if (discoveryType != DiscoverDataSources.AllDataSourcesUsed) {
            throw new MetadataException(getInvalidDiscoveryTypeMessage(discoveryType));
        }
        return exportMetadata.getDataSelection().getEffectiveDataSources();
    }
}
