/*
 * Makes the export objects of the joins on the path a data selection uses. The single discovery
 * type returns the selection's effective join path in its order. Each join becomes an
 * ExportJoinImpl named "Join." plus its ID and the qualifiers.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ExportDiscoveryType;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportJoin;
import com.ralnoro.iquery.metadata.business.Join;

import java.util.List;

/**
 * An ObjectFactory implementation for the ExportJoin object: one per join on the path the export's
 * data selection uses.
 */
public class ExportJoinFactory extends ExportObjectFactoryAbstract<Join, ExportJoin> {

    /** The ways of discovering joins. */
    public static enum DiscoverJoins implements ExportDiscoveryType {
        /** Every join of the data selection's effective join path, in its order. */
        AllJoinsUsed
    }

    /**
     * One shared, stateless instance; the constructor is private.
     */
    private static final ExportJoinFactory SINGLETON_FACTORY = new ExportJoinFactory();

    private ExportJoinFactory() {
    }

    public static ExportJoinFactory getSingleton() {
        return SINGLETON_FACTORY;
    }

    /**
     * The name is "Join." followed by the join's ID and the qualifiers.
     */
    @Override
    public String makeUniqueExportName(Join objectToExport, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException {
        // The prefix keeps join names apart from data source and filter names, which share the one
        // name map in ExportMetadataAbstract.
        return qualifyName(new StringBuffer("Join.").append(objectToExport.getID()), qualifiers).toString(); //$NON-NLS-1$
    }

    @Override
    public ExportJoin createObject(String useUniqueExportName, Join objectToExport,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException {
        String uniqueExportName = useUniqueExportName;
        if (uniqueExportName == null || uniqueExportName.length() == 0) {
            // This runs only when no name is given; a given name is used as is, so a caller that
            // passes one must keep it unique itself.
            uniqueExportName = makeUniqueExportName(objectToExport, exportMetadata, qualifiers);
        }
        return new ExportJoinImpl(objectToExport, uniqueExportName, this, exportMetadata);
    }

    @Override
    public List<ExportJoin> find(List<String> uniqueExportNames, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException {
        return newInstances(exportMetadata, find(uniqueExportNames, Join.class, exportMetadata, qualifiers), qualifiers);
    }

    @Override
    public List<Join> discoverUnderlyingObjects(ExportDiscoveryType discoveryType,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException {
        // Any other discovery type, null included, is rejected with a MetadataException instead of
        // giving no joins.
        if (discoveryType != DiscoverJoins.AllJoinsUsed) {
            throw new MetadataException(getInvalidDiscoveryTypeMessage(discoveryType));
        }
        // The join path is returned as the data selection gives it, so the order of the joins is
        // the order of the path.
        return exportMetadata.getDataSelection().getEffectiveJoinPath();
    }
}
