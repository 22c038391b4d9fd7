package com.ralnoro.iquery.execution;

import com.ralnoro.iquery.metadata.physical.MLSLookup;

import java.util.Map;

/**
 * Implemented by objects that carry the multiple language support lookups, keyed by column name.
 */
public interface OverrideMLSLookupsInterface {

    Map<String, MLSLookup> getMLSLookups();

    void setMLSLookups(Map<String, MLSLookup> mlsLookupsByColumnName);
}
