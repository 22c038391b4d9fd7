/*
 * Holds the descriptive values of a dimension given at construction and answers hierarchy lookups
 * by querying the metadata object with a filter on the dimension's unique name. Nothing is cached,
 * so each call to getHierarchies queries the metadata again. getDefaultHierarchy builds on
 * getHierarchies, so it runs a fresh query too.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Date;

/**
 * A dimension of a ROLAP result. Its hierarchies are found in its metadata by its unique name.
 */
public class Dimension implements DimensionInterface {

    /**
     * Queried on every hierarchy lookup; this class keeps no copy of the hierarchies.
     */
    private final MetadataInterface _metadata;
    private final String _uniqueName;
    private final String _name;
    private final String _label;
    private final String _description;
    private final int _type;
    /**
     * Compared with both the name and the unique name of each hierarchy in getDefaultHierarchy.
     */
    private final String _defaultHierarchyName;

    public Dimension(MetadataInterface metadata, String catalogName, String schemaName, String cubeName,
        String dimensionUniqueName, String dimensionName, String dimensionLabel, String dimensionDescription,
        int dimensionType, String defaultHierName, int nMems, Date mintDate) {
        _metadata = metadata;
        _uniqueName = dimensionUniqueName;
        _name = dimensionName;
        _label = dimensionLabel;
        _description = dimensionDescription;
        _type = dimensionType;
        _defaultHierarchyName = defaultHierName;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getUniqueName() {
        return _uniqueName;
    }

    @Override
    public String getLabel() {
        return _label;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public int getType() {
        return _type;
    }

    @Override
    public HierarchyInterface[] getHierarchies() throws OLAPException {
        // A new filter for each call, narrowed to this dimension so only its hierarchies come
        // back.
        Filter filter = new Filter();
        filter.setUniqueDimensionName(_uniqueName);
        return _metadata.getHierarchies(filter);
    }

    /**
     * The hierarchy named as the default one, else the first hierarchy.
     */
    @Override
    public HierarchyInterface getDefaultHierarchy() throws OLAPException {
        HierarchyInterface[] hierarchies = getHierarchies();
        for (HierarchyInterface hierarchy : hierarchies) {
            // The hierarchies are scanned in the order the metadata returns them. If the default
            // name is null, equals is false for every hierarchy, so the fallback below decides.
            if (hierarchy.getName().equals(_defaultHierarchyName) || hierarchy.getUniqueName().equals(_defaultHierarchyName)) {
                return hierarchy;
            }
        }
        // Example: for hierarchies A and B with default name C, no name matches and A is returned.
        // An empty array gives null.
        return hierarchies.length == 0 ? null : hierarchies[0];
    }
}
