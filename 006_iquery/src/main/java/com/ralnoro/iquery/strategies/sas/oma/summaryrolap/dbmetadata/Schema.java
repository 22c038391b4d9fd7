package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.SchemaInterface;

/**
 * The schema of a ROLAP result: the library of its summary table.
 */
public class Schema implements SchemaInterface {

    private final String _name;

    public Schema(MetadataInterface metadata, String catalogName, String schemaName, String schemaLabel) {
        _name = schemaName;
    }

    @Override
    public String getName() {
        return _name;
    }
}
