/*
 * Holds the values of a level given at construction and answers navigation calls, to its hierarchy
 * and to its members, by querying the metadata with a filter built from a stored unique name. Each
 * call builds a new filter and queries again, and no result is kept. Depth, type and member count
 * are returned exactly as they were passed in.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Date;

/**
 * A level of a ROLAP result. Its hierarchy and members are found in its metadata by unique name.
 */
public class Level implements LevelInterface {

    /**
     * Shared by both lookups below; every call goes back to it.
     */
    private final MetadataInterface _metadata;
    /**
     * Used only to find the owning hierarchy; member lookups use the level's own unique name.
     */
    private final String _uniqueHierarchyName;
    private final String _uniqueName;
    private final String _name;
    private final String _label;
    private final String _description;
    private final int _type;
    private final int _depth;
    /**
     * Returned as given, not counted from getMembers, so the two can differ if the metadata
     * changes.
     */
    private final int _memberCount;

    public Level(MetadataInterface metadata, String catalogName, String schemaName, String cubeName,
        String uniqueDimensionName, String uniqueHierarchyName, String levelUniqueName, String levelName,
        String levelLabel, String levelDescription, int levelType, int levelDepth, int levelMemberCount, Date mintDate) {
        _metadata = metadata;
        _uniqueHierarchyName = uniqueHierarchyName;
        _uniqueName = levelUniqueName;
        _name = levelName;
        _label = levelLabel;
        _description = levelDescription;
        _type = levelType;
        _depth = levelDepth;
        _memberCount = levelMemberCount;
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
    public int getDepth() {
        return _depth;
    }

    @Override
    public int getMemberCount() {
        return _memberCount;
    }

    @Override
    public HierarchyInterface getHierarchy() throws OLAPException {
        Filter filter = new Filter();
        // The filter names only the hierarchy, so the metadata resolves it by that unique name
        // alone.
        filter.setUniqueHierarchyName(_uniqueHierarchyName);
        return _metadata.getHierarchy(filter);
    }

    @Override
    public MemberInterface[] getMembers() throws OLAPException {
        Filter filter = new Filter();
        // Narrowed to this level's unique name, so the members returned are those the metadata
        // holds for this level.
        filter.setUniqueLevelName(_uniqueName);
        // The start and count arguments are passed through unchanged to the metadata.
        return _metadata.getMembers(filter, 0, -1);
    }
}
