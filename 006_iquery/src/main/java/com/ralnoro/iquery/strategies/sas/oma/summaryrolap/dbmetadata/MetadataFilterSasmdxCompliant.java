package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;

/**
 * Tells whether a metadata object passes a filter the way the MDX metadata provider does: every
 * name criterion the filter sets for the object's kind, or for the objects above it, must equal
 * the object's name, ignoring case as MDX identifiers do. A null filter passes everything.
 */
final class MetadataFilterSasmdxCompliant {

    private MetadataFilterSasmdxCompliant() {
    }

    static boolean isCompatible(CubeInterface cube, Filter filter) throws OLAPException {
        return filter == null || matches(filter.getCubeName(), cube.getName());
    }

    static boolean isCompatible(DimensionInterface dimension, Filter filter) throws OLAPException {
        return filter == null
            || (matches(filter.getDimensionName(), dimension.getName())
                && matches(filter.getUniqueDimensionName(), dimension.getUniqueName()));
    }

    static boolean isCompatible(HierarchyInterface hierarchy, Filter filter) throws OLAPException {
        if (filter == null) {
            return true;
        }
        if (!matches(filter.getHierarchyName(), hierarchy.getName())
            || !matches(filter.getUniqueHierarchyName(), hierarchy.getUniqueName())) {
            return false;
        }
        DimensionInterface dimension = hierarchy.getDimension();
        return dimension == null ? filter.getUniqueDimensionName() == null && filter.getDimensionName() == null
            : isCompatible(dimension, filter);
    }

    static boolean isCompatible(LevelInterface level, Filter filter) throws OLAPException {
        if (filter == null) {
            return true;
        }
        if (!matches(filter.getLevelName(), level.getName())
            || !matches(filter.getUniqueLevelName(), level.getUniqueName())) {
            return false;
        }
        HierarchyInterface hierarchy = level.getHierarchy();
        return hierarchy == null ? filter.getUniqueHierarchyName() == null && filter.getHierarchyName() == null
            : isCompatible(hierarchy, filter);
    }

    static boolean isCompatible(MeasureInterface measure, Filter filter) throws OLAPException {
        return filter == null || matches(filter.getUniqueMemberName(), measure.getUniqueName());
    }

    /**
     * Only the member's own unique name is checked; callers check its level first.
     */
    static boolean isCompatible(MemberInterface member, Filter filter) throws OLAPException {
        return filter == null || matches(filter.getUniqueMemberName(), member.getUniqueName());
    }

    private static boolean matches(String criterion, String name) {
        return criterion == null || criterion.equalsIgnoreCase(name);
    }
}
