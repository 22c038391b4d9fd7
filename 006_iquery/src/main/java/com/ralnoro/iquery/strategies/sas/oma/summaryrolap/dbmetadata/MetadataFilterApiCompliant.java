package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.SchemaInterface;

/**
 * Tells whether a schema passes a filter as the storage API defines it: a filter names cubes and
 * the objects in them, never a schema, so every schema passes.
 */
final class MetadataFilterApiCompliant {

    private MetadataFilterApiCompliant() {
    }

    static boolean isCompatible(SchemaInterface schema, Filter filter) {
        return true;
    }
}
